package com.bridalin.aecg.sampler.app.ftp;

import android.text.TextUtils;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The app's FTP link (commons-net FTPClient): test login and upload of files into one folder.
 * Progress is reported with the FTPstatus codes.
 */
public class FTP {

    public interface TryConnectListener {
        void onTryConnectProgress(int code);
    }

    public interface UploadProgressListener {
        void onUploadProgress(int currentStep, long uploadSize, File file);
    }

    private final String host;
    private final int port;
    private final String user;
    private final String password;
    private final FTPClient ftpClient = new FTPClient();

    public FTP(String host, int port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        ftpClient.setConnectTimeout(15000);
    }

    /** Connects and logs in; false (and disconnected) when the server is unreachable or refuses. */
    private boolean openConnect() {
        try {
            ftpClient.connect(host, port);
            if (FTPReply.isPositiveCompletion(ftpClient.getReplyCode()) && ftpClient.login(user, password)) {
                ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
                ftpClient.enterLocalPassiveMode();
                return true;
            }
            closeConnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void closeConnect() throws IOException {
        if (ftpClient.isConnected()) {
            try {
                ftpClient.logout();
            } finally {
                ftpClient.disconnect();
            }
        }
    }

    public void tryConnect(TryConnectListener listener) throws IOException {
        if (!openConnect()) {
            listener.onTryConnectProgress(FTPstatus.FTP_CONNECT_FAIL);
            return;
        }
        listener.onTryConnectProgress(FTPstatus.FTP_CONNECT_SUCCESSS);
        closeConnect();
        listener.onTryConnectProgress(FTPstatus.FTP_DISCONNECT_SUCCESS);
    }

    /** Connects, logs in and enters (creating it when needed) remotePath; "" stays in the login folder. */
    public void uploadBeforeOperate(String remotePath, UploadProgressListener listener) throws IOException {
        if (!openConnect()) {
            listener.onUploadProgress(FTPstatus.FTP_CONNECT_FAIL, 0, null);
            throw new IOException("ftp login failed: " + host + ":" + port);
        }
        listener.onUploadProgress(FTPstatus.FTP_CONNECT_SUCCESSS, 0, null);
        if (!TextUtils.isEmpty(remotePath) && !ftpClient.changeWorkingDirectory(remotePath)) {
            ftpClient.makeDirectory(remotePath);
            ftpClient.changeWorkingDirectory(remotePath);
        }
    }

    /** Stores the file under its own name in the current folder. */
    public boolean uploadingSingle(File localFile, UploadProgressListener listener) throws IOException {
        try (InputStream in = new FileInputStream(localFile)) {
            listener.onUploadProgress(FTPstatus.FTP_UPLOAD_LOADING, localFile.length(), localFile);
            return ftpClient.storeFile(localFile.getName(), in);
        }
    }

    public void uploadAfterOperate(UploadProgressListener listener) throws IOException {
        closeConnect();
        listener.onUploadProgress(FTPstatus.FTP_DISCONNECT_SUCCESS, 0, null);
    }
}
