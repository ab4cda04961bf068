/*
 * Runs a listen-and-order quiz: each exercise plays a clip and the learner taps '|'-separated
 * choices in the order they judge right, tapping a row again to undo it. Exercises come from the
 * database for the intent's group and book, or from setWrongExerciseAndCallBack as one item whose
 * callbacks take over advancing. setExerciseIndex prepares one exercise, MyAdapter collects taps,
 * onResult grades once every position is filled, and doCorrect or doWrong records the outcome. Two
 * players share one clip: iv_play shows alone when the exercise has no question or image,
 * otherwise iv_player2 sits inside rl_topic.
 */
package com.belnevia.Exercise.ui.exerciseFragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belnevia.Exercise.R;
import com.belnevia.Exercise.Utils.HintSound;
import com.belnevia.Exercise.Utils.Toast;
import com.belnevia.Exercise.dao.DBManager;
import com.belnevia.Exercise.model.Book;
import com.belnevia.Exercise.model.Exercise;
import com.belnevia.Exercise.model.ExerciseDao;
import com.belnevia.Exercise.widget.LinearLayoutForListView;
import com.belnevia.Exercise.widget.MediaPlayerView;

import java.util.ArrayList;
import java.util.List;

public class ListenAndNumberExerciseFragment extends BaseExerciseFragment implements View.OnClickListener {
    private TextView tv_next;
    private MediaPlayerView iv_player2;
    private ImageView iv_topic;
    private TextView tv_topic;
    private MediaPlayerView iv_play;
    private MyAdapter adapter;
    private RelativeLayout rl_topic;
    private LinearLayoutForListView ll_choise;
    private List<Exercise> exerciseList = new ArrayList<Exercise>();//一次展示的所有习题

