/*
 * Turns one row of a book's t_question table into an Exercise, decrypting AES-protected columns
 * and reshaping them by exercise kind. newInstanceFromCursor reads only the cursor's current row,
 * so the caller must position the cursor first. It sends the decrypted beginTime list through
 * loadSpeechBeginTime and loadSpeechDurationTime, and both rely on getMS to turn timestamps into
 * milliseconds. DECRYPT is the single decryption point and uses the shared keyStr for every
 * column.
 */
package com.belnevia.Exercise.common;

import android.database.Cursor;
import android.util.Log;

import com.belnevia.Exercise.Utils.TextUtil;
import com.belnevia.Exercise.model.Book;
import com.belnevia.Exercise.model.Exercise;

public class ExerciseContrustor {
    /**
     * Key handed to CryptAES for every column this class decrypts.
     */
    private static final String keyStr = "REPLACE_WITH_KEY";

    /**
     * The Exercise id joins the book id and the row's _id, so book B1, row 42 gives B1-42, which
     * keeps ids apart across books. Kinds outside 1 to 8 match no case and get only the common
     * fields set before the switch.
     */
    public static Exercise newInstanceFromCursor(Cursor cursor, int kindId, Book book) {
        Exercise exercise = new Exercise();
        exercise.setId(book.getBookId() + "-"  + cursor.getInt(cursor.getColumnIndex("_id")));
        exercise.setExerciseIndex(cursor.getInt(cursor.getColumnIndex("questionID")));
        exercise.setExerciseGroupId(cursor.getInt(cursor.getColumnIndex("exerciseID")));
        exercise.setBookId(book.getBookId());

        // Every imported exercise starts with zero completion.
        exercise.setCompleted(0f);

        exercise.setKindId(kindId);
        switch (kindId){
            case 1:
                // The decrypted beginTime holds pipe-separated timestamps. Given
                // 00:01.5|00:03.25|00:04.100, the begin times become 1500|3250 and the durations
                // 1750|850. Each has one value fewer than the timestamps because the last
                // timestamp only marks an end.
                exercise.setBeginTime(loadSpeechBeginTime(DECRYPT(cursor.getString(cursor.getColumnIndex("beginTime"))).split("\\|")));
                exercise.setDuration(loadSpeechDurationTime(DECRYPT(cursor.getString(cursor.getColumnIndex("beginTime"))).split("\\|")));
                exercise.setAnswer(TextUtil.ToDBC(DECRYPT(cursor.getString(cursor.getColumnIndex("topic")))));
                break;
            case 2:
                exercise.setBeginTime(loadSpeechBeginTime(DECRYPT(cursor.getString(cursor.getColumnIndex("beginTime"))).split("\\|")));
                exercise.setDuration(loadSpeechDurationTime(DECRYPT(cursor.getString(cursor.getColumnIndex("beginTime"))).split("\\|")));
                exercise.setQuestion(TextUtil.ToDBC( DECRYPT(cursor.getString(cursor.getColumnIndex("topic")))));
                exercise.setAnswer(TextUtil.ToDBC( DECRYPT(cursor.getString(cursor.getColumnIndex("solution")))));
                break;
            case 3:
                exercise.setBeginTime(loadSpeechBeginTime(DECRYPT(cursor.getString(cursor.getColumnIndex("beginTime"))).split("\\|")));
                exercise.setDuration(loadSpeechDurationTime(DECRYPT(cursor.getString(cursor.getColumnIndex("beginTime"))).split("\\|")));
                String question = TextUtil.ToDBC( DECRYPT(cursor.getString(cursor.getColumnIndex("topic"))));
                // 按 W:/M: 拆分对话，奇数段为题目，偶数段为答案
                String[] speeches = question.split("W:|w:|M:|m:");
                // Text before the first speaker label lands in speeches[0] and is skipped because
                // the loop starts at 1. For W: Hi M: Hello W: Bye this yields question Hi|Bye and
                // answer Hello, with pipes placed only between entries.
                String strM = "";
                String strW = "";

                for(int i = 1; i < speeches.length; i++) {
                    if (i % 2 == 1) {
                        if (i != 1) {
                            strM += "|";
                        }
                        strM += speeches[i].trim();
                    } else {
                        if (i != 2) {
                            strW += "|";
                        }
                        strW += speeches[i].trim();

                    }
                }

                exercise.setQuestion(strM);
                exercise.setAnswer(strW);

                break;
            case 4:
                exercise.setBeginTime(loadSpeechBeginTime(DECRYPT(cursor.getString(cursor.getColumnIndex("beginTime"))).split("\\|")));
                exercise.setDuration(loadSpeechDurationTime(DECRYPT(cursor.getString(cursor.getColumnIndex("beginTime"))).split("\\|")));
                exercise.setQuestion(TextUtil.ToDBC( DECRYPT(cursor.getString(cursor.getColumnIndex("topic")))));
                // Kinds 4 and 6 normalise and trim the image name, while kinds 5 and 8 store
                // topicImg as read. topicImg is never decrypted in any kind.
                exercise.setTopicImg(TextUtil.ToDBC(cursor.getString(cursor.getColumnIndex("topicImg"))).trim());
                // Unlike kind 2, the kind 4 answer is stored decrypted but is not passed through
                // ToDBC.
                exercise.setAnswer(DECRYPT(cursor.getString(cursor.getColumnIndex("solution"))));
                break;
            case 5:
                exercise.setBeginTime(loadSpeechBeginTime(DECRYPT(cursor.getString(cursor.getColumnIndex("beginTime"))).split("\\|")));
                exercise.setDuration(loadSpeechDurationTime(DECRYPT(cursor.getString(cursor.getColumnIndex("beginTime"))).split("\\|")));
                exercise.setChoise(DECRYPT(cursor.getString(cursor.getColumnIndex("choise"))));
                exercise.setTopicImg(cursor.getString(cursor.getColumnIndex("topicImg")));
                exercise.setQuestion(DECRYPT(cursor.getString(cursor.getColumnIndex("topic"))));
                exercise.setAnswer(TextUtil.ToDBC(DECRYPT(cursor.getString(cursor.getColumnIndex("solution")))).trim());
                break;
            case 6:
                exercise.setBeginTime(loadSpeechBeginTime(DECRYPT(cursor.getString(cursor.getColumnIndex("beginTime"))).split("\\|")));
                exercise.setDuration(loadSpeechDurationTime(DECRYPT(cursor.getString(cursor.getColumnIndex("beginTime"))).split("\\|")));
                exercise.setChoise(DECRYPT(cursor.getString(cursor.getColumnIndex("choise"))));
                // A solution of T becomes an empty answer and F becomes a single space. Any other
                // decrypted value is kept as the answer.
                String statusStr = DECRYPT(cursor.getString(cursor.getColumnIndex("solution")));
                if(statusStr.equals("T")) {
                    statusStr = "";
                } else if(statusStr.equals("F")) {
                    statusStr = " ";
                }

                String corraectStr = "";
                if(statusStr.equals("T")) {
                    corraectStr = "";
                } else {
                    corraectStr = statusStr;
                }
                exercise.setAnswer(corraectStr);
                exercise.setQuestion(DECRYPT(cursor.getString(cursor.getColumnIndex("topic"))));
                exercise.setTopicImg(TextUtil.ToDBC(cursor.getString(cursor.getColumnIndex("topicImg"))).trim());
                break;
            case 7:
                exercise.setBeginTime(loadSpeechBeginTime(DECRYPT(cursor.getString(cursor.getColumnIndex("beginTime"))).split("\\|")));
                exercise.setDuration(loadSpeechDurationTime(DECRYPT(cursor.getString(cursor.getColumnIndex("beginTime"))).split("\\|")));
                exercise.setQuestion(TextUtil.ToDBC(DECRYPT(cursor.getString(cursor.getColumnIndex("topic")))));
                exercise.setAnswer(TextUtil.ToDBC(DECRYPT(cursor.getString(cursor.getColumnIndex("solution")))));
                break;
            case 8:
                exercise.setBeginTime(loadSpeechBeginTime(DECRYPT(cursor.getString(cursor.getColumnIndex("beginTime"))).split("\\|")));
                exercise.setDuration(loadSpeechDurationTime(DECRYPT(cursor.getString(cursor.getColumnIndex("beginTime"))).split("\\|")));
                exercise.setChoise(DECRYPT(cursor.getString(cursor.getColumnIndex("choise"))));
                exercise.setTopicImg(cursor.getString(cursor.getColumnIndex("topicImg")));
                exercise.setQuestion(DECRYPT(cursor.getString(cursor.getColumnIndex("topic"))));
                exercise.setAnswer(TextUtil.ToDBC(DECRYPT(cursor.getString(cursor.getColumnIndex("solution")))).trim());
                break;
        }

        return exercise;
    }

