/*
 * Runs a listen-and-judge quiz: each exercise plays a clip segment and the learner taps one of two
 * choices, true or false. Exercises come from the database for the group and book named in the
 * launching intent, or from setWrongExerciseAndCallBack as a single item whose callbacks take over
 * advancing. setExerciseIndex resets the screen for one exercise, onClick grades a tap through
 * doCorrect or doWrong, and toNext moves on or ends the set. A Handler-posted runnable
 * auto-advances after a correct answer, and saveProgress writes the completed flags back.
 */
package com.belnevia.Exercise.ui.exerciseFragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belnevia.Exercise.R;
import com.belnevia.Exercise.Utils.HintSound;
import com.belnevia.Exercise.Utils.Toast;
import com.belnevia.Exercise.dao.DBManager;
import com.belnevia.Exercise.model.Book;
import com.belnevia.Exercise.model.Exercise;
import com.belnevia.Exercise.model.ExerciseDao;
import com.belnevia.Exercise.widget.MediaPlayerView;

import java.util.ArrayList;
import java.util.List;

public class ListenAndJudgeExerciseFragment extends BaseExerciseFragment implements View.OnClickListener {
    private TextView tv_choise_true;
    private TextView tv_choise_false;
    private TextView tv_next;
    private TextView tv_topic;
    private ImageView iv_topic;
    private TextView tv_correct;
    private MediaPlayerView iv_play;
    private List<Exercise> exerciseList = new ArrayList<Exercise>();//一次展示的所有习题

    private int exerciseIndex = 0;//标记当前展示的习题;
    private Book book;
    private DoNext doNext;
    private DoCorrect doCorrect;


    private Handler handler = new Handler();
    /**
     * Must run before onActivityCreated: the list then holds one item, so the database query there
     * is skipped. With doNext set, toNext hands control to the caller instead of stepping through
     * the list. Returns this for chaining.
     */
    public ListenAndJudgeExerciseFragment setWrongExerciseAndCallBack(Exercise exercise, DoNext doNext, DoCorrect doCorrect) {
        exerciseList.clear();
        exerciseList.add(exercise);
        this.doCorrect=doCorrect;
        this.doNext=doNext;
        return this;
    }

