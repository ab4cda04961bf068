/*
 * Robolectric tests for `ExerciseActivity`'s speaking exercises on sample book 1001. `open`
 * installs the book, takes the first level-2 group of the given kind, loads that group's exercises
 * ordered by index and starts the activity for it. A test records with `talk` and plays audio with
 * `play`, which registers the file with `ShadowMediaPlayer`. It reads the saved `Record` rows and
 * compares the stored group score with what `sentences` predicts. The main looper is idled by hand
 * after each tap, so posted UI work has run before a view is checked.
 */
package com.belnevia.Exercise.ui;

import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.belnevia.Exercise.R;
import com.belnevia.Exercise.TestSupport;
import com.belnevia.Exercise.Utils.LocalRecorder;
import com.belnevia.Exercise.common.AttributeWord;
import com.belnevia.Exercise.dao.DBManager;
import com.belnevia.Exercise.model.Book;
import com.belnevia.Exercise.model.Exercise;
import com.belnevia.Exercise.model.ExerciseDao;
import com.belnevia.Exercise.model.ExerciseGroup;
import com.belnevia.Exercise.model.ExerciseGroupDao;
import com.belnevia.Exercise.model.Record;
import com.belnevia.Exercise.model.RecordDao;
import com.belnevia.Exercise.widget.MediaPlayerView;
import com.belnevia.Exercise.widget.RecordImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The speaking exercises (kinds 1/3, 2 and 4) record, score, play back and average. */
@RunWith(RobolectricTestRunner.class)
public class SpeakExerciseTest {
    private Context app = RuntimeEnvironment.getApplication();
    private ExerciseActivity activity;
    private Book book;
    private ExerciseGroup group;
    private List<Exercise> exercises;

