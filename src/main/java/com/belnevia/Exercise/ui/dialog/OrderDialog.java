/*
 * Runs a checkout dialog for buying a book. It shows the price, the buyer account and the book
 * name, and offers a spinner to choose between the two payment channels in payType. Pressing pay
 * dispatches on the spinner position to weixinPay or aliPayRemote. Both take the account from the
 * logged-in user or the device ANDROID_ID and attach a JSON body built by getOrderBody. The Alipay
 * path returns its result string through onPostExecute into mHandler, which parses it with
 * PayResult. The WeChat path starts its pre-order task and closes the dialog at once.
 */
package com.belnevia.Exercise.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVUser;
import com.belnevia.Exercise.Application.MyApplication;
import com.belnevia.Exercise.R;
import com.belnevia.Exercise.Utils.ALiPayAsyncTask;
import com.belnevia.Exercise.Utils.PayResult;
import com.belnevia.Exercise.Utils.WeixinPreOrderAsyncTask;
import com.belnevia.Exercise.model.Book;

import java.util.Random;

import org.json.JSONObject;

/**
 * <pre>
 * 收银台
 *
 * </pre>
 */
public class OrderDialog extends Dialog implements View.OnClickListener {
    private Activity parentActivity;
    //控件
    private TextView tv_account, tv_content, tv_cancel, tv_pay, tv_price;
    /**
     * Its selected index drives pay(): position 0 runs weixinPay and position 1 runs aliPayRemote,
     * matching the order of payType, so reordering payType changes which channel runs.
     */
    private Spinner sp_pay_style;
    //    支付方式
    private String[] payType = {"微信支付", "支付宝"};
    //    订单实体类
    private Book book;
    //    价格
    private float price = 0.01f;
    /**
     * Message code that the Alipay task's onPostExecute sends and mHandler matches; messages with
     * any other code fall to the default branch and are ignored.
     */
    private static final int SDK_PAY_FLAG = 1;


    /**
     * A Handler made with no looper argument is bound to the looper of the thread that constructs
     * the dialog, so the result toasts, broadcast and cancel run on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult((String) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();

                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(parentActivity, "支付成功", Toast.LENGTH_SHORT).show();
                        // On status 9000 a broadcast with this action goes out before the dialog
                        // closes. Status 8000 only shows a pending toast and leaves the dialog
                        // open. Any other status, including null, counts as failure.
                        Intent in = new Intent("com.belneVia.pay_success");
                        parentActivity.sendBroadcast(in);
                        cancel();
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        Toast.makeText(parentActivity, "支付结果确认中", Toast.LENGTH_SHORT).show();
                    } else {
                        // 其他值判断为支付失败
                        Toast.makeText(parentActivity, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };


    /**
     * The given price replaces the 0.01 default and is both shown and sent to the payment tasks;
     * context backs the dialog itself, while activity receives toasts and the success broadcast.
     */
    public OrderDialog(Context context, Book book, Activity activity, float price) {
        super(context, R.style.dialog);
        this.book = book;
        this.parentActivity = activity;
        this.price = price;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_order);
//        获取控件
        tv_account = (TextView) findViewById(R.id.tv_account);
        tv_content = (TextView) findViewById(R.id.tv_content);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_pay = (TextView) findViewById(R.id.tv_pay);
        sp_pay_style = (Spinner) findViewById(R.id.sp_pay_style);
        tv_price = (TextView) findViewById(R.id.tv_price);

//        价格显示
        tv_price.setText("价格：" + price + "元");

//        设置选择支付方式
        ArrayAdapter arrayAdapter = new ArrayAdapter<>(getContext(),
                R.layout.item_textview, R.id.text1, payType);
        sp_pay_style.setAdapter(arrayAdapter);

//        设置用户id
        String account;
        // The displayed account is the logged-in username, falling back to the device ANDROID_ID
        // when no user is logged in; the payment methods work out their account separately with
        // their own rule.
        if (AVUser.getCurrentUser() != null) {
            account = AVUser.getCurrentUser().getUsername();
        } else {
            account = Settings.Secure.getString(
                    getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        tv_account.setText("账号：\n    " + account);

//        购买内容
        tv_content.setText("    " + book.getBookName());

//        设置监听器
        tv_cancel.setOnClickListener(this);
        tv_pay.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                //           取消购买
                cancel();
                break;
            case R.id.tv_pay:
                pay();
                break;
            default:
                break;
        }
    }

    private void pay() {
//        选择支付方式支付
        switch (sp_pay_style.getSelectedItemPosition()) {
            case 0:
                weixinPay();
                break;
            case 1:
                aliPayRemote();
                break;
            // Any other position, such as -1 when nothing is selected, does nothing.
            default:
                break;
        }
    }

    private void aliPayRemote() {

        //账号信息
        String account = Settings.Secure.getString(
                getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        boolean isUserLogin = false;
        AVUser user = AVUser.getCurrentUser();
        // A user whose username equals the device ANDROID_ID is treated as not logged in, so the
        // device id is sent with isUserLogin false; only a different username replaces the account
        // and sets the flag.
        if (user == null || account.equals(user.getUsername())) {
            isUserLogin = false;
        } else {
            account = user.getUsername();
            isUserLogin = true;
        }
        // The price is sent as a string built by concatenation, and the payment result reaches the
        // UI only when onPostExecute posts SDK_PAY_FLAG to mHandler.
        new ALiPayAsyncTask(account, isUserLogin, book.getBookId(), book.getBookName(),
                getOrderBody().toString(), "" + price,
                parentActivity) {
            @Override
            protected void onPostExecute(String payInfo) {
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = payInfo;
                mHandler.sendMessage(msg);
            }
        }.execute();
    }

    private JSONObject getOrderBody() {
        JSONObject body = new JSONObject();
        try {
            // The channel is read before anything is put. If the meta-data lookup throws, for
            // example with a NullPointerException when metaData is null, the catch returns an
            // empty {} body. A failure further down keeps only the keys already put.
            String channel = getContext().getPackageManager()
                    .getApplicationInfo(getContext().getPackageName(),
                            PackageManager.GET_META_DATA)
                    .metaData.getString("UMENG_CHANNEL");
            body.put("platform", "android");
            body.put("channel", channel);
            body.put("versionName", MyApplication.getAppVersionName(getContext()));
            body.put("appName", MyApplication.getApplicationName(getContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * 微信支付
     */
    private void weixinPay() {

        //账号信息
        String account = Settings.Secure.getString(
                getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        boolean isUserLogin = false;
        AVUser user = AVUser.getCurrentUser();
        // Same login rule as aliPayRemote. The resulting flag picks the U or D prefix of the trade
        // number: a guest buying book b1 with a random draw of 42 gets D-<device id>-b1-42. The
        // draw from nextInt(1000) ranges from 0 to 999.
        if (user == null || account.equals(user.getUsername())) {
            isUserLogin = false;
        } else {
            account = user.getUsername();
            isUserLogin = true;
        }
        //微信后台订单号，单号处理  D:没有登录，使用设备号 U:已登录用户
        String outTradeNo = "" + (isUserLogin ? "U" : "D") + "-"
                + account + "-" + book.getBookId() + "-" + new Random().nextInt(1000);

        // The subject is the app name and the book name joined by an underscore.
        String subject = getContext().getString(R.string.app_name) + "_" + book.getBookName();
        new WeixinPreOrderAsyncTask(getContext(),
                outTradeNo, subject, price, getOrderBody().toString()).execute();


        // The dialog closes right after the task starts, without waiting for the pre-order result,
        // so this dialog never sees that outcome.
        cancel();
    }

}
