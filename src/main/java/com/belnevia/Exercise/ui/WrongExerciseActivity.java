/*
 * Steps through a book's wrong-answer notes one at a time and hosts a fragment for each note's
 * exercise in R.id.fl_exercise. onCreate builds wrongNoteList in one of two ways: from the whole
 * book, shuffled, or from the book of one given note, starting at that note. loadExercise then
 * shows the note at exercisePosition. Answer fragments report back through doNext, which advances
 * or leaves at the end, and doCorrect, which deletes the answered note so the list shrinks while
 * exercisePosition stays aligned.
 */
package com.belnevia.Exercise.ui;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.belnevia.Exercise.R;
import com.belnevia.Exercise.Utils.Toast;
import com.belnevia.Exercise.dao.DBManager;
import com.belnevia.Exercise.model.Book;
import com.belnevia.Exercise.model.Exercise;
import com.belnevia.Exercise.model.WrongNote;
import com.belnevia.Exercise.ui.exerciseFragment.BaseExerciseFragment;
import com.belnevia.Exercise.ui.exerciseFragment.ListenAndChooseExerciseFragment;
import com.belnevia.Exercise.ui.exerciseFragment.ListenAndJudgeExerciseFragment;
import com.belnevia.Exercise.ui.exerciseFragment.ListenAndNumberExerciseFragment;
import com.belnevia.Exercise.ui.exerciseFragment.ListenAndWriteFragment2;
import com.belnevia.Exercise.ui.exerciseFragment.SpeakExerciseFragment;

import java.util.Collections;
import java.util.List;

public class WrongExerciseActivity extends BaseActivity {

    private List<WrongNote> wrongNoteList;
    private int exercisePosition;
    private Book book;
    /**
     * True when launched for a shuffled pass over the whole book. It is read once from the intent
     * in onCreate.
     */
    private boolean isRandom = false;

    /**
     * Leaves when the list is empty or the last note has been shown; otherwise it moves one step
     * and loads that note. Because doCorrect steps the index back after removing a note, a
     * following doNext lands on the note that slid into the removed slot.
     */
    private BaseExerciseFragment.DoNext doNext = new BaseExerciseFragment.DoNext() {
        @Override
        public void doNext(View v) {
            if (wrongNoteList.isEmpty()) {
                onBackPressed();
                return;
            }
            if (exercisePosition + 1 < wrongNoteList.size()) {
                exercisePosition++;
                loadExercise(exercisePosition);
            } else {
                exercisePosition = 0;
                onBackPressed();
            }
        }
    };
    /**
     * Deletes the current note from storage and from the list, then moves the index back one so a
     * later doNext reloads the same slot. Example: with three notes at position 1, removal leaves
     * two and the index becomes 0, so doNext loads index 1, which held the third note. At position
     * 0 the index briefly becomes -1, and doNext brings it back to 0.
     */
    private BaseExerciseFragment.DoCorrect doCorrect = new BaseExerciseFragment.DoCorrect() {
        @Override
        public void doCorrect() {
            wrongNoteList.get(exercisePosition).delete();
            wrongNoteList.remove(exercisePosition);//保持随机测试打乱后的顺序
            exercisePosition --;
            book.resetWrongNoteList();
        }
    };


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wrong_exercise);
        setBack();
        isRandom = getIntent().getBooleanExtra("isRandom", false);
        if (isRandom) {
            String bookId = getIntent().getStringExtra("bookId");
            book = DBManager.getInstance().getBookDao().load(bookId);

            wrongNoteList = book.getWrongNoteList();
            Collections.shuffle(wrongNoteList);
        } else {
            String exerciseId = getIntent().getStringExtra("exerciseId");
            // The note is looked up by the exerciseId extra, and its book supplies the full list.
            // If the note is not in that list, the index stays 0 and the pass starts from the
            // first note.
            WrongNote wrongNote = DBManager.getInstance().getWrongNoteDao().load(exerciseId);
            book = DBManager.getInstance().getBookDao().load(wrongNote.getBookId());

            wrongNoteList = book.getWrongNoteList();
            if (wrongNoteList.contains(wrongNote)) {
                exercisePosition = wrongNoteList.lastIndexOf(wrongNote);
            }
        }
        // An empty list shows a toast and closes without loading any fragment, since loadExercise
        // would otherwise call get(0) on an empty list.
        if (wrongNoteList.isEmpty()) {
            Toast.show(this, "没有错题");
            finish();
        } else {
            loadExercise(exercisePosition);
        }
    }

    private void loadExercise(int position) {
        Exercise exercise = wrongNoteList.get(position).getExercise();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // Kinds 1 to 3 get a speaking fragment with no callbacks, and kinds 5 to 8 get fragments
        // wired to doNext and doCorrect. Any other kind adds no replace, so the commit leaves the
        // current fragment in place.
        switch (exercise.getKindId()) {
            case 1:
            case 2:
            case 3:
                fragmentTransaction.replace(R.id.fl_exercise, new SpeakExerciseFragment());
                break;
            case 5:
                fragmentTransaction.replace(R.id.fl_exercise, new ListenAndChooseExerciseFragment().setWrongExerciseAndCallBack(exercise, doNext, doCorrect));
                break;
            case 6:
                fragmentTransaction.replace(R.id.fl_exercise, new ListenAndJudgeExerciseFragment().setWrongExerciseAndCallBack(exercise, doNext, doCorrect));
                break;
            case 7:
                fragmentTransaction.replace(R.id.fl_exercise, new ListenAndWriteFragment2().setWrongExerciseAndCallBack(exercise, doNext, doCorrect));
                break;
            case 8:
                fragmentTransaction.replace(R.id.fl_exercise, new ListenAndNumberExerciseFragment().setWrongExerciseAndCallBack(exercise, doNext, doCorrect));
                break;
        }
        // Writes the book id into this activity's intent, so the id is there for code that reads
        // the intent even in single-note mode, where it was never passed in.
        getIntent().putExtra("bookId", book.getBookId());
        fragmentTransaction.commit();
    }
}
