/*
 * Runs listen-and-choose questions one at a time. By default it loads every exercise of the
 * intent's group and book, ordered by ExerciseIndex; if setWrongExerciseAndCallBack is called
 * first, it holds that single exercise and passes next and correct events to the callbacks.
 * setExerciseIndex renders a question, plays its clip and disables next. ChooseListView reports
 * answers through onResult, which marks the exercise completed and enables next, auto-clicking it
 * after a delay when the answer is right. Past the last question a victory dialog appears, and on
 * destroy the whole list is written back.
 */
package com.belnevia.Exercise.ui.exerciseFragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belnevia.Exercise.R;
import com.belnevia.Exercise.Utils.HintSound;
import com.belnevia.Exercise.Utils.Toast;
import com.belnevia.Exercise.dao.DBManager;
import com.belnevia.Exercise.model.Book;
import com.belnevia.Exercise.model.Exercise;
import com.belnevia.Exercise.model.ExerciseDao;
import com.belnevia.Exercise.widget.ChooseListView;
import com.belnevia.Exercise.widget.MediaPlayerView;

import java.util.ArrayList;
import java.util.List;

/**
 * ListenAndChoose exercise fragment，听音选择题的Fragment
 */

public class ListenAndChooseExerciseFragment extends BaseExerciseFragment implements View.OnClickListener, ChooseListView.OnResult {
    /**
     * Replaced wholesale by getData unless a single exercise was injected beforehand.
     */
    private List<Exercise> exerciseList = new ArrayList<>();//练习集
    /**
     * Stays within the list: after the last question it is stepped back to the last index.
     */
    private int exerciseIndex = 0;//练习指针

    //选择视图
    private ChooseListView lv_single_choise;
    //下一题
    private TextView tv_next;
    //播放器1
    private MediaPlayerView iv_play;
    //播放器2
    private MediaPlayerView iv_player2;
    //题目视图
    private RelativeLayout rl_topic;
    private TextView tv_topic;
    private ImageView iv_topic;

    //提交答案
    private TextView tv_submit;

    private ScrollView scrollView;

    private Book book;//当前练习卷

    private Handler handler = new Handler();//用于处理延时任务
    /**
     * Advances only if next is still clickable, and goes through onClick and toNext just like a
     * user tap.
     */
    private Runnable nextRunnable = new Runnable() {
        @Override
        public void run() {
            if (tv_next.isClickable()) {
                tv_next.performClick();//点击下一题
            }
        }
    };

    private DoNext doNext;
    private DoCorrect doCorrect;

    public ListenAndChooseExerciseFragment() {
    }

    /**
     * Must be called before onActivityCreated so that the list is non-empty and getData is
     * skipped; it returns this so it can be chained after the constructor.
     */
    public ListenAndChooseExerciseFragment setWrongExerciseAndCallBack(Exercise exercise, DoNext doNext, DoCorrect doCorrect) {
        exerciseList.clear();
        exerciseList.add(exercise);
        this.doCorrect = doCorrect;
        this.doNext = doNext;
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_listen_and_choose_exercise, null);
        tv_next = (TextView) contentView.findViewById(R.id.tv_next);
        tv_next.setOnClickListener(this);

        iv_play = (MediaPlayerView) contentView.findViewById(R.id.iv_play);
        iv_play.setOnClickListener(this);

        tv_submit = (TextView) contentView.findViewById(R.id.tv_submit);
        tv_submit.setOnClickListener(this);

        lv_single_choise = (ChooseListView) contentView.findViewById(R.id.lv_single_choise);

        rl_topic = (RelativeLayout) contentView.findViewById(R.id.rl_topic);

        tv_topic = (TextView) contentView.findViewById(R.id.tv_topic);
        tv_topic.setOnClickListener(this);
        iv_topic = (ImageView) contentView.findViewById(R.id.iv_topic);
        iv_topic.setOnClickListener(this);

        iv_player2 = (MediaPlayerView) contentView.findViewById(R.id.iv_play2);
        iv_player2.setOnClickListener(this);

