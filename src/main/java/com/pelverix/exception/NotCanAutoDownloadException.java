/*
 * Unchecked exception that carries the index and info of a chapter that cannot be downloaded
 * automatically, so a catcher can read which chapter stopped the download. The only constructor
 * sets both fields, replacing the index default. Both fields can be changed later through the
 * setters. getVersion returns 1, the same value as serialVersionUID.
 */
package com.pelverix.exception;

import com.pelverix.model.OnLineChapterInfo;
import com.pelverix.task.online.DownloadOnLineFreeBookTask;

public class NotCanAutoDownloadException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * 无法下载的具体章节
     */
    private int chapterIndex= DownloadOnLineFreeBookTask.RESULT_CAN_DOWNLOAD;

    private OnLineChapterInfo chapterInfo =null;

    public NotCanAutoDownloadException(int chapterIndex,OnLineChapterInfo chapterInfo) {
        this.chapterIndex = chapterIndex;
        this.chapterInfo = chapterInfo;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    public static long getVersion() {
        return 1L;
    }

    public OnLineChapterInfo getChapterInfo() {
        return chapterInfo;
    }

    public void setChapterInfo(OnLineChapterInfo chapterInfo) {
        this.chapterInfo = chapterInfo;
    }
}
