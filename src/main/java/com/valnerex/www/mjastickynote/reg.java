/*
 * Registration screen that checks an email-style username and a password typed twice, posts them
 * on a background thread and reports the outcome on the UI thread. The click handler disables the
 * button and shows the progress bar before sendred() starts, and the handler restores both on
 * every reply. A positive server number is taken as the new user ID and returned to the caller
 * with result code 3, together with the plain username and password. A reply of -4 shows an
 * already-registered toast and any other value a generic failure toast.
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
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valnerex.www.mjastickynote.baseFun.baseFun;

import java.util.HashMap;
import java.util.Map;

public class reg extends Activity {
    private ProgressBar mProgress = null;
    private Context mContext = null;
    /**
     * Called when the activity is first created.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseFun.setTitlebarColor(this, false);
        setContentView(R.layout.reg);
        mProgress = (ProgressBar) findViewById(R.id.progressBar);
        mContext = this;
        mEditUserName = (EditText) findViewById(R.id.username);
        mEditPwd = (EditText) findViewById(R.id.password);
        meditRePwd = (EditText) findViewById(R.id.repassword);

        mBtnReg = (Button) findViewById(R.id.btn_reg);

        btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mBtnReg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked before any field validation, so an offline device gets the toast and the
                // inputs keep no error marks.
                if (baseFun.checkNetWorkStatus(mContext) == false) {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.no_net), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 100);
                    toast.show();
                    return;
                }
                final String strU = mEditUserName.getText().toString();
                final String strP = mEditPwd.getText().toString();
                String strRP = meditRePwd.getText().toString();

                // The checks run in this order and stop at the first failure, which focuses that
                // field and puts the message on it.
                if (strU.equals("")) {
                    mEditUserName.requestFocus();
                    mEditUserName.setError("请输入邮箱地址");
                    return;
                }
                if (!baseFun.checkIsEmail(strU)) {
                    mEditUserName.requestFocus();
                    mEditUserName.setError("邮箱格式不正确");
                    return;
                }
                if (strP.equals("")) {
                    mEditPwd.requestFocus();
                    mEditPwd.setError("请输入密码");
                    return;
                }
                // Length is counted in chars, so 6 and 16 pass while 5 or 17 fail.
                if (strP.length() < 6 || strP.length() > 16) {
                    mEditPwd.requestFocus();
                    mEditPwd.setError("密码长度须为6-16位长度");
                    return;
                }
                if (strRP.equals("")) {
                    meditRePwd.requestFocus();
                    meditRePwd.setError("请再次输入密码");
                    return;
                }
                if (!strP.equals(strRP)) {
                    meditRePwd.requestFocus();
                    meditRePwd.setError("两次输入密码不一致");
                    return;
                }

                // The button stays disabled until the handler answers, so repeated taps can't
                // start a second request.
                mBtnReg.setEnabled(false);
                mProgress.setVisibility(View.VISIBLE);
                // The network post must not run on the main thread; sendred() reads the EditTexts
                // from this worker thread.
                new Thread() {
                    public void run() {
                        sendred();
                    }
                }.start();
            }
        });
    }

    private EditText mEditUserName;
    private EditText mEditPwd;
    private EditText meditRePwd;
    private Button mBtnReg = null;
    private ImageButton btnBack = null;

    /**
     * Built on the thread that creates the activity, so handleMessage runs there and can touch
     * views; it resets the button and progress bar before looking at the result.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mBtnReg.setEnabled(true);
            mProgress.setVisibility(View.GONE);
            Bundle b = msg.getData();

            int iRetVal = b.getInt("opType");

            // opType and userid hold the same parsed number: a reply of "125" is a success with
            // user ID 125, and "-4" goes to the already-registered branch.
            if (iRetVal > 0) {
                Toast.makeText(getApplicationContext(), "注册成功", Toast.LENGTH_SHORT).show();

                Intent intent = new Intent();
                intent.putExtra("login_rlt", 1);
                intent.putExtra("username", b.getString("username"));
                intent.putExtra("password", b.getString("password"));
                intent.putExtra("userid", b.getInt("userid"));
                // Result code 3 with login_rlt 1 is what the calling activity receives from a
                // successful registration.
                setResult(3, intent);
                finish();

            } else {
                if (iRetVal == -4) {
                    Toast toast = Toast.makeText(getApplicationContext(), "该帐号已被注册", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 100);
                    toast.show();
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), "注册失败，请重试", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 100);
                    toast.show();
                }
            }
        }
    };

    /**
     * Reads the fields again instead of using the values checked in onClick, so any edit made
     * after the tap is what gets sent. The password is passed through baseFun.EncodeStr before
     * posting.
     */
    private void sendred() {

        String strU = mEditUserName.getText().toString();
        String strP = mEditPwd.getText().toString();
        strP = baseFun.EncodeStr(strP);

        Map<String, String> map = new HashMap<String, String>();
        map.put("username", strU);
        map.put("password", strP);

        String loadBack_c = baseFun.submitPostData(getString(R.string.url_reg), map, "utf-8");

        int loadback = 0;
        if (loadBack_c == "") {
            loadback = -9;
        } else {
            // A reply that isn't a number leaves loadback at 0, which the handler treats as a
            // generic failure.
            try {
                loadback = Integer.parseInt(loadBack_c);
            } catch (Exception err) {
            }
        }

        Message msg = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putString("username", strU);
        // The caller gets the password as typed, not the encoded form that was posted.
        b.putString("password", mEditPwd.getText().toString());
        b.putInt("userid", loadback);
        b.putInt("opType", loadback);
        msg.setData(b);

        handler.sendMessage(msg);
    }

}
