/*
 * Runs a dictation exercise: each exercise's audio clip plays while the learner fills blanks in a
 * ComboBlankView, and the view reports back through submit and onResult. Exercises come either
 * from the group and book named in the activity intent or, in review mode, from
 * setWrongExerciseAndCallBack, whose DoNext and DoCorrect callbacks then take part in advancing
 * and scoring. exerciseIndex selects the current exercise for setExerciseIndex, playSound,
 * doCorrect and doWrong. A correct answer enables Next and schedules nextRunnable on handler to
 * move on by itself; a wrong one enables Next, records the mistake and waits for the learner.
 */
package com.belnevia.Exercise.ui.exerciseFragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevia.Exercise.R;
import com.belnevia.Exercise.Utils.HintSound;
import com.belnevia.Exercise.Utils.Toast;
import com.belnevia.Exercise.dao.DBManager;
import com.belnevia.Exercise.model.Book;
import com.belnevia.Exercise.model.Exercise;
import com.belnevia.Exercise.model.ExerciseDao;
import com.belnevia.Exercise.widget.ComboBlankView;
import com.belnevia.Exercise.widget.MediaPlayerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 听写二
 **/

public class ListenAndWriteFragment2 extends BaseExerciseFragment implements View.OnClickListener, ComboBlankView.OnResultCallBack, ComboBlankView.OnSubmitCallBack {

