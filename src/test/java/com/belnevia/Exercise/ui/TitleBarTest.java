/*
 * Robolectric tests for the title bar and back-press behaviour. The first test opens
 * `FirstMenuActivity` for the sample book: the title shows the book's grade, the note button
 * starts `NoteActivity` with the book id, `getVoiceName` resolves a listening exercise's audio to
 * an existing file, and the back button finishes the screen. The second test presses back on
 * `MainActivity` three times, with a 2.1‑second pause on the main looper between the first two
 * presses. Only a second press within two seconds of a hint finishes the activity.
 */
package com.belnevia.Exercise.ui;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.belnevia.Exercise.R;
import com.belnevia.Exercise.TestSupport;
import com.belnevia.Exercise.dao.DBManager;
import com.belnevia.Exercise.model.Book;
import com.belnevia.Exercise.model.Exercise;
import com.belnevia.Exercise.model.ExerciseDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BaseActivity's title bar on the units screen, getVoiceName, and the bookshelf's double back press. */
@RunWith(RobolectricTestRunner.class)
public class TitleBarTest {
    @Test
    public void unitsScreenTitleBarOpensNotebookAndGoesBack() {
        Book book = TestSupport.installSampleBook(RuntimeEnvironment.getApplication(), false);
        Intent intent = new Intent().putExtra("bookId", book.getBookId());
        FirstMenuActivity units = Robolectric.buildActivity(FirstMenuActivity.class, intent).setup().get();
        // The title text is the book's grade.
        assertEquals(book.getGrade(), ((TextView) units.findViewById(R.id.tv_title_text)).getText().toString());

        units.findViewById(R.id.tv_title_note).performClick();
        // `getNextStartedActivity` consumes the intent the note button started.
        Intent note = shadowOf(units).getNextStartedActivity();
        assertEquals(NoteActivity.class.getName(), note.getComponent().getClassName());
        assertEquals(book.getBookId(), note.getStringExtra("bookId"));

        // The unit audio an exercise of a listening group plays.
        Exercise exercise = DBManager.getInstance().getExerciseDao().queryBuilder()
                .where(ExerciseDao.Properties.BookId.eq(book.getBookId()), ExerciseDao.Properties.KindId.eq(5))
                .list().get(0);
        // Exercises of kind 5 play the unit audio, which must exist in the installed sample book.
        assertTrue(new File(units.getVoiceName(book, exercise)).isFile());

        units.findViewById(R.id.tv_title_back).performClick();
        assertTrue(units.isFinishing());
    }

    @Test
    public void secondBackPressWithinTwoSecondsExitsMain() {
        // `MainActivity` asks the server for its book list on start, so the server runs first.
        TestSupport.startServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String hint = main.getString(R.string.double_press_back);
        main.onBackPressed();
        assertEquals(hint, ShadowToast.getTextOfLatestToast());
        // Advancing the looper clock 2.1 s passes the two-second window, so the next press counts
        // as a first press again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // Reset so the next assertion sees a new hint toast, not the earlier one.
        ShadowToast.reset();
        main.onBackPressed();
        assertEquals(hint, ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // This press comes right after a hint, inside the window, so the activity finishes.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
