/*
 * Builds a vertical list of tappable options for one exercise and grades the choice by swapping
 * option backgrounds. initContent splits the choices and answers on '|' and picks a mode. With a
 * single answer, a tap grades at once through startAnswer. With several answers, taps toggle a
 * Boolean tag through chosen until submitForMulti grades the whole selection. Options are found by
 * child index, so option i in the choice string is child i and letter 'A'+i. Results go to the
 * OnResult listener, which initContent clears, so it must be set after each initContent call.
 */
package com.belnevia.Exercise.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnevia.Exercise.R;
import com.belnevia.Exercise.Utils.TextUtil;
import com.belnevia.Exercise.model.Exercise;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * @ClassName ChooseListView
 */
public class ChooseListView extends LinearLayout {

    private OnResult onResult;

    public ChooseListView(Context context) {
        super(context);
    }

    public ChooseListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChooseListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initContent(final Exercise exercise) {
        final String[] answers = exercise.getAnswer().split("\\|");
        boolean isSingle = answers.length <= 1;
        removeAllViews();
        onResult = null;
        final String[] choises = exercise.getChoise().split("\\|");
        for (int i = 0; i < choises.length; i++) {
            // More than four choices switch to the compact item layout.
            View ll = LayoutInflater.from(getContext()).inflate(
                    choises.length > 4 ? R.layout.item_choise_min : R.layout.item_choise,
                    null);
            ll.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ItemChoiseTextView tvChoise = ll.findViewById(R.id.tv_choise);
            String text = choises[i].trim().replaceAll("\n", "");
            tvChoise.setText(text);
            if (isSingle) {
                final int position = i;
                tvChoise.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startAnswer(exercise, position, choises);
                    }
                });
            } else {
                final int position = i;
                tvChoise.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chosen(exercise, position);
                    }
                });
            }
            addView(ll);
        }
    }

    private void startAnswer(Exercise exercise, int position, String[] choises) {
        String answer = exercise.getAnswer().trim();
        int childCount = getChildCount();
        // All options are made unclickable first, so a second tap cannot grade again.
        for (int i = 0; i < childCount; i++) {
            TextView tvChoise = getChildAt(i).findViewById(R.id.tv_choise);
            tvChoise.setClickable(false);
        }
        try {
            // For a one-character answer, String.hashCode equals its char code, so "C" gives 67 -
            // 65 = 2, the third child. A longer answer gives a hash far outside the child range,
            // so getChildAt returns null and findViewById throws, which sends control into the
            // text-matching branch below.
            if (position == answer.trim().hashCode() - "A".hashCode()) {
                TextView textView = getChildAt(position).findViewById(R.id.tv_choise);
                textView.setBackgroundResource(R.mipmap.choise_correct);
            } else {
                TextView errorTextView = getChildAt(position).findViewById(R.id.tv_choise);
                errorTextView.setBackgroundResource(R.mipmap.choise_error);
                TextView correctTextView = getChildAt(answer.hashCode() - "A".hashCode()).findViewById(R.id.tv_choise);
                correctTextView.setBackgroundResource(R.mipmap.choise_correct);
            }
            if (onResult != null)
                onResult.onResult(position == answer.hashCode() - "A".hashCode());
        } catch (Exception e) {
            // Here the answer is compared with the whole option text after TextUtil.ToDBC and
            // trimming. The correct option is found by the same comparison; if none matches, only
            // the tapped option is marked.
            if (TextUtil.ToDBC(choises[position]).trim().equals(answer)) {
                TextView textView = getChildAt(position).findViewById(R.id.tv_choise);
                textView.setBackgroundResource(R.mipmap.choise_correct);
            } else {
                TextView errorTextView = getChildAt(position).findViewById(R.id.tv_choise);
                errorTextView.setBackgroundResource(R.mipmap.choise_error);
                int correctIndex = -1;
                for (int i = 0; i < choises.length; i++) {
                    if (TextUtil.ToDBC(choises[i]).trim().equals(answer)) {
                        correctIndex = i;
                        break;
                    }
                }
                if (correctIndex>=0&correctIndex<choises.length) {
                    TextView correctTextView = getChildAt(correctIndex).findViewById(R.id.tv_choise);
                    correctTextView.setBackgroundResource(R.mipmap.choise_correct);
                }
            }
            if (onResult != null)
                onResult.onResult(TextUtil.ToDBC(choises[position]).trim().equals(answer));
        }
    }

    private void chosen(Exercise exercise, int position) {
        TextView tvChoise = getChildAt(position).findViewById(R.id.tv_choise);
        // The tag holds the selection state, and an untagged option counts as unselected. A
        // selected option shows the correct-style background until submit.
        boolean chose = tvChoise.getTag() != null && (Boolean) tvChoise.getTag();
        if (chose) {
            tvChoise.setBackgroundResource(R.mipmap.choise_bg);
        } else {
            tvChoise.setBackgroundResource(R.mipmap.choise_correct);
        }
        tvChoise.setTag(!chose);
    }


    public void setOnResultListener(OnResult onResult) {
        this.onResult = onResult;
    }

    public interface OnResult {
        void onResult(boolean result);
    }

    public void submitForMulti(Exercise exercise) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            TextView tvChoise = getChildAt(i).findViewById(R.id.tv_choise);
            tvChoise.setClickable(false);
        }
        ArrayList<String> answers = new ArrayList<>();
        // Answers are split on '|' with surrounding spaces removed, and each must start with its
        // option letter. So "A | C" highlights children 0 and 2 as correct whatever the user
        // picked.
        Collections.addAll(answers, exercise.getAnswer().trim().split("\\s*\\|\\s*"));
        for (String answer : answers) {
            char letter = answer.trim().charAt(0);
            int position = letter - 'A';
            TextView textView = getChildAt(position).findViewById(R.id.tv_choise);
            textView.setBackgroundResource(R.mipmap.choise_correct);
        }
        //获取选中
        ArrayList<String> selectedList = new ArrayList<>();
        boolean isCorrect = true;
        // Selected options are turned back into letters from their index, so child 1 gives "B".
        for (int i = 0; i < childCount; i++) {
            TextView tvChoise = getChildAt(i).findViewById(R.id.tv_choise);
            boolean isSelect = tvChoise.getTag() != null && (Boolean) tvChoise.getTag();
            if (isSelect) {
                selectedList.add("" + (char) (i + 'A'));
            }
        }


        Collections.sort(selectedList, Collator.getInstance(Locale.ENGLISH));
        // The selection is correct only if it has the same size as the answer list and every
        // selected letter appears in it. With answer "A|C" and selection A and B, B gets the error
        // background and the result is false.
        if (selectedList.size() != answers.size()) {
            isCorrect = false;
        }
        for (String selected : selectedList) {
            if (!answers.contains(selected)) {
                TextView errorTextView = getChildAt(selected.charAt(0) - 'A').findViewById(R.id.tv_choise);
                if (errorTextView != null) {
                    errorTextView.setBackgroundResource(R.mipmap.choise_error);
                }
                isCorrect = false;
            }
        }

        if (onResult != null)
            onResult.onResult(isCorrect);
    }
}
