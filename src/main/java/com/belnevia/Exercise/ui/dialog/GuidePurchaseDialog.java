/*
 * Non-cancelable purchase prompt for one book. onCreate starts a price lookup whose result fills
 * tv_price and the price field. The buttons then open an OrderDialog with that price, ask the
 * server whether this device or user already bought the book, or close the prompt. Both requests
 * hide the content and show the progress bar while they run, and a confirmed purchase is announced
 * by broadcast.
 */
package com.belnevia.Exercise.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.belnevia.Exercise.R;
import com.belnevia.Exercise.Utils.Toast;
import com.belnevia.Exercise.model.Book;
import com.belnevia.Exercise.nohttp.HttpManager;
import com.yolanda.nohttp.rest.OnResponseListener;
import com.yolanda.nohttp.rest.Response;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GuidePurchaseDialog extends Dialog implements View.OnClickListener {
    private Book book;
    private Activity activity;
    private TextView tv_check_purchased, tv_later, tv_unlock, tv_price;
    private ProgressBar progressBar;
    private LinearLayout ll_content;

    public GuidePurchaseDialog(Context context, Book book, Activity activity) {
        super(context, R.style.dialog);
        this.book = book;
        this.activity = activity;
        init();
    }

    private void init() {
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_guide_purchase);
        tv_later = (TextView) findViewById(R.id.tv_later);
        tv_unlock = (TextView) findViewById(R.id.tv_unlock);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        ll_content = (LinearLayout) findViewById(R.id.ll_content);
        tv_price = (TextView) findViewById(R.id.tv_price);
        tv_check_purchased = (TextView) findViewById(R.id.tv_check_purchased);
        tv_later.setOnClickListener(this);
        tv_unlock.setOnClickListener(this);
        tv_check_purchased.setOnClickListener(this);
        getPrice();
    }

    /**
     * Stays 0 until the price response has been parsed; onClick passes the current value to
     * OrderDialog.
     */
    private float price;

    private void getPrice() {
        HashMap<String, String> params = new HashMap<>();
        params.put("book_id", book.getBookId());
        HttpManager.getInstance().getAsyn("http://www.app-server.example/book/bookInfo/price", params, new OnResponseListener<String>() {
            @Override
            public void onStart(int what) {
                // The content stays hidden until a price arrives. A failure or a malformed body
                // leaves it hidden with the progress bar showing, and a failure also shows a
                // toast.
                ll_content.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSucceed(int what, Response<String> response) {
                try {
                    JSONObject object = new JSONObject(response.get());
                    // The price is read from data.price as a double and narrowed to float, both
                    // for display and for the order.
                    price = (float) object.getJSONObject("data").getDouble("price");
                    tv_price.setText( "仅需￥" + price +"即能永久获得：");
                    progressBar.setVisibility(View.GONE);
                    ll_content.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
                Toast.show(activity, getContext().getString(R.string.laod_production_error));
            }

            @Override
            public void onFinish(int what) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_unlock:
                // Opens the order flow for the same book and activity, then closes this prompt.
                new OrderDialog(getContext(), book, activity, price).show();
                cancel();
                break;
            case R.id.tv_check_purchased:
                checkPurchased();
                break;
            case R.id.tv_later:
                cancel();
                break;
        }
    }

    /**
     * 查询当前设备或用户是否已购买该书
     */
    private void checkPurchased() {
        // Identifies the device by its Settings.Secure ANDROID_ID and sends a fixed publishing id.
        // The username is added only when a user is logged in, so a check while logged out sends
        // the device id alone.
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        HashMap<String, String> params = new HashMap<>();
        params.put("book_id", book.getBookId());
        params.put("device_id", androidId);
        params.put("publishing_id", "HSD");
        if (AVUser.getCurrentUser() != null) {
            params.put("username", AVUser.getCurrentUser().getUsername());
        }
        HttpManager.getInstance().getAsyn("http://www.app-server.example/pay/productionManager/check_my_book", params, new OnResponseListener<String>() {
            @Override
            public void onStart(int what) {
                ll_content.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSucceed(int what, Response<String> response) {
                // Unlike the price lookup, this restores the content before parsing, so a
                // malformed body still leaves the content visible.
                progressBar.setVisibility(View.GONE);
                ll_content.setVisibility(View.VISIBLE);
                try {
                    JSONObject object = new JSONObject(response.get());
                    // When data.purchased is true, a broadcast with the action
                    // com.belneVia.pay_success is sent through the activity and the prompt closes;
                    // when it is false, only a toast is shown. Any exception while reading the
                    // body is caught and printed.
                    if (object.getJSONObject("data").getBoolean("purchased")) {
                        Intent intent = new Intent("com.belneVia.pay_success");
                        activity.sendBroadcast(intent);
                        cancel();
                    } else {
                        Toast.show(getContext(), activity.getString(R.string.sorry_no_purchased));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A failed check shows a toast and leaves the progress bar showing with the content
            // hidden.
            @Override
            public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
                Toast.show(activity, getContext().getString(R.string.laod_production_error));
            }

            @Override
            public void onFinish(int what) {

            }
        });
    }
}
