/*
 * Renders one ECG record as a printable RGB_565 bitmap: a dotted millimetre grid, lead waveforms
 * with 1 mV calibration pulses, patient details and measurements, the diagnosis text, and the
 * doctor's name and signature. createBmp chooses a layout from ecg.leadType and the processed
 * flag, stores the shared dotPerBit scale, and hands off to one page builder. Each builder picks a
 * sample window, places the lead baselines, then calls drawBackground, a lead-name routine, a wave
 * routine, drawInfo, drawDoctor and drawDiagText in that order. The scale is fixed at 8 dots per
 * mm, 25 mm/s and 10 mm/mV. The doctor setters must be called before createBmp, and
 * adjustPhotoRotation can turn a finished bitmap by 90 or 270 degrees.
 */
package com.bridalin.aecg.sampler.app.print;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import com.bridalin.aecg.sampler.common.DataRef;
import com.bridalin.aecg.sampler.model.Ecg;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;

public class ReportPrintDraw {

	/** 報告標籤文字 */
	String langName, langGender, langMale, langFemale, langAge, langYear,
			langDay, langRecordDate, langRecordTime, langRecordResult,
			langDrName;

	/**
	 * Output resolution in dots per millimetre. Every size in this class is a count of millimetres
	 * multiplied by this value, so 5 mm is 40 dots.
	 */
	private final int dotPerMm = 8;

	/**
	 * When false, drawBackground returns at once and the page has no grid.
	 */
	private boolean gridPrinting;

	/**
	 * labels must hold at least 11 entries, read by index 0 to 10 in the order of the fields
	 * above. drHospital stays null, which drawDoctor treats as empty.
	 */
	public ReportPrintDraw(String[] labels, boolean gridPrinting) {
		this.gridPrinting = gridPrinting;
		langName = labels[0];
		langGender = labels[1];
		langMale = labels[2];
		langFemale = labels[3];
		langAge = labels[4];
		langYear = labels[5];
		langDay = labels[6];
		langRecordDate = labels[7];
		langRecordTime = labels[8];
		langRecordResult = labels[9];
		langDrName = labels[10];
		this.drName = "";
		this.drSignature = "";
	}
	
	/**
	 * Read only by drawDoctor, so set them before createBmp. An empty or null value leaves out
	 * that line or the signature image.
	 */
	private String drName, drHospital, drSignature;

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
	 * Widths of the patient-info column and the diagnosis column in the narrow layouts. 40 mm each
	 * gives 320 dots, 640 together.
	 */
	private int infoTextWidth = 40 * dotPerMm;
	private int diagTextWidth = 40 * dotPerMm;

	// 頁面頂部資訊區高度
	private int textHeight = 20 * dotPerMm;
	/**
	 * Page size for the wide layouts: 2080 x 1600 dots. waveHeight is 1440 dots, the space left
	 * under the 160-dot header band.
	 */
	private int pageWidth = 260 * dotPerMm, pageHeight = 200 * dotPerMm,
			waveHeight = pageHeight - 20 * dotPerMm;

	/**
	 * Horizontal dots per sample. At 25 mm/s a second spans 25 * 8 = 200 dots, so 200 /
	 * sampleRate. For example, 500 Hz gives 0.4 dots per sample. It is set only by createBmp, and
	 * every draw routine reads it, so the package-private drawLead9 and drawLead3 need createBmp
	 * to have run first.
	 */
	private float dotPerBit;

	/**
	 * Returns null when the record has no samples or when drawLead12 or drawLead12Wide meets a
	 * leadType outside its table. processed switches the 9-lead and 12-lead families from the
	 * narrow strip layouts to the full-page wide layouts. The 3-lead layout has no wide form.
	 */
	public Bitmap createBmp(Ecg ecg, int startIndex, boolean processed) {
		if (ecg.dataCount <= 0)
			return null;

		dotPerBit = 200f / ecg.sampleRate;

		Bitmap map = null;

		// leadType 1 is the 9-lead set and 4 is the 3-lead set. Every other value goes to the
		// 12/15/18-lead builders, which accept only types 0, 2, 3, 5, 6 and 7.
		switch (ecg.leadType) {
		case 1:
			if (processed)
				map = drawLead9Wide(ecg, startIndex);
			else
				map = drawLead9(ecg, startIndex);
			break;
		case 4:
			map = drawLead3(ecg, startIndex);
			break;
		default:
			if (processed)
				map = drawLead12Wide(ecg, startIndex);
			else
				map = drawLead12(ecg, startIndex);
		}

		return (map);
	}

