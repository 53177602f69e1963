/*
 * Builds every on-disk path the app uses from one storage root plus a per-package subdirectory,
 * and keeps those paths in mutable static fields. When the class loads, the root is the external
 * storage directory. resolveBasePath(Context) then swaps in a saved or first writable mount point
 * and rebuilds each derived field, and createDirectories() makes the folders it lists. The
 * remaining getters only append names to cacheDir, coverDir, keyDir, confDir, splashDir,
 * wallpaperDir or onlineDir, so they reflect whichever root was current when called. getAppType
 * and getAppSubDir turn the package name into the subdirectory, for example AIReader/b2/ for
 * com.pelverix.b2.
 */
package com.pelverix.util;

import android.content.Context;
import android.os.Environment;

import com.core.sdk.core.LogUtil;
import com.core.sdk.utils.IOUtil;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.AdvertLocationItem;
import com.pelverix.model.Book;
import com.pelverix.model.Category;
import com.pelverix.model.Special;
import com.pelverix.model.User;
import com.pelverix.util.old.Utilities;
import com.pelverix.util.old.YLEncryption;

import java.io.File;

/**
 * 路径工具类
 *
 */
public class PathUtil {

    private static final String TAG=PathUtil.class.getSimpleName();

    /**
     * Build variants, chosen in getAppType by package name. ShareRefrenceUtil builds preference
     * keys from name(), as "key_" + name(), so renaming a constant orphans its stored flag.
     */
    public enum AppType {
        shuxiang, bidu60,bidu_zhe_xue,bidu_history,top100,bidu_zhi_hui,market_other,bizuo35,bidu80,gaoxiao2015,
        shangye2015,facebook,bbjx,cangyao,cgbds,cygt,dgdhh,ddkf,hbbhmm,hdnj,kanaiji,lzgz,lzbds,liangjian,luodesi,mtddjjx,mydzl,
        nrnr,nrybs,nsynzr,qshf,qsc,qts,rhydybs,sxwqn,syrzdl,sccjdxf,sjjdxs,sjwxmz,sxwk,tamude,tsscdjh,wswj,xkrb,yjbs,yyzl,yxls200,
        yxzgds,zsydkcqs,
    }


    /**
     * Starts as the platform external storage directory with a trailing slash; resolveBasePath may
     * replace it with another mount point, also ending in "/".
     */
    public static String externalRoot = Environment.getExternalStorageDirectory() + "/";

    /**
     * The static initializer reaches getAppType, which calls
     * SupperApplication.getInstance().getPackageName(), so the application instance must exist
     * before PathUtil is first touched; the fields below are initialized in text order and each
     * one depends on appDir already being set.
     */
    private static String appDir = externalRoot + getAppSubDir();

    private static String cacheDir = appDir + "cache/";

    public static String confDir = appDir + ".conf/";

    private static String booksUnzipDir = appDir + ".books_unzip/";

    public static String coverDir = appDir + ".cover/";

    private static String keyDir = appDir + ".keydir/";

    public static String tempDir = appDir + ".temp/";

    public static String tempCoverDir = appDir + ".temp_cover/";

    public static String fontsDir = appDir + "fonts/";

    private static String wallpaperDir = appDir + "wallpaper/";

    public static String splashDir = appDir + "splash/";

    /**
     * Derived from confDir, so any caller that copied this string before resolveBasePath ran still
     * holds the path under the old root.
     */
    public static String databasePath = confDir + "ireader.db";

    private static String onlineDir=appDir+"online/";

