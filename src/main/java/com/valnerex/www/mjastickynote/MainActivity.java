/*
 * Hosts three tab pages as fragments in one container and routes app-wide events to them. A static
 * instance, a static Handler and a static DbAccess let other classes reach it. The Handler maps
 * message codes for login, sync end, logout, member refresh, password expiry, membership expiry
 * and the sync indicator to fragment refresh calls. onCreate builds the views and the handler,
 * takes back restored fragments, shows page 1, and then either opens LisenceActivity or continues
 * with aftLisence. Page switches hide every fragment and add or show the chosen one in a single
 * transaction. The back key goes to the current page first and otherwise needs a second press
 * within two seconds to send the task to the background.
 */
package com.valnerex.www.mjastickynote;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valnerex.www.mjastickynote.baseFun.baseFun;
import com.valnerex.www.mjastickynote.db.DbAccess;
import com.valnerex.www.mjastickynote.tools.CrashHandler;
import com.valnerex.www.mjastickynote.tools.PermissionCheck;
import com.valnerex.www.mjastickynote.tools.T;
import com.valnerex.www.mjastickynote.tools.webviewUtl;
import com.valnerex.www.mjastickynote.update.UpdateManager;

public class MainActivity extends AppCompatActivity implements OnClickListener{

    /**
     * Set in the constructor and cleared in onDestroy, so it is null from destruction until the
     * next instance is constructed. LisenceActivity calls through it.
     */
    public static MainActivity mainActivity;

    public static MainActivity getMainActivity() {
        return mainActivity;
    }
    /**
     * The assignment happens at construction, before onCreate, so the reference exists before the
     * views or the handler are set up.
     */
    public MainActivity() {
        mainActivity = MainActivity.this;
    }

    /**
     * Static so that code outside the activity can post messages. It is created during onCreate on
     * the main thread, so the no-argument Handler binds to the main looper.
     */
    public static Handler mMainhandler;

