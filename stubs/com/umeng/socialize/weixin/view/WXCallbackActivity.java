/*
 * Stand-in for the Umeng share SDK's WeChat callback screen (com.umeng.socialize.weixin.view),
 * which no Maven repository serves. WeChat opens it to hand back a share's outcome; with no
 * WeChat SDK here there is no outcome to pass on, so it closes at once.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
