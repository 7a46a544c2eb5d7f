/*
 * Builds the user profile page and turns account state into what it shows: avatar, names, intro,
 * VIP status and rows for login or logout, version check, feedback, license, do-not-disturb
 * settings and exit. onCreateView inflates and wires the views once and caches them, and each
 * onStart calls RefreshFace to read the shared account object on MainActivity again. Changing the
 * avatar runs as a chain of activity results: SetHeader starts the camera (request 4) or the
 * gallery (request 5), both lead to cropPhoto (request 6), and the crop result is uploaded on a
 * worker thread. That thread reports back through the local handler (9 shows the new image, 10
 * shows an error) or through MainActivity's handler (6 and 7).
 */
package com.valnerex.www.mjastickynote;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valnerex.www.mjastickynote.baseFun.baseFun;
import com.valnerex.www.mjastickynote.baseFun.ctrlFun;
import com.valnerex.www.mjastickynote.baseFun.httpFun;
import com.valnerex.www.mjastickynote.baseFun.timeFun;
import com.valnerex.www.mjastickynote.pay.BuyActivity;
import com.valnerex.www.mjastickynote.tools.PermissionCheck;
import com.valnerex.www.mjastickynote.tools.T;
import com.valnerex.www.mjastickynote.tools.fileFun;
import com.valnerex.www.mjastickynote.tools.myPathUtils;
import com.valnerex.www.mjastickynote.ui.PullToZoom.PullToZoomScrollViewEx;
import com.valnerex.www.mjastickynote.ui.RoundImageView;
import com.valnerex.www.mjastickynote.update.UpdateManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MeFragment extends Fragment implements View.OnClickListener{
	private static final String CHARSET = "utf-8";
	public static final String FAILURE = "0";
	public static final String SUCCESS = "1";
	private static final String TAG = "uploadFile";
	private static final int TIME_OUT = 100000000;

	private View mView = null;

	/**
	 * A value of 0 means the colors have not been loaded yet, so onStart uses color_vip as its
	 * first-run flag.
	 */
	private int color_vip = 0;
	private int color_not_vip = 0;

	PullToZoomScrollViewEx scrollView = null;
	private RoundImageView mImgUser = null; // 用户图像
	private TextView mtvUsername = null;
	private ImageView mBtnShare = null;

	private TextView tv_name = null;
	private TextView tv_intro = null;
	private LinearLayout layout_logout=null;

	private LinearLayout layout_vip=null;
	private TextView tv_vip_info=null;

	// 新建一个存放照片的位置
	private String mHeaderName = "headCamara.jpg";

	/**
	 * Created as a field, so it is bound to the thread that builds the fragment; the upload thread
	 * posts 9 or 10 here so that view changes run on that thread. For 9, the bitmap is read from
	 * the account object, which is saved before 9 is sent.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==10){
				T.showText(MainActivity.getMainActivity().getApplicationContext(), "更新头像出错，请稍候重试", Toast.LENGTH_SHORT,false);
			}else if (msg.what==9){
				mImgUser.setImageBitmap(MainActivity.m_dbAcc.mCurUserImg);
			}
		}
	};

	public static MeFragment newInstance(String param1, String param2) {
		MeFragment fragment = new MeFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated only once and kept in mView, so if onCreateView runs again, the
		// same views, fields and listeners are reused rather than rebuilt.
		if(mView==null){
			// 避免重复加载
			mView=inflater.inflate(R.layout.fragment_me, container, false);
			scrollView = (PullToZoomScrollViewEx) mView.findViewById(R.id.scrollView);

			//放置头部视图
			View headView = LayoutInflater.from(getContext()).inflate(R.layout.fragment3_header, null);

			//内容主视图
			View contentView = LayoutInflater.from(getContext()).inflate(R.layout.fragment3_content, null);

			//这里添加一个自定义的图层在放大的图片之上，告诉大家这是一个自定义层。也是可以省略不添加的。
			View zoomView = LayoutInflater.from(getContext()).inflate(R.layout.fragment3_zoom, null);

			// The PullToZoom view needs all three parts: a header, a scrolling body and a zoom
			// layer drawn over the header image.
			scrollView.setHeaderView(headView);
			scrollView.setScrollContentView(contentView);
			scrollView.setZoomView(zoomView);

			mImgUser = (RoundImageView) headView.findViewById(R.id.user_header);
			mtvUsername =(TextView) headView.findViewById(R.id.tv_username);
			mBtnShare=(ImageView)headView.findViewById(R.id.btn_set_share);
			tv_name=(TextView)headView.findViewById(R.id.tv_name);
			tv_name.setOnClickListener(this);
			tv_intro=(TextView)headView.findViewById(R.id.tv_intro);

			layout_logout=(LinearLayout)contentView.findViewById(R.id.layout_logout);
			layout_logout.setOnClickListener(this);

			contentView.findViewById(R.id.layout_checkversion).setOnClickListener(this);
			contentView.findViewById(R.id.layout_exit).setOnClickListener(this);
			contentView.findViewById(R.id.layout_feedback).setOnClickListener(this);
			contentView.findViewById(R.id.layout_donotring).setOnClickListener(this);
			contentView.findViewById(R.id.layout_lisence).setOnClickListener(this);

			layout_vip=(LinearLayout)contentView.findViewById(R.id.layout_vip);
			layout_vip.setOnClickListener(this);
			tv_vip_info=(TextView)contentView.findViewById(R.id.tv_vip_info);


			mBtnShare.setOnClickListener(this);
			mImgUser.setOnClickListener(this);

		}

		// 允许把 file:// Uri 传给其他应用（相机、裁剪）
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
		}
		return mView;
	}

	@Override
	public void onStart(){
		super.onStart();
		// Runs only on the first start: it loads both colors, caps the header height at 200 dp
		// converted to pixels, and writes the version name into the version row.
		if (color_vip==0){
			color_vip=getActivity().getResources().getColor(R.color.colorVipInfoText);
			color_not_vip=getActivity().getResources().getColor(R.color.colorNotVipInfoText);

			// 设置头部最大的高度，不要超过这个值，更不要超过原始图片的高度
			scrollView.setHeaderViewSize(ViewGroup.LayoutParams.MATCH_PARENT, ctrlFun.dp2px(getActivity(), 200));

			// 填充当前版本号
			UpdateManager mUpdateManager = new UpdateManager(getActivity());
			TextView tv_curversion = (TextView) mView.findViewById(R.id.id_info_version);
			tv_curversion.setText("当前版本 "+mUpdateManager.getVersionName(getActivity()));
		}

		// Called on every start, so coming back from login, payment or logout shows the current
		// account state.
		RefreshFace();
	}

	@Override
	public void onStop(){
		super.onStop();
	}

	@Override
	public void onClick(View view) {
		// Every clickable row and header widget shares this listener and is told apart by view id.
		switch (view.getId()) {
			case R.id.btn_set_share:
				Intent mShareIntent = new Intent();
				mShareIntent.setAction(Intent.ACTION_SEND);
				mShareIntent.putExtra(Intent.EXTRA_TEXT, "我正在使用美捷便签，可以实现电脑、手机、网页同步，你也来试试，下载地址：http://note.example");
				mShareIntent.setType("text/plain");
				startActivity(mShareIntent);
				break;
			case R.id.user_header:
				SetHeader();
				break;
			case R.id.tv_name:
				// A user id of 0 or less means nobody is logged in; tapping the name when logged
				// in does nothing.
				if(MainActivity.m_dbAcc.getmCurUserId()<=0) {
					Intent intentLogin = new Intent();
					intentLogin.setClass(MainActivity.mainActivity, login.class);
					startActivity(intentLogin);
				}
				break;
				case R.id.layout_logout:
				// RefreshFace hides this row when logged out, but the same id check still chooses
				// between opening login and showing the logout dialog.
				if(MainActivity.m_dbAcc.getmCurUserId()<=0) {
					Intent intentLogin = new Intent();
					intentLogin.setClass(MainActivity.mainActivity, login.class);
					startActivity(intentLogin);
				}else{
					final SweetAlertDialog dlg = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
					dlg.setCanceledOnTouchOutside(true);
					dlg.setTitleText("您要注销当前用户吗？");
					dlg.setConfirmText("注销");
					dlg.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							// Order here: close the dialog, log out the account, tell MainActivity
							// with message 5, then open the login screen.
							dlg.dismissWithAnimation();
							MainActivity.m_dbAcc.Logout();
							MainActivity.mMainhandler.sendEmptyMessage(5);
							Intent intentLogin = new Intent();
							intentLogin.setClass(MainActivity.mainActivity, login.class);
							startActivity(intentLogin);
						}
					});
					dlg.setCancelText("返回");
					dlg.show();
				}
				break;
			case R.id.layout_donotring:
				Intent mIntentdonotring = new Intent(getActivity(), notRingActivity.class);
				startActivity(mIntentdonotring);
				break;
			case R.id.layout_vip:
				Intent mIntentBuyVip = new Intent(getActivity(), BuyActivity.class);
				startActivity(mIntentBuyVip); 
				break;
			case R.id.layout_lisence:{
				Intent intent=new Intent();
				intent.setClass(getContext(), webBroserActivity.class);
				intent.putExtra("url", this.getString(R.string.url_lisence));
				startActivity(intent);
			}
				break;
			case R.id.layout_feedback:{
				Intent intent=new Intent();
				intent.setClass(getActivity(), webBroserActivity.class);
				intent.putExtra("url",MainActivity.m_dbAcc.genMemUrl(this.getString(R.string.url_feedback)));
				startActivity(intent);
			}
				break;
			case R.id.layout_exit:
				exitapp();
				break;
			case R.id.layout_checkversion:
				// The update check runs only if the storage permission check returns true;
				// otherwise the click ends here.
				if(!PermissionCheck.CheckPermisionAndJump(MainActivity.mainActivity,Manifest.permission.WRITE_EXTERNAL_STORAGE,"请先授权美捷便签读写手机存储"))
					return;

				new UpdateManager(MainActivity.mainActivity).checkUpdate(true,false);
				break;
			default:
				break;
		}
	}

	/**
	 * Shows a confirm dialog; only the confirm button calls exitAppTrue, while cancel or a touch
	 * outside just closes it.
	 */
	private void exitapp(){
		final SweetAlertDialog dlg = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
		dlg.setCanceledOnTouchOutside(true);
		dlg.setTitleText("确认要退出吗？");
		dlg.setConfirmText("退出");
		dlg.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sDialog) {
				dlg.dismissWithAnimation();
				MainActivity.mainActivity.exitAppTrue();
			}
		});

		dlg.setCancelText("返回");

		dlg.show();
	}

	/**
	 * Requires a logged-in user and a working network, and returns early after showing login or a
	 * toast if either is missing. Menu indexes 0, 1 and 2 map to camera, gallery and full-size
	 * view, and each photo option first passes its permission checks.
	 */
	private void SetHeader(){
		if(MainActivity.m_dbAcc.getmCurUserId()<=0) {
			Intent intentLogin = new Intent();
			intentLogin.setClass(MainActivity.mainActivity, login.class);
			startActivity(intentLogin);
			return;
		}

		if(!baseFun.checkNetWorkStatus(MainActivity.mainActivity)){
			T.showText(MainActivity.getMainActivity().getApplicationContext(), "请检查网络是否异常?");
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mainActivity);
		builder.setItems(new String[]{"拍照", "相册", "查看大图"}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which==0){
					if(!PermissionCheck.CheckPermisionAndJump(MainActivity.getMainActivity(),Manifest.permission.CAMERA,"请授权美捷便签相机和读写手机存储"))
						return;

					if(!PermissionCheck.CheckPermisionAndJump(MainActivity.getMainActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE,"请授权美捷便签相机和读写手机存储"))
						return;

					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera saves the full photo to the temp file instead of returning it in
					// the intent; case 4 of onActivityResult reads it from there.
					intent.putExtra(MediaStore.EXTRA_OUTPUT,  Uri.fromFile(new File(myPathUtils.getPathHeaderTempPath(), mHeaderName)));
					startActivityForResult(intent, 4);
				}else if(which==1){
					if(!PermissionCheck.CheckPermisionAndJump(MainActivity.getMainActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE,"请授权美捷便签读写手机存储"))
						return;

					Intent intent1 = new Intent(Intent.ACTION_PICK, null);
					intent1.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(intent1, 5);
				}else if(which==2){
					Intent intent2 = new Intent();
					intent2.setClass(MainActivity.mainActivity, showImage.class);
					startActivity(intent2);
				}
			}
		});
		builder.show();
	}

	/**
	 * Text styles depend only on the remaining VIP seconds, while names, avatar and the VIP and
	 * logout rows depend on whether a user id is set. It uses color_vip, so it relies on onStart
	 * having loaded that color first.
	 */
	public void RefreshFace(){
			// 更新用户名称
			long remain_seconds_vip=MainActivity.m_dbAcc.user_vip_remain_second;
			if(remain_seconds_vip>0) {
				tv_name.setTextAppearance(getContext(),R.style.txt_vip);
				mtvUsername.setTextAppearance(getContext(), R.style.txt_vip);
				tv_intro.setTextAppearance(getContext(),R.style.txt_vip);
			}else{
				tv_name.setTextAppearance(getContext(),R.style.txt_note_vip);
				mtvUsername.setTextAppearance(getContext(), R.style.txt_note_vip);
				tv_intro.setTextAppearance(getContext(),R.style.txt_note_vip);
			}

			if(MainActivity.m_dbAcc.getmCurUserId()>0) {
				if (MainActivity.m_dbAcc.mCurUserImg == null) {
					mImgUser.setImageResource(R.drawable.user_un_login);
				} else {
					mImgUser.setImageBitmap(MainActivity.m_dbAcc.mCurUserImg);
				}
				tv_name.setText(MainActivity.m_dbAcc.user_cnname);
				mtvUsername.setText(MainActivity.m_dbAcc.getmUserName());
				tv_intro.setText(MainActivity.m_dbAcc.user_intoo);

				if (remain_seconds_vip<=0){
					tv_vip_info.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
					tv_vip_info.setText("开通VIP");
				}else {
					String str_info = timeFun.Second2YMD(MainActivity.m_dbAcc.user_vip_remain_second,false);
					// The threshold is 30*24*60*60/2 = 1,296,000 seconds, which is 15 days. For
					// example, 1,000,000 seconds left gives red "renew now" text, while 2,000,000
					// seconds gives the normal VIP color and an expiry message.
					if (remain_seconds_vip<30*24*60*60/2){ // 0.5个月内提示颜色红色
						tv_vip_info.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
						tv_vip_info.setText("仅剩" + str_info + "，立即续费");
					}else{
						tv_vip_info.setTextColor(color_vip);
						tv_vip_info.setText(str_info + "后到期");
					}
				}

				layout_vip.setVisibility(View.VISIBLE);
				layout_logout.setVisibility(View.VISIBLE);
			}else{
				mImgUser.setImageResource(R.drawable.user_un_login);
				tv_name.setText("登录");
				tv_intro.setText("欢迎使用美捷便签");
				mtvUsername.setText("未登录用户");
				layout_vip.setVisibility(View.GONE);
				layout_logout.setVisibility(View.GONE);
			}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes 4 (camera) and 5 (gallery) both lead to cropPhoto, which asks for code 6;
		// code 6 starts the upload.
		switch (requestCode){
			case 4: // 照相获取图片
				if(resultCode == Activity.RESULT_OK){
					// Passes the file the camera wrote, not the result intent, since the camera
					// was given EXTRA_OUTPUT and returns no image data.
					cropPhoto(Uri.fromFile(new File(myPathUtils.getPathHeaderTempPath() + mHeaderName)));
				}
				break;
			case 5:// 读取相册图片
				if(resultCode == Activity.RESULT_OK){
					// The gallery returns the chosen image's content Uri in the intent.
					cropPhoto(data.getData());	//裁剪图片
				}
				break;
			case 6:// 图片裁剪
				// Only a non-null intent is checked here. The cropped image is read from the temp
				// file that cropPhoto named as output, and nothing is uploaded if decoding gives
				// null.
				if (data != null) {
					//获取截取的临时文件
					final Bitmap head = fileFun.getDiskBitmap(myPathUtils.getPathHeaderTempPath() + mHeaderName);
					if(head != null){
						// The upload runs on its own thread because Android forbids network calls
						// on the main thread. The thread changes no views directly and only sends
						// handler messages.
						new Thread(){
							@Override
							public void run(){
								Map<String, String> paramet = new HashMap<>();
								paramet.put("UserID", String.valueOf(MainActivity.m_dbAcc.getmCurUserId()));
								paramet.put("pwd", MainActivity.m_dbAcc.mPassword);
								paramet.put("secversion", "1");

								String result = httpFun.toUploadFile(head, "file", "https://avatar.example/data/avatar/uploadHeader.php", paramet);
								// Three outcomes: "ok" saves the image locally and sends 6 to
								// MainActivity and 9 here; "error_login" sends 7 to MainActivity;
								// any other reply sends 10 here.
								if(result.equals("ok")){// 上传头像到服务器成功后，保存头像
									MainActivity.m_dbAcc.SaveCurUserImg(head);
									MainActivity.mMainhandler.sendEmptyMessage(6); // 修改图片成功
									handler.sendEmptyMessage(9);
								}else {
									if (result.equals("error_login"))
										MainActivity.mMainhandler.sendEmptyMessage(7); //登录过期
									else
										handler.sendEmptyMessage(10); //更新头像出错
								}
								// Runs after every outcome, so the temp file is removed whether or
								// not the upload worked.
								DeleteTempFile(myPathUtils.getPathHeaderTempPath()+mHeaderName); // 删除临时文件
							}
						}.start();
					}
				}
				break;
			default:
		}
	}

	/**
	 * Does nothing if the file is missing, and any exception from the file calls is caught and
	 * ignored.
	 */
	public void DeleteTempFile(String FilePathName){
		try {
			File delfile=new File(FilePathName);
			if(delfile.exists())
				delfile.delete();
		}catch (Exception ex){
		}
	}

	// 图片裁剪
	public void cropPhoto(Uri uri) {
		// Starts the system crop activity on the photo with a 1:1 crop box.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop","true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// Output is square: 600 px when VIP time remains and 150 px otherwise, so a VIP uploads a
		// larger avatar.
		intent.putExtra("outputX", MainActivity.m_dbAcc.user_vip_remain_second>0?600:150);
		intent.putExtra("outputY", MainActivity.m_dbAcc.user_vip_remain_second>0?600:150);
		// With return-data false, the crop tool writes to the EXTRA_OUTPUT file, the same temp
		// name the camera used, which case 6 then reads.
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,	Uri.parse("file://" + new File(myPathUtils.getPathHeaderTempPath(), mHeaderName).getAbsolutePath()));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, 6);
	}

	//图片裁剪
	public void cropPhoto1(Uri uri) {
		//裁剪图片的意图，调用系统自带的裁剪功能
		Intent intent = new Intent("com.android.camera.action.CROP");
		// Unlike cropPhoto, this variant gives no output file, always uses 150 px and asks for the
		// bitmap in the result intent; it reports back with the same request code 6.
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop","true");
		// 裁剪框的比例，1：1
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 裁剪后输出图片的尺寸大小
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		//return-data为true时，会直接返回bitmap数据;为false时会将裁剪好的图片以uri的方式返回
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 6);
	}


}
