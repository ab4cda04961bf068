/*
 * Runs a look-and-say speaking exercise: each exercise shows a question and an optional image, and
 * the learner records a spoken answer, can replay it and, once a recording exists, hear the
 * reference clip. Recordings are Record rows keyed by exercise id, the side "right" and the answer
 * text; their ids also name the audio files under the book's record folder. refreshBottom rebuilds
 * the answer area after each exercise change and each finished recording, and saveProgress turns
 * recording counts into completion ratios. Stepping past the last exercise opens
 * OpenSpeakExerciseDialog, which computes the group's average score and keeps the best one.
 */
package com.belnevia.Exercise.ui.exerciseFragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belnevia.Exercise.R;
import com.belnevia.Exercise.Utils.RecordUtil;
import com.belnevia.Exercise.Utils.TextUtil;
import com.belnevia.Exercise.Utils.Toast;
import com.belnevia.Exercise.dao.DBManager;
import com.belnevia.Exercise.model.Book;
import com.belnevia.Exercise.model.Exercise;
import com.belnevia.Exercise.model.ExerciseDao;
import com.belnevia.Exercise.model.ExerciseGroup;
import com.belnevia.Exercise.model.ExerciseGroupDao;
import com.belnevia.Exercise.model.Record;
import com.belnevia.Exercise.model.RecordDao;
import com.belnevia.Exercise.ui.ExerciseActivity;
import com.belnevia.Exercise.ui.dialog.OpenSpeakExerciseDialog;
import com.belnevia.Exercise.widget.AttributeTextView;
import com.belnevia.Exercise.widget.MediaPlayerView;
import com.belnevia.Exercise.widget.RecordImageView;

import java.util.ArrayList;
import java.util.List;

