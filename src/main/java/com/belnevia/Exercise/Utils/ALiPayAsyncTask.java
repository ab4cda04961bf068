package com.belnevia.Exercise.Utils;

import android.app.Activity;
import android.os.AsyncTask;

import com.alipay.sdk.app.PayTask;
import com.belnevia.Exercise.R;
import com.belnevia.Exercise.nohttp.HttpManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;

import org.json.JSONObject;

/**
 * 支付宝支付：向服务器取签名后的订单信息，再调起支付宝，返回支付结果字符串（交给 PayResult）
 */
public class ALiPayAsyncTask extends AsyncTask<Void, Void, String> {
    private String account, bookId, bookName, body, price;
    private boolean isUserLogin;
    private Activity activity;

    public ALiPayAsyncTask(String account, boolean isUserLogin, String bookId, String bookName,
                           String body, String price, Activity activity) {
        this.account = account;
        this.isUserLogin = isUserLogin;
        this.bookId = bookId;
        this.bookName = bookName;
        this.body = body;
        this.price = price;
        this.activity = activity;
    }

    @Override
    protected String doInBackground(Void... params) {
        //订单号  D:没有登录，使用设备号 U:已登录用户
        String outTradeNo = (isUserLogin ? "U" : "D") + "-" + account + "-" + bookId + "-" + new Random().nextInt(1000);
        String subject = activity.getString(R.string.app_name) + "_" + bookName;
        try {
            String response = post("http://www.app-server.example/pay/alipay/sign",
                    "out_trade_no", outTradeNo, "subject", subject, "total_fee", price, "body", body);
            String orderInfo = new JSONObject(response).getString("data");
            return new PayTask().pay(orderInfo);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 同步提交表单（在后台线程调用），返回响应内容
     */
    static String post(String url, String... keyValues) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(HttpManager.resolve(url)).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try {
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            in.close();
            return bytes.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
