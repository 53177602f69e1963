/*
 * Sets up the shared image loader and loads cover images into views, giving each image a local
 * file name in the app cache directory. Each load method builds an "id" query parameter from the
 * model object and appends it to the content URL. The disk cache's name generator reads that same
 * parameter back to name cached files. The custom downloader serves a matching cache file directly
 * when it exists, and otherwise falls back to the network. initImageLoader must run before any
 * load method, because they all use ImageLoader.getInstance().
 */
package com.pelverix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.pelverix.R;
import com.pelverix.model.AdvertLocationItem;
import com.pelverix.model.Book;
import com.pelverix.model.Category;
import com.pelverix.model.Rank;
import com.pelverix.model.Special;
import com.pelverix.util.old.Utilities;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ImageLoaderUtil {

    private static final String TAG = ImageLoaderUtil.class.getSimpleName();

    /**
     * Builds one global configuration: four worker threads taking tasks in FIFO order, a disk
     * cache in PathUtil.getCacheDir() named by the id-based generator, and ImageDownloaderImpl as
     * the downloader.
     */
    public static void initImageLoader(Context context) {

        com.nostra13.universalimageloader.core.ImageLoaderConfiguration config = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(context)
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheSize(209715200)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .diskCache(new UnlimitedDiskCache(
                        new File(PathUtil.getCacheDir()),
                        null, createCacheKeyGenerator()))
                .threadPoolSize(4)
                .imageDownloader(new ImageDownloaderImpl(context))
                .build();

        ImageLoader.getInstance().init(config);
    }

    /**
     * Uses the "id" query parameter of http(s) URLs as the disk cache key.
     */
    private static FileNameGenerator createCacheKeyGenerator() {
        return new FileNameGenerator() {
            @Override
            public String generate(String imageUri) {
                // Only http and https URIs get an id-based name; every other scheme returns null.
                String normalizedUri = StringUtil.normalize(imageUri);
                if (normalizedUri.startsWith("http:") || normalizedUri.startsWith("https:")) {
                    Map<String, String> m = parseQueryParams(imageUri);
                    String key = m.get("id");
                    // The key is resolved against the cache directory, and null is returned when
                    // the result falls outside it, for example when the key contains "../"
                    // segments.
                    if (key != null && !isInsideCacheDir(new File(PathUtil.getCacheDir() + key))) {
                        return null;
                    }
                    return key;
                }
                return null;
            }
        };
    }

    private static boolean isInsideCacheDir(File f) {
        try {
            // Both paths are made canonical so that "." and ".." segments and links are resolved
            // before the prefix comparison.
            String basePath = new File(PathUtil.getCacheDir()).getCanonicalPath();
            // The trailing separator stops a sibling such as "cache2" from matching the prefix
            // "cache".
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return f.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            // Any path that cannot be resolved counts as outside.
            return false;
        }
    }

    private static String appendQueryParam(String url, String key, String value) {
        StringBuffer queryParam = new StringBuffer(url);
        try {
            String query = new URL(url).getQuery();
            if (query == null || query.trim().length() == 0) {
                queryParam.append("?" + key + "=" + value);
            } else {
                queryParam.append("&" + key + "=" + value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return queryParam.toString();
    }

    /**
     * Values are not decoded, and when a key repeats the later value wins. A malformed URL or an
     * empty query gives an empty map.
     */
    private static Map<String, String> parseQueryParams(String url) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            String query = new URL(url).getQuery();
            if (query != null && query.trim().length() > 0) {
                String[] params = query.split("&");
                for (String param : params) {
                    // The limit of 2 keeps any "=" inside a value, and a parameter without "="
                    // maps to an empty string.
                    String[] pair = param.split("=", 2);
                    map.put(pair[0], pair.length > 1 ? pair[1] : "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * A value of 0 selects the default book drawable, which is then used for the loading, empty
     * and failed states. Images are cached on disk only, never in memory.
     */
    private static DisplayImageOptions createDisplayOptions(int defaultImage) {
        if (defaultImage == 0) {
            defaultImage = R.drawable.ic_book_default;
        }
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(defaultImage)
                .showImageForEmptyUri(defaultImage)
                .showImageOnFail(defaultImage)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
    }

    /**
     * 加载图书大封面
     */
    public static void loadBookCover(String contentUrl, Book book, ImageView iv) {
        // The resulting id becomes both the disk cache name and the local file that getStream
        // checks first.
        String id = book.getBookID()+"jpgx";
        String url = appendQueryParam(contentUrl, "id", id);
        ImageLoader.getInstance().displayImage(url, iv, createDisplayOptions(0));
    }

    public static void loadRankCover(String contentUrl, Rank rank, ImageView imageView) {
        // For a rank with ID 7 the id is "7.jpgx".
        String id = rank.getID() + ".jpgx";
        String url = appendQueryParam(contentUrl, "id", id);
        ImageLoader.getInstance().displayImage(url, imageView, createDisplayOptions(0));
    }


    public static void loadCategoryCover(String contentUrl, Category category, ImageView imageView) {
        String id = "category_" + category.getId() + ".jpgx";
        String url = appendQueryParam(contentUrl, "id", id);
        ImageLoader.getInstance().displayImage(url, imageView, createDisplayOptions(0));
    }

    public static void loadSpecialCover(String contentUrl, Special special, ImageView imageView) {
        String id = "spec_" + special.getSeriesID() + ".jpgx";
        String url = appendQueryParam(contentUrl, "id", id);
        ImageLoader.getInstance().displayImage(url, imageView, createDisplayOptions(0));
    }

    public static void loadAdvertCover(String contentUrl,AdvertLocationItem advertLocationItem,ImageView imageView){
        // The advert cover URL is turned into a file name, so a different cover URL gives a
        // different cache entry. This is the only loader that uses the horizontal default
        // drawable.
        String id = "adv_loc_" + Utilities.toFileName(advertLocationItem.getCoverUrl()) + ".jpgx";
        String url = appendQueryParam(contentUrl, "id", id);
        ImageLoader.getInstance().displayImage(url, imageView, createDisplayOptions(R.drawable.ic_book_default_hor));
    }

    public static class ImageDownloaderImpl extends com.nostra13.universalimageloader.core.download.BaseImageDownloader {

        public ImageDownloaderImpl(Context context, int connectTimeout, int readTimeout) {
            super(context, connectTimeout, readTimeout);
        }

        public ImageDownloaderImpl(Context context) {
            super(context);
        }

        @Override
        public InputStream getStream(String url, Object extra) throws IOException {
            // The scheme check mirrors the cache key generator, so a URL that carries an id reads
            // the same file name that the disk cache writes.
            String normalizedUrl = StringUtil.normalize(url);
            String id = null;
            if (normalizedUrl.startsWith("http:") || normalizedUrl.startsWith("https:")) {
                Map<String, String> map = parseQueryParams(url);
                id = map.get("id");
            }
            if (!TextUtils.isEmpty(id)) {
                // Serve the image from the local cover file when it is already present
                String coverFile = PathUtil.getCacheDir() + id;
                File f = new File(coverFile);
                // The file is served only when it is inside the cache directory, exists and holds
                // more than ten bytes; otherwise the normal download path runs.
                if (isInsideCacheDir(f) && f.exists() && f.length() > 10) {
                    return new FileInputStream(f);
                }
            }
            return super.getStream(url, extra);
        }
    }
}
