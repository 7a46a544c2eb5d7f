/*
 * Drives the main note list screen. It shows the notes of the current group in a paged list and
 * lets the user switch, add, rename and delete groups through a dropdown and a panel. It also
 * supports searching by text, multi-selecting notes for deletion, and opening the editor for a
 * note. Notes and groups come from the DbAccess singleton, and deletions are followed by a sync
 * request through its mSync. Screen modes (group panel, selection bar, search row) are tracked
 * only by view visibility, so many methods branch on those visibilities. The chosen group and the
 * last auto-sync time persist in the sp_mja_note preferences.
 */
package com.valnerex.www.mjastickynote;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valnerex.www.mjastickynote.adpter.GroupAdpter;
import com.valnerex.www.mjastickynote.adpter.GroupItem;
import com.valnerex.www.mjastickynote.adpter.NoteAdpter;
import com.valnerex.www.mjastickynote.adpter.NoteItem;
import com.valnerex.www.mjastickynote.baseFun.timeFun;
import com.valnerex.www.mjastickynote.db.DbAccess;
import com.valnerex.www.mjastickynote.pay.BuyActivity;
import com.valnerex.www.mjastickynote.tools.T;
import com.valnerex.www.mjastickynote.ui.LoadListView;
import com.valnerex.www.mjastickynote.ui.RoundImageView;
import com.valnerex.www.mjastickynote.ViewHolder.ViewHolder;

import java.util.List;

/**
 * Serves as the LoadListView paging listener through onLoad, and as the one click handler for each
 * button wired in InitView; onClick dispatches on the view id.
 */
public class NoteFragment extends Fragment implements LoadListView.ILoadListener2, View.OnClickListener {
    /**
     * Inflated once and kept, so coming back to this fragment reuses the same view tree together
     * with the state held in these fields.
     */
    private View mView=null;

    //同步中动画
    ObjectAnimator objectAnimator = null;
    //同步成功动画
    ObjectAnimator objectAnimatorSuccess = null;
    //同步失败动画
    ObjectAnimator objectAnimatorFail = null;
    /**
     * Status text beside the sync button; start_flash_sync and _showSuccess set its text, colour
     * and visibility.
     */
    private TextView tv_sync_info=null;

    //VIP提示
    LinearLayout layout_buy_vip=null;
    /**
     * Banner text, filled by RefreshUserInfo with either the remaining VIP time or the expired
     * message.
     */
    TextView tv_buy_vip;

    //自动刷新
    private Handler handlerRefresh = new Handler();
    /**
     * Self-reposting refresh task, created once by _openAutoRefresh and removed from
     * handlerRefresh in onDestroy.
     */
    private Runnable runRefresh = null;


    private LoadListView m_listView = null;
    LinearLayout btn_sync = null;

    private GroupAdpter mGroupAdpter = null;
    private NoteAdpter mNoteAdpter = null;
    /**
     * Group id whose notes are listed. Besides real group ids it can be _all_ or _desktop_;
     * onClick and doPopMenu treat those two and "1" as groups that cannot be renamed or deleted.
     */
    private String curGroupGuid = "1";      //"1"为默认组

    private LinearLayout mPanelGroup = null;
    private Button mBtnGroupSave = null;
    private Button mBtnGroupCancel = null;
    private EditText edit_text_group_name =null;

    private Button mBtnDelete = null;//垃圾箱按钮
    private LinearLayout mlayout_main=null;
    private LinearLayout layout_select_bar =null;//全选行
    private LinearLayout mlayout_bottom =null;//垃圾箱行
    private LinearLayout layout_search =null;//搜索框行 edit_text_search search_bg btn_search_cancel
    private LinearLayout layout_no_data =null;
    private EditText edit_text_search =null;
    private TextView btn_search_cancel=null;
    private SearchTextWatcher searchTextWatcher = null;

    private LinearLayout search_bg=null;

    private Button mBtnDelete_CancelSelect = null;
    private TextView mTxt_deleteInfo = null;
    private Button mBtnDelete_SelectAll = null;

    private RoundImageView btn_user = null;

    private FloatingActionButton floatingActionButton=null;

    /**
     * Set by ShowPanelGroup when the panel opens, and read by SaveGroup to choose between AddGroup
     * and ModifyGroup.
     */
    private boolean is_group_add = false;

    private ImageView btn_popmenu =null;
    //下拉菜单窗体
    private PopupWindow popupwindow=null;
    /**
     * Lives inside the dropdown popup, so it stays null until _InitGroupPopWnd has run.
     */
    private ListView lv_group_select = null;

    private TextView tv_group_name = null ;
    private  LinearLayout layout_goup_name = null ;
    private ImageView img_group_down = null;

    TextView group_panel_title = null;

    /**
     * Target of the group panel and the group menu actions. Filled from a long-pressed dropdown
     * row, or, for the overflow menu, from curGroupGuid together with the stored name.
     */
    private String cur_edit_group_id = "";
    private String cur_edit_group_name = "";
    /**
     * Both parameters are ignored; the fragment gets an empty argument bundle.
     */
    static public NoteFragment newInstance(String param1, String param2) {
        NoteFragment fragment = new NoteFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }


