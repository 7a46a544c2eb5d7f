/*
 * Shows the privacy policy and user agreement screen that must be accepted before the app
 * continues. The agreement link is built from an HTML string, then its link span is swapped for a
 * custom clickable span that opens webBroserActivity with the same URL. Agreeing stores a flag in
 * the "sp_mja_note" preferences, which MainActivity.onCreate reads on later launches, then closes
 * this screen and resumes startup through the static MainActivity instance. Refusing opens a
 * warning dialog whose cancel button exits the app, and the back key is disabled so one of the two
 * buttons must be chosen.
 */
package com.valnerex.www.mjastickynote;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valnerex.www.mjastickynote.baseFun.baseFun;

public class LisenceActivity extends AppCompatActivity implements View.OnClickListener{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseFun.setTitlebarColor(this, false);
        setContentView(R.layout.activity_lisence);
        findViewById(R.id.btnAgree).setOnClickListener(this);
        findViewById(R.id.btnRefuse).setOnClickListener(this);
        TextView mTv=(TextView)findViewById(R.id.txt_lisence);
        mTv.setText(Html.fromHtml("请您在使用美捷便签前仔细阅读并同意<a href=\"" + getString(R.string.url_lisence) + "\">《隐私政策和用户协议》</a>"));
        mTv.setMovementMethod(LinkMovementMethod.getInstance());
        //处理点击事件让其全部起作用，不然超链接将无法点击。
        CharSequence text = mTv.getText();
        // Only when the text is Spannable are its link spans read back and replaced, so a tap
        // opens the in-app browser instead of the URLSpan default handling.
        if(text instanceof Spannable){
            int end = text.length();
            Spannable sp = (Spannable)mTv.getText();
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            // The copy keeps the characters, and clearing its spans leaves only the click spans
            // added below, so link positions must be read from sp.
            SpannableStringBuilder style=new SpannableStringBuilder(text);
            style.clearSpans();//should clear old spans

            for(URLSpan url : urls){
                MyClickSpan mSpan = new MyClickSpan();
                // Each click span covers exactly the range of the link it replaces.
                style.setSpan(mSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            mTv.setText(style);
        }
    }

    private class MyClickSpan extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            super.updateDrawState(ds);
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent();
            intent.setClass(widget.getContext(),webBroserActivity.class);
            // The extra carries the same URL string that the HTML link used.
            intent.putExtra("url",getString(R.string.url_lisence));
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnAgree:
                // This is the flag MainActivity.onCreate checks to skip this screen, and commit
                // writes it synchronously before the activity finishes.
                SharedPreferences mPref=getSharedPreferences("sp_mja_note",MODE_PRIVATE);
                SharedPreferences.Editor editor = mPref.edit();
                editor.putBoolean("is_agree_lisence", true);
                editor.commit();
                finish();
                // This resumes the startup steps, permissions and then login or the first-run
                // screen, through the static instance set in MainActivity's constructor.
                MainActivity.getMainActivity().aftLisence();
                break;
            case R.id.btnRefuse:
                refuselisence();
                break;
        }
    }

    private void refuselisence(){
        final SweetAlertDialog dlg=new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        // Only the cancel button has a listener, and it is the single path out of the app from
        // this screen.
        dlg.setCanceledOnTouchOutside(true);
        dlg.setTitleText("隐私政策");
        dlg.setContentText("如果不同意《隐私政策和许可协议》，将无法继续使用");
        dlg.setConfirmText("重新阅读");
        dlg.setCancelText("退出应用");
        dlg.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                dlg.dismissWithAnimation();
                finish();
                // exitAppTrue turns off all alarms through DbAccess and then finishes MainActivity
                // as well.
                MainActivity.getMainActivity().exitAppTrue();
            }
        });
        dlg.show();
    }

    /**
     * The back key is swallowed, so the screen cannot be left without choosing a button.
     */
    @Override
    public void onBackPressed() {
        //禁用返回键
    }
}
