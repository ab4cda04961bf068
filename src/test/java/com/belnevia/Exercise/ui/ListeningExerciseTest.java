/*
 * Runs the four listening question kinds against the installed trial of book 1001, with each test
 * opening ExerciseActivity through an exerciseId, a groupKindId and the book id. Time moves only
 * by hand: idle advances the main looper's clock, and the 800 ms steps let the automatic advance
 * after a right answer fire. Results are checked in three ways: drawable resource ids through
 * background and star, texts in the activity and its VictoryDialog, and database rows read through
 * a fresh DAO session so values the activity just wrote are seen rather than cached entities.
 */
package com.belnevia.Exercise.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevia.Exercise.R;
import com.belnevia.Exercise.TestSupport;
import com.belnevia.Exercise.dao.DBManager;
import com.belnevia.Exercise.model.Exercise;
import com.belnevia.Exercise.model.ExerciseDao;
import com.belnevia.Exercise.model.ExerciseGroupDao;
import com.belnevia.Exercise.model.WrongNote;
import com.belnevia.Exercise.ui.dialog.VictoryDialog;
import com.belnevia.Exercise.widget.ComboBlankView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The listening exercises of unit 1 (groups 15-18) in ExerciseActivity, opened as SecondMenuActivity opens them. */
@RunWith(RobolectricTestRunner.class)
public class ListeningExerciseTest {
    /**
     * Kept so that tests can drive the activity to destroy in the middle of a question.
     */
    private ActivityController<ExerciseActivity> controller;
    private ExerciseActivity activity;

    @Before
    public void setUp() {
        // false installs the trial zip for every test.
        TestSupport.installSampleBook(RuntimeEnvironment.getApplication(), false);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every audio source reports a 60000 ms duration and no preparation delay, so
                // playback can start on the stub files.
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
    }

    private void open(int exerciseId, int kind) {
        Intent intent = new Intent().putExtra("exerciseId", exerciseId).putExtra("groupKindId", kind).putExtra("bookId", "1001");
        controller = Robolectric.buildActivity(ExerciseActivity.class, intent).setup();
        activity = controller.get();
        // idle(0) runs what setup posted without moving the clock forward.
        idle(0);
    }

    static void idle(int ms) {
        // Advances the looper clock by ms and runs everything due by then; 0 runs only what is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View row(int listId, int index) {
        return ((ViewGroup) activity.findViewById(listId)).getChildAt(index);
    }

    private View choice(int listId, int index) {
        return row(listId, index).findViewById(R.id.tv_choise);
    }

    static int background(View view) {
        // The resource id the drawable was loaded from, which is compared against R.mipmap ids.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    static int star(Dialog dialog) {
        return shadowOf(((ImageView) dialog.findViewById(R.id.iv_star)).getDrawable()).getCreatedFromResId();
    }

    /** The database, read afresh. */
    private static DBManager db() {
        // Clearing the session drops cached entities, so the queries that follow reload rows from
        // the database.
        DBManager.getInstance().clearDaoSession();
        return DBManager.getInstance();
    }

    /**
     * unique() expects exactly one group row per exerciseId; a missing row makes getScore throw.
     */
    private static Integer score(int exerciseId) {
        return db().getExerciseGroupDao().queryBuilder()
                .where(ExerciseGroupDao.Properties.ExerciseId.eq(exerciseId)).unique().getScore();
    }

    private static Exercise exercise(int group, int index) {
        return db().getExerciseDao().queryBuilder().where(ExerciseDao.Properties.ExerciseGroupId.eq(group),
                ExerciseDao.Properties.ExerciseIndex.eq(index)).unique();
    }

    private static WrongNote note(int group, int index) {
        // Notes are keyed by the exercise's id, and the result is null when no note was written.
        return DBManager.getInstance().getWrongNoteDao().load(exercise(group, index).getId());
    }

