/*
 * Process-wide singleton that switches power to the ECG module. powerOn and powerOff pick a route
 * from DataRef: when isZiver holds they write "1" or "0" to a sysfs file, and on an OEM board they
 * pull a GPIO pin through LhsSys. On any other board they return false without acting. A separate
 * route writes text commands to a GPIO device file after gaining write access through su,
 * recording in powered whether it switched on; finalize uses this route to switch it back off.
 */
package com.bridalin.aecg.sampler.device;

import android.media.LhsSys;
import android.util.Log;

import com.bridalin.aecg.sampler.common.DataRef;
import com.bridalin.aecg.sampler.common.VHLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class SerialExt {
    static public SerialExt instance = new SerialExt();
    private int gpioPin = 19;
    private final File gpioFile = new File("/sys/devices/platform/1000b000.pinctrl/mt_gpio");
    private final String enableCmd = "out 174 1";
    private final String disableCmd = "out 174 0";

    private SerialExt(){

    }

    private boolean grantWritePermission(File file){
        // Files that are already writable skip su; otherwise success needs both a 0 exit code from
        // the shell and canWrite afterward.
        boolean grant = file.canWrite();
        if(!grant){
            Process process = null;
            try {
               process = Runtime.getRuntime().exec(suPath());
                OutputStream outputStream = process.getOutputStream();
                outputStream.write(String.format("chmod 666 %s\n", file.getAbsolutePath()).getBytes(StandardCharsets.UTF_8));
                outputStream.flush();
                // The exit line ends the su shell; without it, waitFor would keep waiting for the
                // shell to finish.
                outputStream.write("exit\n".getBytes(StandardCharsets.UTF_8));
                outputStream.flush();
                int ret = process.waitFor();
                if(ret == 0){
                    grant = file.canWrite();
                    if(grant){
                        VHLog.Info(String.format("修改设备文件%s权限成功", file.getAbsolutePath()));
                    }else{
                        VHLog.Info(String.format("修改设备文件%s权限失败", file.getAbsolutePath()));
                    }
                }else{
                    VHLog.Info(String.format("修改设备文件%s权限失败", file.getAbsolutePath()));
                }
            } catch (Exception e) {
                VHLog.Info(String.format("修改设备文件%s权限异常", file.getAbsolutePath()));
            }finally {
                if(process != null){
                    // The su process is destroyed on every path, and an exception thrown before
                    // the check leaves grant false.
                    process.destroy();
                }
            }
        }
        return grant;
    }

    /**
     * Tries two fixed su locations and otherwise passes the bare name for exec to resolve.
     */
    private String suPath(){
        File file = new File("/system/bin/su");
        if(file.exists()){
            return "/system/bin/su";
        }
        file = new File("/system/xbin/su");
        if(file.exists()){
            return "/system/xbin/su";
        }
        return "su";
    }

    /**
     * Returns false without writing when permission cannot be obtained; powered changes only after
     * the command is written and flushed, so a failed write leaves it as it was.
     */
    private boolean writeGpio(boolean pull){
        boolean isSuc = grantWritePermission(gpioFile);
        if(!isSuc){
            VHLog.Info(String.format("操作gpio失败, gpio设备文件%s没有权限", gpioFile.getAbsolutePath()));
            return false;
        }
        FileWriter writer = null;
        try {
            isSuc = true;
            writer = new FileWriter(gpioFile);
            writer.write(pull ? enableCmd : disableCmd);
            writer.flush();
            powered = pull;
        }catch (Exception e){
            VHLog.Info("操作gpio设备文件异常");
            VHLog.Info(e.getMessage());
            isSuc = false;
        }finally {
            if(writer != null){
                try {
                    writer.close();
                } catch (Exception e) {
                    VHLog.Info(e.getMessage());
                }
            }
        }
        return isSuc;
    }

    private boolean setPin(boolean pull){
        boolean suc = false;
        try {
            // Any exception from LhsSys counts as failure.
            suc = pull ? LhsSys.pullUp(gpioPin) : LhsSys.pullDown(gpioPin);
        } catch (Exception ignored) {

        }
        return suc;
    }

    private boolean powered = false;

    @Override
    protected void finalize() throws Throwable {
        // Errors are ignored so that super.finalize still runs.
        try{
            LhsSys.pullDown(gpioPin);
            if(powered){
                writeGpio(false);
            }
        }catch (Exception ignore){

        }
        super.finalize();
    }

    /**
     * Overwrites the sysfs enable file with the given text; the result is true only if opening,
     * writing and closing all succeed, and the outcome is logged to both Log and VHLog.
     */
    private boolean writeSysFile(String content){
        try {
            BufferedWriter output = new BufferedWriter(new FileWriter("/sys/kernel/custom_sys/uart_device_enable"));
            output.write(content);
            output.close();
            Log.i("Power ECG module", "Power " + content);
            VHLog.Info("Power ECG module: " + content);
        } catch (IOException ex) {
            Log.e("Power ECG module", "can't write the /sys/kernel/custom_sys/uart_device_enable");
            VHLog.Info("Power ECG module can't write the /sys/kernel/custom_sys/uart_device_enable Exception: " + ex.getMessage());
            return false;
        }
        return true;
    }

    public boolean powerOn(){
        if(DataRef.isZiver()){
            return writeSysFile("1");
        }else if(DataRef.isOEMBoard()){
            return setPin(true);
        }
        return false;
    }

    public boolean powerOff(){
        if(DataRef.isZiver()){
            return !writeSysFile("0");
        }else if(DataRef.isOEMBoard()){
            return !setPin(false);
        }
        return false;
    }
}
