/*
 * Stand-in for the Umeng share SDK's share board (com.umeng.socialize.shareboard.dialog): a dialog
 * listing the platforms; a tap goes through ShareItemClickListener to share(). SMS opens the
 * messaging app with the text; the other platforms, whose SDKs are not here, get the text through
 * the system share chooser.
 */
package com.umeng.socialize.shareboard.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.shareboard.SnsPlatform;

public class ShareBoard {
    final Context context;
    final Dialog dialog;
    private final String text;

    public ShareBoard(Context context, String text, SnsPlatform... platforms) {
        this.context = context;
        this.text = text;
        dialog = new Dialog(context);
        dialog.setTitle("分享到");
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        for (SnsPlatform platform : platforms) {
            TextView item = new TextView(context);
            item.setText(platform.mShowWord);
            item.setTextSize(18);
            item.setPadding(padding, padding, padding, padding);
            item.setOnClickListener(new ShareItemClickListener(this, platform));
            list.addView(item);
        }
        dialog.setContentView(list);
    }

    public void show() {
        dialog.show();
    }

    static void share(ShareBoard board, SnsPlatform platform, SHARE_MEDIA media) {
        Intent intent;
        if (media == SHARE_MEDIA.SMS) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
            intent.putExtra("sms_body", board.text);
        } else {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, board.text);
            intent = Intent.createChooser(send, "分享到" + platform.mShowWord);
        }
        try {
            board.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(board.context, "无法分享到" + platform.mShowWord, Toast.LENGTH_SHORT).show();
        }
    }
}
