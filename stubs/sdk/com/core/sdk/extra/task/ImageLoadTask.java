/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.extra.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.core.sdk.utils.HttpUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import roboguice.util.SafeAsyncTask;

/**
 * Loads a picture in the background: from the local file when it is there, otherwise downloaded
 * from the URL (through {@link HttpUtil}, so the server setting applies) and kept in the local file.
 * With an image width set, the picture is decoded scaled down to that width. A blank URL with no
 * local file, a failed download or a file that is not a picture ends in onException. The callbacks
 * (onPreExecute, onSuccess, onException, onFinally) run on the UI thread.
 */
public class ImageLoadTask extends SafeAsyncTask<Bitmap> {

	protected final Context context;
	protected final String url;
	protected final String localPath;
	private int imageWidth = 0;

	public ImageLoadTask(Context context, String url, String localPath) {
		this.context = context;
		this.url = url;
		this.localPath = localPath;
	}

	/** Width in pixels to scale the picture down to; 0 keeps its size. */
	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	@Override
	public Bitmap call() throws Exception {
		File local = new File(localPath);
		if (local.isFile() && local.length() > 0) {
			Bitmap cached = decode(local.getAbsolutePath());
			if (cached != null) {
				return cached;
			}
			local.delete();
		}
		if (url == null || url.trim().length() == 0) {
			throw new IllegalArgumentException("image url is empty");
		}
		HttpResponse resp = HttpUtil.execute(new HttpGet(url.trim()));
		HttpEntity entity = resp.getEntity();
		int code = resp.getStatusLine().getStatusCode();
		if (code < 200 || code >= 300 || entity == null) {
			EntityUtils.consumeQuietly(entity);
			throw new IOException("image load failed,responseCode=" + code + ",url=" + url);
		}
		byte[] data = EntityUtils.toByteArray(entity);
		File parent = local.getParentFile();
		if (parent != null && !parent.isDirectory()) {
			parent.mkdirs();
		}
		FileOutputStream out = new FileOutputStream(local);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		Bitmap bmp = decode(local.getAbsolutePath());
		if (bmp == null) {
			local.delete();
			throw new IOException("not a picture: " + url);
		}
		return bmp;
	}

	private Bitmap decode(String path) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		return scale(BitmapFactory.decodeFile(path, sampled(bounds)));
	}

	/** Options that subsample by the largest power of two keeping the width at least imageWidth. */
	private BitmapFactory.Options sampled(BitmapFactory.Options bounds) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		int sample = 1;
		if (imageWidth > 0 && bounds.outWidth > 0) {
			while (bounds.outWidth / (sample * 2) >= imageWidth) {
				sample *= 2;
			}
		}
		opts.inSampleSize = sample;
		return opts;
	}

	private Bitmap scale(Bitmap bmp) {
		if (bmp == null || imageWidth <= 0 || bmp.getWidth() <= imageWidth) {
			return bmp;
		}
		int height = Math.max(1, Math.round(bmp.getHeight() * (imageWidth / (float) bmp.getWidth())));
		Bitmap scaled = Bitmap.createScaledBitmap(bmp, imageWidth, height, true);
		if (scaled != bmp) {
			bmp.recycle();
		}
		return scaled;
	}
}
