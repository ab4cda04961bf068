/*
 * Robolectric tests of book 1001's wrong-answer notebook: they store wrong notes for chosen
 * exercises of the sample book straight into the database, open the notebook from the units
 * screen, and check the grouped list, swipe-to-delete, redoing a note, and the random test over
 * the notes left. Each screen is started from the Intent taken from the shadow of the screen
 * before it, so the tests run through the same path the app takes. text() and swipeLeft() read and
 * drive the notebook's ListView. The second test repeats a random run until a known order comes
 * up, then checks that a right answer does not restart that order.
 */
package com.belnevia.Exercise.ui;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belnevia.Exercise.R;
import com.belnevia.Exercise.TestSupport;
import com.belnevia.Exercise.dao.DBManager;
import com.belnevia.Exercise.model.Exercise;
import com.belnevia.Exercise.model.ExerciseDao;
import com.belnevia.Exercise.model.WrongNote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wrong-answer notebook of book 1001, opened from the title bar of the units screen. */
@RunWith(RobolectricTestRunner.class)
public class WrongNoteBookTest {
    /**
     * Set by the first test once the notebook screen is up; text() reads through it, so it works
     * only after that point.
     */
    private ListView list;

    /**
     * Stores a wrong note under book 1001 for the one exercise with that group id and index. When
     * the question is empty, the content is the choices with each "|" turned into a line break, so
     * "pen|book|ruler" shows as the three lines checked below. Returns the exercise id, which
     * later checks match against the intent extra and pass to load().
     */
    private static String note(int group, int index) {
        Exercise exercise = DBManager.getInstance().getExerciseDao().queryBuilder().where(
                ExerciseDao.Properties.ExerciseGroupId.eq(group), ExerciseDao.Properties.ExerciseIndex.eq(index)).unique();
        WrongNote note = new WrongNote();
        note.setBookId("1001");
        note.setExercise(exercise);
        note.setContent(exercise.getQuestion().isEmpty() ? exercise.getChoise().replaceAll("\\|", "\n") : exercise.getQuestion());
        DBManager.getInstance().getWrongNoteDao().insert(note);
        return exercise.getId();
    }

    private String text(int position) {
        // Passing no view to reuse gives a freshly built row, so what it shows depends only on the
        // position.
        View row = list.getAdapter().getView(position, null, list);
        TextView group = (TextView) row.findViewById(R.id.tv_group);
        // A row is a group header when tv_group is visible and a note otherwise; the text of
        // whichever is shown is returned.
        return (group.getVisibility() == View.VISIBLE ? group : (TextView) row.findViewById(R.id.tv_content)).getText().toString();
    }

