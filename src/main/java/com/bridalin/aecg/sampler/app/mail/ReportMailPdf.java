/*
 * Draws one ECG record onto a single landscape A4 PDF page and returns the path of the file it
 * wrote: the PDF itself, or an AES-256 encrypted zip of it when a zip password is set. createPdf
 * picks one of three layouts from the record's lead type. Each layout works out baseline
 * positions, then paints the millimetre grid, lead labels with calibration pulses, the waveforms,
 * the doctor block and the patient header, in that order. Page geometry (left, top, dotPerBit) and
 * the diagnosed flag are fields that createPdf sets before any drawing method reads them.
 * setContext must be called before createPdf, because the context backs the PDF document, the temp
 * folder and the date format resource.
 */
package com.bridalin.aecg.sampler.app.mail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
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

public class ReportMailPdf {

    /**
     * Paper speed in mm/s. Together with dotPerMm it sets how far one sample advances, and it is
     * printed in the bottom legend.
     */
    private final int speed = 25;
    /**
     * Amplitude scale in mm/mV, used by value2y and printed in the bottom legend.
     */
    private final int gain = 10;

    /**
     * PDF points per millimetre: 72 points per inch divided by 25.4 mm per inch, about 2.835.
     */
    private final float dotPerMm = 72f / 25.4f;

    private Context context;

    /**
     * Copied from the record in createPdf. A value above zero adds the result text in drawInfo and
     * the signature image in drawDoctor.
     */
    private int diagnosed = 0;

    /**
     * Horizontal points per sample, set in createPdf from speed and sample rate.
     */
    private float dotPerBit;
    /**
     * Offsets that centre the drawing area on the page, set in createPdf from the actual page
     * size.
     */
    private float left;
    private float top;
    /**
     * The drawing area is 260 mm wide and 200 mm high, split into a 180 mm grid band below a 20 mm
     * text band (textHeight).
     */
    private float pageWidth = 737.0079f;
    private float pageHeight = 566.92914f;
    private float waveHeight = 510.23624f;
    private float textHeight = pageHeight - waveHeight;
    private float infoTextWidth = 113.38583f;
    private float diagTextWidth = 113.38583f;

    /**
     * Localised labels, filled by position from the constructor array.
     */
    String langName, langGender, langMale, langFemale, langAge, langYear, langDay;
    String langRecordDate, langRecordTime, langRecordResult, langDrName;

    /**
     * Record id as text, used as the temp PDF file name.
     */
    private String curGuid;
    /**
     * drName, drSignature and zipProteger start empty; drHospital stays null until set, which
     * TextUtils.isEmpty treats as empty.
     */
    private String drName, drHospital, drSignature, zipProteger;


    /**
     * Expects at least 11 entries in this order: name, gender, male, female, age, year, day,
     * record date, record time, record result and doctor name labels; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public ReportMailPdf(String[] args) {
        langName = args[0];
        langGender = args[1];
        langMale = args[2];
        langFemale = args[3];
        langAge = args[4];
        langYear = args[5];
        langDay = args[6];

        langRecordDate = args[7];
        langRecordTime = args[8];
        langRecordResult = args[9];
        langDrName = args[10];

        drName = "";
        drSignature = "";
        zipProteger = "";
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setDrName(String drName) {
        this.drName = drName;
    }

    public void setDrHospital(String drHospital) {
        this.drHospital = drHospital;
    }

    public void setDrSignature(String drSignature) {
        this.drSignature = drSignature;
    }

    /**
     * An empty password makes createPdf return the plain PDF path instead of a zip.
     */
    public void setZipProteger(String zipProteger) {
        this.zipProteger = zipProteger;
    }


