/*
 * Shows the current account's name and avatar under a title bar with a back button. A user must
 * already be logged in, because the name is read straight from AVUser.getCurrentUser().
 */
package com.belnevia.Exercise.ui;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.belnevia.Exercise.R;
import com.belnevia.Exercise.Utils.AvatarUtils;

/**
 * Shows the logged-in account: its name and avatar.
 */
public class UserInfoActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        setTitle("个人信息");
        // setBack must follow setContentView, because setContentView adds the title bar whose back
        // button setBack looks up.
        setBack();
        AVUser user = AVUser.getCurrentUser();
        ((TextView) findViewById(R.id.tv_username)).setText(user.getUsername());
        AvatarUtils.getAvatar(this, user, (ImageView) findViewById(R.id.iv_avatar));
    }
}
