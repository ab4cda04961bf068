/*
 * Downloads an installer package while showing its progress, then hands the saved file to the
 * system installer. The download starts in onCreate, which runs when the dialog is first shown,
 * with the dialog itself as the listener. The title and the bar update from onStart and
 * onProgress. An error, a cancel or the finish each close the dialog, and on finish the activity
 * also starts an ACTION_VIEW intent for the file.
 */
package com.belnevia.Exercise.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnevia.Exercise.R;
import com.belnevia.Exercise.Utils.DensityUtil;
import com.belnevia.Exercise.Utils.DownloadUtil;
import com.belnevia.Exercise.Utils.Toast;
import com.yolanda.nohttp.Headers;
import com.yolanda.nohttp.download.DownloadListener;

import java.io.File;

/**
 * 下载新版本安装包，完成后打开安装界面
 */
public class DownloadNewVersionDialog extends Dialog implements DownloadListener {
    private ProgressBar progressBar;
    private TextView tv_title;
    private Activity activity;
    private String downUrl;

    public DownloadNewVersionDialog(Activity activity, String downUrl) {
        super(activity, R.style.dialog);
        this.activity = activity;
        this.downUrl = downUrl;
        // Back presses and outside taps cannot close the dialog, so only the download callbacks
        // dismiss it.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        tv_title = (TextView) findViewById(R.id.tv_title);
        Window window = getWindow();
        // Together with the MATCH_PARENT width set below, the 10 dp padding on the left and right
        // makes the dialog span the screen minus those margins.
        window.getDecorView().setPadding(DensityUtil.dip2px(getContext(), 10), 0, DensityUtil.dip2px(getContext(), 10), 0);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        DownloadUtil.down(downUrl, dir.getPath(), Uri.parse(downUrl).getLastPathSegment(), this);
    }

    @Override
    public void onDownloadError(int what, Exception exception) {
        // Toast.show posts to the main looper when this callback arrives on another thread.
        Toast.show(activity, "下载失败，请稍后再试");
        cancel();
    }

    @Override
    public void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount) {
        tv_title.setText("正在下载新版本...");
    }

    @Override
    public void onProgress(int what, int progress, long fileCount) {
        tv_title.setText("正在下载新版本...    " + progress + "%");
        progressBar.setProgress(progress);
    }

    @Override
    public void onFinish(int what, String filePath) {
        cancel();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The package-archive MIME type routes the file to the system package installer.
        intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    @Override
    public void onCancel(int what) {
        cancel();
    }
}
