/*
 * Robolectric tests that install the sample book 1001 with TestSupport.installSampleBook, then
 * check the database, the files and the screens. Each test installs the book itself. With false,
 * the unit 5 audio is absent and units 5 and 6 show locks; with true, the unit 6 audio exists and
 * every unit is open. The screen tests go from MainActivity's book grid to FirstMenuActivity, and
 * the long-press menu updates or deletes the book, with results confirmed by toasts the tests wait
 * for.
 */
package com.belnevia.Exercise;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnevia.Exercise.Utils.SharePreferencesUtil;
import com.belnevia.Exercise.dao.DBManager;
import com.belnevia.Exercise.model.Exercise;
import com.belnevia.Exercise.model.ExerciseDao;
import com.belnevia.Exercise.model.ExerciseGroupDao;
import com.belnevia.Exercise.model.Record;
import com.belnevia.Exercise.model.WrongNote;
import com.belnevia.Exercise.ui.FirstMenuActivity;
import com.belnevia.Exercise.ui.MainActivity;
import com.belnevia.Exercise.ui.SecondMenuActivity;
import com.belnevia.Exercise.ui.dialog.DownloadNewVersionBookDialog;
import com.belnevia.Exercise.ui.dialog.GuidePurchaseDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sample book 1001: install, units, update and delete. */
@RunWith(RobolectricTestRunner.class)
public class BookDataTest {
    private Application app;
    private DBManager db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setUp does not call DBManager.init, so the tests rely on it having run already;
        // getInstance only returns the stored instance.
        db = DBManager.getInstance();
    }

    /**
     * Looks up one exercise of book 1001 by group id and index. unique() expects at most one match
     * and returns null when there is none.
     */
    private Exercise exercise(int group, int index) {
        return db.getExerciseDao().queryBuilder().where(ExerciseDao.Properties.BookId.eq("1001"),
                ExerciseDao.Properties.ExerciseGroupId.eq(group), ExerciseDao.Properties.ExerciseIndex.eq(index)).unique();
    }

    /**
     * Counts whole tables rather than the rows of book 1001, so the figures hold only while this
     * is the only book with data.
     */
    private void assertCounts(int menus, int groups, int exercises) {
        assertEquals(menus, db.getMenuDao().count());
        assertEquals(groups, db.getExerciseGroupDao().count());
        assertEquals(exercises, db.getExerciseDao().count());
    }

    @Test
    public void installImportsUnitsGroupsAndEveryKind() {
        TestSupport.installSampleBook(app, false);
        File book = new File(app.getFilesDir(), "1001/1001");
        assertTrue(new File(book, "MP3/U41.mp3").exists() && new File(book, "Image/U1_pen.png").exists());
        assertFalse(new File(book, "MP3/U51.mp3").exists());
        // The group count is 2 + 4 × 8 + 3 × 2 = 40, the same total that the update test checks
        // again.
        assertCounts(7, 2 + 4 * 8 + 3 * 2, 87);
        assertEquals(2, db.getExerciseGroupDao().queryBuilder().where(ExerciseGroupDao.Properties.GroupLevel.eq(1)).count());
        assertEquals(2, db.getMenuDao().load("T1").getMenuKind());
        // unit 1 is encrypted: every kind as the screens read it, times in ms (1, 2 and 3 fraction digits, minutes)
        Exercise e = exercise(11, 1);
        // Begin times and durations are |-separated per sentence and pair up by position. The
        // first sentence starts at 500 ms and lasts 1750 ms; the second starts at 2250 ms and
        // lasts 1875 ms.
        assertEquals("500|2250", e.getBeginTime());
        assertEquals("1750|1875", e.getDuration());
        assertEquals("This is a pen.|I like my pen!", e.getAnswer());
        assertEquals("It's a pen.|Yes, I do.", exercise(12, 1).getAnswer());
        assertEquals("Hello! Can I have a pen?|Thank you.", exercise(13, 1).getQuestion());
        assertEquals("Sure. Here you are.|You're welcome.", exercise(13, 1).getAnswer());
        e = exercise(14, 1);
        assertEquals("63500", e.getBeginTime());
        assertEquals("3000", e.getDuration());
        assertEquals("What can you see?|I can see a pen.|U1_pen", e.getQuestion() + "|" + e.getAnswer() + "|" + e.getTopicImg());
        assertEquals("pen|book|ruler|B", exercise(15, 1).getChoise() + "|" + exercise(15, 1).getAnswer());
        assertEquals("A|C", exercise(15, 3).getAnswer());
        // An empty answer and a single space must stay distinct, so the import must not trim them
        // or treat them as the same.
        assertEquals("", exercise(16, 1).getAnswer());
        assertEquals(" ", exercise(16, 2).getAnswer());
        assertEquals("It is a pen.", exercise(16, 3).getAnswer());
        // Each _ in the question is a blank, and the |-separated answers fill the blanks in order.
        assertEquals("I like my _ and my _ .|pen|book", exercise(17, 1).getQuestion() + "|" + exercise(17, 1).getAnswer());
        assertEquals("2|3|1", exercise(18, 1).getAnswer());
        // unit 2 is plain text: the same values come through the fallback
        assertEquals("Hello! Can I have a cat?|Thank you.", exercise(23, 1).getQuestion());
        assertEquals("cat|dog|bird|B", exercise(25, 1).getChoise() + "|" + exercise(25, 1).getAnswer());
    }

    /**
     * Follows the real path from the book grid. It stores the current time under checkBookVersion,
     * clicks the first book, checks that FirstMenuActivity was started, and builds that activity
     * from the same intent so it receives the extras.
     */
    private FirstMenuActivity openBook() {
        SharePreferencesUtil.put(app, "checkBookVersion", System.currentTimeMillis());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.gv_book);
        grid.performItemClick(null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FirstMenuActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FirstMenuActivity.class, intent).setup().get();
    }

    /**
     * Builds a fresh row from the adapter with no recycled view, so each call reflects the
     * adapter's current data rather than what is on screen.
     */
    private View row(FirstMenuActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.lv_module);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void unitsByPageWithProgressAndLocksFromTheFifth() {
        TestSupport.installSampleBook(app, false);
        // Marking every exercise of group 15, part of unit 1, as complete puts progress on unit
        // 1's ring. Unit 2 has no completed exercises, so its ring stays GONE.
        List<Exercise> done = db.getExerciseDao().queryBuilder().where(ExerciseDao.Properties.ExerciseGroupId.eq(15)).list();
        for (Exercise e : done) {
            e.setCompleted(1f);
        }
        db.getExerciseDao().updateInTx(done);
        final FirstMenuActivity activity = openBook();
        // The ring becomes visible only after progress has been filled in, so the test waits for
        // that before reading the value.
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(activity, 0).findViewById(R.id.rpb_progress).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(16, ((ProgressBar) row(activity, 0).findViewById(R.id.rpb_progress)).getProgress());
        assertEquals(View.GONE, row(activity, 1).findViewById(R.id.rpb_progress).getVisibility());
        String[] names = {"Unit 1 My school bag", "Unit 2 Animals", "Unit 3 My toys", "Unit 4 Food", "Unit 5 Clothes", "Unit 6 Fruit"};
        for (int i = 0; i < 6; i++) {
            View row = row(activity, i);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.tv_unit)).getText().toString());
            // Positions 4 and 5, which are units 5 and 6, are locked; units 1 to 4 are open.
            assertEquals(i >= 4 ? View.VISIBLE : View.GONE, row.findViewById(R.id.iv_lock_unit).getVisibility());
        }
        assertEquals("Test 1", ((TextView) row(activity, 6).findViewById(R.id.tv_test)).getText().toString());
        assertEquals(View.VISIBLE, row(activity, 6).findViewById(R.id.iv_lock_test).getVisibility());

        ListView list = (ListView) activity.findViewById(R.id.lv_module);
        // Clicking a locked unit opens GuidePurchaseDialog and starts no activity. Clicking an
        // open unit starts SecondMenuActivity with its menu id, U4 for position 3.
        list.performItemClick(null, 4, 4);
        assertTrue(ShadowDialog.getLatestDialog() instanceof GuidePurchaseDialog);
        assertNull(shadowOf(activity).getNextStartedActivity());
        list.performItemClick(null, 3, 3);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SecondMenuActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("U4", intent.getStringExtra("menuId"));
    }

    @Test
    public void purchasedCompleteBookUnlocksEveryUnit() {
        // The complete install adds unit 6's audio and leaves no unit locked; position 6 then
        // opens Test 1 as menu T1.
        TestSupport.installSampleBook(app, true);
        assertTrue(new File(app.getFilesDir(), "1001/1001/MP3/U61.mp3").exists());
        FirstMenuActivity activity = openBook();
        assertEquals(View.GONE, row(activity, 5).findViewById(R.id.iv_lock_unit).getVisibility());
        ((ListView) activity.findViewById(R.id.lv_module)).performItemClick(null, 6, 6);
        assertEquals("T1", shadowOf(activity).getNextStartedActivity().getStringExtra("menuId"));
    }

    private static void longPressBookAndChoose(MainActivity main, int item) {
        AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.gv_book);
        // Calls the long-click listener directly for the first book, then picks an item from the
        // menu it opens; the tests use item 0 to update and item 1 to delete.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static void waitForToast(final String text) {
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the latest toast has exactly this text, because the update and
                // delete results arrive later.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void updateReimportsTheNewerDbWithoutCopies() {
        TestSupport.installSampleBook(app, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        longPressBookAndChoose(main, 0);
        // The first update toasts book_install_success and leaves DownloadNewVersionBookDialog as
        // the latest dialog.
        waitForToast(app.getString(R.string.book_install_success));
        assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadNewVersionBookDialog);
        // The counts equal those after the first install, so the reimport replaced the rows
        // instead of adding copies.
        assertCounts(7, 40, 87);
        assertEquals("I can see a pen.", exercise(14, 1).getAnswer());
        SQLiteDatabase book = SQLiteDatabase.openDatabase(new File(app.getFilesDir(), "1001/1001/DB/book_1001.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        // The installed book database now reports version 2.
        assertEquals(2, book.getVersion());
        book.close();
        longPressBookAndChoose(main, 0);
        // A second update toasts last_version, and the unit title now comes from the newer data.
        waitForToast(app.getString(R.string.last_version));
        assertEquals("Unit 1 My new school bag", ((TextView) row(openBook(), 0).findViewById(R.id.tv_unit)).getText().toString());
    }

    @Test
    public void deleteRemovesFilesRowsRecordsAndNotes() {
        TestSupport.installSampleBook(app, false);
        Exercise e = exercise(15, 1);
        // A record and a wrong note tied to exercise (15, 1), plus a record/1001 folder, give the
        // delete more to remove than the book itself.
        db.getRecordDao().insert(new Record(null, e.getId(), "right", "pen", 80f, null));
        WrongNote note = new WrongNote();
        note.setBookId("1001");
        note.setExercise(e);
        db.getWrongNoteDao().insert(note);
        File records = new File(app.getFilesDir(), "record/1001");
        records.mkdirs();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        longPressBookAndChoose(main, 1);
        // Confirms the delete with the alert's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(app.getString(R.string.delete_book_success));
        assertFalse(new File(app.getFilesDir(), "1001").exists() || records.exists());
        assertCounts(0, 0, 0);
        assertEquals(0, db.getRecordDao().count() + db.getWrongNoteDao().count());
        // Clears cached entities so that load reads the download flag from the database rather
        // than from a cached Book.
        db.clearDaoSession();
        assertFalse(db.getBookDao().load("1001").getDownload());
        AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.gv_book);
        // A freshly built cell for the book now shows the not-downloaded marker.
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.tv_undownload).getVisibility());
    }
}
