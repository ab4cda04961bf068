/*
 * Shows one spoken-dialogue exercise at a time: exercises for the group and book named in the
 * launching intent are loaded in index order, and each one's pipe-separated question and answer
 * items are laid out as alternating left and right rows. In each row the learner can play that
 * line's slice of the book audio, record themselves, and replay their own recording. Scores and
 * styling data returned for a recording are stored in a Record row keyed by exercise id, side and
 * sentence text, and the list is refreshed from those rows. All players go through one shared
 * manager so they can be paused or released together. The next button advances through the
 * exercises and saves a completion ratio per exercise.
 */
package com.belnevia.Exercise.ui.exerciseFragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belnevia.Exercise.R;
import com.belnevia.Exercise.Utils.MediaPlayerViewListManager;
import com.belnevia.Exercise.Utils.RecordUtil;
import com.belnevia.Exercise.Utils.TextUtil;
import com.belnevia.Exercise.Utils.Toast;
import com.belnevia.Exercise.dao.DBManager;
import com.belnevia.Exercise.model.Book;
import com.belnevia.Exercise.model.Exercise;
import com.belnevia.Exercise.model.ExerciseDao;
import com.belnevia.Exercise.model.Record;
import com.belnevia.Exercise.model.RecordDao;
import com.belnevia.Exercise.widget.AttributeTextView;
import com.belnevia.Exercise.widget.MediaPlayerView;
import com.belnevia.Exercise.widget.RecordImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 说一说，评测题
 */

public class SpeakExerciseFragment extends BaseExerciseFragment implements View.OnClickListener {
    /**
     * The list is given a fresh MyAdapter each time the current exercise changes.
     */
    private ListView lv_exercise;
    private TextView tv_next;
    /**
     * Holds the exercises of the current group and book in ascending ExerciseIndex order; the
     * adapter and the record helpers all read the current item from it.
     */
    private List<Exercise> exerciseList = new ArrayList<>();
    /**
     * Zero-based position in exerciseList of the exercise on screen; getView, stopRecord and
     * getRecordFileName read the current exercise through it.
     */
    private int exerciseIndex = 0;
    /**
     * Every play button, for both original audio and recordings, is registered here on each bind,
     * so allPause and release reach all of them.
     */
    private MediaPlayerViewListManager mediaPlayerViewListManager = new MediaPlayerViewListManager();

