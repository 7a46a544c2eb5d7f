/*
 * Runs a note editor activity that hosts an HTML rich-text editor page in a WebView and saves the
 * result to the note database. The page reports back through the JsInterface bridge: once it
 * signals that it is ready, a main-thread message runs initAll, which loads either text shared
 * from another app or a stored note. Saving runs as a chain of steps: Save, SaveStep1 (plain text
 * from the page), SaveStep2 (HTML from the page), SaveDo (checks and database write) and afterSave
 * (toast, or set a result and finish). Manual saves, back presses and a repeating auto-save timer
 * all enter this chain. They share mMyGuid, m_OldContent and the old and new alarm fields, which
 * decide whether a save inserts, updates, deletes or skips.
 */
package com.valnerex.www.mjastickynote;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.json.JSONTokener;

import com.valnerex.www.mjastickynote.alarm.AlarmFun;
import com.valnerex.www.mjastickynote.baseFun.baseFun;
import com.valnerex.www.mjastickynote.baseFun.ctrlFun;
import com.valnerex.www.mjastickynote.baseFun.defineFun;
import com.valnerex.www.mjastickynote.db.DBTool;
import com.valnerex.www.mjastickynote.tools.T;

public class noteEdit extends Activity implements View.OnClickListener{
	/**
	 * Message codes posted to mMainhandler by JsInterface so that view updates happen on the main
	 * thread.
	 */
	private final int MSG_WEBVIEW_IS_READY = 1;
	private final int MSG_WORD_LEN_CHANGED = 2;
	/**
	 * Recreated in each onCreate; JsInterface callbacks run on a WebView background thread and
	 * post here instead of touching views.
	 */
	public static  Handler mMainhandler;
	/**
	 * Limit on characters as counted by _getContentLength, which ignores CR and LF.
	 */
	private int MAX_LENGTH = 5000;
	private WebView webView;
	private ImageView iv_edit_mode;
	/**
	 * Number of successful database writes in this session; afterSave uses it so a final unchanged
	 * save still reports a result to the caller.
	 */
	private int auto_save_times=0;
	/**
	 * True when the intent has no groupGuid extra; new notes then go through SaveShare and no
	 * auto-save timer is started.
	 */
	private boolean is_shared=false;
	/**
	 * HTML last loaded or saved; SaveDo compares against it to skip writes when nothing changed.
	 */
	private String m_OldContent = "";
	private ImageView mBtnShowMenu = null;
	private Button mBtnShare=null;
	private int colorRed,colorNor;//字数超过5000时，显示红字
	private Switch mSwitchDesktop = null;
	private int iOldDesktop=0;//旧的桌面显示，0是不显示，1是显示
	private long alarm_time = 0;//设置提醒时间为空
	private long alarm_time_old = 0;//提醒时间旧值
	private String alarm_weekdays = "";//重复提醒时间为空
	private String alarm_weekdays_old = "";//重复提醒时间旧值
	/**
	 * Set only at the end of initAll; Save and sharing refuse to read the page before that.
	 */
	private boolean bIsLoaded = false;
	private RichEditToolBar richTool = null;
	private TextView tv_wordcount= null;
	/**
	 * Starts at -1 so the first count the page reports always differs and triggers a display
	 * update.
	 */
	private int word_len = -1;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseFun.setTitlebarColor(this,false);
		/******Handler*********************************************************/
		mMainhandler = new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch (msg.what)
				{
					// Sent once the page calls ueditor_is_ready; initialization waits for this,
					// not for onPageFinished, which does nothing.
					case MSG_WEBVIEW_IS_READY:
						initAll();
						break;
					// JsInterface.wordcount stores the value in word_len before posting, so the
					// message carries no payload.
					case MSG_WORD_LEN_CHANGED:
						setWordLen(word_len);
						break;
				}
			}
		};

		setContentView(R.layout.note_edit);

		colorRed = getResources().getColor(R.color.red);
		colorNor = getResources().getColor(R.color.text_color);
		tv_wordcount = findViewById(R.id.tv_wordcount);

		mBtnShowMenu = findViewById(R.id.btn_popmenu);
		mBtnShowMenu.setOnClickListener(this);

		iv_edit_mode = findViewById(R.id.iv_edit_mode);
		iv_edit_mode.setOnClickListener(this);

		findViewById(R.id.righ_undo_edit).setOnClickListener(this);
		findViewById(R.id.righ_redo_edit).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);

		webView = findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		// Exposes JsInterface to the page as the object mjanote; the page calls selectionChange,
		// wordcount and ueditor_is_ready on it.
		webView.addJavascriptInterface(new JsInterface(),"mjanote");
		webView.setOnClickListener(this);
		webView.loadUrl("file:///android_asset/ueditor/index.html");
		webView.setWebViewClient( new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
			}
		} );


		// Built before any data loads, because initData sets mSwitchDesktop, which lives inside
		// the popup layout.
		initmPopupWindowView();

		// Any intent that lacks a groupGuid extra counts as shared, including one opened by
		// ACTION_SEND.
		is_shared = (getIntent().getStringExtra("groupGuid")==null);
		if(is_shared != true ) {//如果是分享，就不用自动定时保存了
			// Re-posts itself after each run, so with mAutoSaveMin = 1 it saves every 60000 ms;
			// Save(true) returns at once until the page has loaded.
			runAutoSave = new Runnable() {
				@Override
				public void run() {
					Save(true);
					handlerAutoSave.postDelayed(this, mAutoSaveMin * 60 * 1000);
				}
			};
			handlerAutoSave.postDelayed(runAutoSave, mAutoSaveMin * 60 * 1000);
		}

	}

	/**
	 * Stores the count and colours it: 5001 shows red, 5000 shows the normal text colour.
	 */
	private void setWordLen(int wordLen)
	{
		word_len = wordLen;
		if (wordLen > MAX_LENGTH) {

			tv_wordcount.setTextColor(colorRed);
		}else{

			tv_wordcount.setTextColor(colorNor);
		}
		//显示字数
		tv_wordcount.setText("("+ wordLen + "字)");
	}

	@Override
	protected void onPause() {
		// Hides the keyboard through the toolbar before the activity leaves the foreground.
		if(richTool != null)
			richTool.endHideKeybord();
		super.onPause();
	}

	private int mAutoSaveMin = 1;
	private Handler handlerAutoSave = new Handler();
	private Runnable runAutoSave = null;

	@Override
	protected void onDestroy() {
		// The runnable exists only when the timer was started, so removal is limited to that case.
		if(!is_shared)
			handlerAutoSave.removeCallbacks(runAutoSave);
		super.onDestroy();
	}

	/**
	 * Runs on the main thread after the page is ready; richTool needs the webView reference to
	 * send formatting commands.
	 */
	private void initAll()//初始化richTool对象和读取记事本相关数据
    {
		richTool = findViewById(R.id.id_richTool);
		richTool.webView = webView;
		initData();
		richTool.setVisibility(View.VISIBLE);
		webView.setVisibility(View.VISIBLE);
		findViewById(R.id.righ_undo_edit).setVisibility(View.VISIBLE);
		findViewById(R.id.righ_redo_edit).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		// mMyGuid is still null for a new note or shared text, so the editor is focused and the
		// soft keyboard is requested.
		if(mMyGuid == null){//新增的
			webView.requestFocus();
			webView.loadUrl("javascript:setFocus()");
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.showSoftInput(webView,InputMethodManager.SHOW_IMPLICIT);
		}
		bIsLoaded = true;
	}

	/**
	 * Fills the editor from one of two sources: text shared by another app, or a stored note named
	 * by the myGuid extra.
	 */
	private void initData(){
		setWordLen(0);

		/*****给父页面传递来的数据给子页面******************************************************/
		Intent intent = getIntent();
		String action = intent.getAction();
    	String type = intent.getType();
    	//处理分享数据，使新建的时候显示进来
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
    			String SharedText = intent.getStringExtra(Intent.EXTRA_TEXT);//分享过来的内容
    			String sharedSubject = intent.getStringExtra(Intent.EXTRA_TITLE);//分享过来的标题
    			if(SharedText != null){
	    			if (SharedText.length() > 0) {
						setWordLen(_getContentLength(SharedText));
						String sc = _toJsStringLiteral(_toHtmlText(SharedText)).replace("\n","<br/>");
						webView.evaluateJavascript("setHtml('"+ sc +"')", null);
					}
	    			// Returns whenever shared text is present, even empty, so a myGuid extra is
	    			// then ignored.
	    			return;
    			}
			}
		}

		//处理点击便签进入的数据，呈现便签内容
		mMyGuid = intent.getStringExtra("myGuid");
		if(mMyGuid != null){
			// For an existing note the keyboard starts hidden and the window resizes when it
			// opens.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
					| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			try {
				String content="";//纯文本内容
				String richContent="";//富文本内容

				Cursor rlt = MainActivity.m_dbAcc.GetNote(mMyGuid);
				if(rlt != null && rlt.getCount() > 0) {
					mID = rlt.getInt(rlt.getColumnIndex("ID"));
					//获取提醒时间
					alarm_time = rlt.getLong(rlt.getColumnIndex("AlarmTime"));
					alarm_weekdays = rlt.getString(rlt.getColumnIndex("AlarmWeekDays"));
					alarm_time_old = alarm_time;
					alarm_weekdays_old = alarm_weekdays;
					//获取笔记内容
					content = rlt.getString(rlt.getColumnIndex("content"));
					richContent = rlt.getString(rlt.getColumnIndex("rich_content"));
					// An empty rich_content marks a note stored as plain text, so its content is
					// HTML-escaped before display.
					if (!richContent.equals(""))
						m_OldContent = richContent;
					else //没有富文本内容代表此笔记以旧的纯文本编辑模式保存的，直接当普通文本读取
						m_OldContent = _toHtmlText(content);
					// The initial count comes from the plain-text column, using the same rule as
					// the save-time limit.
					setWordLen(_getContentLength(content));
					//进入后显示旧内容出来
					if (m_OldContent.length() > 0) {
						String sc = _toJsStringLiteral(m_OldContent).replace("\n","<br/>");
						webView.evaluateJavascript("setHtml('"+ sc +"')", null);
					}
					//获取桌面显示状态
					iOldDesktop = rlt.getInt(rlt.getColumnIndex("DeskTopShow"));
					// iOldDesktop is kept so SaveDo can tell whether the desktop switch changed.
					mSwitchDesktop.setChecked(iOldDesktop == 1);
				}
				if (rlt != null) rlt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onStop() {
		if(richTool != null)
			richTool.endHideKeybord();//先隐藏键盘
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				Save(false);
				break;
			case R.id.btn_popmenu:
				ShowMenu(true);
				break;
			// Opens the alarm screen with the current values; the result is matched by result
			// code, not by request code 888.
			case R.id.btn_set_alarm:
				ShowMenu(false);
				Intent intent=new Intent(this,NoteAlarmSet.class);
				intent.putExtra("alarm_time", alarm_time);
				intent.putExtra("alarm_weekdays", alarm_weekdays);
				startActivityForResult(intent, 888);
				break;
			case R.id.btn_share_note:
				// Sharing before the page has loaded would query an editor that is not ready.
				if (!bIsLoaded) {
					T.showText(getApplicationContext(), "未加载完成");
					break;
				}
				// The callback gets a JSON-encoded value, "null" when the page returned nothing.
				// Cleanup: strip the outer quotes, decode the escapes, drop one leading and one
				// trailing 14-character #mja_new_line# marker, then turn the rest into newlines.
				// "\"#mja_new_line#a#mja_new_line#b\"" becomes "a\nb".
				webView.evaluateJavascript("getPlainTxt()", new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String strText) {
						if (strText.equals("null")) {
							T.showText(getApplicationContext(), "请检查网络是否异常");
							return;
						}
						if (strText.length() >= 2) {
							if (strText.substring(0, 1).equals("\""))
								strText = strText.substring(1, strText.length());
							if (strText.substring(strText.length() - 1, strText.length()).equals("\""))
								strText = strText.substring(0, strText.length() - 1);
						}
						strText = _fromJsonText(strText);
						if ((strText.length() >= 14) && (strText.substring(0, 14).equals("#mja_new_line#")))
							strText = strText.substring(14, strText.length());
						if ((strText.length() >= 14) && (strText.substring(strText.length() - 14, strText.length()).equals("#mja_new_line#")))
							strText = strText.substring(0, strText.length() - 14);
						strText = strText.replace("#mja_new_line#","\n");

						//共享内容
						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.putExtra(Intent.EXTRA_TEXT, strText);
						sendIntent.setType("text/plain");
						startActivity(sendIntent);
						ShowMenu(false);
					}
				});
				break;
			// Undo and redo are forwarded to the page's _execCmd.
			case R.id.righ_redo_edit:
				webView.loadUrl("javascript:_execCmd('redo')");
				break;
			case R.id.righ_undo_edit:
				webView.loadUrl("javascript:_execCmd('undo')");
				break;
		}
	}

	//记录闹钟提醒日期和时间
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other result codes, such as leaving the alarm screen with back, keep the previous
		// values; new values reach the database only on the next save.
		if(resultCode == defineFun.act_set_alarm_rlt){
			alarm_time = data.getLongExtra("alarm_time",0);
			alarm_weekdays = data.getStringExtra("alarm_weekdays");
		}
	}

	//********************popWindow***********************************************
	private PopupWindow popupwindow;
	/**
	 * The popup is 180 by 220 dp and focusable, so its buttons receive clicks and a touch outside
	 * dismisses it; dismissal calls ShowMenu(false) to restore the window.
	 */
	public void initmPopupWindowView() {
		// 获取自定义布局文件的视图
		View customView = getLayoutInflater().inflate(R.layout.popmenu_edit_note,null, false);
		// 创建PopupWindow实例
		popupwindow = new PopupWindow(customView,ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupwindow.setWidth(ctrlFun.dp2px(this, 180));//设置菜单宽高
		popupwindow.setHeight(ctrlFun.dp2px(this, 220));
		popupwindow.setBackgroundDrawable(getResources().getDrawable(R.color.transbg));// 控制点击空白处时隐藏菜单
		popupwindow.setFocusable(true);// 使其聚集 ，要想监听菜单里控件的事件就必须要调用此方法
		popupwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {// 关闭PopupWindow时恢复界面
			@Override
			public void onDismiss() {
				ShowMenu(false);
			}
		});
		//初始化点击事件
		mSwitchDesktop = (Switch) customView.findViewById(R.id.switch_desktop);//是否显示到桌面
		mBtnShare = (Button)customView.findViewById(R.id.btn_share_note);
		mBtnShare.setOnClickListener(this);
		customView.findViewById(R.id.btn_set_alarm).setOnClickListener(this);
	}
	/**       * 显示或隐藏菜单 */
	public void ShowMenu(boolean isShow){
		// Showing dims the window to 0.7 alpha, hides the menu button and keyboard, and drops the
		// popup 200 dp left of the button; hiding reverses each step.
		if(isShow){
			//设置背景色
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.alpha = 0.7f;
			getWindow().setAttributes(params);
			//隐藏菜单按钮
			mBtnShowMenu.setVisibility(View.GONE);
			//最后显示并隐藏键盘
			InputMethodManager ipmManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			ipmManager.hideSoftInputFromWindow(webView.getWindowToken(), 0);
			popupwindow.showAsDropDown(mBtnShowMenu,- ctrlFun.dp2px(this, 200),5);
		}else{
			//恢复背景色
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.alpha = 1f;
			getWindow().setAttributes(params);
			//隐藏菜单并显示菜单按钮
			popupwindow.dismiss();
			mBtnShowMenu.setVisibility(View.VISIBLE);
		}
	}
	//如果点击了返回或者退出，隐藏菜单
	@Override
	public void onBackPressed() {
		// With the menu open, back only closes it; otherwise back runs a manual save, which
		// finishes the activity.
		if(popupwindow.isShowing())
			ShowMenu(false);
        else
            Save(false);
	}

	private String mMyGuid;
	private int mID;
	/**
	 * A manual save before loading finishes without writing anything; an auto save simply skips.
	 */
	private void Save(final boolean bIsAutoSave){
		if (!bIsLoaded) {
			if (bIsAutoSave) return;
			T.showText(getApplicationContext(), "加载失败，未保存任何数据");
			finish();
		} else SaveStep1(bIsAutoSave);
	}
	/**
	 * Fetches plain text first. An auto save over the limit stops here with a short toast; a
	 * manual save continues so SaveDo can offer its dialog.
	 */
	private void SaveStep1(final boolean bIsAutoSave){
		webView.evaluateJavascript("getPlainTxt()", new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String strText) {
				if (strText.equals("null")) {
					T.showText(getApplicationContext(), "请检查网络是否异常");
					return;
				}
				if (strText.length() >= 2) {
					if (strText.substring(0, 1).equals("\""))
						strText = strText.substring(1, strText.length());
					if (strText.substring(strText.length() - 1, strText.length()).equals("\""))
						strText = strText.substring(0, strText.length() - 1);
				}
				strText = _fromJsonText(strText);
				if ((strText.length() >= 14) && (strText.substring(0, 14).equals("#mja_new_line#")))
					strText = strText.substring(14, strText.length());
				if ((strText.length() >= 14) && (strText.substring(strText.length() - 14, strText.length()).equals("#mja_new_line#")))
					strText = strText.substring(0, strText.length() - 14);
				strText = strText.replace("#mja_new_line#","\n");
				//手动保存超长时交给SaveDo，由它提示返回编辑或舍弃本次修改
				if(bIsAutoSave && _getContentLength(strText) > MAX_LENGTH) {
					T.showText(getApplicationContext(), "字数超过" + MAX_LENGTH + "，保存失败",Toast.LENGTH_SHORT,false);
					return;
				} else
					SaveStep2(bIsAutoSave, strText);
			}
		});
	}
	/**
	 * Fetches the HTML, decodes it like the text, and removes one 12-character "<p><br/></p>" from
	 * each end. An editor holding only that paragraph yields "", which SaveDo treats as empty.
	 */
	private void SaveStep2(final boolean bIsAutoSave,final String strText){

		webView.evaluateJavascript("getHtml()", new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String strHtml) {
				if(strHtml.length() >= 2) {
					if(strHtml.substring(0,1).equals("\""))
						strHtml = strHtml.substring(1,strHtml.length());
					if(strHtml.substring(strHtml.length() - 1,strHtml.length()).equals("\""))
						strHtml = strHtml.substring(0,strHtml.length() - 1);
				}
				strHtml = _fromJsonText(strHtml);
				if((strHtml.length() >= 12) && (strHtml.substring(0,12).equals("<p><br/></p>")))
					strHtml = strHtml.substring(12,strHtml.length());
				if((strHtml.length() >= 12) && (strHtml.substring(strHtml.length() - 12,strHtml.length()).equals("<p><br/></p>")))
					strHtml = strHtml.substring(0,strHtml.length() - 12);
				SaveDo(bIsAutoSave,strHtml,strText);
			}
		});
	}


	//evaluateJavascript的结果是JSON字符串：去掉两端引号后，按JSON还原其中的全部转义（\\、\"、\n、\u003C等）
	private String _fromJsonText(String text){
		// If the wrapped text is not a valid JSON string, the input is returned unchanged.
		try {
			return (String) new JSONTokener("\"" + text + "\"").nextValue();
		} catch (Exception e) {
			return text;
		}
	}

	//纯文本按文字显示：转义HTML特殊字符
	private String _toHtmlText(String text){
		// & is replaced first so the entities produced by the later replacements are not escaped
		// again: "<&>" gives "&lt;&amp;&gt;".
		return text.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");
	}

	/**
	 * Escapes for a single-quoted JS literal. Backslash goes first so added backslashes are not
	 * doubled. U+2028 and U+2029 are line terminators inside JS strings. \n is left for callers to
	 * turn into <br/>.
	 */
	private String _toJsStringLiteral(String text){
		return text.replace("\\","\\\\")
				.replace("'","\\'")
				.replace("\r","\\r")
				.replace("\u2028","\\u2028")
				.replace("\u2029","\\u2029");
	}

	/**
	 * CR and LF are not counted, so "ab\r\ncd" has length 4.
	 */
	private int _getContentLength(String text){
		text = text.replace("\n","");
		text = text.replace("\r","");
		return text.length();
	}

	//最后保存STEP3。使用的是从HTML界面返回的参数strHtml和strText
	private void SaveDo(final boolean bIsAutoSave,String strHtml,String strText){
		if(_getContentLength(strText) > MAX_LENGTH) {
			if(bIsAutoSave)
				T.showText(getApplicationContext(), "自动保存失败，不能超过" + MAX_LENGTH + "字");
			else{
				final SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
				pDialog.setCanceledOnTouchOutside(true);
				pDialog.setTitleText("保存失败，字数不能超过" + MAX_LENGTH + "字");
				pDialog.setConfirmText("返回编辑");
				pDialog.setCancelText("舍弃本次修改");
				pDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						pDialog.dismissWithAnimation();
						afterSave(bIsAutoSave,0);
					}
				});
				pDialog.show();
			}
			return;
		}
		Intent sourceIntent=getIntent();
		// A new note with empty HTML is not written; afterSave with 2 finishes a manual save
		// without a result unless an earlier auto save succeeded.
		if(mMyGuid == null){//如果是新增,内容为空不保存,否则内容保存
			if(strHtml.equals("")){//新增但保存为空
				afterSave(bIsAutoSave,2);//内容为空，不保存
			}else{//新增，有内容，保存
				String MyGuid = baseFun.CreateGuid();//获得Guid
				// On success mMyGuid takes the new guid, so later auto or manual saves update this
				// row instead of inserting another.
				if(is_shared != true){ //保存到备忘录
					String cGroupGuid= sourceIntent.getStringExtra("groupGuid");
					if(MainActivity.m_dbAcc.AddNote(MyGuid,
							strText,
							strHtml,
							cGroupGuid,
							mSwitchDesktop.isChecked()?1:0,//是否显示桌面
							GetPickTime(),
							GetAlarmWeekDays()
					)){
						mMyGuid = MyGuid;
						m_OldContent = strHtml;
						alarm_time_old = alarm_time;//保存执行成功，更新提醒时间
						alarm_weekdays_old = alarm_weekdays;//保存执行成功，更新提醒时间
						auto_save_times ++;
					}else{//写入失败：留在编辑界面，内容不丢
						T.showText(getApplicationContext(), "保存失败");
						return;
					}
					afterSave(bIsAutoSave,1);
				}else{//保存分享
					// Shared notes are stored under group "1" through SaveShare.
					boolean rlt = SaveShare(MyGuid,strText,strHtml,"1",mSwitchDesktop.isChecked()?1:0,
							GetPickTime(),GetAlarmWeekDays());
					if(rlt) {
						auto_save_times++;
						mMyGuid = MyGuid;
						m_OldContent = strHtml;
						alarm_time_old = alarm_time;//保存执行成功，更新提醒时间
						alarm_weekdays_old = alarm_weekdays;//保存执行成功，更新提醒时间
						afterSave(bIsAutoSave,1);
					}else
						afterSave(bIsAutoSave,0);
				}
			}
		}else {//如果是编辑,再分2种,一种是空,提示删除,所有皆保存
			// An emptied existing note is never deleted by an auto save. A manual save asks first;
			// confirming marks it deleted with ToDelete(2, ...), starts a sync and finishes.
			if(strHtml.equals("")){//清空
				if(!bIsAutoSave){
					final SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
					pDialog.setCanceledOnTouchOutside(true);
					pDialog.setTitleText("删除便签")
							.setContentText("便签已无内容，即将被删除")
							.setConfirmText("删除")
							.setCancelText("返回编辑")
							.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									pDialog.dismissWithAnimation();
									MainActivity.m_dbAcc.ToDelete(2,mMyGuid);
									MainActivity.m_dbAcc.mSync.StartSync(true);
									afterSave(bIsAutoSave,1);
								}
							}).show();
				}

			}else{//正常编辑，此处还要再判断一次,如果内容没有变化且提醒时间或重复提醒时间没变化，就不用保存
				// Writes only if the HTML, desktop switch, alarm time or repeat days differ from
				// the last loaded or saved values.
				boolean bIsSaveContent = !m_OldContent.equals(strHtml);
				int iDesktop = mSwitchDesktop.isChecked()?1:0;
				boolean bIsSaveDesktop = (iOldDesktop != iDesktop);//桌面显示状态不同、将需要保存
				boolean bIsSaveAlamtime =(alarm_time_old != GetPickTime());//闹钟时间不同、将需要保存
				boolean bIsSaveAlarmWeekdays =!alarm_weekdays_old.equals(alarm_weekdays);//闹钟重复时间不同、将需要保存
				if (!bIsSaveContent && !bIsSaveDesktop && !bIsSaveAlamtime && !bIsSaveAlarmWeekdays) {
					afterSave(bIsAutoSave,0);
					return;
				}
				if (MainActivity.m_dbAcc.ModifyNote(
								strText,
								strHtml,
								mMyGuid,
								mSwitchDesktop.isChecked()?1:0,//是否显示桌面
								GetPickTime(),
								GetAlarmWeekDays()
						)){
					m_OldContent = strHtml;
					alarm_time_old = alarm_time;//保存执行成功，更新提醒时间
					alarm_weekdays_old = alarm_weekdays;//保存执行成功，更新重复提醒时间
					auto_save_times ++;
				}else{//写入失败：留在编辑界面，内容不丢
					T.showText(getApplicationContext(), "保存失败");
					return;
				}
				afterSave(bIsAutoSave,1);
			}
		}
	}
	
	/**
	 * An auto save only shows a toast, and only on a write. A manual save sets note_rlt and
	 * my_guid when this or any earlier save wrote, then always finishes; for example, auto save
	 * then an unchanged back still returns a result.
	 */
	private void afterSave(boolean bIsAutoSave,int rlt){//rlt:0 未编辑未保存 1 已编辑已保存 2 内容为空未保存
		if(bIsAutoSave){//自动保存，不关闭界面
			if(rlt == 1)
				T.showText(getApplicationContext(), "已自动保存");
		}else{
			if(rlt == 1 || auto_save_times > 0){
				Intent myIntent=getIntent();
				myIntent.putExtra("note_rlt", 1);
				myIntent.putExtra("my_guid", mMyGuid);
				setResult(0,myIntent);
			}
			finish();
		} 
	}
	
	private long GetPickTime(){//获得闹钟设置的时间
		return alarm_time;
	}

	private String GetAlarmWeekDays(){
		return alarm_weekdays;
	}
	/**
	 * Takes the UserID of the tb_Users row with IsLogin = 1, or 0 if there is none, and inserts a
	 * tb_Notes row flagged IsChanged = 1. Any exception returns false, and SaveDo then finishes
	 * without a result.
	 */
	private boolean SaveShare(String MyGuid,String content,String rich_content,String group_Guid,int iDeskShow,long pickTime,String weekDays){
    	DBTool mdbHelper = new DBTool(this);
        try {
        	int m_LoginUserID = 0;
	        Cursor rlt = mdbHelper.queryData2Cursor("select * from tb_Users where IsLogin = 1",null);
			if(rlt != null && rlt.getCount() > 0) 	
				m_LoginUserID = rlt.getInt(rlt.getColumnIndex("UserID"));   
			rlt.close();
	        ContentValues values = new ContentValues();
	        values.put("UserID", m_LoginUserID);  
	        values.put("content", content);
	        values.put("rich_content", rich_content);  
	        values.put("MY_GUID", MyGuid);  	        
	        values.put("addDate", baseFun.GetNowTimeStr());
	        values.put("lastEditDate", baseFun.GetNowIimeLong());
	        values.put("GROUP_GUID", group_Guid);//分享笔记
	        values.put("DeskTopShow", iDeskShow);//是否显示桌面
	        values.put("AlarmTime",pickTime);
	        values.put("AlarmWeekDays",weekDays);
	        values.put("IsChanged", 1);
	        mdbHelper.insertData("tb_Notes", values);
	        mdbHelper.close();
	        // A reminder is scheduled when repeat days are set or the time is in the future;
	        // pickTime 0 with empty weekDays schedules none.
	        if(!weekDays.equals("") || pickTime > System.currentTimeMillis())//如果提醒时间比现在大，就显示提醒 //weekDays不为空，就直接写去
				AlarmFun.setReminder(true,
						this,
						mdbHelper.GetLastInsertID("tb_Notes"),
						pickTime,
						weekDays);//设置闹钟
	        // Notifies the main screen with message 3 only while MainActivity.mainActivity is set.
	        if(MainActivity.mainActivity != null)
	        	MainActivity.mMainhandler.sendEmptyMessage(3);
	        T.showText(getApplicationContext(), "保存分享成功", Toast.LENGTH_SHORT, true);
			return true;//保存成功
        }catch(Exception e) {
        	e.printStackTrace();
        	return false;//保存失败
        	}
    }

	/**
	 * Methods called by the page's script on a WebView background thread, not the main thread.
	 */
	public class JsInterface{

		@JavascriptInterface
		public void selectionChange(String strFontColor,String strFontBgColor,String strjustify,int iBold,
									int iItalic,int iUnderline,String strFontSize){
			// Forwards the formatting at the cursor so the toolbar can show the current colours,
			// alignment, styles and size.
			richTool.selectionChange(strFontColor,strFontBgColor,strjustify,iBold,
					iItalic,iUnderline,strFontSize);
		}

		@JavascriptInterface
		public void wordcount(int count){

			// Posts only when the count changes, so repeated reports of the same count cause no
			// redraw.
			if(word_len != count) {
				word_len = count;
				mMainhandler.sendEmptyMessage(MSG_WORD_LEN_CHANGED);
			}
		}

		@JavascriptInterface
		public void ueditor_is_ready() {//JS加载完毕
			// Starts initialization on the main thread through MSG_WEBVIEW_IS_READY.
			mMainhandler.sendEmptyMessage(MSG_WEBVIEW_IS_READY);
		}
	}

}