    /**
     * Auto-advance posted by doCorrect after nextExerciseDelay. It clicks only while next is
     * clickable, so a stale post does nothing once next is disabled.
     */
    private Runnable nextRunnable = new Runnable() {
        @Override
        public void run() {
            if(tv_next.isClickable())
                tv_next.performClick();
        }
    };
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_listen_and_judge_exercise, null);
        tv_choise_true=(TextView)view.findViewById(R.id.tv_choise_true);
        tv_choise_true.setOnClickListener(this);
        tv_choise_false=(TextView)view.findViewById(R.id.tv_choise_false);
        tv_choise_false.setOnClickListener(this);
        tv_next=(TextView)view.findViewById(R.id.tv_next);
        tv_next.setOnClickListener(this);
        tv_topic=(TextView)view.findViewById(R.id.tv_topic);
        tv_topic.setOnClickListener(this);
        iv_topic=(ImageView)view.findViewById(R.id.iv_topic);
        tv_correct=(TextView)view.findViewById(R.id.tv_correct);
        iv_play=(MediaPlayerView)view.findViewById(R.id.iv_play);
        iv_play.setOnClickListener(this);
        iv_topic.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The book must be loaded before getData, whose query filters on its id, and before
        // setExerciseIndex, which builds file paths from it.
        book = loadBook(getActivity().getIntent().getStringExtra("bookId"));
        if (exerciseList.isEmpty())
           getData(getActivity().getIntent().getIntExtra("exerciseId",0));
        setExerciseIndex(exerciseIndex);
    }

    private void getData(int exerciseId) {
        // Replaces the list with every exercise of the group in this book, sorted by
        // ExerciseIndex, so list position is display order.
        exerciseList= DBManager.getInstance().getExerciseDao().queryBuilder()
                .where(ExerciseDao.Properties.ExerciseGroupId.eq(exerciseId))
                .where(ExerciseDao.Properties.BookId.eq(book.getBookId()))
                .orderAsc(ExerciseDao.Properties.ExerciseIndex)
                .list();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_topic:
            case R.id.tv_topic:
            case R.id.iv_play:
                playSound();
                break;
            case R.id.tv_choise_true:
                // Marked complete whether the tap is right or wrong, so saveProgress records it.
                exerciseList.get(exerciseIndex).setCompleted(1.0F);
                String answer = exerciseList.get(exerciseIndex).getAnswer();
                // An empty answer means true is the right choice. A non-empty answer means false
                // is right, and that text is then shown in tv_correct.
                if(answer.isEmpty())
                    doCorrect(tv_choise_true,tv_choise_false);
                else
                    doWrong(tv_choise_true,tv_choise_false);

                // Both choices are locked so an exercise is graded once; setExerciseIndex unlocks
                // them.
                tv_choise_true.setClickable(false);
                tv_choise_false.setClickable(false);
                tv_correct.setText(answer);
                break;
            case R.id.tv_choise_false:
                exerciseList.get(exerciseIndex).setCompleted(1.0F);
                answer=exerciseList.get(exerciseIndex).getAnswer();
                // Mirror of the true branch: an empty answer makes this tap wrong, a non-empty one
                // makes it right.
                if(answer.isEmpty())
                    doWrong(tv_choise_false,tv_choise_true);
                else
                    doCorrect(tv_choise_false,tv_choise_true);


                tv_choise_true.setClickable(false);
                tv_choise_false.setClickable(false);
                tv_correct.setText(answer);
                break;
            case R.id.tv_next:
                toNext(v);


                break;
        }
    }

    private void playSound() {
        Exercise exercise = exerciseList.get(exerciseIndex);
        // Times are stored as strings; Integer.parseInt throws NumberFormatException unless each
        // is a decimal integer.
        iv_play.playSoundAndseekTo(Integer.parseInt(exercise.getBeginTime()),Integer.parseInt(exercise.getDuration()));
    }

    private void setExerciseIndex(int index) {
        // Cancels an auto-advance still pending from the previous exercise, so it cannot click
        // past the one about to be shown.
        handler.removeCallbacks(nextRunnable);
        Exercise exercise = exerciseList.get(index);
        String question = exercise.getQuestion();
        if(question!=null&&!question.isEmpty()){
            tv_topic.setText(question);
            tv_topic.setVisibility(View.VISIBLE);
        }else{
            tv_topic.setVisibility(View.GONE);
        }

        if(exercise.getTopicImg()==null||exercise.getTopicImg().isEmpty()){
            iv_topic.setVisibility(View.GONE);
        }else{
            iv_topic.setVisibility(View.VISIBLE);
            // Example: book id b7 and topicImg " fox " give <filesDir>/b7/b7/Image/fox.png.
            String imageUrl= getActivity().getFilesDir().getPath()+"/"+ book.getBookId()+"/"+ book.getBookId()+"/Image/"+
                    exercise.getTopicImg().trim()+".png";
            Glide.with(getActivity()).load(imageUrl).asBitmap().into(iv_topic);
        }

        tv_correct.setText("");
        tv_choise_false.setBackgroundResource(R.mipmap.choise_bg);
        tv_choise_true.setBackgroundResource(R.mipmap.choise_bg);
        // The old clip is stopped before the media path changes; the new clip then starts on its
        // own.
        stopAllSound();
        iv_play.setMediaPath(getVoiceName(book, exerciseList.get(index)));
        playSound();
        setProgressBar(index + 1, exerciseList.size());
        // Next stays disabled until a choice is graded, so nextRunnable cannot fire early.
        ExercisePublicMethod.setNextDisable(tv_next, getActivity());
        tv_choise_true.setClickable(true);
        tv_choise_false.setClickable(true);

    }
    /**
     * Only this path posts nextRunnable; the review callback is told first.
     */
    public void doCorrect(TextView tv_chosen,TextView tv_other){
        if(doCorrect!=null)
            doCorrect.doCorrect();
        tv_chosen.setBackgroundResource(R.mipmap.choise_correct);
        tv_other.setBackgroundResource(R.mipmap.choise_bg);
        ExercisePublicMethod.setNextEnable(tv_next, getActivity(), this);
        handler.postDelayed(nextRunnable, nextExerciseDelay);
        correctCount++;
        HintSound.testRightSound(getActivity());
    }
    /**
     * Marks the tap as an error and the other choice as correct, and files the exercise in the
     * wrong note. No auto-advance is posted, so the learner must tap next.
     */
    public void doWrong(TextView tv_chosen,TextView tv_other){
        tv_chosen.setBackgroundResource(R.mipmap.choise_error);
        tv_other.setBackgroundResource(R.mipmap.choise_correct);
        ExercisePublicMethod.setNextEnable(tv_next, getActivity(), this);
        saveToWrongNote(book, exerciseList.get(exerciseIndex));
        wrongCount++;
        invalidateWrongCountTitle();
        HintSound.testWrongSound(getActivity());
    }

    @Override
    protected void saveProgress(){
        // Writes every exercise in the list, completed flags included, in one transaction.
        DBManager.getInstance().getExerciseDao().updateInTx(exerciseList);
    }

    protected void toNext(View v){
        if(doNext!=null){
            releaseAllMediaPlayer();
            doNext.doNext(v);
        }else {
            exerciseIndex++;
            if (exerciseIndex < exerciseList.size()) {
                setExerciseIndex(exerciseIndex);
            } else {
                // Past the end: the index steps back to the last exercise, and next is rebound so
                // later taps, including a late nextRunnable, only show a toast instead of reaching
                // toNext again.
                exerciseIndex--;
                showVictoryDialog(book);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getString needs an attached fragment, so a tap after detaching is
                        // ignored.
                        if (getActivity() != null) {
                            com.belnevia.Exercise.Utils.Toast.show(getActivity(), getString(R.string.last_exercise));
                        }
                    }
                });
            }
        }
    }
    public void stopAllSound() {
        if (iv_play.isPlaying())
            iv_play.stop();

    }
    void releaseAllMediaPlayer(){

        if (iv_play.isPlaying())
            iv_play.stop();
        iv_play.release();
    }

    @Override
    public void onDestroy() {
        // Drops a pending auto-advance so it cannot click a view of a destroyed fragment.
        handler.removeCallbacks(nextRunnable);
        super.onDestroy();
    }
}
