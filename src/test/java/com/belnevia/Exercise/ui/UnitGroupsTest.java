/*
 * A Robolectric test for the exercise-group list of unit U1 in `SecondMenuActivity` on sample book
 * 1001. It sets group scores before launch and checks the rows: two headers (positions 0 and 5)
 * each followed by four groups. It also checks each group's star image, a header's play/pause of
 * the unit audio, and that the listen-and-choose guide opens only on the first tap. Finally it
 * checks the completion fraction saved to each menu when the screen's back button is tapped,
 * including a unit whose groups hold no questions. `row`, `text` and `star` build fresh adapter
 * views rather than reading laid-out children.
 */
package com.belnevia.Exercise.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnevia.Exercise.R;
import com.belnevia.Exercise.TestSupport;
import com.belnevia.Exercise.dao.DBManager;
import com.belnevia.Exercise.model.Exercise;
import com.belnevia.Exercise.model.ExerciseDao;
import com.belnevia.Exercise.model.ExerciseGroup;
import com.belnevia.Exercise.model.ExerciseGroupDao;
import com.belnevia.Exercise.widget.MediaPlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Unit 1's exercise groups in SecondMenuActivity. */
@RunWith(RobolectricTestRunner.class)
public class UnitGroupsTest {
    /**
     * The U1 list, set in the test before the helpers read it.
     */
    private ListView list;

    /**
     * Finds the one group with that exercise id and writes its score straight to the database
     * before the screen reads it.
     */
    private static void setScore(int exerciseId, int score) {
        ExerciseGroup group = DBManager.getInstance().getExerciseGroupDao().queryBuilder()
                .where(ExerciseGroupDao.Properties.ExerciseId.eq(exerciseId)).unique();
        group.setScore(score);
        DBManager.getInstance().getExerciseGroupDao().update(group);
    }

    /**
     * Consumes the next started intent and checks its target screen, exercise id, group kind and
     * book "1001".
     */
    private static void assertOpens(SecondMenuActivity activity, Class<?> screen, int exerciseId, int kind) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(exerciseId, intent.getIntExtra("exerciseId", 0));
        assertEquals(kind, intent.getIntExtra("groupKindId", 0));
        assertEquals("1001", intent.getStringExtra("bookId"));
    }

    @Test
    public void groupsWithStarsAudioGuideOnceAndCompletionSaved() {
        TestSupport.installSampleBook(RuntimeEnvironment.getApplication(), false);
        String audio = RuntimeEnvironment.getApplication().getFilesDir() + "/1001/1001/MP3/U11.mp3";
        assertTrue(new java.io.File(audio).isFile());
        // Registers the unit audio with a 60000 ms duration and no preparation delay, so the
        // header's player can start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Groups 15, 16 and 17 get 95, 80 and 60; they fill rows 6, 7 and 8, which should show
        // `star_33`, `star_22` and `star_11`. Row 9 has no score and its star is invisible.
        setScore(15, 95);
        setScore(16, 80);
        setScore(17, 60);
        SecondMenuActivity activity = Robolectric.buildActivity(SecondMenuActivity.class,
                new Intent().putExtra("menuId", "U1")).setup().get();
        list = (ListView) activity.findViewById(R.id.lv_unit);

        String[] names = {"Let's talk", "Ⅰ.Listen and repeat", "Ⅱ.Quick response", "Ⅲ.Let's act", "Ⅳ.Look and say",
                "Let's listen", "Ⅰ.Listen and choose", "Ⅱ.Listen and judge", "Ⅲ.Listen and write", "Ⅳ.Listen and number"};
        assertEquals(names.length, list.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            // Positions 0 and 5 are headers: their name is in `tv_play` and they show no star bar,
            // while group rows put the name in `tv_star`.
            boolean header = i % 5 == 0;
            assertEquals(names[i], text(i, header ? R.id.tv_play : R.id.tv_star));
            assertEquals(header ? View.GONE : View.VISIBLE, row(i).findViewById(R.id.ll_star).getVisibility());
        }
        assertEquals(R.mipmap.star_33, star(6));
        assertEquals(R.mipmap.star_22, star(7));
        assertEquals(R.mipmap.star_11, star(8));
        assertEquals(View.INVISIBLE, row(9).findViewById(R.id.iv_star).getVisibility());

        // The header row plays its unit audio; a second tap pauses it.
        View header = list.getChildAt(0);
        MediaPlayerView player = (MediaPlayerView) header.findViewById(R.id.iv_play);
        list.performItemClick(header, 0, 0);
        ListeningExerciseTest.idle(0);
        assertTrue(player.isPlaying());
        // A second tap on the playing header pauses it.
        list.performItemClick(header, 0, 0);
        assertFalse(player.isPlaying());

        // The first listen-and-choose opens its guide, which then opens the exercise; the second goes straight there.
        list.performItemClick(null, 6, 6);
        // `peek` leaves the intent queued, so `assertOpens` can still consume and check it.
        Intent guide = shadowOf(activity).peekNextStartedActivity();
        assertEquals(R.mipmap.listening_help, guide.getIntExtra("resId", 0));
        assertOpens(activity, GuideActivity.class, 15, 5);
        GuideActivity guideActivity = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        // Tapping the guide's layout moves on to the exercise screen.
        guideActivity.findViewById(R.id.ll).performClick();
        assertEquals(ExerciseActivity.class.getName(), shadowOf(guideActivity).getNextStartedActivity().getComponent().getClassName());
        // The same row tapped again skips the guide.
        list.performItemClick(null, 6, 6);
        assertOpens(activity, ExerciseActivity.class, 15, 5);

        // Leaving stores the unit's completion: 3 of its 18 questions done.
        for (Exercise e : DBManager.getInstance().getExerciseDao().queryBuilder()
                .where(ExerciseDao.Properties.ExerciseGroupId.eq(15)).list()) {
            // All of group 15's questions are marked done before leaving.
            e.setCompleted(1f);
            e.update();
        }
        activity.findViewById(R.id.tv_title_back).performClick();
        DBManager.getInstance().clearDaoSession();
        // Group 15's 3 questions out of the unit's 18 give 3 / 18 = 1/6; the session is cleared
        // first so the saved menu is read.
        assertEquals(1 / 6f, DBManager.getInstance().getMenuDao().load("U1").getCompleted(), 1e-6);

        // A unit whose groups hold no questions is saved as 0 done.
        DBManager.getInstance().getExerciseDao().deleteInTx(DBManager.getInstance().getExerciseDao().queryBuilder()
                .where(ExerciseDao.Properties.ExerciseGroupId.in(61, 65)).list());
        // U6 is opened and left at once; with its questions deleted, its saved completion must be
        // exactly 0 (zero tolerance).
        Robolectric.buildActivity(SecondMenuActivity.class, new Intent().putExtra("menuId", "U6")).setup().get()
                .findViewById(R.id.tv_title_back).performClick();
        DBManager.getInstance().clearDaoSession();
        assertEquals(0f, DBManager.getInstance().getMenuDao().load("U6").getCompleted(), 0);
    }

    private View row(int position) {
        // A fresh view for the position, built by the adapter whether or not it is on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private int star(int position) {
        // `getCreatedFromResId` gives the resource id the star drawable was loaded from, so it can
        // be compared with the `R.mipmap` ids.
        return shadowOf(((ImageView) row(position).findViewById(R.id.iv_star)).getDrawable()).getCreatedFromResId();
    }
}
