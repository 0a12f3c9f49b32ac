/*
 * Appends timestamped lines to a log file that is set with initLogFile; until then each message
 * goes to logcat with a warning. error turns a stack trace into text and passes it to Info.
 * Failures are printed and never thrown to the caller.
 */
package com.bridalin.aecg.sampler.common;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VHLog {
    /**
     * Static, so every caller shares one target; it is null until initLogFile runs.
     */
    private static  File logFile;

    @SuppressLint("SimpleDateFormat")
    public static void Info(String string){
        try {
            Date date=new Date();
            SimpleDateFormat dft;
            dft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            string=dft.format(date)+" : "+string;
            if(logFile!=null) {
                // The file is opened in append mode and closed on each call, so no handle is held
                // between messages. Each message ends with CRLF.
                FileWriter fw=new FileWriter(logFile, true);
                fw.append(string+"\r\n");
                fw.close();
            }
            else{
                Log.e("VHLog","log file not init");
                Log.e("VHLog",string);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    public static void error(Exception e) {
        try {
            Writer writter=new StringWriter();
            PrintWriter printWritter=new PrintWriter(writter);
            e.printStackTrace(printWritter);
            Info(writter.toString());
            printWritter.close();
            writter.close();
        }
        catch (Exception ex){
            // This prints the exception that was passed in, not the one that occurred while
            // logging.
            e.printStackTrace();
        }
    }
    public static void initLogFile(File log){
        logFile=log;
    }
}