	/**
	 * Builds a strip: 3 rows by leadCount/3 columns of consecutive time segments. To its right sit
	 * the info column and the diagnosis column, with the signature at the bottom. Bitmap width
	 * grows with the sample window and the height stays at 70 mm.
	 */
	private Bitmap drawLead12(Ecg ecg, int startIndex) {
		Paint linePaint = new Paint();
		Paint gridPaint = new Paint();
		linePaint.setColor(Color.BLACK);
		linePaint.setStrokeWidth(2);

		gridPaint.setColor(Color.BLACK);
		gridPaint.setStrokeWidth(3);

		// Row baselines at 17, 37 and 57 mm, which is 136, 296 and 456 dots. 20 mm between rows
		// leaves room for a 1 mV deflection (80 dots) above and below each line.
		int startY = 17 * dotPerMm;
		int[] baseY = new int[3];
		baseY[0] = startY;
		baseY[1] = baseY[0] + 20 * dotPerMm;
		baseY[2] = baseY[1] + 20 * dotPerMm;

		String[] leadNames = null;
		int leadCount = 12;

		// The lead count sets the column count: 12 gives 4 columns, and both 15 and 18 give 5 and
		// 6.
		switch (ecg.leadType) {
		case 0:
			leadNames = DataRef.leadTypeStd;
			break;
		case 2:
			leadNames = DataRef.leadTypeBaby12;
			break;
		case 3:
			leadNames = DataRef.leadTypeRB;
			break;
		case 5:
			leadNames = DataRef.LeadTypeR15;
			leadCount = 15;
			break;
		case 6:
			leadNames = DataRef.LeadTypeB15;
			leadCount = 15;
			break;
		case 7:
			leadNames = DataRef.LeadTypeRB18;
			leadCount = 18;
			break;
		default:
			return null;
		}

		// Samples per column, from a window clamped to 4000..15000 samples (the whole record when
		// it is shorter). For example, 12 leads make 4 columns, so 4000 samples give 1000 per
		// column.
		int singleWidth;
		if (ecg.dataCount - startIndex < 4000)
		{
			singleWidth = 4000 / (leadCount / 3);
			
			// Moves the window back so it ends at the last sample, or takes the whole record when
			// it is shorter. Every column then reads within the data.
			startIndex = ecg.dataCount - 4000;
			if (startIndex < 0) {
				startIndex = 0;
				singleWidth = ecg.dataCount / (leadCount / 3);
			}
		}
		else if (ecg.dataCount - startIndex > 15000)
			singleWidth = 15000 / (leadCount / 3);
		else
			singleWidth = (ecg.dataCount - startIndex) / (leadCount / 3);

		// Continuing the example, 1000 samples per column at 500 Hz give 1000 * 0.4 * 4 = 1600
		// dots (200 mm) of wave.
		int waveWidth = (int) (singleWidth * dotPerBit * (leadCount / 3));

		int gridWidth = waveWidth + 5 * dotPerMm;
		int textWidth = infoTextWidth + diagTextWidth;
		// For 1600 dots of wave: grid 1600 + 40 = 1640, plus 640 for text, makes the bitmap 2280 x
		// 560 dots.
		int width = gridWidth + textWidth;
		int height = 70 * dotPerMm;

		Bitmap map = Bitmap.createBitmap(width, height,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(map);
		canvas.drawColor(Color.WHITE);
		// Vertical rule 1 mm in from the right edge, drawn before the grid and text.
		canvas.drawLine(width - dotPerMm, 0, width - dotPerMm, height,
				gridPaint);

		drawBackground(canvas, linePaint, gridWidth, height, 0);

		String filters = buildFilterText(ecg);
		drawLeadNames12(baseY, singleWidth, dotPerBit, leadNames, canvas,
				gridPaint, filters);

		drawWave12(ecg.data, (float) ecg.uVpb, dotPerBit, singleWidth, startIndex,
				baseY, canvas, gridPaint);

		// The info column starts 6 mm past the wave end, 1 mm beyond the grid edge.
		drawInfo(canvas, waveWidth + 6 * dotPerMm, 0, ecg, false);

		String result = langRecordResult + "\r\n";
		if (!TextUtils.isEmpty(ecg.result))
			result = result + ecg.result;
		// The diagnosis column starts one info width plus 1 mm past the grid. The doctor block
		// starts a third of that width to its left and passes the page bottom as its baseline.
		int diagX = gridWidth + infoTextWidth + dotPerMm;
		drawDoctor(canvas, diagX - infoTextWidth / 3,
				diagX + infoTextWidth, height);
		drawDiagText(canvas, diagX, 0, result);

		return (map);
	}

	/**
	 * Same strip layout as drawLead12, fixed to 9 leads in 3 rows by 3 columns, with no right-edge
	 * rule.
	 */
	Bitmap drawLead9(Ecg ecg, int startIndex) {
		Paint linePaint = new Paint();
		Paint gridPaint = new Paint();
		linePaint.setColor(Color.BLACK);
		linePaint.setStrokeWidth(2);

		gridPaint.setColor(Color.BLACK);
		gridPaint.setStrokeWidth(3);

		int startY = 17 * dotPerMm;
		int[] baseY = new int[3];
		baseY[0] = startY;
		baseY[1] = baseY[0] + 20 * dotPerMm;
		baseY[2] = baseY[1] + 20 * dotPerMm;

		String[] leadNames = null;
		int leadCount = 9;

		leadNames = DataRef.leadTypeBaby9;

		// Same window clamp as drawLead12, with 3 columns. For example, 4000 samples give 1333 per
		// column (integer division), and a 15000 cap gives 5000.
		int singleWidth;
		if (ecg.dataCount - startIndex < 4000)
		{
			singleWidth = 4000 / (leadCount / 3);
			
			startIndex = ecg.dataCount - 4000;
			if (startIndex < 0) {
				startIndex = 0;
				singleWidth = ecg.dataCount / (leadCount / 3);
			}
		}
		else if (ecg.dataCount - startIndex > 15000)
			singleWidth = 15000 / (leadCount / 3);
		else
			singleWidth = (ecg.dataCount - startIndex) / (leadCount / 3);

		int waveWidth = (int) (singleWidth * dotPerBit * (leadCount / 3));

		int gridWidth = waveWidth + 5 * dotPerMm;
		int textWidth = infoTextWidth + diagTextWidth;
		int width = gridWidth + textWidth;
		int height = 70 * dotPerMm;

		Bitmap map = Bitmap.createBitmap(width, height,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(map);
		canvas.drawColor(Color.WHITE);

		drawBackground(canvas, linePaint, gridWidth, height, 0);

		String filters = buildFilterText(ecg);
		drawLeadNames9(baseY, singleWidth, dotPerBit, leadNames, canvas,
				gridPaint, filters);

		drawWave9(ecg.data, (float) ecg.uVpb, dotPerBit, singleWidth, startIndex, baseY,
				canvas, gridPaint);

		drawInfo(canvas, waveWidth + 6 * dotPerMm, 0, ecg, false);

		String result = langRecordResult + "\r\n";
		if (!TextUtils.isEmpty(ecg.result))
			result = result + ecg.result;
		int diagX = gridWidth + infoTextWidth + dotPerMm;
		drawDoctor(canvas, diagX - infoTextWidth / 3,
				diagX + infoTextWidth, height);
		drawDiagText(canvas, diagX, 0, result);

		return (map);
	}

	/**
	 * Three leads, each drawn as a single full-length trace on its own row. There are no column
	 * splits, so the whole window is one trace per lead.
	 */
	Bitmap drawLead3(Ecg ecg, int startIndex) {
		Paint linePaint = new Paint();
		Paint gridPaint = new Paint();
		linePaint.setColor(Color.BLACK);
		linePaint.setStrokeWidth(2);

		gridPaint.setColor(Color.BLACK);
		gridPaint.setStrokeWidth(3);

		int startX = 5 * dotPerMm, startY = 17 * dotPerMm;
		int[] baseY = new int[3];
		baseY[0] = startY;
		baseY[1] = baseY[0] + 20 * dotPerMm;
		baseY[2] = baseY[1] + 20 * dotPerMm;

		String[] leadNames = null;

		leadNames = DataRef.leadTypeFrank;

		// The window is every sample from startIndex, capped at 15000.
		int singleWidth = ecg.dataCount - startIndex;

		if (singleWidth > 15000)
			singleWidth = 15000;

		// Windows shorter than 4000 samples are moved back to end at the last sample. When the
		// record itself is shorter than 4000, the whole record is used from index 0. For example,
		// 2500 samples give startIndex 0 and width 2500.
		if (singleWidth < 4000) {
			singleWidth = 4000;
			startIndex = ecg.dataCount - singleWidth;
			if (startIndex < 0) {
				startIndex = 0;
				singleWidth = ecg.dataCount;
			}
		}

		// One trace only, so no column multiplier. For example, 4000 samples at 0.4 dots make 1600
		// dots.
		int waveWidth = (int) (singleWidth * dotPerBit);

		int gridWidth = waveWidth + 5 * dotPerMm;
		int textWidth = infoTextWidth + diagTextWidth;
		int width = gridWidth + textWidth;
		int height = 70 * dotPerMm;

		Bitmap map = Bitmap.createBitmap(width, height,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(map);
		canvas.drawColor(Color.WHITE);

		drawBackground(canvas, linePaint, gridWidth, height, 0);

		String filters = buildFilterText(ecg);
		drawLeadNames3(startX, baseY, leadNames, canvas, gridPaint, filters);

		drawWave3(ecg.data, (float) ecg.uVpb, dotPerBit, singleWidth, startIndex,
				startX, baseY, canvas, gridPaint);

		drawInfo(canvas, waveWidth + 6 * dotPerMm, 0, ecg, false);

		String result = langRecordResult + "\r\n";
		if (!TextUtils.isEmpty(ecg.result))
			result = result + ecg.result;
		int diagX = gridWidth + infoTextWidth + dotPerMm;
		drawDoctor(canvas, diagX - infoTextWidth / 3,
				diagX + infoTextWidth, height);
		drawDiagText(canvas, diagX, 0, result);

		return (map);
	}

	/**
	 * Full-page layout: leads in columns of six, each column a consecutive time segment, plus a
	 * rhythm strip of lead II (index 1) across the full width below them. The page size is fixed
	 * and does not follow the data.
	 */
	private Bitmap drawLead12Wide(Ecg ecg, int startIndex) {
		// Takes a 10-second window. It moves back to end at the last sample when too little data
		// follows startIndex, or takes the whole record when that is shorter than 10 s.
		int singleWidth = ecg.sampleRate * 10;

		if (ecg.dataCount - startIndex < singleWidth) {
			startIndex = ecg.dataCount - singleWidth;
			if (startIndex < 0) {
				startIndex = 0;
				singleWidth = ecg.dataCount;
			}
		}

		String[] leadNames = null;
		int leadCount = 12;

		switch (ecg.leadType) {
		case 0:
			leadNames = DataRef.leadTypeStd;
			break;
		case 2:
			leadNames = DataRef.leadTypeBaby12;
			break;
		case 3:
			leadNames = DataRef.leadTypeRB;
			break;
		case 5:
			leadNames = DataRef.LeadTypeR15;
			leadCount = 15;
			break;
		case 6:
			leadNames = DataRef.LeadTypeB15;
			leadCount = 15;
			break;
		case 7:
			leadNames = DataRef.LeadTypeRB18;
			leadCount = 18;
			break;
		default:
			return null;
		}

		// 每列6個導聯，所需的列數
		int rows = leadCount / 6;
		// Columns of six leads, rounded up: 12 gives 2, while 15 and 18 both give 3.
		if (leadCount % 6 > 0)
			rows++;

		// 總時長(秒)
		float seconds = (float) singleWidth / ecg.sampleRate;

		// Samples per column. For example, 5000 samples (10 s at 500 Hz) over 2 columns gives
		// 2500. The duration was captured before this division so deltaX still spans the whole
		// window.
		singleWidth = singleWidth / rows;

		Paint linePaint = new Paint();
		Paint gridPaint = new Paint();
		linePaint.setColor(Color.BLACK);
		linePaint.setStrokeWidth(2);

		gridPaint.setColor(Color.BLACK);
		gridPaint.setStrokeWidth(3);

		// One extra slot at index leadCount holds the rhythm strip. drawLeadNames6x and drawWave6x
		// rely on this, since they read the lead count as length - 1.
		int[] baseX = new int[leadCount + 1];
		int[] baseY = new int[leadCount + 1];

		// 每列寬度，25mm/s
		int deltaX = (int) (seconds / rows * 25 * dotPerMm);

		// Column spacing comes from deltaX. For example, 10 s over 2 columns is 5 * 25 * 8 = 1000
		// dots. The first baseline is 15 mm under the 20 mm header, at 280 dots.
		int startX = 5 * dotPerMm, startY = textHeight + 15 * dotPerMm;
		// The wave area is split into 7 steps: (1440 - 120) / 7 = 188 dots. That fits six lead
		// rows plus the rhythm row.
		int heightDelta = (waveHeight - 15 * dotPerMm) / (8 - 1);

		int i = 0;
		int nextX = startX;

		// Fills slots column by column, six rows each, advancing x by deltaX. The breaks stop at
		// leadCount, so i ends equal to leadCount and the slot after the last lead is free.
		for (int r = 0; r < rows; r++) {
			int nextY = startY;

			for (int j = 0; j < 6; j++) {
				baseX[i] = nextX;
				baseY[i] = nextY;
				nextY += heightDelta;

				i++;

				if (i >= leadCount)
					break;
			}

			if (i >= leadCount)
				break;

			nextX += deltaX;
		}

		// 最後一行為節律導聯
		baseX[i] = startX;
		// The rhythm row sits one step below the sixth row, for example 280 + 5 * 188 + 188 =
		// 1408, and starts back at the left margin.
		baseY[i] = baseY[5] + heightDelta;

		// 5 mm wider than pageWidth so the left margin does not eat into the page.
		Bitmap map = Bitmap.createBitmap(pageWidth + startX, pageHeight,
				Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(map);
		canvas.drawColor(Color.WHITE);

		// The grid covers only the area below the header band. drawBackground treats this height
		// argument as the bottom y, so the grid runs from 160 to 1440.
		drawBackground(canvas, linePaint, pageWidth, pageHeight
				- textHeight, textHeight);

		String filters = buildFilterText(ecg);
		drawLeadNames6x(baseX, baseY, singleWidth, dotPerBit, leadNames,
				canvas, gridPaint, filters);

		drawWave6x(ecg.data, (float) ecg.uVpb, dotPerBit, singleWidth, startIndex,
				baseX, baseY, canvas, gridPaint);

		// Doctor block in the last fifth of the page width, with the header height as its
		// baseline, so it sits in the header band.
		drawDoctor(canvas, pageWidth - pageWidth / 5, pageWidth,
				textHeight);
		drawInfo(canvas, startX, 0, ecg, true);

		String result = langRecordResult + "\r\n";
		if (!TextUtils.isEmpty(ecg.result))
			result = result + ecg.result;
		// The diagnosis text uses a fixed x of 1240 dots.
		drawDiagText(canvas, 1240, 0, result);

		return (map);
	}

	/**
	 * Full-page 9-lead layout: each lead is one row holding the whole 10-second window, with no
	 * rhythm strip.
	 */
	Bitmap drawLead9Wide(Ecg ecg, int startIndex) {
		int singleWidth = ecg.sampleRate * 10;

		if (ecg.dataCount - startIndex < singleWidth)
		{
			startIndex = ecg.dataCount - singleWidth;
			if (startIndex < 0) {
				startIndex = 0;
				singleWidth = ecg.dataCount;
			}
		}

		Paint linePaint = new Paint();
		Paint gridPaint = new Paint();
		linePaint.setColor(Color.BLACK);
		linePaint.setStrokeWidth(2);

		gridPaint.setColor(Color.BLACK);
		gridPaint.setStrokeWidth(3);

		int leadCount = 9;
		int[] baseY = new int[leadCount];

		int startX = 5 * dotPerMm, startY = textHeight + 15 * dotPerMm;
		// Splitting into 10 steps gives 1320 / 10 = 132 dots, placing the nine baselines from 280
		// to 1336.
		int heightDelta = (waveHeight - 15 * dotPerMm) / (11 - 1);

		int nextY = startY;
		for (int i = 0; i < leadCount; i++) {
			baseY[i] = nextY;
			nextY += heightDelta;
		}

		String[] leadNames = DataRef.leadTypeBaby9;

		Bitmap map = Bitmap.createBitmap(pageWidth + startX, pageHeight,
				Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(map);
		canvas.drawColor(Color.WHITE);

		drawBackground(canvas, linePaint, pageWidth, pageHeight
				- textHeight, textHeight);

		String filters = buildFilterText(ecg);
		drawLeadNames9x1(startX, baseY, leadNames, canvas, gridPaint,
				filters);

		drawWave9x1(ecg.data, (float) ecg.uVpb, dotPerBit, singleWidth, startIndex,
				startX, baseY, canvas, gridPaint);

		drawInfo(canvas, startX, 0, ecg, true);

		String result = langRecordResult + "\r\n";
		if (!TextUtils.isEmpty(ecg.result))
			result = result + ecg.result;
		// Signature block fixed under the diagnosis column at x 1240, with 1480 as its baseline.
		drawDoctor(canvas, 1240 - infoTextWidth / 3, 1240 + infoTextWidth,
				1480);
		drawDiagText(canvas, 1240, 0, result);

		return (map);
	}

	/**
	 * Draws the grid as dots, not lines. 2 x 2 dots mark every 1 mm. The 5 mm lines are dots every
	 * 1 mm, offset by half a millimetre (4 dots) so they fall between the small-grid dots.
	 * Vertical 5 mm lines use wider dots. height is compared with y directly, so it acts as the
	 * bottom coordinate, not a span.
	 */
	private void drawBackground(Canvas canvas, Paint paint, int width,
			int height, int startY) {
		if (!gridPrinting)
			return;

		// 小格
		for (int x = 0; x <= width; x = x + 1 * dotPerMm)
			for (int y = startY; y <= height; y = y + 1 * dotPerMm)
				canvas.drawRect(x - 1, y - 1, x + 1, y + 1, paint);
		// 5mm格的縱線
		for (int x = 0; x <= width; x = x + 5 * dotPerMm)
			for (int y = startY + 4; y <= height; y = y + 1 * dotPerMm)
				canvas.drawRect(x - 1.5f, y - 1, x + 1.5f, y + 1, paint);
		// 5mm格的橫線
		for (int y = startY; y <= height; y = y + 5 * dotPerMm)
			for (int x = 4; x <= width; x = x + 1 * dotPerMm)
				canvas.drawRect(x - 1, y - 1, x + 1, y + 1, paint);
	}

	/**
	 * Draws a dashed line with a stroke every 4 dots. A vertical line uses short diagonal strokes
	 * and a horizontal one uses 2-dot strokes. Only exactly vertical or horizontal lines draw
	 * anything.
	 */
	void drawDottedLine(Canvas canvas, Paint paint, int startX, int startY,
			int endX, int endY) {
		if (startX == endX)
			for (int y = startY; y <= endY; y += 2 * 2)
				canvas.drawLine(startX, y, startX + 1 * 3, y + 1 * 3, paint);
		if (startY == endY)
			for (int x = startX; x <= endX; x += 2 * 2)
				canvas.drawLine(x, startY, x + 2, startY + 1, paint);
	}

	/**
	 * Labels the strip layout. The first column gets lead names and 1 mV calibration pulses. Each
	 * later column gets its name and a vertical separator. The speed/gain text and the filter text
	 * go along the bottom edge.
	 */
	void drawLeadNames12(int[] baseY, int singleWidth, float dotPerBit,
			String[] leadNames, Canvas canvas, Paint paint, String filters) {
		int leadCount = leadNames.length;

		Paint textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(25);
		// The pulse runs from x 0 to 13, rises 80 dots (10 mm = 1 mV at 10 mm/mV), runs 14 dots
		// across, drops back, and ends at x 40, where drawWave12 begins its traces.
		for (int i = 0; i < 3; i++) {
			canvas.drawText(leadNames[i], 40, baseY[i % 3] - 80,
					textPaint);

			// 1mV定標脈衝
			int startX = 13;
			int startY = baseY[i % 3];
			canvas.drawLine(0, startY, startX, startY, paint);
			canvas.drawLine(startX, startY, startX, startY - 80, paint);
			canvas.drawLine(startX, startY - 80, startX + 14, startY - 80, paint);
			canvas.drawLine(startX + 14, startY - 80, startX + 14, startY, paint);
			canvas.drawLine(startX + 14, startY, 40, startY, paint);
		}

		for (int i = 3; i < leadCount; i++) {
			// Column offset is column * singleWidth * dotPerBit. This matches the x where
			// drawWave12 starts the same column, so each separator sits at a segment boundary.
			int x = (int) (i / 3 * singleWidth * dotPerBit);

			canvas.drawText(leadNames[i], x + 40 + 1,
					baseY[i % 3] - 80, textPaint);
			canvas.drawLine(x + 40, baseY[i % 3] + 80, x
					+ 40, baseY[i % 3] - 80, paint);
		}

		// The filter text starts 40 dots after the measured width of the scale text so the two do
		// not overlap.
		canvas.drawText("25mm/s 10mm/mV", 8, canvas.getHeight() - 8,
				textPaint);
		float textLen = textPaint.measureText("25mm/s 10mm/mV") + 40;
		canvas.drawText(filters, textLen, canvas.getHeight() - 8, textPaint);
	}

	/**
	 * Labels the wide layout from the baseX/baseY slots built in drawLead12Wide. The first six
	 * leads get calibration pulses at the left margin. Later columns get a name and a 160-dot
	 * separator at their start. The rhythm row is labelled with lead II's name.
	 */
	private void drawLeadNames6x(int[] baseX, int[] baseY, int singleWidth,
			float dotPerBit, String[] leadNames, Canvas canvas, Paint paint,
			String filters) {
		Paint textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(25);

		// rows is derived again from the slot count so it matches the column count used to fill
		// baseX.
		int leadCount = baseX.length - 1;
		int rows = leadCount / 6;
		if (leadCount % 6 > 0)
			rows++;

		int i;
		for (i = 0; i < 6; i++) {
			canvas.drawText(leadNames[i], 40 + 0, baseY[i] - 80.0f + 16,
					textPaint);

			// 1mV定標脈衝
			canvas.drawLine(0, baseY[i], 13, baseY[i], paint);
			canvas.drawLine(13, baseY[i], 13, baseY[i] - 80, paint);
			canvas.drawLine(13, baseY[i] - 80, 13 + 14, baseY[i] - 80, paint);
			canvas.drawLine(13 + 14, baseY[i] - 80, 13 + 14, baseY[i], paint);
			canvas.drawLine(13 + 14, baseY[i], 40, baseY[i], paint);
		}

		// Continues from i = 6 through the remaining columns. When it finishes, i equals leadCount
		// and indexes the rhythm slot.
		for (int r = 1; r < rows; r++) {
			for (int j = 0; j < 6; j++) {
				int nextX = baseX[i];
				int nextY = baseY[i];

				canvas.drawText(leadNames[i], nextX + 8, nextY - 80.0f, textPaint);
				canvas.drawLine(nextX, nextY + 80, nextX, nextY - 80, paint);

				i++;
				if (i >= leadCount)
					break;
			}

			if (i >= leadCount)
				break;
		}

		// 節律導聯(第二導聯)
		float nextX = baseX[i] - 40;
		// The rhythm pulse starts 40 dots left of the slot x. With baseX at 40 that is 0, and the
		// pulse ends back at x 40, where the rhythm trace begins.
		canvas.drawText(leadNames[1], nextX + 40, baseY[i] - 80.0f + 16, textPaint);
		canvas.drawLine(nextX, baseY[i], nextX + 12, baseY[i], paint);
		canvas.drawLine(nextX + 12, baseY[i], nextX + 12, baseY[i] - 80.0f, paint);
		canvas.drawLine(nextX + 12, baseY[i] - 80.0f, nextX + 12 + 16,
				baseY[i] - 80.0f, paint);
		canvas.drawLine(nextX + 12 + 16, baseY[i] - 80.0f, nextX + 12 + 16,
				baseY[i], paint);
		canvas.drawLine(nextX + 12 + 16, baseY[i], nextX + 12 + 16 + 12,
				baseY[i], paint);

		// Same footer as the strip layouts.
		canvas.drawText("25mm/s 10mm/mV", 8, canvas.getHeight() - 8,
				textPaint);
		float textLen = textPaint.measureText("25mm/s 10mm/mV") + 40;
		canvas.drawText(filters, textLen, canvas.getHeight() - 8, textPaint);
	}

	/**
	 * Same as drawLeadNames12, fixed to nine leads in three columns.
	 */
	void drawLeadNames9(int[] baseY, int singleWidth, float dotPerBit,
			String[] leadNames, Canvas canvas, Paint paint, String filters) {
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(25);
		for (int i = 0; i < 3; i++) {
			canvas.drawText(leadNames[i], 40, baseY[i % 3] - 80, textPaint);

			// 1mV定標脈衝
			int startX = 13;
			int startY = baseY[i % 3];
			canvas.drawLine(0, startY, startX, startY, paint);
			canvas.drawLine(startX, startY, startX, startY - 80, paint);
			canvas.drawLine(startX, startY - 80, startX + 14, startY - 80, paint);
			canvas.drawLine(startX + 14, startY - 80, startX + 14, startY, paint);
			canvas.drawLine(startX + 14, startY, 40, startY, paint);
		}

		for (int i = 3; i < 9; i++) {
			int x = (int) (i / 3 * singleWidth * dotPerBit);

			canvas.drawText(leadNames[i], x + 40 + 1, baseY[i % 3] - 80, textPaint);
			canvas.drawLine(x + 40, baseY[i % 3] + 80,
					x + 40, baseY[i % 3] - 80, paint);
		}

		canvas.drawText("25mm/s 10mm/mV", 8, canvas.getHeight() - 8, textPaint);
		float textLen = textPaint.measureText("25mm/s 10mm/mV") + 40;
		canvas.drawText(filters, textLen, canvas.getHeight() - 8, textPaint);
	}

	/**
	 * Puts a name and a calibration pulse on every one of the nine rows of the full-page 9-lead
	 * layout.
	 */
	void drawLeadNames9x1(int startX, int[] baseY, String[] leadNames,
			Canvas canvas, Paint paint, String filters) {
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(25);
		for (int i = 0; i < 9; i++) {
			
			canvas.drawText(leadNames[i], startX, baseY[i] - 80 + 0, textPaint);

			// 1mV定標脈衝
			canvas.drawLine(0, baseY[i], 13, baseY[i], paint);
			canvas.drawLine(13, baseY[i], 13, baseY[i] - 80, paint);
			canvas.drawLine(13, baseY[i] - 80, 13 + 14, baseY[i] - 80, paint);
			canvas.drawLine(13 + 14, baseY[i] - 80, 13 + 14, baseY[i], paint);
			canvas.drawLine(13 + 14, baseY[i], 40, baseY[i], paint);
		}

		canvas.drawText("25mm/s 10mm/mV", 8, canvas.getHeight() - 8, textPaint);
		float textLen = textPaint.measureText("25mm/s 10mm/mV") + 40;
		canvas.drawText(filters, textLen, canvas.getHeight() - 8, textPaint);
	}

	/**
	 * Three rows, each with a name at startX and a calibration pulse ending at x 40.
	 */
	private void drawLeadNames3(int startX, int[] baseY, String[] leadNames,
			Canvas canvas, Paint paint, String filters) {
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(25);
		for (int i = 0; i < 3; i++) {
			canvas.drawText(leadNames[i], startX, baseY[i] - 80, textPaint);

			// 1mV定標脈衝
			int pulseX = 13;
			canvas.drawLine(0, baseY[i], pulseX, baseY[i], paint);
			canvas.drawLine(pulseX, baseY[i], pulseX, baseY[i] - 80, paint);
			canvas.drawLine(pulseX, baseY[i] - 80, pulseX + 14, baseY[i] - 80,
					paint);
			canvas.drawLine(pulseX + 14, baseY[i] - 80, pulseX + 14, baseY[i],
					paint);
			canvas.drawLine(pulseX + 14, baseY[i], 40, baseY[i], paint);
		}

		canvas.drawText("25mm/s 10mm/mV", 8, canvas.getHeight() - 8, textPaint);
		float textLen = textPaint.measureText("25mm/s 10mm/mV") + 40;
		canvas.drawText(filters, textLen, canvas.getHeight() - 8, textPaint);
	}

	/**
	 * Draws each lead as a polyline into row i % 3, column i / 3. Column c reads samples from
	 * startIndex + c * singleWidth, so the columns show consecutive time. The lead count comes
	 * from the data arrays, not the name table. The last sample read is startIndex + columns *
	 * singleWidth - 1, which the builders' window clamps keep inside dataCount.
	 */
	void drawWave12(short[][] showData, float uVpb, float dotPerBit,
			int singleWidth, int startIndex, int[] baseY, Canvas canvas,
			Paint paint) {
		int leadCount = showData.length;

		for (int i = 0; i < 3; i++) {
			int bitIndex = startIndex + i / 3 * singleWidth;
			float nextX = dotPerBit + 40;
			float nextY = baseY[i % 3] - value2y(showData[i][bitIndex], uVpb);

			// singleWidth samples yield singleWidth - 1 segments. Each segment joins two
			// neighbouring samples dotPerBit apart, with y measured up from the baseline.
			for (int j = 1; j < singleWidth; j++) {
				float startX = nextX;
				float startY = nextY;

				nextX += dotPerBit;
				nextY = baseY[i % 3]
						- value2y(showData[i][bitIndex + j], uVpb);

				canvas.drawLine(startX, startY, nextX, nextY, paint);
			}

		}

		for (int i = 3; i < leadCount; i++) {
			int bitIndex = startIndex + i / 3 * singleWidth;
			// Same column offset as the labels: 40 + column * singleWidth * dotPerBit, plus one
			// sample step.
			float nextX = dotPerBit + 40 + singleWidth * dotPerBit * (i / 3);
			float nextY = baseY[i % 3] - value2y(showData[i][bitIndex], uVpb);

			for (int j = 1; j < singleWidth; j++) {
				float startX = nextX;
				float startY = nextY;

				nextX += dotPerBit;
				nextY = baseY[i % 3]
						- value2y(showData[i][bitIndex + j], uVpb);

				canvas.drawLine(startX, startY, nextX, nextY, paint);
			}

		}
	}

	/**
	 * Draws each lead at its slot. Column i / 6 reads from startIndex + column * singleWidth. Then
	 * it draws lead II across all columns' samples in the rhythm slot, so the rhythm strip covers
	 * the same time as the whole grid.
	 */
	private void drawWave6x(short[][] showData, float uVpb, float dotPerBit,
			int singleWidth, int startIndex, int[] baseX, int[] baseY,
			Canvas canvas, Paint paint) {
		int leadCount = baseX.length - 1;

		for (int i = 0; i < leadCount; i++) {
			int bitIndex = startIndex + i / 6 * singleWidth;
			float nextX = baseX[i];
			float nextY = baseY[i] - value2y(showData[i][bitIndex], uVpb);

			for (int j = 1; j < singleWidth; j++) {
				float startX = nextX;
				float startY = nextY;

				nextX += dotPerBit;
				nextY = baseY[i] - value2y(showData[i][bitIndex + j], uVpb);

				canvas.drawLine(startX, startY, nextX, nextY, paint);
			}
		}

		// 節律導聯(第二導聯)跨越全部列寬
		float nextX = baseX[leadCount];
		// Lead II (data index 1) is used for the rhythm strip, whatever the lead set.
		float nextY = baseY[leadCount]
				- value2y(showData[1][startIndex], uVpb);

		int rows = leadCount / 6;
		if (leadCount % 6 > 0)
			rows++;

		// All columns' samples together. For example, 2 * 2500 = 5000 samples at 0.4 dots span
		// 2000 dots.
		int totalWidth = singleWidth * rows;

		for (int j = 1; j < totalWidth; j++) {
			float startX = nextX;
			float startY = nextY;

			nextX += dotPerBit;
			nextY = baseY[leadCount]
					- value2y(showData[1][startIndex + j], uVpb);

			canvas.drawLine(startX, startY, nextX, nextY, paint);
		}
	}

	/**
	 * Same as drawWave12, fixed to nine leads in 3 rows by 3 columns.
	 */
	void drawWave9(short[][] showData, float uVpb, float dotPerBit,
			int singleWidth, int startIndex, int[] baseY, Canvas canvas,
			Paint paint) {
		int leadCount = 9;

		for (int i = 0; i < 3; i++) {
			int bitIndex = startIndex + i / 3 * singleWidth;
			float nextX = dotPerBit + 40;
			float nextY = baseY[i % 3] - value2y(showData[i][bitIndex], uVpb);

			for (int j = 1; j < singleWidth; j++) {
				float startX = nextX;
				float startY = nextY;

				nextX += dotPerBit;
				nextY = baseY[i % 3]
						- value2y(showData[i][bitIndex + j], uVpb);

				canvas.drawLine(startX, startY, nextX, nextY, paint);
			}

		}

		for (int i = 3; i < leadCount; i++) {
			int bitIndex = startIndex + i / 3 * singleWidth;
			float nextX = dotPerBit + 40 + singleWidth * dotPerBit * (i / 3);
			float nextY = baseY[i % 3] - value2y(showData[i][bitIndex], uVpb);

			for (int j = 1; j < singleWidth; j++) {
				float startX = nextX;
				float startY = nextY;

				nextX += dotPerBit;
				nextY = baseY[i % 3]
						- value2y(showData[i][bitIndex + j], uVpb);

				canvas.drawLine(startX, startY, nextX, nextY, paint);
			}

		}
	}

	/**
	 * Each of the nine leads is one polyline of singleWidth samples from startIndex, starting at
	 * startX on its own baseline.
	 */
	void drawWave9x1(short[][] showData, float uVpb, float dotPerBit,
			int singleWidth, int startIndex, int startX, int[] baseY,
			Canvas canvas, Paint paint) {
		int leadCount = 9;
		for (int i = 0; i < leadCount; i++) {
			float nextY = baseY[i] - value2y(showData[i][startIndex], uVpb);
			float nextX = startX;

			for (int j = 1; j < singleWidth; j++) {
				float lastX = nextX, lastY = nextY;
				nextX = lastX + dotPerBit;
				nextY = baseY[i] - 
						value2y(showData[i][startIndex + j], uVpb);

				canvas.drawLine(lastX, lastY, nextX, nextY, paint);
			}
		}
	}

	/**
	 * Each of the three leads is one polyline of singleWidth samples, starting at startX.
	 */
	private void drawWave3(short[][] showData, float uVpb, float dotPerBit,
			int singleWidth, int startIndex, int startX, int[] baseY,
			Canvas canvas, Paint paint) {
		int leadCount = 3;
		for (int i = 0; i < leadCount; i++) {
			// 初始值
			float lastX = startX;
			float lastY = baseY[i] - value2y(showData[i][startIndex], uVpb);
			
			float nextX = lastX, nextY = lastY;
			lastY = nextY = baseY[i] - value2y(showData[i][startIndex], uVpb);

			for (int j = 1; j < singleWidth; j++) {
				lastX = nextX;
				lastY = nextY;
				nextX = lastX + dotPerBit;
				nextY = baseY[i]
						- value2y(showData[i][startIndex + j], uVpb);

				canvas.drawLine(lastX, lastY, nextX, nextY, paint);
			}
		}
	}

	@SuppressLint("SimpleDateFormat")
	void drawInfo(Canvas canvas, int startX, int startY, Ecg ecg,
			boolean wide) {
		Paint textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(25);

		canvas.drawText(langName + ecg.patientName, startX, startY + 1 * 30,
				textPaint);

		String gender = "";
		// gender 1 is male and 0 is female. Any other value leaves the label without a value.
		if (ecg.gender == 1)
			gender = langMale;
		else if (ecg.gender == 0)
			gender = langFemale;

		canvas.drawText(langGender + gender, startX, startY + 2 * 30, textPaint);

		String ageUnit = langYear;
		// "d" selects the day unit and anything else the year unit. ageUnit must not be null,
		// because equals is called on it.
		if (ecg.ageUnit.equals("d"))
			ageUnit = langDay;
		canvas.drawText(langAge + String.valueOf(ecg.age) + ageUnit, startX,
				startY + 3 * 30, textPaint);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String date = sdf.format(ecg.recordDate);
		canvas.drawText(langRecordDate + date, startX, startY + 4 * 30,
				textPaint);

		sdf = new SimpleDateFormat("HH:mm:ss");
		date = sdf.format(ecg.recordDate);
		canvas.drawText(langRecordTime + date, startX, startY + 5 * 30,
				textPaint);

		if (wide) {
			startY = startY - 5 * 30;
			startX += 400;
		}

		canvas.drawText("HR : " + ecg.heartRate, startX, startY + 6 * 30,
				textPaint);
		canvas.drawText("QRS : " + (ecg.QRS == null ? "" : ecg.QRS), startX,
				startY + 7 * 30, textPaint);
		canvas.drawText("PR : " + (ecg.PR == null ? "" : ecg.PR), startX,
				startY + 8 * 30, textPaint);
		canvas.drawText("QT : " + (ecg.QT == null ? "" : ecg.QT), startX,
				startY + 9 * 30, textPaint);
		canvas.drawText("QTcB : " + (ecg.QTc == null ? "" : ecg.QTc), startX,
				startY + 10 * 30, textPaint);
		// The QTcF line is drawn only when there is a value.
		if (!TextUtils.isEmpty(ecg.QTcF))
			canvas.drawText("QTcF : " + (ecg.QTcF == null ? "" : ecg.QTcF),
					startX, startY + 11 * 30, textPaint);

		if (wide) {
			startX += 400;
			startY = startY - 6 * 30;
		} else if (TextUtils.isEmpty(ecg.QTcF)) {
			// 沒有QTcF時，下一組緊接在QTcB之後
			startY = startY - 30;
		}

		canvas.drawText("Paxis : " + (ecg.Paxis == null ? "" : ecg.Paxis),
				startX, startY + 12 * 30, textPaint);
		canvas.drawText("QRSaxis : " + (ecg.QRSaxis == null ? "" : ecg.QRSaxis),
				startX, startY + 13 * 30, textPaint);
		canvas.drawText("Taxis : " + (ecg.Taxis == null ? "" : ecg.Taxis),
				startX, startY + 14 * 30, textPaint);
		canvas.drawText("RV5 : " + (ecg.RV5 == null ? "" : ecg.RV5), startX,
				startY + 15 * 30, textPaint);
		canvas.drawText("SV1 : " + (ecg.SV1 == null ? "" : ecg.SV1), startX,
				startY + 16 * 30, textPaint);
	}

	/**
	 * Wraps text to a 310-dot width with StaticLayout, honouring its line breaks.
	 */
	void drawDiagText(Canvas canvas, int startX, int startY, String text) {
		TextPaint paint = new TextPaint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(25);

		StaticLayout layout = new StaticLayout(text, paint, 310,
				Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);

		// The translation stays on the canvas after this method. Every builder makes this its
		// final drawing call, so nothing drawn afterwards is shifted.
		canvas.translate(startX, startY);
		layout.draw(canvas);
	}

	/**
	 * Rotates a bitmap about its centre into a new bitmap with width and height swapped. Only 90
	 * is tested for, so any other angle is placed as if it were 270.
	 */
	public Bitmap adjustPhotoRotation(Bitmap bm, final int orientation) {

		Matrix m = new Matrix();
		m.setRotate(orientation, bm.getWidth() / 2, bm.getHeight() / 2);
		float targetX, targetY;
		// For 90 degrees, the source origin must land at the top-right corner (height, 0) of the
		// output; for 270 degrees at the bottom-left corner (0, width).
		if (orientation == 90) {
			targetX = bm.getHeight();
			targetY = 0;
		} else {
			targetX = 0;
			targetY = bm.getWidth();
		}

		final float[] values = new float[9];
		m.getValues(values);

		float x1 = values[Matrix.MTRANS_X];
		float y1 = values[Matrix.MTRANS_Y];

		// MTRANS gives where the source origin lands after the rotation about the centre. Shifting
		// by target minus that point moves the rotated image into the swapped-size frame.
		m.postTranslate(targetX - x1, targetY - y1);
		// The output is RGB_565, so any alpha in the source is dropped.
		Bitmap rotated = Bitmap
				.createBitmap(bm.getHeight(), bm.getWidth(),
						Bitmap.Config.RGB_565);
		Paint paint = new Paint();
		Canvas canvas = new Canvas(rotated);
		canvas.drawBitmap(bm, m, paint);

		return rotated;
	}

	/**
	 * Writes the doctor name, with the hospital under it when one is set, left-aligned at startX
	 * above fromBottom. It draws the signature image right-aligned before endX. fromBottom is the
	 * baseline for both text and image.
	 */
	private void drawDoctor(Canvas canvas, int startX, int endX,
			int fromBottom) {
		String doctor = "";
		if (!TextUtils.isEmpty(this.drName))
			doctor = this.drName;
		TextPaint paint = new TextPaint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(24);

		// Without a hospital the name sits 24 dots above the baseline. With one, the name moves up
		// to 48 and the hospital takes 20.
		if (TextUtils.isEmpty(this.drHospital))
			canvas.drawText(doctor, startX, fromBottom - 6 * 4, paint);
		else
		{
			canvas.drawText(doctor, startX, fromBottom - 6 * 8, paint);
			canvas.drawText(drHospital, startX,
					fromBottom - 20, paint);
		}

		Bitmap bitmap = null;
		// An http or https value is fetched with GET (5 s connect timeout) and decoded only on a
		// 200 response. The request blocks the calling thread. Any other value is read as a file
		// path. Any exception, including a null from a file that fails to decode, is logged and
		// the signature is left out.
		if (!TextUtils.isEmpty(this.drSignature)) {
			try {
				if (this.drSignature.startsWith("http://") || this.drSignature.startsWith("https://")) {
					URL url = new URL(drSignature);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setConnectTimeout(5000);
					conn.setRequestMethod("GET");
					if (conn.getResponseCode() == 200) {
						InputStream is = conn.getInputStream();
						bitmap = BitmapFactory
								.decodeStream(is);
					}
					conn.disconnect();
				} else
					bitmap = BitmapFactory
							.decodeFile(this.drSignature).copy(
									Bitmap.Config.RGB_565, true);
			} catch (Exception ex) {
				Log.e("Exception: ReportMailDraw::createBmp: ",
						ex.getMessage(), ex);
			}
		}

		// The signature is scaled into a 120 x 48 dot box ending 16 dots before endX, with
		// filtering, so any source size fits.
		if (bitmap != null) {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			Rect src = new Rect(0, 0, width, height);
			Rect dst = new Rect(endX - 34 * 4, fromBottom - 12 * 4, endX
					- 4 * 4, fromBottom);
			Paint slp = new Paint(Paint.ANTI_ALIAS_FLAG);
			slp.setFilterBitmap(true);
			slp.setDither(true);
			canvas.drawBitmap(bitmap, src, dst, slp);
		}
	}

	/**
	 * Uses the record's preset filter string when present. Otherwise it builds "HP:…; LP:…; AC:…;
	 * BL:…; EM:…" from the individual filter fields.
	 */
	String buildFilterText(Ecg ecg) {
		if (TextUtils.isEmpty(ecg.vhcloudFilters))
		{
			String filters = "HP:" + ecg.highpassFilter;
			filters += "; LP:" + ecg.lowpassFilter;
			filters += "; AC:" + ecg.notchFilter;
			filters += "; BL:" + ecg.baselineFilter;
			filters += "; EM:" + ecg.smoothFilter;
			
			return (filters);
		}
		
		return (ecg.vhcloudFilters);
	}
	
	/**
	 * Converts a sample to a vertical offset in dots: value * uVpb gives microvolts, / 1000 gives
	 * mV, and * 10 mm/mV * 8 dots/mm gives dots. For example, value 400 at uVpb 2.5 is 1 mV, which
	 * is 80 dots, the height of the calibration pulse.
	 */
	float value2y(short value, float uVpb) {
		return value * dotPerMm * 10 * uVpb / 1000L;
	}
}
