/*
 * Runs one sampling session. onCreate reads the settings and waits for layout, then checkSuccess
 * creates and connects the device. onDataRecived takes each received batch, picks the record's
 * channels, filters them, feeds the lead views and, while recording, appends frames to a temp
 * file. When duration × sampleRate frames are stored, save runs on a new thread: it fills and
 * stores the record, may run automatic interpretation, then offers what to do next. The UI
 * handlers and onDataRecived share views, filters, tempFile, recording and leadType, and each
 * access holds lock.
 */
package com.bridalin.aecg.sampler.app.sample;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bridalin.aecg.sampler.app.BridaLinApplication;
import com.bridalin.aecg.sampler.app.R;
import com.bridalin.aecg.sampler.app.btbase.BaseBluetoothActivity;
import com.bridalin.aecg.sampler.app.ecgview.EcgUploader;
import com.bridalin.aecg.sampler.app.ecgview.EcgViewActivity;
import com.bridalin.aecg.sampler.app.study.RegStudyActivity;
import com.bridalin.aecg.sampler.bll.EcgBLL;
import com.bridalin.aecg.sampler.common.Config;
import com.bridalin.aecg.sampler.common.DataRef;
import com.bridalin.aecg.sampler.common.VHLog;
import com.bridalin.aecg.sampler.device.DemoDevice;
import com.bridalin.aecg.sampler.device.DeviceStatus;
import com.bridalin.aecg.sampler.device.IDevice;
import com.bridalin.aecg.sampler.device.IDeviceListener;
import com.bridalin.aecg.sampler.device.VHDevice12;
import com.bridalin.aecg.sampler.device.VHDevice18;
import com.bridalin.aecg.sampler.device.VHDeviceSerial;
import com.bridalin.aecg.sampler.model.Ecg;
import com.bridalin.ecgdiag.HspecgDiag;
import com.bridalin.hspecgdiag.vhECGlead;
import com.bridalin.hspecgdiag.vhECGparm;
import com.bridalin.hspecgfilters.NotchBaselineFilter;
import com.bridalin.hspecgotherfilters.BasicFilters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * The sampling screen: connects the device chosen in the settings, shows the filtered ECG live,
 * records the set duration for the registered patient and saves it into the patient's record.
 */
public class SampleActivity extends BaseBluetoothActivity implements IDeviceListener {

    /**
     * Request code for the patient registration screen, checked in onActivityResult.
     */
    private static final int REQ_REGISTER = 1;

