/*
 * Hosts the wrong-answer notebook screen. It sets the layout, back button and title, then places a
 * new WrongFragment into the fl_note container with a replace transaction, so all of the notebook
 * content comes from that fragment.
 */
package com.belnevia.Exercise.ui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.belnevia.Exercise.R;
import com.belnevia.Exercise.ui.noteFragment.WrongFragment;

public class NoteActivity extends BaseActivity {
    private WrongFragment wrongFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);
        setBack();
        setTitle(getString(R.string.wrong_book));
        wrongFragment = new WrongFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fl_note, wrongFragment).commit();
    }
}
