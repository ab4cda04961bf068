/*
 * Non-cancelable progress dialog that downloads a book's full content as a zip, unpacks it and
 * marks the book installed. onCreate sizes the window and starts the download through
 * MyApplication, with this dialog as the listener. The progress callbacks update the title and the
 * bar. onFinish unpacks the zip via installBook, saves the flags, notifies the owning
 * FirstMenuActivity and closes. A download error or a cancellation just closes the dialog.
 */
package com.belnevia.Exercise.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnevia.Exercise.Application.MyApplication;
import com.belnevia.Exercise.R;
import com.belnevia.Exercise.Utils.DensityUtil;
import com.belnevia.Exercise.Utils.Toast;
import com.belnevia.Exercise.model.Book;
import com.belnevia.Exercise.ui.FirstMenuActivity;
import com.yolanda.nohttp.Headers;
import com.yolanda.nohttp.download.DownloadListener;

import java.io.File;

import org.zeroturnaround.zip.ZipUtil;

public class DownloadCompletedBookDialog extends Dialog implements DownloadListener{
    private ProgressBar progressBar;
    private TextView tv_title;
    private Book book;
    private FirstMenuActivity activity;


    public DownloadCompletedBookDialog(Context context, Book book) {
        super(context, R.style.dialog);
        this.book=book;
        // The context must be a FirstMenuActivity, because installBook calls bookDownloadCompleted
        // on it; any other context throws ClassCastException here.
        this.activity = (FirstMenuActivity) context;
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
        // Makes the window full width with 10dp of padding on each side, converted to pixels for
        // the screen density.
        window.getDecorView().setPadding(DensityUtil.dip2px(getContext(),10),0,DensityUtil.dip2px(getContext(),10),0);
        WindowManager.LayoutParams layoutParams=window.getAttributes();
        layoutParams.width= ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height= ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        ((MyApplication)activity.getApplication()).downloadBook(getContext(),book.getDownloadCompletedUrl(),getContext().getFilesDir().getPath(),book.getBookId()+".zip",this);
    }

    @Override
    public void onDownloadError(int what, Exception exception) {
        cancel();
    }

    @Override
    public void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount) {
        tv_title.setText(R.string.downloading_book);
    }

    @Override
    public void onProgress(int what, int progress, long fileCount) {
        tv_title.setText(getContext().getResources().getText(R.string.downloading_book)+"    "+progress+"%");
        progressBar.setProgress(progress);
    }

    @Override
    public void onFinish(int what, String filePath) {
        Log.i("123", "onFinish:"+filePath);
        installBook();
        cancel();
        book.setIsCompleted(true);
        book.update();
        Toast.show(activity,activity.getString(R.string.book_install_success));
    }

    @Override
    public void onCancel(int what) {
        if(isShowing()){
            cancel();
        }
    }
    private void installBook() {
        // The zip is saved as <bookId>.zip in the app's files directory and unpacked into a folder
        // named after the book id in that same directory. deleteFile then removes the zip by name,
        // which resolves against that files directory.
        File file=new File(getContext().getFilesDir().getPath()+"/"+book.getBookId()+".zip");
        ZipUtil.unpack(file,new File(getContext().getFilesDir().getPath()+"/"+book.getBookId()));
        book.setIsPurchased(true);
        book.setIsCompleted(true);
        book.update();
        activity.bookDownloadCompleted();
        getContext().deleteFile(file.getName());
    }
}
