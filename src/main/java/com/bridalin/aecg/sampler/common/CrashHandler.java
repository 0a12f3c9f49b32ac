/*
 * Installs one process-wide handler for uncaught exceptions. init stores the previous default
 * handler and puts this instance in its place, so nothing happens until init runs. On a crash it
 * shows a toast from a helper thread, writes the cause chain to VHLog, waits one second and kills
 * the process. The trace reaches a file only if VHLog.initLogFile ran earlier; otherwise it goes
 * to logcat.
 */
package com.bridalin.aecg.sampler.common;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Eagerly created singleton; the private constructor makes getInstance the only way to get it.
     */
    private static CrashHandler instance = new CrashHandler();
    private Context context;
    private Map infos = new HashMap();

    private CrashHandler() {

    }

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context ctx) {
        context = ctx;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException returns false only for a null throwable. Only then is the saved previous
        // handler called; every non-null throwable ends the process here.
        if (!handleException(ex) && defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                // The pause gives the toast thread time to show its message before killProcess
                // ends every thread.
                Thread.sleep(1000);
            } catch (InterruptedException e) {

            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        // A Toast needs a thread with a Looper. This new thread prepares one and then blocks in
        // loop until the process is killed.
        new Thread() {
            public void run() {
                Looper.prepare();
                Toast.makeText(context, "error occures and program will exit", Toast.LENGTH_SHORT).show();
                Looper.loop();
            }
        }.start();
        saveCrashInfo(ex);
        return true;
    }


    private void saveCrashInfo(Throwable ex) {
        StringBuffer sb = new StringBuffer();
        // The infos entries are written as key=value lines ahead of the stack traces.
        Iterator iter = infos.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            sb.append(key + "=" + value + "\n");
        }
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        Throwable cause = ex;
        // Walks down getCause, printing each throwable in turn into the same buffer.
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String result = writer.toString();
        StringBuffer log= sb.append(result);
        try {
            // Any failure while logging is swallowed, so the process is still killed afterwards.
            VHLog.Info(log.toString());
        }catch (Exception e){

        }
    }
}