    private Book book;
    /**
     * Taken from the intent extra "exerciseId"; it filters the query and is passed to the victory
     * dialog.
     */
    private int exerciseGroupId;
    /**
     * Rebuilt in setExerciseIndex. Recording callbacks look up the adapter through lv_exercise,
     * not this field.
     */
    private MyAdapter myAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_speak_exercise, null);
        lv_exercise = (ListView) view.findViewById(R.id.lv_exercise);
        tv_next = (TextView) view.findViewById(R.id.tv_next);
        tv_next.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The data must be loaded before the first exercise is shown, because setExerciseIndex
        // reads exerciseList.
        invisibleWrongCountTitle();
        getData();
        // exerciseIndex starts at 0, so the first exercise is shown. This expects the query to
        // have returned at least one exercise.
        setExerciseIndex(exerciseIndex);
    }

    /**
     * 获取题目数据
     */
    private void getData() {
        // A missing extra gives group id 0.
        exerciseGroupId = getActivity().getIntent().getIntExtra("exerciseId", 0);
        book = loadBook(getActivity().getIntent().getStringExtra("bookId"));
        // The query keeps exercises that match both the group id and the book id, sorted by
        // ExerciseIndex so that navigation follows the book's order.
        exerciseList = DBManager.getInstance().getExerciseDao().queryBuilder()
                .where(ExerciseDao.Properties.ExerciseGroupId.eq(exerciseGroupId))
                .where(ExerciseDao.Properties.BookId.eq(book.getBookId()))
                .orderAsc(ExerciseDao.Properties.ExerciseIndex)
                .list();
    }

    @Override
    protected void saveProgress() {
        // Completion is the record-list size divided by the total number of items. For example,
        // question "A|B" and answer "C|D" give 4 items, and 3 records give 0.75.
        for (Exercise e : exerciseList) {
            //exercise的完成度为已录音的项数/总项数
            int questionSize = e.getQuestion() == null ? 0 : e.getQuestion().split("\\|").length;
            // A null answer counts as 0 items, but an empty string counts as 1, because split
            // returns one empty element. Trailing empty items are dropped by split, so "A|B|"
            // counts as 2.
            int answerSize = e.getAnswer() == null ? 0 : e.getAnswer().split("\\|").length;
            // Float arithmetic keeps the division fractional instead of truncating it to 0.
            float total = questionSize + answerSize;
            e.setCompleted(total == 0 ? 0f : e.getRecordList().size() / total);
        }
        // All exercises are written in one transaction, including those whose value did not
        // change.
        DBManager.getInstance().getExerciseDao().updateInTx(exerciseList);
    }

    @Override
    protected void toNext(View view) {
        // Playback from the current exercise is paused so that it does not continue under the next
        // one.
        mediaPlayerViewListManager.allPause();
        exerciseIndex++;
        // While another exercise remains, the new index rebuilds the adapter and moves the
        // progress bar.
        if (exerciseIndex < exerciseList.size()) {
            setExerciseIndex(exerciseIndex);
        } else {
            // Past the last exercise, the index steps back so that it still points at the last
            // item, which the adapter and record helpers rely on.
            exerciseIndex--;
            showSpeakVictoryDialog(exerciseGroupId, book.getBookId());
            // The fragment's own listener on the next button is replaced, so after the dialog,
            // further taps only show the last-exercise toast.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.show(getActivity(), getString(R.string.last_exercise));
                }
            });
        }
    }

    /**
     * Turns one exercise into rows. An even position i shows question item i/2 on the left and an
     * odd position shows answer item i/2 on the right. It also tracks at most one active recording
     * across all rows.
     */
    class MyAdapter extends BaseAdapter {
        /**
         * The constructor pads both lists to equal length so that question and answer items pair
         * up by index.
         */
        private List<String> questionList = new ArrayList<>();
        private List<String> answerList = new ArrayList<>();
        /**
         * These three fields record which side, which sentence and which button are currently
         * recording, so the recording can be stopped and saved from another row or a play button.
         */
        private String recordingLeftOrRight;
        private String recordingSentence;
        private RecordImageView recordingView = null;

        /**
         * A null question or answer becomes a single empty item, which later hides that bubble.
         */
        MyAdapter(Exercise exercise) {
            //分隔问答中的项，设置进入两个list
            String[] qList = exercise.getQuestion() == null ? new String[]{""} : exercise.getQuestion().split("\\|");
            Collections.addAll(questionList, qList);
            String[] aList = exercise.getAnswer() == null ? new String[]{""} : exercise.getAnswer().split("\\|");
            Collections.addAll(answerList, aList);
            // Padding with empty strings makes getItem safe for every position. For example,
            // question "Q1|Q2|Q3" and answer "A1" give answers [A1, "", ""] and 6 rows.
            if (questionList.size() > answerList.size()) {
                int addSize = questionList.size() - answerList.size();
                for (int i = 0; i < addSize; i++) {
                    answerList.add("");
                }
            } else if (questionList.size() < answerList.size()) {
                int addSize = answerList.size() - questionList.size();
                for (int i = 0; i < addSize; i++) {
                    questionList.add("");
                }
            }
        }

        @Override
        public int getCount() {
            // The two lists have equal length after construction, so the count is always even.
            return questionList.size() + answerList.size();
        }

        @Override
        public String getItem(int i) {
            // For example, with questions [Q1,Q2] and answers [A1,A2], positions 0..3 map to Q1,
            // A1, Q2, A2.
            if (i % 2 == 0) {
                return questionList.get(i / 2);
            } else {
                return answerList.get(i / 2);
            }
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            String sentence = getItem(i);//前端展示的句子
            // Rows always bind against the current exercise, so the adapter must be replaced
            // whenever exerciseIndex changes.
            final Exercise exercise = exerciseList.get(exerciseIndex);
            ViewHolder holder;
            // Rows are recycled through the holder, so initLeft and initRight reset the visibility
            // of both sides on every bind.
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_speak_exercise, null);
                holder = new ViewHolder();
                holder.tv_question = (AttributeTextView) view.findViewById(R.id.tv_question);
                holder.tv_answer = (AttributeTextView) view.findViewById(R.id.tv_answer);
                holder.ll_question = (LinearLayout) view.findViewById(R.id.ll_question);
                holder.ll_answer = (LinearLayout) view.findViewById(R.id.ll_answer);
                //右侧
                holder.iv_right_play = (MediaPlayerView) view.findViewById(R.id.iv_right_play);
                holder.iv_right_record = (RecordImageView) view.findViewById(R.id.iv_right_record);
                holder.iv_right_play_record = (MediaPlayerView) view.findViewById(R.id.iv_right_play_record);
                //左侧
                holder.iv_left_play = (MediaPlayerView) view.findViewById(R.id.iv_left_play);
                holder.iv_left_record = (RecordImageView) view.findViewById(R.id.iv_left_record);
                holder.iv_left_play_record = (MediaPlayerView) view.findViewById(R.id.iv_left_play_record);
                //评分
                holder.tv_left_score = (TextView) view.findViewById(R.id.tv_left_score);
                holder.tv_right_score = (TextView) view.findViewById(R.id.tv_right_score);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Only the side chosen here is set visible. The other bubble is hidden inside initLeft
            // or initRight.
            if (i % 2 == 0) {
                initLeft(sentence, exercise, holder);//内容在左
            } else {
                initRight(sentence, exercise, holder);//内容在右
            }
            return view;
        }

        /**
         * 回答在右侧
         *
         * @param sentence 话语的文字
         * @param exercise 习题
         * @param holder   视图控件
         */
        private void initRight(final String sentence, final Exercise exercise, ViewHolder holder) {
            // Without timing data the play button is made INVISIBLE, not GONE, so the bubble keeps
            // its layout.
            if (TextUtil.isEmpty(exercise.getBeginTime())) {
                holder.iv_right_play.setVisibility(View.INVISIBLE);
            } else {
                holder.iv_right_play.setVisibility(View.VISIBLE);
            }
            // Showing the answer bubble and hiding the question bubble undoes whatever a recycled
            // row showed before.
            holder.ll_answer.setVisibility(View.VISIBLE);
            holder.ll_question.setVisibility(View.GONE);
            // The record button always resets to its idle image on rebind. This is how a stopped
            // recording's icon clears after notifyDataSetChanged.
            holder.iv_right_record.setImageResource(R.drawable.record_n);
            //设置文字内容
            initContent("right", sentence, holder.tv_answer, exercise);
            //设置展示的内容
            if ("".equals(sentence)) {
                // Padded empty items leave no visible bubble on this side.
                holder.ll_answer.setVisibility(View.GONE);
            }
            // Every row points at the same book audio file. The row's own slice is chosen by
            // speechIndex when play is tapped.
            holder.iv_right_play.setMediaPath(getVoiceName(book, exercise));
            mediaPlayerViewListManager.addMediaPlayerView(holder.iv_right_play);
            // Computed at bind time and captured by the click listener.
            final int speechIndex = getSpeechIndex(sentence);
            // Tapping toggles playback. Starting playback first stops and saves any active
            // recording, then plays the speechIndex-th begin time and duration from the pipe
            // lists. For example, begin times "0|1500|3200" with index 1 start at 1500.
            holder.iv_right_play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MediaPlayerView view = (MediaPlayerView) v;
                    if (view.isPlaying()) {
                        view.pause();
                    } else {
                        MyAdapter.this.stopRecord();
                        if (!exercise.getBeginTime().isEmpty()) {
                            mediaPlayerViewListManager.play(view, Integer.parseInt(exercise.getBeginTime().split("\\|")
                                    [speechIndex]), Integer.parseInt(exercise.getDuration().split("\\|")[speechIndex]));
                        } else {
                            Toast.show(getActivity(), "暂无口语声音");
                        }
                    }
                }
            });
            // The icon is restored from the player's live state, because a refresh rebinds rows
            // while audio may still be playing.
            if (holder.iv_right_play.isPlaying()) {
                holder.iv_right_play.setImageResource(R.mipmap.pause);
            } else {
                holder.iv_right_play.setImageResource(R.mipmap.play);
            }
            holder.iv_right_record.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyAdapter.this.recordOnClick(v, sentence, exercise, "right");
                }
            });
            //录音播放的播放器
            List<Record> recordList = DBManager.getInstance().getRecordDao().queryBuilder()
                    .where(RecordDao.Properties.ExerciseId.eq(exercise.getId())
                            , RecordDao.Properties.LeftOrRight.eq("right")
                            , RecordDao.Properties.Content.eq(sentence))
                    .list();
            // Only the first matching Record is used. Its recording file is named by the record id
            // inside files/record/<bookId>, and the extension is looked up from the files already
            // in that folder.
            if (recordList != null && !recordList.isEmpty()) {
                Record record = recordList.get(0);
                String fileAbsolutionPath = getActivity().getFilesDir().getPath()
                        + "/record/" + book.getBookId();
                String fileName = record.getId() + "."
                        + ExercisePublicMethod.getMediaFilePostfix(fileAbsolutionPath, "" + record.getId());
                String recordPath = fileAbsolutionPath + "/" + fileName;
                holder.iv_right_play_record.setMediaPath(recordPath);
                // On this side, the recording player is registered with the manager only when a
                // record exists.
                mediaPlayerViewListManager.addMediaPlayerView(holder.iv_right_play_record);
            }
            // Replaying a recording also stops any active recording first, so a microphone session
            // never runs alongside playback.
            holder.iv_right_play_record.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MediaPlayerView view = (MediaPlayerView) v;
                    if (view.isPlaying()) {
                        view.pause();
                    } else {
                        MyAdapter.this.stopRecord();
                        mediaPlayerViewListManager.play(view);
                    }
                }
            });
            // Score text and recording-player visibility are set last, based on the same Record
            // lookup.
            setScoreAndPlayRecord("right", exercise, sentence, holder);
        }

        /**
         * 问题在左侧
         *
         * @param sentence 话语的文字
         * @param exercise 习题
         * @param holder   视图控件
         */
        private void initLeft(final String sentence, final Exercise exercise, ViewHolder holder) {
            // This mirrors initRight for the question side, using the left-side views and the
            // "left" key.
            if (TextUtil.isEmpty(exercise.getBeginTime())) {
                holder.iv_left_play.setVisibility(View.INVISIBLE);
            } else {
                holder.iv_left_play.setVisibility(View.VISIBLE);
            }
            // The question bubble is shown and the answer bubble is hidden to reset a recycled
            // row.
            holder.ll_question.setVisibility(View.VISIBLE);
            holder.ll_answer.setVisibility(View.GONE);
            holder.iv_left_record.setImageResource(R.drawable.record_n);
            //设置文字内容
            initContent("left", sentence, holder.tv_question, exercise);
            //设置展示的内容
            if ("".equals(sentence)) {
                // An empty question item, from padding or a null question, hides the whole left
                // bubble.
                holder.ll_question.setVisibility(View.GONE);
            }
            holder.iv_left_play.setMediaPath(getVoiceName(book, exercise));
            mediaPlayerViewListManager.addMediaPlayerView(holder.iv_left_play);
            // The index comes from getSpeechIndex, which looks up the sentence's slot in the
            // interleaved question and answer lists.
            final int speechIndex = getSpeechIndex(sentence);
            holder.iv_left_play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MediaPlayerView view = (MediaPlayerView) v;
                    if (view.isPlaying()) {
                        view.pause();
                    } else {
                        // Stopping a recording saves its result through the stop callback before
                        // playback starts.
                        if (recordingView != null) {//如果正在录音中
                            MyAdapter.this.stopRecord();
                        }
                        if (!exercise.getBeginTime().isEmpty()) {
                            mediaPlayerViewListManager.play(view, Integer.parseInt(exercise.getBeginTime().split("\\|")
                                    [speechIndex]), Integer.parseInt(exercise.getDuration().split("\\|")[speechIndex]));
                        } else {
                            Toast.show(getActivity(), "暂无口语声音");
                        }
                    }
                }
            });
            // The play or pause icon is taken from the player's current state so that refreshes do
            // not reset it while audio runs.
            if (holder.iv_left_play.isPlaying()) {
                holder.iv_left_play.setImageResource(R.mipmap.pause);
            } else {
                holder.iv_left_play.setImageResource(R.mipmap.play);
            }
            // The side key "left" stored in the Record keeps question and answer recordings of the
            // same text apart.
            holder.iv_left_record.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyAdapter.this.recordOnClick(v, sentence, exercise, "left");
                }
            });
            //录音播放的播放器
            List<Record> recordList = DBManager.getInstance().getRecordDao().queryBuilder()
                    .where(RecordDao.Properties.ExerciseId.eq(exercise.getId())
                            , RecordDao.Properties.LeftOrRight.eq("left")
                            , RecordDao.Properties.Content.eq(sentence))
                    .list();
            // The recording path is files/record/<bookId>/<recordId>.<extension>, matching the id
            // used as the file name when recording started.
            if (recordList != null && !recordList.isEmpty()) {
                Record record = recordList.get(0);
                String fileAbsolutionPath = getActivity().getFilesDir().getPath() + "/record/" + book.getBookId();
                String fileName = record.getId() + "."
                        + ExercisePublicMethod.getMediaFilePostfix(fileAbsolutionPath, "" + record.getId());
                String recordPath = fileAbsolutionPath + "/" + fileName;
                holder.iv_left_play_record.setMediaPath(recordPath);
            }
            // Here the recording player is registered even when no Record row exists yet.
            mediaPlayerViewListManager.addMediaPlayerView(holder.iv_left_play_record);
            holder.iv_left_play_record.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MediaPlayerView view = (MediaPlayerView) v;
                    if (view.isPlaying()) {
                        view.pause();
                    } else {
                        MyAdapter.this.stopRecord();
                        mediaPlayerViewListManager.play(view);
                    }
                }
            });
            // This decides whether the left score and the recording player are shown for this
            // sentence.
            setScoreAndPlayRecord("left", exercise, sentence, holder);
        }

        /**
         * Called from the play buttons. It saves the active recording against the sentence and
         * side remembered when it started, then always clears the reference.
         */
        private void stopRecord() {
            // A reference to a view that has already finished recording is dropped without calling
            // stop again.
            if (recordingView != null && recordingView.isRecording()) {
                stopRecord(recordingSentence, exerciseList.get(exerciseIndex), recordingLeftOrRight, recordingView);
            }
            recordingView = null;
        }

        /**
         * 根据question和answer的内容，返回被点击的sentence的index
         *
         * @param sentence 句子
         * @return 索引值
         */
        private int getSpeechIndex(String sentence) {
            // Returns the slot of the sentence among the audio segments. When nothing matches, it
            // falls back to 0, and with duplicate texts the first match wins.
            int speechIndex = 0;
            // With no question items, only the answers are voiced, so the answer's own index is
            // the audio slot.
            if (questionList.get(0).equals("")) {//没有问题项
                for (int i = 0; i < answerList.size(); i++) {
                    if (answerList.get(i).equals(sentence)) {
                        speechIndex = i;
                        break;
                    }
                }
            } else {//有问有答
                // The items are rebuilt as Q0|A0|Q1|A1|… so that the position in this string
                // matches the order of begin times and durations. For example, "Q1|A1|Q2|A2" gives
                // sentence Q2 index 2.
                String total = "";
                for (int i = 0; i < questionList.size(); i++) {
                    total += questionList.get(i);
                    total += "|";
                    total += answerList.get(i);
                    if (i < questionList.size() - 1) {
                        total += "|";
                    }
                }
                // Interior empty items stay in place and keep later indexes aligned. Trailing
                // empty ones are dropped by split.
                String[] split = total.split("\\|");
                for (int i = 0; i < split.length; i++) {
                    if (split[i].equals(sentence)) {
                        speechIndex = i;
                        break;
                    }
                }
            }
            return speechIndex;
        }

        /**
         * 录音点击
         *
         * @param view
         * @param sentence
         * @param exercise
         */
        private void recordOnClick(View view, String sentence, Exercise exercise, String leftOrRight) {
            // The tapped button toggles itself: if it is recording, it stops and saves; otherwise
            // it starts a new recording.
            RecordImageView iv_record = (RecordImageView) view;
            if (iv_record.isRecording()) {
                stopRecord(sentence, exercise, leftOrRight, iv_record);
                recordingView = null;
            } else {
                // Only one recording may run at a time, so an active one in another row is stopped
                // and saved under its own sentence and side before the new one starts.
                if (recordingView != null && recordingView.isRecording()) {
                    stopRecord(recordingSentence, exercise, recordingLeftOrRight, recordingView);
                    recordingView = null;
                }
                // All playback is paused so that played audio does not run during the recording.
                mediaPlayerViewListManager.allPause();
                startRecord(sentence, exercise, iv_record, leftOrRight);
                // The active recording is remembered here so that stopRecord() and later taps can
                // end it from any row.
                recordingView = iv_record;
                recordingLeftOrRight = leftOrRight;
                recordingSentence = sentence;
            }
        }

        /**
         * Starting a recording may insert an empty Record first, because its id becomes the file
         * name.
         */
        private void startRecord(final String sentence, final Exercise exercise, final RecordImageView iv_record, final String leftOrRight) {
            //完成录音的保存
            final String fileName = getRecordFileName(sentence, leftOrRight);
            // When a score arrives, the matching Record is fetched again or created. A score and
            // its styling JSON are saved only when the attempt qualifies, and the list is then
            // redrawn.
            iv_record.startRecord(getActivity(), sentence, fileName, new RecordUtil.OnScoreListener() {
                @Override
                public void getScore(float score, String attributeTextJson, boolean isQualified) {
                    List<Record> recordList = DBManager.getInstance().getRecordDao().queryBuilder()
                            .where(RecordDao.Properties.Content.eq(sentence)
                                    , RecordDao.Properties.LeftOrRight.eq(leftOrRight)
                                    , RecordDao.Properties.ExerciseId.eq(exercise.getId()))
                            .list();
                    Record record;
                    // Reusing the existing row keeps the same id and therefore the same recording
                    // file.
                    if (recordList != null && !recordList.isEmpty()) {
                        record = recordList.get(0);
                    } else {
                        record = new Record();
                        record.setExerciseId(exercise.getId());
                        record.setLeftOrRight(leftOrRight);
                        record.setContent(sentence);
                    }
                    if (isQualified) {//合格时才存储评分和属性信息
                        // The score is truncated to a whole number before storage. For example,
                        // 87.6 is saved as 87.0.
                        record.setScore((float) ((int) score));//存储评分信息
                        record.setAttributeTextJson(attributeTextJson);//存储属性json信息
                    }
                    // Even an unqualified attempt saves the row, so the replay button appears
                    // while the score stays hidden.
                    DBManager.getInstance().getRecordDao().insertOrReplace(record);
                    ((MyAdapter) lv_exercise.getAdapter()).notifyDataSetChanged();
                }
            }, book.getBookId(), true);
            // This repeats the assignment made in recordOnClick.
            recordingView = iv_record;
        }

        private void stopRecord(final String sentence, final Exercise exercise, final String leftOrRight, final RecordImageView iv_record) {
            // The stop callback saves the score the same way startRecord does. Separately, the
            // list is redrawn as soon as stop is requested, so the record button returns to its
            // idle image through initLeft or initRight.
            iv_record.stopRecord(getActivity(), new RecordUtil.OnScoreListener() {
                @Override
                public void getScore(float score, String attributeTextJson, boolean isQualified) {
                    List<Record> recordList = null;
                    // If the query throws, the list stays null and a new Record is built for this
                    // sentence.
                    try {
                        recordList = DBManager.getInstance().getRecordDao().queryBuilder()
                                .where(RecordDao.Properties.Content.eq(sentence)
                                        , RecordDao.Properties.LeftOrRight.eq(leftOrRight)
                                        , RecordDao.Properties.ExerciseId.eq(exercise.getId()))
                                .list();
                    } catch (Exception e) {
                    }
                    Record record;
                    // The row is found by sentence text, side and exercise id, the same key used
                    // everywhere else in this file.
                    if (recordList != null && !recordList.isEmpty()) {
                        record = recordList.get(0);
                    } else {
                        record = new Record();
                        record.setExerciseId(exercise.getId());
                        record.setLeftOrRight(leftOrRight);
                        record.setContent(sentence);
                    }
                    if (isQualified) {//合格时才存储评分和属性信息
                        record.setScore((float) ((int) score));//存储评分信息
                        record.setAttributeTextJson(attributeTextJson);//存储属性json信息
                    }
                    // insertOrReplace updates the existing row when it already has an id.
                    DBManager.getInstance().getRecordDao().insertOrReplace(record);
                    ((MyAdapter) lv_exercise.getAdapter()).notifyDataSetChanged();
                }
            }, true);
            ((MyAdapter) lv_exercise.getAdapter()).notifyDataSetChanged();
        }

        /**
         * 设置内容
         *
         * @param leftOrRight 内容在左or右
         * @param content     内容
         * @param tv_content  对应控件
         * @param exercise    题库
         */
        private void initContent(String leftOrRight, String content, AttributeTextView tv_content, Exercise exercise) {
            // Styled text is used only when the sentence's Record holds non-empty attribute JSON,
            // which is saved only for qualified attempts.
            List<Record> recordList = DBManager.getInstance().getRecordDao().queryBuilder()
                    .where(RecordDao.Properties.LeftOrRight.eq(leftOrRight)
                            , RecordDao.Properties.Content.eq(content)
                            , RecordDao.Properties.ExerciseId.eq(exercise.getId()))
                    .list();
            if (recordList != null && !recordList.isEmpty()
                    && recordList.get(0).getAttributeTextJson() != null
                    && !recordList.get(0).getAttributeTextJson().isEmpty()) {//若有着色的json值
                // The sentence is passed along with the JSON so the view can apply the styling to
                // this text.
                tv_content.setAttributeText(recordList.get(0).getAttributeTextJson(), content);
            } else {
                // Without styling data, the plain text is shown with surrounding whitespace
                // trimmed.
                tv_content.setText(content.trim());
            }
        }

        /**
         * 设置分数和录音的播放
         */
        private void setScoreAndPlayRecord(String leftOrRight, Exercise exercise, String sentence, ViewHolder holder) {
            // One Record per side and sentence decides whether a score and the recording player
            // appear.
            List<Record> recordList = DBManager.getInstance().getRecordDao().queryBuilder()
                    .where(RecordDao.Properties.LeftOrRight.eq(leftOrRight)
                            , RecordDao.Properties.Content.eq(sentence)
                            , RecordDao.Properties.ExerciseId.eq(exercise.getId()))
                    .list();
            if (recordList != null && !recordList.isEmpty()) {
                // A null score, which happens when no qualified attempt was saved, is treated as 0
                // and hides the score label.
                int score = recordList.get(0).getScore() == null ? 0 : recordList.get(0).getScore().intValue();
                if (leftOrRight.equals("left")) {//左侧
                    // The left label is hidden for a zero score, but its text is still set below.
                    // For example, a score of 92 reads "92分".
                    if (score == 0) {
                        holder.tv_left_score.setVisibility(View.GONE);
                    } else {
                        holder.tv_left_score.setVisibility(View.VISIBLE);
                    }
                    // The recording player on the opposite side is made invisible because only one
                    // side is active in a row.
                    holder.tv_left_score.setText(score + "分");
                    holder.iv_left_play_record.setVisibility(View.VISIBLE);
                    holder.iv_right_play_record.setVisibility(View.INVISIBLE);
                } else if (leftOrRight.equals("right")) {//右侧
                    // A zero score clears the right label's text as well as hiding it.
                    if (score == 0) {
                        holder.tv_right_score.setText("");
                        holder.tv_right_score.setVisibility(View.GONE);
                    } else {
                        holder.tv_right_score.setText(score + "分");
                        holder.tv_right_score.setVisibility(View.VISIBLE);
                    }
                    // This mirrors the left branch: only the right recording player stays visible.
                    holder.iv_left_play_record.setVisibility(View.INVISIBLE);
                    holder.iv_right_play_record.setVisibility(View.VISIBLE);
                }
            } else {
                //没有结果的录音
                holder.iv_left_play_record.setVisibility(View.INVISIBLE);
                // With no Record, both recording players and both score labels are hidden,
                // whatever the recycled row showed before.
                holder.iv_right_play_record.setVisibility(View.INVISIBLE);
                holder.tv_left_score.setVisibility(View.GONE);
                holder.tv_right_score.setVisibility(View.GONE);
            }
        }

        /**
         * Caches the views of one row so that recycled rows skip findViewById. It holds the views
         * for both sides because each row shows only one of them.
         */
        class ViewHolder {
            AttributeTextView tv_question;
            AttributeTextView tv_answer;
            LinearLayout ll_question;
            LinearLayout ll_answer;
            MediaPlayerView iv_right_play;
            RecordImageView iv_right_record;
            MediaPlayerView iv_right_play_record;
            MediaPlayerView iv_left_play;
            RecordImageView iv_left_record;
            MediaPlayerView iv_left_play_record;
            TextView tv_left_score;
            TextView tv_right_score;
        }
    }

    /**
     * 获得录音文件名，即录音记录的id
     *
     * @param sentence    句子
     * @param leftOrRight 内容在左or右
     * @return 录音文件名
     */
    private String getRecordFileName(String sentence, String leftOrRight) {
        // Reads the current exercise through exerciseIndex, so it must only be called while the
        // adapter for that exercise is on screen.
        Exercise exercise = exerciseList.get(exerciseIndex);
        List<Record> recordList = DBManager.getInstance().getRecordDao().queryBuilder()
                .where(RecordDao.Properties.Content.eq(sentence)
                        , RecordDao.Properties.LeftOrRight.eq(leftOrRight)
                        , RecordDao.Properties.ExerciseId.eq(exercise.getId()))
                .list();
        Record record;
        // An existing Record for the same sentence and side is reused, so a new recording takes
        // the same id and file name as the previous one.
        if (recordList != null && !recordList.isEmpty()) {
            record = recordList.get(0);
        } else {
            // A missing row is created with just the key fields. Score and styling JSON are added
            // later by the score callback.
            record = new Record();
            record.setExerciseId(exercise.getId());
            record.setLeftOrRight(leftOrRight);
            record.setContent(sentence);
            //先插入记录以获得id
            DBManager.getInstance().getRecordDao().insertOrReplace(record);
        }
        // The id is turned into a string to serve as the file name, without an extension.
        return record.getId() + "";
    }

    @Override
    public void onClick(View v) {
        // The fragment listens only to the next button. Any other id is ignored.
        switch (v.getId()) {
            case R.id.tv_next:
                toNext(v);
                break;
        }
    }

    private void setExerciseIndex(int index) {
        // A new adapter re-splits the chosen exercise's question and answer and discards the
        // previous recording state.
        myAdapter = new MyAdapter(exerciseList.get(index));
        lv_exercise.setAdapter(myAdapter);
        // Progress is shown one-based. For example, index 0 of 5 exercises shows 1 of 5.
        setProgressBar(index + 1, exerciseList.size());
    }

    @Override
    void releaseAllMediaPlayer() {
        // Every player registered with the manager, for both original audio and recordings, is
        // released through this one call.
        mediaPlayerViewListManager.release();//回收所有的播放器
    }
}
