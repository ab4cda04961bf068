/*
 * A plain holder pairing one word with its score. The setters accept any value without checks, and
 * score is 0 until it is set.
 */
package com.belnevia.Exercise.common;

/**
 * 评测结果中的一个单词及其得分（AttributeTextView 按分数着色）
 */
public class AttributeWord {
    private String word;
    private float score;

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }
}
