/*
 * Shows the end-of-exercise dialog for the speak exercise and computes the average itself. On
 * creation it loads every exercise of the given book and group from the local database, sums the
 * scores of their records and divides by the number of sentences in their questions and answers.
 * It shows the truncated result as text and as a star rating with a sound. The same average then
 * goes to the abstract saveScore so the subclass can store it, while replay and back clicks go to
 * abstract handlers.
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
import com.belnevia.Exercise.dao.DBManager;
import com.belnevia.Exercise.model.Exercise;
import com.belnevia.Exercise.model.ExerciseDao;
import com.belnevia.Exercise.model.Record;

import java.util.List;

/**
 * 开口说练习完成后显示的完成提示框
 */
public abstract class VictoryForSpeakDialog extends Dialog implements View.OnClickListener {
    private TextView tv_replay, tv_back, tv_average;

    private ImageView iv_star;
    private Activity parentActivity;
    private String bookId;
    private int exerciseGroupId;

    public VictoryForSpeakDialog(Context context, String bookId, int exerciseGroupId, Activity activity) {
        super(context, R.style.dialog);
        init();// 初始化
        this.exerciseGroupId = exerciseGroupId;
        this.bookId = bookId;
        this.parentActivity = activity;
    }

    /**
     * 初始化
     */
    private void init() {
        setCancelable(true);
        setCanceledOnTouchOutside(false);// 点击外部不消失

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_victory_speak);
        iv_star = (ImageView) findViewById(R.id.iv_star);
        tv_average = (TextView) findViewById(R.id.tv_correct_rate);
        tv_replay = (TextView) findViewById(R.id.tv_replay);
        tv_back = (TextView) findViewById(R.id.tv_back);

        tv_back.setOnClickListener(this);
        tv_replay.setOnClickListener(this);

        // Clearing the DAO session drops cached entities, so the query below loads exercises and
        // their records from the database again instead of reusing objects from the session cache.
        DBManager.getInstance().clearDaoSession();
        // Both where clauses apply together, so only exercises that match both the group id and
        // the book id are read.
        List<Exercise> exerciseList = DBManager.getInstance().getExerciseDao().queryBuilder()
                .where(ExerciseDao.Properties.ExerciseGroupId.eq(exerciseGroupId))
                .where(ExerciseDao.Properties.BookId.eq(bookId)).list();

        float scoreTotal = 0.0f;
        int sentenceCount = 0;
        //求平均分
        for (Exercise exercise : exerciseList) {
            for (Record record : exercise.getRecordList()) {
                // Null records and records without a score add nothing to the total, but their
                // exercise's sentences are still counted, so an unscored sentence lowers the
                // average just like a zero.
                if (record != null && record.getScore() != null) {
                    scoreTotal += record.getScore() == null ? 0.0f : record.getScore().floatValue();
                }
            }
            String sentenceList = exercise.getQuestion();
            if (sentenceList != null) {
                // Each |-separated piece counts as one sentence, and a non-null empty string still
                // counts as one, since splitting it yields a single empty element. Example:
                // question a|b and answer c give 3 sentences; scores 80, 90 and 70 total 240, so
                // the average is 80 and two stars are shown.
                sentenceCount = sentenceCount + sentenceList.split("\\|").length;
            }
            String sentenceListAnswer = exercise.getAnswer();
            if (sentenceListAnswer != null) {
                sentenceCount = sentenceCount + sentenceListAnswer.split("\\|").length;
            }
        }

        // sentenceCount is promoted to float, so with no matching exercises 0/0 becomes NaN and
        // the cast yields 0.
        int average = (int) (scoreTotal / sentenceCount);
        tv_average.setText("平均分" + average + "分");
        setStar(average);

        // saveScore runs after the star and sound are set and receives the same truncated average
        // that is displayed.
        saveScore(average);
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

    public void setStar(int averageScore) {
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

    //返回按钮点击事件
    public abstract void back();

    //重新开始按钮的点击事件
    public abstract void replay();

    /**
     * 对开口说练习平均分进行本地保存
     *
     * @param averageScore 平均分
     */
    protected abstract void saveScore(int averageScore);

}
