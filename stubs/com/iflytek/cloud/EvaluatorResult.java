// Stand-in for the speech SDK's evaluation result: the scores as a JSON text
// {"total_score":..,"words":[{"content":..,"score":..}..]}.
package com.iflytek.cloud;

public class EvaluatorResult {
    private final String resultString;

    public EvaluatorResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
