/*
 * Provides the shared behaviour for exercise screens whose host activity's intent carries
 * "exerciseId" and "bookId". When the activity is created, it reads the group's exercises and uses
 * the first one's kind id to show a one-time guide image through GuideActivity, with a
 * shared-preferences flag marking it as seen. Subclasses count right and wrong answers, update the
 * activity's progress bar and wrong-count header, and copy missed exercises into the wrong-note
 * table. At the end they show a victory dialog that keeps only the best score on the matching
 * ExerciseGroup row. On destroy, media players are released first, then the superclass runs, then
 * progress is saved.
 */
package com.belnevia.Exercise.ui.exerciseFragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnevia.Exercise.R;
import com.belnevia.Exercise.Utils.SharePreferencesUtil;
import com.belnevia.Exercise.dao.DBManager;
import com.belnevia.Exercise.model.Book;
import com.belnevia.Exercise.model.Exercise;
import com.belnevia.Exercise.model.ExerciseDao;
import com.belnevia.Exercise.model.ExerciseGroup;
import com.belnevia.Exercise.model.ExerciseGroupDao;
import com.belnevia.Exercise.model.WrongNote;
import com.belnevia.Exercise.ui.BaseActivity;
import com.belnevia.Exercise.ui.ExerciseActivity;
import com.belnevia.Exercise.ui.GuideActivity;
import com.belnevia.Exercise.ui.dialog.VictoryDialog;
import com.belnevia.Exercise.ui.dialog.VictoryForSpeakDialog;

import java.util.List;

/**
 * Views such as the progress bar and wrong-count header belong to the host activity, not the
 * fragment, so they are found through getActivity() and cached in fields on first use.
 */
public abstract class BaseExerciseFragment extends Fragment {
    private ProgressBar progressBar;
    private TextView tv_progress;
    private RelativeLayout rl_wrong_count;//错误记数view
    private TextView tv_wrong_count;

    /**
     * Used as the Handler.postDelayed delay, so it is 750 milliseconds before a correct answer
     * auto-advances.
     */
    protected static final int nextExerciseDelay = 750;//下一题自动延时
    /**
     * Both counters grow for the whole life of the fragment and feed the score, correct / (correct
     * + wrong).
     */
    protected int correctCount;//正确记数
    protected int wrongCount;//错误记数

    public BaseExerciseFragment() {
    }

    /**
     * Called by subclasses when the next control is clicked or auto-clicked.
     */
    protected abstract void toNext(View view);

    /**
     * Run from onDestroy after super.onDestroy, so it must only touch data the fragment still
     * holds.
     */
    protected abstract void saveProgress();

    /**
     * Run from onDestroy before anything else, so players stop before the fragment is torn down.
     */
    abstract void releaseAllMediaPlayer();

    /**
     * index is the one-based position shown to the user; for example, index 3 and size 10 give a
     * bar at 3 of 10 and the text "3 / 10". Both views are looked up together the first time,
     * keyed on progressBar being null.
     */
    void setProgressBar(int index, int size) {
        if (progressBar == null) {
            progressBar = (ProgressBar) getActivity().findViewById(R.id.progress);
            tv_progress = ((TextView) getActivity().findViewById(R.id.tv_progress));
        }
        progressBar.setMax(size);
        progressBar.setProgress(index);
        tv_progress.setText(index + " / " + size);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Running the check here launches the guide on top of the exercise the first time it
        // opens.
        checkIsFirst();
    }

