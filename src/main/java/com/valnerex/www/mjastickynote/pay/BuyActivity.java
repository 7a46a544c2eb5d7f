/*
 * Membership purchase screen: it fetches price options from the member web API on a worker thread,
 * shows them in a grid and hands payment to the Alipay client. onCreate wires the views and the
 * handler, then calls _get_vip_data. The worker fills list and the cfg_ fields and sends
 * MSG_LOADING_SUCCESS or MSG_LOADING_FAIL. The handler, on the main thread, binds the adapter and
 * selects the first option, or offers a retry. The buy button reads the adapter's selection for
 * its confirmation dialog; confirming launches Alipay and, if it opens, logs the visit with a
 * request whose reply is ignored.
 */
package com.valnerex.www.mjastickynote.pay;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valnerex.www.mjastickynote.MainActivity;
import com.valnerex.www.mjastickynote.R;
import com.valnerex.www.mjastickynote.baseFun.baseFun;
import com.valnerex.www.mjastickynote.baseFun.timeFun;
import com.valnerex.www.mjastickynote.pay.adpter.BuyAdpter;
import com.valnerex.www.mjastickynote.pay.adpter.BuyItem;
import com.valnerex.www.mjastickynote.tools.T;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyActivity extends AppCompatActivity implements View.OnClickListener {
    BuyAdpter buyAdpter = null;
    GridView gridView = null;
    TextView tv_loading = null;
    TextView tv_give_days = null;
    TextView tv_give_lucks = null;
    Button btn_buy_vip = null;
    /**
     * Message codes the worker thread sends to handler; any other value is ignored.
     */
    private final static int MSG_LOADING_SUCCESS = 1;
    private final static int MSG_LOADING_FAIL = 2;
    /**
     * Each instance's worker threads post to its own handler. A result that comes after back or a
     * rotation ended this instance is dropped; a rotated screen loads the list again itself.
     */
    public Handler  handler;
    /**
     * Written by the worker thread and read by the handler only after a message arrives; a retry
     * clears and refills this same list.
     */
    List<BuyItem> list = new ArrayList<BuyItem>();

    /**
     * Base64-decoded title and tips shown on success; cfg_def_pay_years is kept as the raw string.
     */
    String cfg_depost_tips;
    String cfg_depost_title;
    String cfg_def_pay_years;
    /**
     * Kept because inside the handler's anonymous class this is the Handler, and the dialog needs
     * the Activity.
     */
    private Context context;

    private  void _setSelYear(BuyItem item, int pos){
        // The adapter highlights curSel on refresh, and the buy button later reads the selected
        // item through getCurItem.
        buyAdpter.curSel = pos;
        buyAdpter.notifyDataSetChanged();
        // Bonus lines appear only for positive counts; GONE also removes their space from the
        // layout.
        if(item.getGivedays() > 0){
            tv_give_days.setText("额外赠送" + item.getGivedays() + "天");
            tv_give_days.setVisibility(View.VISIBLE);
        }
        else{
            tv_give_days.setVisibility(View.GONE);
        }

        if(item.getGiveluck() > 0){
            tv_give_lucks.setText("赠送抽奖" + item.getGiveluck() + "次");
            tv_give_lucks.setVisibility(View.VISIBLE);
        }
        else{
            tv_give_lucks.setVisibility(View.GONE);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        setContentView(R.layout.activity_buy);
        baseFun.setTitlebarColor(BuyActivity.this,false);
        context = this;
        /*********** 线程上放数据 ************/
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (isFinishing() || isDestroyed()) return;
                switch (msg.what) {
                    case MSG_LOADING_SUCCESS:
                        // The first success builds the adapter; a retry or a later success reuses
                        // it and hands it the refilled list.
                        if(buyAdpter == null){
                            buyAdpter = new BuyAdpter(getApplicationContext(), list);
                        }
                        else{
                            buyAdpter.SetDate(list);
                        }
                        tv_loading.setVisibility(View.GONE);
                        findViewById(R.id.layout_pay).setVisibility(View.VISIBLE);
                        // The adapter is set before index 0 is read, so the grid can return that
                        // item for the default selection.
                        gridView.setAdapter(buyAdpter);
                        ((TextView)findViewById(R.id.tv_title)).setText(cfg_depost_title);
                        ((TextView)findViewById(R.id.tv_tips)).setText(cfg_depost_tips);
                        //选择第一个
                        _setSelYear((BuyItem) gridView.getItemAtPosition(0),0);
                        break;
                    case MSG_LOADING_FAIL:
                        tv_loading.setVisibility(View.GONE);
                        final SweetAlertDialog promptDialog = new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE);
                        promptDialog.setConfirmText("重试");
                        promptDialog.setCancelText("返回");
                        promptDialog.setTitleText("加载失败");
                        // Neither back nor an outside touch closes it, so the user must pick retry
                        // or return.
                        promptDialog.setCancelable(false);
                        promptDialog.setCanceledOnTouchOutside(false);
                        promptDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                // Retry shows the loading text again and starts a new request;
                                // another failure brings this dialog back.
                                promptDialog.dismissWithAnimation();
                                tv_loading.setVisibility(View.VISIBLE);
                                _get_vip_data();
                            }
                        });
                        promptDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                promptDialog.dismissWithAnimation();
                                // Return closes the whole screen because no price list was loaded.
                                finish();
                            }
                        });
                        promptDialog.show();
                        break;
                    default:
                        break;
                }
            }
        };

        tv_loading = (TextView)findViewById(R.id.tv_loading);
        tv_give_days = (TextView)findViewById(R.id.tv_give_days);
        tv_give_lucks = (TextView)findViewById(R.id.tv_give_lucks);

        btn_buy_vip = (Button)findViewById(R.id.btn_buy_vip);
        btn_buy_vip.setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);

        gridView = (GridView)findViewById(R.id.gridview_pay);
        // Tapping an option moves the selection and updates the bonus lines to match it.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BuyItem item = (BuyItem)gridView.getItemAtPosition(position);
                _setSelYear(item, position);
            }
        });

        _get_vip_data();
    }
    private void  _get_vip_data(){
        new Thread(){

            @Override
            public void run(){
                // act names the API action, the user id and name come from MainActivity's shared
                // database accessor, and ttttt carries the current epoch seconds.
                Map<String, String> request = new HashMap<String, String>();
                request.put("act", "get_vip_price");
                request.put("user_id", String.valueOf(MainActivity.m_dbAcc.getmCurUserId()));
                request.put("user_name", MainActivity.m_dbAcc.getmUserName());
                request.put("ttttt", String.format("%d", timeFun.getNowUTC()));

                // A blocking POST, which is why this runs off the main thread.
                String resultJson = baseFun.submitPostData("https://www.notes.example/webService/member/api.php", request, "utf-8");
                try {
                    JSONObject json = new JSONObject(resultJson);
                    int err_code = json.getInt("code");
                    // Only code 0 counts as success; any other code leads to the retry dialog.
                    if(err_code == 0){

                        cfg_depost_tips = json.getString("cfg_depost_tips");
                        // Title, tips and each descrip arrive Base64-encoded and are decoded with
                        // the platform default charset.
                        cfg_depost_tips = new String(Base64.decode(cfg_depost_tips, Base64.DEFAULT));
                        cfg_depost_title = json.getString("cfg_depost_title");
                        cfg_depost_title = new String(Base64.decode(cfg_depost_title, Base64.DEFAULT));
                        cfg_def_pay_years = json.getString("cfg_def_pay_years");


                        //获取所有项目
                        list.clear();
                        JSONArray jsonArray=json.getJSONArray("arr_price");
                        // Every element needs year, price, original_price, save, givedays,
                        // giveluck and descrip; a missing key throws JSONException and the whole
                        // load fails.
                        for (int i=0;i<jsonArray.length();i++){
                            JSONObject jo=jsonArray.getJSONObject(i);
                            BuyItem item = new BuyItem();
                            item.setYear(jo.getInt("year"));        //年
                            item.setPrice(jo.getDouble("price"));  //现在价格
                            item.setPrice_original(jo.getDouble("original_price")); //原来价格
                            item.setPrice_save(jo.getDouble("save"));
                            item.setGivedays(jo.getInt("givedays"));
                            item.setGiveluck(jo.getInt("giveluck"));
                            item.setDescrip(jo.getString("descrip"));
                            item.setDescrip(new String(Base64.decode(item.getDescrip(), Base64.DEFAULT)));
                            list.add(item);
                        }
                        handler.sendEmptyMessage(MSG_LOADING_SUCCESS);
                    }
                    else
                    {
                        handler.sendEmptyMessage(MSG_LOADING_FAIL);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(MSG_LOADING_FAIL);
                }

            }
        }.start();
    }

    private  void _save_visit_record(){
        new Thread(){

            @Override
            public void run(){
                Map<String, String> request = new HashMap<String, String>();
                request.put("act", "save_visit_deposit_record");
                request.put("user_id", String.valueOf(MainActivity.m_dbAcc.getmCurUserId()));
                request.put("user_name", MainActivity.m_dbAcc.getmUserName());
                request.put("ttttt", String.format("%d", timeFun.getNowUTC()));
                // The response is ignored and no message is sent, so the screen does not change.
                baseFun.submitPostData("https://www.notes.example/webService/member/api.php", request, "utf-8");
            }
        }.start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_buy_vip:
                // The selected item's getPriceStr supplies the amount used in the dialog title,
                // body and button text.
                final BuyItem item =  buyAdpter.getCurItem() ;

                String msg = "购买永久会员";
                // A year count above zero reads as a renewal of that many years and 0 or less as
                // permanent membership, e.g. year 2 gives 续费2年.
                if(item.getYear() > 0){
                    msg = "续费" + item.getYear() + "年";
                }

                msg += "\n金额：" + item.getPriceStr() + "元";
                msg += "\n*请务必按照提示的金额支付*";

                SweetAlertDialog promptDialog = new SweetAlertDialog(BuyActivity.this, SweetAlertDialog.NORMAL_TYPE);
                promptDialog.setTitleText("支付" + item.getPriceStr() +"元");
                promptDialog.setContentText(msg);
                promptDialog.setConfirmText("支付宝付款 " + item.getPriceStr() +"元");
                promptDialog.setCancelText("取消");
                promptDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        // Launched through MainActivity's static mainActivity with a fixed QR
                        // code; the visit is logged only when the client opens.
                        if (AlipayUtil.startAlipayClient(MainActivity.mainActivity,"YOUR_ALIPAY_QR_CODE")) {
                            T.showText(getApplicationContext(), "请支付" + item.getPriceStr() + "元", Toast.LENGTH_LONG);
                            _save_visit_record();
                        }
                        else{
                            T.showText(getApplicationContext(), "打开支付宝失败", Toast.LENGTH_SHORT, false);
                        }
                    }
                });
                promptDialog.show();

                break;
            case R.id.btn_back:
                // Back only closes the screen; nothing is saved.
                finish();
                break;
        }
    }

}