    /**
     * `open` must run first in each test; it sets every field below `app`.
     */
    private void open(int kind) {
        book = TestSupport.installSampleBook(app, false);
        group = DBManager.getInstance().getExerciseGroupDao().queryBuilder().where(ExerciseGroupDao.Properties.BookId.eq("1001"),
                ExerciseGroupDao.Properties.GroupLevel.eq(2), ExerciseGroupDao.Properties.KindId.eq(kind)).list().get(0);
        // Ordering by exercise index makes `exercises.get(0)` the exercise shown first in the
        // list.
        exercises = DBManager.getInstance().getExerciseDao().queryBuilder().where(ExerciseDao.Properties.BookId.eq("1001"),
                ExerciseDao.Properties.ExerciseGroupId.eq(group.getExerciseId())).orderAsc(ExerciseDao.Properties.ExerciseIndex).list();
        Intent intent = new Intent(app, ExerciseActivity.class).putExtra("exerciseId", group.getExerciseId())
                .putExtra("groupKindId", kind).putExtra("bookId", "1001");
        activity = Robolectric.buildActivity(ExerciseActivity.class, intent).setup().get();
        // Runs the work the activity posted while starting, so the list rows exist before the test
        // reads them.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps record, speaks a moment, taps it again. */
    private static void talk(View record) throws InterruptedException {
        record.performClick();
        // Real time passes between the two taps, so the recorder captures a short clip before it
        // stops.
        Thread.sleep(300);
        idle();
        record.performClick();
        idle();
    }

    /**
     * Polls until the view reaches the given visibility, for results that arrive after scoring.
     */
    private static void waitUntil(final View view, final int visibility) {
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getVisibility() == visibility;
            }
        });
    }

    /** Plays path's file (a registered ShadowMediaPlayer source) from the given button. */
    private static void play(View button, String path) {
        assertTrue(path, new File(path).exists());
        // The duration is 600000 ms and the preparation delay 0, so playback is prepared at once
        // and is still running when checked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(600000, 0));
        button.performClick();
        idle();
        assertTrue(((MediaPlayerView) button).isPlaying());
    }

    /** The first exercise's record of that side. */
    private Record record(String side) {
        // Clearing the session makes the query read what the app saved. `unique` expects at most
        // one record for that exercise and side.
        DBManager.getInstance().clearDaoSession();
        return DBManager.getInstance().getRecordDao().queryBuilder().where(RecordDao.Properties.ExerciseId.eq(exercises.get(0).getId()),
                RecordDao.Properties.LeftOrRight.eq(side)).unique();
    }

    private String recording(Record record, String type) {
        // Recordings are stored as `files/record/1001/<record id>.<type>`.
        return app.getFilesDir() + "/record/1001/" + record.getId() + "." + type;
    }

    /** Taps next up to the victory dialog; returns the group's saved score. */
    private Integer finish() {
        // The loop taps at most `exercises.size() + 1` times and stops as soon as any dialog is
        // showing, so it ends even if no victory dialog appears.
        for (int i = 0; i <= exercises.size() && ShadowDialog.getLatestDialog() == null; i++) {
            activity.findViewById(R.id.tv_next).performClick();
            idle();
        }
        DBManager.getInstance().clearDaoSession();
        return DBManager.getInstance().getExerciseGroupDao().load(group.getId()).getScore();
    }

    private static String average() {
        // Reads the average line from the latest dialog, the victory dialog after `finish`.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_correct_rate)).getText().toString();
    }

    /**
     * Counts the `|`‑separated parts of each answer, plus each question's parts when `questions`
     * is true. For example, an exercise with question "A|B" and answer "C" counts 3 with questions
     * and 1 without. A null field adds nothing.
     */
    private int sentences(boolean questions) {
        int count = 0;
        for (Exercise exercise : exercises) {
            count += (questions && exercise.getQuestion() != null ? exercise.getQuestion().split("\\|").length : 0)
                    + (exercise.getAnswer() != null ? exercise.getAnswer().split("\\|").length : 0);
        }
        return count;
    }

    @Test
    public void speakScoresTheSentenceColoursItsWordsAndAverages() throws Exception {
        open(1);
        ListView list = (ListView) activity.findViewById(R.id.lv_exercise);
        View row = list.getChildAt(1); // the first answer; the exercise has no question
        // The original voice is played before recording.
        play(row.findViewById(R.id.iv_right_play), activity.getVoiceName(book, exercises.get(0)));
        talk(row.findViewById(R.id.iv_right_record));
        waitUntil(row.findViewById(R.id.tv_right_score), View.VISIBLE);
        Record record = record("right");
        // The score text is the record's score followed by "分".
        assertEquals(record.getScore().intValue() + "分", ((TextView) row.findViewById(R.id.tv_right_score)).getText().toString());
        Spanned text = (Spanned) ((TextView) row.findViewById(R.id.tv_answer)).getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        List<AttributeWord> words = JSONArray.parseArray(record.getAttributeTextJson(), AttributeWord.class);
        // Each scored word gets one colour span. A score of 60 or more gives 0xffb1ec78, 40 to 59
        // gives 0xff999999, and lower gives 0xfff97779; for example, 45 expects 0xff999999.
        assertEquals(words.size(), spans.length);
        for (int i = 0; i < spans.length; i++) {
            float score = words.get(i).getScore();
            assertEquals(score >= 60 ? 0xffb1ec78 : score >= 40 ? 0xff999999 : 0xfff97779, spans[i].getForegroundColor());
        }
        // The saved recording is a WAV file, so its first four bytes read "RIFF".
        assertEquals("RIFF", new String(Files.readAllBytes(new File(recording(record, "wav")).toPath()), "US-ASCII").substring(0, 4));
        play(row.findViewById(R.id.iv_right_play_record), recording(record, "wav"));
        // Only one sentence was recorded, so the average divides its score by every sentence,
        // questions included. For example, 80 over 4 sentences gives 20; integer truncation drops
        // any fraction.
        int average = (int) (record.getScore() / sentences(true));
        assertEquals(average, finish().intValue());
        assertEquals("平均分" + average + "分", average());
    }

    @Test
    public void speakOfflineKeepsOneRecordPerSentence() throws Exception {
        // With no active network, recordings are kept without online scoring.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open(1);
        ListView list = (ListView) activity.findViewById(R.id.lv_exercise);
        // This recording is left running; the tap on the next row stops it before that row
        // records.
        list.getChildAt(1).findViewById(R.id.iv_right_record).performClick();
        talk(list.getChildAt(3).findViewById(R.id.iv_right_record)); // its tap stops the first recording
        // Each of the two sentences keeps exactly one record.
        assertEquals(2, DBManager.getInstance().getRecordDao().count());
    }

    @Test
    public void quickResponseOfflineRecordsWithoutScore() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open(2);
        ListView list = (ListView) activity.findViewById(R.id.lv_exercise);
        talk(list.getChildAt(0).findViewById(R.id.iv_left_record));
        // Without a network, the recording side that needs scoring only shows this toast and no
        // score, but it still offers playback.
        assertEquals("语音评分需要连接网络！", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.tv_left_score).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.iv_left_play_record).getVisibility());
        // No WAV file exists for this unscored recording.
        assertFalse(new File(recording(record("left"), "wav")).exists());
        RecordImageView again = (RecordImageView) list.getChildAt(0).findViewById(R.id.iv_left_record);
        again.performClick();
        // Reflection reaches `LocalRecorder`'s private `mediaRecorder`, so the test can fire that
        // recorder's error listener directly; the field name must match exactly.
        Field field = LocalRecorder.class.getDeclaredField("mediaRecorder");
        field.setAccessible(true);
        MediaRecorder recorder = (MediaRecorder) field.get(LocalRecorder.getInstance());
        shadowOf(recorder).getErrorListener().onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0); // the recorder fails
        // After the recorder error, the view is no longer in recording state.
        assertFalse(again.isRecording());
        talk(list.getChildAt(1).findViewById(R.id.iv_right_record));
        // The answer text stays plain; it is not coloured by word scores.
        assertEquals("It's a pen.", ((TextView) list.getChildAt(1).findViewById(R.id.tv_answer)).getText().toString());
        assertEquals(100, record("right").getScore().intValue()); // the answer side needs no score
        // a play tap on the other side stops a recording under its own side and sentence
        list.getChildAt(3).findViewById(R.id.iv_right_record).performClick();
        // This play tap on the left side is the one that stops row 3's recording.
        play(list.getChildAt(2).findViewById(R.id.iv_left_play), activity.getVoiceName(book, exercises.get(0)));
        // Row 2's recording is then stopped by the play tap on row 3's right side.
        list.getChildAt(2).findViewById(R.id.iv_left_record).performClick();
        play(list.getChildAt(3).findViewById(R.id.iv_right_play), activity.getVoiceName(book, exercises.get(0)));
        // With 8 sentences, for example, four recorded sentences give 4 × 100 / 8 = 50.
        assertEquals(4 * 100 / sentences(true), finish().intValue()); // recorded sentences in percent
        // The dialog's average uses two sentences' worth, so with 8 sentences it would read 25.
        assertEquals("平均分" + 2 * 100 / sentences(true) + "分", average());
    }

    @Test
    public void lookAndSayRecordsPlaysBackAndSavesTheGroupScore() throws Exception {
        open(4);
        TextView answer = (TextView) activity.findViewById(R.id.tv_answer);
        // Before any recording, the answer view holds only the "answer" label; after a recording
        // it shows the exercise's real answer.
        assertEquals(activity.getString(R.string.answer), answer.getText().toString());
        talk(activity.findViewById(R.id.iv_right_record));
        waitUntil(activity.findViewById(R.id.iv_right_play_record), View.VISIBLE);
        assertEquals(exercises.get(0).getAnswer(), answer.getText().toString());
        assertEquals(100, record("right").getScore().intValue());
        play(activity.findViewById(R.id.iv_right_play), activity.getVoiceName(book, exercises.get(0)));
        play(activity.findViewById(R.id.iv_right_play_record), recording(record("right"), "wav"));
        // Look-and-say counts only answer sentences, so a single recorded answer at 100 gives 100
        // divided by that count.
        assertEquals(100 / sentences(false), finish().intValue());
    }
}