public class LookAndSayExerciseFragment extends BaseExerciseFragment implements View.OnClickListener {
    private TextView tv_topic, tv_next;
    private AttributeTextView tv_answer;
    private MediaPlayerView iv_play_record, iv_play;
    private RecordImageView iv_record;
    /**
     * Loaded from the database by group and book in ExerciseIndex order; exerciseIndex points at
     * the exercise on screen.
     */
    private List<Exercise> exerciseList = new ArrayList<>();
    private int exerciseIndex = 0;
    private Book book;
    /**
     * Set only by getData and reused by the end-of-group dialog to query and score the same group.
     */
    private int exerciseGroupId;
    private ImageView imageView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_look_and_say, null);
        tv_next = (TextView) view.findViewById(R.id.tv_next);
        tv_next.setOnClickListener(this);
        tv_topic = (TextView) view.findViewById(R.id.tv_topic);
        tv_answer = (AttributeTextView) view.findViewById(R.id.tv_answer);
        iv_play = (MediaPlayerView) view.findViewById(R.id.iv_right_play);
        iv_play.setOnClickListener(this);
        iv_play_record = (MediaPlayerView) view.findViewById(R.id.iv_right_play_record);
        iv_record = (RecordImageView) view.findViewById(R.id.iv_right_record);
        imageView = (ImageView) view.findViewById(R.id.image);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This exercise keeps no wrong count, so its title is hidden.
        invisibleWrongCountTitle();
        book = loadBook(getActivity().getIntent().getStringExtra("bookId"));
        if (exerciseList.isEmpty()) {
            getData();
        }
        setExerciseIndex(exerciseIndex);
    }

    private void getData() {
        exerciseGroupId = getActivity().getIntent().getIntExtra("exerciseId", 0);
        exerciseList = DBManager.getInstance().getExerciseDao().
                queryBuilder().
                where(ExerciseDao.Properties.ExerciseGroupId.eq(exerciseGroupId)).
                where(ExerciseDao.Properties.BookId.eq(book.getBookId())).
                orderAsc(ExerciseDao.Properties.ExerciseIndex).list();
    }

    private void setExerciseIndex(int exerciseIndex) {
        // Progress is 1-based: the first of 8 exercises shows 1 of 8.
        setProgressBar(exerciseIndex + 1, exerciseList.size());
        Exercise exercise = exerciseList.get(exerciseIndex);
        //设置主题
        tv_topic.setText(exercise.getQuestion());
        //设置底下的条目
        refreshBottom(exercise.getAnswer(), exercise);
        //设置图片
        if (exercise.getTopicImg() != null && !exercise.getTopicImg().isEmpty()){
            imageView.setVisibility(View.VISIBLE);
            // Images live under the app's files directory; for book id b1 and topic image cat this
            // gives <filesDir>/b1/b1/Image/cat.png.
            String path = getActivity().getFilesDir().getPath()+"/"+book.getBookId()+"/"+book.getBookId()+"/Image/"+exercise.getTopicImg()+".png";
            Glide.with(getActivity()).load(path).asBitmap().into(imageView);
        }else{
            // GONE rather than INVISIBLE, so an exercise without an image takes no layout space
            // for it.
            imageView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void saveProgress() {
        // Completion is recordings per expected answer: answer "a|b" with one record gives 0.5. A
        // null answer gives 0, while an empty answer still splits into one part.
        for (Exercise exercise : exerciseList) {
            String answerStr = exercise.getAnswer();
            int answerCount = answerStr == null ? 0 : exercise.getAnswer().split("\\|").length;
            exercise.setCompleted(answerCount == 0 ? 0f : (float) exercise.getRecordList().size() / (float) answerCount);
        }
        DBManager.getInstance().getExerciseDao().updateInTx(exerciseList);
    }

    @Override
    protected void toNext(View v) {
        // Both players are stopped before switching exercises so no clip keeps playing over the
        // next one.
        iv_play.stop();
        iv_play_record.stop();
        exerciseIndex++;
        if (exerciseIndex < exerciseList.size()) {
            setExerciseIndex(exerciseIndex);
        } else {
            // Past the end the index steps back to the last exercise, e.g. from 6 to 5 with six
            // exercises, keeping exerciseList.get(exerciseIndex) valid.
            exerciseIndex--;
            new OpenSpeakExerciseDialog(getActivity(), book.getBookId(), exerciseGroupId) {
                @Override
                protected float getAverageScore() {
                    // The session is cleared before querying so the exercises and their records
                    // are read from the database again.
                    DBManager.getInstance().clearDaoSession();
                    float totalScore = 0;
                    int questionCount = 0;
                    List<Exercise> list = DBManager.getInstance().
                            getExerciseDao().queryBuilder().where(ExerciseDao.Properties.ExerciseGroupId.eq(exerciseGroupId)).
                            where(ExerciseDao.Properties.BookId.eq(book.getBookId())).
                            list();
                    // Every record score in the group is summed, and every "|"-separated part of a
                    // non-empty answer counts as one expected answer.
                    for (Exercise exercise : list) {
                        //累加录音分数
                        for (Record record : exercise.getRecordList()) {
                            if (record != null && record.getScore() != null) {
                                totalScore += record.getScore() == null ? 0 : record.getScore();
                            }
                        }
                        //该题的总题量
                        String answer = exercise.getAnswer();
                        if (answer != null && !answer.isEmpty()) {
                            questionCount += answer.split("\\|").length;
                        }
                    }
                    // Integer average, truncated, with a zero guard: scores 100 and 100 over three
                    // expected answers give 66; no answers give 0.
                    int score = questionCount == 0 ? 0 : (int) (totalScore / questionCount);
                    //保存新平均分到数据库内
                    ExerciseGroup exerciseGroup = DBManager.getInstance().getExerciseGroupDao().
                            queryBuilder().
                            where(ExerciseGroupDao.Properties.BookId.eq(book.getBookId())).
                            where(ExerciseGroupDao.Properties.ExerciseId.eq(exerciseGroupId)).
                            list().get(0);
                    // Only a better score is stored, so the group keeps its best average;
                    // list().get(0) expects a group row for this book and id and throws if there
                    // is none.
                    if (exerciseGroup.getScore() == null || exerciseGroup.getScore() < score) {
                        exerciseGroup.setScore(score);
                        DBManager.getInstance().getExerciseGroupDao().update(exerciseGroup);
                    }
                    return score;
                }

                @Override
                public void replay() {
                    // Only an ExerciseActivity can restart the exercise; in any other activity the
                    // dialog stays open.
                    Activity activity = getActivity();
                    if (activity instanceof ExerciseActivity) {
                        ((ExerciseActivity) activity).setExercise();
                        this.cancel();
                    }
                }

                @Override
                public void back() {
                    this.cancel();
                    getActivity().onBackPressed();
                }
            }.show();
            // From now on Next only shows the last-exercise toast instead of reopening the dialog.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.show(getActivity(), getString(R.string.last_exercise));
                }
            });
        }
    }

    /**
     * Only players that are currently playing are released; idle ones are left as they are.
     */
    @Override
    void releaseAllMediaPlayer() {
        if (iv_play != null && iv_play.isPlaying()) {
            iv_play.release();
        }
        if (iv_play_record != null && iv_play_record.isPlaying()) {
            iv_play_record.release();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_next:
                toNext(v);
                break;
            case R.id.iv_right_play:
                final Exercise exercise = exerciseList.get(exerciseIndex);
                MediaPlayerView iv_right = (MediaPlayerView) v;
                // Before the reference clip plays, the learner's own playback is paused and a
                // running recording is ended by clicking the record button, which routes to
                // stopRecord and saves it.
                iv_play_record.pause();
                if (iv_record.isRecording()) {
                    iv_record.performClick();
                }
                if (iv_right.isPlaying()) {
                    iv_right.pause();
                } else {
                    //获取时间戳
                    String beginTime = exercise.getBeginTime();
                    // Without a begin time the exercise has no reference audio and only a toast
                    // appears; otherwise beginTime and duration must be whole numbers or parseInt
                    // throws.
                    if (beginTime != null && !beginTime.isEmpty()){
                        int startTime = Integer.parseInt(beginTime);
                        int endTime = Integer.parseInt(exercise.getDuration());
                        iv_right.playSoundAndseekTo(startTime, endTime);
                    }else {
                        Toast.show(getActivity(),"暂无口语声音");
                    }

                }
                break;
        }
    }

    private void refreshBottom(final String content, final Exercise exercise) {
        // Recording callbacks can arrive after the fragment has left its activity; then there is
        // nothing to refresh.
        if (getActivity() == null) {
            return;
        }
        initContent("right", content, tv_answer, exercise);
        iv_play.stop();
        iv_play.setMediaPath(getVoiceName(book, exercise));
        // Resets the record button to its idle image for the new exercise or the finished
        // recording.
        iv_record.setImageResource(R.drawable.record_n);
        iv_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordOnClick(v, content, exercise, "right");
            }
        });
        List<Record> recordList = DBManager.getInstance().getRecordDao().
                queryBuilder().
                where(RecordDao.Properties.ExerciseId.eq(exercise.getId()),
                        RecordDao.Properties.LeftOrRight.eq("right"),
                        RecordDao.Properties.Content.eq(content)
                ).list();
        // The file is named after the record id, with a suffix looked up on disk: record 7 in book
        // b1 is <filesDir>/record/b1/7.<postfix>. With no record the old path stays set, but
        // setScoreAndPlayRecord then hides this player.
        if (recordList != null && !recordList.isEmpty()) {
            Record record = recordList.get(0);
            String dir = getActivity().getFilesDir().getPath() + "/record/" + book.getBookId();
            String postfix = ExercisePublicMethod.getMediaFilePostfix(dir, record.getId() + "");
            String path = dir + "/" + record.getId() + "." + postfix;
            iv_play_record.setMediaPath(path);
        }
        // Own-recording playback stops the reference clip and ends a running recording first, then
        // toggles between pause and playing from the start.
        iv_play_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iv_play.stop();
                if (iv_record.isRecording()) {
                    iv_record.performClick();
                }
                MediaPlayerView player = (MediaPlayerView) v;
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.playSound(0);
                }
            }
        });
        setScoreAndPlayRecord("right", exercise, content);
    }

    /**
     * Until a record exists for this exercise and answer, the answer stays hidden behind the
     * R.string.answer placeholder; after that the answer itself is shown, or "略" when it is empty.
     */
    private void initContent(String left_or_right, String content, AttributeTextView tv, Exercise exercise) {
        List<Record> list = DBManager.getInstance().getRecordDao().
                queryBuilder().
                where(RecordDao.Properties.LeftOrRight.eq(left_or_right),
                        RecordDao.Properties.Content.eq(content),
                        RecordDao.Properties.ExerciseId.eq(exercise.getId())).
                list();
        if (list == null || list.isEmpty()) {
            tv_answer.setText(R.string.answer);
        } else {
            if (content != null && !content.isEmpty()) {
                tv.setText(content);
            } else {
                tv.setText("略");
            }
        }
    }

    /**
     * Both play buttons appear only after the learner has recorded this answer, and the reference
     * button also needs a begin time; with no record both are made invisible.
     */
    private void setScoreAndPlayRecord(String leftOrRight, Exercise exercise, String content) {
        //去数据查，看看有没有record
        List<Record> list = DBManager.getInstance().getRecordDao().queryBuilder().
                where(RecordDao.Properties.LeftOrRight.eq(leftOrRight),
                        RecordDao.Properties.Content.eq(content),
                        RecordDao.Properties.ExerciseId.eq(exercise.getId())).list();
        if (list == null || list.isEmpty()) {
            iv_play_record.setVisibility(View.INVISIBLE);
            if (leftOrRight.equals("right")) {
                iv_play.setVisibility(View.INVISIBLE);
            }
        } else {
            if (leftOrRight.equals("right") && !TextUtil.isEmpty(exercise.getBeginTime())) {
                iv_play.setVisibility(View.VISIBLE);
            } else {
                iv_play.setVisibility(View.INVISIBLE);
            }
            if (leftOrRight.equals("right")) {
                iv_play_record.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The same button starts and stops recording, switching on the view's recording state.
     */
    private void recordOnClick(View v, String content, Exercise exercise, String left_or_right) {
        RecordImageView recordView = (RecordImageView) v;
        if (recordView.isRecording()) {
            stopRecord(content, exercise, left_or_right, recordView);
        } else {
            startRecord(content, exercise, recordView, left_or_right);
        }
    }

    private void startRecord(final String content, final Exercise exercise, RecordImageView recordView, final String left_or_right) {
        // The file name is the Record id, so getRecordFileName creates the row before recording if
        // none exists; refreshBottom later finds the file by the same id.
        String fileName = getRecordFileName(content, left_or_right);

        recordView.startRecord(getActivity(), content, fileName, new RecordUtil.OnScoreListener() {
            @Override
            public void getScore(float score, String attributeTextJson, boolean isQualified) {
                List<Record> list = DBManager.getInstance().getRecordDao().queryBuilder().
                        where(RecordDao.Properties.Content.eq(content),
                                RecordDao.Properties.LeftOrRight.eq(left_or_right),
                                RecordDao.Properties.ExerciseId.eq(exercise.getId())).
                        list();
                Record record;
                // Looks the record up again; getRecordFileName has normally created it already,
                // and the new-record branch covers a missing row.
                if (list == null || list.isEmpty()) {
                    record = new Record();
                    record.setExerciseId(exercise.getId());
                    record.setLeftOrRight(left_or_right);
                    record.setContent(content);
                } else {
                    record = list.get(0);
                }
                // The stored score is always 100, whatever score the recorder reports, so any
                // finished recording counts as full marks in the dialog's average.
                record.setScore(100f);
                DBManager.getInstance().getRecordDao().insertOrReplace(record);
                refreshBottom(content, exercise);
            }
        }, book.getBookId(), true);

    }

    private void stopRecord(final String content, final Exercise exercise, final String left_or_right, RecordImageView recordView) {
        recordView.stopRecord(getActivity(), new RecordUtil.OnScoreListener() {
            @Override
            public void getScore(float score, String attributeTextJson, boolean isQualified) {
                //保存分数
                List<Record> list = DBManager.getInstance().getRecordDao().queryBuilder().
                        where(RecordDao.Properties.Content.eq(content),
                                RecordDao.Properties.LeftOrRight.eq(left_or_right),
                                RecordDao.Properties.ExerciseId.eq(exercise.getId())).
                        list();
                Record record;
                if (list == null || list.isEmpty()) {
                    record = new Record();
                    record.setLeftOrRight(left_or_right);
                    record.setContent(content);
                    record.setExerciseId(exercise.getId());
                } else {
                    record = list.get(0);
                }
                // As in startRecord, the record is saved with a fixed 100 and the answer area is
                // rebuilt, which reveals the answer and the play buttons.
                record.setScore(100f);
                DBManager.getInstance().getRecordDao().insertOrReplace(record);
                refreshBottom(content, exercise);
            }
        }, false);

    }

    private String getRecordFileName(String content, String left_or_right) {
        // Uses the exercise at exerciseIndex rather than a parameter, so it names the file for the
        // exercise on screen.
        Exercise exercise = exerciseList.get(exerciseIndex);
        List<Record> list = DBManager.getInstance().getRecordDao().queryBuilder().where(RecordDao.Properties.Content.eq(content),
                RecordDao.Properties.LeftOrRight.eq(left_or_right),
                RecordDao.Properties.ExerciseId.eq(exercise.getId())).list();
        Record record;
        if (list == null || list.isEmpty()) {
            record = new Record();
            record.setExerciseId(exercise.getId());
            record.setLeftOrRight(left_or_right);
            record.setContent(content);
            // Inserting the empty record gives it its id, which becomes the file name returned
            // below.
            DBManager.getInstance().getRecordDao().insertOrReplace(record);
        } else {
            record = list.get(0);
        }
        return record.getId() + "";
    }
}
