/*
 * Shows the locally stored ECG records in a paged list, filtered by upload status and an optional
 * search text, and lets the user open, edit, delete, upload or re-acquire them. The status radio
 * buttons, the search box, the paging buttons and the delete paths all set the shared fields
 * status, queryStr and pageIndex. They then call loadPageInfo to recompute pageCount and loadData
 * to fetch one page from EcgBLL into a fresh adapter whose checkedList holds the row selections.
 * Uploads run on a background thread, either through EcgBLL.uploadEcg or over FTP depending on a
 * stored preference, and report running counts to asyncHandler, which updates one shared dialog
 * and reloads the page when done. Row positions and checkedList indexes point straight into
 * ecgList, so it must always be the list the adapter was built from.
 */
package com.bridalin.aecg.sampler.app.ecgview;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.bridalin.aecg.sampler.app.BaseActivity;
import com.bridalin.aecg.sampler.app.ConfirmDeleteDialogFragment;
import com.bridalin.aecg.sampler.app.R;
import com.bridalin.aecg.sampler.app.ftp.FTP;
import com.bridalin.aecg.sampler.app.ftp.FTPstatus;
import com.bridalin.aecg.sampler.app.study.EditActivity;
import com.bridalin.aecg.sampler.bll.EcgBLL;
import com.bridalin.aecg.sampler.common.Config;
import com.bridalin.aecg.sampler.common.DataRef;
import com.bridalin.aecg.sampler.model.Ecg;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for the status radio buttons, row taps and the delete confirmation
 * fragment, so all list state stays in this one object.
 */
public class EcgLibActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemClickListener, ConfirmDeleteDialogFragment.ConfirmDeleteListener {
    private static final String TAG = "EcgLibActivity";

    /**
     * Shows "pageIndex/pageCount"; every path that changes either value rewrites this text itself.
     */
    private TextView textViewPage;
    private ListView listViewEcg;
    /**
     * Rebuilt on every loadData call, so any checkbox selections are dropped whenever the page
     * reloads.
     */
    private EcgLibItemAdapter adapter;
    private RadioButton radioUnuploaded;
    private RadioButton radioUploaded;
    private RadioButton radioAll;
    private EcgBLL ecgBLL;
    /**
     * Built once in initAlertDialog and reused for upload progress, final counts, FTP connect
     * failure and the notice that uploading is unavailable.
     */
    private AlertDialog alertDialogUpload;

    /**
     * loadPageInfo and the search handler both keep this at 1 or more, even when no record
     * matches.
     */
    private int pageCount = 1;
    /**
     * One-based page number passed straight to EcgBLL.getPagedList.
     */
    private int pageIndex = 1;
    private int pageSize = 50; // 一页多少行
    private int status = 0; // 0:不限状态
    private String queryStr = null; // 查询条件
    /**
     * Set from the list size before a thread starts and read by asyncHandler to build the
     * "uploaded N of M" style text.
     */
    private int uploadCount = 0;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why enableUploadMenu checks it first.
     */
    private MenuItem uploadMenu = null;
    /**
     * Read from preferences in onCreate; chooses FtpUploadEcgThread over UploadEcgThread in
     * uploadEcg(list).
     */
    private boolean isFtpServer;

    private String msg1;
    private String msg2;
    private String msg3;
    private String msg4;
    private String msg5;
    private String msg6;
    private String msg7;
    private String msg8;
    private String msg9;
    private String msg10;
    private String msg11;
    private String msg12;
    private String msg13;
    private String msg14;
    private String msg15;
    private String msg16;
    private String msg17;
    private String msg18;
    private String msg19;
    private String msg20;
    private String msg21;
    private String msgSelOnlyOne;
    private String strMenuItemEcgAgain;
    private String msgNotunuploaded;
    private String msgFmtSkipUpload;
    private String username;
    private String server;
    private String msgFtpConnectFail;
    private String password;

    private static final int MsgUploadProcess = 1; // 上传心电，统计上传信息
    private static final int MsgUploadComplete = 2; // 上传心电完毕，刷新列表
    private static final int ReqEditEcg = 1; // 请求编辑心电
    private static final int ReqViewEcg = 2; // 请求查看心电

    private SearchView searchView;
    /**
     * The records of the current page; index i matches adapter row i and adapter.checkedList[i].
     */
    private List<Ecg> ecgList;

