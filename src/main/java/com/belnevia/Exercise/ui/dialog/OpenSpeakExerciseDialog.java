/*
 * Shows the end-of-exercise dialog for the speak exercise. In onCreate it inflates its layout,
 * asks the subclass for an average score through getAverageScore, truncates that score to an int
 * and turns it into a one-, two- or three-star image with a win or lose sound. Replay and back
 * clicks go through onClick to the abstract replay and back methods, so each subclass decides what
 * those buttons do. The back key can dismiss the dialog, but a touch outside it cannot.
 */
package com.belnevia.Exercise.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevia.Exercise.R;
import com.belnevia.Exercise.Utils.HintSound;

/**
 * 开口说练习完成后显示的完成提示框
 */
public abstract class OpenSpeakExerciseDialog extends Dialog implements View.OnClickListener {
    private TextView tv_replay, tv_back;
    private ImageView iv_star;
    private Activity parentActivity;
    private String bookId;
    private int exerciseGroupId;

    public OpenSpeakExerciseDialog(Activity context, String bookId, int exerciseGroupId) {
        super(context, R.style.dialog);
        init();// 初始化
        this.exerciseGroupId = exerciseGroupId;
        this.bookId = bookId;
        this.parentActivity = context;
    }

    /**
     * 初始化
     */
    private void init() {
        setCancelable(true);//当对话框仍然显示时请求返回键的响应
        setCanceledOnTouchOutside(false);// 点击外部不消失

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_victory_open_speak);

        tv_replay = (TextView) findViewById(R.id.tv_replay);
        tv_back = (TextView) findViewById(R.id.tv_back);
        iv_star = (ImageView) findViewById(R.id.iv_star);

        tv_back.setOnClickListener(this);
        tv_replay.setOnClickListener(this);

        // The cast truncates rather than rounds, so an average of 89.9 becomes 89 and earns two
        // stars, not three.
        int averageScore = (int) getAverageScore();
        setStar(averageScore);

    }

    /**
     * 设置小星星
     *
     * @param averageScore 分数
     */
    public void setStar(int averageScore) {
        // Works only after onCreate has run, because iv_star is looked up there. The bands are: 90
        // and above gives three stars, 75 to 89 gives two stars, and anything lower, including
        // negative values, gives one star with the lose sound.
        if (averageScore >= 90) {
            iv_star.setImageResource(R.mipmap.star_33);
            //播放相应的语音
            HintSound.gameWinSound(parentActivity);
        } else if (averageScore >= 75 && averageScore < 90) {
            iv_star.setImageResource(R.mipmap.star_22);
            //播放相应的语音
            HintSound.gameWinSound(parentActivity);
        } else {
            iv_star.setImageResource(R.mipmap.star_11);
            //播放相应的语音
            HintSound.gameLoseSound(parentActivity);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_replay:
                replay();
                break;
            case R.id.tv_back: {
                back();
            }
            break;
        }

    }

    //获取平均分
    protected abstract float getAverageScore();

    //返回按钮点击事件
    public abstract void back();

    //重新开始按钮的点击事件
    public abstract void replay();

}
