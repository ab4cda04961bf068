/*
 * Static helpers shared by exercise fragments: showing or hiding the "next" label with its colour
 * and clickability, and picking which recorded media file extension to use for a given base name.
 */
package com.belnevia.Exercise.ui.exerciseFragment;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belnevia.Exercise.R;

import java.io.File;

public class ExercisePublicMethod {
    /**
     * 练习题中让"下一题"文字处于不可点击状态
     */
    public static void setNextDisable(TextView tv_next, Context context) {
        // A null view or context leaves the label untouched.
        if (tv_next == null || context == null)
            return;
        tv_next.setTextColor(context.getResources().getColor(R.color.bg_divider));
        tv_next.setClickable(false);
        // The label is hidden as well as made unclickable, so the grey colour only shows if it is
        // made visible elsewhere.
        tv_next.setVisibility(View.GONE);
    }

    /**
     * 练习题中让"下一题"文字处于可点击状态
     */
    public static void setNextEnable(TextView tv_next, Context context, View.OnClickListener onClickListener) {
        if (tv_next == null || context == null)
            return;
        tv_next.setTextColor(context.getResources().getColor(R.color.red));
        tv_next.setClickable(true);
        tv_next.setVisibility(View.VISIBLE);
        tv_next.setOnClickListener(onClickListener);
    }

    /**
     * Looks for the base name with .wav and .amr in dirPath. If only one exists, its extension is
     * returned; if both exist, the one modified later wins, and a tie goes to "wav"; if neither
     * exists, the result is "".
     */
    public static String getMediaFilePostfix(String dirPath, String mediaFileName) {
        File wavFile = new File(dirPath + "/" + mediaFileName + ".wav");
        File amrFile = new File(dirPath + "/" + mediaFileName + ".amr");
        if (wavFile.exists() && (!amrFile.exists())) {
            return "wav";
        } else if (amrFile.exists() && (!wavFile.exists())) {
            return "amr";
        } else if (wavFile.exists() && amrFile.exists()) {
            if (amrFile.lastModified()>wavFile.lastModified()){
                return "amr";
            }else {
                return "wav";
            }
        }else {
            return "";
        }
    }

}
