/*
 * Lists ECG records fetched through EcgBLL and opens the one the user taps in ReportViewActivity.
 * Each network call runs on its own thread: DownloadListThread fetches the record list and
 * DownloadDataThread fetches one record's lead samples. Both report back to asyncHandler with a
 * message code, and the handler updates the views on the main thread. The shared progress dialog
 * is shown when a download starts and dismissed by the handler. The field ecg ties a tapped row to
 * the samples that arrive for it later.
 */
package com.bridalin.aecg.sampler.app.cloud;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.bridalin.aecg.sampler.app.BaseActivity;
import com.bridalin.aecg.sampler.app.R;
import com.bridalin.aecg.sampler.app.BridaLinApplication;
import com.bridalin.aecg.sampler.bll.EcgBLL;
import com.bridalin.aecg.sampler.common.DataRef;
import com.bridalin.aecg.sampler.common.VHLog;
import com.bridalin.aecg.sampler.dal.EcgDAL;
import com.bridalin.aecg.sampler.model.Ecg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Searches run by keyword or by a date range, picked with the two radio buttons. The dates are
 * edited through lazily built date picker dialogs.
 */
public class ReportListActivity extends BaseActivity implements AdapterView.OnItemClickListener{
    /**
     * Holds the list download that is running, so loadData can refuse to start a second one
     * alongside it.
     */
    private DownloadListThread downThread;
    private ProgressDialog progressDialog;
    private DatePickerDialog dateDialogStartDate;
    private DatePickerDialog dateDialogEndDate;
    private EditText editTextStartDate, editTextEndDate;
    private EditText editTextWord;
    private RadioButton radioWord, radioDate;
    private ListView listViewEcg;

    private EcgBLL ecgBLL = new EcgBLL(this);
    private List<Ecg> ecgList;
    /**
     * The search range is kept in these calendars; the date dialogs change them and every list
     * download reads them. The start is moved back two days in onCreate.
     */
    private Calendar startCalendar = Calendar.getInstance();
    private Calendar endCalendar = Calendar.getInstance();
    /**
     * The record whose samples are being downloaded, or were last opened; it is replaced on each
     * row tap.
     */
    private Ecg ecg;
    private String msg1;
    private String msg3;
    private String msg4;
    private String msg5;
    private String msg6;
    private String msg7;
    private String msg_not_found;
    private String unknown;
    private String msg2;

