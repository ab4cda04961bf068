/*
 * Base of every screen but GuideActivity. setContentView puts the title bar (layout title_bar)
 * above the screen's own layout; the bar shows the activity title (setTitle), a back button
 * (setBack) and the wrong-answer notebook button of a book (setTitleNote).
 */
package com.belnevia.Exercise.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnevia.Exercise.R;
import com.belnevia.Exercise.dao.DBManager;
import com.belnevia.Exercise.model.Book;
import com.belnevia.Exercise.model.Exercise;
import com.belnevia.Exercise.model.ExerciseGroup;
import com.belnevia.Exercise.model.ExerciseGroupDao;

public class BaseActivity extends Activity {
    private TextView tv_title_text;

    @Override
    public void setContentView(int layoutResID) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(this);
        inflater.inflate(R.layout.title_bar, root);
        View content = inflater.inflate(layoutResID, root, false);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        super.setContentView(root);
        tv_title_text = (TextView) findViewById(R.id.tv_title_text);
        tv_title_text.setText(getTitle());
    }

    // setTitle(String) and setTitle(int) both end here.
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (tv_title_text != null) {
            tv_title_text.setText(title);
        }
    }

    // Back closes the screen through finish(), where screens such as SecondMenuActivity save their state.
    @Override
    public void onBackPressed() {
        finish();
    }

    public void setBack() {
        View back = findViewById(R.id.tv_title_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void setTitleNote(final Book book) {
        View note = findViewById(R.id.tv_title_note);
        note.setVisibility(View.VISIBLE);
        note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BaseActivity.this, NoteActivity.class);
                intent.putExtra("bookId", book.getBookId());
                startActivity(intent);
            }
        });
    }

    /**
     * The unit audio holding the exercise: the exercise's second-level group gives the menu and
     * the first-level group, as in files/<bookId>/<bookId>/MP3/<menuId><parentExerciseGroupId>.mp3.
     */
    public String getVoiceName(Book book, Exercise exercise) {
        ExerciseGroup group = DBManager.getInstance().getExerciseGroupDao().queryBuilder()
                .where(ExerciseGroupDao.Properties.GroupLevel.eq(2),
                        ExerciseGroupDao.Properties.ExerciseId.eq(exercise.getExerciseGroupId()),
                        ExerciseGroupDao.Properties.BookId.eq(book.getBookId()))
                .list().get(0);
        return getFilesDir().getPath() + "/" + book.getBookId() + "/" + book.getBookId() + "/MP3/"
                + group.getMenuId() + group.getParentExerciseGroupId() + ".mp3";
    }
}
