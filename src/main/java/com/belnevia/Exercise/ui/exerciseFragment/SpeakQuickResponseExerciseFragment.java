/*
 * Runs a spoken-response drill for one exercise group of one book, with the group id and book id
 * taken from the launching Intent. Each exercise's question and answer strings are split on "|"
 * into sentences, and the adapter shows them as alternating rows: questions on the left, answers
 * on the right. Each row can play its slice of the reference audio, record the learner and play
 * the recording back. Recordings and scores are stored as Record rows keyed by exercise id, side
 * and sentence text, and the row id names the audio file. The shared exerciseIndex picks the
 * exercise that the adapter and every record lookup use; advancing past the last one opens a score
 * dialog.
 */
package com.belnevia.Exercise.ui.exerciseFragment;

import android.app.Activity;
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
import com.belnevia.Exercise.model.ExerciseGroup;
import com.belnevia.Exercise.model.ExerciseGroupDao;
import com.belnevia.Exercise.model.Record;
import com.belnevia.Exercise.model.RecordDao;
import com.belnevia.Exercise.ui.ExerciseActivity;
import com.belnevia.Exercise.ui.dialog.VictoryForSpeakDialog;
import com.belnevia.Exercise.widget.AttributeTextView;
import com.belnevia.Exercise.widget.MediaPlayerView;
import com.belnevia.Exercise.widget.RecordImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/************************************************************************
 * Description:说口语                                                                    *
 ************************************************************************/
public class SpeakQuickResponseExerciseFragment extends BaseExerciseFragment implements View.OnClickListener {
    /**
     * List of the current exercise's sentence rows; its adapter is replaced on every exercise
     * change and read back inside score callbacks to redraw.
     */
    private ListView lv_exercise;
    /**
     * Next button; toNext swaps its click listener once the last exercise has been passed.
     */
    private TextView tv_next;
    /**
     * Exercises of the group and book, sorted by ExerciseIndex; replaced by getData, and the entry
     * at exerciseIndex is the one on screen.
     */
    private List<Exercise> exerciseList = new ArrayList<>();
    /**
     * Zero-based position in exerciseList; toNext steps it back after overshooting, so it always
     * points at an existing entry once data is loaded.
     */
    private int exerciseIndex = 0;
    /**
     * Loaded from the "bookId" extra; its id filters the queries and names the folder that holds
     * the recordings.
     */
    private Book book;
    /**
     * Read from the "exerciseId" extra, defaulting to 0, and used as the ExerciseGroupId filter.
     */
    private int exerciseGroupId;

    /**
     * Adapter for the exercise at exerciseIndex, rebuilt by setExerciseIndex.
     */
    private MyAdapter myAdapter;
    // 播放器列表
    private MediaPlayerViewListManager mediaPlayerViewListManager = new MediaPlayerViewListManager();

