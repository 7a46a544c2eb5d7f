/*
 * Lets the user pick days of the week in a dialog anchored to the bottom of the screen, and hands
 * the choice back through two public fields. A caller sets mWeeks, a comma-terminated list of day
 * digits, then calls showDlg, and refresh ticks the seven boxes from it. On OK, getWeeks rebuilds
 * the list from the boxes. A non-empty result replaces mWeeks and sets mbIsOK. Cancel leaves
 * mWeeks unchanged and mbIsOK false.
 */
package com.valnerex.www.mjastickynote.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

import com.valnerex.www.mjastickynote.R;
import com.valnerex.www.mjastickynote.tools.T;

public class selWeeklyDlg extends Dialog implements View.OnClickListener
{
    Context mContext = null;

    CheckBox mcb_week1 = null;
    CheckBox mcb_week2 = null;
    CheckBox mcb_week3 = null;
    CheckBox mcb_week4 = null;
    CheckBox mcb_week5 = null;
    CheckBox mcb_week6 = null;
    CheckBox mcb_week7 = null;

    Button mbtn_ok = null;
    Button mbtn_cancel = null;

    /**
     * Digit 1 maps to the seventh box and digits 2 to 7 map to boxes one to six, so this default
     * ticks the first five boxes.
     */
    public String mWeeks = "2,3,4,5,6,";
    public boolean mbIsOK = false;

    public selWeeklyDlg(Context context)
    {
        super(context, R.style.dialog);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_weekly);
        mcb_week1 = findViewById(R.id.cb_week1);
        mcb_week2 = findViewById(R.id.cb_week2);
        mcb_week3 = findViewById(R.id.cb_week3);
        mcb_week4 = findViewById(R.id.cb_week4);
        mcb_week5 = findViewById(R.id.cb_week5);
        mcb_week6 = findViewById(R.id.cb_week6);
        mcb_week7 = findViewById(R.id.cb_week7);

        mbtn_ok = findViewById(R.id.btn_ok);
        mbtn_cancel = findViewById(R.id.btn_cancel);

        mbtn_ok.setOnClickListener(this);
        mbtn_cancel.setOnClickListener(this);

        initWindow();
    }

    public void showDlg()
    {
        mbIsOK = false;
        // show must come before refresh because the first show runs onCreate, which looks up the
        // check boxes that refresh uses.
        show();
        refresh();
    }

    private void refresh()
    {
        // Matching with contains works because each day is a single digit.
        mcb_week1.setChecked(mWeeks.contains("2"));
        mcb_week2.setChecked(mWeeks.contains("3"));
        mcb_week3.setChecked(mWeeks.contains("4"));
        mcb_week4.setChecked(mWeeks.contains("5"));
        mcb_week5.setChecked(mWeeks.contains("6"));
        mcb_week6.setChecked(mWeeks.contains("7"));
        mcb_week7.setChecked(mWeeks.contains("1"));
    }

    private String getWeeks()
    {
        String weeks = "";
        // Days are appended in ascending digit order, so the seventh box comes first; for example,
        // boxes one and seven give "1,2,".
        if (mcb_week7.isChecked()) weeks += "1,";
        if (mcb_week1.isChecked()) weeks += "2,";
        if (mcb_week2.isChecked()) weeks += "3,";
        if (mcb_week3.isChecked()) weeks += "4,";
        if (mcb_week4.isChecked()) weeks += "5,";
        if (mcb_week5.isChecked()) weeks += "6,";
        if (mcb_week6.isChecked()) weeks += "7,";
        return weeks;
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.btn_ok:
                String s = getWeeks();
                // An empty list keeps the dialog open and leaves mWeeks and mbIsOK unchanged.
                if (s == "") {
                    T.showText(mContext.getApplicationContext(), "请至少选择一天");
                } else {
                    mWeeks = s;
                    mbIsOK = true;
                    dismiss();
                }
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
        // Width is the screen width capped at 480 dp; at density 3.0 the cap is 1440 px, so a 1080
        // px screen keeps 1080.
        lp.width = getScreenWidth(getContext()); // 全屏
        // 大于最大屏幕宽度则为最大宽度
        if (lp.width > dp2px(getContext(), 480)) {
            lp.width = dp2px(getContext(), 480);
        }
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        lp.gravity = Gravity.BOTTOM;

        dialogWindow.setAttributes(lp);
    }

    private int getScreenWidth(Context context)
    {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
    }

    // 根据手机的分辨率从 dp 的单位 转成为 px(像素)
    private int dp2px(Context context, float dpValue)
    {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest; for example, 3 dp at density 2.625 is
        // 7.875 px and becomes 8 rather than 7.
        return (int) (dpValue * scale + 0.5f);
    }
}
