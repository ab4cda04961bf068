/*
 * Shows a fixed screen whose content comes from its layout, with a set title and setBack; it holds
 * no state or logic.
 */
package com.belnevia.Exercise.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.belnevia.Exercise.R;

public class WeixinPublicActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weixin_public);
        setTitle("微信公众号");
        setBack();
    }
}
