/*
 * Renders a sentence as bold, coloured words from a JSON list of per-word scores. If the plain
 * text's word count does not roughly match the scored list, it shows the plain text instead.
 * setAttributeText parses the list, checks the count, then joins one font-tagged fragment per word
 * from the three private builders.
 */
package com.belnevia.Exercise.widget;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.belnevia.Exercise.common.AttributeWord;

import java.util.List;

/**
 * 显示属性文字颜色
 * @ClassName AttributeTextView
 */
public class AttributeTextView extends TextView {
    public AttributeTextView(Context context) {
        super(context);
    }

    public AttributeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAttributeText(String json, String text) {
        List<AttributeWord> array = JSONArray.parseArray(json, AttributeWord.class);
        if (array == null) {
            return;
        }
        // The plain text's space-separated word count must fall strictly between size-3 and
        // size+7. With 10 scored words, 8 to 16 words pass; anything else shows the raw text.
        if (text.split(" ").length>array.size()-3&&text.split(" ").length<array.size()+7){
            String html = "";
            for (AttributeWord attributeWord : array) {
                // Scores of 60 and up use #b1ec78, 40 to 59 use #999999, and anything lower uses
                // #f97779.
                if (attributeWord.getScore() >= 60) {
                    html += setGreen(attributeWord.getWord());
                } else if (attributeWord.getScore() >= 40 && attributeWord.getScore() < 60) {
                    html += setBlack(attributeWord.getWord());
                } else {
                    html += setRed(attributeWord.getWord());
                }
            }
            setText(Html.fromHtml(html));
        }
        else setText(text);
    }

    private String setRed(String data) {
        return "<font color='#f97779'><b>" + data + " </b></font>";
    }

    private String setBlack(String data) {
        return "<font color='#999999'><b>" + data + " </b></font>";
    }

    private String setGreen(String data) {
        return "<font color='#b1ec78'><b>" + data + " </b></font>";
    }
}
