/*
 * Shows a multi-choice list of purchased books found on the device and posts the chosen books'
 * trade numbers to the server to bind them to the logged-in user. show builds an AlertDialog whose
 * checkbox states live in a local array shared by the item listener and the positive button. The
 * positive button collects the checked books and hands them to bindBookList. Declining closes the
 * dialog without any request.
 */
package com.belnevia.Exercise.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.avos.avoscloud.AVUser;
import com.belnevia.Exercise.R;
import com.belnevia.Exercise.Utils.Toast;
import com.belnevia.Exercise.bean.Book;
import com.belnevia.Exercise.nohttp.HttpManager;
import com.yolanda.nohttp.rest.OnResponseListener;
import com.yolanda.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BindDeviceBookDialog {
    private List<Book> bookList;
    private Activity activity;

    public BindDeviceBookDialog(List<Book> bindBookList, Activity activity) {
        this.bookList = bindBookList;
        this.activity = activity;
    }

    public void show(Context context) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(context,R.style.MyProgressBar);
        String[] bookNameList = new String[bookList.size()];
        // Every book starts checked. The item listener keeps this array in step with the
        // checkboxes, and the positive button reads it with the same indexes as bookList and
        // bookNameList.
        final boolean[] checkedList = new boolean[bookList.size()];
        for (int i = 0; i < bookList.size(); i++) {
            bookNameList[i] = bookList.get(i).getBookName();
            checkedList[i] = true;
        }
        builder.setTitle("绑定设备上的已购买书本")
                .setMultiChoiceItems(bookNameList, checkedList,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which,
                                                boolean isChecked) {
                                checkedList[which] = isChecked;
                            }
                        })
                .setPositiveButton("绑定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<Book> bindBookList = new ArrayList<>();
                        for (int i = 0; i < bookList.size(); i++) {
                            if (checkedList[i]) {
                                bindBookList.add(bookList.get(i));
                            }
                        }
                        bindBookList(bindBookList);
                    }
                })
                .setNegativeButton("暂不绑定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    private void bindBookList(List<Book> bindBookList) {
        AVUser currentUser = AVUser.getCurrentUser();
        // Returns without a request when nothing is checked or no user is logged in. The empty
        // check also keeps the substring below from getting a negative end index.
        if (bindBookList.isEmpty() || currentUser == null) return;
        HashMap<String, String> params = new HashMap<>();
        StringBuilder tradeNoBuilder = new StringBuilder();
        // Joins the trade numbers with commas and then strips the trailing comma. For example,
        // books with A1 and B2 build "A1,B2,", which is sent as "A1,B2".
        for (Book book : bindBookList) {
            tradeNoBuilder.append(book.getTradoNo());
            tradeNoBuilder.append(",");
        }
        String tradeNo = tradeNoBuilder.toString();
        params.put("trado_no", tradeNo.substring(0, tradeNo.length() - 1));
        params.put("username", currentUser.getUsername());

        HttpManager.getInstance().postAsyn("http://www.app-server.example/pay/sync/bindOrderByUser", params, new OnResponseListener<String>() {
            @Override
            public void onStart(int what) {

            }

            // Only a JSON body whose message field equals success produces a toast. Any other
            // message, a parse error or a failed request stays silent.
            @Override
            public void onSucceed(int what, Response<String> response) {
                try {
                    JSONObject object = new JSONObject(response.get());
                    String message = object.getString("message");
                    if ("success".equals(message)) {
                        Toast.show(activity, activity.getString(R.string.bind_success));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {

            }

            @Override
            public void onFinish(int what) {

            }
        });
    }
}