    /**
     * 检查是否第一次进入某个练习，若是则显示帮助页面
     */
    private void checkIsFirst() {
        // A missing extra reads as 0 (or a null bookId), and the guide check is then skipped
        // entirely.
        int exerciseGroupId = getActivity().getIntent().getIntExtra("exerciseId", 0);
        String bookId = getActivity().getIntent().getStringExtra("bookId");
        if (exerciseGroupId != 0 && bookId != null) {
            List<Exercise> exerciseList = DBManager.getInstance().getExerciseDao().queryBuilder()
                    .where(ExerciseDao.Properties.ExerciseGroupId.eq(exerciseGroupId))
                    .where(ExerciseDao.Properties.BookId.eq(bookId))
                    .list();
            // Only the first exercise's kind decides the guide; kinds 1 to 3 share the speaking
            // guide, and kinds other than 1, 2, 3, 5, 7 and 8 show nothing.
            switch (exerciseList.get(0).getKindId()) {
                case 1:
                case 2:
                case 3:
                    // A missing flag reads as false, so the guide appears once and the flag is
                    // then set true; later visits skip it.
                    if (!(boolean) SharePreferencesUtil.get(getActivity(), "speaking_help_show", false)) {
                        showGuideView(R.mipmap.speaking_help);
                        SharePreferencesUtil.put(getActivity(), "speaking_help_show", true);
                    }
                    break;
                case 5:
                    if (!(boolean) SharePreferencesUtil.get(getActivity(), "listening_help", false)) {
                        showGuideView(R.mipmap.listening_help);
                        SharePreferencesUtil.put(getActivity(), "listening_help", true);
                    }
                    break;
                case 7:
                    if (!(boolean) SharePreferencesUtil.get(getActivity(), "completion_help", false)) {
                        showGuideView(R.mipmap.completion_help);
                        SharePreferencesUtil.put(getActivity(), "completion_help", true);
                    }
                    break;
                case 8:
                    if (!(boolean) SharePreferencesUtil.get(getActivity(), "order_help", false)) {
                        showGuideView(R.mipmap.order_help);
                        SharePreferencesUtil.put(getActivity(), "order_help", true);
                    }
                    break;
            }
        }
    }

    private void showGuideView(int resId) {
        Intent intent = new Intent(getActivity(), GuideActivity.class);
        intent.putExtra("resId", resId);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        releaseAllMediaPlayer();
        super.onDestroy();
        saveProgress();
    }

    /**
     * 保存该卷当前练习的成绩（正确率）
     */
    private void saveScore(Book book) {
        // With no answers there is nothing to score, and this also keeps the division below from
        // running with a zero total.
        if (correctCount == 0 && wrongCount == 0) {
            return;//未做
        }
        // Float division, then truncation: 7 correct and 2 wrong give 7 / 9 * 100 = 77.7, stored
        // as 77.
        int score = (int) (correctCount / (float) (correctCount + wrongCount) * 100);
        // The default here is -1, unlike the 0 used in checkIsFirst, so a missing extra ends the
        // save.
        int exerciseId = getActivity().getIntent().getIntExtra("exerciseId", -1);
        if (exerciseId == -1) {
            return;
        }
        List<ExerciseGroup> exerciseGroupList = DBManager.getInstance().getExerciseGroupDao().queryBuilder()
                .where(ExerciseGroupDao.Properties.ExerciseId.eq(exerciseId))
                .where(ExerciseGroupDao.Properties.BookId.eq(book.getBookId()))
                .list();
        // A null score means the group was never scored; otherwise the stored score is only ever
        // raised, never lowered.
        if (exerciseGroupList.get(0).getScore() == null || exerciseGroupList.get(0).getScore() < score) {
            exerciseGroupList.get(0).setScore(score);
            DBManager.getInstance().getExerciseGroupDao().update(exerciseGroupList.get(0));
        }
    }

    /**
     * 获取当前卷对象
     */
    Book loadBook(String bookId) {
        // Loads the book by its primary key; greenDAO returns null when no row matches.
        return DBManager.getInstance().getBookDao().load(bookId);
    }

    /**
     * 保存到我的提优
     */
    protected void saveToWrongNote(Book book, Exercise exercise) {
        // An existing note is found by the exercise's id, and insertOrReplace below writes it
        // back, so a repeated miss updates that note.
        WrongNote wrongNote = DBManager.getInstance().getWrongNoteDao().load(exercise.getId());
        if (wrongNote == null) {
            wrongNote = new WrongNote();
        }
        wrongNote.setBookId(book.getBookId());
        wrongNote.setExercise(exercise);
        String description = null;
        // Question text is preferred; otherwise choices separated by "|" become one choice per
        // line, so "A|B|C" becomes three lines. If both are absent the content stays null.
        if (exercise.getQuestion() != null && !exercise.getQuestion().isEmpty()) {
            description = exercise.getQuestion();
        } else if (exercise.getChoise() != null) {
            description = exercise.getChoise().replaceAll("\\|", "\n");
        }
        wrongNote.setContent(description);
        DBManager.getInstance().getWrongNoteDao().insertOrReplace(wrongNote);
    }

