package com.belnevia.Exercise.Utils;

import android.content.Context;
import android.widget.ImageView;

import com.avos.avoscloud.AVUser;
import com.belnevia.Exercise.R;

/**
 * Shows a user's avatar. Accounts carry no picture of their own, so every user gets the app's
 * avatar image.
 */
public class AvatarUtils {
    public static void getAvatar(Context context, AVUser user, ImageView imageView) {
        imageView.setImageResource(R.mipmap.avatar_boy);
    }
}
