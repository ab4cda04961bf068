/*
 * Shows a word spaced out letter by letter and, through compareResult, recolours each letter white
 * or red against the right answer.
 */
package com.belnevia.Exercise.widget;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

public class WordBoardTextView extends TextView {
    public WordBoardTextView(Context context) {
        super(context);
    }

    public WordBoardTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Appends a space after every character, so "cat" displays as "c a t ".
     */
    public void setText(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            sb.append(text.charAt(i));
            sb.append(" ");
        }
        super.setText(sb.toString());
    }

    public boolean compareResult(String rightWords) {
        StringBuilder sb = new StringBuilder();
        // Removing spaces undoes setText's padding but also drops spaces that were in the word
        // itself. rightWords must be at least this long or charAt throws; e.g. shown "cat" checked
        // against "cot" paints c and t white, a red, and returns false.
        String text = getText().toString().replaceAll(" ", "");
        boolean isAllRight = true;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == rightWords.charAt(i)) {
                sb.append(setWhite(text.charAt(i) + ""));
            } else {
                isAllRight = false;
                sb.append(setRed(text.charAt(i) + ""));
            }
        }
        super.setText(Html.fromHtml(sb.toString()));
        return isAllRight;
    }

    private String setRed(String text) {
        return "<font color='#d34f3f'><b>" + text + " </b></font>";
    }

    private String setWhite(String text) {
        return "<font color='#ffffff'><b>" + text + " </b></font>";
    }
}