    private int exerciseIndex = 0;//标记当前展示的习题;
    private Book book;
    private DoNext doNext;
    private DoCorrect doCorrect;
    private Handler handler = new Handler();
    /**
     * Must run before onActivityCreated: a non-empty list skips the database query, and a set
     * doNext makes toNext delegate instead of stepping through the list.
     */
    public ListenAndNumberExerciseFragment setWrongExerciseAndCallBack(Exercise exercise, DoNext doNext, DoCorrect doCorrect) {
        exerciseList.clear();
        exerciseList.add(exercise);
        this.doCorrect=doCorrect;
        this.doNext=doNext;
        return this;
    }
    /**
     * Auto-advance posted by doCorrect; it clicks only while next is clickable, so a stale post
     * does nothing once next is disabled again.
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
        View view = inflater.inflate(R.layout.fragment_listen_and_number_exercise, null);
        tv_next=(TextView)view.findViewById(R.id.tv_next);
        tv_next.setOnClickListener(this);
        iv_play=(MediaPlayerView)view.findViewById(R.id.iv_play);
        iv_play.setOnClickListener(this);
        ll_choise=(LinearLayoutForListView)view.findViewById(R.id.ll_choise);
        rl_topic=(RelativeLayout)view.findViewById(R.id.rl_topic);
        tv_topic=(TextView)view.findViewById(R.id.tv_topic);
        iv_topic=(ImageView)view.findViewById(R.id.iv_topic);
        iv_player2=(MediaPlayerView)view.findViewById(R.id.iv_play2);
        iv_player2.setOnClickListener(this);
        iv_topic.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The book must be loaded before getData filters on its id and before paths are built from
        // it.
        book = loadBook(getActivity().getIntent().getStringExtra("bookId"));
        if (exerciseList.isEmpty())
            getData(getActivity().getIntent().getIntExtra("exerciseId",0));
        setExerciseIndex(exerciseIndex);
    }

    private void getData(int exerciseId) {
        // Every exercise of the group in this book, sorted by ExerciseIndex so list position is
        // display order.
        exerciseList= DBManager.getInstance().getExerciseDao().queryBuilder()
                .where(ExerciseDao.Properties.ExerciseGroupId.eq(exerciseId))
                .where(ExerciseDao.Properties.BookId.eq(book.getBookId()))
                .orderAsc(ExerciseDao.Properties.ExerciseIndex)
                .list();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // All play controls and the topic image replay the current clip; playSound picks the
            // player.
            case R.id.iv_play:
            case R.id.iv_play2:
            case R.id.iv_topic:
            case R.id.tv_play:
                playSound();
                break;
            case R.id.tv_next:
                toNext(v);


                break;
        }
    }

    private void playSound() {
        Exercise exercise = exerciseList.get(exerciseIndex);
        // Picks the player setExerciseIndex made visible: iv_play when question and image are both
        // empty, iv_player2 otherwise. Integer.parseInt throws NumberFormatException on
        // non-integer times.
        if(exercise.getTopicImg().isEmpty()&&exercise.getQuestion().isEmpty())
            iv_play.playSoundAndseekTo(Integer.parseInt(exercise.getBeginTime()),Integer.parseInt(exercise.getDuration()));
        else
            iv_player2.playSoundAndseekTo(Integer.parseInt(exercise.getBeginTime()),Integer.parseInt(exercise.getDuration()));
    }

    private void setExerciseIndex(int index) {
        // Pending auto-advance is cancelled first, even when the list is empty and nothing else is
        // shown.
        handler.removeCallbacks(nextRunnable);
        if(exerciseList.isEmpty())
            return;
        // The regex escape is needed because a bare | means alternation. Example: choise "A|B|C"
        // and answer "2|3|1" give three rows, where answer k is the place choice k should take.
        String[]choises=exerciseList.get(index).getChoise().split("\\|");
        String[]answers=exerciseList.get(index).getAnswer().split("\\|");
        // A fresh adapter per exercise also clears the taps recorded for the previous one.
        adapter = new MyAdapter(choises,answers);
        ll_choise.setAdapter(adapter, adapter);
        setProgressBar(index + 1, exerciseList.size());
        ExercisePublicMethod.setNextDisable(tv_next, getActivity());
        stopAllSound();
        // The layout switch here must match the test in playSound, or the clip would play in a
        // hidden player.
        if(exerciseList.get(index).getQuestion().isEmpty()&&exerciseList.get(index).getTopicImg().isEmpty()){
            iv_play.setVisibility(View.VISIBLE);
            rl_topic.setVisibility(View.GONE);
        }else{
            iv_play.setVisibility(View.GONE);
            rl_topic.setVisibility(View.VISIBLE);
            if(exerciseList.get(index).getQuestion().isEmpty())
                tv_topic.setVisibility(View.GONE);
            else {
                tv_topic.setVisibility(View.VISIBLE);
                tv_topic.setText(exerciseList.get(index).getQuestion());
            }

            if(exerciseList.get(index).getTopicImg().isEmpty())
                iv_topic.setVisibility(View.GONE);
            else {
                iv_topic.setVisibility(View.VISIBLE);
                // Example: book id b7 and topicImg " map " give <filesDir>/b7/b7/Image/map.png.
                String imageUrl= getActivity().getFilesDir().getPath()+"/"+ book.getBookId()+"/"+ book.getBookId()+"/Image/"+
                        exerciseList.get(index).getTopicImg().trim()+".png";
                Glide.with(getActivity()).load(imageUrl).asBitmap().into(iv_topic);
            }
        }
        // Both players get the same clip so whichever is visible can play it.
        iv_play.setMediaPath(getVoiceName(book, exerciseList.get(index)));
        iv_player2.setMediaPath(getVoiceName(book, exerciseList.get(index)));
        playSound();

    }
    @Override
    protected void saveProgress(){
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
                // later taps, including a late nextRunnable, only toast instead of reaching toNext
                // again.
                exerciseIndex--;
                showVictoryDialog(book);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast.show(getActivity(), getString(R.string.last_exercise));
                    }
                });
            }
        }
    }
    public void stopAllSound() {
        if (iv_play.isPlaying())
            iv_play.stop();
        if (iv_player2.isPlaying())
            iv_player2.stop();
    }

    /**
     * Acts as both adapter and click listener for ll_choise. myAnswer holds 1-based choice numbers
     * in tap order; correctAnswer gives, per choice, its expected place.
     */
    class MyAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private String[]choise;
        private String[]correctAnswer;
        private List<Integer> myAnswer =new ArrayList<>();

