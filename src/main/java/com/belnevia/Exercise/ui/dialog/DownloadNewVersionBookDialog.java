/*
 * Non-cancelable progress dialog that fetches a given version of a book's database and installs
 * it. onCreate sizes the window and then asks the server for a download address for that version's
 * file. A reply code of 200 carries the address in data, and DownloadUtil downloads it with this
 * dialog as the listener. onFinish installs the file through ImportBookDBTool and closes with a
 * toast.
 */
package com.belnevia.Exercise.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnevia.Exercise.R;
import com.belnevia.Exercise.Utils.DensityUtil;
import com.belnevia.Exercise.Utils.DownloadUtil;
import com.belnevia.Exercise.Utils.Toast;
import com.belnevia.Exercise.common.ImportBookDBTool;
import com.belnevia.Exercise.model.Book;
import com.belnevia.Exercise.nohttp.HttpManager;
import com.yolanda.nohttp.Headers;
import com.yolanda.nohttp.download.DownloadListener;
import com.yolanda.nohttp.rest.OnResponseListener;
import com.yolanda.nohttp.rest.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载指定版本的书本数据库并安装
 */
public class DownloadNewVersionBookDialog extends Dialog implements DownloadListener{

    private ProgressBar progressBar;
    private TextView tv_title;
    private Book book;
    private Activity activity;
    private int version;

    public DownloadNewVersionBookDialog(Context context, Book book,int version) {
        super(context, R.style.dialog);
        this.book=book;
        // The context must be an Activity; it is kept for the toast and for the install step.
        this.activity=(Activity) context;
        this.version=version;
        init();
    }
    private void init() {
        setCancelable(false);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress);
        progressBar= (ProgressBar) findViewById(R.id.progress);
        tv_title= (TextView) findViewById(R.id.tv_title);
        Window window=getWindow();
        window.getDecorView().setPadding(DensityUtil.dip2px(getContext(),10),0,DensityUtil.dip2px(getContext(),10),0);
        WindowManager.LayoutParams layoutParams=window.getAttributes();
        layoutParams.width= ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height= ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        // For book id 12, the file is book_12.db, and it is saved under <files dir>/12/12/DB.
        final String bookName="book_"+book.getBookId()+".db";
        final String url="http://download.app-server.example/db/version/"+version+"/"
                +bookName;
        // The address of the versioned file is passed as the down_url query parameter, and the
        // server replies with the address to download from.
        HttpManager.getInstance().getAsyn("http://www.app-server.example/book/bookInfo/getBookDownloadUrl?down_url="+url, new OnResponseListener<String>() {
            @Override
            public void onStart(int what) {

            }

            @Override
            public void onSucceed(int what, Response<String> response) {
                try {
                    JSONObject object=new JSONObject(response.get());
                    // A code other than 200, a parse error or a failed request closes the dialog
                    // without a message, and no download starts.
                    if(object.getInt("code")!=200){
                        cancel();
                        return;
                    }
                    String downloadUrl=object.getString("data");
                    DownloadUtil.down(downloadUrl,getContext().getFilesDir().getPath()+"/"+book.getBookId()+"/"+book.getBookId()+"/DB",bookName,DownloadNewVersionBookDialog.this);
                } catch (JSONException e) {
                    e.printStackTrace();
                    cancel();
                }
            }

            @Override
            public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
                cancel();
            }

            @Override
            public void onFinish(int what) {

            }
        });
    }

    /**
     * A download error or a cancel closes the dialog without a message.
     */
    @Override
    public void onDownloadError(int what, Exception exception) {
        cancel();
    }

    @Override
    public void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount) {
        tv_title.setText("正在更新...");
    }

    @Override
    public void onProgress(int what, int progress, long fileCount) {
        tv_title.setText("正在更新...    "+progress+"%");
        progressBar.setProgress(progress);
    }

    /**
     * Installs before showing the toast and closing, so the success toast follows the install
     * call.
     */
    @Override
    public void onFinish(int what, String filePath) {
        installBook();
        Toast.show(activity,activity.getString(R.string.book_install_success));
        cancel();
    }

    @Override
    public void onCancel(int what) {
        cancel();
    }
    private void installBook() {
        ImportBookDBTool.instalBook(activity,book);
    }
}
