/*
 * Hosts one exercise screen, picked by the integer groupKindId extra from the launching intent.
 * setExercise maps each kind from 1 to 8 to a fragment and commits it into R.id.fl_exercise,
 * replacing whatever that container held. A missing extra or an unknown kind commits an empty
 * transaction, so the container stays empty.
 */
package com.belnevia.Exercise.ui;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.belnevia.Exercise.R;
import com.belnevia.Exercise.ui.exerciseFragment.ListenAndChooseExerciseFragment;
import com.belnevia.Exercise.ui.exerciseFragment.ListenAndJudgeExerciseFragment;
import com.belnevia.Exercise.ui.exerciseFragment.ListenAndNumberExerciseFragment;
import com.belnevia.Exercise.ui.exerciseFragment.ListenAndWriteFragment2;
import com.belnevia.Exercise.ui.exerciseFragment.LookAndSayExerciseFragment;
import com.belnevia.Exercise.ui.exerciseFragment.SpeakExerciseFragment;
import com.belnevia.Exercise.ui.exerciseFragment.SpeakQuickResponseExerciseFragment;

/**
 * 做练习的页面
 */
public class ExerciseActivity extends BaseActivity {


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the saved support-fragment entry from the state bundle when the activity is
        // recreated. setExercise below always puts in a fresh fragment on every onCreate.
        if(savedInstanceState!=null){
            savedInstanceState.remove("android:support:fragments");
        }
        setContentView(R.layout.activity_exercise);
        setBack();
        setExercise();
    }

    public void setExercise(){
        // A missing extra gives 0, which falls to the default branch. GuideActivity forwards -1
        // when it has no value, which also ends up in the default branch.
        int exerciseGroupKind = getIntent().getIntExtra("groupKindId", 0);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        switch (exerciseGroupKind){
            // Kinds 1 and 3 both load SpeakExerciseFragment, so the two kinds share one screen.
            case 1:  // 看图说
                fragmentTransaction.replace(R.id.fl_exercise, new SpeakExerciseFragment());
                break;
            case 2:  // 快速反应
                fragmentTransaction.replace(R.id.fl_exercise, new SpeakQuickResponseExerciseFragment());

                break;
            case 3: // 跟我说
                fragmentTransaction.replace(R.id.fl_exercise, new SpeakExerciseFragment());
                break;
            case 4: // 看图说话(读句子）
                fragmentTransaction.replace(R.id.fl_exercise, new LookAndSayExerciseFragment());


                break;
            case 5: // 听音辨图（听音选图
                fragmentTransaction.replace(R.id.fl_exercise,new ListenAndChooseExerciseFragment());
                break;
            case 6: // 听音判断
                fragmentTransaction.replace(R.id.fl_exercise,new ListenAndJudgeExerciseFragment());
                break;
            case 7: // 听音写字母
                fragmentTransaction.replace(R.id.fl_exercise,new ListenAndWriteFragment2());
                break;
            case 8://听音数字
                fragmentTransaction.replace(R.id.fl_exercise,new ListenAndNumberExerciseFragment());
                break;
            default:
                break;
        }

        // The commit runs on every path, including the default branch, where the transaction holds
        // no operation.
        fragmentTransaction.commit();
    }
}