    /**
     * Draws the record from startIndex onward and returns the written file path. It returns ""
     * when the record has no samples, when the lead type has no layout, or when writing fails. The
     * layout methods may move startIndex back so that a full 10 s window fits.
     */
    public String createPdf(Ecg ecg, int startIndex) {
        boolean pdfOk = false;
        diagnosed = ecg.diagnosed;
        if (ecg.dataCount <= 0) {
            return "";
        }
        curGuid = ecg.id.toString();

        // Reduces to speed * dotPerMm / sampleRate. At 500 Hz, 25 * 2.835 / 500 is about 0.142
        // points per sample, so 10 s spans 250 mm.
        dotPerBit = (speed * dotPerMm / 1000f) * 1000f / ecg.sampleRate;

        // Zero margins leave the whole page usable; the drawing area is then centred by hand
        // through left and top.
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape())
                .setResolution(new PrintAttributes.Resolution("1", Context.PRINT_SERVICE, 204, 204))
                .setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0))
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .build();

        PrintedPdfDocument pdfDocument = new PrintedPdfDocument(context, attributes);

        PdfDocument.Page page = pdfDocument.startPage(0);
        PdfDocument.PageInfo mPageInfo = page.getInfo();
        // With the A4 landscape page at roughly 841 x 595 points, left comes to about 52 points
        // and top to about 14.
        left = (mPageInfo.getPageWidth() - pageWidth) / 2f;
        top = (mPageInfo.getPageHeight() - pageHeight) / 2f;

        Canvas canvas = page.getCanvas();
        // Lead types 0, 2, 3, 5, 6 and 7 use the six-row grid, 1 the nine-row layout and 4 the
        // three-row layout. Any other value leaves pdfOk false, so no file is written and "" is
        // returned.
        switch (ecg.leadType) {
            case 0:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
                pdfOk = mailLead6x(canvas, ecg, startIndex);
                break;

            case 1:
                pdfOk = mailLead9x1(canvas, ecg, startIndex);
                break;

            case 4:
                pdfOk = mailLead3x1(canvas, ecg, startIndex);
                break;
        }
        // finishPage must come before writeTo on the document.
        pdfDocument.finishPage(page);

        String result = "";
        if (pdfOk) {
            File tmpDir = DataRef.getTempFolderN(context);
            File file = null;
            String tmpfile = "";

            // A leftover file from an earlier run for the same record id is deleted before
            // writing.
            tmpfile = new File(tmpDir, curGuid + ".pdf").getAbsolutePath();
            try {
                file = new File(tmpfile);
                if (file.exists()) {
                    file.delete();
                }
                FileOutputStream out = new FileOutputStream(file);
                pdfDocument.writeTo(out);
                out.close();

                // On IOException, result stays "", which the check below treats as failure.
                result = zipFileWithAESEncryption(tmpfile, true);

            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            // zipFileWithAESEncryption returns the zip path on success, the plain PDF path when no
            // password is set and "" on a ZipException. The plain PDF is deleted when the zip was
            // made or when zipping or writing failed, and kept only when it is itself the returned
            // file.
            if (!result.equals(tmpfile)) {
                new File(tmpfile).delete();
            }
        }
        // Closed on every path after the page is finished, including when nothing was written.
        pdfDocument.close();

        return result;
    }


    /**
     * Returns filePath unchanged when no password is set. Otherwise it returns the path filePath +
     * ".zip", holding the file with deflate compression and AES-256 encryption, or "" on
     * ZipException.
     */
    private String zipFileWithAESEncryption(String filePath, boolean removeInput) {
        if (TextUtils.isEmpty(zipProteger)) return filePath;
        try {
            String zipPath = filePath + ".zip";
            ZipFile zipFile = new ZipFile(zipPath);

            File inputFile = new File(filePath);
            ZipParameters params = new ZipParameters();

            params.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            params.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);

            params.setEncryptFiles(true);
            params.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            params.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            params.setPassword(zipProteger);

            zipFile.addFile(inputFile, params);

            return zipPath;

        } catch (ZipException zerr) {
            zerr.printStackTrace();
            return "";
        }
    }


    /**
     * Builds the six-row grid. Leads are stacked six per column, each column shows the next time
     * slice, and a seventh row holds a full-width rhythm strip of lead index 1. Returns false for
     * lead types it has no names for.
     */
    private boolean mailLead6x(Canvas canvas, Ecg ecg, int startIndex) {
        String[] leadTypeNames;
        int leadCount;

        // Each lead type maps to a lead count and a label array; the label array must hold at
        // least leadCount entries.
        switch (ecg.leadType) {
            case 0:
                leadCount = 12;
                leadTypeNames = DataRef.leadTypeStd;
                break;
            case 2:
                leadCount = 12;
                leadTypeNames = DataRef.leadTypeBaby12;
                break;
            case 3:
                leadCount = 12;
                leadTypeNames = DataRef.leadTypeRB;
                break;
            case 5:
                leadCount = 15;
                leadTypeNames = DataRef.LeadTypeR15;
                break;
            case 6:
                leadCount = 15;
                leadTypeNames = DataRef.LeadTypeB15;
                break;
            case 7:
                leadCount = 18;
                leadTypeNames = DataRef.LeadTypeRB18;
                break;

            default:
                return false;
        }

        // The window is 10 s in samples. If fewer samples remain after startIndex, the window
        // slides back to end at the last sample, and a record shorter than 10 s is drawn whole
        // from 0. Example at 500 Hz: dataCount 7000 and startIndex 4000 give startIndex 2000.
        int draw10sec = 10 * ecg.sampleRate;
        if (ecg.dataCount - startIndex < draw10sec) {
            startIndex = ecg.dataCount - draw10sec;
            if (startIndex < 0) {
                startIndex = 0;
                draw10sec = ecg.dataCount;
            }
        }

        // The column count is leadCount / 6 rounded up: 12 leads give 2 columns, 15 and 18 give 3.
        int leads6s = leadCount / 6;
        if (leadCount % 6 > 0) {
            leads6s += 1;
        }
        // Samples per column. At 500 Hz with 2 columns, 5000 / 2 = 2500 samples, or 5 s. Integer
        // division drops any remainder, so 3 columns get 1666 each.
        int draw6sec = draw10sec / leads6s;
        float drawXsec = (float) draw10sec / ecg.sampleRate;

        Paint ecgPaint = new Paint();
        ecgPaint.setColor(Color.BLACK);
        ecgPaint.setStrokeWidth(0.35f * dotPerMm);

        // One slot per lead plus a final slot for the rhythm strip, hence leadCount + 1;
        // drawLeadNames6x and drawWave6x get leadCount back from this length.
        float[] startDrawY = new float[leadCount + 1];
        float[] startDrawX = new float[leadCount + 1];

        // Waveforms start 5 mm in, leaving room for the 5 mm calibration pulse drawn to their
        // left.
        float startDrawIndexX = left + 5f * dotPerMm;
        // Column width in points, truncated to whole points: 10 s over 2 columns at 25 mm/s is 125
        // mm, about 354.3, stored as 354.
        float drawXsecX = (int) (drawXsec / leads6s * speed * dotPerMm);
        float startDrawIndexY = top + textHeight;

        // The 180 mm grid minus a 25 mm top margin is split into seven row gaps of about 22.1 mm:
        // six lead rows plus the rhythm strip.
        float padYsize = (waveHeight - 25 * dotPerMm) / 7f;

        int drawIndex = 0;
        float startX = startDrawIndexX;

        // The labelled break leaves both loops once every lead has a slot, so drawIndex ends at
        // leadCount; with 15 leads the third column fills only three rows.
        stopped:
        {
            for (int i = 0; i < leads6s; i++) {
                // each column of six leads starts again from the top
                float startY = startDrawIndexY + 25 * dotPerMm;
                for (int j = 0; j < 6; j++) {
                    startDrawX[drawIndex] = startX;
                    startDrawY[drawIndex] = startY;

                    startY += padYsize;

                    drawIndex++;
                    if (drawIndex >= leadCount) {
                        break stopped;
                    }
                }
                startX = startX + drawXsecX;
            }
        }
        // rhythm strip below the sixth row
        startDrawX[drawIndex] = startDrawIndexX;
        // startDrawY[5] is the sixth row of the first column, so the strip takes the seventh row
        // position, one padYsize lower.
        startDrawY[drawIndex] = startDrawY[5] + padYsize;


        // Order matters here. The grid goes first so traces and text land on top, and drawInfo
        // goes last because drawDiagText translates the canvas without undoing it.
        canvas.drawColor(Color.WHITE);
        drawBackground(canvas, left, startDrawIndexY, pageWidth, waveHeight);

        String filterText = buildFilterText(ecg);
        drawLeadNames6x(startDrawX, startDrawY, draw6sec, dotPerBit, leadTypeNames, canvas, ecgPaint, filterText);

        drawWave6x(ecg.data, (float) ecg.uVpb, dotPerBit, draw6sec, startIndex,
                startDrawX, startDrawY, canvas, ecgPaint);
        // The doctor block spans the right fifth of the drawing area, with its bottom on the top
        // edge of the grid.
        drawDoctor(canvas, (int) (left + pageWidth - pageWidth / 5), (int) (left + pageWidth), (int) startDrawIndexY);


        drawInfo(canvas, startDrawIndexX, top, ecg);
        return true;
    }


    /**
     * Nine leads, one per row, each drawn across the full 10 s window from the same start sample.
     */
    private boolean mailLead9x1(Canvas canvas, Ecg ecg, int startIndex) {
        final int leadCount = 9;
        final int drawXsec = 10;

        int draw10sec = drawXsec * ecg.sampleRate;
        if (ecg.dataCount - startIndex < draw10sec) {
            startIndex = ecg.dataCount - draw10sec;
            if (startIndex < 0) {
                startIndex = 0;
                draw10sec = ecg.dataCount;
            }
        }

        Paint ecgPaint = new Paint();
        ecgPaint.setColor(Color.BLACK);
        ecgPaint.setStrokeWidth(0.35f * dotPerMm);

        float[] startDrawTextY = new float[leadCount];
        float startDrawIndexX = left + 5f * dotPerMm;
        float startDrawIndexY = top + textHeight;
        // The first baseline sits 20 mm into the grid; the remaining 160 mm is shared by nine
        // rows, about 17.8 mm apart.
        float leadHeight = 20 * dotPerMm;

        float startY = startDrawIndexY + leadHeight;
        float padYsize = (waveHeight - leadHeight) / leadCount;

        for (int i = 0; i < leadCount; i++) {
            startDrawTextY[i] = startY;
            startY += padYsize;
        }
        String[] leadTypeNames;
        leadTypeNames = DataRef.leadTypeBaby9;

        canvas.drawColor(Color.WHITE);
        drawBackground(canvas, left, startDrawIndexY, pageWidth, waveHeight);

        String filterText = buildFilterText(ecg);
        drawLeadNames9x1(startDrawIndexX, startDrawTextY, leadTypeNames, canvas, ecgPaint, filterText);

        drawWave9x1(ecg.data, (float) ecg.uVpb, dotPerBit, draw10sec, startIndex,
                startDrawIndexX, startDrawTextY,
                canvas, ecgPaint);

        drawDoctor(canvas, (int) (left + pageWidth - pageWidth / 5), (int) (left + pageWidth),
                (int) startDrawIndexY);
        drawInfo(canvas, startDrawIndexX, top, ecg);

        return true;
    }


    /**
     * Three leads, one per row, each drawn across the full 10 s window from the same start sample.
     */
    private boolean mailLead3x1(Canvas canvas, Ecg ecg, int startIndex) {
        final int leadCount = 3;
        final int drawXsec = 10;

        int draw10sec = drawXsec * ecg.sampleRate;
        if (ecg.dataCount - startIndex < draw10sec) {
            startIndex = ecg.dataCount - draw10sec;
            if (startIndex < 0) {
                startIndex = 0;
                draw10sec = ecg.dataCount;
            }
        }

        Paint ecgPaint = new Paint();
        ecgPaint.setColor(Color.BLACK);
        ecgPaint.setStrokeWidth(0.35f * dotPerMm);

        float[] startDrawTextY = new float[leadCount];
        float startDrawIndexX = left + 5f * dotPerMm;
        float startDrawIndexY = top + textHeight;
        // The first baseline sits 40 mm into the grid, and the rows are (180 - 40) / 3 mm apart,
        // about 46.7 mm.
        float leadHeight = 40 * dotPerMm;

        float startY = startDrawIndexY + leadHeight;
        float padYsize = (waveHeight - leadHeight) / leadCount;

        for (int i = 0; i < leadCount; i++) {
            startDrawTextY[i] = startY;
            startY += padYsize;
        }
        String[] leadTypeNames;
        leadTypeNames = DataRef.leadTypeFrank;

        canvas.drawColor(Color.WHITE);

        drawBackground(canvas, left, startDrawIndexY, pageWidth, waveHeight);
        drawLeadNames3x1(startDrawIndexX, startDrawTextY, leadTypeNames, canvas, ecgPaint, buildFilterText(ecg));
        drawWave3x1(ecg.data, (float) ecg.uVpb, dotPerBit, draw10sec,
                startIndex, startDrawIndexX, startDrawTextY, canvas, ecgPaint);
        drawDoctor(canvas, (int) (left + pageWidth - pageWidth / 5), (int) (left + pageWidth),
                (int) startDrawIndexY);
        drawInfo(canvas, startDrawIndexX, top, ecg);

        return true;
    }


    /**
     * Paints the ECG paper. Light 1 mm lines come first, skipping every fifth, then darker,
     * thicker 5 mm lines, so minor lines never overdraw the major ones.
     */
    private void drawBackground(Canvas canvas, float startX, float startY, float drawWidth, float drawHeight) {
        Paint bgPaint = new Paint();
        bgPaint.setColor(Color.rgb(250, 200, 200));
        bgPaint.setStrokeWidth(0.10f * dotPerMm);

        // Line counts in whole millimetres; the + 0.9 keeps a width like 259.99 mm from truncating
        // to 259. The 260 x 180 mm grid gives 260 and 180, so lines are drawn at 0 through 260 and
        // 0 through 180 inclusive.
        int hcount = (int) ((drawWidth / dotPerMm) + 0.9);
        int vcount = (int) ((drawHeight / dotPerMm) + 0.9);

        for (int i = 0; i <= hcount; i++) {
            float curX = startX + i * dotPerMm;
            if (i % 5 != 0) {
                canvas.drawLine(curX, startY, curX, startY + drawHeight, bgPaint);
            }
        }

        for (int i = 0; i <= vcount; i++) {
            float curY = startY + i * dotPerMm;
            if (i % 5 != 0) {
                canvas.drawLine(startX, curY, startX + drawWidth, curY, bgPaint);
            }
        }

        bgPaint.setColor(Color.rgb(240, 144, 144));
        bgPaint.setStrokeWidth(0.20f * dotPerMm);

        for (int i = 0; i <= hcount; i += 5) {
            float curX = startX + i * dotPerMm;
            canvas.drawLine(curX, startY, curX, startY + drawHeight, bgPaint);
        }
        for (int i = 0; i <= vcount; i += 5) {
            float curY = startY + i * dotPerMm;
            canvas.drawLine(startX, curY, startX + drawWidth, curY, bgPaint);
        }
    }


    /**
     * Labels the six-row layout. The first column gets lead names and a 1 mV calibration pulse,
     * and later columns get names and a vertical separator at their start. The rhythm strip gets a
     * pulse and the name of lead index 1, matching the data it shows.
     */
    private void drawLeadNames6x(float[] startDrawX, float[] startDrawY, int drawCount, float dotPerSampleX,
                                 String[] leadTypeNames, Canvas canvas, Paint ecgPaint, String filterText) {
        Paint labelPaint = new Paint();
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextSize(3 * dotPerMm);

        // The extra rhythm-strip slot is left out of the lead count.
        int leadCount = startDrawY.length - 1;
        int leads6s = leadCount / 6;
        if (leadCount % 6 > 0) {
            leads6s += 1;
        }

        int i, j;

        // The pulse is 5 mm wide and ends where the wave starts: 1.5 mm flat, a 10 mm rise (1 mV
        // at 10 mm/mV), 2 mm across the top, the drop, then 1.5 mm flat. This loop needs at least
        // six leads.
        for (i = 0, j = 0; j < 6; j++, i++) {
            float drawTextX = startDrawX[i] - 5f * dotPerMm;
            canvas.drawText(leadTypeNames[i], drawTextX + 5f * dotPerMm, startDrawY[i] - 10f * dotPerMm, labelPaint);
            canvas.drawLine(drawTextX, startDrawY[i], drawTextX + 1.5f * dotPerMm, startDrawY[i], ecgPaint);
            canvas.drawLine(drawTextX + 1.5f * dotPerMm, startDrawY[i],
                    drawTextX + 1.5f * dotPerMm, startDrawY[i] - 10 * dotPerMm, ecgPaint);
            canvas.drawLine(drawTextX + 1.5f * dotPerMm, startDrawY[i] - 10 * dotPerMm,
                    drawTextX + 1.5f * dotPerMm + 2 * dotPerMm, startDrawY[i] - 10 * dotPerMm, ecgPaint);
            canvas.drawLine(drawTextX + 1.5f * dotPerMm + 2 * dotPerMm, startDrawY[i] - 10 * dotPerMm,
                    drawTextX + 1.5f * dotPerMm + 2 * dotPerMm, startDrawY[i], ecgPaint);
            canvas.drawLine(drawTextX + 1.5f * dotPerMm + 2 * dotPerMm, startDrawY[i],
                    drawTextX + 1.5f * dotPerMm + 2 * dotPerMm + 1.5f * dotPerMm, startDrawY[i], ecgPaint);
        }
        // i carries on from 6, and the breaks stop it at leadCount. After the loops, i equals
        // leadCount for 12, 15 and 18 leads and so indexes the rhythm-strip slot.
        for (int k = 1; k < leads6s; k++) {
            for (j = 0; j < 6; j++) {
                float drawTextX = startDrawX[i];
                canvas.drawText(leadTypeNames[i], drawTextX + dotPerMm, startDrawY[i] - 10f * dotPerMm, labelPaint);
                // The separator reaches 10 mm above and 10 mm below the baseline.
                canvas.drawLine(drawTextX, startDrawY[i] + 10f * dotPerMm,
                        drawTextX, startDrawY[i] - 10f * dotPerMm, ecgPaint);
                i++;
                if (i >= leadCount) {
                    break;
                }
            }
            if (i >= leadCount) {
                break;
            }
        }
        float drawTextX = startDrawX[i] - 5 * dotPerMm;
        canvas.drawText(leadTypeNames[1], drawTextX + 5 * dotPerMm, startDrawY[i] - 10 * dotPerMm, labelPaint);
        canvas.drawLine(drawTextX, startDrawY[i], drawTextX + 1.5f * dotPerMm, startDrawY[i], ecgPaint);
        canvas.drawLine(drawTextX + 1.5f * dotPerMm, startDrawY[i], drawTextX + 1.5f * dotPerMm, startDrawY[i] - 10 * dotPerMm, ecgPaint);
        canvas.drawLine(drawTextX + 1.5f * dotPerMm, startDrawY[i] - 10 * dotPerMm, drawTextX + 1.5f * dotPerMm + 2 * dotPerMm, startDrawY[i] - 10 * dotPerMm, ecgPaint);
        canvas.drawLine(drawTextX + 1.5f * dotPerMm + 2 * dotPerMm, startDrawY[i] - 10 * dotPerMm, drawTextX + 1.5f * dotPerMm + 2 * dotPerMm, startDrawY[i], ecgPaint);
        canvas.drawLine(drawTextX + 1.5f * dotPerMm + 2 * dotPerMm, startDrawY[i],
                drawTextX + 1.5f * dotPerMm + 2 * dotPerMm + 1.5f * dotPerMm, startDrawY[i], ecgPaint);
        // Bottom legend, 1 mm above the lower edge of the drawing area; the filter text starts 4
        // mm after the end of the speed/gain text.
        canvas.drawText(speed + "mm/s " + gain + "mm/mV",
                startDrawX[0] + dotPerMm,
                top + pageHeight - dotPerMm,
                labelPaint);

        canvas.drawText(filterText,
                startDrawX[0] + 5 * dotPerMm + labelPaint.measureText(speed + "mm/s " + gain + "mm/mV"),
                top + pageHeight - dotPerMm,
                labelPaint);
    }

    /**
     * Uses the same label and pulse scheme as the first column of the six-row layout, for each of
     * nine rows, with names 8 mm above the baseline.
     */
    private void drawLeadNames9x1(float startDrawIndexX, float[] startDrawTextY,
                                  String[] leadTypeNames, Canvas canvas, Paint ecgPaint, String filterText) {
        final int leadCount = 9;
        Paint labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextSize(3 * dotPerMm);

        for (int i = 0; i < leadCount; i++) {
            float drawTextX = startDrawIndexX - 5f * dotPerMm;
            // Only the baseline is truncated to whole points; the 8 mm offset is applied after
            // that.
            canvas.drawText(leadTypeNames[i], drawTextX + 5f * dotPerMm, (int) startDrawTextY[i] - 10 * dotPerMm + 2 * dotPerMm, labelPaint);

            canvas.drawLine(drawTextX, startDrawTextY[i], drawTextX + 1.5f * dotPerMm, startDrawTextY[i], ecgPaint);
            canvas.drawLine(drawTextX + 1.5f * dotPerMm, startDrawTextY[i],
                    drawTextX + 1.5f * dotPerMm, startDrawTextY[i] - 10 * dotPerMm, ecgPaint);
            canvas.drawLine(drawTextX + 1.5f * dotPerMm, startDrawTextY[i] - 10 * dotPerMm,
                    drawTextX + 1.5f * dotPerMm + 2 * dotPerMm, startDrawTextY[i] - 10 * dotPerMm, ecgPaint);
            canvas.drawLine(drawTextX + 1.5f * dotPerMm + 2 * dotPerMm, startDrawTextY[i] - 10 * dotPerMm,
                    drawTextX + 1.5f * dotPerMm + 2 * dotPerMm, startDrawTextY[i], ecgPaint);
            canvas.drawLine(drawTextX + 1.5f * dotPerMm + 2 * dotPerMm, startDrawTextY[i],
                    drawTextX + 1.5f * dotPerMm + 2 * dotPerMm + 1.5f * dotPerMm, startDrawTextY[i], ecgPaint);
        }
        canvas.drawText(speed + "mm/s " + gain + "mm/mV",
                startDrawIndexX + dotPerMm,
                top + pageHeight - dotPerMm,
                labelPaint);

        canvas.drawText(filterText,
                5 * dotPerMm + startDrawIndexX + labelPaint.measureText(speed + "mm/s " + gain + "mm/mV"),
                top + pageHeight - dotPerMm,
                labelPaint);
    }

    /**
     * Does the same as drawLeadNames9x1, for three rows.
     */
    private void drawLeadNames3x1(float startDrawIndexX, float[] startDrawTextY,
                                  String[] leadTypeNames, Canvas canvas, Paint ecgPaint, String filterText) {
        final int leadCount = 3;
        Paint labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextSize(3 * dotPerMm);

        for (int i = 0; i < leadCount; i++) {
            float drawTextX = startDrawIndexX - 5f * dotPerMm;
            canvas.drawText(leadTypeNames[i], drawTextX + 5f * dotPerMm, (int) startDrawTextY[i] - 10 * dotPerMm + 2 * dotPerMm, labelPaint);

            canvas.drawLine(drawTextX, startDrawTextY[i], drawTextX + 1.5f * dotPerMm, startDrawTextY[i], ecgPaint);
            canvas.drawLine(drawTextX + 1.5f * dotPerMm, startDrawTextY[i],
                    drawTextX + 1.5f * dotPerMm, startDrawTextY[i] - 10 * dotPerMm, ecgPaint);
            canvas.drawLine(drawTextX + 1.5f * dotPerMm, startDrawTextY[i] - 10 * dotPerMm,
                    drawTextX + 1.5f * dotPerMm + 2 * dotPerMm, startDrawTextY[i] - 10 * dotPerMm, ecgPaint);
            canvas.drawLine(drawTextX + 1.5f * dotPerMm + 2 * dotPerMm, startDrawTextY[i] - 10 * dotPerMm,
                    drawTextX + 1.5f * dotPerMm + 2 * dotPerMm, startDrawTextY[i], ecgPaint);
            canvas.drawLine(drawTextX + 1.5f * dotPerMm + 2 * dotPerMm, startDrawTextY[i],
                    drawTextX + 1.5f * dotPerMm + 2 * dotPerMm + 1.5f * dotPerMm, startDrawTextY[i], ecgPaint);
        }
        canvas.drawText(speed + "mm/s " + gain + "mm/mV",
                startDrawIndexX + dotPerMm,
                top + pageHeight - dotPerMm,
                labelPaint);

        canvas.drawText(filterText,
                5 * dotPerMm + startDrawIndexX + labelPaint.measureText(speed + "mm/s " + gain + "mm/mV"),
                top + pageHeight - dotPerMm,
                labelPaint);
    }


    /**
     * Draws each lead as a polyline of drawCount samples from its baseline, then the rhythm strip.
     * A lead's column selects its time slice: at 500 Hz with 12 leads and startIndex 0, leads 0-5
     * use samples 0-2499 and leads 6-11 use samples 2500-4999. Each data row must hold at least
     * startIndex plus the full window.
     */
    private void drawWave6x(short[][] data, float uVpb, float dotPerSampleX, int drawCount, int startIndex,
                            float[] startDrawX, float[] startDrawY,
                            Canvas canvas, Paint ecgPaint) {
        int leadCount = startDrawY.length - 1;
        float startDrawIndexY;

        for (int i = 0; i < leadCount; i++) {
            int startIndexLead = startIndex + (drawCount * (i / 6));
            startDrawIndexY = startDrawY[i];
            float lastX = startDrawX[i];
            // Canvas y grows downward, so sample values are subtracted from the baseline to make
            // positive values rise.
            float lastY = startDrawIndexY - value2y(data[i][startIndexLead], uVpb);
            for (int j = 1; j < drawCount; j++) {
                float nextX = lastX + dotPerSampleX;
                float nextY = startDrawIndexY - value2y(data[i][j + startIndexLead], uVpb);
                canvas.drawLine(lastX, lastY, nextX, nextY, ecgPaint);
                lastX = nextX;
                lastY = nextY;
            }
        }

        // The rhythm strip plots lead index 1 for columns × drawCount samples, which is the whole
        // window less the division remainder, for example 3 × 1666 = 4998 of 5000.
        float lastX = startDrawX[leadCount];
        startDrawIndexY = startDrawY[leadCount];

        float lastY = startDrawIndexY - value2y(data[1][startIndex], uVpb);
        int drawRest = leadCount / 6;
        if (leadCount % 6 > 0) {
            drawRest += 1;
        }
        drawRest *= drawCount;
        for (int j = 1; j < drawRest; j++) {
            float nextX = lastX + dotPerSampleX;
            float nextY = startDrawIndexY - value2y(data[1][startIndex + j], uVpb);
            canvas.drawLine(lastX, lastY, nextX, nextY, ecgPaint);
            lastX = nextX;
            lastY = nextY;
        }
    }

    /**
     * Each of the nine leads is drawn over all drawCount samples from startIndex, so data must
     * have at least nine rows.
     */
    private void drawWave9x1(short[][] data, float uVpb, float dotPerSampleX, int drawCount, int startIndex,
                             float startDrawIndexX, float[] startDrawTextY,
                             Canvas canvas, Paint ecgPaint) {
        final int leadCount = 9;
        float startDrawIndexY;

        for (int i = 0; i < leadCount; i++) {
            int startIndexLead = startIndex;
            startDrawIndexY = startDrawTextY[i];
            float lastX = startDrawIndexX;
            float lastY = startDrawIndexY - value2y(data[i][startIndexLead], uVpb);
            for (int j = 1; j < drawCount; j++) {
                float nextX = lastX + dotPerSampleX;
                float nextY = startDrawIndexY - value2y(data[i][j + startIndexLead], uVpb);
                canvas.drawLine(lastX, lastY, nextX, nextY, ecgPaint);
                lastX = nextX;
                lastY = nextY;
            }
        }
    }

    /**
     * Does the same as drawWave9x1, for three rows.
     */
    private void drawWave3x1(short[][] data, float uVpb, float dotPerSampleX, int drawCount, int startIndex,
                             float startDrawIndexX, float[] startDrawTextY,
                             Canvas canvas, Paint ecgPaint) {
        final int leadCount = 3;
        float startDrawIndexY;

        for (int i = 0; i < leadCount; i++) {
            int startIndexLead = startIndex;
            startDrawIndexY = startDrawTextY[i];
            float lastX = startDrawIndexX;
            float lastY = startDrawIndexY - value2y(data[i][startIndexLead], uVpb);
            for (int j = 1; j < drawCount; j++) {
                float nextX = lastX + dotPerSampleX;
                float nextY = startDrawIndexY - value2y(data[i][j + startIndexLead], uVpb);
                canvas.drawLine(lastX, lastY, nextX, nextY, ecgPaint);
                lastX = nextX;
                lastY = nextY;
            }
        }
    }


    private void drawPatientInfo(Canvas canvas, float x, float y, Ecg ecg) {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(3.5f * dotPerMm);
        paint.setFakeBoldText(true);
        float lineY = y + 3.8f * dotPerMm;
        canvas.drawText(langName + " " + ecg.patientName, x, lineY, paint);

        paint.setTextSize(3.0f * dotPerMm);
        paint.setFakeBoldText(false);
        String gender = "";
        // Gender 1 maps to male and 0 to female; any other value prints the label with nothing
        // after it.
        if (ecg.gender == 1) {
            gender = langMale;
        } else if (ecg.gender == 0) {
            gender = langFemale;
        }
        lineY += 3.8f * dotPerMm;
        canvas.drawText(langGender + " " + gender, x, lineY, paint);

        // An age unit of "d" is shown in days; anything else is shown in years.
        String yearDay = ecg.ageUnit.equals("d") ? langDay : langYear;
        lineY += 3.8f * dotPerMm;
        canvas.drawText(langAge + " " + String.valueOf(ecg.age) + " " + yearDay, x, lineY, paint);

        lineY += 3.8f * dotPerMm;
        // The date pattern comes from a string resource, so it follows the localised format, while
        // the time is always HH:mm:ss.
        SimpleDateFormat dateformat = new SimpleDateFormat(context.getString(R.string.date_format));
        canvas.drawText(langRecordDate + " " + dateformat.format(ecg.recordDate), x, lineY, paint);

        dateformat = new SimpleDateFormat("HH:mm:ss");
        canvas.drawText(langRecordTime + " " + dateformat.format(ecg.recordDate), x, lineY + 3.8f * dotPerMm, paint);
    }

    /**
     * Measurement block. When a QRS value is present it prints five lines of intervals, axes and
     * voltages; otherwise it prints only the heart rate, and only when that is above zero.
     */
    private void drawParamsInfo(Canvas canvas, float x, float y, Ecg ecg) {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(3f * dotPerMm);
        float lineY = y + 3.8f * dotPerMm;
        if ((ecg.QRS != null) && !TextUtils.isEmpty(ecg.QRS)) {

            canvas.drawText("HR = " + String.valueOf(ecg.heartRate) + " bpm, "
                    + " RR = " + String.valueOf(ecg.RR), x, lineY, paint);
            lineY += 3.8f * dotPerMm;
            canvas.drawText("QRS = " + String.valueOf(ecg.QRS) + ",  "
                            + " PR = " + String.valueOf(ecg.PR),
                    x, lineY, paint);
            lineY += 3.8f * dotPerMm;
            canvas.drawText("QT = " + String.valueOf(ecg.QT) + ",  "
                            + " QTcB/QTcF = " + String.valueOf(ecg.QTc) + " / " + String.valueOf(ecg.QTcF),
                    x, lineY, paint);
            lineY += 3.8f * dotPerMm;
            canvas.drawText("P/QRS/T Axis = "
                            + String.valueOf(ecg.Paxis) + "/" + String.valueOf(ecg.QRSaxis) + "/" + String.valueOf(ecg.Taxis),
                    x, lineY, paint);
            canvas.drawText("RV5 = " + String.valueOf(ecg.RV5) + ",  " + " SV1 = " + String.valueOf(ecg.SV1), x, lineY + 3.8f * dotPerMm, paint);
        } else {
            if (ecg.heartRate > 0) {
                canvas.drawText("HR = " + String.valueOf(ecg.heartRate) + " bpm", x, lineY, paint);
            }
        }
    }

    /**
     * Wraps resultText to width with StaticLayout. The canvas translate stays in place afterwards,
     * so this must remain the last drawing call on the page.
     */
    private void drawDiagText(Canvas canvas, float x, float y, float width, String resultText) {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(3 * dotPerMm);

        StaticLayout layout = new StaticLayout(resultText,
                textPaint, (int) width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        canvas.translate(x, y);
        layout.draw(canvas);
    }

    /**
     * Header band in three columns about 70 mm apart (pageWidth / 4 + 5 mm, about 198 points):
     * patient details, then measurements, then the result text, which is shown only for diagnosed
     * records.
     */
    private void drawInfo(Canvas canvas, float x, float y, Ecg ecg) {
        float padWidth = pageWidth / 4f + 5f * dotPerMm;
        drawPatientInfo(canvas, x, y, ecg);
        drawParamsInfo(canvas, x + padWidth, y, ecg);

        if (diagnosed > 0) {
            // The \r\n puts the result heading on its own line in the wrapped layout.
            String resultText = langRecordResult + "\r\n" + ecg.result;

            drawDiagText(canvas, x + padWidth + padWidth, y, padWidth, resultText);
        }
    }


    /**
     * Writes the doctor's name, and the hospital below it when one is set, bottom-aligned on the
     * given edge. For diagnosed records it also draws a signature image.
     */
    private void drawDoctor(Canvas canvas, int left, int right, int bottom) {
        String name;
        if (TextUtils.isEmpty(drName))
            name = "";
        else
            name = drName;

        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(3 * dotPerMm);

        if (!TextUtils.isEmpty(drHospital)) {
            canvas.drawText(name, left, bottom - 5 * dotPerMm, textPaint);
            canvas.drawText(drHospital, left, bottom - 1.5f * dotPerMm, textPaint);
        } else {
            canvas.drawText(name, left, bottom - 2.5f * dotPerMm, textPaint);
        }

        // The signature is drawn only when diagnosed is at least 1.
        if (diagnosed < 1) return;

        Bitmap bmp = null;
        if (!TextUtils.isEmpty(drSignature)) {
            try {
                // An http or https value is fetched here, synchronously, with a 5 s connect
                // timeout, and is decoded only on status 200. Any other value is read as a local
                // file path. Any exception is logged and the page is still produced.
                if (drSignature.startsWith("http://") || drSignature.startsWith("https://")) {
                    URL uri = new URL(drSignature);
                    HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setRequestMethod("GET");
                    int responseCode = conn.getResponseCode();
                    if (responseCode == 200) {
                        bmp = BitmapFactory.decodeStream(conn.getInputStream());
                    }
                    conn.disconnect();
                } else {
                    bmp = BitmapFactory.decodeFile(drSignature);
                    // The copy is a mutable RGB_565 bitmap. A file that fails to decode gives null
                    // here, and the exception that follows is caught below.
                    bmp = bmp.copy(Bitmap.Config.RGB_565, true);
                }
            } catch (Exception e) {
                Log.e("Exception: ReportMailDraw::createBmp: ", e.getMessage(), e);
            }
        }

		if (bmp != null) {
			int width = bmp.getWidth();
			int height = bmp.getHeight();

			Rect src = new Rect(0, 0, width, height);
			// The signature is scaled into a 42 x 17 point box that ends 5 points left of the
			// right edge and rests on the bottom edge.
			Rect dest = new Rect(right - 47, bottom - 17, right - 5, bottom);

			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setFilterBitmap(true);
			p.setDither(true);
			canvas.drawBitmap(bmp, src, dest, p);
		}
    }

    /**
     * A non-empty vhcloudFilters is used as given. Otherwise builds the "HP:..; LP:..; AC:..; BL:..;
     * EM:.." line from the record's filter fields, for the bottom legend.
     */
    String buildFilterText(Ecg ecg) {
        if (!TextUtils.isEmpty(ecg.vhcloudFilters)) {
            return ecg.vhcloudFilters;
        }
        String resLabel = "HP:" + ecg.highpassFilter;
        resLabel += "; LP:" + ecg.lowpassFilter;
        resLabel += "; AC:" + ecg.notchFilter;
        resLabel += "; BL:" + ecg.baselineFilter;
        resLabel += "; EM:" + ecg.smoothFilter;
        return resLabel;
    }

    /**
     * Converts a sample to vertical points: value * uVpb gives microvolts, / 1000 gives mV, then
     * it is scaled by 10 mm/mV and dotPerMm. Example: 100 counts at 5 µV each is 0.5 mV, which is
     * 5 mm, about 14.2 points.
     */
    private float value2y(short value, float uVpb) {
        return value * (gain * dotPerMm) * uVpb / 1000f;
    }
}