    /**
     * Only builds views and wires the next button; data loading waits for onActivityCreated, where
     * the host Activity and its Intent are available.
     */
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
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        invisibleWrongCountTitle();
        // getData must run first: setExerciseIndex reads exerciseList and the adapter reads book.
        getData();
        setExerciseIndex(exerciseIndex);
    }

    // 获取数据
    private void getData() {
        // 获取组id
        exerciseGroupId = getActivity().getIntent().getIntExtra("exerciseId", 0);
        // 获取bookId并获取Book对象
        book = loadBook(getActivity().getIntent().getStringExtra("bookId"));
        // 查询exercise表，获取题型列表
        exerciseList = DBManager.getInstance().getExerciseDao().queryBuilder()
                .where(ExerciseDao.Properties.ExerciseGroupId.eq(exerciseGroupId))
                .where(ExerciseDao.Properties.BookId.eq(book.getBookId()))
                .orderAsc(ExerciseDao.Properties.ExerciseIndex).list();
    }

    // 保存每题的完成度（录音数/句子数）
    @Override
    protected void saveProgress() {
        // Completion is recomputed for every exercise in the group, not just the ones visited.
        for (Exercise exercise : exerciseList) {
            // Sentence count over both sides, e.g. question "A|B" and answer "C" give 2 + 1 = 3; a
            // null side adds 0, and split drops trailing empty pieces, so "A|B|" also counts 2.
            int n = (exercise.getQuestion() == null ? 0 : exercise.getQuestion().split("\\|").length) + (exercise.getAnswer() == null ? 0 : exercise.getAnswer().split("\\|").length);
            // Fraction of sentences with a record, e.g. 2 records over 3 sentences gives about
            // 0.67; when n is 0 the result is 0 rather than a division by zero.
            exercise.setCompleted(n == 0 ? 0f : (float) exercise.getRecordList().size()/ n);
        }
        // Writes every exercise's completion back in one transaction.
        DBManager.getInstance().getExerciseDao().updateInTx(exerciseList);
    }

    // 设置下一题事件
    @Override
    protected void toNext(final View view) {
        // Pauses every registered player before the list is rebuilt, so audio from the old
        // exercise does not keep playing.
        mediaPlayerViewListManager.allPause();

        // Increment first, then test the bound; past the end, the decrement restores the last
        // valid index, because getRecordFileName and the adapter still read
        // exerciseList.get(exerciseIndex).
        exerciseIndex++;
        if (exerciseIndex < exerciseList.size()) {
            setExerciseIndex(exerciseIndex);
        } else {
            // At the end, the dialog opens once; the view's listener is then replaced, so later
            // clicks only show the last-exercise toast instead of reopening the dialog.
            exerciseIndex--;
            // 弹出分数对话框
            showSpeakVictoryDialog(exerciseGroupId, book.getBookId());

            // 已是最后一题，再点击下一题时提示
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.show(getActivity(), getString(R.string.last_exercise));
                }
            });
        }
    }


    // 重写分数对话框
    @Override
    protected void showSpeakVictoryDialog(final int exerciseGroupId, final String bookId){
        // Dialog subclass whose hooks compute and store the group score and handle replay and
        // back.
        new VictoryForSpeakDialog(getActivity(), bookId, exerciseGroupId, getActivity()) {
            @Override
            protected void saveScore(int totalScore) {
                // n counts stored recordings and sum counts sentences across every exercise of the
                // group.
                int n = 0;
                int sum =0;
                // Re-reads the group from the database instead of using exerciseList; order is
                // irrelevant because only totals are taken.
                List<Exercise> exerciseList = DBManager.getInstance().getExerciseDao().queryBuilder()
                        .where(ExerciseDao.Properties.ExerciseGroupId.eq(exerciseGroupId))
                        .where(ExerciseDao.Properties.BookId.eq(book.getBookId()))
                        .list();
                for (Exercise exercise : exerciseList) {
                    n+=exercise.getRecordList().size();
                    // Null sides add nothing; as in saveProgress, split drops trailing empty
                    // pieces.
                    if (exercise.getQuestion()!=null){sum += exercise.getQuestion().split("\\|").length;}
                    if (exercise.getAnswer()!=null){sum += exercise.getAnswer().split("\\|").length;}
                }

                // Expects at least one group row for this id and book, and takes the first.
                ExerciseGroup curExerciseGroup = DBManager.getInstance().getExerciseGroupDao().queryBuilder()
                        .where(ExerciseGroupDao.Properties.ExerciseId.eq(exerciseGroupId))
                        .where(ExerciseGroupDao.Properties.BookId.eq(bookId))
                        .list().get(0);
                // Integer percentage with truncation, e.g. 5 recordings over 8 sentences gives 500
                // / 8 = 62.
                curExerciseGroup.setScore(n * 100 / sum);
                DBManager.getInstance().getExerciseGroupDao().update(curExerciseGroup);
            }

            @Override
            public void replay() {
                // Replay only works when the host is ExerciseActivity; there it reloads the
                // exercise through setExercise and closes the dialog, and otherwise the dialog
                // stays open.
                Activity activity = getActivity();
                if (activity instanceof ExerciseActivity) {
                    ((ExerciseActivity) activity).setExercise();
                    cancel();
                }
            }

            @Override
            public void back() {
                // Closes the dialog first, then hands the back press to the Activity.
                cancel();
                getActivity().onBackPressed();
            }
        }.show();
    }

    /*
        通过content，leftOrRight和exercise得到record表中对应数据，最多一条，若无，创建默认数据并获取其id
        用此id拼接得到录音文件名
     */
    private String getRecordFileName(String content, String leftOrRight) {
        // Always works on the current exercise at exerciseIndex, so the side and sentence alone
        // identify the row.
        Record record;
        Exercise curExercise = exerciseList.get(exerciseIndex);
        List<Record> records = DBManager.getInstance().getRecordDao().queryBuilder()
                .where(RecordDao.Properties.Content.eq(content)
                        , RecordDao.Properties.LeftOrRight.eq(leftOrRight)
                        , RecordDao.Properties.ExerciseId.eq(curExercise.getId())).list();
        // Reuses the first matching record, so recording the same sentence again overwrites the
        // same file name.
        if (records != null && !records.isEmpty()) {
            record = records.get(0);
        } else {
            // With no record yet, one is inserted now so that an id exists to name the file before
            // recording starts.
            record = new Record();
            record.setExerciseId(curExercise.getId());
            record.setLeftOrRight(leftOrRight);
            record.setContent(content);
            DBManager.getInstance().getRecordDao().insertOrReplace(record);
        }
        // The file name is just the record id with no extension; playback later finds the
        // extension through getMediaFilePostfix.
        String fileName = record.getId() + "";
        return fileName;
    }


    @Override
    public void onClick(View v) {
        // Only the next button is routed through this listener.
        if (v.getId() == R.id.tv_next) {
            toNext(v);
        }
    }

    // 设置adapter和进度条
    private void setExerciseIndex(int exerciseIndex) {
        // A fresh adapter per exercise resets the split sentence lists and the in-progress
        // recording state.
        myAdapter = new MyAdapter(exerciseList.get(exerciseIndex));
        lv_exercise.setAdapter(myAdapter);
        // Progress is 1-based, e.g. index 0 of 5 exercises shows 1 of 5.
        setProgressBar(exerciseIndex + 1, exerciseList.size());
    }

    // adapter，根据位置得到句子
    class MyAdapter extends BaseAdapter {
        // 保存question和answer切割后的列表
        private List<String> questionList = new ArrayList<>();
        /**
         * Padded with "" to the same length as questionList, so row pairs line up.
         */
        private List<String> answerList = new ArrayList<>();
        // 当前正在录音的控件和其所在侧，用于停止录音
        private RecordImageView recordingView = null;
        /**
         * Side ("left" or "right") of the recording in progress, replayed into stopRecord.
         */
        private String recordingLeftOrRight;
        /**
         * Sentence of the recording in progress, needed to find its record when it is stopped from
         * another row.
         */
        private String recordingSentence;

        /**
         * 保存question和answer到list中并在对应位置插入空
         *
         * @param exercise 当前题型对应的exercise对象
         */
        public MyAdapter(Exercise exercise) {
            // 把question切割后保存到list中
            Collections.addAll(questionList, exercise.getQuestion() == null ? new String[]{""} : exercise.getQuestion().split("\\|"));
            // 把answer切割后保存到list中
            Collections.addAll(answerList, exercise.getAnswer() == null ? new String[]{""} : exercise.getAnswer().split("\\|"));
            //保证question和answer都是非空的线性结构，以实现两边录音的条目对齐
            if (questionList.size() > answerList.size()) {
                // Pads the shorter side with "", e.g. question "A|B|C" and answer "X" give answers
                // [X, "", ""]; a null side became [""] above, so neither list is empty.
                int diff = questionList.size() - answerList.size();
                for (int i = 0; i < diff; i++) {
                    answerList.add("");
                }
            } else if (questionList.size() < answerList.size()) {
                int diff = answerList.size() - questionList.size();
                for (int i = 0; i < diff; i++) {
                    questionList.add("");
                }
            }
        }

        @Override
        public int getCount() {
            // Two rows per pair, e.g. 3 padded pairs give 6 rows.
            return questionList.size() + answerList.size();
        }

        // 返回位置对应的句子
        @Override
        public String getItem(int position) {
            // 偶数位放本题question，奇数位放答案
            return position % 2 == 0 ? questionList.get(position / 2) : answerList.get(position / 2);
        }

        @Override
        public long getItemId(int position) {
            // The position itself serves as the id; rows have no other stable key.
            return position;
        }

        // 返回条目View
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 当前句子
            final String sentence = getItem(position);

            // 用来存放子布局控件对象的对象
            ViewHolder holder;
            // 获取当前exercise对象
            final Exercise exercise = exerciseList.get(exerciseIndex);
            //获取控件对象
            if (convertView == null) {
                // Inflates and looks up the child views once per new row; recycled rows reuse the
                // holder stored as the tag.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_speak_quick_exercise, null);
                holder = new ViewHolder();
                holder.tv_question = (AttributeTextView) convertView.findViewById(R.id.tv_question);
                holder.tv_answer = (AttributeTextView) convertView.findViewById(R.id.tv_answer);
                holder.ll_question = (LinearLayout) convertView.findViewById(R.id.ll_question);
                holder.ll_answer = (LinearLayout) convertView.findViewById(R.id.ll_answer);
                holder.iv_right_play = (MediaPlayerView) convertView.findViewById(R.id.iv_right_play);
                holder.iv_right_record = (RecordImageView) convertView.findViewById(R.id.iv_right_record);
                holder.iv_right_play_record = (MediaPlayerView) convertView.findViewById(R.id.iv_right_play_record);
                holder.iv_left_play = (MediaPlayerView) convertView.findViewById(R.id.iv_left_play);
                holder.iv_left_record = (RecordImageView) convertView.findViewById(R.id.iv_left_record);
                holder.iv_left_play_record = (MediaPlayerView) convertView.findViewById(R.id.iv_left_play_record);
                holder.tv_left_score = (TextView) convertView.findViewById(R.id.tv_left_score);
                holder.tv_right_score = (TextView) convertView.findViewById(R.id.tv_right_score);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // 分别处理左边和右边
            if (position % 2 == 0) {
                initLeft(sentence, exercise, holder);
            } else {
                initRight(sentence, exercise, holder);
            }
            return convertView;
        }

        /**
         * 初始化左边栏控件
         *
         * @param sentence 当前句子
         * @param exercise 当前题型对应的exercise对象
         * @param holder   条目控件对象
         */
        private void initLeft(final String sentence, final Exercise exercise, ViewHolder holder) {
            // 若开始时间为空，则不显示PLAY
            if (TextUtil.isEmpty(exercise.getBeginTime())) {
                // INVISIBLE rather than GONE keeps the row layout stable when there is no
                // reference timing.
                holder.iv_left_play.setVisibility(View.INVISIBLE);
            } else {
                holder.iv_left_play.setVisibility(View.VISIBLE);
            }
            // A question row shows only the question block, and the record icon is reset because
            // the view may be recycled.
            holder.ll_question.setVisibility(View.VISIBLE);
            holder.ll_answer.setVisibility(View.GONE);
            holder.iv_left_record.setImageResource(R.drawable.record_n);

            // 设置句子内容
            initContent("left", sentence, holder.tv_question, exercise, true);
            // 当问题一侧为空时隐藏问题栏
            if ("".equals(sentence)) {
                // A padding "" question hides the whole question block.
                holder.ll_question.setVisibility(View.GONE);
            }

            // 播放按钮设置音频文件
            holder.iv_left_play.setMediaPath(getVoiceName(book, exercise));
            //播放按钮添加到播放器集合
            mediaPlayerViewListManager.addMediaPlayerView(holder.iv_left_play);

            //获取句子在总句子中的索引，作为得到相应索引处时间戳的依据
            final int speechIndex = getSpeechIndex(sentence);

            // 点击play按钮事件
            holder.iv_left_play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //强转View为MediaPlayerView
                    MediaPlayerView mediaPlayerView = (MediaPlayerView) v;
                    //播放按钮正在播放则暂停，否则播放
                    if (mediaPlayerView.isPlaying()) {
                        mediaPlayerView.pause();
                    } else {
                        //停止录音(若有)
                        if (recordingView != null) {
                            // Stops the active recording with its own stored sentence and side,
                            // not this row's; needScore follows from whether that side is "left".
                            stopRecord(recordingSentence, exerciseList.get(exerciseIndex), recordingLeftOrRight, recordingView, "left".equals(recordingLeftOrRight));
                        }
                        //播放录音,若开始时间为空则提示无音频
                        if (!exercise.getBeginTime().isEmpty()) {
                            // Begin times and durations are "|" lists aligned with getSpeechIndex,
                            // e.g. beginTime "0|1500|3200" with index 1 starts at 1500, and the
                            // duration comes from the same index.
                            mediaPlayerViewListManager.play(mediaPlayerView,
                                    Integer.parseInt(exercise.getBeginTime().split("\\|")[speechIndex]),
                                    Integer.parseInt(exercise.getDuration().split("\\|")[speechIndex]));
                        } else {
                            Toast.show(getActivity(), "暂无口语声音");
                        }
                    }
                }
            });

            //根据播放状态刷新左边栏播放图标
            if (holder.iv_left_play.isPlaying()) {
                // The icon must follow the player state, because a recycled row may carry another
                // row's icon.
                holder.iv_left_play.setImageResource(R.mipmap.pause);
            } else {
                holder.iv_left_play.setImageResource(R.mipmap.play);
            }

            // 录音和停止录音时的单击事件
            holder.iv_left_record.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Left rows record with needScore true.
                    recordOnClick(v, sentence, exercise, "left", true);
                }
            });

            // 查询record表，若有数据则设置录音文件路径
            List<Record> records = DBManager.getInstance().getRecordDao().queryBuilder()
                    .where(RecordDao.Properties.ExerciseId.eq(exercise.getId())
                            , RecordDao.Properties.LeftOrRight.eq("left")
                            , RecordDao.Properties.Content.eq(sentence)).list();
            // Recording path is filesDir/record/bookId/id.ext, where the extension is found on
            // disk from the folder and the record id.
            if (records != null && !records.isEmpty()) {
                Record record = records.get(0);
                String recordPath = getActivity().getFilesDir().getPath() + "/record/" + book.getBookId();
                String recordName = record.getId() + "." + ExercisePublicMethod.getMediaFilePostfix(recordPath, record.getId() + "");
                holder.iv_left_play_record.setMediaPath(recordPath + "/" + recordName);
            }

            //将左边栏播放录音按钮添加到播放器集合
            mediaPlayerViewListManager.addMediaPlayerView(holder.iv_left_play_record);
            // 点击时play或停止播放
            holder.iv_left_play_record.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //强转View为MediaPlayerView
                    MediaPlayerView mediaPlayerView = (MediaPlayerView) v;
                    //播放录音正在播放则暂停，否则播放
                    if (mediaPlayerView.isPlaying()) {
                        mediaPlayerView.pause();
                    } else {
                        // Plays the whole recording, with no start or duration.
                        mediaPlayerViewListManager.play(mediaPlayerView);
                    }
                }
            });

            // Runs last so score and playback visibility override the defaults set above.
            setScoreAndPlayRecord("left", exercise, sentence, holder);
        }

        /**
         * 获取句子在总句子中的索引，作为得到相应索引处时间戳的依据
         *
         * @param sentence 当前句子
         */
        private int getSpeechIndex(String sentence) {
            // When the first question is "" (a null question, or one starting with "|"), only
            // answers carry timings, so the index is searched in answerList alone; the first match
            // wins, so repeated sentences share one index.
            if (questionList.get(0).equals("")) {//判断口语题的question是否为空
                //若为空，则遍历答案列表获取句子索引
                for (int i = 0; i < answerList.size(); i++) {
                    if (answerList.get(i).equals(sentence)) {
                        return i;
                    }
                }
            } else {//若不为空，则在问答交替拼接的列表中获取句子索引
                // Rebuilds the interleaved form q0|a0|q1|a1…, e.g. questions [A, B] and answers
                // [X, Y] give "A|X|B|Y", where B is at index 2.
                String questionAndAnswer = "";
                for (int i = 0; i < questionList.size(); i++) {
                    questionAndAnswer += questionList.get(i);
                    questionAndAnswer += "|";
                    questionAndAnswer += answerList.get(i);
                    if (i < questionList.size() - 1) {
                        questionAndAnswer += "|";
                    }
                }
                // Padding "" pieces in the middle survive the split and keep positions aligned
                // with the timing lists; only trailing empty pieces are dropped.
                String[] questionAndAnswers = questionAndAnswer.split("\\|");

                for (int i = 0; i < questionAndAnswers.length; i++) {
                    if (questionAndAnswers[i].equals(sentence)) {
                        return i;
                    }
                }
            }
            // With no match the first timing slot is used.
            return 0;
        }

        /**
         * 初始化右边栏控件
         *
         * @param sentence 当前句子
         * @param exercise 当前题型对应的exercise对象
         * @param holder   条目控件对象
         */
        private void initRight(final String sentence, final Exercise exercise, ViewHolder holder) {
            // 若开始时间为空，则不显示PLAY
            if (TextUtil.isEmpty(exercise.getBeginTime())) {
                // Same visibility rule as the left side; setScoreAndPlayRecord may hide this again
                // until the answer has a recording.
                holder.iv_right_play.setVisibility(View.INVISIBLE);
            } else {
                holder.iv_right_play.setVisibility(View.VISIBLE);
            }
            // An answer row shows only the answer block, with the record icon reset for recycling.
            holder.ll_answer.setVisibility(View.VISIBLE);
            holder.ll_question.setVisibility(View.GONE);
            holder.iv_right_record.setImageResource(R.drawable.record_n);

            // 设置句子内容
            initContent("right", sentence, holder.tv_answer, exercise, false);

            // 播放按钮设置音频文件
            holder.iv_right_play.setMediaPath(getVoiceName(book, exercise));
            // The right reference player joins the manager so recording and next can pause it.
            mediaPlayerViewListManager.addMediaPlayerView(holder.iv_right_play);


            //获取句子在总句子中的索引，作为得到相应索引处时间戳的依据
            final int speechIndex = getSpeechIndex(sentence);

            // 点击播放按钮事件
            holder.iv_right_play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //强转View为MediaPlayerView
                    MediaPlayerView mediaPlayerView = (MediaPlayerView) v;
                    //播放按钮正在播放则暂停，否则播放
                    if (mediaPlayerView.isPlaying()) {
                        mediaPlayerView.pause();
                    } else {
                        //停止录音(若有)
                        if (recordingView != null) {
                            // Same rule as the left player: the active recording is stopped with
                            // its own sentence and side first.
                            stopRecord(recordingSentence, exerciseList.get(exerciseIndex), recordingLeftOrRight, recordingView, "left".equals(recordingLeftOrRight));
                        }
                        //播放录音,若开始时间为空则提示无音频
                        if (!exercise.getBeginTime().isEmpty()) {
                            // Same timing lookup as the left side, with speechIndex taken from the
                            // combined or answer-only list.
                            mediaPlayerViewListManager.play(mediaPlayerView,
                                    Integer.parseInt(exercise.getBeginTime().split("\\|")[speechIndex]),
                                    Integer.parseInt(exercise.getDuration().split("\\|")[speechIndex]));
                        } else {
                            Toast.show(getActivity(), "暂无口语声音");
                        }
                    }
                }
            });

            //根据播放状态刷新右边栏播放图标
            if (holder.iv_right_play.isPlaying()) {
                // Icon follows the player state, for the same recycling reason as the left side.
                holder.iv_right_play.setImageResource(R.mipmap.pause);
            } else {
                holder.iv_right_play.setImageResource(R.mipmap.play);
            }

            // 录音和停止录音时的单击事件
            holder.iv_right_record.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Right rows record with needScore false.
                    recordOnClick(v, sentence, exercise, "right", false);
                }
            });

            // 查询record表，若有数据则设置录音文件路径
            List<Record> records = DBManager.getInstance().getRecordDao().queryBuilder()
                    .where(RecordDao.Properties.ExerciseId.eq(exercise.getId())
                            , RecordDao.Properties.LeftOrRight.eq("right")
                            , RecordDao.Properties.Content.eq(sentence)).list();
            // Unlike the left side, the right playback button joins the manager only when a
            // recording exists.
            if (records != null && !records.isEmpty()) {
                Record record = records.get(0);
                String recordPath = getActivity().getFilesDir().getPath() + "/record/" + book.getBookId();
                String recordName = record.getId() + "." + ExercisePublicMethod.getMediaFilePostfix(recordPath, record.getId() + "");
                holder.iv_right_play_record.setMediaPath(recordPath + "/" + recordName);
                mediaPlayerViewListManager.addMediaPlayerView(holder.iv_right_play_record);
            }


            // Toggles the recording's playback; pause if playing, otherwise play it whole through
            // the manager.
            holder.iv_right_play_record.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //强转View为MediaPlayerView
                    MediaPlayerView mediaPlayerView = (MediaPlayerView) v;
                    //播放录音正在播放则暂停，否则播放
                    if (mediaPlayerView.isPlaying()) {
                        mediaPlayerView.pause();
                    } else {
                        mediaPlayerViewListManager.play(mediaPlayerView);
                    }
                }
            });

            // Decides which playback buttons and scores are visible for this answer row.
            setScoreAndPlayRecord("right", exercise, sentence, holder);
        }


        /**
         * 录音和停止录音时的单击事件
         *
         * @param v                 当前录音按钮
         * @param sentence          当前句子
         * @param exercise          当前题型对应的exercise对象
         * @param leftOrRight       当前句子是题目还是答案
         * @param needScore         true 为左侧，false为右侧
         */
        private void recordOnClick(final View v, final String sentence, final Exercise exercise, final String leftOrRight, boolean needScore) {
            // Only record buttons are wired to this handler, so the cast holds.
            final RecordImageView ivRecord = (RecordImageView) v;
            //若当前正在录音则停止，否则开始新录音
            if (ivRecord.isRecording()) {
                // A second click on the same button stops it and clears the shared recording
                // state.
                stopRecord(sentence, exercise, leftOrRight, ivRecord, needScore);
                recordingView = null;
            } else {
                //若有其它控件正在录音，则先停止其录音
                if (recordingView != null && recordingView.isRecording()) {
                    // Another button still recording is stopped first with its stored sentence and
                    // side; the exercise passed is the current one.
                    stopRecord(recordingSentence, exercise, recordingLeftOrRight, recordingView, "left".equals(recordingLeftOrRight));
                    recordingView = null;
                }

                //停止所有播放
                mediaPlayerViewListManager.allPause();
                // 开始录音
                startRecord(sentence, exercise, ivRecord, leftOrRight, needScore);
                // Remembers this recording, so a later play or record click can stop it.
                recordingView = ivRecord;
                recordingLeftOrRight = leftOrRight;
                recordingSentence = sentence;
            }
        }

        /**
         * 开始录音
         *
         * @param sentence          当前句子
         * @param exercise          当前题型对应的exercise对象
         * @param ivRecord          当前录音按钮
         * @param leftOrRight       当前句子是题目还是答案
         * @param needScore         true 为左侧，false为右侧
         */
        private void startRecord(final String sentence, final Exercise exercise, final RecordImageView ivRecord, final String leftOrRight, boolean needScore) {
            // 获取录音名
            String fileName = getRecordFileName(sentence, leftOrRight);

            // 开始录音
            ivRecord.startRecord(getActivity(), sentence, fileName, new RecordUtil.OnScoreListener() {
                // Runs when scoring reports back; the record is looked up again because
                // getRecordFileName may have just inserted it.
                @Override
                public void getScore(float score, String attributeTextJson, boolean success) {
                    List<Record> records = DBManager.getInstance().getRecordDao().queryBuilder()
                            .where(RecordDao.Properties.Content.eq(sentence)
                                    , RecordDao.Properties.LeftOrRight.eq(leftOrRight)
                                    , RecordDao.Properties.ExerciseId.eq(exercise.getId())).list();
                    Record record;
                    if (records != null && !records.isEmpty()) {
                        record = records.get(0);
                    } else {
                        record = new Record();
                        record.setExerciseId(exercise.getId());
                        record.setLeftOrRight(leftOrRight);
                        record.setContent(sentence);
                    }
                    if (success) {
                        // Keeps only the whole part of the score, e.g. 87.6 is stored as 87.
                        record.setScore((float) ((int) score));
                        record.setAttributeTextJson(attributeTextJson);
                    } else {
                        // An unsuccessful result on the right side stores 100; on the left the
                        // earlier score is left as it was.
                        if (leftOrRight.equals("right")) {
                            record.setScore(100f);
                        }
                    }
                    // Saves the result, then redraws through the list's current adapter so the
                    // score and playback buttons update.
                    DBManager.getInstance().getRecordDao().insertOrReplace(record);
                    MyAdapter myAdapter = (MyAdapter) lv_exercise.getAdapter();
                    myAdapter.notifyDataSetChanged();
                }
            }, book.getBookId(), needScore);
        }

        /**
         * 停止录音
         *
         * @param sentence          当前句子
         * @param exercise          当前题型对应的exercise对象
         * @param leftOrRight       当前句子是题目还是答案
         * @param ivRecord          当前录音按钮
         * @param needScore         true 为左侧，false为右侧
         */
        private void stopRecord(final String sentence, final Exercise exercise, final String leftOrRight, RecordImageView ivRecord, boolean needScore) {
            // Stopping hands over the same scoring callback as startRecord, with the same storage
            // rules.
            ivRecord.stopRecord(getActivity(), new RecordUtil.OnScoreListener() {
                @Override
                public void getScore(float score, String attributeTextJson, boolean success) {
                    List<Record> records = DBManager.getInstance().getRecordDao().queryBuilder()
                            .where(RecordDao.Properties.Content.eq(sentence)
                                    , RecordDao.Properties.LeftOrRight.eq(leftOrRight)
                                    , RecordDao.Properties.ExerciseId.eq(exercise.getId())).list();
                    Record record;
                    if (records != null && !records.isEmpty()) {
                        record = records.get(0);
                    } else {
                        record = new Record();
                        record.setExerciseId(exercise.getId());
                        record.setLeftOrRight(leftOrRight);
                        record.setContent(sentence);
                    }
                    if (success) {
                        // Score truncated to a whole number, as in startRecord.
                        record.setScore((float) ((int) score));
                        record.setAttributeTextJson(attributeTextJson);
                    } else if (leftOrRight.equals("right")) {
                        record.setScore(100f);
                    }
                    DBManager.getInstance().getRecordDao().insertOrReplace(record);
                    MyAdapter myAdapter = (MyAdapter) lv_exercise.getAdapter();
                    myAdapter.notifyDataSetChanged();
                }
            }, needScore);
            // Redraws right away so the record icon resets without waiting for the score callback.
            MyAdapter myAdapter = (MyAdapter) lv_exercise.getAdapter();
            myAdapter.notifyDataSetChanged();
        }


        /**
         * 初始化TextView，即给句子中红绿标记显示上样式
         *
         * @param leftOrRight "left" 为左侧，"right" 为右侧
         * @param sentence    当前句子
         * @param tv          句子TextView
         * @param exercise    当前题型对应的exercise对象
         * @param showRed     是否显示评分样式
         */
        private void initContent(String leftOrRight, String sentence, AttributeTextView tv, Exercise exercise, boolean showRed) {
            // 查询record表，有数据就设置对应样式，无则左侧显示句子，右侧显示答案提示
            List<Record> records = DBManager.getInstance().getRecordDao().queryBuilder()
                    .where(RecordDao.Properties.LeftOrRight.eq(leftOrRight)
                            , RecordDao.Properties.Content.eq(sentence)
                            , RecordDao.Properties.ExerciseId.eq(exercise.getId())).list();
            // With a record, left rows that have stored attribute JSON show the marked-up
            // sentence; anything else shows plain text, with "略" for an empty sentence.
            if (records != null && !records.isEmpty()) {
                if (showRed && records.get(0).getAttributeTextJson() != null) {// true为左侧
                    tv.setAttributeText(records.get(0).getAttributeTextJson(), sentence);
                } else {
                    tv.setText(sentence.isEmpty()?"略":sentence);
                }
            } else {
                if (leftOrRight.equals("left")) {
                    // Unrecorded question rows show the trimmed sentence.
                    tv.setText(sentence.trim() );
                } else {
                    // Unrecorded answer rows show the answer placeholder string instead of the
                    // sentence.
                    tv.setText(R.string.answer);
                }
            }
        }

        /**
         * 设置分数和PLAY按钮是否可见
         *
         * @param leftOrRight "left" 为左侧，"right" 为右侧
         * @param exercise    当前题型对应的exercise对象
         * @param sentence    当前句子
         * @param holder      条目控件对象
         */
        private void setScoreAndPlayRecord(String leftOrRight, Exercise exercise, String sentence, ViewHolder holder) {
            // Visibility of scores and playback buttons depends only on whether a record exists
            // for this exercise, side and sentence.
            List<Record> records = DBManager.getInstance().getRecordDao().queryBuilder()
                    .where(RecordDao.Properties.LeftOrRight.eq(leftOrRight)
                            , RecordDao.Properties.Content.eq(sentence)
                            , RecordDao.Properties.ExerciseId.eq(exercise.getId())).list();
            if (records != null && !records.isEmpty()) {
                // The reference player on an answer row is visible only once a recording exists
                // and timings are present; the branch below hides it otherwise.
                if (leftOrRight.equals("right") && !TextUtil.isEmpty(exercise.getBeginTime())) {
                    holder.iv_right_play.setVisibility(View.VISIBLE);
                }

                // A null score counts as 0, and the float is truncated, e.g. 92.0 shows "92分".
                int score = (int) (records.get(0).getScore() == null ? 0.0f : records.get(0).getScore());
                if (leftOrRight.equals("left")) {
                    // A score of 0 hides the label, though its text is still set.
                    if (score == 0) {
                        holder.tv_left_score.setVisibility(View.GONE);
                    } else {
                        holder.tv_left_score.setVisibility(View.VISIBLE);
                    }
                    holder.tv_left_score.setText(score + "分");
                    // Question rows show their own playback button and hide the answer-side one
                    // from a recycled layout.
                    holder.iv_left_play_record.setVisibility(View.VISIBLE);
                    holder.iv_right_play_record.setVisibility(View.INVISIBLE);
                } else if (leftOrRight.equals("right")) {
                    // Answer rows show their own playback button and hide the question-side one.
                    holder.iv_left_play_record.setVisibility(View.INVISIBLE);
                    holder.iv_right_play_record.setVisibility(View.VISIBLE);
                }
            } else {
                // With no record, both playback buttons and both score labels are hidden.
                holder.iv_left_play_record.setVisibility(View.INVISIBLE);
                holder.iv_right_play_record.setVisibility(View.INVISIBLE);
                holder.tv_left_score.setVisibility(View.GONE);
                holder.tv_right_score.setVisibility(View.GONE);
                if (leftOrRight.equals("right")) {
                    // Unrecorded answer rows also hide the reference player that initRight may
                    // have shown.
                    holder.iv_right_play.setVisibility(View.INVISIBLE);
                }
            }
        }

        // 用来存放子布局控件对象的对象
        class ViewHolder {
            /**
             * Child views of one row, filled once when the row is inflated and reused on
             * recycling.
             */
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


    // 释放资源
    @Override
    void releaseAllMediaPlayer() {
        // Releases every player the manager has collected across the rows.
        mediaPlayerViewListManager.release();
    }
}