    private String unknown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Strings must be cached before the radio button is checked below, because that triggers a
        // list load whose adapter takes msg18 to msg21.
        setContentView(R.layout.activity_ecg_lib);
        setupToolbar();
        loadResource();
        setTitle(R.string.activity_ecg_lib_title);

        // The views and ecgBLL must exist before radioUnuploaded is checked, since that check
        // fires onCheckedChanged, which queries the data layer and writes to textViewPage.
        ecgBLL = new EcgBLL(this);
        listViewEcg = findViewById(R.id.ecgLibActivityListView);
        listViewEcg.setOnItemClickListener(this);

        this.textViewPage = this.findViewById(R.id.ecgLibActivityTextViewPageIndex);
        radioUnuploaded = findViewById(R.id.ecgLibActivityRadioUnupload);
        radioUploaded = findViewById(R.id.ecgLibActivityRadioUpload);
        radioAll = findViewById(R.id.ecgLibActivityRadioAll);
        radioUploaded.setOnCheckedChangeListener(this);
        radioUnuploaded.setOnCheckedChangeListener(this);
        radioAll.setOnCheckedChangeListener(this);
        registerForContextMenu(listViewEcg);

        // When this changes the check state, onCheckedChanged loads the first page of unuploaded
        // records; the list is therefore filled before the stored credentials are read, which the
        // load does not need.
        radioUnuploaded.setChecked(true);
        // username, server and password come from the app preferences; an empty username hides the
        // upload menu and blocks every upload path.
        SharedPreferences pref = getSharedPreferences(Config.SharedPreferencesName, Activity.MODE_PRIVATE);
        username = pref.getString(Config.Username, null);
        server = pref.getString(Config.Server, null);
        isFtpServer = pref.getBoolean(Config.IsFtpServer, false);
        password = pref.getString(Config.FtpPassword, null);

