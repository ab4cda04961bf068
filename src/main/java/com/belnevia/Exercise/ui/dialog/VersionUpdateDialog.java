/*
 * Shows an update prompt that the back key cannot dismiss. It displays the supplied description,
 * or the literal "update" when that is null or empty, with an update button and a later button.
 * The later button's row is hidden when the update is mandatory. Choosing update opens
 * DownloadNewVersionDialog with the download URL and closes this dialog; choosing later just
 * cancels it.
 */
package com.belnevia.Exercise.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnevia.Exercise.R;

/**
 * 版本更新
 */

public class VersionUpdateDialog extends Dialog implements View.OnClickListener {

    private TextView tv_update, tv_description, tv_later;
    private RelativeLayout rl_later;
    private String description, downUrl;
    private boolean necessity = false;
    private Activity activity;

    /**
     * The context must be an Activity, because it is cast here and later passed to
     * DownloadNewVersionDialog; any other Context throws ClassCastException at construction.
     */
    public VersionUpdateDialog(Context context, boolean necessity, String downUrl, String descripiton) {
        super(context, R.style.dialog);
        this.necessity = necessity;
        this.downUrl = downUrl;
        this.description = descripiton;
        this.activity = (Activity) context;
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        setCancelable(false);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_version_update);

        tv_description = (TextView) findViewById(R.id.tv_description);
        tv_later = (TextView) findViewById(R.id.tv_later);
        tv_update = (TextView) findViewById(R.id.tv_update);
        tv_later.setOnClickListener(this);
        tv_update.setOnClickListener(this);
        rl_later = (RelativeLayout) findViewById(R.id.rl_later);

        // With necessity set and back-key cancelling turned off by init, the update button is the
        // only way out of the dialog.
        if (necessity) {
            rl_later.setVisibility(View.GONE);
        } else {
            rl_later.setVisibility(View.VISIBLE);

        }
        if (description != null && !description.isEmpty()) {
            tv_description.setText(description);
        } else {
            tv_description.setText("update");
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_later:
                cancel();
                break;
            case R.id.tv_update:
                new DownloadNewVersionDialog(activity, downUrl).show();
                cancel();
                break;
        }

    }

}
