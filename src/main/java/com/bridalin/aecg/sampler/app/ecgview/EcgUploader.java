package com.bridalin.aecg.sampler.app.ecgview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import com.bridalin.aecg.sampler.app.R;
import com.bridalin.aecg.sampler.app.ftp.FTP;
import com.bridalin.aecg.sampler.bll.EcgBLL;
import com.bridalin.aecg.sampler.common.Config;
import com.bridalin.aecg.sampler.common.DataRef;
import com.bridalin.aecg.sampler.common.VHLog;
import com.bridalin.aecg.sampler.model.Ecg;

import java.io.File;
import java.util.UUID;

/**
 * Uploads one stored ECG as the library does: to the web service, or as its XML file to the FTP
 * server when the settings name one. Used by the viewer and by the sampling screen.
 */
public class EcgUploader {

    /** Uploads on a worker thread and toasts the outcome; onUploaded then runs on the UI thread. */
    public static void start(final Activity activity, final UUID id, final boolean urgent, final Runnable onUploaded) {
        new Thread() {
            @Override
            public void run() {
                final boolean ok = upload(activity, id, urgent);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, ok ? R.string.activity_ecg_view_msg2 : R.string.activity_ecg_view_msg3,
                                Toast.LENGTH_SHORT).show();
                        if (ok && onUploaded != null) onUploaded.run();
                    }
                });
            }
        }.start();
    }

    /** True when the record went up; its status is then "uploaded". */
    static boolean upload(Context context, UUID id, boolean urgent) {
        SharedPreferences pref = context.getSharedPreferences(Config.SharedPreferencesName, Context.MODE_PRIVATE);
        EcgBLL ecgBLL = new EcgBLL(context);
        boolean ok;
        try {
            if (!pref.getBoolean(Config.IsFtpServer, false)) {
                ok = ecgBLL.uploadEcg(id, 0, urgent);
            } else {
                String path = ecgBLL.ftpXmlFileByid(id, urgent);
                if (TextUtils.isEmpty(path)) return false;
                File file = new File(path);
                // host[:port] as EcgLibActivity's FTP thread reads it, 21 by default
                String[] uriAndPort = pref.getString(Config.Server, "").replace("ftp://", "").split("/")[0].split(":");
                int port = uriAndPort.length > 1 ? Integer.valueOf(uriAndPort[1]) : 21;
                FTP ftp = new FTP(uriAndPort[0], port, pref.getString(Config.Username, null),
                        pref.getString(Config.FtpPassword, null));
                FTP.UploadProgressListener none = new FTP.UploadProgressListener() {
                    @Override
                    public void onUploadProgress(int currentStep, long uploadSize, File file) {
                    }
                };
                try {
                    ftp.uploadBeforeOperate("", none);
                    ok = ftp.uploadingSingle(file, none);
                    ftp.uploadAfterOperate(none);
                } finally {
                    file.delete();
                }
            }
        } catch (Exception e) {
            VHLog.error(e);
            ok = false;
        }
        if (ok) {
            Ecg ecg = new Ecg();
            ecg.id = id;
            ecg.status = DataRef.ecgStatus.uploaded;
            ecgBLL.updateStatus(ecg);
        }
        return ok;
    }
}
