/*
 * Integer status codes for FTP connection, upload, download and delete results, grouped by tens:
 * 110s for connection and a missing file, 120s upload, 130s download, 140s delete.
 */
package com.bridalin.aecg.sampler.app.ftp;

public class FTPstatus {

    public static final int FTP_DOWN_LOADING = 130;
    public static final int FTP_DOWN_SUCCESS = 131;
    public static final int FTP_DOWN_FAIL = 132;
    /**
     * Upload in progress is 122, numbered after its success and fail codes.
     */
    public static final int FTP_UPLOAD_LOADING = 122;
    public static final int FTP_UPLOAD_SUCCESS = 120;
    public static final int FTP_UPLOAD_FAIL = 121;
    public static final int FTP_CONNECT_SUCCESSS = 110;
    public static final int FTP_CONNECT_FAIL = 111;
    public static final int FTP_DISCONNECT_SUCCESS = 112;
    public static final int FTP_FILE_NOTEXISTS = 113;
    public static final int FTP_DELETEFILE_SUCCESS = 140;
    public static final int FTP_DELETEFILE_FAIL = 141;
}
