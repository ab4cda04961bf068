/*
 * Sends HTTP requests with HttpURLConnection. getAsyn and postAsyn encode their parameters and
 * hand off to request, which runs send on a new thread and posts the listener callbacks to the
 * main looper. post runs send on the calling thread instead. send passes every URL through
 * resolve, so the exercise.server system property can redirect the listed hosts, and only a 200
 * reply counts as success.
 */
package com.belnevia.Exercise.nohttp;

import android.os.Handler;
import android.os.Looper;

import com.yolanda.nohttp.rest.OnResponseListener;
import com.yolanda.nohttp.rest.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 网络请求：在后台线程发请求，回调在主线程执行（onStart，onSucceed 或 onFailed，onFinish）
 */
public class HttpManager {
    /** 系统属性：应用服务器地址（如 http://127.0.0.1:8088），设置后下列主机的请求都发到这个服务器 */
    public static final String SERVER_PROPERTY = "exercise.server";
    /**
     * Each entry is matched exactly against URL.getHost(), which excludes the port. Any host not
     * in this list, including other subdomains, is left unchanged.
     */
    private static final List<String> SERVER_HOSTS = Arrays.asList("www.bookshelf.example",
            "www.app-server.example", "www.app.example", "download.app-server.example");
    private static HttpManager instance;

    private HttpManager() {
    }

    public static synchronized HttpManager getInstance() {
        if (instance == null) {
            instance = new HttpManager();
        }
        return instance;
    }

    /**
     * 设置了 exercise.server 时，把应用服务器主机的地址换成该服务器的地址（保留路径和参数）
     */
    public static String resolve(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        try {
            URL u = new URL(url);
            if (SERVER_HOSTS.contains(u.getHost())) {
                return server + u.getFile();
            }
        } catch (MalformedURLException e) {
            // A malformed URL is returned unchanged, so the failure surfaces later, when send
            // builds a URL from it and that constructor throws.
            e.printStackTrace();
        }
        return url;
    }

    public void getAsyn(String url, OnResponseListener<String> listener) {
        request("GET", url, null, listener);
    }

    public void getAsyn(String url, Map<String, String> params, OnResponseListener<String> listener) {
        request("GET", url + (url.contains("?") ? "&" : "?") + encode(params), null, listener);
    }

    public void postAsyn(String url, Map<String, String> params, OnResponseListener<String> listener) {
        // A non-null form makes send write a request body; the GET paths pass null, so they send
        // no body.
        request("POST", url, encode(params), listener);
    }

    private static String encode(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                // Keys and values are URL-encoded in UTF-8, with a space written as +, and a null
                // value is sent as empty. For example, {a b=x&y, c=null} gives a+b=x%26y&c=, in
                // the map's iteration order.
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return builder.toString();
    }

    private void request(final String method, final String url, final String form, final OnResponseListener<String> listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // onStart is posted rather than called, and it is posted before the thread starts.
                // So it always runs before the result runnable, which goes into the same
                // main-looper queue.
                listener.onStart(0);
            }
        });
        new Thread() {
            @Override
            public void run() {
                long begin = System.currentTimeMillis();
                // A one-element array lets send report the status code even when it throws; the
                // code stays 0 if no response arrived.
                int[] code = new int[1];
                String body = null;
                Exception error = null;
                try {
                    body = send(method, url, form, code);
                } catch (Exception e) {
                    error = e;
                }
                // body and error are reassigned above, so the anonymous runnable needs these final
                // copies.
                final long millis = System.currentTimeMillis() - begin;
                final int responseCode = code[0];
                final String result = body;
                final Exception exception = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (exception == null) {
                            listener.onSucceed(0, new Response<String>() {
                                @Override
                                public String get() {
                                    return result;
                                }
                            });
                        } else {
                            // onFailed receives the original, unresolved url, the exception, the
                            // status code (0 if there was none) and the elapsed time in
                            // milliseconds.
                            listener.onFailed(0, url, null, exception, responseCode, millis);
                        }
                        listener.onFinish(0);
                    }
                });
            }
        }.start();
    }

    /**
     * 同步提交表单（在后台线程调用），返回响应内容
     */
    public String post(String url, Map<String, String> params) throws IOException {
        // Blocks on the calling thread and discards the status code; failures come back as
        // IOException.
        return send("POST", url, encode(params), new int[1]);
    }

    private static String send(String method, String url, String form, int[] code) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(resolve(url)).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod(method);
        try {
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            // getResponseCode sends the request. Any code other than 200, even 201 or 204, is
            // thrown as an IOException that carries the original url.
            code[0] = connection.getResponseCode();
            if (code[0] != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code[0] + " " + url);
            }
            return read(connection.getInputStream());
        } finally {
            // Runs after a normal read and after a throw alike, so the connection is released
            // either way.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        // The bytes are collected first and decoded once, so a UTF-8 character split across two
        // 4096-byte reads still decodes correctly.
        return bytes.toString("UTF-8");
    }
}