    private static void swipeLeft(View list, View row) {
        // Both touches are at the row's vertical middle. DOWN is 20 px from the right edge and UP
        // is 20 px from the left edge 100 ms later, with no MOVE between them, so the whole width
        // less 40 px counts as one leftward stroke.
        float y = (row.getTop() + row.getBottom()) / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, list.getWidth() - 20, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 20, y, 0));
    }

    @Test
    public void notesGroupedSwipeDeleteRedoAndRandomTest() {
        TestSupport.installSampleBook(RuntimeEnvironment.getApplication(), false);
        String choose = note(15, 1);
        note(16, 2);
        note(18, 1);
        FirstMenuActivity units = Robolectric.buildActivity(FirstMenuActivity.class,
                new Intent().putExtra("bookId", "1001")).setup().get();
        units.findViewById(R.id.tv_title_note).performClick();
        NoteActivity notes = Robolectric.buildActivity(NoteActivity.class, shadowOf(units).getNextStartedActivity()).setup().get();
        ListeningExerciseTest.idle(0);
        list = (ListView) notes.findViewById(R.id.lv_wrong_note);
        // The header of each note's exercise group comes before that note, so three notes give six
        // rows.
        String[] rows = {"1.Listen and choose", "pen\nbook\nruler", "2.Listen and judge", "I have two books.",
                "4.Listen and number", "Touch the pen.\nShow me the book.\nPoint to the ruler."};
        assertEquals(rows.length, list.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], text(i));
        }

        // Swipe the judge note left and tap its delete button.
        swipeLeft(list, list.getChildAt(3));
        ListeningExerciseTest.idle(0);
        ArrayList<View> buttons = new ArrayList<>();
        list.findViewsWithText(buttons, notes.getString(R.string.delete), View.FIND_VIEWS_WITH_TEXT);
        // Only the swiped row shows its delete button, so exactly one match is expected.
        assertEquals(1, buttons.size());
        buttons.get(0).performClick();
        ListeningExerciseTest.idle(0);
        assertEquals(2, DBManager.getInstance().getWrongNoteDao().count());
        // Row 2 was the judge header. With its only note deleted, the header went as well and the
        // numbering header moved up to row 2.
        assertEquals("4.Listen and number", text(2));

        // Tap the choose note: redoing it right removes it.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent intent = shadowOf(notes).getNextStartedActivity();
        // The choose note is the one tapped, so its exercise id has to travel in the intent.
        assertEquals(choose, intent.getStringExtra("exerciseId"));
        WrongExerciseActivity redo = Robolectric.buildActivity(WrongExerciseActivity.class, intent).setup().get();
        ListeningExerciseTest.idle(0);
        ((ViewGroup) redo.findViewById(R.id.lv_single_choise)).getChildAt(1).findViewById(R.id.tv_choise).performClick();
        // Choice 1 is the right answer for this exercise. load() looks the note up by the exercise
        // id, and null shows that the note was removed.
        assertNull(DBManager.getInstance().getWrongNoteDao().load(choose));

        // The random test goes over the notes left: the numbering one, answered wrong, stays.
        notes.findViewById(R.id.tv_random_test).performClick();
        intent = shadowOf(notes).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("isRandom", false));
        redo = Robolectric.buildActivity(WrongExerciseActivity.class, intent).setup().get();
        ListeningExerciseTest.idle(0);
        ViewGroup items = (ViewGroup) redo.findViewById(R.id.ll_choise);
        // Tapping the three numbering items in the order 0, 1, 2 answers wrong, so the note count
        // stays at 1.
        for (int i = 0; i < 3; i++) {
            items.getChildAt(i).performClick();
        }
        assertEquals(1, DBManager.getInstance().getWrongNoteDao().count());
        redo.findViewById(R.id.tv_next).performClick();
        // The numbering note is the only one left, so pressing next after it finishes the screen.
        assertTrue(redo.isFinishing());
    }

    private static TextView choice(WrongExerciseActivity redo, int index) {
        // Idles first, then returns the text view of the given choice row of the question now on
        // screen.
        ListeningExerciseTest.idle(0);
        return (TextView) ((ViewGroup) redo.findViewById(R.id.lv_single_choise)).getChildAt(index).findViewById(R.id.tv_choise);
    }

    @Test
    public void randomTestKeepsItsShuffledOrderAfterARightAnswer() {
        TestSupport.installSampleBook(RuntimeEnvironment.getApplication(), false);
        note(15, 1);
        note(25, 1);
        String last = note(45, 1);
        Intent intent = new Intent().putExtra("isRandom", true).putExtra("bookId", "1001");
        WrongExerciseActivity redo;
        List<WrongNote> order;
        do { // the shuffle that puts the last stored note first
            redo = Robolectric.buildActivity(WrongExerciseActivity.class, intent).setup().get();
            // The list is copied so that the order stays as it was here, whatever later happens to
            // the book's own list.
            order = new ArrayList<>(DBManager.getInstance().getBookDao().load("1001").getWrongNoteList());
        } while (!order.get(0).getExerciseId().equals(last));
        choice(redo, 0).performClick(); // wrong: the note stays
        redo.findViewById(R.id.tv_next).performClick();
        choice(redo, 1).performClick(); // right: the note goes and the test goes on in its own order
        ListeningExerciseTest.idle(1000);
        // Say the order is [45-1, X, Y]. 45-1 is answered wrong and stays, X is answered right and
        // goes, and after the idle Y must be shown: its first "|"-separated choice has to be the
        // text of choice 0.
        assertEquals(order.get(2).getExercise().getChoise().split("\\|")[0], choice(redo, 0).getText().toString());
    }
}
