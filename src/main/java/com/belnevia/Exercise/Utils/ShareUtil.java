package com.belnevia.Exercise.Utils;

import android.app.Activity;

import com.belnevia.Exercise.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.shareboard.dialog.ShareBoard;

/**
 * Shares the app: a share board with WeChat, WeChat Moments, QQ and SMS, all sending the same
 * recommendation text.
 */
public class ShareUtil {
    private static final ShareUtil instance = new ShareUtil();

    public static ShareUtil getInstance() {
        return instance;
    }

    public void showShareBoard(Activity activity) {
        String text = activity.getString(R.string.app_name) + "：与教材同步的小学英语听说练习，下载地址 http://www.app.example/";
        new ShareBoard(activity, text,
                new SnsPlatform(SHARE_MEDIA.WEIXIN, "微信"),
                new SnsPlatform(SHARE_MEDIA.WEIXIN_CIRCLE, "朋友圈"),
                new SnsPlatform(SHARE_MEDIA.QQ, "QQ"),
                new SnsPlatform(SHARE_MEDIA.SMS, "短信")).show();
    }
}
