/*
 * Gathers app-wide helpers and lookup tables for ECG capture. Folder getters build paths under one
 * cached base directory and create folders on demand. Model checks on the lowercased device model
 * choose the serial port and the baud rate. Lead names and display layouts are looked up by the
 * ecgType constants. Filter and duration options are parallel value and label arrays. A layout is
 * one packed int: getSupportLayout gives the choices for a lead type, getNextLayout cycles through
 * them, and the view, column and row getters unpack one for the display helpers.
 */
package com.bridalin.aecg.sampler.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import java.io.File;
import java.security.InvalidParameterException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DataRef {

    /**
     * These values select the cases in getLeadNames and getSupportLayout, and index the leadType
     * labels in the same order.
     */
    public class ecgType
    {
        public static final int lead12=0;
        public static final int leadBaby9=1;
        public static final int leadBaby12=2;
        public static final int leadRB=3;
        public static final int leadXYZ=4;
        public static final int leadR15 = 5;
        public static final int leadB15 = 6;
        public static final int leadRB18 = 7;
    }

    /**
     * Numbering starts at 1, unlike the other constant groups, which start at 0.
     */
    public class ecgStatus
    {
        public static final int undone=1;
        public static final int unuploaded=2;
        public static final int uploaded=3;
        public static final boolean openReUpload = true;
    }

    public class ecgDiagStatus
    {
        public static final int pending=0;
        public static final int diaging=1;
        public static final int forreview=2;
        public static final int finish=3;
    }

    /**
     * The ecgDeviceType labels are listed in the same order as these values.
     */
    public class ecgDevice{
        public static  final int demo=0;
        public static  final int bluetooth=1;
        public static  final int serial=2;
    }

    /**
     * The model is lowercased once when the class loads, so the checks below compare against
     * lowercase literals.
     */
    final static String deviceModel = Build.MODEL.toLowerCase();

    /**
     * Returns the last two characters of the language code. A three-letter code such as "fil"
     * gives "il", and a code shorter than two characters gives "".
     */
    public static String localeLanguage(final Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.length() >= 2) {
            return language.substring(language.length() - 2);
        }
        return "";
    }

    public static boolean isZh(final Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // Uses endsWith rather than equals, so any language code ending in "zh" also counts.
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }

    public  static  File ensureDir(File dir) {
        // The mkdirs result is not checked; the same File is returned either way.
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * Filled on the first filesDir call and reused for the life of the process, even when later
     * calls pass a different Context.
     */
    private static  File filesDirCache = null;

    /**
     * The base is the sibling "files" folder of the cache directory. It uses the external cache if
     * there is one, otherwise the internal cache, and uses the cache directory itself when it has
     * no parent. For example, a cache at .../Android/data/<pkg>/cache gives
     * .../Android/data/<pkg>/files.
     */
    public static  File filesDir(Context context) {
        if (filesDirCache == null) {
            File cacheDir = context.getExternalCacheDir();
            if (cacheDir == null) {
                cacheDir = context.getCacheDir();
            }
            File dir = cacheDir.getParentFile();
            if (dir == null) {
                dir = cacheDir;
            }
            filesDirCache = new File(dir, "files");
        }
        // Calling ensureDir on every call recreates the folder if it was deleted after caching.
        return ensureDir(filesDirCache);
    }

    /**
     * The "N" getters build File paths under filesDir. The non-N getters below return String paths
     * with a trailing slash under getExternalFilesDir(null)/aECG.
     */
    public static  File getTempFolderN(Context context) {
        File dir = filesDir(context);
        return ensureDir(new File(dir, "tempdata"));
    }

    public static  File getDataFolderN(Context context) {
        File dir = filesDir(context);
        return ensureDir(new File(dir, "data"));
    }

    public static  File getSignatureFolderN(Context context) {
        File dir = filesDir(context);
        return ensureDir(new File(dir, "signature"));
    }

    public static  File getLogFolder(Context context) {
        File dir = filesDir(context);
        return ensureDir(new File(dir, "log"));
    }

    /**
     * Creates one log file per calendar day, named by the eight-digit year-month-day plus ".log".
     * Locale.CHINA keeps the digits the same whatever the device locale is.
     */
    public static  File getLogFile(Context context) {
        @SuppressLint("SimpleDateFormat") DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        return new File(getLogFolder(context), dateFormat.format(new Date()) + ".log");
    }


    public static String getAvailableInternalMemorySize(Context context) {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());

        // The long getters and the long product keep large volumes from overflowing. For example,
        // 1,000,000 blocks × 4096 bytes = 4,096,000,000 bytes, which is beyond the int range.
        long availableBlocks = stat.getAvailableBlocksLong();
        long blockSize = stat.getBlockSizeLong();

        return Formatter.formatFileSize(context, availableBlocks * blockSize);
    }

    public static String getTempFolder(Context context) {
        String path = context.getExternalFilesDir(null) + "/aECG/tempdata/";
        File targetdir = new File(path);
        if (!targetdir.exists())
            targetdir.mkdirs();
        return path;
    }

    /**
     * Deletes depth-first without recursion, using dirs as a stack. Each pass looks at the last
     * entry. A non-empty folder has its files deleted and its subfolders pushed, and it stays on
     * the stack. An empty folder is popped and deleted. For example, root A holding file f and
     * folder B (holding g) is processed as: delete f and push B, delete g, pop and delete B, then
     * pop A. A missing path returns true.
     */
    public static  boolean deleteFile(File file, boolean rootDir) {
        if (!file.exists()) return true;
        if (file.isFile()) return file.delete();
        List<File> dirs = new ArrayList<>();
        dirs.add(file);
        boolean success = true;
        // success holds the result of the most recent delete, and the loop stops as soon as it is
        // false or the stack is empty.
        for (int i = dirs.size() - 1; success && i >= 0; i = dirs.size() - 1) {
            File dir = dirs.get(i);
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    if (f.isFile()) success = f.delete();
                    else dirs.add(f);
                }
            } else {
                dir = dirs.remove(i);
                // The identity check works because the root is the same object added first. With
                // rootDir false the folder is emptied but kept.
                if (dir != file || rootDir) success = dir.delete();
            }
        }
        return success;
    }
    /**
     * Removes only plain files directly inside the String-path temp folder and leaves subfolders.
     * Every exception is swallowed, including the one thrown when listFiles returns null.
     */
    public static  void deleteTempFiles(Context context) {
        try {
            String path = getTempFolder(context);
            File localfilepath = new File(path);
            File[] files = localfilepath.listFiles();
            for (File ff : files) {
                File file = new File(ff.getAbsoluteFile().toString());
                if (file.exists()) {
                    if (file.isFile()) {
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Empties the File-based temp folder but keeps the folder itself. Returns false if deletion
     * stopped early or threw.
     */
    public static  boolean deleteTempFilesN(Context context) {
        try {
            File tempfolder = getTempFolderN(context);
            return deleteFile(tempfolder, false);
        } catch (Exception e) {
        }
        return false;
    }
    public static String getDataFolder(Context context) {
        String path = context.getExternalFilesDir(null) + "/aECG/data/";
        File targetdir = new File(path);
        if (!targetdir.exists())
            targetdir.mkdirs();
        return path;
    }

    public static String getSignatureFolder(Context context) {
        String path = context.getExternalFilesDir(null) + "/aECG/signature/";
        File targetdir = new File(path);
        if (!targetdir.exists())
            targetdir.mkdirs();
        return path;
    }

    public static  boolean isOEMBoard() {
        // "tb" is matched anywhere in the model name, not just at the start.
        return deviceModel.startsWith("k6") || deviceModel.contains("tb");
    }

    public static  boolean isZiver() {
        return deviceModel.contains("ziver");
    }

    public static  boolean isIntegratedDevice() {
        return isOEMBoard() || isZiver();
    }

    /**
     * OEM boards get 921600 and every other model, including Ziver, gets 460800.
     */
    public static  int deviceBaund() {
        if (isOEMBoard()) return 921600;
        return 460800;
    }

    public static  String deviceSerialPort() {
        // Ziver is checked first, so a model that matches both checks gets /dev/ttyMT1.
        if (isZiver()) return "/dev/ttyMT1";
        if (isOEMBoard()) return "/dev/ttyS1";
        return "/dev/ttyS0";
    }

    public static String[] leadType = { "V1,V2,V3,V4,V5,V6", "V1,V3,V5", "V5R,V3R,V1,V3,V5,V7", "V3R,V4R,V5R,V7,V8,V9", "Frank(X,Y,Z)","Std12 + V3R,V4R,V5R","Std12 + V7,V8,V9","Full 18 Leads" };
    /**
     * The lead counts are 12, 9, 12, 12, 3, 15, 15 and 18. Every set except Frank starts with the
     * same six limb leads.
     */
    public static String[] leadTypeStd = {"I", "II", "III", "aVR", "aVL", "aVF", "V1", "V2", "V3", "V4", "V5", "V6" };
    public static String[] leadTypeBaby9 = {"I", "II", "III", "aVR", "aVL", "aVF", "V1", "V3", "V5" };
    public static String[] leadTypeBaby12 = {"I", "II", "III", "aVR", "aVL", "aVF", "V5R", "V3R", "V1", "V3", "V5", "V7" };
    public static String[] leadTypeRB = {"I", "II", "III", "aVR", "aVL", "aVF", "V3R", "V4R", "V5R", "V7", "V8", "V9" };
    public static String[] leadTypeFrank = {"X", "Y", "Z" };
    public static String[] LeadTypeR15 = {"I", "II", "III", "aVR", "aVL", "aVF", "V1", "V2", "V3", "V4", "V5", "V6","V3R", "V4R", "V5R" };
    public static String[] LeadTypeB15 = {"I", "II", "III", "aVR", "aVL", "aVF", "V1", "V2", "V3", "V4", "V5", "V6","V7", "V8", "V9" };
    public static String[] LeadTypeRB18 = {"I", "II", "III", "aVR", "aVL", "aVF", "V1", "V2", "V3", "V4", "V5", "V6","V3R", "V4R", "V5R","V7", "V8", "V9" };
    // layout encoding: bits 16-23 view count, bits 8-15 column count, bits 0-7 row count
    private static final int[] layoutsLead12 = new int[] { 0x000D0304, 0x000C0206, 0x000C010C };
    /**
     * 0x000A0303 gives 10 views in a 3 × 3 grid, so one view is extra. The 15- and 18-lead layouts
     * likewise have 16 views for 3 × 5 and 19 views for 3 × 6.
     */
    private static final int[] layoutsBaby9 = new int[] { 0x000A0303 };
    private static final int[] layoutsBaby12 = new int[] { 0x000D0304, 0x000C0206, 0x000C010C };
    private static final int[] layoutsRB = new int[] { 0x000D0304, 0x000C0206, 0x000C010C };
    private static final int[] layoutsXYZ = new int[] { 0x00030103 };
    private static final int[] layoutsR15 = new int[] { 0x00100305 };
    private static final int[] layoutsB15 = new int[] { 0x00100305 };
    private static final int[] layoutsRB18 = new int[] { 0x00130306 };

    public static int getDefaultLayout(final int[] layouts) {
        return layouts[0];
    }

    /**
     * Uses the last matching index and wraps past the end. For example, 0x000C010C in
     * layoutsLead12 goes back to 0x000D0304. A layout not in the array leaves i at 0, so the
     * result is the second entry, or the first entry for a one-element array.
     */
    public static int getNextLayout(final int[] layouts, final int layout) {
        int nextLayout = 0;
        int i = 0;
        for (int c = 0, l = layouts.length; c < l; c++) if (layouts[c] == layout) i = c;
        i = i + 1;
        if (i < layouts.length) nextLayout = layouts[i];
        else nextLayout = layouts[0];
        return nextLayout;
    }

    /**
     * An idx past the end falls back to layout as the index. Any index still outside the array
     * becomes 0, so for 12 names, idx 12 with layout 40 gives names[0]. A null or empty array
     * gives "".
     */
    public static String getLeadName(final String[] names, final int idx, final int layout) {
        if (names == null || names.length <= 0) return "";
        int id = idx >= names.length ? layout : idx;
        if (id < 0) id = 0;
        if (id >= names.length) id = 0;
        return names[id];
    }

    /**
     * Returns the shared static arrays themselves, so a caller that writes into one changes it for
     * every later caller. An unknown type throws.
     */
    public static  String[] getLeadNames(final int type) {
        switch (type) {
            case ecgType.lead12:
                return leadTypeStd;
            case ecgType.leadBaby9:
                return leadTypeBaby9;
            case ecgType.leadBaby12:
                return leadTypeBaby12;
            case ecgType.leadRB:
                return leadTypeRB;
            case ecgType.leadXYZ:
                return leadTypeFrank;
            case ecgType.leadR15:
                return LeadTypeR15;
            case ecgType.leadB15:
                return LeadTypeB15;
            case ecgType.leadRB18:
                return LeadTypeRB18;
            default:
                throw new InvalidParameterException("不支持的设备类型：" + type);
        }
    }

    /**
     * lead12, leadBaby12 and leadRB offer the same three layouts but through separate arrays.
     */
    public static  int[] getSupportLayout(final int type) {
        switch (type) {
            case ecgType.lead12:
                return layoutsLead12;
            case ecgType.leadBaby9:
                return layoutsBaby9;
            case ecgType.leadBaby12:
                return layoutsBaby12 ;
            case ecgType.leadRB:
                return layoutsRB;
            case ecgType.leadXYZ:
                return layoutsXYZ;
            case ecgType.leadR15:
                return layoutsR15;
            case ecgType.leadB15:
                return layoutsB15;
            case ecgType.leadRB18:
                return layoutsRB18;
            default:
                throw new InvalidParameterException("不支持的设备类型："+type);
        }
    }

    public static int getViewCount(final int layout) {
        // For example, 0x000D0304 shifted right by 16 is 0x0D, which is 13 views. The column and
        // row getters below give 3 and 4 for the same value.
        return (layout >> 16) & 0xff;
    }

    public static int getViewColumnCount(final int layout) {
        return (layout >> 8) & 0xff;
    }

    public static int getViewRowCount(final int layout) {
        return layout & 0xff;
    }

    public static boolean hasShareLead(final int layout) {
        int views = getViewCount(layout);
        int cols = getViewColumnCount(layout);
        int rows = getViewRowCount(layout);
        // True when some views do not fit the grid. For example, 13 > 3 × 4 for 0x000D0304, but 12
        // > 2 × 6 is false for 0x000C0206.
        return views > cols * rows;
    }

    public static boolean isSharedLead(final int layout, final int index) {
        int views = getViewCount(layout);
        int cols = getViewColumnCount(layout);
        int rows = getViewRowCount(layout);
        // Only the views after the last grid cell count as shared. In the 0x000D0304 layout, index
        // 12 is shared and indexes 0 to 11 are not.
        return (views > cols * rows) && (index >= (cols * rows));
    }

    public static int index2LeadIndex(final int layout, final int index) {
        int cols = getViewColumnCount(layout);
        int rows = getViewRowCount(layout);
        if ((cols != 2) && (rows != 6)) return index;
        int views = getViewCount(layout);
        if (views != cols * rows) return index;
        if (index % 2 == 0) return index / 2;
        int idx = views - index;
        return index + (idx / 2);
    }

    public static boolean isNeedShowSpeedAndGain(final int layout, final int views, final int idx) {
        // The Frank layout marks every view; other layouts mark only the last view.
        if (layout == 0x00030103) return true;
        if (idx == views - 1) return true;
        return false;
    }

    /**
     * Each value array runs parallel to the label array that follows it, so one index selects both
     * the number and its text. A value of 0 is the "OFF" entry.
     */
    public static  double[] hpFilterValue = new double[] { 0, 0.05, 0.08, 0.1, 0.2 };
    public static  String[] hpFilter = new String[] { "OFF", "0.05 Hz", "0.08 Hz", "0.10 Hz", "0.20 Hz" };
    public static  int[] lpFilterValue = new int[] { 0, 40, 45, 70, 100, 150 };
    public static  String[] lpFilter = new String[] { "OFF", "40 Hz", "45 Hz", "70 Hz", "100 Hz", "150 Hz" };
    public static  int[] notchFilterValue = new int[] { 0, 50, 60 };
    public static  String[] notchFilter = new String[] { "OFF", "50 Hz", "60 Hz" };
    /**
     * Durations are in seconds. From 180 the labels switch to minutes, and 3600 is shown as "1h".
     */
    public static  int[] sampleDurationValue = new int[] { 10, 20, 30, 60, 90, 120, 150,180, 300, 600, 1800, 3600 };
    public static  String[] sampleDuration = new String[] { "10 s", "20 s", "30 s", "60 s", "90 s", "120 s", "150 s","3 min", "5 min", "10 min", "30 min", "1h" };
    public static  String[] ecgDeviceType = new String[] { "demo", "bluetooth", "serial" };

}
