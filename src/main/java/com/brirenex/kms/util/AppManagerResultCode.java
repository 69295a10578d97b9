/*
 * Holds int constants only: a 0 to 4 run for download states and a separate 800400 to 800600 run,
 * so the two groups never share a value.
 */
package com.brirenex.kms.util;

public class AppManagerResultCode {
    public final static int DownloadPause = 0;
    public final static int DownloadDelay = 1;
    public final static int Downloading = 2;
    public final static int DownloadSuccess = 3;
    public final static int DownloadFailed = 4;

    public final static int HasNoticeMsg = 800400;
    public final static int NoticeConfirm = 800500;
    public final static int HasNewVersion = 800600;
}