    private void _initMainHandler(){
        mMainhandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {

                // msg.what selects the action, and codes not listed below are ignored.
                switch (msg.what) {
                    case 3://登录完成的消息
                        fragment_note.RefreshUserInfo();
                        fragment_note.ResetCurGroup();
                        fragment_note.SetCurGroup(true, null, null,false);
                        if (fragment_second != null)
                            fragment_second.OpenPage();
                        if (fragment_third!=null) {
                            fragment_third.RefreshFace();
                        }
                        // Sync is started last, after the note, list and me pages already show the
                        // new user.
                        m_dbAcc.mSync.StartSync(true);
                        break;
                    case 4://同步结束的消息
                        // The Bundle should carry "IsOk" and "mDownSyncNum". Missing keys read as
                        // false and 0, so the indicator stops as failed and the list is not
                        // reloaded.
                        Bundle mb=msg.getData();
                        boolean isOk=mb.getBoolean("IsOk");
                        if(fragment_note!=null){
                            fragment_note.start_flash_sync(false,isOk);
                        }
                        // For example, an mDownSyncNum of 3 reloads the current group with a final
                        // argument of true, while 0 leaves the list as it is.
                        if(mb.getInt("mDownSyncNum")>0){//从服务器下载了便签
                            fragment_note.SetCurGroup(true, null, null,true);
                        }
                        break;
                    case 5://退出登录消息
                        fragment_note.RefreshUserInfo();
                        fragment_note.ResetCurGroup();
                        fragment_note.SetCurGroup(true,"1","默认分组",false);
                        if (fragment_third!=null) {
                            fragment_third.RefreshFace();
                        }
                        break;
                    case 6://会员信息刷新消息
                        fragment_note.RefreshUserInfo();    //刷新会员信息界面
                        if (fragment_third!=null) {
                            fragment_third.RefreshFace();
                        }
                        break;
                    case 7://密码失效
                        T.showText(getApplicationContext(), "密码已经失效，请重新登陆", Toast.LENGTH_SHORT,false);
                        // The name is read before Logout clears the session, so it can be passed
                        // to the login screen together with login_invalid=1.
                        String curUserName=m_dbAcc.getmUserName();
                        m_dbAcc.Logout();
                        fragment_note.RefreshUserInfo();
                        fragment_note.ResetCurGroup();
                        fragment_note.SetCurGroup(true,"1","默认分组",false);
                        if (fragment_third!=null) {
                            fragment_third.RefreshFace();
                        }
                        Intent it=new Intent();
                        it.putExtra("login_invalid",1);
                        it.putExtra("curusername",curUserName);
                        it.setClass(MainActivity.this, login.class);
                        startActivity(it);
                        break;
                    // Code 11 only reloads the current group.
                    case 11:
                        if (fragment_note!=null) {
                            fragment_note.SetCurGroup(true, null, null,false);
                        }
                        break;
                    case 12://会员已经过期，请续费，需要刷新会员列表显示信息
                        if(fragment_note!=null){
                            fragment_note.start_flash_sync(false,false);
                            fragment_note.RefreshUserInfo();
                        }
                        if (fragment_third!=null) {
                            fragment_third.RefreshFace();
                        }
                        T.showText(getApplicationContext(), "会员已过期，请先续费", Toast.LENGTH_SHORT,false);
                        break;
                    case 13:
                        if(fragment_note!=null){
                            fragment_note.start_flash_sync(false,false);
                        }
                        break;
                    // Codes 13 and 14 differ only in the first argument to start_flash_sync: false
                    // for 13, true for 14.
                    case 14:
                        if(fragment_note!=null){
                            fragment_note.start_flash_sync(true,false);
                        }
                        break;

                    default:
                        break;
                }
            }

        };

    }

    private LinearLayout linear_first, linear_second,linear_third;
    private ImageView iv_first, iv_second,iv_third;
    private TextView tv_first, tv_second,tv_third;
    private NoteFragment fragment_note;   //记事本界面
    private ListFragment fragment_second;    //清单界面
    private MeFragment fragment_third;        //我的界面

    /**
     * Static, so it is shared with the handler and with other classes. onStart recreates it if it
     * is null.
     */
    public static DbAccess m_dbAcc;

    UpdateManager updateManager =null;

    private LinearLayout tab_bottom=null;
    /**
     * Holds the page number last passed to InitFragment, and onKeyDown uses it to decide which
     * fragment gets the back key.
     */
    private int mCurPage=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webviewUtl.webviewSetPath(this,"");
        // An intent with to_back set sends the task to the background at once, but onCreate still
        // runs to the end.
        check_need_toback(getIntent());
        baseFun.setTitlebarColor(this,false);
        CrashHandler.getInstance().init(getApplicationContext());
        setContentView(R.layout.activity_main);
        _initMainHandler();
        InitView();
        // It must be set before aftLisence and page 2 are used, since both read the current user
        // id.
        m_dbAcc=DbAccess.getInstance(MainActivity.this);
        // Fragments restored from a saved state (rotation, process restore) are taken back by their
        // tags, so ShowPage hides them instead of adding a second copy.
        fragment_note=(NoteFragment)getSupportFragmentManager().findFragmentByTag("note");
        fragment_second=(ListFragment)getSupportFragmentManager().findFragmentByTag("list");
        fragment_third=(MeFragment)getSupportFragmentManager().findFragmentByTag("me");
        ShowPage(1);    //默认显示记事本界面，主窗口

        // These are the same preference file and key that LisenceActivity writes when the user
        // agrees.
        SharedPreferences mPref=getSharedPreferences("sp_mja_note",MODE_PRIVATE);
        boolean isAgree = mPref.getBoolean("is_agree_lisence", false);
        if(!isAgree){
            //第一次弹出隐私政策和用户协议
            Intent it=new Intent(this,LisenceActivity.class);
            startActivity(it);
        }else{
            aftLisence();
        }
        // The launch intent is handled whether or not the agreement has been accepted.
        check_intent(getIntent());
    }

    //动态申请权限
    public void aftLisence(){
        // Called from onCreate once the agreement is accepted, or from LisenceActivity right after
        // agreeing. A user id of zero or less opens the login screen; otherwise the first-open
        // screen is shown at most once.
        PermissionCheck.CheckAllPermisions(this);
        if(m_dbAcc.getmCurUserId()<=0){
            Intent it=new Intent(this, login.class);
            startActivity(it);
        }else{
            SharedPreferences mPref=getSharedPreferences("sp_mja_note",MODE_PRIVATE);
            boolean is_first_open = mPref.getBoolean("is_first_open", true);
            if(is_first_open){
                SharedPreferences.Editor editor = mPref.edit();
                editor.putBoolean("is_first_open", false);
                // The flag is cleared before the screen starts, so the screen is not shown again
                // even if it is closed early.
                editor.commit();
                Intent it=new Intent(this, notRingActivity.class);
                startActivity(it);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(m_dbAcc==null){
            m_dbAcc=DbAccess.getInstance(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // One UpdateManager is created per activity instance, and the update check runs on every
        // resume.
        if(updateManager ==null) updateManager =new UpdateManager(getMainActivity());
        updateManager.checkUpdateInTime();
    }

    @Override
    protected void onDestroy() {
        // After this line getMainActivity returns null until a new instance is constructed.
        mainActivity = null;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        check_intent(intent);
    }

    private void check_need_toback(Intent _dt){
        boolean tobk=_dt.getBooleanExtra("to_back",false);
        if(tobk){
            moveTaskToBack(true);
        }
    }

    private void check_intent(Intent _dt){
        String act=_dt.getAction();
        // A null action is mapped to "" because a switch on a null String throws. Only "read_note"
        // acts, on the intent that starts the activity and on those delivered to an existing instance.
        switch (act==null?"":act){
            case "read_note":
                ShowModifyNote(_dt.getStringExtra("note_my_guid"));
                break;
        }
    }

    /**
     * GONE, not INVISIBLE, so the bar takes no layout space.
     */
    public void ShowTab(boolean isShow){
        if(isShow){
            tab_bottom.setVisibility(View.VISIBLE);
        }else{
            tab_bottom.setVisibility(View.GONE);
        }
    }

    private void InitView() {
        tab_bottom =(LinearLayout)findViewById(R.id.tab_bottom);
        linear_first = (LinearLayout) findViewById(R.id.line1);
        linear_second = (LinearLayout) findViewById(R.id.line2);
        linear_third = (LinearLayout) findViewById(R.id.line3);
        iv_first = (ImageView) findViewById(R.id.ic_1);
        iv_second = (ImageView) findViewById(R.id.ic_2);
        iv_third = (ImageView) findViewById(R.id.ic_3);
        tv_first = (TextView) findViewById(R.id.textview_1);
        tv_second = (TextView) findViewById(R.id.textview_2);
        tv_third = (TextView) findViewById(R.id.textview_3);
        linear_first.setOnClickListener(this);
        linear_second.setOnClickListener(this);
        linear_third.setOnClickListener(this);
    }

    public void ShowPage(int pagenum){
        // Page 2 is refused when the user id is zero or less. The tabs, the fragments and mCurPage
        // then keep their current state.
        if(pagenum == 2 && m_dbAcc.getmCurUserId() <= 0){
            T.showText(getApplicationContext(), "请先登录", Toast.LENGTH_SHORT);
            return;
        }
        // All tabs are reset and only the chosen one is highlighted. A number outside 1 to 3
        // leaves no tab highlighted, and InitFragment then hides every fragment without showing
        // any.
        restartButton();
        switch (pagenum) {
            case 1:
                iv_first.setImageResource(R.drawable.tab_note_sel);
                tv_first.setTextColor(ContextCompat.getColor(this,R.color.colorTextViewPress));
                break;
            case 2:
                iv_second.setImageResource(R.drawable.find_select);
                tv_second.setTextColor(ContextCompat.getColor(this,R.color.colorTextViewPress));
                break;
            case 3:
                iv_third.setImageResource(R.drawable.me_select);
                tv_third.setTextColor(ContextCompat.getColor(this,R.color.colorTextViewPress));
                break;
        }
        InitFragment(pagenum);
    }

    public void InitFragment(int pagenum){
        // Recorded even when pagenum is outside 1 to 3.
        mCurPage=pagenum;
        FragmentManager fragmentManager = getSupportFragmentManager();
        // 开启一个Fragment事务
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // 先隐藏固定的Fragment
        hideAllFragment(transaction);
        switch (pagenum){
            case 1:
                if(fragment_note==null){
                    // 如果FirstFragment为空，就新建一个实例
                    fragment_note=new NoteFragment();
                    // 将FirstFragment添加到界面上
                    transaction.add(R.id.frame_content,fragment_note,"note");
                }else{
                    // 如果FirstFragment不为空，则直接将它显示出来
                    transaction.show(fragment_note);
                }
                break;
            case 2:
                if(fragment_second==null){
                    // 如果fragment_second为空，就新建一个实例
                    fragment_second=new ListFragment();
                    // 将fragment_second添加到界面上
                    transaction.add(R.id.frame_content,fragment_second,"list");
                }else{
                    // 如果fragment_second不为空，则直接将它显示出来
                    transaction.show(fragment_second);
                }
                break;
            case 3:
                if(fragment_third==null){
                    // 如果fragment_third为空，就新建一个实例
                    fragment_third=new MeFragment();
                    // 将fragment_third添加到界面上
                    transaction.add(R.id.frame_content,fragment_third,"me");
                }else{
                    // 如果fragment_third不为空，则直接将它显示出来
                    transaction.show(fragment_third);
                }
                break;
        }
        // 提交操作
        transaction.commit();
    }
    // 重置底部按钮为未选中状态
    private void restartButton(){
        iv_first.setImageResource(R.drawable.tab_note_nor);
        iv_second.setImageResource(R.drawable.find_normal);
        iv_third.setImageResource(R.drawable.me_normal);
        tv_first.setTextColor(ContextCompat.getColor(this,R.color.colorTextViewNormal));
        tv_second.setTextColor(ContextCompat.getColor(this,R.color.colorTextViewNormal));
        tv_third.setTextColor(ContextCompat.getColor(this,R.color.colorTextViewNormal));
    }
    /**
     * Hiding every existing fragment first means only the fragment added or shown afterward is
     * visible.
     */
    private void hideAllFragment(FragmentTransaction transaction){
        if(fragment_note!=null){
            transaction.hide(fragment_note);
        }
        if(fragment_second!=null){
            transaction.hide(fragment_second);
        }
        if(fragment_third!=null){
            transaction.hide(fragment_third);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.line1:
                ShowPage(1);
                break;
            case R.id.line2:
                ShowPage(2);
                break;
            case R.id.line3:
                ShowPage(3);
                break;
        }
    }

    private long exitTime=0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment on page 1 or 2 gets the back key first and consumes it by returning true.
        // Page 3 always returns to page 1. Anything not handled falls through to the double-press
        // check.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(mCurPage==1){
                if(fragment_note.onKeyDown()){
                    return true;
                }
            }else if(mCurPage==2){
                if(fragment_second.onKeyDown()){
                    return true;
                }
            }else if(mCurPage==3){
                ShowPage(1);
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // exitTime starts at 0, so the first press always shows the hint. If that press
                // was at 10000 ms, a press at 11500 is 1500 ms later and moves the task back,
                // while a press at 12500 shows the hint again.
                if ((System.currentTimeMillis() - exitTime) > 2000) {
                    T.showText(getApplicationContext(), "再按一次返回桌面", Toast.LENGTH_SHORT);
                    exitTime = System.currentTimeMillis();
                } else {
                    // The task goes to the background and the activity is not finished.
                    moveTaskToBack(true);
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    private void ShowModifyNote(String note_guid){
        Intent it=new Intent();
        // With CLEAR_TOP plus SINGLE_TOP, a noteEdit already in the task is brought forward and
        // given the new intent instead of stacking another copy.
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.addFlags(Intent. FLAG_ACTIVITY_SINGLE_TOP );
        it.setClass(MainActivity.this,noteEdit.class);
        it.putExtra("myGuid",note_guid);
        startActivityForResult(it,0);
    }

    /**
     * With isConfirm true the user is asked first, and only the confirm button has a listener that
     * finishes the activity. With false it finishes at once.
     */
    public void exitApp(boolean isConfirm){
        if(isConfirm) {
            final SweetAlertDialog dlg=new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE);
            dlg.setTitleText("退出");
            dlg.setContentText("退出美捷便签");
            dlg.setConfirmText("退出");
            dlg.setCancelText("取消");
            dlg.setCanceledOnTouchOutside(true);
            dlg.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    dlg.dismissWithAnimation();
                    finish();
                }
            });
            dlg.show();
        }else{
            finish();
        }
    }

    /**
     * Unlike exitApp, this turns off all alarms through DbAccess before finishing.
     */
    public void exitAppTrue(){
        m_dbAcc.OpenAllAlarm(false);
        finish();
    }
}