    /**
     * Returns true only for a non-blank path that exists and reports canWrite(); null, blank,
     * missing paths and exceptions from canWrite all give false.
     */
    private static boolean isWritablePath(String path) {
        if (path == null || path.trim().length() == 0) return false;
        if (!new File(path).exists()) {
            return false;
        }
        boolean writable = false;
        try {
            writable = new File(path).canWrite();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return writable;
    }

    /**
     * 确定存储根目录（优先使用已保存且可写的目录，否则取第一个可写的挂载点），并重建各子目录路径
     */
    public static void resolveBasePath(Context context) {
        // If ShareRefrenceUtil.init has not run, the preference read fails; the catch below
        // swallows that, and every path keeps its load-time value.
        try {
            String basePath = ShareRefrenceUtil.getAppRootDir();
            Boolean needFindBasePath = false;
            // A saved root is reused only while it is still writable. Otherwise the mount list is
            // scanned in the order Dev_MountInfo returns it, and the first writable entry wins.
            if (basePath == null || basePath.trim().length() == 0) {
                needFindBasePath = true;
            } else if (!isWritablePath(basePath)) {
                needFindBasePath = true;
            }
            // If nothing in the scan is writable, basePath keeps its earlier value: null when
            // nothing was saved, which skips the rebuild, or the saved but unwritable path, which
            // is then still used.
            if (needFindBasePath) {
                for (Dev_MountInfo.DevInfo info : Dev_MountInfo.getInstance().getDevInfoList(context)) {
                    if (isWritablePath(info.getPath())) {
                        basePath = info.getPath();
                        break;
                    }
                }
            }
            if (basePath != null) {
                externalRoot = basePath;
                // The root is saved before the slash is appended, so the stored value may lack a
                // trailing "/"; the next call adds it again here.
                ShareRefrenceUtil.setAppRootDir(externalRoot);
                if (!externalRoot.endsWith("/")) {
                    externalRoot = externalRoot + "/";
                }
                // appDir must be rebuilt first because every other directory is derived from it,
                // and confDir must be set before databasePath.
                appDir = externalRoot + getAppSubDir();
                cacheDir = appDir + "cache/";
                booksUnzipDir = appDir + ".books_unzip/";
                coverDir = appDir + ".cover/";
                keyDir = appDir + ".keydir/";
                tempDir = appDir + ".temp/";
                tempCoverDir = appDir + ".temp_cover/";
                fontsDir = appDir + "fonts/";
                wallpaperDir = appDir + "wallpaper/";
                splashDir = appDir + "splash/";
                confDir = appDir + ".conf/";
                databasePath = confDir + "ireader.db";
                onlineDir=appDir+"online/";
            }
            LogUtil.e("PathUtil", "basePath=" + basePath);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Call after resolveBasePath, or the folders are created under the load-time root.
     */
    public static void createDirectories() {
        IOUtil.mkDir(appDir);
        IOUtil.mkDir(cacheDir);
        IOUtil.mkDir(booksUnzipDir);
        IOUtil.mkDir(coverDir);
        IOUtil.mkDir(keyDir);
        IOUtil.mkDir(fontsDir);
        IOUtil.mkDir(wallpaperDir);
        IOUtil.mkDir(splashDir);
        IOUtil.mkDir(confDir);
        IOUtil.mkDir(onlineDir);
    }

    public static String getConfigDataPath() {
        // Kept in splashDir rather than confDir, so it lives beside the downloaded splash images.
        return splashDir + "config.data";
    }

    public static String getSplashFilePath(String url) {
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        return splashDir + fileName + "x";
    }

    public static String getHotkeysPath() {
        // Fixed-name cache files, reading cacheDir at call time so they follow the current root.
        return cacheDir + "hotkeys.dat";
    }

    public static String getCacheDir() {
        return cacheDir;
    }

    public static String getReaderApkPath() {
        return cacheDir + "reader_new.apk";
    }

    /**
     * 语音服务apk缓存路径
     */
    public static String getSpeechServiceApkPath() {
        return cacheDir + "SpeechService.apk";
    }

    public static String getSpecialCoverPath(Special special) {

        // Cover images here and in the two methods below are named by prefix and id with a "jpgx"
        // suffix, e.g. a Special with series id 7 maps to cacheDir + "spec_7.jpgx".
        return cacheDir + "spec_" + special.getSeriesID() + ".jpgx";
    }

    public static String getCategoryCoverPath(Category category) {

        return cacheDir + "category_" + category.getId() + ".jpgx";
    }

    public static String getUserCoverPath(User user) {

        return cacheDir + "user_" + user.getUserID() + ".jpgx";
    }

    public static String getTempTxtPath() {
        return cacheDir + "000_TEMP.TXT";
    }

    public static String getTempJpgPath() {
        return cacheDir + "000_TEMP.jpg";
    }

    public static String getBookListPath(int classificationId, String key) {
        // Key comes before the classification id, e.g. key "new" with id 5 gives cacheDir +
        // "book_list_new_5.dat".
        return cacheDir + "book_list_" + key + "_" + classificationId + ".dat";
    }

    public static String getSpecialListPath(int classificationId) {
        return cacheDir + "special_list_" + classificationId + ".dat";
    }

    public static String getRelatedListPath(String id) {
        return cacheDir + "releated_list_" + id + ".dat";
    }

    public static String getWallpaperPath() {
        return wallpaperDir + "wallpaper.jpgx";
    }

    public static String getBookCoverPath(Book b) {
        // The book id is followed directly by "jpgx", with no dot between them.
        return coverDir + b.getBookID() + "jpgx";
    }

    public static String getBookCachePath(Book b) {
        return cacheDir + b.getBookID() + "jpgx";
    }

    public static String getBookCoverFilePath(Book b) {
        // Delegates to getCoverFilePath with the book's cover URL, so covers are named by URL file
        // name, not by book id.
        return getCoverFilePath(b.getBookCoverURL());
    }

    public static String getCoverFilePath(String coverURL) {

        String fileName = StringUtil.getFileName(coverURL);
        String lowerName = fileName != null ? fileName.toLowerCase() : null;
        // Because && binds tighter than ||, "x" is appended when the name is null or when it ends
        // in none of jpgx, pngx or jpegx, compared in lower case; "a.jpg" becomes "a.jpgx", while
        // "a.JPGX" is kept as is. A null name is concatenated as the text "null", giving coverDir
        // + "nullx".
        if (lowerName == null || !lowerName.endsWith("jpgx") && !lowerName.endsWith("pngx") && !lowerName.endsWith("jpegx")) {
            fileName = fileName + "x";
        }
        return coverDir + fileName;
    }

    public static String getAppDir() {
        return appDir;
    }

    public static String getRootDir() {
        // Same value as getAppDir; both return the per-package app directory.
        return appDir;
    }

    public static String getBooksUnzipDir() {
        return booksUnzipDir;
    }

    public static String getBookDir(Book book) {
        // TXT books sit directly in the app directory; every other type gets its own folder,
        // booksUnzipDir + id + "/".
        return book.getBookType() == Book.BookType.TXT ? getRootDir() : getBooksUnzipDir() + book.getBookID() + "/";
    }

    /**
     * Replaces the last path segment with the current time in milliseconds: "/s/AIReader/foo/"
     * becomes "/s/AIReader/" followed by the millisecond count, with no trailing slash. A path
     * without any slash yields just the number. Two calls in the same millisecond return the same
     * path.
     */
    public static String getUniqueDirPath(String dirPath) {
        String path = dirPath;
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String uniquePath = path.substring(0, path.lastIndexOf("/") + 1);
        uniquePath = uniquePath + System.currentTimeMillis();
        return uniquePath;
    }

    public static String getKeyDir() {
        return keyDir;
    }

    public static String getDeviceFilePath() {
        // Key and config files in keyDir have fixed names, so each build variant keeps one copy
        // under its own appDir.
        return keyDir + "DEVICE.txt";
    }

    public static String getImportFilePath() {
        return keyDir + "import.dat";
    }

    public static String getSelfAdvConfigPath() {
        return keyDir + "adv_self_config.dat";
    }

    public static String getUmengAdvConfigPath() {
        return keyDir + "adv_umeng_config.dat";
    }

    public static String getExtraConfigPath() {
        return keyDir + "extra_config.dat";
    }

    public static String getEncryptedBookPath(Book book) {
        // Resolved entirely by YLEncryption, independent of the directory fields here.
        return YLEncryption.getEncryptedPath(book);
    }

    public static String getBookFilePath(Book book) {
        // TXT resolves to a file inside the app directory, EPUB and PDF to the book's folder from
        // getBookDir, and UNKNOW is logged. Any type that matches no branch returns null, so
        // callers must handle a null path.
        Book.BookType bookType = book.getBookType();
        String absPath = null;
        if (bookType == Book.BookType.TXT) {
            absPath = getTxtBookPath(book);
        } else if (bookType == Book.BookType.EPUB) {
            absPath = getBookDir(book);
        } else if (bookType == Book.BookType.PDF) {
            absPath = getBookDir(book);
        } else if (bookType == Book.BookType.UNKNOW) {
            String errorMsg = "UnKnow BookType,book.id=" + book.getBookID() + " book.title=" + book.getBookTitle();
            LogUtil.e(TAG, errorMsg);
        }
        return absPath;
    }

    public static String getTxtBookPath(Book book) {

        String fileName = StringUtil.getFileName(book.getBookURL());
        // The suffix is lower-cased only for the comparison, while the file name keeps its case.
        // "Book.YLTXT" gives suffix ".yltxt" and path root + "Book.YLTXT.yltxte", whereas "a.txt"
        // stays root + "a.txt". Because startsWith is used, longer suffixes that begin with
        // ".yltxt" also match.
        String suff = fileName.substring(fileName.lastIndexOf(".")).toLowerCase();
        String pos = "";
        if (suff.startsWith(".yltxt")) {
            pos = ".yltxte";
        }
        return getRootDir() + fileName + pos;
    }

    public static String getBookFallbackPath(Book book) {
        // Tries the name from the book URL first, then the name from the temporary import path,
        // then the literal "unknow", so the result always has a file name under the root
        // directory.
        String fileName = StringUtil.getFileName(book.getBookURL());
        if (fileName == null || fileName.trim().length() == 0) {
            fileName = StringUtil.getFileName(book.getTmpImportFilePath());
        }
        if (fileName == null || fileName.trim().length() == 0) {
            fileName = "unknow";
        }
        return getRootDir() + fileName;
    }

    public static String getAdvLocationPath(AdvertLocationItem item) {
        // The file is keyed by whatever Utilities.getKeyFromUrl derives from the cover URL, so
        // items with the same cover URL share one cache file.
        String key = Utilities.getKeyFromUrl(item.getCoverUrl());
        return cacheDir + "adv_loc_" + key + ".x";
    }

    public static String getKinfoPath(String url) {

        String fileName = extractFileName(url);
        if (fileName == null)
            return null;
        return getKeyDir() + fileName + ".kinfo2";
    }

    /**
     * 阅读记录配置文件
     */
    public static String getReadRecordConfPath() {
        // Reading records, bookmarks, groups and user info are kept in confDir, next to the
        // database file.
        return confDir + "book_read_record.conf";
    }

    /**
     * 书签列表
     */
    public static String getBookMarkConfPath() {
        return confDir + "book_mark.conf";
    }

    /**
     * 获取书籍分组配置文件
     */
    public static String getBookGroupConfPath() {
        return confDir + "book_group.conf";
    }
    /**
     * 获取用户信息配置路径
     */
    public static String getUserConfPath() {
        return confDir + "user.conf";
    }

    public static String extractFileName(String url) {

        String fileName = null;
        if (url != null && url.trim().length() != 0) {
            String lowerUrl = url.trim().toLowerCase();
            if (!lowerUrl.endsWith("/")) {
                int lastSlash = lowerUrl.lastIndexOf("/");
                if (lastSlash >= 0) {
                    fileName = lowerUrl.substring(lastSlash + 1);
                }
            }
        }
        return fileName;
    }

    public static String getXpathDataPath() {
        return onlineDir+"xpath.dat";
    }

    public static String getOnlineBookDir(String bookId) {
        // Each online book gets its own folder under onlineDir, and the chapter, purchase and flag
        // files below are placed inside it.
        return onlineDir+bookId+"/";
    }

    public static String getOnlineBookFilePath(String bookId,String chapterId){
        return getOnlineBookDir(bookId)+chapterId+".dat";
    }

    public static String getChapterInfoListPath(String bookId){
        return getOnlineBookDir(bookId)+"chapter_info_list.online";
    }
    public static String getBuyedListPath(String bookId){
        return getOnlineBookDir(bookId)+"buyed_list.dat";
    }

    private static String getBuyFlagPath(String bookId){
        return getOnlineBookDir(bookId)+"buy_flag_auto.dat";
    }

    public static void saveAutoBuyFlag(String bookId,boolean isAutoBuy){
        try {
            String path=getBuyFlagPath(bookId);
            // The per-book folder may not exist yet, so it is created before the write; "1"
            // records true and "0" records false, and failures are only printed.
            IOUtil.mkDir(getOnlineBookDir(bookId));
            IOUtil.saveFileForText(path,isAutoBuy?"1":"0");
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public static boolean isAutoBuyEnabled(String bookId){
        boolean enabled=false;
        String path=getBuyFlagPath(bookId);
        File file=new File(path);
        // A missing file, an empty file or a non-file reads as false; only content equal to "1"
        // turns the flag on, and read errors also leave it false.
        if(!file.exists()||file.length()==0||!file.isFile()){
            return enabled;
        }
        try{
            if("1".equals(IOUtil.getFileForText(path))){
                enabled=true;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return enabled;
    }

    public static String getHomeInfosPath(int page){
        // One cache file per page number, e.g. page 2 maps to cacheDir + "home_infos_2.dat".
        return cacheDir+"home_infos_"+page+".dat";
    }

    public static String getBobbyTagsPath(){
        return cacheDir+"bobby_tags.dat";
    }

    public static String getBuyedPath(String tag){
        // The tag is the file-name prefix, e.g. "vip" maps to cacheDir + "vip_buyed.dat".
        return cacheDir+tag+"_buyed.dat";
    }

    public static String getUmengUserCenterCfgPath(){
        return cacheDir+"umeng_user_center_cfg.dat";
    }

    public static String getAppSubDir() {
        // Only six variants get their own subfolder; every other AppType, market_other included,
        // shares the default "AIReader/" tree. getAppType is re-evaluated for each comparison.
        String subDir = "AIReader/";
        if (getAppType() == AppType.shuxiang)
            subDir = "AIReader/";
        else if (getAppType() == AppType.bidu60)
            subDir = "AIReader/b2/";
        else if (getAppType() == AppType.bidu_history)
            subDir = "AIReader/b4/";
        else if (getAppType() == AppType.bidu_zhe_xue)
            subDir = "AIReader/b5/";
        else if (getAppType() == AppType.top100)
            subDir = "AIReader/m3/";
        else if (getAppType() == AppType.bidu_zhi_hui)
            subDir = "AIReader/m2/";

        return subDir;
    }

    public static AppType getAppType() {
        // Package names are compared case-insensitively, and the exact matches are checked before
        // the "com.pelverix.market" prefix test, which runs on StringUtil.normalize(pKG). Any
        // package that matches nothing falls back to shuxiang.
        AppType type = AppType.shuxiang;
        String pKG = SupperApplication.getInstance().getPackageName();
        if (pKG.equalsIgnoreCase("com.pelverix")) {
            type = AppType.shuxiang;
        } else if (pKG.equalsIgnoreCase("com.pelverix.b2")) {
            type = AppType.bidu60;
        } else if (pKG.equalsIgnoreCase("com.pelverix.b4")) {
            type = AppType.bidu_history;
        } else if (pKG.equalsIgnoreCase("com.pelverix.b5")) {
            type = AppType.bidu_zhe_xue;
        } else if (pKG.equalsIgnoreCase("com.pelverix.m3")) {
            type = AppType.top100;
        } else if (pKG.equalsIgnoreCase("com.pelverix.m2")) {
            type = AppType.bidu_zhi_hui;
        } else if (StringUtil.normalize(pKG).startsWith("com.pelverix.market")) {
            type = AppType.market_other;
        } else if (pKG.equalsIgnoreCase("com.pelverix.b1")) {
            type = AppType.tsscdjh;
        } else if (pKG.equalsIgnoreCase("com.pelverix.b3")) {
            type = AppType.sjwxmz;
        } else if (pKG.equalsIgnoreCase("com.pelverix.b6")) {
            type = AppType.yxzgds;
        } else if (pKG.equalsIgnoreCase("com.pelverix.c4")) {
            type = AppType.nrnr;
        } else if (pKG.equalsIgnoreCase("com.pelverix.c5")) {
            type = AppType.yyzl;
        } else if (pKG.equalsIgnoreCase("com.pelverix.c6")) {
            type = AppType.mtddjjx;
        } else if (pKG.equalsIgnoreCase("com.pelverix.c7")) {
            type = AppType.bbjx;
        } else if (pKG.equalsIgnoreCase("com.pelverix.c8")) {
            type = AppType.qshf;
        } else if (pKG.equalsIgnoreCase("com.pelverix.c9")) {
            type = AppType.nrybs;
        } else if (pKG.equalsIgnoreCase("com.pelverix.c10")) {
            type = AppType.lzbds;
        } else if (pKG.equalsIgnoreCase("com.pelverix.c11")) {
            type = AppType.sccjdxf;
        } else if (pKG.equalsIgnoreCase("com.pelverix.c17")) {
            type = AppType.yjbs;
        } else if (pKG.equalsIgnoreCase("com.pelverix.c19")) {
            type = AppType.mydzl;
        } else if (pKG.equalsIgnoreCase("com.pelverix.c20")) {
            type = AppType.lzgz;
        } else if (pKG.equalsIgnoreCase("com.pelverix.c21")) {
            type = AppType.yxls200;
        } else if (pKG.equalsIgnoreCase("com.pelverix.c22")) {
            type = AppType.hbbhmm;
        } else if (pKG.equalsIgnoreCase("com.pelverix.c23")) {
            type = AppType.syrzdl;
        } else if (pKG.equalsIgnoreCase("com.pelverix.c24")) {
            type = AppType.cangyao;
        } else if (pKG.equalsIgnoreCase("com.pelverix.c25")) {
            type = AppType.liangjian;
        } else if (pKG.equalsIgnoreCase("com.pelverix.c26")) {
            type = AppType.cygt;
        } else if (pKG.equalsIgnoreCase("com.pelverix.c29")) {
            type = AppType.bidu80;
        } else if (pKG.equalsIgnoreCase("com.pelverix.c30")) {
            type = AppType.nsynzr;
        } else if (pKG.equalsIgnoreCase("com.pelverix.c31")) {
            type = AppType.dgdhh;
        } else if (pKG.equalsIgnoreCase("com.pelverix.c49")) {
            type = AppType.gaoxiao2015;
        } else if (pKG.equalsIgnoreCase("com.pelverix.c32")) {
            type = AppType.bizuo35;
        } else if (pKG.equalsIgnoreCase("com.pelverix.c34")) {
            type = AppType.sxwqn;
        } else if (pKG.equalsIgnoreCase("com.pelverix.c39")) {
            type = AppType.facebook;
        } else if (pKG.equalsIgnoreCase("com.pelverix.c40")) {
            type = AppType.tamude;
        } else if (pKG.equalsIgnoreCase("com.pelverix.c41")) {
            type = AppType.rhydybs;
        } else if (pKG.equalsIgnoreCase("com.pelverix.c42")) {
            type = AppType.kanaiji;
        } else if (pKG.equalsIgnoreCase("com.pelverix.c43")) {
            type = AppType.wswj;
        } else if (pKG.equalsIgnoreCase("com.pelverix.c46")) {
            type = AppType.luodesi;
        } else if (pKG.equalsIgnoreCase("com.pelverix.c47")) {
            type = AppType.zsydkcqs;
        } else if (pKG.equalsIgnoreCase("com.pelverix.c48")) {
            type = AppType.sjjdxs;
        } else if (pKG.equalsIgnoreCase("com.pelverix.c51")) {
            type = AppType.xkrb;
        } else if (pKG.equalsIgnoreCase("com.pelverix.c55")) {
            type = AppType.ddkf;
        } else if (pKG.equalsIgnoreCase("com.pelverix.m22")) {
            type = AppType.hdnj;
        } else if (pKG.equalsIgnoreCase("com.pelverix.m24")) {
            type = AppType.qsc;
        } else if (pKG.equalsIgnoreCase("com.pelverix.m25")) {
            type = AppType.qts;
        } else if(pKG.equalsIgnoreCase("com.pelverix.sxyj")){
            type = AppType.sxwk;
        }else if(pKG.equalsIgnoreCase("com.pelverix.j101")){
            type = AppType.cgbds;
        }else if(pKG.equalsIgnoreCase("com.pelverix.y10")){
            type =AppType.shangye2015;
        }
        return type;
    }

    public static String getConfDir() {
        // Reads the current field, so it reflects resolveBasePath once that has run, unlike copies
        // of the public confDir taken earlier.
        return confDir;
    }

}
