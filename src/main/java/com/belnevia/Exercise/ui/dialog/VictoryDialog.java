/*
 * Shows the result dialog for a finished choice exercise. It displays the correct and wrong
 * counts, computes the correct rate as a truncated percentage and maps that rate to one to three
 * stars with a win or lose sound. Replay and back clicks are forwarded to abstract methods that
 * each subclass implements. The back key can dismiss the dialog, but a touch outside it cannot.
 */
package com.belnevia.Exercise.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevia.Exercise.R;
import com.belnevia.Exercise.Utils.HintSound;

/**
 * 选择题完成后显示的完成提示框
 */
public abstract class VictoryDialog extends Dialog implements View.OnClickListener {
    private TextView tv_correct, tv_wrong, tv_correct_rate, tv_replay, tv_back;
    /**
     * The counts are held as float so the rate in onCreate uses float division; integer division
     * would give 0 whenever correct is below the total.
     */
    private float correctCount;
    private float wrongCount;
    private ImageView iv_star;
    private Activity parentActivity;

    public VictoryDialog(Context context, int correctCount, int wrongCount, Activity activity) {
        super(context, R.style.dialog);
        init();// 初始化
        this.correctCount = correctCount;
        this.wrongCount = wrongCount;
        this.parentActivity = activity;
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
        setContentView(R.layout.dialog_victory);
        tv_correct = (TextView) findViewById(R.id.tv_correct);
        tv_wrong = (TextView) findViewById(R.id.tv_wrong);
        tv_correct_rate = (TextView) findViewById(R.id.tv_correct_rate);
        tv_replay = (TextView) findViewById(R.id.tv_replay);
        tv_back = (TextView) findViewById(R.id.tv_back);

        tv_back.setOnClickListener(this);
        tv_replay.setOnClickListener(this);

        tv_correct.setText((int) correctCount + "题");
        tv_wrong.setText((int) wrongCount + "题");
        // Example: 3 correct and 1 wrong give 3/4*100 = 75, which earns two stars; 1 correct and 2
        // wrong give 33.33, truncated to 33. With both counts zero, 0f/0f is NaN and the int cast
        // yields 0, so one star is shown.
        int correctRate = (int) (correctCount / (correctCount + wrongCount) * 100);
        tv_correct_rate.setText("正确率" + correctRate + "%");
        iv_star = (ImageView) findViewById(R.id.iv_star);
        setStar(correctRate);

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

    /**
     * The bands are: 90 and above gives three stars, 75 to 89 gives two, and below 75 gives one
     * star with the lose sound. iv_star is only found in onCreate, so this works only after the
     * dialog has been created.
     */
    public void setStar(int correctRate) {
        if (correctRate >= 90) {
            iv_star.setImageResource(R.mipmap.star_33);
            //播放相应的语音
            HintSound.gameWinSound(parentActivity);
        } else if (correctRate >= 75 && correctRate < 90) {
            iv_star.setImageResource(R.mipmap.star_22);
            //播放相应的语音
            HintSound.gameWinSound(parentActivity);
        } else {
            iv_star.setImageResource(R.mipmap.star_11);
            //播放相应的语音
            HintSound.gameLoseSound(parentActivity);
        }

    }

    //返回按钮点击事件
    public abstract void back();

    //重新开始按钮的点击事件
    public abstract void replay();
}
