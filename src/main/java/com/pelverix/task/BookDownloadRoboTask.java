/*
 * Downloads one book file as a background Task, then prepares it for reading. doInBackground reads
 * the Book from the "data" parameter and takes its key from a local key file or, through
 * fetchBookKey, from the server. It sets the format from the file suffix and reuses a complete
 * file if one exists. Otherwise it writes the book's JSON, downloads into a "_bak" temp file
 * through downloadWithRetry, downloadToFile and writeResponseToFile, and moves the result onto
 * savePath. prepareBookFile then unzips or processes the file, and SettingService.updateBook
 * records the book. totalSize, savePath and lastProgress are shared by these steps, so
 * doInBackground must set them before any download starts.
 */
package com.pelverix.task;

import android.text.TextUtils;

import com.core.sdk.core.LogUtil;
import com.core.sdk.core.MessageSendListener;
import com.core.sdk.task.IWatcherCallback;
import com.core.sdk.task.Task;
import com.core.sdk.task.TaskEvent;
import com.core.sdk.task.TaskService;
import com.core.sdk.utils.GsonUtil;
import com.core.sdk.utils.HttpUtil;
import com.core.sdk.utils.IOUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperApplication;
import com.pelverix.exception.InvalidKeyException;
import com.pelverix.http.HttpService;
import com.pelverix.http.OKHttpUtil;
import com.pelverix.model.Book;
import com.pelverix.model.ConfigInfo;
import com.pelverix.model.NewKeyModel;
import com.pelverix.model.Result;
import com.pelverix.service.SettingService;
import com.pelverix.util.PathUtil;
import com.pelverix.util.StringUtil;
import com.pelverix.util.old.CreatContent;
import com.pelverix.util.old.UnZipFile;
import com.pelverix.util.old.Utilities;
import com.pelverix.util.old.YLEncryption;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CancellationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class BookDownloadRoboTask extends Task {

    private final static String TAG=BookDownloadRoboTask.class.getSimpleName();

    /**
     * The expected byte size from the book. It is used for the already-downloaded check, for the
     * Range header, and as the body length when the server declares none.
     */
    private long totalSize=0;
    private String fileName="";
    /**
     * The final file path, set in doInBackground before any download; writeResponseToFile returns
     * false while it is still null.
     */
    private String savePath =null;

    /**
     * The last whole percentage published; progress is sent only when the percentage changes.
     */
    int lastProgress=0;

    @Override
    protected Object doInBackground() throws Exception {
        // The Book must be under the key "data", as sendDownloadEvent puts it; a missing entry
        // fails on the next line with a NullPointerException.
        Book book= (Book) this.getParams().get("data");
        book.setBookFrom(1);
        String url=book.getBookURL();

        String keyFileStr = Utilities.readBookKey(url);
        String bookKey = null;
        // A saved key shorter than 10 characters after trimming counts as absent and is fetched
        // from the server, which also saves it for next time.
        if(keyFileStr==null||keyFileStr.trim().length()<10){
            bookKey = fetchBookKey(book);
        }else{
            bookKey=keyFileStr;
        }
        bookKey = YLEncryption.encodeKey(bookKey);
        book.setBookKey2(bookKey);

        totalSize=book.getBookSize();
        // Only the request goes to the randomized host; the file name and the kinfo path below are
        // derived from the original URL.
        String newUrl= HttpService.resolveRandomHostUrl(url);
        LogUtil.e(TAG,"(2)requestUrl="+ newUrl);
        fileName= StringUtil.getFileName(url);
        // A file name that is empty or the literal text "null" aborts the task before any
        // download.
        if(TextUtils.isEmpty(fileName)||fileName.equalsIgnoreCase("null")){
            throw new IllegalArgumentException("bookUrl:["+url+"] invalid");
        }
        String extName= IOUtil.getFileSuffix(fileName);
        // The suffix is lower-cased, trimmed and stripped of spaces, then matched with contains,
        // so ".TXT " sets TXT. A suffix matching none of the three leaves the format unchanged.
        if(extName!=null){
            extName=extName.toLowerCase().trim();
            extName= StringUtil.normalize(extName);
            extName=extName.replace(" ","");
            if(extName.contains("txt")){
                book.setBookFormat(Book.BookType.TXT.name());
            }else if(extName.contains("epub")){
                book.setBookFormat(Book.BookType.EPUB.name());
            }else if(extName.contains("pdf")){
                book.setBookFormat(Book.BookType.PDF.name());
            }
        }
        String bookSaveDir= PathUtil.getRootDir();
        IOUtil.mkDir(bookSaveDir);
        savePath =bookSaveDir+fileName;
        LogUtil.e(TAG,"(3)lastSavePath="+ savePath);

        File saveFile = new File(savePath);
        // An existing file whose length equals totalSize is reused, and only post-processing and
        // the database update run; with totalSize 0 an empty existing file also matches.
        if (saveFile.exists() && saveFile.length() == totalSize) {
            prepareBookFile(book);
            SettingService.updateBook(book,this.getSender());
            return savePath;
        }

        // Data goes to the temp file and reaches savePath only when complete, so a partial file
        // never sits at the final path; a leftover temp file is resumed.
        String tempSavePath=savePath+"_bak";
        LogUtil.e(TAG,"(4)tempSavePath="+ tempSavePath);


        long postTime=System.currentTimeMillis();
        // The time and status are set before the JSON below is written, so the saved copy carries
        // them.
        book.setDownloadTime(postTime);
        book.setDownloadStatus(1);

        //预先保存物理文件
        String text=book.getBookDesc();
        // The description is blanked only for serialization and restored in finally; a failure
        // writing this file is swallowed and does not stop the download.
        try{
            book.setBookDesc("");
            Gson gson= GsonUtil.getGson();
            String json = gson.toJson(book);
            String physicalFileSavePath = PathUtil.getKinfoPath(url);
            IOUtil.saveFileForText(physicalFileSavePath, json);
        }catch (Exception e){

        }finally {
            book.setBookDesc(text);
        }

        Map<String, String> params = HttpService.getCommonParams();
        String bookID = book.getBookID();
        params.put("bookID", bookID);
        downloadWithRetry(newUrl, params, url, tempSavePath);
        LogUtil.e(TAG,"(8)downloadFinished=true");

        //解压目录
        String unzipPath=prepareBookFile(book);
        LogUtil.e(TAG,"(9)unzip finished,unzipPath="+unzipPath);
        SettingService.updateBook(book, this.getSender());
        LogUtil.e(TAG,"(10)书籍目录信息处理成功..");
        return savePath;
    }

    /**
     * Makes one request; if it fails, it retries up to 5 more times and stops at the first call
     * that does not throw, so at most 6 requests are made. An InvalidKeyException, on the first
     * call or on any retry, is rethrown without further tries. If all retries throw other
     * exceptions, the last one is rethrown.
     */
    public static String fetchBookKey(Book book) throws Exception {
        String resultStr = null;
        Exception lastException = null;
        try {
            resultStr = requestBookKey(book);
        } catch(Exception e) {
            e.printStackTrace();
            lastException = e;
            resultStr = null;
        }
        if(lastException != null
                || null == resultStr
                || resultStr.trim().length() <= 0) {
            if(lastException instanceof InvalidKeyException) {
                throw lastException;
            }
            int t = 0;
            lastException = null;
            for(t = 0;t<5;t++) {
                try {
                    resultStr = requestBookKey(book);
                    lastException = null;
                    break;
                } catch(Exception e) {
                    lastException = e;
                    e.printStackTrace();
                    if(lastException instanceof InvalidKeyException) {
                        break;
                    }
                }
            }
            if(lastException != null) {
                throw lastException;
            }
        }
        return resultStr;
    }

    /**
     * Posts the common parameters plus bookID to the GetCover2 endpoint with a 60-second connect
     * timeout. A reply under 100 characters after trimming is an InvalidKeyException. A valid
     * reply is saved under the book URL through Utilities.saveBookKey before it is returned, so
     * readBookKey can find it later; a failed save throws.
     */
    public static String requestBookKey(Book book) throws Exception {
        String url = HttpService.resolveUrl("GetCover2");
        HttpPost post = new HttpPost(url);
        post.setHeader("User-Agent", "books by Pagehall");
        List<NameValuePair> params = HttpService.getCommonParamPairs();
        params.add(new BasicNameValuePair("bookID", book.getBookID()));
        post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        HttpParams p = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(p, 60000);
        post.setParams(p);
        String resultStr = (String) HttpUtil.execute(post, String.class);
        if(null == resultStr || resultStr.trim().length() < 100) {
            throw new InvalidKeyException("book key[" + resultStr + "] Invalid");
        }
        boolean saveSuc = Utilities.saveBookKey(resultStr, book.getBookURL());
        if(!saveSuc) {
            throw new Exception("book key save failed!");
        }
        return resultStr;
    }

    /**
     * Creates the book directory first, so it exists even when the type is then rejected. EPUB and
     * PDF archives are unzipped into it, except files ending in .ylpdfv2, which stay as
     * downloaded. TXT goes through CreatContent, and any other type throws.
     */
    private String prepareBookFile(Book book) throws Exception{
        String unzipPath=PathUtil.getBookDir(book);
        createDirectory(unzipPath);
        if(book.getBookType()==Book.BookType.EPUB||book.getBookType()==Book.BookType.PDF){
            if(!StringUtil.normalize(savePath).endsWith(".ylpdfv2")){
                UnZipFile.unzip(savePath, unzipPath);
            }
        }else if(book.getBookType()==Book.BookType.TXT){
            processTxtBook(savePath,book);
        }else{
            throw new RuntimeException("未受支持的书籍格式");
        }
        return unzipPath;
    }

    public static void processTxtBook(String txtPath,Book book) throws Exception{
        String newTempTxtPath=CreatContent.create(txtPath,book);
        LogUtil.e(TAG, "newTempTxtPath=" + newTempTxtPath);
    }

    /**
     * Wraps the IOException from forceMkdir in an Exception that carries the path and the error
     * message.
     */
    public static void createDirectory(String path) throws Exception{
        try {
            FileUtils.forceMkdir(new File(path));
        } catch (IOException e) {
            throw new Exception("解压目录"+path+"创建失败!,ErrMsg="+BaseRoboAsyncTask.getErrorMessage(e));
        }
    }

    private static boolean isCancellation(Exception e){
        return e instanceof CancellationException;
    }

    /**
     * Tries the given URL once. Cancellation is rethrown at once, and any other failure falls
     * through to the prefix loop, which rebuilds the URL from originUrl for each attempt.
     */
    private void downloadWithRetry(String url,Map<String,String> params,String originUrl,String tempSavePath) throws Exception{
        Exception firstEx=null;
        boolean downloadFinished=false;
        try{
            downloadFinished=downloadToFile(url,params,tempSavePath);
        }catch (Exception e){
            firstEx=e;
            e.printStackTrace();
            if(isCancellation(firstEx)){
                throw firstEx;
            }
        }
        if(downloadFinished) {
            return;
        }
        // Fallback values used only when no ConfigInfo is loaded; otherwise all three come from
        // the server config.
        String config="d:50;d:30;d:20;r81;r25;r46;r56;r55";
        String domain="pagehall.example";
        String downloading="5:2:2";
        ConfigInfo configInfo= SupperApplication.getConfigInfo();
        if(configInfo!=null){
            config=configInfo.getDownloadurlprefix();
            domain=configInfo.getDomain();
            downloading=configInfo.getDownloadingInfo();
        }
        // Entries are split on ';'. Those containing ':' form the weighted pool as name:weight,
        // and entries without ':' are used as the prefix directly.
        String[] entries= config.split(";");
        List<String> weightedEntries=new ArrayList<String>();
        for(String s : entries) {
            if(s.indexOf(":") >= 0) {
                weightedEntries.add(s);
            }
        }
        String[] downloadingParts= downloading.split(":");
        // Only the third ':'-separated field is read, multiplied by the entry count so each entry
        // is visited that many times. For example, a field of 2 with 8 entries gives 16 attempts;
        // fewer than three fields throws ArrayIndexOutOfBoundsException.
        int retryCount= Integer.valueOf(downloadingParts[2]);
        int entryCount=entries.length;
        retryCount*=entryCount;
        int i=0;
        // A do-while, so at least one attempt runs even when retryCount is 0. Entries are visited
        // in order, by i modulo entryCount.
        do{
            String entry=entries[i%entryCount].toLowerCase();
            String prefix=null;
            if(entry.indexOf(":") < 0){
                prefix=entry;
            }else if(entry.indexOf(":")>=0){
                //按权重随机选取下载前缀
                int randomV = new Random().nextInt(100) + 1;
                int scaleCount=0;
                for(String s : weightedEntries) {
                    String[] parts=s.split(":");
                    String weight = parts[1];
                    prefix = parts[0];
                    if(randomV <= (scaleCount = scaleCount + Integer.valueOf(weight))) {
                        break;
                    }
                    prefix = null;
                }
                if(prefix == null) {
                    prefix = entry.split(":")[0];
                }
            }
            String newUrl= HttpService.resolveHostUrl(originUrl,prefix,domain);
            LogUtil.e(TAG,"newRequestUrl="+newUrl);
            Exception innerEx=null;
            boolean downfinished=false;
            try{
                downfinished=downloadToFile(newUrl,params,tempSavePath);
            }catch (Exception e){
                innerEx=e;
                LogUtil.e(TAG, "第("+(i+1)+")次重试失败!");
            }finally {
                // Counting in finally means a failed attempt still advances to the next entry.
                i++;
            }
            // Cancellation stops retrying at once; any other failure only moves on to the next
            // attempt.
            if(innerEx!=null&&isCancellation(innerEx)){
                LogUtil.e(TAG,"用户已取消当前任务");
                throw innerEx;
            }
            if(downfinished){
                LogUtil.e(TAG,"第("+i+")次重试成功!");
                return;
            }
        }while(i<retryCount);
        // Reaching this point means every attempt failed; the message reports how many were made.
        if(!downloadFinished){
            String message="已经重试了("+i+")次，仍然失败。请稍候再试。";
            LogUtil.e(TAG, message);
            throw new Exception(message);
        }
    }


    /**
     * Resumes from the temp file. With 1000 of 5000 expected bytes on disk, it sends
     * "bytes=1000-5000". A 200 response restarts the temp file and a 206 appends, counting the
     * bytes already there. Any other code, 416 included, deletes the temp file and throws, so the
     * next attempt starts clean.
     */
    private boolean downloadToFile(String url,Map<String,String> params,String tempSavePath) throws Exception{


        FileOutputStream fos=null;
        Map<String, String> headers=new HashMap<String, String>();
        headers.put("User-Agent", "Pagehall by Inkworks");
        int fSize=Long.valueOf(IOUtil.getFileSize(tempSavePath)).intValue();
        if(fSize>0&&fSize<totalSize){
            headers.put("Range","bytes="+fSize+"-"+totalSize);
        }
        Request request=OKHttpUtil.buildRequest(url, HttpUtil.Method.GET,params,headers);
        Response response =(Response) OKHttpUtil.execute(request,null);

        int code=response.code();
        int hasRead=0;
        if(code==200){
            IOUtil.delete(tempSavePath);
            fos=new FileOutputStream(tempSavePath);
        }else if(code==206){
            fos=new FileOutputStream(tempSavePath,true);
            hasRead=fSize;
        }else if(code==416){
            IOUtil.delete(tempSavePath);
        }else{
            IOUtil.delete(tempSavePath);
        }
        if(fos==null){
            IOUtils.closeQuietly(response.body());
            throw new Exception("saveDataToFile() fos is null,responseCode="+code);
        }

        // This returns false only when savePath is null, which becomes the RuntimeException below.
        boolean ret = writeResponseToFile(response, fos, hasRead, tempSavePath);
        if(ret) {
            return ret;
        }
        throw new RuntimeException("Download the unfinished");

    }

    /**
     * Streams the body into fos in 4096-byte chunks, checking the task status before each write.
     * It then compares the byte count with the expected total and moves the temp file onto
     * savePath.
     */
    private boolean writeResponseToFile(Response response, FileOutputStream fos, long hasRead,String tempSavePath) throws Exception{
        if(this.savePath==null){
            return false;
        }
        ResponseBody responseBody=response.body();
        if(responseBody==null){
            throw new IllegalArgumentException("saveDataToFile() HTTP body is null");
        }
        InputStream inputStream=responseBody.byteStream();
        if(inputStream==null) {
            throw new IllegalArgumentException("saveDataToFile() HTTP InputStream may not be null");
        }

        if(hasRead<=0){
            hasRead=0;
        }
        // The length comes from the body, else from the Content-Length header, else from what
        // remains of totalSize. A header value of 0 stays 0 and is not replaced.
        long contentLength=responseBody.contentLength();
        if(contentLength<=0){
            String contentLengthHeader=response.header("Content-Length");
            if(contentLengthHeader!=null&&contentLengthHeader.trim().length()>0){
                contentLength=Long.valueOf(contentLengthHeader.trim());
            }
        }
        // A body sent without a declared length (streamed) is expected to complete the book.
        if(contentLength<0){
            contentLength=totalSize-hasRead;
        }
        // The bytes already on disk are added, so percentages cover the whole file; resuming at
        // 1000 with a 4000-byte body gives a total of 5000.
        long total=contentLength+hasRead;
        boolean needCancel=false;
        boolean downFinished=false;
        byte[] bs = new byte[4096];
        int read = 0;
        try {
            while ((read = inputStream.read(bs, 0, bs.length)) != -1) {
                // A cancel or error-stop status ends the loop without writing the chunk just read.
                // The CancellationException is thrown only after the stream and file are closed.
                if(getStatus()==Status.CANCELED||getStatus()==Status.ERROR_STOPED){
                    needCancel=true;
                    break;
                }
                fos.write(bs, 0, read);
                fos.flush();
                hasRead += read;
                updateProgress(hasRead, total);
            }
            updateProgress(hasRead,total);
            // Closing here and setting fos to null leaves nothing for finally on success, while
            // finally still closes fos when a read or write throws.
            fos.close();
            fos = null;
        }catch(Exception e){
            throw e;
        }finally {
            HttpUtil.closeFileOutPutStream(fos);
            IOUtils.closeQuietly(responseBody);
        }
        if(needCancel){
            throw new CancellationException("任务"+getName()+"已取消。");
        }
        // Any count other than total, above or below, counts as incomplete. Both files are then
        // deleted, so the next attempt restarts from zero.
        if(hasRead==total){
            downFinished=true;
        }
        if(!downFinished){
            IOUtil.delete(this.savePath);
            IOUtil.delete(tempSavePath);
            throw new Exception("下载失败,数据包不完整。receivedLength="+hasRead+",total="+total);
        }

        // If the move fails, both files are removed and the IOException is rethrown.
        try{
            FileUtils.moveFile(new File(tempSavePath),new File(this.savePath));
        }catch(IOException e){
            IOUtil.delete(this.savePath);
            IOUtil.delete(tempSavePath);
            throw e;
        }
        return downFinished;
    }

    /**
     * Values are narrowed to int, and the percentage is current*100/total: 5000 of 10000 gives 50.
     * Later chunks that still round to 50 are not sent, and because lastProgress starts at 0, an
     * initial 0% is never sent.
     */
    private void updateProgress(long hasRead,long total){
        Progress progress=new Progress();
        progress.setCurrent(Long.valueOf(hasRead).intValue());
        progress.setTotal(Long.valueOf(total).intValue());


        int percent=(int) (progress.getCurrent() * 100.0 / progress.getTotal());
        progress.setScale(percent);
        if(percent!=lastProgress) {
            lastProgress = percent;
            this.setProgress(progress);
        }
    }

    /**
     * Uses the same retry scheme as fetchBookKey, for a key looked up by file name: one request
     * plus up to 5 retries. A null key or a blank key also triggers the retries, and an
     * InvalidKeyException is rethrown without further tries.
     */
    public static NewKeyModel fetchNewKey(Book book,String bookFileName) throws Exception {
        NewKeyModel resultStr = null;
        Exception lastException = null;
        try {
            resultStr = requestNewKey(book,bookFileName);
        } catch(Exception e) {
            e.printStackTrace();
            lastException = e;
            resultStr = null;
        }
        if(lastException != null
                || null == resultStr
                || resultStr.getKey()==null
                || resultStr.getKey().trim().length() <= 0) {
            if(lastException instanceof InvalidKeyException) {
                throw lastException;
            }
            int t = 0;
            lastException = null;
            for(t = 0;t<5;t++) {
                try {
                    resultStr = requestNewKey(book,bookFileName);
                    lastException = null;
                    break;
                } catch(Exception e) {
                    lastException = e;
                    e.printStackTrace();
                    if(lastException instanceof InvalidKeyException) {
                        break;
                    }
                }
            }
            if(lastException != null) {
                throw lastException;
            }
        }
        return resultStr;
    }


    /**
     * Posts bookfilename to the GetKeyByFileName endpoint and parses the reply as
     * Result<NewKeyModel>. The key must be at least 100 characters after trimming, and it is saved
     * under the book URL like requestBookKey does.
     */
    private static NewKeyModel requestNewKey(Book book, String bookFileName) throws Exception {
        String url = HttpService.resolveUrl("GetKeyByFileName");
        HttpPost post = new HttpPost(url);
        post.setHeader("User-Agent", "books by Pagehall");
        List<NameValuePair> params = HttpService.getCommonParamPairs();
        params.add(new BasicNameValuePair("bookfilename", bookFileName));
        post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        HttpParams p = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(p, 60000);
        post.setParams(p);
        Type type= new TypeToken<Result<NewKeyModel>>() {}.getType();
        NewKeyModel newKeyModel=null;
        try {
            // Request or parse failures go on to fetchNewKey, which retries them. Only a missing
            // or short key is an InvalidKeyException, which it does not retry.
            Result<NewKeyModel> newKeyModelResult= (Result<NewKeyModel>) HttpUtil.execute(post,type);
            newKeyModel= newKeyModelResult.getReturnJSON();
        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }
        String resultKey = newKeyModel==null?null:newKeyModel.getKey();
        if(null == resultKey || resultKey.trim().length() < 100) {
            throw new InvalidKeyException("book key[" + resultKey + "] Invalid by filename:"+bookFileName);
        }
        boolean saveSuc = Utilities.saveBookKey(resultKey, book.getBookURL());
        if(!saveSuc) {
            throw new Exception("book key can't saved by fileName:"+bookFileName);
        }
        return newKeyModel;
    }

    /**
     * Queues a BookDownloadRoboTask through sendListener. The book goes into the params under
     * "data", which doInBackground reads back, and its ID and title become the task id and name. A
     * max retry count of 0 is set on the event, while download retries happen inside
     * downloadWithRetry.
     */
    public static <T> void sendDownloadEvent(MessageSendListener sendListener,IWatcherCallback<T> watcherCallback,Book book){
        TaskEvent event=new TaskEvent(TaskService.LOCATION);
        event.setTaskId(book.getBookID());
        event.setTaskName(book.getBookTitle());
        event.setClazz(BookDownloadRoboTask.class);
        event.setOperatorFlags(22);
        event.setTaskFlags(4);
        HashMap<String,Serializable> params=new HashMap<String, Serializable>();
        params.put("data", book);
        event.setParams(params);
        event.setMaxRetryCount(0);
        event.setWatcher(watcherCallback);
        sendListener.sendEvent(event);
    }
}
