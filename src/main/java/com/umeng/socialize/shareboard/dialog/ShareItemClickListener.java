/*
 * Handles a tap on one platform item of a share board: it closes the board's dialog, then either
 * shows a short toast when the device is offline or passes the platform on to ShareBoard.share.
 */
package com.umeng.socialize.shareboard.dialog;

import android.view.View;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.DeviceConfig;

/**
 * Click listener for a single platform item on the share board.
 */
class ShareItemClickListener implements View.OnClickListener {
    final SnsPlatform platform;
    final ShareBoard board;

    ShareItemClickListener(ShareBoard board, SnsPlatform platform) {
        this.platform = platform;
        this.board = board;
    }

    @Override
    public void onClick(View v) {
        // The dialog closes before the network check, so it is gone even when the share is
        // refused.
        board.dialog.dismiss();
        SHARE_MEDIA mPlatform = platform.mPlatform;
        // SMS sharing works without a network connection
        if (!DeviceConfig.isNetworkAvailable(board.context) && mPlatform != SHARE_MEDIA.SMS) {
            Toast.makeText(board.context, "您的网络不可用,请检查网络连接...", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        ShareBoard.share(board, this.platform, mPlatform);
    }
}
