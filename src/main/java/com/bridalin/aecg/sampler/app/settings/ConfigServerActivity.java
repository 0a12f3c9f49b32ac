/*
 * Collects a server address and credentials, decides whether the address is an FTP server or a web
 * service, and logs in on a background thread. saveServer normalises the typed host and commits
 * it, an FTP flag and a derived service URL to shared preferences. buttonLogin_onClick reads those
 * back, validates the fields and starts either FtpLoginThread or LoginThread. Both threads report
 * to asyncHandler on the main thread, which dismisses the progress dialog, re-enables the button
 * and, on success, passes a User to saveUserInfo; that stores the account and finishes with
 * RESULT_OK. A web login returning several users first shows a popup so one group can be picked.
 */
package com.bridalin.aecg.sampler.app.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.bridalin.aecg.sampler.app.BaseActivity;
import com.bridalin.aecg.sampler.app.R;
import com.bridalin.aecg.sampler.app.BridaLinApplication;
import com.bridalin.aecg.sampler.app.ftp.FTP;
import com.bridalin.aecg.sampler.app.ftp.FTPstatus;
import com.bridalin.aecg.sampler.bll.UserBLL;
import com.bridalin.aecg.sampler.common.Config;
import com.bridalin.aecg.sampler.model.User;

import java.io.IOException;
import java.util.List;

public class ConfigServerActivity extends BaseActivity {

    /**
     * These codes share asyncHandler's switch with the FTPstatus progress codes, so the two sets
     * must not overlap.
     */
    private static final int LOGIN_SUCESS  = 1;
    private static final int LOGIN_FAILED  = 2;

    private EditText edtServer;
    private EditText edtUsername;
    private EditText edtPassword;

    private PopupWindow pop;

    private SharedPreferences sharedPreferences;

    private String msg1;
    private String msg2;

    private String msgNoServer;
    private String msgNoUser;
    private String msgNoPassword;

    private String msgFtpOK;
    private String msgFtpFail;

