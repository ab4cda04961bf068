/*
 * Non-cancelable prompt that offers to download a book's full content now or later. Choosing
 * download opens a DownloadCompletedBookDialog for the same book and closes this one; choosing
 * later only closes it.
 */
package com.belnevia.Exercise.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belnevia.Exercise.R;
import com.belnevia.Exercise.model.Book;

public class AskForDownloadCompletedDialog extends Dialog implements View.OnClickListener{
    private Book book;
    private TextView tv_later,tv_download;
    private Activity activity;

    public AskForDownloadCompletedDialog(Context context,Book book,Activity activity) {
        super(context, R.style.dialog);
        this.book=book;
        this.activity=activity;
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_download_completed);
        tv_later= (TextView) findViewById(R.id.tv_later);
        tv_download= (TextView) findViewById(R.id.tv_download);
        tv_later.setOnClickListener(this);
        tv_download.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_download:
                // The activity passed in becomes that dialog's context, and
                // DownloadCompletedBookDialog casts its context to FirstMenuActivity, so the
                // activity given here must be a FirstMenuActivity.
                DownloadCompletedBookDialog dialog=new DownloadCompletedBookDialog(activity,book);
                dialog.show();
                cancel();
                break;
            case R.id.tv_later:
                cancel();
                break;
        }
    }
}
