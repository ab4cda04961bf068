/*
 * Shows every item of a BaseAdapter as a direct child of a LinearLayout, for an ordering exercise.
 * Tapped items get sequence numbers and are later checked against the correct order. setAdapter
 * builds the children, and refreshByAnswer redraws the numbers from the host's list of picked
 * positions. showCorrectAnswer reveals the expected numbers and marks mismatches.
 */
package com.belnevia.Exercise.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnevia.Exercise.R;

import java.util.List;

/**
 *
 * 用LinearLayout模拟列表，逐项添加adapter生成的子View。
 * @ClassName LinearLayoutForListView
 */
public class LinearLayoutForListView extends LinearLayout {
    public LinearLayoutForListView(Context context) {
        super(context);
    }

    public LinearLayoutForListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutForListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdapter(BaseAdapter adapter,final AdapterView.OnItemClickListener onClickListener) {
        removeAllViews();
        int count = adapter.getCount();
        for (int i=0;i<count;i++){
            // Views are created without recycling or a parent. A click forwards the index as both
            // position and id, with a null AdapterView.
            View content = adapter.getView(i, null, null);
            content.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            final int position = i;
            content.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onItemClick(null,v, position,position);
                }
            });
            addView(content);
        }
    }
    public void refreshByAnswer(List<Integer> positions){
        int childCount = getChildCount();
        for (int i=0;i<childCount;i++){
            View childView = getChildAt(i);
            TextView tvSequence = childView.findViewById(R.id.tv_sequence);
            TextView tvAnswer = childView.findViewById(R.id.tv_answer);
            tvSequence.setVisibility(GONE);
            tvAnswer.setVisibility(GONE);
        }
        // Positions are 1-based child indexes in tap order, so [3, 1] labels child 2 with "1" and
        // child 0 with "2".
        for (int i = 0; i < positions.size(); i++) {
            TextView tvSequence = getChildAt(positions.get(i)-1).findViewById(R.id.tv_sequence);
            tvSequence.setText(i+1+"");
            tvSequence.setVisibility(VISIBLE);
        }
    }

    public void showCorrectAnswer(String[] answers) {
        int childCount = getChildCount();
        // answers must hold an entry for every child. Each item is compared with the text of its
        // sequence label, which refreshByAnswer hides but does not clear, and any mismatch gets
        // the error background.
        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            TextView answer = childView.findViewById(R.id.tv_answer);
            answer.setText(answers[i]);
            answer.setVisibility(VISIBLE);
            childView.setClickable(false);
            TextView tvSequence = childView.findViewById(R.id.tv_sequence);
            if (answer.getText().toString().equals(tvSequence.getText().toString())) {
                childView.findViewById(R.id.tv_choise).setBackgroundResource(R.mipmap.choise_bg);
            } else {
                childView.findViewById(R.id.tv_choise).setBackgroundResource(R.mipmap.choise_error);
            }
        }
    }
}