    /**
     * 获取音频文件到名字
     */
    protected String getVoiceName(Book book, Exercise exercise) {
        // Any exception, including a host that is not a BaseActivity, yields an empty name instead
        // of propagating.
        try {
            return ((BaseActivity) getActivity()).getVoiceName(book, exercise);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 显示练习完毕显示弹窗（选择没有发音的练习显示）
     */
    protected void showVictoryDialog(Book book) {
        // replay reloads the exercise only when the host is an ExerciseActivity, and otherwise
        // leaves the dialog open; back closes it and navigates back only while the fragment is
        // still attached.
        new VictoryDialog(getActivity(), correctCount, wrongCount, getActivity()) {
            @Override
            public void replay() {
                Activity activity = BaseExerciseFragment.this.getActivity();
                if (activity instanceof ExerciseActivity) {
                    ((ExerciseActivity) activity).setExercise();
                    cancel();
                }
            }

            @Override
            public void back() {
                cancel();
                if (BaseExerciseFragment.this.getActivity() != null) {
                    BaseExerciseFragment.this.getActivity().onBackPressed();
                }
            }
        }.show();

        // show() does not wait for the user, so the score is stored as soon as the dialog appears,
        // whichever button is later pressed.
        saveScore(book);
    }

    /**
     * Both views are optional; if the host layout lacks either one, the method returns silently
     * and the header stays as it was.
     */
    protected void invalidateWrongCountTitle() {
        if (rl_wrong_count == null) {
            rl_wrong_count = ((RelativeLayout) getActivity().findViewById(R.id.rl_wrong_count));
        }
        if (rl_wrong_count == null) {
            return;
        }
        if (tv_wrong_count == null) {
            tv_wrong_count = (TextView) getActivity().findViewById(R.id.tv_wrong_count);
        }
        if (tv_wrong_count == null) {
            return;
        }
        // Concatenating with "" passes a string; passing the int to setText would make it be read
        // as a resource id.
        tv_wrong_count.setText(wrongCount + "");
        rl_wrong_count.setVisibility(View.VISIBLE);
    }

    protected void invisibleWrongCountTitle() {
        if (rl_wrong_count == null) {
            rl_wrong_count = ((RelativeLayout) getActivity().findViewById(R.id.rl_wrong_count));
        }
        rl_wrong_count.setVisibility(View.GONE);
    }

    /**
     * 显示练习完毕显示弹窗（口语题显示）
     */
    protected void showSpeakVictoryDialog(final int exerciseGroupId, final String bookId) {
        // The speaking dialog computes its own score and hands it to saveScore(int), which keeps
        // the same highest-score-only rule for this book and group.
        new VictoryForSpeakDialog(getActivity(), bookId, exerciseGroupId, getActivity()) {
            @Override
            protected void saveScore(int score) {
                List<ExerciseGroup> exerciseGroupList = DBManager.getInstance().getExerciseGroupDao().queryBuilder()
                        .where(ExerciseGroupDao.Properties.BookId.eq(bookId))
                        .where(ExerciseGroupDao.Properties.ExerciseId.eq(exerciseGroupId))
                        .list();
                if (exerciseGroupList.get(0).getScore() == null || exerciseGroupList.get(0).getScore() < score) {
                    exerciseGroupList.get(0).setScore(score);
                    DBManager.getInstance().getExerciseGroupDao().update(exerciseGroupList.get(0));
                }
            }

            @Override
            public void replay() {
                Activity activity = BaseExerciseFragment.this.getActivity();
                if (activity instanceof ExerciseActivity) {
                    ((ExerciseActivity) activity).setExercise();
                    cancel();
                }
            }

            @Override
            public void back() {
                cancel();
                BaseExerciseFragment.this.getActivity().onBackPressed();
            }
        }.show();
    }

    /**
     * Lets a host take over the next action; when it is set, the fragment releases its players and
     * delegates instead of advancing itself.
     */
    public interface DoNext {
        void doNext(View view);
    }

    /**
     * Notified when the current answer is correct, before the fragment updates its own state.
     */
    public interface DoCorrect {
        void doCorrect();
    }
}