    @Test
    public void chooseSingleAndMultipleWithMarksWrongCountAutoNextVictoryAndReplay() {
        Exercise single = exercise(15, 1), multi = exercise(15, 3);
        // The padded answers stored here are still marked correct later, so the comparison ignores
        // the spaces and the " | " separator.
        single.setAnswer(" B "); // answers stored with spaces
        multi.setAnswer("A | C");
        // Both rows are written in one transaction before the activity opens and reads them.
        db().getExerciseDao().updateInTx(single, multi);
        open(15, 5);
        assertEquals("1 / 3", text(R.id.tv_progress));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_submit).getVisibility());
        // Besides the error mark on the tapped row, the right row (index 1, B) is shown as
        // correct.
        choice(R.id.lv_single_choise, 0).performClick(); // answer B: "pen" is wrong
        assertEquals(R.mipmap.choise_error, background(choice(R.id.lv_single_choise, 0)));
        assertEquals(R.mipmap.choise_correct, background(choice(R.id.lv_single_choise, 1)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_wrong_count).getVisibility());
        assertEquals("1", text(R.id.tv_wrong_count));
        // The note stores the question's choices joined by newlines.
        assertEquals("pen\nbook\nruler", note(15, 1).getContent());
        idle(800);
        assertEquals("1 / 3", text(R.id.tv_progress)); // no auto next after a wrong answer
        activity.findViewById(R.id.tv_next).performClick();

        assertEquals("What is it?", text(R.id.tv_topic)); // answer "ruler", given as a word
        choice(R.id.lv_single_choise, 2).performClick();
        assertEquals(R.mipmap.choise_correct, background(choice(R.id.lv_single_choise, 2)));
        idle(800);

        assertEquals("3 / 3", text(R.id.tv_progress)); // answer A|C
        // Submitting with nothing selected counts as a wrong answer and writes a note.
        activity.findViewById(R.id.tv_submit).performClick(); // nothing chosen: wrong
        assertEquals("2", text(R.id.tv_wrong_count));
        assertNotNull(note(15, 3));
        activity.findViewById(R.id.tv_next).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof VictoryDialog);
        // One right answer out of three gives a score of 33 and the one-star image; three out of
        // three later gives 100 and star_33.
        assertEquals("1题", ((TextView) dialog.findViewById(R.id.tv_correct)).getText().toString());
        assertEquals(R.mipmap.star_11, star(dialog));
        assertEquals(Integer.valueOf(33), score(15));

        // Replay dismisses the dialog and restarts at question 1.
        dialog.findViewById(R.id.tv_replay).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        assertEquals("1 / 3", text(R.id.tv_progress));
        assertEquals(1f, exercise(15, 3).getCompleted(), 0); // the replaced fragment saved its progress
        choice(R.id.lv_single_choise, 1).performClick();
        idle(800);
        choice(R.id.lv_single_choise, 2).performClick();
        idle(800);
        // A then C are selected for the multiple-choice answer A|C, and submit checks them
        // together.
        choice(R.id.lv_single_choise, 0).performClick();
        choice(R.id.lv_single_choise, 2).performClick();
        activity.findViewById(R.id.tv_submit).performClick();
        idle(800);
        assertEquals(R.mipmap.star_33, star(ShadowDialog.getLatestDialog()));
        assertEquals(Integer.valueOf(100), score(15));
    }

    @Test
    public void judgeTrueFalseAndCorrectionThenBack() {
        open(16, 6);
        // The first statement is true, so tapping true is marked correct.
        activity.findViewById(R.id.tv_choise_true).performClick(); // "T"
        assertEquals(R.mipmap.choise_correct, background(activity.findViewById(R.id.tv_choise_true)));
        idle(800);
        // The second statement is false: tapping true marks it wrong and marks false as the right
        // one.
        activity.findViewById(R.id.tv_choise_true).performClick(); // "F": wrong
        assertEquals(R.mipmap.choise_error, background(activity.findViewById(R.id.tv_choise_true)));
        assertEquals(R.mipmap.choise_correct, background(activity.findViewById(R.id.tv_choise_false)));
        assertEquals("1", text(R.id.tv_wrong_count));
        activity.findViewById(R.id.tv_next).performClick();
        // On a correction question, tapping false reveals the corrected sentence in tv_correct.
        activity.findViewById(R.id.tv_choise_false).performClick(); // a correction is false
        assertEquals("It is a pen.", text(R.id.tv_correct));
        idle(800);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Two right out of three gives 66.
        assertEquals(Integer.valueOf(66), score(16));
        // Back in the dialog finishes the activity.
        dialog.findViewById(R.id.tv_back).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Calls a method on the object the web view registered as "jsInterface", the way the page
     * script would, by reflection on the first public method with that name; it throws
     * NoSuchMethodException if there is none.
     */
    private Object page(String method, Object... args) throws Exception {
        Object js = shadowOf((ComboBlankView) activity.findViewById(R.id.cbv)).getJavascriptInterface("jsInterface");
        for (Method m : js.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                // Lets the call go through even when the interface's class is not public.
                m.setAccessible(true);
                return m.invoke(js, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private String lastScript() {
        // The last javascript: URL the activity asked the page to run.
        return shadowOf((ComboBlankView) activity.findViewById(R.id.cbv)).getLastLoadedUrl();
    }

    @Test
    public void listenAndWriteThroughThePageInterface() throws Exception {
        open(17, 7);
        assertEquals("I like my _ and my _ .", page("getTopic"));
        assertEquals("pen|book", page("getCorrectAnswer"));
        // Submitting in the activity only asks the page to move to its next blank.
        activity.findViewById(R.id.tv_submit).performClick();
        assertEquals("javascript:set_next()", lastScript());
        // The page's own submit is what makes the activity ask it for the result.
        page("submit"); // the page at its last blank
        idle(0);
        assertEquals("javascript:get_result()", lastScript());
        page("onResult", true, 2);
        idle(800);

        assertEquals("2 / 2", text(R.id.tv_progress));
        // Exercise 2 has no topic, so one "_ " is built per answer: two answers give "_ _ ".
        assertEquals("_ _ ", page("getTopic")); // no topic: a blank per answer
        page("onResult", false, 1);
        assertEquals("1", text(R.id.tv_wrong_count));
        assertNotNull(note(17, 2));
        activity.findViewById(R.id.tv_next).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("3题", ((TextView) dialog.findViewById(R.id.tv_correct)).getText().toString());
        assertEquals(R.mipmap.star_22, star(dialog));
        assertEquals(Integer.valueOf(75), score(17));

        dialog.findViewById(R.id.tv_replay).performClick(); // right, then leave before the auto next
        idle(0);
        page("onResult", true, 2);
        // The activity is destroyed before the automatic advance fires; idle(800) then runs that
        // pending step, and the test fails only if it throws.
        controller.pause().stop().destroy();
        idle(800);
    }

    @Test
    public void numberInHeardOrderAndProgressSavedOnLeave() {
        open(18, 8); // answer 2|3|1: the third item is heard first
        // Rows are numbered in tap order, and tapping a numbered row again removes its number.
        row(R.id.ll_choise, 2).performClick();
        row(R.id.ll_choise, 0).performClick();
        row(R.id.ll_choise, 0).performClick(); // a second tap takes the number back
        assertEquals(View.GONE, row(R.id.ll_choise, 0).findViewById(R.id.tv_sequence).getVisibility());
        assertEquals("1", ((TextView) row(R.id.ll_choise, 2).findViewById(R.id.tv_sequence)).getText().toString());
        // The tap order is now rows 2, 0, 1, so rows 0, 1 and 2 hold 2, 3 and 1, which matches
        // 2|3|1.
        row(R.id.ll_choise, 0).performClick();
        row(R.id.ll_choise, 1).performClick();
        // A right sequence leaves the rows on the neutral background.
        assertEquals(R.mipmap.choise_bg, background(choice(R.id.ll_choise, 1)));
        idle(800);

        assertEquals("2 / 2", text(R.id.tv_progress)); // answer 3|1|2
        // Tapping in row order gives 1|2|3 against 3|1|2, so the sequence is wrong and row 0 gets
        // the error mark.
        for (int i = 0; i < 3; i++) {
            row(R.id.ll_choise, i).performClick();
        }
        assertEquals(R.mipmap.choise_error, background(choice(R.id.ll_choise, 0)));
        assertEquals("1", text(R.id.tv_wrong_count));
        assertNotNull(note(18, 2));
        // The first exercise was answered right, so it has no note.
        assertNull(note(18, 1));
        // Leaving the screen part way through still saves exercise 2 as completed.
        controller.pause().stop().destroy();
        assertEquals(1f, exercise(18, 2).getCompleted(), 0);
    }
}