    /**
     * Converts every timestamp except the last to milliseconds and joins them with pipes. A single
     * timestamp yields an empty string.
     */
    private static String loadSpeechBeginTime(String[] strRes) {
        long[] beginTimeArray = new long[strRes.length - 1];
        for(int i = 0; i < strRes.length - 1; i++) {

            beginTimeArray[i] = getMS(strRes[i]);
        }
        String ret = "";
        for (int i = 0; i< beginTimeArray.length; i++){
            ret += beginTimeArray[i];
            if (i < beginTimeArray.length-1)
                ret += "|";
        }
        return ret;
    }

    /**
     * Each duration is the next timestamp minus the current one, so n timestamps give n-1
     * durations. Timestamps out of order produce negative values.
     */
    private static String loadSpeechDurationTime(String[] strRes) {
        long[] durationArray = new long[strRes.length - 1];
        for(int i = 0; i < strRes.length - 1; i++) {
            long beginTime = getMS(strRes[i]);
            long endTime = getMS(strRes[i+1]);

            durationArray[i] = endTime - beginTime;
        }
        String ret = "";
        for (int i = 0; i< durationArray.length; i++){
            ret += durationArray[i];
            if (i < durationArray.length-1)
                ret += "|";
        }
        return ret;
    }

    /**
     * Any exception from CryptAES is logged and the input is returned unchanged, so columns stored
     * as plain text pass through. Callers cannot tell a decrypted value from an untouched one.
     */
    public static String DECRYPT(String encrypted) {
        try {
            return CryptAES.AES_Decrypt(keyStr, encrypted);
        } catch (Exception e) {
            Log.i("123", "error：" + encrypted);
            return encrypted;
        }
    }

    // 将 分:秒.毫秒 格式的时间转换为毫秒
    private static long getMS(String timeStr){
        // Splitting on colon and dot must give at least three numeric parts, or an exception is
        // thrown. The fraction's digit count sets its scale: 5 means 500 ms, 25 means 250 ms, and
        // three or more digits count as milliseconds, so 01:02.5 gives 60000 + 2000 + 500 = 62500.
        String[] strRes = timeStr.trim().split(":|\\.");
        long ret = 0;
        ret += (Long.parseLong(strRes[0]) * 60 * 1000) + (Long.parseLong(strRes[1]) * 1000);
        if(strRes[2].length() == 1) {
            ret += Long.parseLong(strRes[2]) * 100;
        } else if(strRes[2].length() == 2) {
            ret += Long.parseLong(strRes[2]) * 10;
        } else {
            ret += Long.parseLong(strRes[2]);
        }
        return ret;
    }
}
