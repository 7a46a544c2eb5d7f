/*
 * Signs a user in and saves the account. onCreate fills the account field, either from the first
 * saved user name or, when the intent marks the earlier login invalid, from the name the intent
 * passes, and then wires the buttons. Tapping login checks the network and the two fields, shows a
 * progress bar and runs login() on a worker thread. That thread posts the encoded password to the
 * login address and sends the parsed result back through handler, which restores the UI and shows
 * a toast for each result code. A positive ID, or data returned by the registration screen, goes
 * to ToLogin, which saves the account, signals MainActivity and closes this screen.
 */
package com.valnerex.www.mjastickynote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valnerex.www.mjastickynote.baseFun.baseFun;
import com.valnerex.www.mjastickynote.ui.RoundImageView;

import java.util.HashMap;
import java.util.Map;

public class login extends Activity {
    private Button btnLogin = null;
    private ImageButton btnBack = null;
    private EditText editUserName = null;
    private EditText editPassword = null;
    private RoundImageView roundImg = null;
    private ProgressBar progress = null;
    private Button mbtnOpenRed = null;
    private Button mBtnForgetPwd = null;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseFun.setTitlebarColor(this, false);
        setContentView(R.layout.login);
        mContext=this;
        btnLogin = (Button) findViewById(R.id.btn_login); // 登录按钮
        editUserName = (EditText) findViewById(R.id.username);
        editPassword = (EditText) findViewById(R.id.password);
        roundImg = (RoundImageView) findViewById(R.id.roundImg_user);
        mbtnOpenRed = (Button) findViewById(R.id.btn_open_reg);
        progress = (ProgressBar) findViewById(R.id.progressBar);
        mBtnForgetPwd = (Button) findViewById(R.id.btn_forget_pwd);
        btnBack = (ImageButton) findViewById(R.id.btn_back);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent it = getIntent();
        // A missing or zero login_invalid extra means a normal entry, so the first saved user name
        // is offered; any other value shows the invalid-session notice and uses the curusername
        // extra instead.
        if (it.getIntExtra("login_invalid", 0) == 0) {
            String[] strtmp = MainActivity.m_dbAcc.GetUserNames();
            if (strtmp != null) {
                editUserName.setText(strtmp[0]);
                editPassword.requestFocus();
                // Resize mode is set only when a name was filled in, so the keyboard raised for
                // the focused password field resizes the layout instead of covering it.
                if (!editUserName.getText().toString().equals(""))
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        } else {
            findViewById(R.id.tv_login_invalid).setVisibility(View.VISIBLE);
            editUserName.setText(it.getStringExtra("curusername"));
            editPassword.requestFocus();
            if (!editUserName.getText().toString().equals(""))
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        mbtnOpenRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent();
                in.setClass(login.this, reg.class);
                // Request code 3 is the value onActivityResult checks, so a registration that
                // returns data is handled as a finished login.
                startActivityForResult(in, 3);
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The network is checked before the fields are read, so with no network the user
                // sees a toast and no request starts.
                if (!baseFun.checkNetWorkStatus(mContext)) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            getString(R.string.no_net), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 100);
                    toast.show();
                    return;
                }

                // 判断用户名和密码是否为空
                String strUserName = editUserName.getText().toString();
                String strPwd = editPassword.getText().toString();

                if (strUserName.equals("")) {
                    editUserName.requestFocus();
                    editUserName.setError("请输入帐号");
                    return;
                }

                if (strPwd.equals("")) {
                    editPassword.requestFocus();
                    editPassword.setError("请输入密码");
                    return;
                }

                // The spinner replaces the avatar and the button stays disabled until
                // handleMessage undoes both, so a second tap cannot start another request while
                // one is running.
                roundImg.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                btnLogin.setEnabled(false);
                // The network call runs off the main thread, and its result comes back only
                // through handler.
                new Thread() {
                    public void run() {
                        login();
                    }
                }.start();
            }
        });
        mBtnForgetPwd
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Intent in = new Intent();
                        in.setClass(login.this, webBroserActivity.class);
                        in.putExtra("url", getString(R.string.url_find_pwd));
                        startActivity(in);
                    }
                });
    }

    /**
     * Runs on the worker thread started by the login button. The password is sent encoded by
     * baseFun.EncodeStr, but the Bundle passed to the handler carries the password as typed, and
     * that is what ToLogin saves.
     */
    public void login() {
        String strUserName = editUserName.getText().toString();
        String strPwd = editPassword.getText().toString();

        String tmpPwd = baseFun.EncodeStr(strPwd);
        // 用户名和密码作为参数以POST方式提交
        Map<String, String> map = new HashMap<>();
        map.put("uname", strUserName);
        map.put("pwd", tmpPwd);
        // 返回值为用户ID，小于等于0表示失败
        String result = baseFun.submitPostData(
                getString(R.string.url_login), map, "utf-8");
        // An empty reply, or one that Integer.parseInt rejects, leaves 0. For example, the reply
        // "ok" becomes 0 and gets the generic failure toast, while "1234" becomes user 1234 and
        // counts as a success.
        int iUserId = 0;
        if (!result.equals("")) {
            try {
                iUserId = Integer.parseInt(result);
            } catch (Exception e) {
            }
        }

        Message msg = handler.obtainMessage();
        Bundle data = new Bundle();
        data.putString("username", strUserName);
        data.putString("password", editPassword.getText().toString());
        data.putInt("userid", iUserId);
        // opType gets the same value as userid, so the handler branches directly on the number the
        // server returned.
        data.putInt("opType", iUserId);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * This handler is created while the activity is built on the main thread, so it binds to that
     * thread's Looper and handleMessage may touch the views.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {

            btnLogin.setEnabled(true);
            roundImg.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            Bundle data = msg.getData();
            int opType = data.getInt("opType");

            // 0 covers a failed request or an unparsable reply, and -1 a wrong account or
            // password. -2 and -3 get a retry message like the one for 0, and any positive value
            // is a user ID. Other negative codes only reset the UI and show no toast.
            if (opType == 0) {
                Toast toast = Toast.makeText(getApplicationContext(),
                        "登陆失败，请稍候重试", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 100);
                toast.show();
            } else if (opType == -1) {
                Toast toast = Toast.makeText(getApplicationContext(),
                        "帐号或密码错误", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 100);
                toast.show();
            } else if (opType == -2 || opType == -3) {
                Toast toast = Toast.makeText(getApplicationContext(),
                        "登陆失败，请稍候重试。", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 100);
                toast.show();
            } else if (opType > 0) {
                Toast.makeText(getApplicationContext(), "登陆成功",
                        Toast.LENGTH_SHORT).show();
                ToLogin(data);
            }
        }
    };

    /**
     * ToLogin is shared by a successful login and a registration result. The Bundle must carry the
     * userid, username and password keys. The account is stored through MainActivity.m_dbAcc
     * before message 3 goes to MainActivity's handler, and then this screen closes.
     */
    private void ToLogin(Bundle data) {
        MainActivity.m_dbAcc.AddLoginfo(data.getInt("userid"),
                data.getString("username"), data.getString("password"));
        MainActivity.mMainhandler.sendEmptyMessage(3);
        finish();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the launched screen returns no Intent, nothing is saved and this screen stays open.
        if (data == null) {
            return;
        }
        // Only request 3, the registration screen, is treated as a login; its extras must use the
        // same keys ToLogin reads.
        if (requestCode == 3) {
            Bundle bl = data.getExtras();
            ToLogin(bl);
        }
    }
}
