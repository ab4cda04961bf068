/*
 * Parses the raw payment result string into resultStatus and result; other keys are skipped, and a
 * null input leaves both fields null.
 */
package com.belnevia.Exercise.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 支付宝支付结果，如 resultStatus={9000};result={...};memo={...}
 */
public class PayResult {
    // 取值到 "};下一个键={" 或结尾为止，result 中可以含有 ; 和 }
    private static final Pattern FIELD = Pattern.compile("(\\w+)=\\{(.*?)\\}(?=;\\w+=\\{|$)", Pattern.DOTALL);
    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        Matcher matcher = FIELD.matcher(rawResult);
        // For resultStatus={9000};result={a;b}};memo={} the lazy group stops only before ;memo={,
        // so result becomes a;b}. A key that appears twice keeps its last value.
        while (matcher.find()) {
            if ("resultStatus".equals(matcher.group(1))) {
                resultStatus = matcher.group(2);
            } else if ("result".equals(matcher.group(1))) {
                result = matcher.group(2);
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
