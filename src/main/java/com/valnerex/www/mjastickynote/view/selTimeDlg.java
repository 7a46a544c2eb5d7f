package com.valnerex.www.mjastickynote.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.valnerex.www.mjastickynote.R;
import com.valnerex.www.mjastickynote.baseFun.ctrlFun;

/**
 * Bottom-anchored dialog for picking a time of day. After it closes, read mbIsOK and then mTime.
 */
public class selTimeDlg extends Dialog implements View.OnClickListener
{
    selectTimeView mselect_time_view = null;

    Button mbtn_ok = null;
    Button mbtn_cancel = null;

    // "HH:mm:ss"
    public String mTime = "00:00:00";
    public boolean mbIsOK = false;

    public selTimeDlg(Context context)
    {
        super(context, R.style.dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_time);
        mselect_time_view = findViewById(R.id.select_time_view);

        mbtn_ok = findViewById(R.id.btn_ok);
        mbtn_cancel = findViewById(R.id.btn_cancel);

        mbtn_ok.setOnClickListener(this);
        mbtn_cancel.setOnClickListener(this);

        initWindow();
    }

    /**
     * time is "HH:mm:ss"; days > 0 also shows the day column with the range 0..days.
     */
    public void showDlg(String time, int days)
    {
        mbIsOK = false;
        // show() must come first: the picker is only looked up in onCreate, which runs on the
        // first show().
        show();
        if (days > 0)
        {
            mselect_time_view.showDay(days);
        }
        mselect_time_view.init(time);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_ok:
                mTime = mselect_time_view.getTime();
                mbIsOK = true;
                dismiss();
                break;
            case R.id.btn_cancel:
                mbIsOK = false;
                dismiss();
                break;
        }
    }

    private void initWindow()
    {
        Window dialogWindow = getWindow();
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // full screen width, at most 480dp
        lp.width = Math.min(getContext().getResources().getDisplayMetrics().widthPixels, ctrlFun.dp2px(getContext(), 480));
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);
    }
}
