/*
 * A bottom-anchored dialog that wraps a GregorianLunarCalendarView and keeps the chosen date and
 * calendar type between showings. showDlg clears the confirmation flag, shows the dialog and
 * reloads the view from mCalendar and mCalType. OK copies the view's mode and date back into those
 * fields and sets mbIsOk; Cancel leaves them alone. After the dialog is dismissed, callers read
 * isMbIsOk, getmCalType and getmCalendar.
 */
package cn.carbs.android.gregorianlunarcalendar;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import cn.carbs.android.gregorianlunarcalendar.library.data.ChineseCalendar;
import cn.carbs.android.gregorianlunarcalendar.library.view.GregorianLunarCalendarView;

import com.valnerex.www.mjastickynote.R;

import java.util.Calendar;

public class selDateDlg extends Dialog implements View.OnClickListener
{
    private GregorianLunarCalendarView mGLCView;
    private Button mbtn_ok;
    private Button mbtn_cancel;
    private Context mContext;

    /**
     * True only after OK; showDlg and Cancel reset it.
     */
    private boolean mbIsOk = false;
    public boolean isMbIsOk() {
        return mbIsOk;
    }
    public void setMbIsOk(boolean mbIsOk) {
        this.mbIsOk = mbIsOk;
    }

    // 0：阳历，1：农历
    private int mCalType = 0;
    public int getmCalType() {
        return mCalType;
    }
    public void setmCalType(int mCalType) {
        this.mCalType = mCalType;
    }

    /**
     * Holds the selected date; the constructor starts it at today's date.
     */
    private ChineseCalendar mCalendar = null;

    public ChineseCalendar getmCalendar() {
        return mCalendar;
    }
    public void setmCalendar(ChineseCalendar mCalendar) {
        this.mCalendar = mCalendar;
    }
    public void setmCalendar(Calendar mCalendar) {
        // Only year, zero-based month and day of month are carried over; the time of day is
        // dropped.
        this.mCalendar = new ChineseCalendar(mCalendar.get(Calendar.YEAR),mCalendar.get(Calendar.MONTH),mCalendar.get(Calendar.DAY_OF_MONTH));
    }

    public selDateDlg(Context context)
    {
        super(context, R.style.dialog);
        mContext = context;
        // By default the dialog opens in Gregorian mode on today's date.
        mCalType = 0;
        Calendar cal = Calendar.getInstance();
        mCalendar = new ChineseCalendar(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }
    public void setCanChangeMode(boolean b){
        // mGLCView is assigned only in onCreate, so this must be called after the dialog has been
        // created.
        mGLCView.setCanChangeMode(b);

    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_date);
        initWindow();
        //得到day month view
        mGLCView = (GregorianLunarCalendarView) findViewById(R.id.calendar_view);
        //设置默认日期
        initCalendar(mCalType == 1, mCalendar);
        mbtn_ok = (Button) findViewById(R.id.btn_ok);
        mbtn_ok.setOnClickListener(this);
        mbtn_cancel = (Button) findViewById(R.id.btn_cancel);
        mbtn_cancel.setOnClickListener(this);
        //当日期改变时，检查是否选择今天
        mGLCView.setOnDateChangedListener(new GregorianLunarCalendarView.OnDateChangedListener()
        {
            @Override
            public void onDateChanged(GregorianLunarCalendarView.CalendarData calendarData)
            {
                // Re-checks whether each newly selected date is today, which updates the view's
                // today indicator.
                mGLCView.checkSelectIsToday(calendarData.getCalendar());

            }
        });
    }
    private void initCalendar(boolean isChinese, int year, int month, int day)
    {
        if (isChinese){
            // The lunar branch builds a lunar-dated ChineseCalendar and passes false (not
            // Gregorian); the other branch passes true.
            ChineseCalendar chineseCalendar = new ChineseCalendar(true, year, month, day);
            mGLCView.init(chineseCalendar, false);
        }else{
            Calendar calendar = Calendar.getInstance();
            // Calendar.set takes a zero-based month and keeps the current time-of-day fields.
            calendar.set(year, month, day);
            mGLCView.init(calendar, true);
        }
    }

    private void initCalendar(boolean isChinese, ChineseCalendar chineseCalendar)
    {
        if (isChinese)
        {
            // Lunar fields are extracted in lunar mode; otherwise the Gregorian fields are used,
            // with Calendar.MONTH still zero-based to match the set call above.
            initCalendar(isChinese, chineseCalendar.get(ChineseCalendar.CHINESE_YEAR), chineseCalendar.get(ChineseCalendar.CHINESE_MONTH), chineseCalendar.get(ChineseCalendar.CHINESE_DATE));

        } else
        {
            initCalendar(isChinese, chineseCalendar.get(Calendar.YEAR), chineseCalendar.get(Calendar.MONTH), chineseCalendar.get(Calendar.DATE));
        }
    }

    private void refresh()
    {
        initCalendar(mCalType == 1,mCalendar);
    }
    public void showDlg(){
        mbIsOk = false;
        // On the first show, onCreate runs inside show() and assigns mGLCView, so refresh must
        // come after it. Each later show also restores the last confirmed selection.
        show();
        refresh();
    }
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_ok:
            {
                // 1 stands for lunar and 0 for Gregorian, matching how onCreate and refresh read
                // mCalType.
                mCalType = mGLCView.getIsChinese() ? 1 : 0;
                mCalendar = mGLCView.getDate();
                mbIsOk = true;
                dismiss();
                break;
            }
            case R.id.btn_cancel:
            {
                // Cancel keeps mCalType and mCalendar, so the next showDlg reopens on the last
                // confirmed date.
                mbIsOk = false;
                dismiss();
                break;
            }
        }

    }


    private void initWindow()
    {
        Window window = getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);

        WindowManager.LayoutParams wl = window.getAttributes();

        // 设置对话框大小
        wl.width = (int) (getScreenWidth(getContext()) * 0.98);
        if (wl.width > dp2px(getContext(), 480))
        {
            wl.width = dp2px(getContext(), 480);
        }
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // 设置显示位置
        wl.gravity = Gravity.BOTTOM;
        window.setAttributes(wl);
    }

    private int getScreenWidth(Context mContext)
    {
        // 得到屏幕宽度
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getWidth();
    }

    private int dp2px(Context context, float dpValue)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 10 dp at density 1.5
        // gives 15.5, which becomes 15.
        return (int) (dpValue * scale + 0.5f);
    }
}