    private ProgressDialog progressDialog;
    private Button btnLogin;
    /**
     * Saved server and username, read in onCreate only to prefill the form.
     */
    String strServer;
    String strUsename;
    String strPassword;
    /**
     * Password typed for an FTP login, kept until saveUserInfo stores it. It is null for
     * web-service logins.
     */
    private String FtpPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_server);

        ((BridaLinApplication)getApplication()).addActivity(this);

        setupToolbar();
        setTitle(R.string.activity_config_server_title);

        loadResource();

        sharedPreferences           = getSharedPreferences(Config.SharedPreferencesName, Activity.MODE_PRIVATE);
        edtServer                   = findViewById(R.id.configServerActivityEditTextServer);
        edtUsername                 = findViewById(R.id.loginActivityEditTextUsername);
        edtPassword                 = findViewById(R.id.loginActivityEditTextPassword);
        btnLogin                    = findViewById(R.id.configServerActivityButtonLogin);
        // Config.Server holds the normalised host as typed (lowercased, spaces removed), not the
        // service URL, so the field shows the user's own address.
        strServer                   = sharedPreferences.getString(Config.Server, null);
        strUsename                  = sharedPreferences.getString(Config.Username, null);
        edtServer.setText(strServer);
        edtUsername.setText(strUsename);

        progressDialog              = new ProgressDialog(this);
        // msg1 is the text shown while either login thread runs.
        progressDialog.setMessage(msg1);
    }

    void loadResource() {
        msg1        =getString(R.string.activity_login_msg1);
        msg2        =getString(R.string.activity_login_msg2);

        msgNoServer = getString(R.string.activity_login_msgNoServer);
        msgNoUser   = getString(R.string.activity_login_msgNoUser);
        msgNoPassword   = getString(R.string.activity_login_msgNoPassword);

        msgFtpOK    = getString(R.string.ftp_connect_successful);
        msgFtpFail  = getString(R.string.ftp_connect_fail);
    }

    public void saveServer()
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();


        String strServer;
        String host             = edtServer.getEditableText().toString().toLowerCase().replaceAll(" ", "");
        boolean isFtp           = false;
        // An empty entry is stored as null. buttonLogin_onClick's TextUtils.isEmpty check treats
        // null and empty the same.
        if(TextUtils.isEmpty(host)) host = null;
        if(host != null) {
            if (host.startsWith("ftp://")) {
                strServer           = null;
                isFtp               = true;
            }
            else
            {
                //config web service
                String url = host;
                // A missing scheme defaults to http, and an existing http or https prefix is kept.
                if (!host.startsWith("http://") && !host.startsWith("https://")) url = "http://" + host;

                if(!host.endsWith("/"))
                {
                    strServer   = url + "/services/ecgwebservice.asmx";
                }
                else
                {
                    strServer   = url + "services/ecgwebservice.asmx";
                }
            }
        }
        else
        {
            strServer = null;
        }

        editor.putBoolean(Config.IsFtpServer, isFtp);

        editor.putString(Config.Server, host);
        editor.putString(Config.Service, strServer);

        // commit writes synchronously, so buttonLogin_onClick can read the new values back
        // immediately afterwards.
        editor.commit();
    }

    public void buttonLogin_onClick(View view) {

        saveServer();

        // This local shadows the field and reads back what saveServer just committed, including
        // the FTP flag.
        SharedPreferences sharedPreferences = getSharedPreferences(Config.SharedPreferencesName, Activity.MODE_PRIVATE);
        String host             = sharedPreferences.getString(Config.Server, null);
        boolean isFtp           = sharedPreferences.getBoolean(Config.IsFtpServer, false);

        // Checks run in order: server, then username, then password. The first missing value shows
        // its toast and stops the login.
        if(TextUtils.isEmpty(host)){
            Toast.makeText(this, msgNoServer, Toast.LENGTH_SHORT).show();
            return;
        }

        String username = edtUsername.getEditableText().toString();
        String password = edtPassword.getEditableText().toString();
        if(TextUtils.isEmpty(username)){
            Toast.makeText(this, msgNoUser, Toast.LENGTH_SHORT).show();
            return;
        }
        if(TextUtils.isEmpty(password)){
            Toast.makeText(this, msgNoPassword, Toast.LENGTH_SHORT).show();
            return;
        }

        if(isFtp)
        {
            FtpPassword = password;
            FtpLoginThread thread = new FtpLoginThread(host, username, password);
            // The button is disabled and the dialog shown before the thread starts. The handler
            // re-enables the button when a success or failure message arrives.
            btnLogin.setEnabled(false);
            progressDialog.show();
            thread.start();
        }
        else
        {
            FtpPassword = null;
            LoginThread thread = new LoginThread(username, password);
            btnLogin.setEnabled(false);
            progressDialog.show();
            thread.start();
        }
    }

    /**
     * Shows a full-screen popup listing each user's group name in userList order. Because the
     * order matches, the clicked position indexes the matching User directly.
     */
    private void showGroupList(final List<User> userList)
    {
        View layoutGroupList = getLayoutInflater().inflate(R.layout.layout_group_list, null);
        ListView listView = layoutGroupList.findViewById(R.id.layoutGroupListView);

        int n = userList.size();
        String [] groupName = new String[n];
        for(int i = 0; i < n; i++) groupName[i] = userList.get(i).groupName;

        ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, groupName);
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i("ConfigServerActivity", "item click" + String.valueOf(position));
                User user = userList.get(position);
                saveUserInfo(user);
                // saveUserInfo has already called finish. Dismissing the popup afterwards removes
                // its window from the closing activity.
                if(pop != null) pop.dismiss();
            }
        });

        pop = new PopupWindow(layoutGroupList, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pop.setFocusable(true);
        pop.showAtLocation(layoutGroupList, Gravity.CENTER, 0, 0);
    }

    /**
     * Commits the chosen account to shared preferences, including FtpPassword (null after a web
     * login). It then returns RESULT_OK with an empty intent, so the caller must read the settings
     * from preferences.
     */
    private void saveUserInfo(User user)
    {
        SharedPreferences sharedPreferences = getSharedPreferences(Config.SharedPreferencesName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(Config.Username, user.username);
        editor.putString(Config.Nickname, user.nickname);
        editor.putString(Config.EcgGroupName, user.groupName);
        editor.putString(Config.EcgGroupId, user.groupNumber);
        editor.putString(Config.FtpPassword, FtpPassword);
        editor.commit();

        setResult(RESULT_OK, new Intent());

        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Created during field initialisation on the main thread, so its messages are handled there
     * and can touch views.
     */
    Handler asyncHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what){
                case FTPstatus.FTP_CONNECT_SUCCESSS:
                    progressDialog.dismiss();
                    Toast.makeText(ConfigServerActivity.this, msgFtpOK, Toast.LENGTH_SHORT).show();
                    btnLogin.setEnabled(true);
                    SharedPreferences sharedPreferences = getSharedPreferences(Config.SharedPreferencesName, Activity.MODE_PRIVATE);
                    User user = new User();
                    user.username   = edtUsername.getEditableText().toString();
                    user.nickname   = "";
                    // An FTP login has no group, so the stored host string is used as the group
                    // name.
                    user.groupName  = sharedPreferences.getString(Config.Server, null);
                    user.groupNumber= "";
                    user.password   = edtPassword.getEditableText().toString();
                    saveUserInfo(user);
                    break;
                case FTPstatus.FTP_CONNECT_FAIL:
                    progressDialog.dismiss();
                    Toast.makeText(ConfigServerActivity.this, msgFtpFail, Toast.LENGTH_SHORT).show();
                    btnLogin.setEnabled(true);
                    break;
                case LOGIN_SUCESS:
                    progressDialog.dismiss();
                    // The list comes from LoginThread's LOGIN_SUCESS message.
                    List<User> users = (List<User>) msg.obj;
                    // Zero users shows msg2 and keeps the screen open. One user is saved directly
                    // and the activity finishes. Two or more open the group picker.
                    if(users.size() <= 0) {
                        Toast.makeText(ConfigServerActivity.this, msg2, Toast.LENGTH_SHORT).show();
                    } else if (users.size() == 1) {
                        saveUserInfo(users.get(0));
                    } else {
                        showGroupList(users);
                    }
                    btnLogin.setEnabled(true);
                    break;

                case LOGIN_FAILED:
                    progressDialog.dismiss();
                    // String.valueOf turns an exception with no message into the text "null"
                    // instead of failing.
                    String strError = String.valueOf(msg.obj);
                    Toast.makeText(ConfigServerActivity.this, strError, Toast.LENGTH_SHORT).show();
                    btnLogin.setEnabled(true);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Calls UserBLL.login off the main thread. Any exception becomes a LOGIN_FAILED message
     * carrying its text.
     */
    class LoginThread extends Thread
    {
        String username;
        String password;
        public LoginThread(String username, String password)
        {
            this.username = username;
            this.password = password;
        }

        public void run() {
            UserBLL userBLL = new UserBLL(ConfigServerActivity.this);
            try
            {
                List<User> users = userBLL.login(username, password);

                Message msg = Message.obtain();
                msg.what = LOGIN_SUCESS;
                msg.obj = users;
                asyncHandler.sendMessage(msg);
            }
            catch (Exception e)
            {
                Message msg = Message.obtain();
                msg.what = LOGIN_FAILED;
                msg.obj = e.getMessage();
                asyncHandler.sendMessage(msg);
            }
        }

    }

    class FtpLoginThread extends Thread
    {
        String server;
        int port;
        String username;
        String password;
        public FtpLoginThread(String server, String username, String password)
        {
            String s        = server.replace("ftp://", "").split("/")[0];
            String []ss= s.split(":");
            int port =21;
            if(ss.length > 1)
            {
                port    = Integer.valueOf(ss[1]);
            }

            this.server     = ss[0];
            this.port       = port;
            this.username   = username;
            this.password   = password;
        }

        public void run() {
            try {
                // Forwards each progress code from tryConnect as Message.what. The handler acts
                // only on the connect-success and connect-fail codes.
                FTP.TryConnectListener listener = new FTP.TryConnectListener() {
                    @Override
                    public void onTryConnectProgress(int code) {
                        Message msg = Message.obtain();
                        msg.what = code;
                        asyncHandler.sendMessage(msg);
                    }
                };
                FTP ftpClient = new FTP(server, port, username, password);
                ftpClient.tryConnect(listener);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }
}