    private TextView tv_next;
    private MediaPlayerView iv_play;
    private ComboBlankView comboBlankView;
    private ImageView tv_submit;
    /**
     * Exercises in play, in ExerciseIndex order when loaded from the database; saveProgress writes
     * the whole list back.
     */
    private List<Exercise> exerciseList = new ArrayList<>();
    private int exerciseIndex = 0;
    private Book book;
    /**
     * Set only through setWrongExerciseAndCallBack; when non-null, toNext hands navigation to it
     * instead of stepping through exerciseList.
     */
    private DoNext doNext;
    private DoCorrect doCorrect;
    private Handler handler = new Handler();
    /**
     * Posted by doCorrect with a delay and cancelled in setExerciseIndex and onDestroy; it clicks
     * Next, so it goes through whatever click listener tv_next has at that moment, including the
     * last-exercise toast set by toNext.
     */
    private Runnable nextRunnable = new Runnable() {
        @Override
        public void run() {
            //执行在UI线程中
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    tv_next.performClick();
                }
            });
        }
    };

    /**
     * Must run before onActivityCreated: a non-empty list there skips the database query, so the
     * fragment shows only this one exercise. Returns this so the call can be chained.
     */
    public ListenAndWriteFragment2 setWrongExerciseAndCallBack(Exercise exercise, DoNext doNext, DoCorrect doCorrect){
        exerciseList.clear();
        exerciseList.add(exercise);
        this.doCorrect = doCorrect;
        this.doNext = doNext;
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_listen_and_write_exercise_2, null);
        tv_next = (TextView) view.findViewById(R.id.tv_next);
        tv_next.setOnClickListener(this);
        iv_play = (MediaPlayerView) view.findViewById(R.id.iv_play);
        iv_play.setOnClickListener(this);
        comboBlankView = (ComboBlankView) view.findViewById(R.id.cbv);
        comboBlankView.setOnResultCallBack(this);
        comboBlankView.setSubmitCallBack(this);
        tv_submit= (ImageView) view.findViewById(R.id.tv_submit);
        tv_submit.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        book = loadBook(getActivity().getIntent().getStringExtra("bookId"));
        // An empty list means no review exercise was supplied; the group id then comes from the
        // "exerciseId" extra, which defaults to 0.
        if (exerciseList.isEmpty()) {
            int exerciseId = getActivity().getIntent().getIntExtra("exerciseId", 0);
            getData(exerciseId);
        }
        setExerciseIndex(exerciseIndex);
    }

    private void getData(int exerciseId) {
        exerciseList = DBManager.getInstance().getExerciseDao().
                queryBuilder().
                where(ExerciseDao.Properties.ExerciseGroupId.eq(exerciseId)).
                where(ExerciseDao.Properties.BookId.eq(book.getBookId())).
                orderAsc(ExerciseDao.Properties.ExerciseIndex).list();
    }

    private void setExerciseIndex(int exerciseIndex) {
        // Cancels any pending auto-advance first so a click scheduled for the previous exercise
        // cannot skip this one.
        handler.removeCallbacks(nextRunnable);
        // With no exercises nothing is loaded or played, and the views keep their current state.
        if (exerciseList.isEmpty()){
            return;
        }
        stopAllSound();
        Exercise exercise = exerciseList.get(exerciseIndex);
        comboBlankView.setExercise(exercise);
        // Submit was made unclickable by onResult for the previous exercise and is unlocked here.
        tv_submit.setClickable(true);
        iv_play.setMediaPath(getVoiceName(book, exercise));
        playSound();
        // Progress is 1-based: index 0 of 5 exercises shows 1 of 5.
        setProgressBar(exerciseIndex + 1, exerciseList.size());
        // Next stays disabled until onResult enables it through doCorrect or doWrong.
        ExercisePublicMethod.setNextDisable(tv_next, getActivity());
    }

    @Override
    protected void saveProgress() {
        // Persists, in one transaction, the completed values that doCorrect and doWrong set on the
        // exercises.
        DBManager.getInstance().getExerciseDao().updateInTx(exerciseList);
    }

    @Override
    protected void toNext(View v) {
        // In review mode the players are released and the callback decides what comes next;
        // exerciseIndex is left unchanged.
        if (doNext != null) {
            this.releaseAllMediaPlayer();
            doNext.doNext(v);
            return;
        }
        exerciseIndex++;
        if (exerciseIndex < exerciseList.size()) {
            setExerciseIndex(exerciseIndex);
        } else {
            // Past the last exercise the index steps back so it stays valid for playSound and the
            // answer handlers, e.g. with 5 exercises it returns from 5 to 4.
            exerciseIndex--;
            showVictoryDialog(book);
            v.setClickable(true);
            // Replaces this fragment as the Next listener, so later clicks, including a pending
            // nextRunnable, only show the last-exercise toast.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.show(getActivity(), getString(R.string.last_exercise));
                }
            });
        }
    }

    public void stopAllSound() {
        if (iv_play.isPlaying()) {
            iv_play.stop();
        }
    }

    /**
     * Unlike stopAllSound, this also releases the player after stopping any playback.
     */
    @Override
    void releaseAllMediaPlayer() {
        if(iv_play.isPlaying()){
            iv_play.stop();
        }
        iv_play.release();
    }

    @Override
    public void onDestroy() {
        // Drops a pending auto-advance so nextRunnable does not try to click Next after the
        // fragment is destroyed.
        handler.removeCallbacks(nextRunnable);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_next:
                toNext(v);
                break;
            case R.id.iv_play:
                playSound();
                break;
            case R.id.tv_submit:
                setNext();
                break;
        }
    }

    private void setNext() {
        // Forwards the submit button to the blank view; results come back through submit and
        // onResult.
        comboBlankView.setNext();
    }

    /**
     * Hides the soft keyboard, then asks comboBlankView for its result, both on the UI thread. Any
     * failure while hiding the keyboard, such as no focused view, is ignored so getResult still
     * runs.
     */
    @Override
    public void submit() {
        try{
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).isActive()){
                            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                                    .hideSoftInputFromWindow(
                                            getActivity().getCurrentFocus().getWindowToken(),
                                            InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }catch (Exception e){

                    }

                    comboBlankView.getResult();
                }
            });

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void playSound() {
        // beginTime and duration are stored as strings; Integer.parseInt throws
        // NumberFormatException if either is null or not a whole number.
        Exercise exercise = exerciseList.get(exerciseIndex);
        iv_play.playSoundAndseekTo(
                Integer.parseInt(exercise.getBeginTime()),
                Integer.parseInt(exercise.getDuration())
        );
    }

    public void doCorrect(int count) {
        if (doCorrect != null) {
            doCorrect.doCorrect();
        }
        correctCount += count;
        // Marks the exercise done with 1f, the same value doWrong uses, so saveProgress records it
        // either way.
        exerciseList.get(exerciseIndex).setCompleted(1f);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike doWrong, this path schedules nextRunnable after nextExerciseDelay so the
                // next exercise opens without a click.
                ExercisePublicMethod.setNextEnable(tv_next, getActivity(), ListenAndWriteFragment2.this);
                //3/4秒后自动进行下一题
                handler.postDelayed(nextRunnable, nextExerciseDelay);
            }
        });
        //播放答对的提示音
        HintSound.testRightSound(getActivity());
    }

    public void doWrong(final int count) {
        exerciseList.get(exerciseIndex).setCompleted(1f);
        saveToWrongNote(book, exerciseList.get(exerciseIndex));
        // Wrong blanks are the answer's "|"-separated parts minus the correct count: answer
        // "a|b|c" with count 1 adds 2 to wrongCount.
        wrongCount += exerciseList.get(exerciseIndex).getAnswer().split("\\|").length - count;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ExercisePublicMethod.setNextEnable(tv_next, getActivity(), ListenAndWriteFragment2.this);
                invalidateWrongCountTitle();
            }
        });
        //播放答错的提示音
        HintSound.testWrongSound(getActivity());
    }

    @Override
    public void onResult(boolean isRight, int count) {
        // Locks submit until setExerciseIndex shows another exercise, so one exercise's result is
        // counted once.
        tv_submit.setClickable(false);
        if (isRight) {
            doCorrect( count);
        } else {
            // Correct blanks are added to correctCount in both branches: here directly, and inside
            // doCorrect on the other path.
            correctCount += count;
            doWrong(count);
        }
    }
}