        scrollView = (ScrollView) contentView.findViewById(R.id.scrollView);
        return contentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int exerciseGroupId = getActivity().getIntent().getIntExtra("exerciseId", 0);
        String bookId = getActivity().getIntent().getStringExtra("bookId");
        // The book must be loaded before getData, whose query filters on the book's id.
        book = loadBook(bookId);
        //当外部未初始化exerciseList时即初始化
        if (exerciseList.isEmpty()) {
            getData(exerciseGroupId);
        }

        // Shows the exercise at the current index, which is 0 on a fresh fragment.
        setExerciseIndex(exerciseIndex);
    }

    /**
     * 取出当前练习卷相关的题目
     */
    private void getData(int exerciseGroupId) {
        exerciseList = DBManager.getInstance().getExerciseDao().queryBuilder()
                .where(ExerciseDao.Properties.ExerciseGroupId.eq(exerciseGroupId))
                .where(ExerciseDao.Properties.BookId.eq(book.getBookId()))
                .orderAsc(ExerciseDao.Properties.ExerciseIndex)
                .list();

    }

    @Override
    public void onClick(View v) {
        // Every audio and topic view replays the current question's clip.
        switch (v.getId()) {
            case R.id.iv_play://播放器
            case R.id.iv_play2:
            case R.id.tv_play://播放按钮
            case R.id.iv_topic://题目图片
            case R.id.tv_topic://题目文字
                playSound();
                break;
            case R.id.tv_next://下一题
                toNext(v); 
                break;
            case R.id.tv_submit://提交
                // Multi-answer questions are judged only on submit; ChooseListView then reports
                // through onResult.
                lv_single_choise.submitForMulti(exerciseList.get(exerciseIndex));
                break;
        }
    }

    /**
     * 执行下一题操作
     */
    @Override
    public void toNext(View v) {
        // In callback mode the index is not advanced; the players are released and the host
        // decides what comes next.
        if (doNext != null) {
            releaseAllMediaPlayer();
            doNext.doNext(v);
            return;
        }
        exerciseIndex++;
        if (exerciseIndex < exerciseList.size()) {
            setExerciseIndex(exerciseIndex);//通过练习指针获取练习
        } else {
            // Stepping back keeps exerciseIndex valid for later calls such as playSound, onResult
            // and the submit button.
            exerciseIndex--;
            showVictoryDialog(book);
            // The listener is swapped on the clicked view, so further taps, including the
            // auto-click, show a toast instead of reopening the dialog.
            v.setOnClickListener(new View.OnClickListener() {//当已是最后一个题目时不需要再显示弹窗，将其点击事件改为Toast提示
                @Override
                public void onClick(View v) {
                    Toast.show(getActivity(), getString(R.string.last_exercise));
                }
            });
        }
    }

    /**
     * 停止所有音频的播放
     */
    public void stopAllSound() {
        if (iv_play.isPlaying()) {
            iv_play.stop();
        }
        if (iv_player2.isPlaying()) {
            iv_player2.stop();
        }
    }

    /**
     * 释放掉所有音频播放器，用于退出时
     */
    @Override
    void releaseAllMediaPlayer() {
        // Each player is stopped before it is released.
        if (iv_play.isPlaying()) {
            iv_play.stop();
        }
        if (iv_player2.isPlaying()) {
            iv_player2.stop();
        }
        iv_play.release();
        iv_player2.release();
    }

    @Override
    public void onDestroy() {
        // Cancels any pending auto-advance before the base teardown releases players and saves
        // progress.
        handler.removeCallbacks(nextRunnable);
        super.onDestroy();
    }

    /**
     * 播放音频
     */
    private void playSound() {
        Exercise exercise = exerciseList.get(exerciseIndex);
        // Audio-only questions play through iv_play; the others play through iv_player2 inside the
        // topic area, matching the visibility chosen in setExerciseIndex. Begin time and duration
        // are stored as strings and parsed to ints.
        if (exercise.getTopicImg().isEmpty() && exercise.getQuestion().isEmpty()) {
            iv_play.playSoundAndseekTo(Integer.parseInt(exercise.getBeginTime()), Integer.parseInt(exercise.getDuration()));
        } else {
            iv_player2.playSoundAndseekTo(Integer.parseInt(exercise.getBeginTime()), Integer.parseInt(exercise.getDuration()));
        }
    }

    /**
     * 通过练习指针获取练习，初始化各项视图并播放音频
     */
    private void setExerciseIndex(int index) {
        //移除上一题的延时任务
        handler.removeCallbacks(nextRunnable);
        if (exerciseList.isEmpty())
            return;

        //选项初始化
        Exercise exercise = exerciseList.get(index);
        // The choices are rebuilt first, then this fragment is registered to receive their result.
        lv_single_choise.initContent(exercise);
        lv_single_choise.setOnResultListener(this);

        // Stops the previous question's clip before the players are given a new path.
        stopAllSound();
        if (exerciseList.get(index).getQuestion().isEmpty() &&
                exerciseList.get(index).getTopicImg().isEmpty()) {
            iv_play.setVisibility(View.VISIBLE);
            rl_topic.setVisibility(View.GONE);
        } else {
            iv_play.setVisibility(View.GONE);
            rl_topic.setVisibility(View.VISIBLE);
            if (!exerciseList.get(index).getQuestion().isEmpty()) {
                tv_topic.setVisibility(View.VISIBLE);
                tv_topic.setText(exerciseList.get(index).getQuestion());
            } else {
                tv_topic.setVisibility(View.GONE);
            }
            if (!exerciseList.get(index).getTopicImg().isEmpty()) {
                iv_topic.setVisibility(View.VISIBLE);
                // The image is read from filesDir/<bookId>/<bookId>/Image/<trimmed topicImg>.png.
                String path = getActivity().getFilesDir().getPath() + "/" + book.getBookId() + "/" + book.getBookId() + "/Image/" + exerciseList.get(index).getTopicImg().trim() + ".png";
                Glide.with(getActivity())
                        .load(path)
                        .asBitmap()
                        .into(iv_topic);
            } else {
                iv_topic.setVisibility(View.GONE);
            }
        }

        // Both players get the same clip; only the one matching the layout branch above is played.
        iv_play.setMediaPath(getVoiceName(book, exercise));
        iv_player2.setMediaPath(getVoiceName(book, exercise));
        //自动播放音频
        playSound();
        //更新进度条
        setProgressBar(index + 1, exerciseList.size());
        //设置下一题不可点击
        ExercisePublicMethod.setNextDisable(tv_next, getActivity());
        // An answer containing "|" has several parts, so "A|C" splits into 2 and shows the submit
        // button; a single answer is reported straight from the choice list.
        if (exercise.getAnswer().split("\\|").length > 1) {
            tv_submit.setVisibility(View.VISIBLE);
        } else {
            tv_submit.setVisibility(View.GONE);
        }
        // Each new question starts scrolled to the top.
        scrollView.fullScroll(ScrollView.FOCUS_UP);
    }

    /**
     * 正确时切换状态
     */
    public void doCorrect() {
        // The host callback runs first, then local state is updated.
        if (doCorrect != null) {
            doCorrect.doCorrect();
        }
        //设置当前练习设为完成
        exerciseList.get(exerciseIndex).setCompleted(1f);
        ExercisePublicMethod.setNextEnable(tv_next, getActivity(), this);
        //延时点击下一题
        handler.postDelayed(nextRunnable, nextExerciseDelay);
        correctCount++; //正确计数加一
        HintSound.testRightSound(getActivity());
    }

    public void doWrong() {
        //设置当前练习设为完成
        exerciseList.get(exerciseIndex).setCompleted(1F);
        ExercisePublicMethod.setNextEnable(tv_next, getActivity(), this);
        saveToWrongNote(book, exerciseList.get(exerciseIndex));
        wrongCount++;//错误数加一
        invalidateWrongCountTitle();
        HintSound.testWrongSound(getActivity());
    }

    @Override
    protected void saveProgress() {
        // Writes every exercise row, including the completed flags set during this session, in one
        // transaction.
        DBManager.getInstance().getExerciseDao().updateInTx(exerciseList);//保存练习集进度
    }

    @Override
    public void onResult(boolean result) {
        // The submit button is hidden after any result, so a question can only be submitted once.
        tv_submit.setVisibility(View.GONE);
        if (result) {
            doCorrect();
        } else {
            doWrong();
        }
    }
}
