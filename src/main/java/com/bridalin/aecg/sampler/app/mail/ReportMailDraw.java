/*
 * Renders one ECG record as a 2080×1600 report bitmap and saves it as a PNG for mailing,
 * optionally wrapped in an AES-256 password-protected zip. The caller first sets the context,
 * doctor details and zip password, then calls createBmp, then passes the bitmap to saveBmp.
 * createBmp picks a layout from the lead type and stores the record id and diagnosed flag in
 * fields; saveBmp uses that id for the file name, and the drawing helpers read the flag. Each
 * layout paints a red millimetre grid below a 160-pixel text band, then calibration pulses, lead
 * labels, traces, the doctor block and finally the patient, measurement and diagnosis text. Traces
 * are scaled to 25 mm/s and 10 mm/mV at 8 pixels per millimetre.
 */
package com.bridalin.aecg.sampler.app.mail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import com.bridalin.aecg.sampler.app.R;
import com.bridalin.aecg.sampler.common.DataRef;
import com.bridalin.aecg.sampler.model.Ecg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class ReportMailDraw {
    private Context context;
    /**
     * Grid and trace scale: 8 px per mm, so a 5 mm major square is 40 px and 1 mV (10 mm) is 80
     * px.
     */
    private final int dotPerMm = 8;//每毫米象素的点数
    /**
     * Horizontal pixels per sample, set by createBmp from the sample rate before any wave is
     * drawn.
     */
    private float dotPerBit;
    /**
     * Record id kept from the last createBmp call so saveBmp can name the PNG after it.
     */
    private String curGuid;
    private int infoTextWidth = 320;
    private int diagTextWidth = 320;
    /**
     * Copied from the record in createBmp; drawInfo prints the diagnosis and drawDoctor draws the
     * signature only when it is at least 1.
     */
    private int diagnosed = 0;
    private int pageWidth = 2080;
    private int pageHeight = 1600;
    private int waveHeight = 1440;
    /**
     * Evaluated once at construction from the initial values: 1600 - 1440 = 160 px of header band
     * above the grid.
     */
    private int textHeight = pageHeight - waveHeight;
    String langName;
    String langGender;
    String langMale;
    String langFemale;
    String langAge;
    String langYear;
    String langDay;
    String langRecordDate;
    String langRecordTime;
    String langRecordResult;
    String langDrName;
    private String drName = "";
    private String drHospital = "";
    private String drSignature = "";
    private String zipProteger = "";

    /**
     * langs must hold at least 11 labels in this order: name, gender, male, female, age, year,
     * day, record date, record time, record result, doctor name.
     */
    public ReportMailDraw(String[] langs) {
        langName = langs[0];
        langGender = langs[1];
        langMale = langs[2];
        langFemale = langs[3];
        langAge = langs[4];
        langYear = langs[5];
        langDay = langs[6];
        langRecordDate = langs[7];
        langRecordTime = langs[8];
        langRecordResult = langs[9];
        langDrName = langs[10];
    }

    public void setContext(Context c) {
        this.context = c;
    }

    public void setDrName(String drN) {
        drName = drN;
    }

    public void setDrHospital(String drH) {
        drHospital = drH;
    }

    public void setDrSignature(String drS) {
        drSignature = drS;
    }

    public void setZipProteger(String s) {
        zipProteger = s;
    }

    /**
     * Returns null when the record has no samples or an unrecognised lead type. Callers must
     * invoke this before saveBmp, because it sets curGuid, diagnosed and dotPerBit.
     */
    public Bitmap createBmp(Ecg curEcg, int offset) {
        diagnosed = curEcg.diagnosed;

        int count = curEcg.dataCount;
        if (count <= 0) return null;

        curGuid = curEcg.id.toString();

        int sampleRate = curEcg.sampleRate;
        // 25 mm/s × 8 px/mm = 200 px per second; at 500 samples/s each sample advances 0.4 px, so
        // 10 s spans 2000 px and fits the 2080 px page after the 40 px margin.
        dotPerBit = 200F / sampleRate; // 1秒25mm，1mm 8个点 -> 每个采样点的x点数

        // Lead types 0, 2, 3, 5, 6 and 7 share the multi-column layout, 1 uses nine stacked rows
        // and 4 uses three stacked rows.
        switch (curEcg.leadType) {
            case 0: // standard
            case 2: // baby12
            case 3: // rb
            case 5: // R15
            case 6: // B15
            case 7: { // RB18
                return mailLead6x(curEcg, offset);
            }
            case 1: // baby9
                return mailLead9x1(curEcg, offset);
            case 4: // frank
                return mailLead3x1(curEcg, offset);
        }

        return null;
    }

    /**
     * Returns the zip path when a password is set, the PNG path when it is not, or "" when writing
     * or zipping fails.
     */
    public String saveBmp(Bitmap bmp) {
        File temp = DataRef.getTempFolderN(context);
        String pngPath = new File(temp, curGuid + ".png").getAbsolutePath();
        String retPath = "";
        File file = new File(pngPath);
        // An existing file of the same name is removed so the new image replaces it.
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream bmpOutputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 50 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 50, bmpOutputStream);
            bmpOutputStream.flush();
            bmpOutputStream.close();
            retPath = zipFileWithAESEncryption(pngPath, true);
            try {
                // 1秒
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // When the result is not the PNG itself (a zip was made, or a failure gave ""), the plain
        // PNG is deleted so only the returned file remains.
        if (!retPath.equals(pngPath)) {
            file = new File(pngPath);
            file.delete();
        }
        return retPath;
    }

    /**
     * With no password the plain file path comes back unchanged, which tells saveBmp to keep the
     * png; a ZipException gives "", so saveBmp deletes the png and no unprotected file is mailed.
     */
    private String zipFileWithAESEncryption(String filepath, boolean delSrc) {
        if (TextUtils.isEmpty(zipProteger)) return filepath;

        try {
            // The archive name is the image path plus ".zip", for example <guid>.png.zip in the
            // temp folder.
            String zipFile = filepath + ".zip";
            ZipFile zip = new ZipFile(zipFile);
            File file = new File(filepath);
            ZipParameters zipParameters = new ZipParameters();
            zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); // set compression method to deflate compression
            zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            zipParameters.setEncryptFiles(true); // set the encryption flag to true
            zipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES); // set the encryption method to AES Zip Encryption
            zipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256); // set AES Key strength
            zipParameters.setPassword(zipProteger);
            zip.addFile(file, zipParameters);
            return zipFile;
        } catch (ZipException ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Draws up to 10 s in columns of six leads, each column showing the next consecutive slice of
     * time, plus a full-width rhythm strip of the second lead at the bottom.
     */
    private Bitmap mailLead6x(Ecg ecg, int offset) {
        int fixTime = 10;
        String[] LeadType;
        int leadCount;

        // Window clamping: at 500 Hz count is 5000; with 12000 samples and offset 9000 only 3000
        // remain, so offset moves back to 7000. With only 3000 samples in total, offset would go
        // negative, so all 3000 are drawn from 0.
        int count = fixTime * ecg.sampleRate;
        if ((ecg.dataCount - offset) < count) {
            offset = ecg.dataCount - count;
            if (offset < 0) {
                count = ecg.dataCount;
                offset = 0;
            }
        }
        switch (ecg.leadType) {
            case 0: // standard
                LeadType = DataRef.leadTypeStd;
                leadCount = 12;
                break;
            case 2: // baby12
                LeadType = DataRef.leadTypeBaby12;
                leadCount = 12;
                break;
            case 3: // rb12
                LeadType = DataRef.leadTypeRB;
                leadCount = 12;
                break;
            case 6: // B15
                LeadType = DataRef.LeadTypeB15;
                leadCount = 15;
                break;
            case 5: // R15
                LeadType = DataRef.LeadTypeR15;
                leadCount = 15;
                break;
            case 7: // RB18
                LeadType = DataRef.LeadTypeRB18;
                leadCount = 18;
                break;
            default:
                return null;
        }

        // The variable named rows is really the number of six-lead columns: 12 leads give 2, and
        // 15 or 18 leads give 3.
        int rows = leadCount / 6 + (leadCount % 6 > 0 ? 1 : 0);
        // Each column gets an equal share of the window, e.g. 5000 samples over 2 columns is 2500
        // per lead.
        int points = count / rows;

        // 绘制的秒数
        float secDrawLen = (float) count / ecg.sampleRate;

        Bitmap bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.RGB_565);
        Canvas cv = new Canvas(bitmap);
        cv.drawColor(Color.WHITE);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(3f);

        float bgX = 0f;
        float bgY = textHeight;
        float bgWidth = pageWidth;
        float bgHeight = pageHeight;
        // The grid starts at textHeight, so the 160 px header band stays white for the patient and
        // doctor text.
        drawBackground(cv, bgX, bgY, bgWidth, bgHeight);

        // 多一个位置给最后一行的节律导联
        int[] x = new int[leadCount + 1];
        int[] y = new int[leadCount + 1];

        // 左边距
        int boffset = 40;
        // x轴每毫米8个点，每秒25mm，每一列的宽度
        int eX = (int) (secDrawLen / rows * 25f * dotPerMm);
        // 导联之间的行距
        int eY = (waveHeight - 240) / 7;

        int j = 0;
        int bX = boffset;
        // Fills positions column by column, top to bottom, and stops as soon as leadCount
        // positions are assigned; j then equals leadCount, the slot reserved for the rhythm strip.
        for (int r = 0; r < rows; r++) {
            int bY = textHeight + 240;
            for (int c = 0; c < 6; c++) {
                x[j] = bX;
                y[j] = bY;
                bY = bY + eY;
                j++;
                if (j >= leadCount) {
                    break;
                }
            }
            if (j >= leadCount) {
                break;
            }
            bX = bX + eX;
        }
        // 最后一行的节律导联
        x[j] = boffset;
        // The rhythm strip sits one spacing below the sixth lead: 400 + 5 × 171 + 171 = 1426.
        y[j] = y[5] + eY;

        drawLeadNames6x(
                x, y,
                points, dotPerBit, LeadType,
                cv, paint, buildFilterText(ecg));
        // drawInfo runs last because drawDiagText translates the canvas, which would shift
        // anything drawn after it.
        drawWave6x(ecg.data, (float) ecg.uVpb, dotPerBit, points, offset, x, y, cv, paint);
        drawDoctor(cv, pageWidth - pageWidth / 5, pageWidth, textHeight);
        drawInfo(cv, (int) bgX + 40, 0, ecg);

        return bitmap;
    }

    /**
     * Stacks nine leads, each drawn across the full window starting at x = 40.
     */
    private Bitmap mailLead9x1(Ecg ecg, int offset) {
        int fixTime = 10;

        int count = fixTime * ecg.sampleRate;
        if ((ecg.dataCount - offset) < count) {
            offset = ecg.dataCount - count;
            if (offset < 0) {
                count = ecg.dataCount;
                offset = 0;
            }
        }
        String[] LeadType = DataRef.leadTypeBaby9;

        Bitmap bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.RGB_565);
        Canvas cv = new Canvas(bitmap);
        cv.drawColor(Color.WHITE);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(3f);

        float bgX = 0f;
        float bgY = textHeight;
        float bgWidth = pageWidth;
        float bgHeight = pageHeight;
        drawBackground(cv, bgX, bgY, bgWidth, bgHeight);

        int bX = 40;
        int bY;

        bY = textHeight + 160;
        // (1440 - 160) / 9 = 142 px between baselines, starting 160 px below the header band, at y
        // = 320.
        int eY = (waveHeight - 160) / 9;
        int[] y = new int[9];
        for (int j = 0; j < 9; j++) {
            y[j] = bY;
            bY = bY + eY;
        }

        drawLeadNames9x1(bX, y, LeadType, cv, paint, buildFilterText(ecg));
        drawWave9x1(ecg.data, (float) ecg.uVpb, dotPerBit, count, offset, bX, y, cv, paint);
        drawDoctor(cv, pageWidth - pageWidth / 5, pageWidth, textHeight);
        drawInfo(cv, (int) bgX + 40, 0, ecg);

        return bitmap;
    }

    /**
     * Stacks three leads, each drawn across the full window.
     */
    private Bitmap mailLead3x1(Ecg ecg, int offset) {
        int fixTime = 10;

        int count = fixTime * ecg.sampleRate;
        if ((ecg.dataCount - offset) < count) {
            offset = ecg.dataCount - count;
            if (offset < 0) {
                count = ecg.dataCount;
                offset = 0;
            }
        }
        String[] LeadType = DataRef.leadTypeFrank;

        Bitmap bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.RGB_565);
        Canvas cv = new Canvas(bitmap);
        cv.drawColor(Color.WHITE);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(3f);

        float bgX = 0f;
        float bgY = textHeight;
        float bgWidth = pageWidth;
        float bgHeight = pageHeight;
        drawBackground(cv, bgX, bgY, bgWidth, bgHeight);

        int bX = 40;
        int bY;

        bY = textHeight + 320;
        // (1440 - 320) / 3 = 373 px between baselines, starting at y = 480.
        int eY = (waveHeight - 320) / 3;
        int[] y = new int[3];
        for (int j = 0; j < 3; j++) {
            y[j] = bY;
            bY = bY + eY;
        }
        drawLeadNames3x1(bX, y, LeadType, cv, paint, buildFilterText(ecg));
        drawWave3x1(ecg.data, (float) ecg.uVpb, dotPerBit, count, offset, bX, y, cv, paint);
        drawDoctor(cv, pageWidth - pageWidth / 5, pageWidth, textHeight);
        drawInfo(cv, (int) bgX + 40, 0, ecg);

        return bitmap;
    }

    /**
     * Minor lines go every 8 px, skipping each fifth line, which is drawn instead as a darker,
     * thicker major line every 40 px.
     */
    private void drawBackground(Canvas cv, float bgx, float bgy, float bgw, float bgh) {
        Paint paint = new Paint();
        // 红色线小方格
        int smallRed = Color.rgb(250, 200, 200);
        paint.setColor(smallRed);
        // 红线宽度
        paint.setStrokeWidth(1.04f);
        // 小方格间距
        int step = dotPerMm;


        // Lines to draw: (int)(2080 / 8 + 0.9) = 260 vertical and (int)(1600 / 8 + 0.9) = 200
        // horizontal.
        int parX = (int) (bgw / dotPerMm + 0.9);//宽有单元数
        int parY = (int) (bgh / dotPerMm + 0.9);//高有单元数
        int i;
        // 小方格线
        //x轴
        for (i = 0; i <= parX; i++) {
            if ((i % 5) != 0) {
                cv.drawLine(bgx + i * step, bgy,
                        bgx + i * step, bgy + bgh, paint);
            }
        }

        //y轴
        for (i = 0; i <= parY; i++) {
            if ((i % 5) != 0) {
                cv.drawLine(bgx, bgy + i * step,
                        bgx + bgw, bgy + i * step, paint);
            }
        }

        int bigRed = Color.rgb(240, 144, 144);
        paint.setColor(bigRed);
        // 粗线宽度
        paint.setStrokeWidth(2);
        // 粗线step为小方格5倍
        step = step * 5;
        //x轴
        for (i = 0; i <= parX; i += 5) {
            // step is now 40, so i × 40 / 5 is exactly i × 8 in integer arithmetic, landing on
            // every fifth minor position.
            cv.drawLine(bgx + i * step / 5, bgy,
                    bgx + i * step / 5, bgy + bgh, paint);
        }

        //y轴
        for (i = 0; i <= parY; i += 5) {
            cv.drawLine(bgx, bgy + i * step / 5,
                    bgx + bgw, bgy + i * step / 5, paint);
        }
    }

    /**
     * Expects x and y to hold leadCount + 1 positions, the last being the rhythm strip; the first
     * column's loop assumes at least six lead names.
     */
    private void drawLeadNames6x(
            int[] x, int[] y,
            int points, float dotPerBit, String[] leadtype,
            Canvas cv, Paint paint, String labelFilters) {

        Paint fpaint = new Paint();
        fpaint.setColor(Color.BLACK);
        fpaint.setTextSize(25f);

        // Lead count is recovered from the array size, which is one larger than the count because
        // of the rhythm slot.
        int leadCount = y.length - 1;
        int rows = leadCount / 6 + (leadCount % 6 > 0 ? 1 : 0);

        int j, k;
        int eY = 80;
        k = 40;
        int fix = 27, ef1;
        float ef2;
        // The calibration pulse is 14 px wide and eY = 80 px tall, which is exactly 1 mV under
        // value2y's scale. It runs from x = 13 to 27 and ends at x = 40, where the trace begins.
        int efx = 14; // 定标方波的宽度
        // 第一列：导联名和定标方波
        for (j = 0; j < 6; j++) {
            cv.drawText(leadtype[j], k, y[j] - eY + 16, fpaint);
            cv.drawLine(0, y[j], k - fix, y[j], paint);
            cv.drawLine(k - fix, y[j], k - fix, y[j] - eY, paint);
            cv.drawLine(k - fix, y[j] - eY, k - fix + efx, y[j] - eY, paint);
            cv.drawLine(k - fix + efx, y[j] - eY, k - fix + efx, y[j], paint);
            cv.drawLine(k - fix + efx, y[j], k, y[j], paint);
        }
        ef1 = 8;
        // 其余各列：导联名和分隔线
        for (int i = 1; i < rows; i++) {
            for (int c = 0; c < 6; c++) {
                cv.drawText(leadtype[j], x[j] + ef1, y[j] - eY, fpaint);
                cv.drawLine(x[j], y[j] + eY, x[j], y[j] - eY, paint);
                j += 1;
                if (j >= leadCount) {
                    break;
                }
            }
            if (j >= leadCount) {
                break;
            }
        }
        // 最后一行节律导联的定标方波
        k = x[j] - 40;
        fix = 12;
        efx = 16;
        ef1 = 40;
        cv.drawText(leadtype[1], k + ef1, y[j] - eY + 16, fpaint);
        cv.drawLine(k, y[j], k + fix, y[j], paint);
        cv.drawLine(k + fix, y[j], k + fix, y[j] - eY, paint);
        cv.drawLine(k + fix, y[j] - eY, k + fix + efx, y[j] - eY, paint);
        cv.drawLine(k + fix + efx, y[j] - eY, k + fix + efx, y[j], paint);
        cv.drawLine(k + fix + efx, y[j], k + fix + efx + fix, y[j], paint);

        cv.drawText("25mm/s 10mm/mV", 8, cv.getHeight() - 8, fpaint);
        // The filter text starts 40 px after the measured width of the speed and gain label, so
        // the two never overlap whatever the font metrics.
        ef2 = fpaint.measureText("25mm/s 10mm/mV") + 40;
        cv.drawText(labelFilters, ef2, cv.getHeight() - 8, fpaint);
    }

    private void drawLeadNames9x1(
            int bx, int[] y, String[] leadtype,
            Canvas cv, Paint paint, String labelFilters) {
        Paint fpaint = new Paint();
        fpaint.setAntiAlias(true);
        fpaint.setColor(Color.BLACK);
        fpaint.setTextSize(25f);

        int j, k;
        int eY = 80;
        float ef2;
        // Each lead's label is placed at the start x, 80 px above its baseline, and its
        // calibration pulse is drawn at the same spot as in the six-column layout.
        for (j = 0; j < 9; j++) {
            cv.drawText(leadtype[j], bx, y[j] - 80, fpaint);
            k = 40;
            int fix = 27;
            int efx = 14; // 定标方波的宽度

            cv.drawLine(0, y[j], k - fix, y[j], paint);
            cv.drawLine(k - fix, y[j], k - fix, y[j] - eY, paint);
            cv.drawLine(k - fix, y[j] - eY, k - fix + efx, y[j] - eY, paint);
            cv.drawLine(k - fix + efx, y[j] - eY, k - fix + efx, y[j], paint);
            cv.drawLine(k - fix + efx, y[j], k, y[j], paint);
        }

        cv.drawText("25mm/s 10mm/mV", 8, cv.getHeight() - 8, fpaint);
        ef2 = fpaint.measureText("25mm/s 10mm/mV") + 40;
        cv.drawText(labelFilters, ef2, cv.getHeight() - 8, fpaint);
    }

    private void drawLeadNames3x1(
            int bx, int[] y, String[] leadtype,
            Canvas cv, Paint paint, String labelFilters) {

        Paint fpaint = new Paint();
        fpaint.setAntiAlias(true);
        fpaint.setColor(Color.BLACK);
        fpaint.setTextSize(25f);

        int j, k;
        int eY = 80;
        float ef2;
        for (j = 0; j < 3; j++) {
            cv.drawText(leadtype[j], bx, y[j] - 80, fpaint);
            k = 40;
            int fix = 27;
            int efx = 14; // 定标方波的宽度

            cv.drawLine(0, y[j], k - fix, y[j], paint);
            cv.drawLine(k - fix, y[j], k - fix, y[j] - eY, paint);
            cv.drawLine(k - fix, y[j] - eY, k - fix + efx, y[j] - eY, paint);
            cv.drawLine(k - fix + efx, y[j] - eY, k - fix + efx, y[j], paint);
            cv.drawLine(k - fix + efx, y[j], k, y[j], paint);
        }

        cv.drawText("25mm/s 10mm/mV", 8, cv.getHeight() - 8, fpaint);
        ef2 = fpaint.measureText("25mm/s 10mm/mV") + 40;
        cv.drawText(labelFilters, ef2, cv.getHeight() - 8, fpaint);
    }

    private void drawWave6x(
            short[][] data, float uVpb, float dotPerBit, int points, int start, int[] x, int[] y, Canvas cv, Paint paint) {
        int i, j;

        int leadCount = y.length - 1;

        float x1, y1, x2, y2;

        for (i = 0; i < leadCount; i++) {

            // Column index i / 6 selects the time slice: with 2500 points, leads 0–5 read samples
            // start to start+2499 and leads 6–11 read start+2500 onward.
            int siAdvance = i / 6 * points;
            siAdvance = start + siAdvance;
            x1 = x[i];
            y1 = y[i] - value2y(data[i][siAdvance], uVpb);

            // Consecutive samples are joined by straight segments, each dotPerBit pixels wide; y
            // grows downward, so positive values are subtracted from the baseline.
            for (j = 1; j < points; j++) {
                x2 = x1 + dotPerBit;
                y2 = y[i] - value2y(data[i][siAdvance + j], uVpb);
                cv.drawLine(x1, y1, x2, y2, paint);
                y1 = y2;
                x1 = x2;
            }
        }

        // 最后一行节律导联画满所有列的长度
        x1 = x[i];
        y1 = y[i] - value2y(data[1][start], uVpb);
        i = leadCount / 6;
        i = (leadCount % 6 > 0) ? i + 1 : i;
        // The rhythm strip spans columns × points samples, e.g. 2 × 2500 = 5000, the full width of
        // all columns.
        i = points * i;
        for (j = 1; j < i; j++) {
            x2 = x1 + dotPerBit;
            y2 = y[leadCount] - value2y(data[1][start + j], uVpb);
            cv.drawLine(x1, y1, x2, y2, paint);
            y1 = y2;
            x1 = x2;
        }
    }

    private void drawWave9x1(
            short[][] data, float uVpb, float dotPerBit, int points, int start, int sX, int[] y, Canvas cv, Paint paint) {
        int i, j;

        float x1, y1, x2, y2;


        // Each lead draws points samples from start, one segment per sample pair.
        for (i = 0; i < 9; i++) {
            x1 = sX;
            y1 = y[i] - value2y(data[i][start], uVpb);

            for (j = 1; j < points; j++) {
                x2 = x1 + dotPerBit;
                y2 = y[i] - value2y(data[i][start + j], uVpb);
                cv.drawLine(x1, y1, x2, y2, paint);
                y1 = y2;
                x1 = x2;
            }

        }
    }

    private void drawWave3x1(
            short[][] data, float uVpb, float dotPerBit, int points, int start, int sX, int[] y, Canvas cv, Paint paint) {
        int i, j;

        float x1, y1, x2, y2;


        for (i = 0; i < 3; i++) {
            x1 = sX;
            y1 = y[i] - value2y(data[i][start], uVpb);

            for (j = 1; j < points; j++) {
                x2 = x1 + dotPerBit;
                y2 = y[i] - value2y(data[i][start + j], uVpb);
                cv.drawLine(x1, y1, x2, y2, paint);
                y1 = y2;
                x1 = x2;
            }

        }
    }

    /**
     * Lines fall at y + 30, 60, 90, 120 and 150; the name is bold at 28 px and the rest is at 25
     * px.
     */
    private void drawPatientInfo(Canvas cv, int x, int y, Ecg curEcg) {
        int ef1 = 60, ef2 = 30;
        Paint fpaint = new Paint();
        fpaint.setColor(Color.BLACK);
        fpaint.setTextSize(28f);
        fpaint.setFakeBoldText(true);
        cv.drawText(langName + " " + curEcg.patientName, x, y + ef2, fpaint);
        fpaint.setTextSize(25f);
        fpaint.setFakeBoldText(false);
        // Gender 1 prints the male label, 0 the female label, and any other value leaves it blank.
        String gender = curEcg.gender == 1 ? langMale :
                curEcg.gender == 0 ? langFemale : "";
        cv.drawText(langGender + " " + gender, x, y + ef1, fpaint);
        // An age unit of "d" prints the day label; any other unit prints the year label.
        String age = curEcg.ageUnit.equals("d") ? langDay : langYear;
        cv.drawText(langAge + " " + String.valueOf(curEcg.age) + " " + age, x, y + ef1 + ef2, fpaint);

        SimpleDateFormat sdf;
        // The date pattern comes from a string resource, so it follows the app's locale resources;
        // the time is always 24-hour.
        sdf = new SimpleDateFormat(context.getString(R.string.date_format));
        cv.drawText(langRecordDate + " " + sdf.format(curEcg.recordDate), x, y + ef1 * 2, fpaint);

        sdf = new SimpleDateFormat("HH:mm:ss");
        cv.drawText(langRecordTime + " " + sdf.format(curEcg.recordDate), x, y + ef1 * 2 + ef2, fpaint);
    }

    private void drawParamsInfo(Canvas cv, int x, int y, Ecg curEcg) {
        int ef1;
        Paint fpaint = new Paint();
        fpaint.setColor(Color.BLACK);
        fpaint.setTextSize(25f);
        ef1 = 30;
        // Without a QRS value only the heart rate is printed, and only when positive; otherwise
        // five lines of interval, axis and voltage values follow.
        if ((curEcg.QRS == null) || TextUtils.isEmpty(curEcg.QRS)) {
            if (curEcg.heartRate > 0) {
                cv.drawText("HR = " + curEcg.heartRate + " bpm", x, y + ef1, fpaint);
            }
        } else {
            cv.drawText("HR = " + curEcg.heartRate + " bpm" + ",  RR = " + curEcg.RR, x, y + ef1, fpaint);
            cv.drawText("QRS = " + curEcg.QRS + ",   PR = " + curEcg.PR, x, y + ef1 * 2, fpaint);
            cv.drawText(
                    "QT = " + curEcg.QT + ",   QTcB/QTcF = " + curEcg.QTc + " / " + curEcg.QTcF,
                    x, y + ef1 * 2 + 30, fpaint);
            cv.drawText(
                    "P/QRS/T Axis = " + curEcg.Paxis + "/" + curEcg.QRSaxis + "/" + curEcg.Taxis,
                    x, y + ef1 * 3 + 30, fpaint);
            cv.drawText("RV5 = " + curEcg.RV5 + ",   SV1 = " + curEcg.SV1,
                    x, y + ef1 * 3 + 60, fpaint);
        }
    }

    /**
     * StaticLayout wraps the text at width w and honours the line break that drawInfo puts after
     * the result label. The canvas stays translated by (x, y) afterwards.
     */
    private void drawDiagText(Canvas cv, int x, int y, int w, String text) {
        TextPaint tPaint = new TextPaint();
        tPaint.setColor(Color.BLACK);
        tPaint.setTextSize(25f);
        StaticLayout textLayout = new StaticLayout(text, tPaint, w,
                Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
        cv.translate(x, y);
        textLayout.draw(cv);
    }

    /**
     * Splits the header into three columns, each pageWidth / 3 = 693 px wide: patient data at x,
     * measurements at x + 693, and the diagnosis at x + 1386 only for diagnosed records.
     */
    private void drawInfo(Canvas cv, int x, int y, Ecg curEcg) {
        String text;
        int infoWidth = pageWidth / 3;

        drawPatientInfo(cv, x, y, curEcg);
        x = x + infoWidth;
        drawParamsInfo(cv, x, y, curEcg);

        x = x + infoWidth;
        if (diagnosed > 0) {
            text = langRecordResult + "\r\n" + curEcg.result;
            drawDiagText(cv, x, y, infoWidth, text);
        }
    }

    /**
     * Called with sX = 2080 - 416 = 1664 and sY = textHeight, so the name sits just above the grid
     * in the right-hand fifth of the page.
     */
    private void drawDoctor(Canvas cv, int sX, int endX, int sY) {
        String cName = TextUtils.isEmpty(drName) ? "" : drName;
        Paint fpaint = new Paint();
        fpaint.setColor(Color.BLACK);
        fpaint.setTextSize(25f);
        // Without a hospital the name alone sits 20 px above the grid. With one, the name moves up
        // to 40 px and the hospital is printed at 12 px above.
        if (TextUtils.isEmpty(drHospital)) {
            cv.drawText(cName, sX, sY - 20, fpaint);
        } else {
            cv.drawText(cName, sX, sY - 40, fpaint);
            cv.drawText(drHospital, sX, sY - 12, fpaint);
        }
        if (diagnosed < 1) return;
        Bitmap bitmap = null;

        // An http or https value is fetched with a 5 s connect timeout and used only on status
        // 200; any other value is read as a local file path. Any exception is logged and the
        // signature is skipped.
        if (!TextUtils.isEmpty(drSignature)) {
            try {
                if (drSignature.startsWith("http://") || drSignature.startsWith("https://")) {
                    URL url = new URL(drSignature);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setRequestMethod("GET");
                    if (conn.getResponseCode() == 200) {
                        bitmap = BitmapFactory.decodeStream(conn.getInputStream());
                    }
                    conn.disconnect();
                } else bitmap = BitmapFactory
                        .decodeFile(drSignature)
                        .copy(Bitmap.Config.RGB_565, true);
            } catch (Exception ex) {
                Log.e("Exception: ReportMailDraw::createBmp: ", ex.getMessage(), ex);
            }
        }

        if (bitmap != null) {
            int pw = bitmap.getWidth();
            int ph = bitmap.getHeight();
            int sx = 0, sy = 0;
            Rect src = new Rect(sx, sy, pw, ph);
            // Scales the whole signature into a 120×32 px box inset 16 px from the right edge and
            // ending on the grid's top line, e.g. (1944, 112)–(2064, 160).
            Rect dst = new Rect(endX - 120 - 16, sY - 32 - 16, endX - 16, sY);
            Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setFilterBitmap(true);
            mPaint.setDither(true);
            cv.drawBitmap(bitmap, src, dst, mPaint);
        }
    }


    /**
     * A non-empty vhcloudFilters is used as given. Otherwise built from the filter fields as
     * "HP:..; LP:..; AC:..; BL:..; EM:..", printed at the bottom after the speed and gain label.
     */
    String buildFilterText(Ecg ecg) {
        if (!TextUtils.isEmpty(ecg.vhcloudFilters)) {
            return ecg.vhcloudFilters;
        }
        String labelFilter = "HP:" + ecg.highpassFilter;
        labelFilter += "; LP:" + ecg.lowpassFilter;
        labelFilter += "; AC:" + ecg.notchFilter;
        labelFilter += "; BL:" + ecg.baselineFilter;
        labelFilter += "; EM:" + ecg.smoothFilter;
        return labelFilter;
    }

    /**
     * Converts a raw sample to a pixel offset from its baseline: with uVpb 1, a value of 1000 is
     * 1000 µV = 1 mV, which gives 80 px, i.e. 10 mm at 8 px/mm.
     */
    private float value2y(short value, float uVpb) {
        // uV -> mV: /1000, mV -> y: * 80 (1mv = 80像素)  10mm per mV
        return value * 80 * uVpb / 1000f;
    }
}
