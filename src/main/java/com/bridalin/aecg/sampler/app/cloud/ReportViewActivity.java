/*
 * Shows one ECG record, passed in the launching intent, as a report screen. The screen holds
 * patient and recording details, the measured intervals with a computed QTcF, and a scrollable,
 * pinch-zoomable trace on a paper grid drawn by the inner EcgView. onCreate loads strings, then
 * showEcg reads the record and loads its samples from a temp file if needed. It then fills the
 * text views, picks the lead layout and baselines, and waits for the first layout to size and add
 * the view. Activity fields such as pxPerBit, baselineY, leadCount, speed, gain and the scroll
 * limits are shared with EcgView, which reads and rewrites them on every draw and gesture. The
 * menu starts worker threads that print to a Bluetooth printer or build a PNG or PDF attachment
 * for a mail chooser, and each thread reports integer result codes to a handler on its own looper.
 */
package com.bridalin.aecg.sampler.app.cloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import com.bridalin.aecg.sampler.app.ActExt;
import com.bridalin.aecg.sampler.app.R;
import com.bridalin.aecg.sampler.app.BridaLinApplication;
import com.bridalin.aecg.sampler.app.btbase.BaseBluetoothActivity;
import com.bridalin.aecg.sampler.app.mail.ReportMailDraw;
import com.bridalin.aecg.sampler.app.mail.ReportMailPdf;
import com.bridalin.aecg.sampler.app.print.ReportPrintDraw;
import com.bridalin.aecg.sampler.app.print.btprinter.PrintHelper;
import com.bridalin.aecg.sampler.common.Config;
import com.bridalin.aecg.sampler.common.DataRef;
import com.bridalin.aecg.sampler.common.DensityUtil;
import com.bridalin.aecg.sampler.common.VHLog;
import com.bridalin.aecg.sampler.dal.EcgDAL;
import com.bridalin.aecg.sampler.model.Ecg;
import com.bridalin.aecg.sampler.model.EcgEdit;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ReportViewActivity extends BaseBluetoothActivity {

    /**
     * Taken from the intent extra in showEcg. init writes its diagnosed and QTcF fields and
     * readData may fill data, and the drawing, print and mail paths all read this same object.
     */
    protected Ecg ecg;

    /**
     * Set once the layout listener has added the EcgView. The listener is never removed and fires
     * on every layout pass, so this flag keeps it from adding a second view.
     */
    private boolean measured = false;
    private int canvasWidth = 0;
    private int canvasHeight = 0;
    private int orgXMax = 0;
    private int orgYMax = 0;
    /**
     * Scale of the on-screen paper: one millimetre is drawn as 6 dp, so grid lines are 6 dp apart
     * and the 126 dp row spacing is 21 mm.
     */
    private final int dpPerMm = 6;
    /**
     * Pixels advanced per displayed point, where each displayed point stands for two raw samples.
     * Set in initBaseline and recomputed in every onDraw from the current speed.
     */
    private float pxPerBit = 0;
    /**
     * Number of drawn rows. initLead resets it from ecg.leadType, and it sizes baselineY,
     * baselineYLeadName and every per-lead loop.
     */
    private int leadCount = 12;

    /**
     * Y position in px of each data channel's zero line, indexed by channel. For leadType 2 some
     * entries are swapped, so a channel can be drawn on another row.
     */
    private float[] baselineY;
    /**
     * Y position in px of each row's label and calibration pulse. Unlike baselineY it is never
     * reordered, so labels stay in row order.
     */
    private float[] baselineYLeadName;
    private ArrayList<float[]> ptsArray;

    private String msg1, msg2, msg3, msg4, msg5, msg6, msg7, msg8, msg9, msg10, msg11, msg12, msg13, msg14, msg15;
    /**
     * Localised report labels handed in this fixed order to the print and mail drawers; index 0 is
     * the name label and index 10 the doctor label.
     */
    private String[] printLangRes = new String[11];
    private String sCannotCreateImageFile, sCannotCreateImage, sNoMailClient;
    private String sMailSubject, sMailText, sMailTitle;
    /**
     * Path of the last generated mail attachment, kept so onDestroy can delete the file.
     */
    private String sMailFile = "";

    private String msgPreparingSendMail;
    private ProgressDialog progressDialog;
    private PrintHelper btPrinter;

    private String[] leadNames;
    private static final int MsgBtPrinter = 3;
    private static final int MsgSendMail = 4;

    /**
     * Busy flag for mail: SendMail returns at once while it is set, and only the mail handler
     * clears it.
     */
    private boolean sendingmail = false;
    /**
     * Paper speed in mm/s and gain in mm/mV. Pinch gestures double or halve them within 12.5 to 50
     * and 5 to 20, and onDraw reads them to rescale the trace and the calibration pulse.
     */
    private float speed = 25f;
    private float gain = 10f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActExt.resourceConfig(getResources());
        super.onCreate(savedInstanceState);
        ((BridaLinApplication) getApplication()).addActivity(this);
        // Strings must be loaded before showEcg, because init reads msg1 to msg4 for the gender
        // and age units.
        loadResource();
        showEcg();

        // The dialog is shared by the print and mail flows. Tapping outside does not close it, so
        // only a result handler dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);

        //init print function
        btPrinter = new PrintHelper(this);
    }

    /** Lays out the screen for its Ecg. The local viewer (EcgViewActivity) shows a stored record instead. */
    protected void showEcg() {
        setContentView(R.layout.activity_report_view);
        setupToolbar();
        setTitle(R.string.activity_report_view_title);

        // The launching intent must carry the record under the key ecg.
        ecg = (Ecg) getIntent().getExtras().get("ecg");
        ecg.diagnosed = 2;
        // When data is null the samples are not in the record, and readData loads them from a temp
        // file keyed by the record id.
        if (ecg.data == null)
            readData();

        init();
    }

    protected void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Caches every user-visible string once, so the worker threads and handlers only read fields
     * instead of looking up resources.
     */
    void loadResource() {
        msg1 = getString(R.string.activity_report_view_msg1);
        msg2 = getString(R.string.activity_report_view_msg2);
        msg3 = getString(R.string.activity_report_view_msg3);
        msg4 = getString(R.string.activity_report_view_msg4);
        msg5 = getString(R.string.activity_report_view_msg5);
        msg6 = getString(R.string.activity_report_view_msg6);
        msg7 = getString(R.string.activity_report_view_msg7);
        msg8 = getString(R.string.activity_report_view_msg8);
        msg9 = getString(R.string.activity_report_view_msg9);
        msg10 = getString(R.string.activity_report_view_msg10);
        msg11 = getString(R.string.activity_report_view_msg11);
        msg12 = getString(R.string.activity_report_view_msg12);
        msg13 = getString(R.string.activity_report_view_msg13);
        msg14 = getString(R.string.activity_report_view_msg14);
        msg15 = getString(R.string.activity_report_view_msg15);
        msgPreparingSendMail = getString(R.string.activity_report_view_preparing_send_mail);

        printLangRes[0] = getString(R.string.report_name);
        printLangRes[1] = getString(R.string.report_gender);
        printLangRes[2] = getString(R.string.report_male);
        printLangRes[3] = getString(R.string.report_female);
        printLangRes[4] = getString(R.string.report_age);
        printLangRes[5] = getString(R.string.report_year);
        printLangRes[6] = getString(R.string.report_day);
        printLangRes[7] = getString(R.string.report_record_date);
        printLangRes[8] = getString(R.string.report_record_time);
        printLangRes[9] = getString(R.string.report_result);
        printLangRes[10] = getString(R.string.report_doctor);

        sCannotCreateImageFile = getString(R.string.activity_report_view_cannot_create_imagefile);
        sCannotCreateImage = getString(R.string.activity_report_view_cannot_create_image);
        sNoMailClient = getString(R.string.activity_report_view_no_mail_client);
        sMailTitle = getString(R.string.activity_report_view_mail_title);
        sMailSubject = getString(R.string.activity_report_view_mail_subject);
        sMailText = getString(R.string.activity_report_view_mail_text);
    }

    @Override
    protected void onDestroy() {
        // Closes the printer link and removes the attachment built by the last mail send, so the
        // temporary image or PDF does not outlive the screen.
        btPrinter.closePrinter();
        File mFile = new File(sMailFile);
        if (mFile.exists()) mFile.delete();
        super.onDestroy();
    }

    /**
     * Reads dataCount samples from the temp file and then deletes the file, so the samples exist
     * only in memory. With no temp file, ecg.data stays null.
     */
    private void readData() {
        //read from file
        String tmpDataFile = EcgDAL.getDataTempFile(this, ecg.id.toString());
        if (tmpDataFile != null) {
            ecg.data = EcgDAL.ReadData(tmpDataFile, ecg.dataCount, 0, false);
            new File(tmpDataFile).delete();
        }
    }

    /**
     * Fills the header views from the record, then sets up the lead layout and baselines before
     * initEcgView, whose layout listener relies on leadCount and pxPerBit.
     */
    private void init() {
        TextView tvPatientName = findViewById(R.id.reportViewActivityTextViewPatientName);
        TextView tvGender = findViewById(R.id.reportViewActivityTextViewGender);
        TextView tvAge = findViewById(R.id.reportViewActivityTextViewAge);
        TextView tvInNo = findViewById(R.id.reportViewActivityTextViewInpatientNo);
        TextView tvOutNo = findViewById(R.id.reportViewActivityTextViewOutpatientNo);
        TextView tvApplyNo = findViewById(R.id.reportViewActivityTextViewApplyNo);
        TextView tvApplyDept = findViewById(R.id.reportViewActivityTextViewApplyDept);
        TextView tvApplyDoctor = findViewById(R.id.reportViewActivityTextViewApplyDoctor);

        TextView tvDate = findViewById(R.id.reportViewActivityTextViewRecordDate);
        TextView tvTime = findViewById(R.id.reportViewActivityTextViewRecordTime);
        TextView tvDuration = findViewById(R.id.reportViewActivityTextViewSampleDuration);

        //original conclusion
        TextView tvResult = findViewById(R.id.reportViewActivityTextViewResult);
        TextView tvTitleResult = findViewById(R.id.reportViewActivityTextViewTitleResult);
        TextView tvBedNo = findViewById(R.id.reportViewActivityTextViewBedNo);

        tvPatientName.setText(getString(R.string.activity_report_view_tv_name) + " " + ecg.patientName);
        String sGender = "";
        // Gender 1 and 0 map to msg1 and msg2; any other value leaves the label empty.
        if (ecg.gender == 1) sGender = msg1;
        else if (ecg.gender == 0) sGender = msg2;
        tvGender.setText(getString(R.string.activity_report_view_tv_gender) + " " + sGender);
        sGender = "";
        // An age unit of y shows msg3 and every other unit shows msg4; ageUnit must not be null
        // here.
        if (ecg.ageUnit.equals("y")) sGender = msg3;
        else sGender = msg4;
        tvAge.setText(getString(R.string.activity_report_view_tv_age) + " " + String.valueOf(ecg.age) + " " + sGender);
        // Optional text fields that are null are shown as an empty value after their label.
        tvInNo.setText(getString(R.string.activity_report_view_tv_inpatient_no) + " " + (ecg.inPatientNo == null ? "" : ecg.inPatientNo));
        tvOutNo.setText(getString(R.string.activity_report_view_tv_outpatient_no) + " " + (ecg.outPatientNo == null ? "" : ecg.outPatientNo));
        tvApplyNo.setText(getString(R.string.activity_report_view_tv_apply_no) + " " + (ecg.applyNo == null ? "" : ecg.applyNo));
        tvApplyDept.setText(getString(R.string.activity_report_view_tv_apply_dept) + " " + (ecg.applyDept == null ? "" : ecg.applyDept));
        tvApplyDoctor.setText(getString(R.string.activity_report_view_tv_apply_doctor) + " " + (ecg.applyDoctor == null ? "" : ecg.applyDoctor));
        tvBedNo.setText(getString(R.string.activity_report_view_tv_bed_no) + " " + (ecg.bedNo == null ? "" : ecg.bedNo));

        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss", Locale.US);
        tvDate.setText(getString(R.string.activity_report_view_tv_record_date) + " " + sdfDate.format(ecg.recordDate));
        tvTime.setText(getString(R.string.activity_report_view_tv_record_time) + " " + sdfTime.format(ecg.recordDate));
        tvDuration.setText(getString(R.string.activity_report_view_tv_duration) + " " + String.valueOf(ecg.duration));

        // Strips the ms unit from RR and QT before computing QTcF. A result of 0 or below leaves
        // QTcF empty; otherwise it becomes the number with ms appended.
        int QTcF = EcgEdit.QTcF(ecgParamString2Int(ecg.RR, "ms"), ecgParamString2Int(ecg.QT, "ms"));
        if (QTcF > 0)
            ecg.QTcF = String.valueOf(QTcF) + "ms";
        else
            ecg.QTcF = "";

        // The measurement line starts with the localised result label. %d requires heartRate to be
        // an integer type, while the other values are inserted as stored text, units included.
        StringBuilder sbResultParams = new StringBuilder(getString(R.string.activity_report_view_tv_result));
        String parmsResult = String.format("HR = %dbpm, RR = %s, QRS = %s, PR = %s, QT = %s, QTc = %s, QRSaxis = %s",
                ecg.heartRate, ecg.RR, ecg.QRS, ecg.PR, ecg.QT, ecg.QTc, ecg.QRSaxis);

        sbResultParams.append("  ").append(parmsResult);
        tvTitleResult.setText(sbResultParams.toString());

        tvResult.setText(ecg.result);

        // initBaseline calls initLead again itself. Both must finish before initEcgView, so the
        // first draw sees leadCount, leadNames, pxPerBit and the baselines.
        initLead();
        initBaseline(ecg);

        initEcgView();
    }

    /**
     * Chooses how many rows to draw and their labels from ecg.leadType. Unknown types fall back to
     * 12 standard leads, types 2 and 3 also draw 12, type 1 draws 9, type 4 draws 3, types 5 and 6
     * draw 15, and type 7 draws 18.
     */
    private void initLead() {
        // ---------------------------------------------------------------
        // The layout of different kinds of leads
        // ---------------------------------------------------------------
        leadCount = 12;
        // The label array chosen must hold at least leadCount names, because onDraw indexes it by
        // row.
        switch (ecg.leadType) {
            default:
                leadNames = DataRef.leadTypeStd;
                break;
            case 1:
                leadCount = 9;
                leadNames = DataRef.leadTypeBaby9;
                break;
            case 2:
                leadCount = 12;
                leadNames = DataRef.leadTypeBaby12;
                break;
            case 3:
                leadCount = 12;
                leadNames = DataRef.leadTypeRB;
                break;
            case 4:
                leadCount = 3;
                leadNames = DataRef.leadTypeFrank;
                break;
            case 5:
                leadCount = 15;
                leadNames = DataRef.LeadTypeR15;
                break;
            case 6:
                leadCount = 15;
                leadNames = DataRef.LeadTypeB15;
                break;
            case 7:
                leadCount = 18;
                leadNames = DataRef.LeadTypeRB18;
                break;
        }
    }

    /**
     * The frame has no size until it is laid out, so the view is created from the global layout
     * callback, once the real width and height are known.
     */
    protected void initEcgView() {
        final FrameLayout layoutEcg = findViewById(R.id.ecgViewActivityFrameLayoutEcg);
        ViewTreeObserver vto = layoutEcg.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!measured) {
                    int height = layoutEcg.getHeight();
                    int width = layoutEcg.getWidth();
                    canvasWidth = width;
                    canvasHeight = height;

                    // Horizontal scroll limit: the width of all displayed points plus a 60 dp
                    // margin, minus the view width. onDraw recomputes it and clamps it at 0.
                    orgXMax = (int) ((ecg.dataCount / 2) * pxPerBit - canvasWidth + DensityUtil.dip2px(ReportViewActivity.this, 60));
                    // Vertical scroll limit from a content height of leadCount times 20 mm plus 10
                    // mm. For 12 leads that is 250 mm, or 1500 dp, minus the view height, and
                    // never below 0.
                    orgYMax = DensityUtil.dip2px(ReportViewActivity.this, ((leadCount * 20) + 10) * dpPerMm) - canvasHeight;
                    if (orgYMax < 0)
                        orgYMax = 0;

                    Log.i("ecg", "orgYMax:" + orgYMax);

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);

                    // canvasHeight must be set before this constructor runs, because EcgView
                    // copies it into yMax there.
                    EcgView ecgView = new EcgView(ReportViewActivity.this, leadNames, ecg.duration);
                    ecgView.setLayoutParams(params);
                    layoutEcg.addView(ecgView);
                    measured = true;
                }
            }
        });
    }

    /**
     * Turns a measurement string into an int by removing the given unit and all spaces, so 800 ms
     * becomes 800. An empty or null string gives 0, and text that is still not a number throws
     * NumberFormatException.
     */
    protected int ecgParamString2Int(String param, String strRemove) {
        if (TextUtils.isEmpty(param))
            return 0;

        return Integer.valueOf(param.replace(strRemove, "").replace(" ", ""));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_report_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow just closes the screen. The print and mail items start background work that
        // reports back through the progress dialog and toasts.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.reportViewMenuPrint) {
            doPrint();
            return true;
        }

        if (id == R.id.reportViewMenuMail) {
            SendMail();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Computes the horizontal scale and the row baselines. initLead runs first so the arrays are
     * sized for the current leadCount.
     */
    protected void initBaseline(Ecg ecg) {
        initLead();

        // speed times 6 dp covers one second, and each second holds sampleRate/2 displayed points.
        // At 25 mm/s and 500 samples/s, 150 dp spread over 250 points gives 0.6 dp per point,
        // converted to px.
        pxPerBit = DensityUtil.dip2pxF(this, speed * dpPerMm) / (ecg.sampleRate / 2);
        baselineY = new float[leadCount];
        baselineYLeadName = new float[leadCount];

        for (int i = 0; i < leadCount; i++) {
            // Rows start 93 dp down and sit 126 dp apart: row 0 at 93 dp, row 1 at 219 dp, row 11
            // at 1479 dp.
            baselineY[i] = DensityUtil.dip2pxF(this, 93 + i * 42 * 3);
            baselineYLeadName[i] = baselineY[i];
        }

        // For leadType 2 the traces of channels 6 to 9 move between rows: channel 6 is drawn on
        // row 8, channel 8 on row 9 and channel 9 on row 6, while channels 7, 10 and 11 stay.
        // Labels use baselineYLeadName, which is not swapped, so each row's label stays in place.
        if (ecg.leadType == 2) {
            float yV7 = baselineY[8];
            float yV8 = baselineY[7];
            float yV9 = baselineY[9];

            float yV1 = baselineY[6];
            float yV2 = baselineY[10];
            float yV3 = baselineY[11];

            baselineY[6] = yV7;
            baselineY[7] = yV8;
            baselineY[8] = yV9;
            baselineY[9] = yV1;
            baselineY[10] = yV2;
            baselineY[11] = yV3;
        }
    }

    // ---------------------------------------------------------------
    // Init ECG Lines (Real Time)
    // ---------------------------------------------------------------
    ArrayList<float[]> initPtsRT(Ecg ecg, int startPt, int dataCount) {
        // Builds, per lead, the line segments for dataCount displayed points starting at raw
        // sample startPt. Each displayed point consumes two raw samples, so every lead must hold
        // at least startPt plus 2 times dataCount samples.
        short[][] data = ecg.data;
        ArrayList<float[]> ptsArray = new ArrayList<float[]>();

        int uV;

        for (int lead = 0; lead < leadCount; lead++) {
            float x = DensityUtil.dip2pxF(this, 10 * 3);
            // Each trace begins 30 dp in, right after the calibration pulse, and its first segment
            // starts at the zero line. pts holds four floats per segment (x0, y0, x1, y1), the
            // layout Canvas.drawLines expects.
            float y = baselineY[lead];

            // 2 points per data
            float[] pts = new float[dataCount * 2 * 2];

            int ptIndex = startPt;  // index in the data
            for (int pt = 0; pt < dataCount; pt++) {
                float x1 = x + pxPerBit;
                // Of each raw pair, the sample with the larger magnitude is kept, so a peak on
                // either sample of the pair still shows after halving.
                if (Math.abs(data[lead][ptIndex + 1]) > Math.abs(data[lead][ptIndex]))
                    uV = data[lead][ptIndex + 1] * 6;
                else
                    uV = data[lead][ptIndex] * 6;
                ptIndex += 2;
                // Raw value times 6 times uVpb / 1000 times gain gives the height in dp. A value
                // whose sample times uVpb is 1000 therefore rises gain times 6 dp, which is 60 dp
                // at 10 mm/mV, the same height as the 1 mV pulse.
                float y1 = baselineY[lead] - DensityUtil.dip2pxF(this, (float) (uV * ecg.uVpb / 1000.0 * gain));

                pts[pt * 4] = x;
                pts[pt * 4 + 1] = y;
                pts[pt * 4 + 2] = x1;
                pts[pt * 4 + 3] = y1;

                x = x1;
                y = y1;
            }

            ptsArray.add(pts);
        }

        return ptsArray;
    }

    /**
     * Uses vhcloudFilters as is when it is not empty. Otherwise it joins the five local filter
     * settings as HP, LP, AC, BL and EM entries separated by semicolons.
     */
    String buildFilterText(Ecg ecg) {
        if (TextUtils.isEmpty(ecg.vhcloudFilters)) {
            String filter = "HP:" + ecg.highpassFilter;
            filter += "; LP:" + ecg.lowpassFilter;
            filter += "; AC:" + ecg.notchFilter;
            filter += "; BL:" + ecg.baselineFilter;
            filter += "; EM:" + ecg.smoothFilter;
            return filter;
        } else {
            return ecg.vhcloudFilters;
        }
    }

    // Builds the signature URL from the server address and the last entry of the signature list
    public String getVhcloudSignaturePath(String server, String signature) {
        StringBuffer path = new StringBuffer();
        String sServer = server.toLowerCase();
        if (!sServer.startsWith("http://") && !sServer.startsWith("https://")) {
            path.append("http://");
        }
        path.append(sServer);
        if (!sServer.endsWith("/")) {
            path.append("/");
        }
        // split drops trailing empty strings, so a signature made only of semicolons yields no
        // entries and an empty path is returned.
        String[] signatures = signature.split(";");
        int length = signatures.length;
        if (length < 1) {
            return "";
        }
        return path.append(signatures[length - 1]).toString();
    }

    /**
     * Reads the grid and server settings, resolves the doctor's signature path and hands a
     * configured drawer to the printer helper. Its return value becomes the result code shown by
     * the print handler.
     */
    public int print() {
        SharedPreferences config = getSharedPreferences(Config.SharedPreferencesName, Activity.MODE_PRIVATE);
        boolean bGridPrint = config.getBoolean(Config.GridPrint, true);
        String sDrName = ecg.approved_by;
        String sServer = config.getString(Config.Server, "");
        String drSignaturePath = getVhcloudSignaturePath(sServer, ecg.signature);
        ReportPrintDraw rpa = new ReportPrintDraw(printLangRes, bGridPrint);
        rpa.setDrName(sDrName);
        rpa.setDrSignature(drSignaturePath);
        return btPrinter.Printing(rpa, ecg);
    }

    @Override
    protected void checkSuccess() {
        doPrint();
    }

    /**
     * Starts a print thread only when checkState passes and no printer is connected yet; otherwise
     * it returns without feedback.
     */
    protected void doPrint() {
        if (!checkState()) return;
        if (btPrinter.isPrinterConnected()) return;
        progressDialog.setMessage(msg15);
        progressDialog.show();
        Toast.makeText(getApplicationContext(), msg9, Toast.LENGTH_SHORT).show();

        new BTprinterThread().start();
    }

    /**
     * The flag is set before the thread starts, so a second tap while a mail is being prepared is
     * ignored until the handler clears it.
     */
    protected void SendMail() {
        if (sendingmail) return;
        sendingmail = true;
        progressDialog.setMessage(msgPreparingSendMail);
        progressDialog.show();

        new SendMailThread().start();
    }

    /**
     * Runs on the mail thread. Returns -2 when the attachment cannot be written, 0 once the
     * chooser has been started, and -3 when starting it throws.
     */
    private int doSendMail() {
        SharedPreferences config = getSharedPreferences(Config.SharedPreferencesName, Activity.MODE_PRIVATE);

        String sDrName = ecg.approved_by;
        String sZipProteger = config.getString(Config.MailProteger, "");
        String sServer = config.getString(Config.Server, "");
        String drSignaturePath = getVhcloudSignaturePath(sServer, ecg.signature);
        /************************CC*TO*********************************/
        String mailTo = config.getString(Config.MailTo, null);
        String mailCC = config.getString(Config.MailCC, null);
        /**************************************************************/

        int nMailFile = config.getInt(Config.MailFile, 0);
        // MailFile 0 renders a bitmap and stores it with saveBmp, and any other value builds a
        // PDF. Both drawers get the same doctor, signature and ZipProteger settings.
        if (nMailFile == 0) {
            ReportMailDraw rma = new ReportMailDraw(printLangRes);
            rma.setContext(this);
            rma.setDrName(sDrName);
            rma.setDrSignature(drSignaturePath);
            rma.setZipProteger(sZipProteger);

            Bitmap bmp = rma.createBmp(ecg, 0);
            String savedFile = rma.saveBmp(bmp);
            if (TextUtils.isEmpty(savedFile)) return -2;
            // The path is kept in sMailFile both for the attachment below and for deletion in
            // onDestroy.
            sMailFile = savedFile;
        } else {
            ReportMailPdf rma = new ReportMailPdf(printLangRes);
            rma.setContext(this);
            rma.setDrName(sDrName);
            rma.setDrSignature(drSignaturePath);
            rma.setZipProteger(sZipProteger);

            String savedFile = rma.createPdf(ecg, 0);
            if (TextUtils.isEmpty(savedFile)) return -2;
            sMailFile = savedFile;
        }

        // Recipient lists in settings are semicolon separated and become array extras; when unset
        // they are left out.
        Intent email = new Intent(android.content.Intent.ACTION_SEND);
        //Add the recipients, to cc, bcc, or any other otherfunction that takes a String.
        if (!TextUtils.isEmpty(mailTo))
            email.putExtra(android.content.Intent.EXTRA_EMAIL, mailTo.split(";"));

        if (!TextUtils.isEmpty(mailCC))
            email.putExtra(android.content.Intent.EXTRA_CC, mailCC.split(";"));

        email.putExtra(android.content.Intent.EXTRA_SUBJECT, sMailSubject);
        email.putExtra(android.content.Intent.EXTRA_TEXT, sMailText + ":" + ecg.patientName);

        if (Build.VERSION.SDK_INT >= 24) {
            // 判断是否为7.0以上版本
            Uri fileUri = FileProvider.getUriForFile(this, "com.bridalin.aecg.sampler.app.fileprovider", new File(sMailFile));
            email.putExtra(android.content.Intent.EXTRA_STREAM, fileUri);
        } else {
            email.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + sMailFile));
        }

        // The MIME type follows the file extension, with a generic binary type for anything else.
        if (sMailFile.endsWith(".png")) email.setType("image/*");
        else if (sMailFile.endsWith(".pdf")) email.setType("application/pdf");
        else if (sMailFile.endsWith(".zip")) email.setType("application/x-zip-compressed");
        else email.setType("application/octet-stream");
        //This will fail if you have no mail client
        try {
            // The chooser lets the user pick any app that accepts ACTION_SEND. If starting it
            // throws, the error is logged and shown and -3 is returned.
            startActivity(Intent.createChooser(email, sMailTitle));
            Log.i("Finished sending email...", "");
            return 0;
        } catch (Exception e) {
            VHLog.error(e);
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
        }
        return -3;
    }

    //print thread
    class BTprinterThread extends Thread {
        Context context = getApplicationContext();

        public Handler handler;

        public void run() {
            super.run();
            // The no-argument Handler below binds to the current thread's looper, so the looper
            // must be prepared first, and the handler runs on this worker thread.
            Looper.prepare();
            handler = new Handler() {
                public void handleMessage(Message msg) {
                    if (msg.what == MsgBtPrinter) {
                        // Codes 1 and 2 leave the dialog open. Code 0 and every negative or
                        // unlisted code close it and show a matching message, with unlisted codes
                        // falling through to msg13.
                        switch (msg.arg1) {
                            case 0:
                                progressDialog.dismiss();
                                Toast.makeText(context, msg14, Toast.LENGTH_SHORT).show();
                                break;
                            case 1:
                            case 2:
                                break;
                            case -2:
                                progressDialog.dismiss();
                                Toast.makeText(context, msg7, Toast.LENGTH_SHORT).show();
                                break;
                            case -3:
                                progressDialog.dismiss();
                                Toast.makeText(context, msg8, Toast.LENGTH_SHORT).show();
                                break;
                            case -4:
                                progressDialog.dismiss();
                                Toast.makeText(context, msg10, Toast.LENGTH_SHORT).show();
                                break;
                            case -5:
                                progressDialog.dismiss();
                                Toast.makeText(context, msg11, Toast.LENGTH_SHORT).show();
                                break;
                            case -6:
                                progressDialog.dismiss();
                                Toast.makeText(context, msg12, Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                progressDialog.dismiss();
                                Toast.makeText(context, msg13, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                    super.handleMessage(msg);
                }
            };

            // The connect result is queued first, but it is only handled once the looper runs at
            // the end of run, after the print attempt.
            int rv = btPrinter.connectPrinter();

            Message msg = Message.obtain();
            msg.what = MsgBtPrinter;
            msg.arg1 = rv;
            handler.sendMessage(msg);

            boolean bPrinterConnected = false;
            // Polls the connection once a second for up to ten seconds. If the link never comes
            // up, the result is -5 and print is not called.
            for (int i = 0; i < 10; i++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (btPrinter.isPrinterConnected()) {
                    bPrinterConnected = true;
                    break;
                }
            }
            rv = bPrinterConnected ? print() : -5;

            msg = Message.obtain();
            msg.what = MsgBtPrinter;
            msg.arg1 = rv;
            handler.sendMessage(msg);

            // The loop ends once both results are handled, and the thread with it.
            Looper.myLooper().quitSafely();
            Looper.loop();
        }
    }

    //mail thread
    class SendMailThread extends Thread {
        Context context = getApplicationContext();

        public Handler handler;

        public void run() {
            super.run();
            Looper.prepare();
            handler = new Handler() {
                public void handleMessage(Message msg) {
                    // Clears the busy flag so another send can start. Every result closes the
                    // dialog, and -1 and -2 show an error toast.
                    if (msg.what == MsgSendMail) {
                        sendingmail = false;
                        progressDialog.dismiss();
                        int result = msg.arg1;
                        if (result == -1)
                            Toast.makeText(context, sCannotCreateImage, Toast.LENGTH_SHORT).show();
                        else if (result == -2)
                            Toast.makeText(context, sCannotCreateImageFile, Toast.LENGTH_SHORT).show();
                    }
                    super.handleMessage(msg);
                }
            };

            // The handler shows its own toasts only for -1 and -2. For -3 doSendMail has already
            // shown a toast, and 0 shows none.
            int rv = doSendMail();

            Message msg = Message.obtain();
            msg.what = MsgSendMail;
            msg.arg1 = rv;
            handler.sendMessage(msg);
            // quitSafely before loop lets the queued result be handled first, then ends the loop
            // and the thread.
            Looper.myLooper().quitSafely();
            Looper.loop();
        }

    }

    /**
     * Draws the paper grid, the scale and filter text, each visible row's label and 1 mV pulse, a
     * seconds axis, and the traces for the points that fit across the view. Dragging scrolls both
     * ways, and a two-finger pinch changes speed or gain by one step when a finger lifts.
     */
    class EcgView extends View {
        Paint wavePaint = new Paint();
        Paint textPaint = new Paint();
        String[] leadNames;

        /**
         * It counts displayed points, so raw sample startPtNo times 2 is the first one drawn.
         */
        int startPtNo = 0;  // start point on ptsArray for display
        /**
         * Horizontal scroll offset in px, 0 at the start and down to -orgXMax. It is not applied
         * as a translation but turned into startPtNo.
         */
        int orgX = 0;

        /**
         * Vertical scroll offset in px, from 0 down to -orgYMax, applied as a canvas translation
         * in onDraw.
         */
        int orgY = 0;
        int scrWidth = 0;

        Paint gridPaint5mm = new Paint();
        Paint gridPaint1mm = new Paint();

        private static final int FINGER_NONE = 0;
        private static final int FINGER_DRAG = 1;
        private static final int FINGER_ZOOM = 2;
        /**
         * DRAG from the first finger down, ZOOM once a second finger lands with a non-zero spread,
         * NONE after any finger lifts.
         */
        private int modeFinger = FINGER_NONE;

        /**
         * Finger spreads along x and y when the second finger lands and at the latest move; their
         * differences decide the zoom step.
         */
        private float oriDeltaX;
        private float oriDeltaY;
        private float newDeltaX;
        private float newDeltaY;

        private float touchStartX, touchCurrX;
        private float touchStartY, touchCurrY;

        float yMin;    //leads below this value not show
        float yMax;    //leads aboove this value not show

        public EcgView(Context context, String[] leadNames, int duration) {
            super(context);

            wavePaint.setAntiAlias(true);
            wavePaint.setColor(Color.BLACK);
            wavePaint.setStrokeWidth(2.5f);

            textPaint.setAntiAlias(true);
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(24);

            gridPaint5mm.setARGB(255, 240, 143, 143);
            gridPaint5mm.setStrokeWidth(1);

            gridPaint1mm.setARGB(255, 255, 223, 224);
            gridPaint1mm.setStrokeWidth(1);

            // Visible band in content coordinates. Before any drag it runs from 0 to the view
            // height, and rows whose baseline lies outside it are skipped.
            yMin = 0;
            yMax = canvasHeight;

            this.leadNames = leadNames;

            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            // Display width in px, used to place the filter text 500 px left of the screen's right
            // edge.
            scrWidth = wm.getDefaultDisplay().getWidth();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Recomputed on each draw because a pinch may have changed speed; the scroll limit
            // follows the new scale.
            pxPerBit = DensityUtil.dip2pxF(getContext(), speed * dpPerMm) / (ecg.sampleRate / 2);
            orgXMax = (int) ((ecg.dataCount / 2) * pxPerBit - canvasWidth + DensityUtil.dip2px(ReportViewActivity.this, 60));
            // A trace narrower than the view does not scroll.
            if (orgXMax < 0)
                orgXMax = 0;
            // Points that fit across the view, cut to the points left after startPtNo. For
            // example, 1080 px at 1.8 px per point fits 600 points. With 5000 samples (2500
            // points) and startPtNo 2000, only 500 remain, so 500 are drawn.
            int ldCount = (int) (canvasWidth / pxPerBit);
            if (startPtNo + ldCount > ecg.dataCount / 2) {    // 如果超出边界
                ldCount = ecg.dataCount / 2 - startPtNo;
                if (ldCount < 0)
                    ldCount = 0;
            }

            drawBackground(canvas);
            // Grid and bottom text are drawn before any translation, so they stay fixed while the
            // traces scroll.
            canvas.drawText(String.format("%dmm/mV %.1fmm/s", (int) gain, speed), 30, canvasHeight - 23, textPaint);
            canvas.drawText(buildFilterText(ecg), scrWidth - 500, canvasHeight - 23, textPaint);

            // Labels and pulses are drawn with the vertical scroll applied, inside a save and
            // restore.
            canvas.save();
            canvas.translate(0, orgY);
            for (int i = 0; i < leadCount; i++) {
                // A row is drawn only if its zero line lies strictly inside the visible band; a
                // row at the edge is skipped whole.
                if (baselineY[i] >= yMax || baselineY[i] <= yMin) continue;

                // Lead Name
                float x = DensityUtil.dip2px(ReportViewActivity.this, 24);
                float y = baselineYLeadName[i] - DensityUtil.dip2px(ReportViewActivity.this, 8 * dpPerMm);
                canvas.drawText(leadNames[i], x, y, textPaint);

                // 1mV line
                float[] pts = new float[]{0, baselineYLeadName[i], DensityUtil.dip2px(ReportViewActivity.this, 9), baselineYLeadName[i],
                        DensityUtil.dip2px(ReportViewActivity.this, 9), baselineYLeadName[i], DensityUtil.dip2px(ReportViewActivity.this, 9), baselineYLeadName[i] - DensityUtil.dip2px(ReportViewActivity.this, gain * dpPerMm),
                        DensityUtil.dip2px(ReportViewActivity.this, 9), baselineYLeadName[i] - DensityUtil.dip2px(ReportViewActivity.this, gain * dpPerMm), DensityUtil.dip2px(ReportViewActivity.this, 21), baselineYLeadName[i] - DensityUtil.dip2px(ReportViewActivity.this, gain * dpPerMm),
                        DensityUtil.dip2px(ReportViewActivity.this, 21), baselineYLeadName[i] - DensityUtil.dip2px(ReportViewActivity.this, gain * dpPerMm), DensityUtil.dip2px(ReportViewActivity.this, 21), baselineYLeadName[i],
                        DensityUtil.dip2px(ReportViewActivity.this, 21), baselineYLeadName[i], DensityUtil.dip2px(ReportViewActivity.this, 30), baselineYLeadName[i]};
                // The pulse runs flat to 9 dp, rises gain times 6 dp (1 mV at the current gain),
                // runs on to 21 dp, drops back and continues to 30 dp, where the trace begins.
                canvas.drawLines(pts, wavePaint);
            }
            // The translation ends here. The time axis and traces below get their own translate by
            // orgY, which is not restored, so they scroll vertically.
            canvas.restore();

            // Time axis
            canvas.translate(0, orgY);
            float xAxis = DensityUtil.dip2pxF(getContext(), 10 * 3);
            for (int i = 0; i < ldCount * 2; i++)   // 必须考虑已经向右移的数据点数
            {
                // pt counts raw samples from the start of the record, so a label appears whenever
                // a whole second is reached, and x moves pxPerBit/2 per raw sample. At 500
                // samples/s and startPtNo 0, 1s is drawn at i = 499.
                int pt = startPtNo * 2 + i + 1;
                if (pt % ecg.sampleRate == 0) {
                    float y = 20f;
                    canvas.drawText(String.valueOf(pt / ecg.sampleRate) + "s", xAxis + i * pxPerBit / 2, y, textPaint);
                }
            }

            // The segments are rebuilt on every draw for just the visible points, starting at raw
            // sample startPtNo times 2.
            ArrayList<float[]> ptsArray = initPtsRT(ecg, startPtNo * 2, ldCount);
            for (int i = 0; i < leadCount; i++) {
                if (baselineY[i] >= yMax || baselineY[i] <= yMin) continue;
                // Each segment takes four floats, so ldCount times 4 values draw all visible
                // segments of the row.
                canvas.drawLines(ptsArray.get(i), 0, ldCount * 4, wavePaint);
            }
        }

        /**
         * Draws a line every millimetre (6 dp) across the whole view, counting how many whole
         * millimetres fit in each direction; the grid does not scroll.
         */
        private void drawBackground(Canvas canvas) {
            int nw = (int) (canvasWidth / DensityUtil.dip2pxF(ReportViewActivity.this, dpPerMm));
            int nh = (int) (canvasHeight / DensityUtil.dip2pxF(ReportViewActivity.this, dpPerMm));
            for (int i = 0; i < nw; i++) {
                float width = DensityUtil.dip2px(ReportViewActivity.this, i * dpPerMm);
                // Every fifth line uses the darker paint, marking 5 mm squares.
                if (i % 5 != 0)
                    canvas.drawLine(width, 0, width, canvasHeight, gridPaint1mm);
                else
                    canvas.drawLine(width, 0, width, canvasHeight, gridPaint5mm);
            }
            for (int i = 0; i < nh; i++) {
                float height = DensityUtil.dip2px(ReportViewActivity.this, i * dpPerMm);
                if (i % 5 != 0) canvas.drawLine(0, height, canvasWidth, height, gridPaint1mm);
                else canvas.drawLine(0, height, canvasWidth, height, gridPaint5mm);
            }
        }

        /**
         * Handles one-finger drags and two-finger pinches. The pinch result is applied only when a
         * finger lifts, not while fingers move.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float nowX = event.getX();
            float nowY = event.getY();
            int action = event.getAction();
            int actionCode = action & MotionEvent.ACTION_MASK;
            if (actionCode == MotionEvent.ACTION_DOWN) {
                touchStartX = nowX;
                touchStartY = nowY;
                modeFinger = FINGER_DRAG;
            } else if (actionCode == MotionEvent.ACTION_UP ||
                    actionCode == MotionEvent.ACTION_POINTER_UP) {
                // Compares how much the spread changed along x and y. Equal changes scale both
                // only if both grew or both shrank. Otherwise, if either grew, the larger growth
                // doubles speed for x or gain for y, and if neither grew, the larger shrink halves
                // the matching one. For example, if the x spread grows 100 px and the y spread 20
                // px, speed goes from 25 to 50.
                if (modeFinger == FINGER_ZOOM) {
                    float deltaX = newDeltaX - oriDeltaX;
                    float deltaY = newDeltaY - oriDeltaY;

                    if (deltaX == deltaY) { // change x, y simultaneously
                        if (deltaX > 0 && deltaY > 0) {
                            speed *= 2;
                            gain *= 2;
                        } else if (deltaX < 0 && deltaY < 0) {
                            speed /= 2;
                            gain /= 2;
                        }
                    } else if (deltaX > 0 || deltaY > 0) {
                        if (deltaX > deltaY) {  // x first
                            speed *= 2;
                        } else {
                            gain *= 2;
                        }
                    } else {
                        if (Math.abs(deltaX) > Math.abs(deltaY)) {
                            speed /= 2;
                        } else {
                            gain /= 2;
                        }
                    }

                    // Clamps keep speed within 12.5 to 50 mm/s and gain within 5 to 20 mm/mV, so
                    // one pinch moves either value by at most one doubling or halving.
                    if (speed > 50) speed = 50;
                    if (gain > 20) gain = 20;
                    if (speed < 12.5f) speed = 12.5f;
                    if (gain < 5) gain = 5;

                    invalidate();
                }
                modeFinger = FINGER_NONE;
            } else if (actionCode == MotionEvent.ACTION_POINTER_DOWN) {
                // Only pointers 0 and 1 are measured; a second finger landing on the same spot as
                // the first does not start a zoom.
                oriDeltaX = Math.abs(event.getX(0) - event.getX(1));
                oriDeltaY = Math.abs(event.getY(0) - event.getY(1));
                if (oriDeltaX > 0 || oriDeltaY > 0) {
                    modeFinger = FINGER_ZOOM;
                }
            } else if (actionCode == MotionEvent.ACTION_MOVE) {
                if (modeFinger == FINGER_DRAG) {
                    touchCurrX = nowX;
                    float movedDeltaX = touchCurrX - touchStartX;
                    touchStartX = touchCurrX;
                    // A horizontal drag moves orgX by the finger's change since the last event and
                    // clamps it to -orgXMax..0. Dragging left makes it negative and reveals later
                    // data.
                    orgX += movedDeltaX;
                    if (orgX > 0)
                        orgX = 0;
                    else if (orgX < -orgXMax)
                        orgX = -orgXMax;
                    // The offset is turned into points: orgX of -300 px at 1.5 px per point gives
                    // startPtNo 200.
                    startPtNo = (int) (Math.abs(orgX) / pxPerBit);

                    touchCurrY = nowY;
                    float movedDeltaY = touchCurrY - touchStartY;
                    touchStartY = touchCurrY;
                    // A vertical drag works the same way but is clamped to -orgYMax..0.
                    orgY += movedDeltaY;
                    if (orgY > 0)
                        orgY = 0;
                    else if (orgY < -orgYMax)
                        orgY = -orgYMax;
                    // The visible band follows the scroll: with orgY at -500 it covers content y
                    // from 500 to 500 plus the view height.
                    yMin = -orgY;
                    yMax = yMin + canvasHeight;

                    Log.i("ecg", "orgY:" + orgY);
                    invalidate();
                } else if (modeFinger == FINGER_ZOOM) {
                    // While zooming, only the latest spread is recorded; the step is chosen when a
                    // finger lifts.
                    newDeltaX = Math.abs(event.getX(0) - event.getX(1));
                    newDeltaY = Math.abs(event.getY(0) - event.getY(1));
                }
            }
            return true; // 处理了触摸信息，消息不再传递
        }
    }
}