    public NoteFragment() {
        // Required empty public constructor

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    /**
     * Every database call goes through this singleton, built from the main activity rather than
     * from this fragment's context.
     */
    private static DbAccess getDB() {
        return DbAccess.getInstance(MainActivity.getMainActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // mView is cached, so InitView binds views and listeners only on the first call, and later
        // calls return the same tree.
        if(mView == null) {
            mView = inflater.inflate(R.layout.fragment_note, container, false);
            InitView(mView);
        }
    // Inflate the layout for this fragment
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        // Leaving the screen closes search mode. That also brings back the tab bar, hides the
        // keyboard and reloads the unfiltered list.
        if(layout_search.getVisibility()==View.VISIBLE){
            showSearch(false);
        }
        super.onPause();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    /**
     * view加载完毕后才能显示
     */
    @Override
    public void onResume() {
        super.onResume();
        // A null adapter marks the first resume after the view was built. The list has not been
        // loaded yet, so the saved group is read from preferences and loaded. Later resumes only
        // redraw the existing rows.
        if(mNoteAdpter==null) {
            Drawable drawable = getResources().getDrawable(R.drawable.btn_delete);
            // setCompoundDrawables uses the drawable's own bounds, so they must be set first; here
            // they form a square of the x20 dimension.
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.x20), getResources().getDimensionPixelSize(R.dimen.x20));
            mBtnDelete.setCompoundDrawables(null, drawable, null, null);
            RefreshUserInfo();
            curGroupGuid = _getLastSelGGuid();
            SetCurGroup(true,curGroupGuid,null, true);
        }else{
            RefreshNoteList(true, false);
        }
        _openAutoRefresh(true);

        SharedPreferences sp = getActivity().getSharedPreferences("sp_mja_note", Context.MODE_PRIVATE);
        long lastSyncTime= sp.getLong("sync_time",0);
        long nowTime = timeFun.getNowTimeMillis()/1000;
        // Times are in seconds. An automatic sync runs when more than 300 seconds have passed
        // since the stored sync_time. For example, a stored 1000 and now 1400 give 400, so it
        // syncs and stores 1400; at now 1200 the gap is 200 and nothing happens. A missing value
        // defaults to 0.
        if(nowTime-lastSyncTime>300) {
            getDB().mSync.StartSync(true);

            SharedPreferences.Editor editor = sp.edit();
            editor.putLong("sync_time", timeFun.getNowTimeMillis()/1000);
            editor.commit();
        }
    }

    @Override
    public void onDestroy() {

        // Stops the 60-second refresh loop, so it no longer touches the adapter once the fragment
        // is destroyed.
        _openAutoRefresh(false);
        super.onDestroy();
    }

    /**
     * Builds the three sync animations lazily, each only once: a single X flip of the sync button
     * for success, an endless back-and-forth rocking of the status text for failure, and an
     * endless blink of the sync button while syncing.
     */
    private void _initAnimat(){
        if(objectAnimatorSuccess==null) {
            objectAnimatorSuccess = ObjectAnimator.ofFloat(btn_sync, "rotationX", 0, 360);
            objectAnimatorSuccess.setDuration(1000);
        }
        if(objectAnimatorFail==null) {
            objectAnimatorFail = ObjectAnimator.ofFloat(tv_sync_info, "rotationY", -30, 30);
            objectAnimatorFail.setDuration(3000);
            objectAnimatorFail.setRepeatCount(ObjectAnimator.INFINITE);
            objectAnimatorFail.setRepeatMode(ObjectAnimator.REVERSE);
        }

        if(objectAnimator==null){
            objectAnimator = ObjectAnimator.ofFloat(btn_sync , "alpha", 0.0f,1.0f,0.0f,1.0f);
            objectAnimator.setDuration(2000);//动画时长（以毫秒为单位）。
            objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);//动画重复的次数。可以设置为整数或ValueAnimator.INFINITE（无限循环
            objectAnimator.setRepeatMode(ObjectAnimator.RESTART);//设置动画的重复模式，ValueAnimator.REVERSE和ValueAnimator.RESTART。
        }
    }
    /**
     * Reports sync progress. start=true stops any leftover success or failure animation and shows
     * the grey syncing text with the blink. start=false waits one second, then ends the blink and
     * shows either success or the red failure text. The failure text keeps rocking until the next
     * start. Returns at once when the fragment is not attached, because everything below works on
     * its views.
     */
    public void start_flash_sync(boolean start,boolean is_success){
        if(!isAdded()) return;
        _initAnimat();
        if(start){
            if(objectAnimatorFail.isRunning()) {
                objectAnimatorFail.end();
            }
            if(objectAnimatorSuccess.isRunning()){
                objectAnimatorSuccess.end();
            }
            tv_sync_info.setText("同步..");
            tv_sync_info.setTextColor(colorSyncing);
            tv_sync_info.setVisibility(View.VISIBLE);
            objectAnimator.start();
        }
        else {
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    objectAnimator.end();
                    if(is_success) _showSuccess();
                    else {
                        tv_sync_info.setTextColor(colorSyncFail);
                        tv_sync_info.setText("失败");
                        tv_sync_info.setVisibility(View.VISIBLE);
                        objectAnimatorFail.start();
                    }
                }
            }, 1000);
        }
    }
    /**
     * The success label is hidden three seconds later only if no sync or failure animation started
     * in the meantime, so a newer status is not blanked.
     */
    private void _showSuccess(){
        objectAnimatorSuccess.start();
        tv_sync_info.setTextColor(colorSyncSucc);
        tv_sync_info.setText("成功");
        tv_sync_info.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                if(!objectAnimator.isRunning()&&!objectAnimatorFail.isRunning()){
                    tv_sync_info.setVisibility(View.INVISIBLE);
                }
            }
        }, 3000);
    }

    /**
     * Looks up each view the fragment uses and routes their clicks to onClick. onResume and the
     * list handlers depend on these fields being set here.
     */
    private void InitView(View view){
        mlayout_main =  (LinearLayout)  view.findViewById(R.id.layout_main);

        img_group_down = (ImageView) view.findViewById(R.id.img_group_down);
        tv_group_name = (TextView)view.findViewById(R.id.tv_group_name);
        layout_goup_name= (LinearLayout) view.findViewById(R.id.layout_goup_name);
        layout_goup_name.setOnClickListener(this);

        mPanelGroup = (LinearLayout) view.findViewById(R.id.panel_group_new);
        mPanelGroup.setOnClickListener(this);
        mBtnGroupSave = (Button) view.findViewById(R.id.btn_group_save);
        mBtnGroupSave.setOnClickListener(this);
        mBtnGroupCancel = (Button) view.findViewById(R.id.btn_group_cancel);
        mBtnGroupCancel.setOnClickListener(this);
        edit_text_group_name = (EditText) view.findViewById(R.id.edit_text_group_name);
        group_panel_title = (TextView)view.findViewById(R.id.group_panel_title);

        floatingActionButton = (FloatingActionButton)view.findViewById(R.id.floatingActionButton);
        floatingActionButton.setOnClickListener(this);

        layout_search =(LinearLayout) view.findViewById(R.id.layout_search);
        edit_text_search = (EditText) view.findViewById(R.id.edit_text_search);
        search_bg =(LinearLayout) view.findViewById(R.id.search_bg);
        search_bg.setOnClickListener(this);//搜索空白区
        btn_search_cancel =(TextView) view.findViewById(R.id.btn_search_cancel);
        btn_search_cancel.setOnClickListener(this);


        //垃圾箱区域
        mlayout_bottom= (LinearLayout) view.findViewById(R.id.layout_bottom);
        mBtnDelete = (Button) view.findViewById(R.id.btn_delete);
        mBtnDelete.setOnClickListener(this);
        layout_select_bar = (LinearLayout) view.findViewById(R.id.layout_select_bar);
        mBtnDelete_SelectAll = (Button) view.findViewById(R.id.btnDelete_SelectAll);
        mBtnDelete_SelectAll.setOnClickListener(this);
        mBtnDelete_CancelSelect = (Button) view.findViewById(R.id.btnDelete_CancelSelect);
        mBtnDelete_CancelSelect.setOnClickListener(this);
        mTxt_deleteInfo = (TextView) view.findViewById(R.id.txt_deleteInfo);

        btn_popmenu = (ImageView) view.findViewById(R.id.btn_popmenu);
        btn_popmenu.setOnClickListener(this);

        layout_no_data =(LinearLayout) view.findViewById(R.id.layout_no_data);
        btn_sync = (LinearLayout) view.findViewById(R.id.btn_sync);
        btn_sync.setOnClickListener(this);
        tv_sync_info=(TextView)view.findViewById(R.id.tv_sync_info);

        btn_user = (RoundImageView) view.findViewById(R.id.btn_user);
        btn_user.setOnClickListener(this);

        view.findViewById(R.id.btn_buy_vip).setOnClickListener(this);
        layout_buy_vip=(LinearLayout)view.findViewById(R.id.layout_buy_vip);
        tv_buy_vip=(TextView)view.findViewById(R.id.tv_buy_vip);

        m_listView = (LoadListView) view.findViewById(R.id.lv_listview);
        // Registers this fragment so that LoadListView calls onLoad to fetch the next page.
        m_listView.setInterface(this);

        InitListViewEvent();

    }

    private void InitListViewEvent() {
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                NoteItem item = (NoteItem) mNoteAdpter.getItem(position);
                // Outside selection mode, a tap opens the editor. Inside it, the row's checkbox
                // and the item's selected flag are flipped together, and then the counter is
                // updated.
                if(layout_select_bar.getVisibility()==View.GONE) ShowModifyNote(item.getM_MyGuid());
                else {
                    ViewHolder viewHolder = (ViewHolder) view.getTag();
                    if (viewHolder != null) {
                        viewHolder.cb.toggle();
                        item.setSelected(!item.isSelected());
                        RefreshSelectedInfo();
                    }
                }
            }
        });
        m_listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press only starts selection mode. Returning false while already selecting
                // lets the event pass on. The pressed note is marked after ShowDeleteSelect has
                // cleared all selections, so the order of these calls matters.
                if(layout_select_bar.getVisibility()!=View.GONE) return false;
                ShowDeleteSelect(true);
                NoteItem item = (NoteItem) mNoteAdpter.getItem(position);
                item.setSelected(true);
                RefreshSelectedInfo();
                return true;
            }
        });
    }
    /**
     * 读取上次选择的组
     * */
    private String _getLastSelGGuid(){
        SharedPreferences sp = getActivity().getSharedPreferences("sp_mja_note", Context.MODE_PRIVATE);
        // The key includes the current user id, so each account remembers its own group; a missing
        // or empty value falls back to "1".
        String result = sp.getString("last_sel_group_guid_"+getDB().getmCurUserId(), "1");
        if(result.equals(""))
            result="1";
        return result;
    }
    /**
     * 保存选择的组
     * */
    private void _saveLastSelGGuid(String sel_group){
        SharedPreferences sp = getActivity().getSharedPreferences("sp_mja_note", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        // Uses the same per-user key that _getLastSelGGuid reads.
        editor.putString("last_sel_group_guid_"+getDB().getmCurUserId(), sel_group);
        editor.commit();
    }
//*******************************按钮************************************
    /**
     * 显示便签编辑界面
     * @param note_guid
     * */
    public void ShowModifyNote(String note_guid){

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 把返回首页的activity之上的都关闭掉了
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);//设置不重新实例化AC
        intent.setClass(MainActivity.getMainActivity(), noteEdit.class);
        intent.putExtra("myGuid",note_guid);
        // Request code 0 routes the editor's result to onActivityResult, which merges the edited
        // note or reloads the list.
        startActivityForResult(intent, 0);

    }
    /**
     * 更新选择了多少的显示
     * */
    private void RefreshSelectedInfo(){
        if(layout_select_bar.getVisibility()!=View.VISIBLE) return;         //用户已经点击取消选择了

        // Shows the count as selected over loaded rows, for example 3/12. The select-all button
        // turns into deselect-all only when CheckIsAllSeleced reports every loaded row selected.
        int select_count = mNoteAdpter.GetSelectedNum();
        mTxt_deleteInfo.setText("已选择"+select_count+"/" + mNoteAdpter.getCount()+"项");
        if(mNoteAdpter.CheckIsAllSeleced()){
            mBtnDelete_SelectAll.setText("全不选");
        }else{
            mBtnDelete_SelectAll.setText("全选");
        }

    }

    /**
     * Runs after the user confirms. It walks the adapter backwards so that removing index i does
     * not shift the rows still to be visited. Each selected note is marked through ToDelete and
     * dropped from mData, and then one sync is requested for all of them.
     */
    private void btnDelete(){

        for(int i = mNoteAdpter.getCount()-1 ;i>=0;i--){
            NoteItem nt_item = (NoteItem) mNoteAdpter.getItem(i);
            String guid = nt_item.getM_MyGuid();
            if(nt_item.isSelected()) {
                getDB().ToDelete(2, guid);
                mNoteAdpter.mData.remove(i);
            }
        }

        getDB().mSync.StartSync(true);

        // Leaves selection mode first; the refresh that follows then shows the empty layout if no
        // rows are left.
        ShowDeleteSelect(false);
        RefreshNoteList(false,true);
    }

    /**
     * 显示或者隐藏组管理面板
     * */
    private void ShowPanelGroup(boolean show,boolean is_group_add){

        // When opening, the title and the prefilled text depend on the mode. Add mode prefills a
        // default name, selected so that typing replaces it. Edit mode prefills
        // cur_edit_group_name. For "1", "_all_" and "_desktop_", edit mode shows a toast and
        // returns after the panel is already visible, before the keyboard opens and the tab bar is
        // hidden.
        if(show){
            this.is_group_add = is_group_add;
            if(this.is_group_add){
                group_panel_title.setText("新建便签组");
            }else{
                group_panel_title.setText("修改便签组");
            }

            floatingActionButton.setVisibility(View.GONE);
            mPanelGroup.setVisibility(View.VISIBLE);
            edit_text_group_name.requestFocus();
            if(is_group_add){
                edit_text_group_name.setText("便签组");
                edit_text_group_name.selectAll();
            }else{
                edit_text_group_name.setText(cur_edit_group_name);
                if(cur_edit_group_id.equals("1")) {
                    T.showText(MainActivity.getMainActivity().getApplicationContext(),"不能修改默认分组");
                    return;
                }
                if(cur_edit_group_id.equals("_all_")) {
                    T.showText(MainActivity.getMainActivity().getApplicationContext(),"不能修改全部分组");
                    return;
                }
                if(cur_edit_group_id.equals("_desktop_")) {
                    T.showText(MainActivity.getMainActivity().getApplicationContext(),"不能修改此分组");
                    return;
                }
                edit_text_group_name.selectAll();
                edit_text_group_name.requestFocus();
            }

            showkeybord(true,edit_text_group_name.getContext(),edit_text_group_name.getWindowToken());
            MainActivity.mainActivity.ShowTab(false);
        }else{
            // Closing brings back the add button and the tab bar and hides the keyboard. Taps on
            // the panel background and on the cancel button both arrive here.
            floatingActionButton.setVisibility(View.VISIBLE);
            edit_text_group_name.clearFocus();
            mPanelGroup.setVisibility(View.GONE);
            MainActivity.mainActivity.ShowTab(true);
            showkeybord(false,edit_text_group_name.getContext(),edit_text_group_name.getWindowToken());
        }


    }

    /**
     * 保存便签组
     * @return false表示添加失败
     * */
    private boolean SaveGroup(){
        String group_name = edit_text_group_name.getText().toString().trim();

        // A blank or whitespace-only name returns false before the close below, so the panel stays
        // open.
        if(group_name.equals("")) return false;

        if(is_group_add){
            // AddGroup's empty result counts as failure. On success the new group becomes current
            // and the list reloads from page 0.
            String group_guid = getDB().AddGroup(group_name);
            if(group_guid.equals("")) return false;
            SetCurGroup(true, group_guid, group_name,false);
        }else{
            // Renames only when the text changed. The header label and the list are refreshed only
            // if the renamed group is the one being shown.
            if(!cur_edit_group_name.equals(group_name)){
                getDB().ModifyGroup(group_name,cur_edit_group_id );
                if(cur_edit_group_id.equals(curGroupGuid)){
                    SetCurGroup(true,cur_edit_group_id,group_name, true );
                }
            }
        }
        ShowPanelGroup(false,false);

        // Selection mode is closed as well, which clears all selections.
        ShowDeleteSelect(false);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 0 is handled; it is used for both new and edited notes. When note_rlt
        // is 1, the note named by my_guid is read back, converted to a NoteItem and merged into
        // the adapter with ModifyToList.
        if (data==null) return;
        Bundle bundle = data.getExtras();

        switch (requestCode) {
            case 0:
                if (bundle.getInt("note_rlt") == 1) {
                    String my_guid =bundle.getString("my_guid");
                    Cursor note = getDB().GetNote(my_guid);
                    // An emptied note was deleted by the editor: reload instead of re-adding it.
                    if (note.getInt(note.getColumnIndex("DeleteFlag")) == 1) {
                        note.close();
                        InitNoteList(true);
                        break;
                    }
                    NoteItem noteItem = getDB().getNoteItem(note, null, null);
                    note.close();
                    mNoteAdpter.ModifyToList(noteItem);
                    RefreshNoteList(true,true);
                }
                break;
            default:
                break;
        }
    }
    /**
     * 显示分组选择菜单
     * @param is_show 是否显示下拉菜单
     * */
    public void ShowGroupSelectMenu(boolean is_show){


        // The popup is built on first use only; later calls reuse it.
        _InitGroupPopWnd(mView);

        if(is_show) {
            // Group data is fetched again each time the menu opens, so groups added, renamed or
            // deleted since the last open show up.
            if(mGroupAdpter==null)
                mGroupAdpter = new GroupAdpter(MainActivity.mainActivity, getDB().getGroupData());
            else
                mGroupAdpter.SetDate(getDB().getGroupData());
            mGroupAdpter.setM_cur_guid(curGroupGuid);
            lv_group_select.setAdapter(mGroupAdpter);
            int pos = mGroupAdpter.getPositionByGuid(curGroupGuid);
            // Scrolls so that the current group sits four rows below the top when possible.
            // Position 6 selects row 2, and positions 0 to 3 select row 0.
            if(pos<4){
                pos = 0;
            }else{
                pos -= 4;  //向前移动四个  __all_  _desk  _add  1
            }
            lv_group_select.setSelection(pos);

            img_group_down.setImageResource(R.drawable.drop_up);
            tv_group_name.setTextColor( getActivity().getResources().getColor(R.color.group_sel_cur));

            // Anchored below the main header row, with a 5-pixel vertical offset.
            popupwindow.showAsDropDown(mlayout_main,0,5);
        }else{

            // The dismiss listener also routes here, so closing by a tap outside resets the arrow
            // and the text colour in the same way.
            img_group_down.setImageResource(R.drawable.drop_down);
            tv_group_name.setTextColor( getActivity().getResources().getColor(R.color.group_sel_nor));
            popupwindow.dismiss();
        }
    }

    protected void _InitGroupPopWnd(View anchor){
        if (popupwindow != null) {
            return;
        }

        View inflate = getLayoutInflater().inflate(R.layout.group_dropdown, null,false);

        popupwindow = new PopupWindow(inflate, ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT);

        SharedPreferences sp = getActivity().getSharedPreferences("sp_mja_note", Context.MODE_PRIVATE);

        // The height is measured once and cached in popGroupHeight; until then the popup keeps
        // WRAP_CONTENT.
        int pre_height = sp.getInt("popGroupHeight", 0);
        if(pre_height>0){
            popupwindow.setHeight(pre_height);
        }else {
            // 高度在布局完成后计算：窗口高度减去状态栏和顶部栏
            final View decorView = getActivity().getWindow().getDecorView();
            Window window= getActivity().getWindow();
            View content = window.findViewById(Window.ID_ANDROID_CONTENT);
            // Posting to the content view delays the measurement until after layout, when the
            // decor view has its real height. For example, decor 1920, status bar 72 and top bar
            // 144 give 1704 pixels.
            content.post(new Runnable() {
                @Override
                public void run() {
                    int statusBarHeight = getResources().getDimensionPixelSize(getResources().getIdentifier("status_bar_height","dimen",
                            "android"));
                    int topHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.top_height);
                    int height = decorView.getHeight() - statusBarHeight - topHeight;
                    popupwindow.setHeight(height);

                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("popGroupHeight", height);
                    editor.commit();
                }
            });
        }
        // 设置弹出窗体具有焦点
        popupwindow.setBackgroundDrawable(getResources().getDrawable(R.color.transbg));
        popupwindow.setFocusable(true);

        popupwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ShowGroupSelectMenu(false);
            }
        });
        inflate.findViewById(R.id.layout_group_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowGroupSelectMenu(false);
            }
        });
        lv_group_select = (ListView) inflate.findViewById(R.id.lv_group_select);
        lv_group_select.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                GroupItem item  = (GroupItem) mGroupAdpter.getItem(position);

                // The _add_ row opens the new-group panel instead of selecting a group. Any other
                // row becomes current, with its page reset to 0.
                if(item.getGroup_guid().equals("_add_") ){
                    ShowPanelGroup(true,true);
                }else{
                    SetCurGroup(true,item.getGroup_guid(),item.getGroup_name(),false);
                }

                ShowGroupSelectMenu(false);
            }
        });
        lv_group_select.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the pressed row as the edit target and shows its name in a toast. Only
                // real groups get the main menu, without the search and add-group items; pseudo
                // rows and "1" get the toast alone. Returns true so the long press is consumed.
                GroupItem item = (GroupItem) mGroupAdpter.getItem(position);
                cur_edit_group_id = item.getGroup_guid();
                cur_edit_group_name = item.getGroup_name();
                Toast.makeText(getContext(),cur_edit_group_name,Toast.LENGTH_LONG).show();
                if(!cur_edit_group_id.equals("_add_")&&
                        !cur_edit_group_id.equals("_all_")&&
                        !cur_edit_group_id.equals("_desktop_")&&
                        !cur_edit_group_id.equals("1")) {
                    PopupMenu popup = new PopupMenu(getActivity(),view);
                    popup.getMenuInflater().inflate(R.menu.menu_main, popup.getMenu());
                    popup.setGravity(Gravity.END);//设置菜单位置
                    popup.getMenu().removeItem(R.id.action_search);//删除搜索按钮
                    popup.getMenu().removeItem(R.id.action_add_group);//删除新建分组菜单

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            doPopMenu(item.getItemId());
                        return true;
                        }
                    });

                    popup.show();
                }
                return true;
            }
        });
    }
    /**
     * 设置当前显示的分组
     * @param  refresh 是否刷新显示
     * @param  curGroupGuid 要设为当前组的guid
     * @param  group_name 组名
     * @param  keep_page_index 保持返回页数不变
     * */
    public void SetCurGroup(boolean refresh,String curGroupGuid,String group_name,boolean keep_page_index){

        // A null id keeps the current group. A null name is looked up, and if the lookup finds
        // nothing the view falls back to "1" with the default name. The choice is saved per user
        // only when the id actually changed.
        String old_group_guid = this.curGroupGuid;
        //如果传入参数是空值 就使用上次保存的组数据位置
        if(curGroupGuid!=null)
            this.curGroupGuid = curGroupGuid;
        if(group_name==null){
            group_name = getDB().getGroupNameByGuid(this.curGroupGuid);
            if(group_name==null){
                this.curGroupGuid = "1";
                group_name = "默认分组";
            }
        }

        tv_group_name.setText(group_name);
        if(!this.curGroupGuid.equals(old_group_guid)){
            _saveLastSelGGuid(this.curGroupGuid);
        }
        if(refresh)
            InitNoteList( keep_page_index);

    }



    /**
     * 刷新便签列表
     * 并显示或者隐藏为空组件
     * @param notify 是否重新刷新
     * @param check_null 是否检查空白后显示空布局和
     * */
    public void RefreshNoteList(boolean notify,boolean check_null) {
        if(notify)
             mNoteAdpter.notifyDataSetChanged();

        if(check_null) {
            // With search open and a blank term, the empty-state view is left as it is, so opening
            // search does not show the no-data view. With a term and no hits, or outside search,
            // it is shown.
            if (mNoteAdpter.getCount() <= 0) {
                if (layout_search.getVisibility() == View.VISIBLE) {
                    if (!edit_text_search.getText().toString().trim().equals("")) {
                        layout_no_data.setVisibility(View.VISIBLE);
                    }
                } else {
                    layout_no_data.setVisibility(View.VISIBLE);
                }
            } else {
                layout_no_data.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Reloads the list from the database for curGroupGuid, filtering by the search text only while
     * the search row is visible. The saved page index and the keep flag are passed to getData, and
     * the adapter is reattached to the list.
     */
    public void InitNoteList( boolean keep_page_index){
        // Does nothing while the fragment is detached, because it reads fragment views and the
        // activity.
        if(!isAdded()) return;
        int index=0;
        if(keep_page_index && mNoteAdpter !=null)
            index = mNoteAdpter.getCurPage();
        String search_val = null;
        if(layout_search.getVisibility()==View.VISIBLE) search_val = edit_text_search.getText().toString();
        if(mNoteAdpter ==null)
            mNoteAdpter = new NoteAdpter(MainActivity.mainActivity, getDB().getData(curGroupGuid,search_val,index,keep_page_index),curGroupGuid);
        else
            mNoteAdpter.SetDate(getDB().getData(curGroupGuid,search_val,index,keep_page_index),curGroupGuid);

        m_listView.setAdapter(mNoteAdpter);

        if(keep_page_index){
            // Clamps the saved page to count/10 when fewer rows came back. For example, 25 rows
            // with a saved page 5 give page 2, and a single row gives page 0.
            if( mNoteAdpter.getCurPage()>(mNoteAdpter.getCount()/10) ) {
                mNoteAdpter.setCurPage(mNoteAdpter.getCount() / 10);//页为0就是第一页 就算数量为1也有1页
            }
        }else{
            mNoteAdpter.setCurPage(0);
        }

        // Afterwards the empty layout is updated for the new data, and in selection mode the
        // counter is updated too.
        RefreshNoteList(false, true);
        RefreshSelectedInfo();

    }

    /**
     * 显示或者隐藏多选删除
     * @param is_show 是否显示多选删除
     * */
    private void ShowDeleteSelect(boolean is_show){

        // Selection mode hides the header, the add button and the tab bar, and switches the
        // adapter to checkbox display. Entering and leaving both clear every selection. On
        // leaving, the header, tabs and add button come back only when search is not open, since
        // search keeps them hidden.
        if(is_show) {
            floatingActionButton.setVisibility(View.GONE);
            mlayout_main.setVisibility(View.GONE);
            mNoteAdpter.m_bShowNormal = false;
            mNoteAdpter.selectAll(false);
            layout_select_bar.setVisibility(View.VISIBLE);
            MainActivity.mainActivity.ShowTab(false);
            mlayout_bottom.setVisibility(View.VISIBLE);
        }else{
            layout_select_bar.setVisibility(View.GONE);
            mlayout_bottom.setVisibility(View.GONE);
            mNoteAdpter.m_bShowNormal = true;
            mNoteAdpter.selectAll(false);
            if(layout_search.getVisibility()==View.GONE){
                mlayout_main.setVisibility(View.VISIBLE);
                MainActivity.mainActivity.ShowTab(true);
                floatingActionButton.setVisibility(View.VISIBLE);
            }
        }

        RefreshNoteList(true,false);
    }
    /**
     * Resets paging and reads the saved group id again, without reloading the list here.
     */
    public void ResetCurGroup(){

        mNoteAdpter.setCurPage(0);
        curGroupGuid = _getLastSelGGuid();
    }

    public void RefreshUserInfo(){

        // A positive user id counts as logged in. The avatar falls back to the placeholder when no
        // user image is loaded.
        if(getDB().getmCurUserId()>0){
            if(getDB().mCurUserImg!=null){
                btn_user.setImageBitmap(getDB().mCurUserImg);
            }else {
                btn_user.setImageResource(R.drawable.user_un_login);
            }
            String time_show = timeFun.Second2YMD(getDB().user_vip_remain_second,false);
            // The threshold is 15 days in seconds, 1,296,000. For example, 172,800 seconds
            // remaining shows the banner with the remaining time, while zero or less shows the
            // expired text.
            if(getDB().user_vip_remain_second<86400*15){//会员快过期了15天
                layout_buy_vip.setVisibility(View.VISIBLE);
                if(getDB().user_vip_remain_second<=0){
                    tv_buy_vip.setText( "同步失败，会员已过期");
                }else {
                    tv_buy_vip.setText("VIP仅剩" + time_show);
                }
            }else{
                layout_buy_vip.setVisibility(View.GONE);
            }

        }else{
            btn_user.setImageResource(R.drawable.user_un_login);
            layout_buy_vip.setVisibility(View.GONE);
        }

    }

    /**
     * 返回时先判断控件状态
     * */
    public boolean onKeyDown(){
        // Closes the topmost open layer, checking in the order group panel, selection, search.
        // Returns true when it used the back key, and false when nothing was open.
        if(mPanelGroup.getVisibility()==View.VISIBLE){
            ShowPanelGroup(false,false);
            return true;
        }
        else if(layout_select_bar.getVisibility()==View.VISIBLE){
            ShowDeleteSelect(false);
            return true;
        }
        else if(layout_search.getVisibility() == View.VISIBLE){
            showSearch(false);
            return  true;
        }
        return false;
    }

    private void showSearch(boolean is_show){

        if(is_show){
            // Opening switches the adapter to search mode and hides the header, tabs and add
            // button. The term is cleared before the watcher is attached, so clearing it does not
            // trigger a reload. Then the keyboard is shown.
            mNoteAdpter.setSearchMode(true);
            floatingActionButton.setVisibility(View.GONE);
            mlayout_main.setVisibility(View.GONE);
            MainActivity.mainActivity.ShowTab(false);
            search_bg.setVisibility(View.VISIBLE);
            layout_search.setVisibility(View.VISIBLE);
            edit_text_search.setText("");
            edit_text_search.requestFocus();
            if(searchTextWatcher==null){
                searchTextWatcher = new SearchTextWatcher();
            }
            edit_text_search.addTextChangedListener(searchTextWatcher);

            showkeybord(true,edit_text_search.getContext(),edit_text_search.getWindowToken());
        }else{
            mNoteAdpter.setSearchMode(false);
            search_bg.setVisibility(View.GONE);
            layout_search.setVisibility(View.GONE);
            showkeybord(false,edit_text_search.getContext(),edit_text_search.getWindowToken());
            MainActivity.mainActivity.ShowTab(true);
            mlayout_main.setVisibility(View.VISIBLE);
            floatingActionButton.setVisibility(View.VISIBLE);

            //如果从选择多删除搜索,就删除多选删除
            if(layout_select_bar.getVisibility()==View.VISIBLE){
                ShowDeleteSelect(false);
            }
            // The watcher is detached so that text changes while search is hidden do not reload
            // the list.
            edit_text_search.removeTextChangedListener(searchTextWatcher);

        }
        // In both cases the list reloads from page 0, filtered only while the search row is
        // visible.
        InitNoteList(false);
    }
    /**
     * Status text colours used by start_flash_sync and _showSuccess: opaque grey for syncing,
     * green for success, red for failure.
     */
    final int colorSyncing = Color.argb(255,126,126,126);
    final int colorSyncSucc = Color.argb(255,0,200,0);
    final int colorSyncFail = Color.argb(255,255,0,0);
    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.floatingActionButton:
                Intent intent = new Intent();
                intent.setClass(MainActivity.mainActivity, noteEdit.class);
                // New notes are filed under the current group, except that _all_ and _desktop_ are
                // mapped to "1".
                intent.putExtra("groupGuid", curGroupGuid.equals("_all_") || curGroupGuid.equals("_desktop_")?"1":curGroupGuid);
                startActivityForResult(intent, 0);
                break;
            case R.id.btn_user:
                // A logged-in user goes to page 3 of the main activity; anyone else goes to the
                // login screen.
                if(getDB().getmCurUserId()>0)
                    MainActivity.mainActivity.ShowPage(3);
                else{
                    intent = new Intent();
                    intent.setClass(MainActivity.mainActivity,login.class);
                    startActivity(intent);
                }
                break;
            case  R.id.panel_group_new:
            case  R.id.btn_group_cancel:
                ShowPanelGroup(false,false);
                break;
            case R.id.btn_group_save:
                SaveGroup();
                break;
            case R.id.layout_goup_name:
                ShowGroupSelectMenu(true);
                break;
            case R.id.btn_delete:
                // Counts selected rows first, so an empty selection gets a toast instead of a
                // confirmation dialog.
                int delete_count = 0;
                for(int i = 0; i < mNoteAdpter.getCount(); i++){
                    NoteItem nt_item = (NoteItem) mNoteAdpter.getItem(i);
                    if(nt_item.isSelected()) {
                        delete_count++;
                    }
                }
                if(delete_count==0){
                    T.showText(getActivity().getApplicationContext(),"请选择要删除的便签");
                    return;
                }

                String delete_info="";
                if(delete_count>0){
                    delete_info = "确定要删除"+delete_count+"条便签吗?";
                }

                final SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
                dialog.setTitleText("删除便签");
                dialog.setContentText(delete_info);
                dialog.setConfirmText("删除");
                dialog.setCancelText("取消");
                dialog.setCanceledOnTouchOutside(true);
                dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        dialog.dismissWithAnimation();
                        btnDelete();
                      }
                });
                dialog.show();

                break;
            case R.id.btnDelete_SelectAll:

                // Toggles: if every row is already selected this clears them all, otherwise it
                // selects all.
                mNoteAdpter.selectAll(!mNoteAdpter.CheckIsAllSeleced());
                RefreshNoteList(true,false);
                RefreshSelectedInfo();

                break;
            case R.id.btnDelete_CancelSelect:
                ShowDeleteSelect(false);
                break;
            case R.id.btn_sync:

                if(getDB().getmCurUserId()<=0){//没登录
                    intent = new Intent();
                    intent.setClass(MainActivity.mainActivity,login.class);
                    startActivity(intent);
                }
                else{
                    // The sync button needs a logged-in user; otherwise it opens the login screen
                    // instead.
                    getDB().mSync.StartSync(false);
                }

                break;
            case R.id.btn_popmenu:
                PopupMenu popup = new PopupMenu(getActivity(), v);
                popup.getMenuInflater().inflate(R.menu.menu_main, popup.getMenu());

                // Delete and rename are not offered for the default group or the two pseudo
                // groups.
                if(curGroupGuid.equals("1")||
                        curGroupGuid.equals("_all_")||
                        curGroupGuid.equals("_desktop_") ){
                    popup.getMenu().removeItem(R.id.action_delete_group);      //全部便签和桌面不能删除
                    popup.getMenu().removeItem(R.id.action_modify_group);
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // The menu acts on the current group; its name comes from the database
                        // because the group dropdown may not have been opened yet.
                        cur_edit_group_id = curGroupGuid;
                        cur_edit_group_name = getDB().getGroupNameByGuid(curGroupGuid);
                        doPopMenu(item.getItemId());
                        return true;
                    }
                });

                popup.show();

                break;
            case R.id.search_bg:
            case R.id.btn_search_cancel:
                showSearch(false);
                break;
            case R.id.btn_buy_vip:
                startActivity(new Intent(getActivity(),BuyActivity.class));
              break;
        }

    }
    /**
     * Handles choices from both the overflow menu and the dropdown long-press menu. Group actions
     * use cur_edit_group_id and cur_edit_group_name, as set by whichever menu was opened.
     */
    public void doPopMenu(int id){
        if(id==R.id.action_sync){
            if(getDB().getmCurUserId()<=0){//没登录
                Intent intent = new Intent();
                intent.setClass(MainActivity.mainActivity,login.class);
                startActivity(intent);
            }
            else {
                getDB().mSync.StartSync(false);
                T.showText(MainActivity.getMainActivity().getApplicationContext(), "正在同步...", Toast.LENGTH_LONG);
            }
        }else if(id==R.id.action_modify_group){
            ShowGroupSelectMenu(false);
            ShowPanelGroup(true,false);
        }else if(id == R.id.action_add_group){
            ShowGroupSelectMenu(false);
            ShowPanelGroup(true, true);
        }else if(id==R.id.action_search){
            showSearch(true);
        }else if(id == R.id.action_exit){
            MainActivity.mainActivity.exitApp(true);
        }
        else if(id==R.id.action_delete_group){
            if(cur_edit_group_id.equals("_all_")) return ;//所有不能删除
            else if(cur_edit_group_id.equals("1")) return ;//默认不能删除
            else if(cur_edit_group_id.equals("_desktop_")) return ;//桌面不能删除
            // A group that still holds notes is refused, and the toast shows how many notes it
            // holds.
            int num = getDB().GetGroupNotes(cur_edit_group_id);
            if(num>0){
                T.showText(MainActivity.getMainActivity().getApplicationContext(), "不能删除，此分组内有"+num+"个便签",Toast.LENGTH_SHORT,false);
                return ;
            }
            final SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE);
            dialog.setTitleText("删除分组");
            dialog.setContentText(cur_edit_group_name);
            dialog.setConfirmText("删除");
            dialog.setCancelText("取消");
            dialog.setCanceledOnTouchOutside(true);
            dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    dialog.dismissWithAnimation();

                    ShowGroupSelectMenu(false);
                    getDB().ToDelete(1, cur_edit_group_id);
                    getDB().mSync.StartSync(true);
                    // If the deleted group was the one being shown, the view switches to "1" and
                    // starts again from page 0.
                    if (cur_edit_group_id.equals(curGroupGuid)) {
                        SetCurGroup(true, "1", "默认分组",false);
                    }

                }
            });
            dialog.show();

        }
    }


    /**
     * 显示和隐藏键盘
     * @param show 是否显示
     * */
    private void showkeybord(boolean show,Context context,IBinder ib){

        // Showing toggles the soft keyboard through the field's context. Hiding needs the field's
        // window token.
        if(show){

            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
        }else{
            InputMethodManager imm = (InputMethodManager) MainActivity.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(ib, 0);
        }
    }

    /**
     * Every 60 seconds the loaded rows are redrawn without reloading, and the runnable reposts
     * itself. It is created and posted only while runRefresh is null, so later onResume calls do
     * not stack timers. Closing removes the pending post.
     */
    private void _openAutoRefresh(boolean open){
        if(open) {
            if(runRefresh==null) {
                runRefresh = new Runnable() {

                    @Override
                    public void run() {
                        if (mNoteAdpter != null) {
                            RefreshNoteList(true,false);
                        }

                        handlerRefresh.postDelayed(this, 60000);// 间隔60秒
                    }
                };
                handlerRefresh.postDelayed(runRefresh, 60000);// 打开定时器，60秒后执行runnable代码
            }
        }else{
            handlerRefresh.removeCallbacks(runRefresh);
        }
    }
    @Override
    public void onLoad() {
        //下一页
        String search_val = null;
        if(layout_search.getVisibility()==View.VISIBLE) search_val = edit_text_search.getText().toString();

        // Requests the page after the current one, with the same group and search filter. For
        // example, with page 2 loaded, page 3 is fetched and appended, and getCurPage becomes 3.
        // loadComplete is then told how many rows arrived.
        List<NoteItem> newData = getDB().getData(curGroupGuid, search_val, mNoteAdpter.getCurPage() + 1,false);

        mNoteAdpter.AddToList(newData);
        mNoteAdpter.setCurPage(mNoteAdpter.getCurPage() + 1);
        m_listView.loadComplete(mNoteAdpter,newData.size());

        //如果选择模式增加项需要重新显示选择数量
        if(layout_select_bar.getVisibility()==View.VISIBLE){
            RefreshSelectedInfo();
        }
    }


    /**
     * Reloads the list on every edit of the search field. While the term is blank the background
     * overlay stays visible, and typing anything hides it.
     */
    private class SearchTextWatcher implements TextWatcher {


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if(!isAdded()) return;
            if(s.toString().trim().equals("")){
                search_bg.setVisibility(View.VISIBLE);
            }else{
                search_bg.setVisibility(View.GONE);
            }
            InitNoteList(false);
        }
    }

}
