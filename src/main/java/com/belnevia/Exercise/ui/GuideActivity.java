/*
 * Shows a full-screen guide image taken from the resId extra, with listening_help as the default.
 * A tap or Back opens ExerciseActivity with the same exerciseId, groupKindId and bookId, then
 * closes this screen.
 */
package com.belnevia.Exercise.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.belnevia.Exercise.R;

public class GuideActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        int resId = getIntent().getIntExtra("resId", R.mipmap.listening_help);
        LinearLayout ll= (LinearLayout) findViewById(R.id.ll);
        ll.setBackgroundResource(resId);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(GuideActivity.this,ExerciseActivity.class);
                intent.putExtra("exerciseId",getIntent().getIntExtra("exerciseId",0));
                // A missing groupKindId becomes -1, which ExerciseActivity sends to its default
                // branch and shows no fragment.
                intent.putExtra("groupKindId",getIntent().getIntExtra("groupKindId",-1));
                intent.putExtra("bookId",getIntent().getStringExtra("bookId"));
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent intent=new Intent(GuideActivity.this,ExerciseActivity.class);
        intent.putExtra("exerciseId",getIntent().getIntExtra("exerciseId",0));
        intent.putExtra("groupKindId",getIntent().getIntExtra("groupKindId",-1));
        intent.putExtra("bookId",getIntent().getStringExtra("bookId"));
        startActivity(intent);
        // The exercise screen is started first, and the default Back handling then finishes this
        // guide.
        super.onBackPressed();
    }
}