        public MyAdapter(String[]choise,String[]answer){
            this.choise=choise;
            correctAnswer=answer;
        }
        @Override
        public int getCount() {
            return choise.length;
        }

        @Override
        public Object getItem(int i) {
            return choise[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // getView always draws the untapped state on a recycled or new row, so every field is
            // reset here.
            if(view==null)
                view= LayoutInflater.from(getActivity()).inflate(R.layout.item_choise_number,null);
            TextView tv_choise=(TextView)view.findViewById(R.id.tv_choise);
            TextView tv_sequence=(TextView)view.findViewById(R.id.tv_sequence);
            TextView tv_answer=(TextView)view.findViewById(R.id.tv_answer);

            tv_choise.setText(choise[i]);
            tv_choise.setBackgroundResource(R.mipmap.choise_bg);
            tv_sequence.setText("");
            tv_sequence.setVisibility(View.GONE);
            tv_answer.setVisibility(View.GONE);
            return view ;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Converts the 0-based row position to the 1-based number stored in myAnswer and used
            // in onResult.
            i++;
            // Tapping a chosen row again removes it and later picks move up one place; taps 3,1,2
            // followed by 1 leave [3,2]. The early return skips grading.
            for(int j=0;j<myAnswer.size();j++){
                if(i==myAnswer.get(j)){
                    myAnswer.remove(j);
                    ll_choise.refreshByAnswer(myAnswer);
                    return;
                }
            }
            myAnswer.add(i);
            ll_choise.refreshByAnswer(myAnswer);
            // Grading runs once as many rows are tapped as the answer has entries.
            if(myAnswer.size()==correctAnswer.length) {
                ll_choise.showCorrectAnswer(correctAnswer);
                onResult(correctAnswer,myAnswer);
            }
        }
    }
    /**
     * For the i-th tap (0-based) the tapped choice c must satisfy correctAnswers[c-1] == i+1.
     * Example: answers 2|3|1 and taps C,A,B give [3,1,2]; answers[2]=1, answers[0]=2, answers[1]=3
     * all match, so doCorrect runs on the last step. The first mismatch calls doWrong and the loop
     * stops, so exactly one outcome is recorded.
     */
    public void onResult(String[] correctAnswers,List<Integer> userAnswers){
        for (int i = 0; i < userAnswers.size(); i++)
            if (Integer.parseInt(correctAnswers[userAnswers.get(i)-1])!= i+1) {
                doWrong();
                break;
            }else if(Integer.parseInt(correctAnswers[userAnswers.get(i)-1])== i+1&&i==userAnswers.size()-1){
                doCorrect();
            }

    }

    /**
     * Marks the exercise complete, tells the review callback, enables next and schedules
     * auto-advance.
     */
    public void doCorrect(){
        if(doCorrect!=null)
            doCorrect.doCorrect();
        exerciseList.get(exerciseIndex).setCompleted(1.0F);
        ExercisePublicMethod.setNextEnable(tv_next, getActivity(), this);
        handler.postDelayed(nextRunnable, nextExerciseDelay);
        correctCount++;
        HintSound.testRightSound(getActivity());
    }
    /**
     * A wrong order also counts as complete and is filed in the wrong note; no auto-advance is
     * posted, so the learner taps next after seeing the correct order.
     */
    public void doWrong(){
        exerciseList.get(exerciseIndex).setCompleted(1.0F);
        ExercisePublicMethod.setNextEnable(tv_next, getActivity(), this);
        saveToWrongNote(book, exerciseList.get(exerciseIndex));
        wrongCount++;
        invalidateWrongCountTitle();
        HintSound.testWrongSound(getActivity());
    }



    /**
     * Called only before handing control to doNext; both players are stopped, then released.
     */
    void releaseAllMediaPlayer(){
        if (iv_play.isPlaying())
            iv_play.stop();
        if (iv_player2.isPlaying())
            iv_player2.stop();
        iv_play.release();
        iv_player2.release();

    }

    @Override
    public void onDestroy() {
        // Drops a pending auto-advance so it cannot click a view of a destroyed fragment.
        handler.removeCallbacks(nextRunnable);
        super.onDestroy();
    }
}