        // Must follow reading server, because the dialog title is fixed from server at build time.
        initAlertDialog();
    }

    /**
     * Caches every user-facing string in fields so the handler and the threads' messages can use
     * them without further resource lookups.
     */
    void loadResource() {
        msg1 = getString(R.string.activity_ecg_lib_msg1);
        msg2 = getString(R.string.activity_ecg_lib_msg2);
        msg3 = getString(R.string.activity_ecg_lib_msg3);
        msg4 = getString(R.string.activity_ecg_lib_msg4);
        msg5 = getString(R.string.activity_ecg_lib_msg5);
        msg6 = getString(R.string.activity_ecg_lib_msg6);
        msg7 = getString(R.string.activity_ecg_lib_msg7);
        msg8 = getString(R.string.activity_ecg_lib_msg8);
        msg9 = getString(R.string.activity_ecg_lib_msg9);
        msg10 = getString(R.string.activity_ecg_lib_msg10);
        msg11 = getString(R.string.activity_ecg_lib_msg11);
        msg12 = getString(R.string.activity_ecg_lib_msg12);
        msg13 = getString(R.string.activity_ecg_lib_msg13);
        msg14 = getString(R.string.activity_ecg_lib_msg14);
        msg15 = getString(R.string.activity_ecg_lib_msg15);
        msg16 = getString(R.string.activity_ecg_lib_msg16);
        msg17 = getString(R.string.activity_ecg_lib_msg17);
        msg18 = getString(R.string.activity_ecg_lib_msg18);
        msg19 = getString(R.string.activity_ecg_lib_msg19);
        unknown = getString(R.string.activity_ecg_lib_unknown);
        msg20 = getString(R.string.activity_ecg_lib_msg20);
        msg21 = getString(R.string.activity_ecg_lib_msg21);
        msgSelOnlyOne = getString(R.string.activity_ecg_lib_msg_sel_only_one);
        strMenuItemEcgAgain = getString(R.string.menu_ecg_lib_ecg_again);
        msgNotunuploaded = getString(R.string.activity_ecg_lib_msg_not_unuploaded);
        msgFmtSkipUpload = getString(R.string.activity_ecg_lib_msgfmt_skip_upload);
        msgFtpConnectFail = getString(R.string.ftp_connect_fail);

    }

    /**
     * Clears the temporary files left behind by this activity when it is destroyed.
     */
    protected void onDestroy() {
        super.onDestroy();

        // clear temporary files
        DataRef.deleteTempFilesN(this);
    };

    // 必须实现Handler类，并重载handleMessage 时间句柄，
    // 在handleMessage里实现与主线程的信息交流
    Handler asyncHandler = new Handler() {
        // 接收到信息后执行的动作
        public void handleMessage(Message msg) {
            String infoStr;
            // FTP progress codes also arrive here as what values, because the FTP listener below
            // forwards currentStep unchanged. Only 111 is shown (the thread then stops, so the
            // dialog can be closed); others, such as 120 and 121, match no case and leave the
            // dialog text as it is.
            switch (msg.what) {
                // Last message of an upload run. With uploadCount 3, two successes and one
                // failure, arg1 is 2 and arg2 is 1. OK is re-enabled so the dialog can be
                // dismissed, and the page is recounted and reloaded so records now marked uploaded
                // leave the unuploaded filter.
                case MsgUploadComplete:
                    infoStr = msg14 + uploadCount + msg15 + " " + msg.arg1 + msg16 + " " + msg.arg2;
                    alertDialogUpload.setMessage(infoStr);
                    alertDialogUpload.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);

                    loadPageInfo(queryStr, status);
                    loadData(queryStr, status, pageIndex, pageSize);
                    break;
                // Intermediate per-record message: only the running counts change, and OK stays
                // disabled.
                case MsgUploadProcess:
                    infoStr = msg17 + uploadCount + msg15 + " " + msg.arg1 + msg16 + " " + msg.arg2;
                    alertDialogUpload.setMessage(infoStr);
                    break;
                // Re-enabling OK here is what lets the user close the dialog, since no completion
                // message follows a failed connection.
                case FTPstatus.FTP_CONNECT_FAIL:
                    alertDialogUpload.setMessage(msgFtpConnectFail);
                    alertDialogUpload.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * A null listener on the positive button means pressing it just dismisses the dialog.
     */
    private void initAlertDialog() {
        // 上传的提示信息
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(msg1 + ": " + server);
        // uploadCount is still 0 here; the message is replaced once progress messages arrive.
        builder.setMessage(msg2 + uploadCount);
        builder.setPositiveButton(msg3, null);
        alertDialogUpload = builder.create();
    }

    /**
     * Fetches one page and builds a new adapter over it, so ecgList and the adapter rows stay
     * aligned and all selections are reset.
     */
    private void loadData(String query, int status, int pageIndex, int pageSize) {
        ecgList = ecgBLL.getPagedList(query, status, pageIndex, pageSize);
        adapter = new EcgLibItemAdapter(this, ecgList, msg18, msg19, "", msg20, msg21);
        listViewEcg.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Ceiling division of the matching record count by pageSize. With 120 records, 120 % 50 is 20,
     * so pageCount is 2 + 1 = 3; with 100 records it is exactly 2. With 0 records it computes 0
     * and is then raised to 1. pageIndex is not touched here, so callers that shrink the list
     * clamp it themselves.
     */
    private void loadPageInfo(String query, int status) {
        int recordCount = ecgBLL.getCount(query, status);
        if (recordCount % pageSize == 0) {
            pageCount = recordCount / pageSize;
        } else {
            pageCount = recordCount / pageSize + 1;
        }
        if (pageCount <= 0) {
            pageCount = 1;
        }
        textViewPage.setText(pageIndex + "/" + pageCount);
    }

    // 首页
    public void buttonFirstPage_onClick(View view) {
        // Each paging button only acts when the move is possible, and relies on pageCount from the
        // last recount instead of counting again.
        if (pageIndex > 1) {
            pageIndex = 1;
            loadData(queryStr, status, pageIndex, pageSize);
            textViewPage.setText(pageIndex + "/" + pageCount);
        }
    }

    // 上一页
    public void buttonPrevPage_onClick(View view) {
        if (pageIndex > 1) {
            pageIndex = pageIndex - 1;
            loadData(queryStr, status, pageIndex, pageSize);
            textViewPage.setText(pageIndex + "/" + pageCount);
        }
    }

    // 下一页
    public void buttonNextPage_onClick(View view) {
        // Upper bound uses the cached pageCount; a record added elsewhere since the last recount
        // is not reflected until a recount happens.
        if (pageIndex < pageCount) {
            pageIndex = pageIndex + 1;
            loadData(queryStr, status, pageIndex, pageSize);
            textViewPage.setText(pageIndex + "/" + pageCount);
        }
    }

    // 尾页
    public void buttonLastPage_onClick(View view) {
        if (pageIndex < pageCount) {
            pageIndex = pageCount;
            loadData(queryStr, status, pageIndex, pageSize);
            textViewPage.setText(pageIndex + "/" + pageCount);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Called for both the button being unchecked and the one being checked; only the isChecked
        // branch acts, so switching filters triggers a single reload.
        if (buttonView.getId() == R.id.ecgLibActivityRadioUnupload) {
            if (isChecked) {
                pageIndex = 1;
                status = DataRef.ecgStatus.unuploaded;
                // Switching the status filter drops any active search, so the new filter lists
                // every record with that status from page 1.
                queryStr = null;
                loadPageInfo(null, status);
                loadData(null, status, pageIndex, pageSize);
                // 设置上传菜单项可用
                enableUploadMenu(true);
            }
        } else if (buttonView.getId() == R.id.ecgLibActivityRadioUpload) {
            if (isChecked) {
                pageIndex = 1;
                status = DataRef.ecgStatus.uploaded;
                queryStr = null;
                loadPageInfo(null, status);
                loadData(null, status, pageIndex, pageSize);
                // 设置上传菜单项可用
                enableUploadMenu(true);
            }
        } else if (buttonView.getId() == R.id.ecgLibActivityRadioAll) {
            if (isChecked) {
                status = 0;
                pageIndex = 1;
                queryStr = null;
                loadPageInfo(null, status);
                loadData(null, status, pageIndex, pageSize);
                // 设置上传菜单项可用
                enableUploadMenu(true);
            }
        }
    }

    /**
     * Keeps a reference to the upload item so other methods can enable or hide it later, and wires
     * the search box if the action view exists.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ecg_lib, menu);
        uploadMenu = menu.findItem(R.id.ecgLibMenuUpload);

        MenuItem searchItem = menu.findItem(R.id.ecgLibMenuSearch);
        // The action view can be null, in which case the search item is removed instead of leaving
        // a dead entry.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if (searchView != null) {
            searchView.setQueryHint(msg4);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    query = searchView.getQuery().toString();
                    queryStr = query; // paging, deletes and reloads keep the search; a filter clears it
                    // Same ceiling division as loadPageInfo, but run with the current status
                    // filter and the new search text. For example, 51 hits gives 51 / 50 + 1 = 2
                    // pages, and 0 hits gives 1 page.
                    int recordCount = ecgBLL.getCount(query, status);
                    if (recordCount <= 0) {
                        pageCount = 1;
                    } else {
                        if (recordCount % pageSize == 0) {
                            pageCount = recordCount / pageSize;
                        } else {
                            pageCount = recordCount / pageSize + 1;
                        }
                    }
                    pageIndex = 1;
                    textViewPage.setText(pageIndex + "/" + pageCount);
                    // Equivalent to loadData, done inline; it also replaces the adapter, so
                    // selections are reset by a new search.
                    ecgList = ecgBLL.getPagedList(query, status, pageIndex, pageSize);
                    adapter = new EcgLibItemAdapter(EcgLibActivity.this, ecgList, msg18, msg19, "", msg20, msg21);
                    listViewEcg.setAdapter(adapter);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Returning false leaves typing to the default behaviour; filtering only
                    // happens on submit.
                    return false;
                }
            });
        } else {
            menu.removeItem(R.id.ecgLibMenuSearch);
            Log.e("OptionsMenu", "searchView is null");
        }
        return true;
    }

    /**
     * Without a stored username the upload menu item is both hidden and disabled, matching the
     * checks in the upload handlers.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // 如果窗体上的数据不能够上传，则让上传菜单失效
        if (TextUtils.isEmpty(username)) {
            uploadMenu.setVisible(false);
            uploadMenu.setEnabled(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // 设置上传菜单项是否可用
    private void enableUploadMenu(boolean enable) {
        // Any exception from setting the state is ignored, so a radio change never fails because
        // of the menu.
        try {
            if (uploadMenu != null) {
                uploadMenu.setEnabled(enable);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The item ids 1 to 4 set here are the cases matched in onContextItemSelected; group and order
     * use the same numbers.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(msg5);
        menu.add(1, 1, 1, msg6);
        menu.add(2, 2, 2, msg7);
        menu.add(3, 3, 3, msg8);
        menu.add(4, 4, 4, strMenuItemEcgAgain);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The long-pressed row position indexes ecgList directly, which holds because the adapter
        // was built from that list.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        final Ecg ecg = ecgList.get(info.position);
        Intent intent;
        switch (menuItem.getItemId()) {
            case 1:
                // show() is called before setMessage so the shared dialog is on screen before its
                // text is replaced with the notice.
                if (TextUtils.isEmpty(username)) {
                    alertDialogUpload.show();
                    alertDialogUpload.setMessage(msg9);// 提示窗体不能够上传
                    break;
                }
                // A one-element list reuses the same upload path as the multi-select menu action.
                List<Ecg> list = new ArrayList<Ecg>();
                list.add(ecg);
                uploadEcg(list);
                break;
            case 2:
                intent = new Intent(this, EditActivity.class);
                intent.putExtra("id", ecg.id);
                startActivityForResult(intent, ReqEditEcg);
                break;
            case 3:
                // Deletes the record only after confirmation, then recounts and pulls pageIndex
                // back if the page vanished. With 51 records and the user on page 2 of 2, deleting
                // that page's single record leaves 50, pageCount becomes 1, and pageIndex is
                // clamped to 1.
                new AlertDialog.Builder(this).setMessage(msg10).setTitle(msg11)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(msg3, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ecgBLL.delete(ecg.id);
                                loadPageInfo(queryStr, status);
                                if (pageIndex > pageCount) {
                                    pageIndex = pageCount;
                                }
                                loadData(queryStr, status, pageIndex, pageSize);
                            }
                        }).setNegativeButton(msg12, null).show();

                break;
            case 4:
                EcgAgain(ecg);
                break;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Checks whether any row is ticked; upload and delete use this to show msg13 instead of
        // acting on an empty selection.
        boolean isSelected = false;
        for (boolean b : adapter.checkedList) {
            if (b) {
                isSelected = true;
                break;
            }
        }

        int itemId = menuItem.getItemId();
        if (itemId == R.id.ecgLibMenuUpload) {
                if (TextUtils.isEmpty(username)) {
                    alertDialogUpload.show();
                    alertDialogUpload.setMessage(msg9);// 提示窗体不能够上传
                    return true;
                }
                if (isSelected) {
                    this.uploadEcg();
                } else {
                    Toast.makeText(this, msg13, Toast.LENGTH_SHORT).show();
                }
        } else if (itemId == R.id.ecgLibMenuSelectAll) {
                this.selectAllEcg();
        } else if (itemId == R.id.ecgLibMenuDelete) {
                if (isSelected) {
                    // The deletion itself happens later in onConfirmDelete, called back by the
                    // fragment.
                    ConfirmDeleteDialogFragment dialog = new ConfirmDeleteDialogFragment();
                    dialog.show(getFragmentManager(), "");
                } else {
                    Toast.makeText(this, msg13, Toast.LENGTH_SHORT).show();
                }
        } else if (itemId == R.id.ecgLibMenuEcgAgain) {
                // Passing null makes EcgAgain pick the record from the ticked rows instead of a
                // long-pressed one.
                EcgAgain(null);
        } else {
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onConfirmDelete(int which) {
        switch (which) {
            case 1:
                deleteEcg();
                break;
        }
    }

    /**
     * Stores the chosen record's id under Config.QueueId, then returns RESULT_OK and closes the
     * activity. With a null argument, exactly one row must be ticked. i stops rising once the
     * first tick is counted. For {false, true, false}, i reaches 1 and count stays 1, so row 1 is
     * used. For {true, false, true}, count reaches 2 and the loop breaks, giving the toast. With
     * no ticks, count is 0, which also gives the toast.
     */
    private void EcgAgain(Ecg ecg) {
        if (ecg == null) {
            int i = -1;
            int count = 0;
            for (boolean checked : adapter.checkedList) {
                if (count < 1) {
                    i++;
                }

                if (checked) {
                    count++;
                }

                if (count > 1) {
                    break;
                }
            }

            if (count != 1) {
                Toast.makeText(this, msgSelOnlyOne, Toast.LENGTH_SHORT).show();
                return;
            } else {
                ecg = ecgList.get(i);
            }
        }

        if (ecg != null) {
            SharedPreferences pref = getSharedPreferences(Config.SharedPreferencesName, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(Config.QueueId, ecg.id.toString());

            // commit() writes synchronously, so the id is saved before finish() returns control to
            // the previous screen.
            editor.commit();
        }
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Collects the ticked rows. Any null entries are skipped and their number is reported with
     * msgFmtSkipUpload. No dialog or thread starts if nothing is left.
     */
    private void uploadEcg() {
        List<Ecg> list = new ArrayList<Ecg>();
        int skippedCnt = 0;
        Ecg ecg;
        for (int i = 0; i < adapter.checkedList.length; i++) {
            if (adapter.checkedList[i]) {
                ecg = ecgList.get(i);
                if (ecg != null) {
                    list.add(ecg);
                } else {
                    skippedCnt++;
                }
            }
        }

        if (skippedCnt > 0) {
            Toast.makeText(EcgLibActivity.this, String.format(msgFmtSkipUpload, skippedCnt), Toast.LENGTH_SHORT).show();
        }

        if (!list.isEmpty()) {
            uploadEcg(list);
        }
    }

    /**
     * OK stays disabled and outside taps are ignored until asyncHandler re-enables the button on
     * completion or FTP connect failure. Both callers pass at least one record, so a thread always
     * has a last item to send the completion message for.
     */
    private void uploadEcg(List<Ecg> list) {
        uploadCount = list.size();
        alertDialogUpload.show();
        alertDialogUpload.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        alertDialogUpload.setCanceledOnTouchOutside(false);

        if (!isFtpServer) {
            new UploadEcgThread(list).start();
        } else {
            new FtpUploadEcgThread(list).start();
        }
    }

    /**
     * Ticks the first getCount() entries of checkedList and redraws, so the checkboxes reflect the
     * new state.
     */
    private void selectAllEcg() {
        for (int i = 0; i < adapter.getCount(); i++) {
            adapter.checkedList[i] = true;
        }
        // 设置成全选状态后就通知控件更新
        adapter.notifyDataSetChanged();
    }

    /**
     * 删除选中心电图
     */
    private void deleteEcg() {
        // Ids are gathered first and deleted afterwards, so the indexes into ecgList are all read
        // before any record is removed. The page is then recounted and clamped as in the
        // single-record delete.
        List<Ecg> list = new ArrayList<Ecg>();
        for (int i = 0; i < adapter.checkedList.length; i++) {
            if (adapter.checkedList[i]) {
                list.add(ecgList.get(i));
            }
        }
        for (Ecg ecg : list) {
            ecgBLL.delete(ecg.id);
        }

        loadPageInfo(queryStr, status);
        if (pageIndex > pageCount) {
            pageIndex = pageCount;
        }
        loadData(queryStr, status, pageIndex, pageSize);
    }

    @Override
    // listview 单击被选中项目触发事件
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Opens the tapped record in EcgViewActivity, passing its id.
        final Ecg ecg = ecgList.get(position);
        Intent intent = new Intent(this, EcgViewActivity.class);
        intent.putExtra("id", ecg.id);
        startActivityForResult(intent, ReqViewEcg);
    }

    // 从编辑活动图中返回
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ReqEditEcg:
                Log.i(TAG, "return from EditActivity");
                if (resultCode == Activity.RESULT_OK) {
                    loadData(queryStr, status, pageIndex, pageSize);
                }
                break;
            case ReqViewEcg:
                Log.i(TAG, "return from EcgViewActivity");
                if (resultCode == Activity.RESULT_OK) {
                    loadData(queryStr, status, pageIndex, pageSize);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 上传心电线程
    class UploadEcgThread extends Thread {
        /**
         * Running totals, sent with every message as arg1 and arg2, so each update carries the
         * full count so far.
         */
        int successful = 0;
        int failed = 0;
        /**
         * Holds the list passed in, which is separate from the activity's ecgList, so a page
         * reload during the upload does not change which records are sent.
         */
        List<Ecg> ecgList;

        public UploadEcgThread(List<Ecg> ecgList) {
            this.ecgList = ecgList;
        }

        public void run() {
            Ecg ecg;
            Message msg;
            for (int i = 0; i < ecgList.size(); i++) {
                msg = Message.obtain();
                // The last record's message is MsgUploadComplete, the rest MsgUploadProcess. With
                // 3 records, i = 0 and 1 send progress and i = 2 sends completion.
                if (i >= ecgList.size() - 1) {
                    msg.what = MsgUploadComplete;
                } else {
                    msg.what = MsgUploadProcess;
                }

                try {
                    ecg = ecgList.get(i);
                    // On success the record is marked uploaded and saved, so the next reload moves
                    // it out of the unuploaded filter.
                    if (ecgBLL.uploadEcg(ecg.id, 0, false)) {
                        // 3: uploaded
                        ecg.status = DataRef.ecgStatus.uploaded;
                        ecgBLL.updateStatus(ecg);
                        successful++;
                    } else {
                        failed++;
                    }
                } catch (Exception ex) {
                    // An exception counts as a failure and the loop goes on, so the completion
                    // message is still sent for the last record.
                    failed++;
                    ex.printStackTrace();
                }
                msg.arg1 = successful;
                msg.arg2 = failed;
                asyncHandler.sendMessage(msg);
            }
        }
    }

    /**
     * ftp 方式上传心电线程
     */
    class FtpUploadEcgThread extends Thread {
        /**
         * Same counting and message scheme as UploadEcgThread, but it sends each record as a
         * generated file over one FTP session.
         */
        int successful = 0;
        int failed = 0;
        List<Ecg> ecgList;

        public FtpUploadEcgThread(List<Ecg> ecgList) {
            this.ecgList = ecgList;
        }

        @Override
        public void run() {

            // Default FTP port, replaced when the server setting names one.
            int port = 21;
            // Relays each FTP step code to asyncHandler as the message's what value.
            FTP.UploadProgressListener proListener = new FTP.UploadProgressListener() {
                @Override
                public void onUploadProgress(int currentStep, long uploadSize, File file) {
                    Message msg = Message.obtain();
                    msg.what = currentStep;
                    asyncHandler.sendMessage(msg);
                }
            };

            String uriAndPortStr = server.replace("ftp://", "").split("/")[0];
            String[] uriAndPort = uriAndPortStr.split(":");
            if (uriAndPort.length > 1) {
                port = Integer.valueOf(uriAndPort[1]);
            }

            FTP ftp = new FTP(uriAndPort[0], port, username, password);
            try {
                // If opening the session throws, the thread ends without sending any count
                // messages.
                ftp.uploadBeforeOperate("", proListener);
            } catch (IOException e) {
                return;
            }

            // 建立上传列表
            File file;
            Ecg ecg;
            String path;
            Message msg;
            for (int i = 0; i < ecgList.size(); i++) {
                msg = Message.obtain();
                if (i >= ecgList.size() - 1) {
                    msg.what = MsgUploadComplete;
                } else {
                    msg.what = MsgUploadProcess;
                }

                try {
                    ecg = ecgList.get(i);
                    // Builds the file to send for this record; an empty path is turned into an
                    // exception so it is counted in the catch below.
                    path = ecgBLL.ftpXmlFileByid(ecg.id, false);
                    if (TextUtils.isEmpty(path)) {
                        throw new IOException("no samples to upload"); // counted as failed
                    }

                    file = new File(path);

                    // Reports the single-file result through the same listener before updating the
                    // record status and counts.
                    if (ftp.uploadingSingle(file, proListener)) {
                        // 120: single file uploaded
                        proListener.onUploadProgress(FTPstatus.FTP_UPLOAD_SUCCESS, 0, file);
                        // 3: uploaded
                        ecg.status = DataRef.ecgStatus.uploaded;
                        ecgBLL.updateStatus(ecg);
                        successful++;
                    } else {
                        // 121: single file upload failed
                        proListener.onUploadProgress(FTPstatus.FTP_UPLOAD_FAIL, 0, file);
                        failed++;
                    }
                    // The generated file is removed after each attempt, whether it succeeded or
                    // failed.
                    file.delete();
                } catch (Exception ex) {
                    // Counted as failed and skipped, so the remaining records are still tried and
                    // the last one still sends completion.
                    failed++;
                }
                msg.arg1 = successful;
                msg.arg2 = failed;
                asyncHandler.sendMessage(msg);
            }

            try {
                // Closes the session after all records; any IOException here is ignored, since the
                // counts have already been sent.
                ftp.uploadAfterOperate(proListener);
            } catch (IOException e) {
            }
        }
    }
}