    private static final int MSG_DOWNLIST_SUCCESS = 1;      // 下载列表成功
    private static final int MSG_DOWNLIST_FAILED = 2;       // 下载列表失败
    private static final int MSG_DOWNDATA_SUCCESS = 3;      // 下载数据成功
    private static final int MSG_DOWNDATA_FAILED = 4;       // 下载数据失败

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        ((BridaLinApplication)(getApplication())).addActivity(this);
        setContentView(R.layout.activity_report_list);
        setupToolbar();
        setTitle(R.string.activity_report_list_title);
        loadResource();
        editTextStartDate = findViewById(R.id.activityReportListEditTextStartDate);
        editTextEndDate = findViewById(R.id.activityReportListEditTextEndDate);
        editTextWord = findViewById(R.id.activityReportListEditTextWord);
        radioWord = findViewById(R.id.activityReportListRadioWord);
        radioDate = findViewById(R.id.activityReportListRadioDate);
        // Keyword search is the default mode, which matches the option 0 used by the first load
        // below.
        radioWord.setChecked(true);
        listViewEcg = findViewById(R.id.activityReportListView);
        listViewEcg.setOnItemClickListener(this);
        // The one dialog is shared by list and sample downloads; touching outside it does not
        // cancel it, so it stays up until the handler dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg1);
        progressDialog.setCanceledOnTouchOutside(false);
        // Example: opened on the 10th, the start calendar becomes the 8th and the end stays the
        // 10th.
        startCalendar.add(Calendar.DATE, -2);
        // MONTH is zero-based, so 1 is added; the text reads year-month-day with no zero padding,
        // for example 2-digit months only from October.
        editTextStartDate.setText(startCalendar.get(Calendar.YEAR)+"-"+(startCalendar.get(Calendar.MONTH)+1)+"-"+startCalendar.get(Calendar.DATE));
        editTextEndDate.setText(endCalendar.get(Calendar.YEAR)+"-"+(endCalendar.get(Calendar.MONTH)+1)+"-"+endCalendar.get(Calendar.DATE));
        // The first load is a keyword search with an empty word over the default dates.
        loadData(0,"",startCalendar,endCalendar);
        progressDialog.show();
    }

    /**
     * The strings are read once here so that the handler and the worker threads can use them
     * without touching resources again.
     */
    void loadResource(){
        msg1 = getString(R.string.activity_report_list_msg1);
        msg3 = getString(R.string.activity_report_list_msg3);
        msg4 = getString(R.string.activity_report_list_msg4);
        msg5 = getString(R.string.activity_report_list_msg5);
        msg6 = getString(R.string.activity_report_list_msg6);
        msg7 = getString(R.string.activity_report_list_msg7);
        msg_not_found = getString(R.string.not_found);
        unknown = getString(R.string.activity_report_list_unknown);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog may still be showing if a download is pending, so it is dismissed to avoid
        // leaking its window.
        progressDialog.dismiss();

        //删除临时文件
        DataRef.deleteTempFilesN(this);
    }

    /**
     * The handler is built while the activity is constructed on the main thread, so it is bound to
     * that looper and its cases may touch views.
     */
    Handler asyncHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            SimpleAdapter listItemAdapter;
            switch (msg.what){
                case MSG_DOWNLIST_SUCCESS:
                    progressDialog.dismiss();
                    // The list replaces the previous one wholesale, and row positions from
                    // onItemClick index into it.
                    ecgList = (List<Ecg>)(msg.obj);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    List<Map<String, Object>> data = new ArrayList<>();
                    for(Ecg ecg: ecgList){
                        Map<String, Object> map = new HashMap<>();
                        map.put("icon", R.mipmap.uploaded);
                        map.put("name", ecg.patientName);
                        String age = String.valueOf(ecg.age);
                        // An age unit of "d" gets the msg4 suffix; every other unit gets the msg3
                        // suffix.
                        map.put("age", "d".equals(ecg.ageUnit) ? age + msg4 : age + msg3);
                        // Gender 1 keeps msg5, 0 gets msg6, and any other value shows an empty
                        // string.
                        String gender = msg5;
                        if (ecg.gender == 0)
                            gender = msg6;
                        else if (ecg.gender != 1) {
                            gender = "";
                        }
                        map.put("gender", gender);
                        map.put("recordDate", sdf.format(ecg.recordDate));
                        map.put("result", ecg.result);
                        data.add(map);
                    }
                    // The six keys pair in order with the six view ids of item_report_list, so
                    // adding a column means adding to both arrays at the same index.
                    listItemAdapter = new SimpleAdapter(ReportListActivity.this, data, R.layout.item_report_list,
                            new String[]{"icon", "name", "gender", "age", "recordDate", "result"},
                            new int[]{R.id.reportListItemImageView, R.id.reportListItemTextViewName,
                                    R.id.reportListItemTextViewGender, R.id.reportListItemTextViewAge,
                                    R.id.reportListItemTextViewRecordDate, R.id.reportListItemTextViewResult});
                    listViewEcg.setAdapter(listItemAdapter);
                    // An empty result still sets an empty adapter, clearing old rows, and then
                    // tells the user nothing was found.
                    if(ecgList == null || ecgList.size() < 1)
                        Toast.makeText(ReportListActivity.this, msg_not_found, Toast.LENGTH_LONG).show();
                    break;
                case MSG_DOWNLIST_FAILED:
                    progressDialog.dismiss();
                    Toast.makeText(ReportListActivity.this,"error:"+msg.obj, Toast.LENGTH_LONG).show();
                    break;
                case MSG_DOWNDATA_SUCCESS:
                    // The samples of a download the user left for another row are dropped.
                    if (msg.arg1 != ecg.serverId) break;
                    // Only the matching download closes the dialog, so it stays up while a later
                    // tapped record is still loading.
                    progressDialog.dismiss();

                    //存储导联数据
                    ecg.data = (short[][])msg.obj;
                    // All leads are taken to have as many samples as the first; data is a
                    // lead-by-sample array.
                    ecg.dataCount = ecg.data[0].length;
                    // The threshold is thirty seconds of samples: at a sample rate of 500 it is
                    // 15000, so a 10-second record of 5000 samples travels inside the Intent.
                    if (ecg.dataCount > ecg.sampleRate * 30){  //超过30秒数据进行临时存储
                        // The temp file is named from the local record id, which onDestroy later
                        // cleans up.
                        String tempFile = EcgDAL.getDataTempFile(ReportListActivity.this,ecg.id.toString());
                        if (tempFile != null) {
                            // The samples are dropped from the record only when the write
                            // succeeds; otherwise they still go in the Intent.
                            if(EcgDAL.writeData(tempFile,ecg.data,ecg.dataCount))
                                ecg.data = null;    //数据已存入临时文件，不随Intent传送
                        }
                    }
                    //跳转到报告页面
                    try {
                        Intent intent = new Intent(ReportListActivity.this, ReportViewActivity.class);
                        intent.putExtra("ecg", ecg);
                        startActivity(intent);
                    } catch (Exception ex) {
                        Toast.makeText(ReportListActivity.this, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                    break;
                // The failure text carries msg7 plus the reason built by DownloadDataThread.
                case MSG_DOWNDATA_FAILED:
                    progressDialog.dismiss();
                    Toast.makeText(ReportListActivity.this,msg.obj.toString(), Toast.LENGTH_LONG).show();

                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The dialog is built once and reused, so reopening it shows the last picked date. Its first
     * date is two days back, matching the text set in onCreate.
     */
    public void editTextStartDate_onClick(View v) {
        if(dateDialogStartDate == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -2);
            dateDialogStartDate = new DatePickerDialog(this,new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    editTextStartDate.setText(year + "-" + (month + 1) + "-" + dayOfMonth);
                    // Only the date fields are changed; the time of day from when the calendar was
                    // created is kept.
                    startCalendar.set(year,month,dayOfMonth);
                }
            },calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE));
        }
        dateDialogStartDate.show();
    }

    /**
     * Built once like the start dialog, opening on today's date; a pick updates both the text and
     * endCalendar.
     */
    public void editTextEndDate_onClick(View v){
        if(dateDialogEndDate == null) {
            Calendar calendar = Calendar.getInstance();
            dateDialogEndDate = new DatePickerDialog(this,new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    editTextEndDate.setText(year + "-" + (month + 1) + "-" + dayOfMonth);
                    endCalendar.set(year,month,dayOfMonth);
                }
            },calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE));
        }
        dateDialogEndDate.show();
    }

    /**
     * Reads the radio choice at click time; a date search passes a null word.
     */
    public void buttonSearch_onClick(View v){
        int option = 0;
        String word = null;
        if(radioWord.isChecked()) {
            option = 0;                     //0:按关键字搜索， 1:按日期搜索
            word = editTextWord.getText().toString();
        }else {
            option = 1;
        }
        //读取列表
        progressDialog.show();
        // The dialog is shown even when loadData starts nothing because a list download is still
        // running; that earlier download's reply closes it.
        loadData(option,word ,startCalendar,endCalendar);
    }

    /**
     * A new thread starts only if none exists or the last one has finished. Both modes read the
     * activity's own start and end calendars.
     */
    void loadData(int option, String word,Calendar dateStart,Calendar dateEnd){
        if(downThread == null || !downThread.isAlive()) {
            downThread = new DownloadListThread(option,word ,startCalendar,endCalendar);
            downThread.start();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The download handler attaches its samples to this field, and only those of the
        // download whose server id this record has.
        ecg = ecgList.get(position);
        int serverId = ecg.serverId;
        // Twelve leads is the count for any lead type not listed below. Example: type 4 gives 3
        // leads, type 5 or 6 gives 15, and type 7 gives 18.
        int leadCount=12;
        int leadType = ecg.leadType;
        switch (leadType){
            case 1:
                leadCount=9;
                break;
            case 4:
                leadCount=3;
                break;
            case 5:
            case 6:
                leadCount=15;
                break;
            case 7:
                leadCount=18;
                break;
        }

        // Each tap starts its own thread with no limit; older downloads run on, and the server-id
        // check in the handler drops their samples.
        DownloadDataThread downDataThread = new DownloadDataThread(serverId,leadCount);
        downDataThread.start();
        progressDialog.show();
    }



    //下载检测记录列表
    class DownloadListThread extends Thread{
        /**
         * Option 0 means keyword search, 1 means date search, as set in buttonSearch_onClick.
         */
        int option;
        String word;
        Calendar calendarStart;
        Calendar calendarEnd;

        public DownloadListThread(int option, String word,Calendar calendarStart,Calendar calendarEnd){
            this.option = option;
            this.word = word;
            this.calendarStart = calendarStart;
            this.calendarEnd = calendarEnd;
        }

        @Override
        public void run() {

            try {
                // Any exception from the download becomes a failure message whose text is the
                // exception's localized message.
                List<Ecg> ecgList = ecgBLL.downloadList(option,word,calendarStart,calendarEnd);
                Message msg = asyncHandler.obtainMessage();
                msg.what = MSG_DOWNLIST_SUCCESS;
                msg.obj = ecgList;
                asyncHandler.sendMessage(msg);
            } catch (Exception ex) {
                Message msg = asyncHandler.obtainMessage();
                msg.what = MSG_DOWNLIST_FAILED;
                msg.obj = ex.getLocalizedMessage();
                asyncHandler.sendMessage(msg);
                ex.printStackTrace();
                VHLog.Info(ex.getLocalizedMessage());
            }

        }
    }


    /**
     * Downloads one record's samples by server id and lead count, then posts them or a failure to
     * asyncHandler.
     */
    class DownloadDataThread extends Thread{
        int id;
        int leadCount;

        public DownloadDataThread(int id,int leadCount) {
            this.id = id;
            this.leadCount = leadCount;
        }

        @Override
        public void run() {

            try {
                // A null result is treated as a failure, not as an empty record.
                short[][] ecgData = ecgBLL.downloadEcgData(id,leadCount);
                if (ecgData != null) {
                    Message msg = asyncHandler.obtainMessage();
                    msg.what = MSG_DOWNDATA_SUCCESS;
                    // The id travels in arg1 so the handler can match the reply to the record that
                    // is still selected.
                    msg.arg1 = id;
                    msg.obj = ecgData;
                    asyncHandler.sendMessage(msg);
                }else {
                    Message msg = asyncHandler.obtainMessage();
                    msg.what = MSG_DOWNDATA_FAILED;
                    msg.obj = msg7+"data=null";
                    asyncHandler.sendMessage(msg);
                }
            } catch (Exception ex) {
                VHLog.Info(ex.getLocalizedMessage());
                // Exceptions are logged twice, as info and as an error, before the failure message
                // is sent; failure replies carry no id.
                Message msg = asyncHandler.obtainMessage();
                msg.what = MSG_DOWNDATA_FAILED;
                msg.obj = msg7+ex.getLocalizedMessage();
                VHLog.error(ex);
                asyncHandler.sendMessage(msg);
            }

        }
    }
}