    /** Channels of the device frame that make up a record of each lead type (DataRef.ecgType). */
    static final int[][] CHANNELS = {
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11},
            {0, 1, 2, 3, 4, 5, 6, 8, 10},
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11},
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11},
            {0, 1, 2},
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14},
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 15, 16, 17},
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17}};

    private SharedPreferences sharedPreferences;
    private int deviceType;
    private int leadType;
    private int duration;
    private Ecg ecg;

    private IDevice device;
    private PerformFilters performFilters;
    private EcgSurface ecgSurface;
    private EcgSampleView[] views;
    /**
     * Guards views, performFilters, tempFile, recording and leadType between the UI handlers and
     * onDataRecived, which hands its screen updates to runOnUiThread.
     */
    private final Object lock = new Object();
    private SampleTempFile tempFile;
    /**
     * True from startRecording until the target frame count is reached or stopRecording discards
     * the data.
     */
    private boolean recording;
    /**
     * The last positive heart rate from the filters; a batch that yields 0 or less leaves it
     * unchanged.
     */
    private int heartRate;

    private LinearLayout layoutCanvas;
    private TextView textViewPatientName;
    private TextView textViewHeartRate;
    private TextView textViewDuration;
    private TextView textViewDeviceStatus;
    private ImageView imageViewDeviceStatus;
    private ImageView batteryView;
    private CheckBox checkBoxRecord;
    private Button buttonStop;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((BridaLinApplication) getApplication()).addActivity(this);
        setContentView(R.layout.activity_sample);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        layoutCanvas = findViewById(R.id.sampleActivityLayoutCanvas);
        textViewPatientName = findViewById(R.id.sampleActivityTextViewPatientName);
        textViewHeartRate = findViewById(R.id.sampleActivityTextViewHeartRate);
        textViewDuration = findViewById(R.id.sampleActivityTextViewDuration);
        textViewDeviceStatus = findViewById(R.id.sampleActivityTextViewDeviceStatus);
        imageViewDeviceStatus = findViewById(R.id.sampleActivityImageViewDeviceStatus);
        batteryView = findViewById(R.id.sampleActivityBatteryView);
        checkBoxRecord = findViewById(R.id.sampleActivityCheckBoxRecord);
        buttonStop = findViewById(R.id.sampleActivityButtonStop);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.activity_sample_saving));
        progressDialog.setCancelable(false);

        sharedPreferences = getSharedPreferences(Config.SharedPreferencesName, MODE_PRIVATE);
        // Defaults are the demo device, 12-lead type and the first duration choice; duration is in
        // seconds, because the recording target is duration × sampleRate frames.
        deviceType = sharedPreferences.getInt(Config.DeviceType, DataRef.ecgDevice.demo);
        leadType = sharedPreferences.getInt(Config.LeadType, DataRef.ecgType.lead12);
        duration = sharedPreferences.getInt(Config.SampleDuration, DataRef.sampleDurationValue[0]);
        ((TextView) findViewById(R.id.sampleActivityTextViewDurationMax)).setText(String.valueOf(duration));
        findViewById(R.id.sampleActivityTextViewDemo)
                .setVisibility(deviceType == DataRef.ecgDevice.demo ? View.VISIBLE : View.GONE);

        // "Record again" from the ECG library leaves the record's id here.
        String queueId = sharedPreferences.getString(Config.QueueId, null);
        if (!TextUtils.isEmpty(queueId)) {
            // The id is removed before the record is loaded, so the next opening of this screen
            // does not load it again.
            sharedPreferences.edit().remove(Config.QueueId).commit();
            ecg = new EcgBLL(this).getById(UUID.fromString(queueId), 0, false);
        }
        // Recording stays disabled until a patient record is present.
        showPatient();

        // The checkbox is the only switch for recording, so any setChecked(false) elsewhere runs
        // stopRecording, which discards data not yet saved.
        checkBoxRecord.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (isChecked) startRecording();
                else stopRecording();
            }
        });
        // the views are sized from the canvas, so the device starts once it is laid out
        layoutCanvas.post(new Runnable() {
            @Override
            public void run() {
                startDevice();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The device chosen in the settings; for Bluetooth the first paired ECG unit, null if none. */
    private IDevice createDevice() {
        // Any setting other than serial or Bluetooth falls back to the demo device.
        if (deviceType == DataRef.ecgDevice.serial) return new VHDeviceSerial(leadType);
        if (deviceType != DataRef.ecgDevice.bluetooth) return new DemoDevice(leadType);
        // The first bonded device, in the adapter's order, whose name starts with either prefix is
        // used; the 18 prefix is tested before the 12 prefix and unnamed devices are skipped.
        for (BluetoothDevice d : ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter().getBondedDevices()) {
            String name = d.getName();
            if (name == null) continue;
            if (name.startsWith(IDevice.VHDEVICE18)) return new VHDevice18(d.getAddress(), leadType);
            if (name.startsWith(IDevice.VHDEVICE12)) return new VHDevice12(d.getAddress(), leadType);
        }
        // checkSuccess shows a message and creates nothing when this returns null.
        return null;
    }

    /** Bluetooth goes through the permission and adapter checks first. */
    private void startDevice() {
        // Serial and demo devices go straight to checkSuccess; Bluetooth goes there only when
        // checkState from BaseBluetoothActivity returns true.
        if (deviceType != DataRef.ecgDevice.bluetooth || checkState()) checkSuccess();
    }

    @Override
    protected void checkSuccess() {
        // A second call does not replace a device that already exists.
        if (device != null) return;
        device = createDevice();
        if (device == null) {
            Toast.makeText(this, R.string.activity_sample_msg4, Toast.LENGTH_LONG).show();
            return;
        }
        // The surface helper must exist before loadViews asks it for the views.
        ecgSurface = new EcgSurface(this, 25f, 10f);
        loadViews();
        // The pacemaker flag comes from the record's extPaceMaker being "1" and is set before
        // connecting.
        device.setPacemaker(ecg != null && "1".equals(ecg.extPaceMaker));
        // The listener is set before powerOn and connect, so status changes from connecting reach
        // this activity.
        device.setIDeviceListener(this);
        device.powerOn();
        device.connect();
    }

    /** Builds the lead views and the filters for the current lead type. */
    private void loadViews() {
        synchronized (lock) {
            layoutCanvas.removeAllViews();
            // Views are sized from the laid-out canvas, which is why startDevice waits for layout;
            // device.uVpb sets their vertical scale.
            views = ecgSurface.loadEcgSurface(leadType, layoutCanvas, layoutCanvas.getWidth(),
                    layoutCanvas.getHeight(), device.uVpb);
            // The old filter state is destroyed before it is replaced; the new one is sized to
            // this lead type's channel count, for example 9 for type 1.
            if (performFilters != null) performFilters.destroy();
            performFilters = new PerformFilters(sharedPreferences, device.sampleRate, CHANNELS[leadType].length);
            performFilters.setNotchBaselineFilter(new NotchBaselineFilter());
            performFilters.setBasicFilters(new BasicFilters());
            // Both filter objects must be set before initFilters.
            performFilters.initFilters();
        }
    }

    private void showPatient() {
        textViewPatientName.setText(ecg == null ? getString(R.string.activity_sample_tv_reg) : ecg.patientName);
        checkBoxRecord.setEnabled(ecg != null);
        // taken by the device at its next start
        if (device != null && ecg != null) device.setPacemaker("1".equals(ecg.extPaceMaker));
    }

    public void layoutRegister_onClick(View view) {
        // The patient cannot change while a recording is running.
        if (!recording) startActivityForResult(new Intent(this, RegStudyActivity.class), REQ_REGISTER);
    }

    /** Stops or restarts the device's stream; stopping ends a recording unsaved. */
    public void buttonStop_onClick(View view) {
        if (device == null) return;
        if (device.isSampling) {
            // Unchecking first ends any recording, so its partial data is deleted before the
            // stream stops.
            checkBoxRecord.setChecked(false);
            device.stop();
            buttonStop.setText(R.string.activity_sample_tv_start);
        } else {
            device.start();
            buttonStop.setText(R.string.activity_sample_tv_stop);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_REGISTER && resultCode == RESULT_OK && data != null) {
            // The returned record replaces the current one, along with its pacemaker flag.
            ecg = (Ecg) data.getSerializableExtra("ecg");
            showPatient();
        }
    }

    private void startRecording() {
        if (ecg == null) {
            // Without a patient, the check is undone; the resulting stopRecording does nothing,
            // because recording is still false.
            checkBoxRecord.setChecked(false);
            return;
        }
        synchronized (lock) {
            tempFile = new SampleTempFile(this);
            // The file is opened for output before recording turns true, and both steps hold lock,
            // so onDataRecived never writes to a file that is not open.
            tempFile.forOutput();
            recording = true;
        }
    }

    /** Ends a recording before its duration: nothing is saved. */
    private void stopRecording() {
        synchronized (lock) {
            if (recording) {
                recording = false;
                // The partial recording is thrown away.
                tempFile.deleteFile();
            }
        }
    }

    @Override
    public void onDataRecived() {
        synchronized (lock) {
            // Filters are null until checkSuccess has built them, and again after onDestroy, so a
            // batch that arrives then is ignored.
            if (performFilters == null) return;
            ArrayList<short[]> received = device.getRecivedBuffer();
            int[] channels = CHANNELS[leadType];
            ArrayList<short[]> frames = new ArrayList<>(received.size());
            for (short[] f : received) {
                short[] frame = new short[channels.length];
                // Picks this lead type's channels from each device frame, and a channel beyond the
                // frame's length reads 0; type 4 keeps channels 0 to 2.
                for (int i = 0; i < channels.length; i++) frame[i] = channels[i] < f.length ? f[channels[i]] : 0;
                frames.add(frame);
            }
            // The device's buffer is cleared after copying, so the same frames are not handled
            // twice.
            received.clear();
            // The return value counts as a heart rate only when it is positive.
            int hr = performFilters.filter(0, frames);
            if (hr > 0) heartRate = hr;

            // the views past the record's channels repeat lead II as the rhythm strip
            short[] lead = new short[frames.size()];
            for (int v = 0; v < views.length; v++) {
                // For example with 3 record channels and 4 views, view 3 is given column 1.
                int c = v < channels.length ? v : 1;
                for (int n = 0; n < lead.length; n++) lead[n] = frames.get(n)[c];
                views[v].addSamples(lead, lead.length);
            }
            if (recording) {
                // For example 10 s at 500 Hz is 5000 frames; frames in this batch past the target
                // are dropped.
                int target = duration * device.sampleRate;
                for (short[] frame : frames) if (tempFile.getSize() < target) tempFile.writeShort(frame);
                if (tempFile.getSize() >= target) {
                    recording = false;
                    tempFile.closeOutput();
                    // A local copy is handed to the save thread, because a new recording may
                    // replace the tempFile field.
                    final SampleTempFile recorded = tempFile;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.show();
                        }
                    });
                    new Thread() {
                        @Override
                        public void run() {
                            save(recorded);
                        }
                    }.start();
                }
            }
            // For example 2600 frames at 500 Hz show as 5 s; once the recording has ended this
            // shows 0.
            final int seconds = recording ? tempFile.getSize() / device.sampleRate : 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (heartRate > 0) textViewHeartRate.setText(String.valueOf(heartRate));
                    textViewDuration.setText(String.valueOf(seconds));
                }
            });
        }
    }

    /** Puts the recorded frames into the patient's record and stores it. */
    private void save(SampleTempFile recorded) {
        // Runs off the UI thread; the file holds frames interleaved by channel and is deleted once
        // it has been read.
        recorded.forInput();
        int chNum = recorded.getChnum();
        short[] samples = recorded.readShort(recorded.getSize());
        recorded.deleteFile();
        // Transposes the samples into one array per channel: with 3 channels, [a0,b0,c0,a1,…]
        // becomes data[0] = {a0,a1,…}.
        int count = samples.length / chNum;
        short[][] data = new short[chNum][count];
        for (int n = 0; n < count; n++)
            for (int c = 0; c < chNum; c++) data[c][n] = samples[n * chNum + c];

        ecg.data = data;
        ecg.dataCount = count;
        ecg.sampleRate = device.sampleRate;
        ecg.uVpb = device.uVpb;
        // Whole seconds, truncated; for example 5000 frames at 500 Hz is 10.
        ecg.duration = count / device.sampleRate;
        ecg.leadType = leadType;
        ecg.recordDate = new Date();
        ecg.heartRate = heartRate;
        ecg.device = DataRef.ecgDeviceType[deviceType];
        // Both the high-pass and the baseline fields take the first hpFilter value.
        ecg.highpassFilter = DataRef.hpFilter[0];
        ecg.baselineFilter = DataRef.hpFilter[0];
        ecg.notchFilter = DataRef.notchFilter[sharedPreferences.getInt(Config.NotchFilterIndex, 0)];
        ecg.lowpassFilter = DataRef.lpFilter[sharedPreferences.getInt(Config.LpFilterIndex, 0)];
        ecg.smoothFilter = sharedPreferences.getBoolean(Config.NoiseFilter, false) ? "ON" : "OFF";
        ecg.status = DataRef.ecgStatus.unuploaded;
        boolean saved;
        try {
            // A false result and an IOException both count as a failed save and lead to the error
            // message.
            saved = new EcgBLL(this).update(ecg);
        } catch (IOException e) {
            VHLog.error(e);
            saved = false;
        }
        // Interpretation runs only after a successful save, is on unless turned off, and runs on
        // this same thread while the progress dialog is still showing.
        if (saved && sharedPreferences.getBoolean(Config.AutoInterpretation, true)) interpret();
        final boolean ok = saved;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                // recording is already false, so this uncheck deletes nothing.
                checkBoxRecord.setChecked(false);
                if (ok) showSelectOp();
                else Toast.makeText(SampleActivity.this, R.string.activity_sample_msg5, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Automatic interpretation of the saved record: parameters, statements and mean beats. */
    private void interpret() {
        HspecgDiag diag = new HspecgDiag();
        // Gender 1 maps to M, 0 to F and any other value to U.
        diag.init(ecg.gender == 1 ? "M" : ecg.gender == 0 ? "F" : "U", this);
        // Only the first 10 seconds are analysed at most: a 30 s record at 500 Hz passes 5000
        // samples for each of its ecg.data.length channels.
        if (diag.autoProcess(ecg.data, (short) ecg.sampleRate, (short) Math.min(ecg.dataCount, 10 * ecg.sampleRate),
                ecg.data.length, ecg.uVpb, (byte) 0, (short) 0, (short) 0)) {
            vhECGparm p = diag.getCommonParam();
            ecg.heartRate = p.HR;
            // ms and mV as plain numbers, as the diagnosis editor stores them
            ecg.RR = p.HR > 0 ? String.valueOf(60000 / p.HR) : null;
            ecg.PR = String.valueOf(p.PR);
            ecg.QRS = String.valueOf(p.QRS);
            ecg.QT = String.valueOf(p.QT);
            ecg.QTc = String.valueOf(p.QTC);
            ecg.QTd = String.valueOf(p.QTdis);
            ecg.Paxis = String.valueOf(p.axisP);
            ecg.QRSaxis = String.valueOf(p.axisQRS);
            ecg.Taxis = String.valueOf(p.axisT);
            // Amplitudes go from µV to mV, so 1500 becomes 1.5.
            ecg.RV5 = String.valueOf(p.uvRV5 / 1000f);
            ecg.SV1 = String.valueOf(p.uvSV1 / 1000f);
            ecg.RV1 = String.valueOf(p.uvRV1 / 1000f);
            ecg.SV5 = String.valueOf(p.uvSV5 / 1000f);
            Short[] codes = diag.getRcodes();
            // No codes store an empty string rather than null.
            ecg.autoResult = codes == null ? "" : diag.getCodesString(codes);
            ecg.diagnosed = 0;
            ecg.templen = diag.getTemplLength();
            ecg.templ = diag.getAllTemplData();
            ecg.OnOff = p.OnOff;
            vhECGlead[] leads = diag.getLEADParam();
            ecg.OnOffs = new short[leads.length][];
            // One onset/offset array is stored for each lead the analysis returns.
            for (int i = 0; i < leads.length; i++) ecg.OnOffs[i] = leads[i].OnOff;
            EcgBLL bll = new EcgBLL(this);
            bll.updateParams(ecg);
            try {
                // A failure to store the templates is only logged; the parameters stored just
                // before stay.
                bll.updateTempl(ecg);
            } catch (IOException e) {
                VHLog.error(e);
            }
        }
        // The analyser is destroyed whether or not the analysis succeeded.
        diag.destroy();
    }

    /** What next, once a recording is saved. */
    private void showSelectOp() {
        View layout = getLayoutInflater().inflate(R.layout.layout_select_op, null);
        // The dialog cannot be cancelled, so one of its choices has to be taken.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.layout_select_op_tv_title).setView(layout).setCancelable(false).create();
        layout.findViewById(R.id.layoutSelectOpTextViewComplete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        layout.findViewById(R.id.layoutSelectOpTextViewResample).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The next recording goes into the same record, so stale results are cleared
                // before the check starts it.
                clearResults();
                checkBoxRecord.setChecked(true);
            }
        });
        layout.findViewById(R.id.layoutSelectOpTextViewExtraFrank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                recordExtra(DataRef.ecgType.leadXYZ);
            }
        });
        layout.findViewById(R.id.layoutSelectOpTextViewExtraRBLead).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                recordExtra(DataRef.ecgType.leadRB);
            }
        });
        // the dialog stays for the choice after the review
        layout.findViewById(R.id.layoutSelectOpTextViewReview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SampleActivity.this, EcgViewActivity.class).putExtra("id", ecg.id));
            }
        });
        layout.findViewById(R.id.layoutSelectOpTextViewUpload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Uploading closes the dialog but leaves this screen open.
                EcgUploader.start(SampleActivity.this, ecg.id, false, null);
            }
        });
        dialog.show();
    }

    /** What the last recording's interpretation gave does not hold for the next one. */
    private void clearResults() {
        // Resets the interpretation fields so they cannot be stored with new data.
        ecg.heartRate = 0;
        ecg.result = null;
        ecg.autoResult = null;
        ecg.templen = 0;
        ecg.templ = null;
        ecg.OnOff = null;
        ecg.OnOffs = null;
    }

    /** Records another ECG of the given lead type for the same patient, as a record of its own. */
    private void recordExtra(int type) {
        // A new id and empty data make insert store a separate record that keeps the same patient
        // fields.
        ecg.id = UUID.randomUUID();
        ecg.data = null;
        ecg.dataCount = 0;
        ecg.status = DataRef.ecgStatus.undone;
        clearResults();
        try {
            new EcgBLL(this).insert(ecg);
        } catch (IOException e) {
            // A failed insert stops here, before the lead type changes.
            Toast.makeText(this, R.string.activity_sample_msg5, Toast.LENGTH_SHORT).show();
            return;
        }
        synchronized (lock) {
            // leadType, the device type and the views change together under lock, so no batch sees
            // the new CHANNELS row with the old views or filters; loadViews takes lock again,
            // which is allowed because synchronized locks are reentrant.
            leadType = type;
            device.setEcgType(type);
            loadViews();
        }
        checkBoxRecord.setChecked(true);
    }

    @Override
    public void onDataError() {
    }

    @Override
    public void onConnectionStatusChanged(final int status) {
        if (status == DeviceStatus.Connected) {
            // the device's reader is ready only some time after it reports the connection
            new Thread() {
                @Override
                public void run() {
                    // Queries up to 10 times at 300 ms intervals, about 3 s, and stops early once
                    // the device reports sampling.
                    for (int i = 0; i < 10 && !device.isSampling; i++) {
                        device.delay(300);
                        device.query();
                    }
                }
            }.start();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int text, icon;
                if (status == DeviceStatus.Connected) {
                    text = R.string.activity_sample_msg2;
                    icon = deviceType == DataRef.ecgDevice.demo ? R.mipmap.connected_demo
                            : deviceType == DataRef.ecgDevice.serial ? R.mipmap.connected_serial : R.mipmap.connected;
                } else if (status == DeviceStatus.Connectting) {
                    text = R.string.activity_sample_msg1;
                    icon = deviceType == DataRef.ecgDevice.demo ? R.mipmap.connecting_demo
                            : deviceType == DataRef.ecgDevice.serial ? R.mipmap.connecting_serial : R.mipmap.connecting;
                } else {
                    text = R.string.activity_sample_msg3;
                    icon = deviceType == DataRef.ecgDevice.demo ? R.mipmap.disconnected_demo
                            : deviceType == DataRef.ecgDevice.serial ? R.mipmap.disconnected_serial : R.mipmap.disconnected;
                }
                textViewDeviceStatus.setText(text);
                imageViewDeviceStatus.setImageResource(icon);
            }
        });
    }

    @Override
    public void onReceiveSampleRateInfo(int sampleRate) {
    }

    @Override
    public void OnBatteryVoltageChanged(final int voltage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 75 and above shows full, 40 to 74 normal, 15 to 39 low and below 15 empty; 50
                // shows normal.
                batteryView.setImageResource(voltage >= 75 ? R.mipmap.battery_full : voltage >= 40 ? R.mipmap.battery_normal
                        : voltage >= 15 ? R.mipmap.battery_low : R.mipmap.battery_empty);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An unfinished recording is discarded, not saved.
        stopRecording();
        if (device == null) return;
        device.stop();
        synchronized (lock) {
            // Nulling the filters under lock makes any later onDataRecived return at once.
            performFilters.destroy();
            performFilters = null;
        }
        // stopping, then closing the link takes a while
        final IDevice d = device;
        new Thread() {
            @Override
            public void run() {
                // Uses the captured device reference on its own thread, so the activity can finish
                // without waiting for it.
                d.destroy();
                d.powerOff();
            }
        }.start();
    }
}
