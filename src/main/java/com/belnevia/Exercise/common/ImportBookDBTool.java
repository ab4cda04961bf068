/*
 * Imports a book's bundled SQLite database into the app's own store. The database is looked up
 * under the app files directory at bookId/bookId/DB. Its tables are read in a fixed order:
 * t_lesson becomes Menu rows, t_exerciseGroup and t_exercise become two levels of ExerciseGroup
 * rows, and t_question becomes Exercise rows built by ExerciseContrustor. The t_exercise pass must
 * run before t_question because it fills the exerciseID-to-kind map that each question needs. Each
 * list is written through DBManager with a single insertOrReplaceInTx call.
 */
package com.belnevia.Exercise.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.belnevia.Exercise.dao.DBManager;
import com.belnevia.Exercise.model.Book;
import com.belnevia.Exercise.model.Exercise;
import com.belnevia.Exercise.model.ExerciseGroup;
import com.belnevia.Exercise.model.Menu;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 解析书本数据库，导入数据
 */

public class ImportBookDBTool {

    /**
     * Public entry point that only delegates to installContent, so it returns nothing and reports
     * no failure to find a database.
     */
    public static void instalBook(Context context, Book book) {
        installContent(context, book);

    }

    private static void installContent(Context context, Book book){
        //安装内容
        File dbDir = new File(context.getFilesDir().getPath() + "/" + book.getBookId() + "/" + book.getBookId() + "/DB");

        File[] files = dbDir.listFiles();

        // A missing DB directory, an empty one, or one without a .db file ends the import
        // silently, with nothing written.
        if (dbDir.exists()){

            if (files == null || files.length == 0) {
                return;
            }

            File dbFile = null;

            // Only the first file whose name contains .db is used. File.listFiles gives no
            // ordering guarantee, so when several files match, which one is chosen is not fixed.
            for (File f : files){
                if (f.getName().contains(".db")){
                    dbFile = f;
                    break;
                }
            }

            if (dbFile == null) {
                return;
            }

            SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);

            // Each lesson becomes a Menu with zero progress, keyed by lessonID and tagged with the
            // book id.
            List<Menu> menus = new ArrayList<Menu>();
            Cursor cursor_lesson = sqLiteDatabase.rawQuery("select * from t_lesson", null);
            while (cursor_lesson.moveToNext()) {
                String lid = cursor_lesson.getString(cursor_lesson.getColumnIndex("lessonID"));
                int kindId = cursor_lesson.getInt(cursor_lesson.getColumnIndex("kindID"));
                String name = cursor_lesson.getString(cursor_lesson.getColumnIndex("unitName"));
                int beginPage = cursor_lesson.getInt(cursor_lesson.getColumnIndex("beginPage"));
                menus.add(new Menu(lid, kindId, name, beginPage, 0.0f, book.getBookId()));
            }
            cursor_lesson.close();

            // Menus are written before the other tables are read, so they stay saved even if a
            // later step throws.
            DBManager.getInstance().getMenuDao().insertOrReplaceInTx(menus);

            List<ExerciseGroup> exerciseGroups = new ArrayList<>();
            Cursor cursor_exerciseGroup = sqLiteDatabase.rawQuery("select * from t_exerciseGroup", null);
            while (cursor_exerciseGroup.moveToNext()) {
                String exerciseGroupName = cursor_exerciseGroup.getString(cursor_exerciseGroup.getColumnIndex("exerciseGroupName"));
                int exerciseGroupId = cursor_exerciseGroup.getInt(cursor_exerciseGroup.getColumnIndex("exerciseGroupID"));
                ExerciseGroup exerciseGroup = new ExerciseGroup();

                exerciseGroup.setExerciseGroupName(exerciseGroupName);
                // Rows from t_exerciseGroup become top-level groups at level 1, identified by
                // exerciseGroupID.
                exerciseGroup.setGroupLevel(1);
                exerciseGroup.setBookId(book.getBookId());
                exerciseGroup.setExerciseGroupId(exerciseGroupId);

                exerciseGroups.add(exerciseGroup);
            }
            cursor_exerciseGroup.close();


            // exerciseID 到 kindID 的对应关系
            Map<Integer, Integer> exerciseKindMap = new HashMap<>();
            Cursor cursor_exercise = sqLiteDatabase.rawQuery("select * from t_exercise", null);
            while (cursor_exercise.moveToNext()) {
                String exerciseName = cursor_exercise.getString(cursor_exercise.getColumnIndex("exerciseName"));
                int kindID = cursor_exercise.getInt(cursor_exercise.getColumnIndex("kindID"));
                int exerciseID = cursor_exercise.getInt(cursor_exercise.getColumnIndex("exerciseID"));
                String lessonID = cursor_exercise.getString(cursor_exercise.getColumnIndex("lessonID"));
                int exerciseGroupID = cursor_exercise.getInt(cursor_exercise.getColumnIndex("exerciseGroupID"));

                boolean haveRecord = cursor_exercise.getInt(cursor_exercise.getColumnIndex("haveRecordScore")) != 0;

                exerciseKindMap.put(exerciseID, kindID);

                ExerciseGroup exerciseGroup = new ExerciseGroup();

                exerciseGroup.setExerciseGroupName(exerciseName);
                // Each t_exercise row becomes a level 2 group. It is linked to its lesson through
                // menuId and to its level 1 group through parentExerciseGroupId, and it carries
                // its kind and a needScore flag set when haveRecordScore is nonzero.
                exerciseGroup.setGroupLevel(2);
                exerciseGroup.setKindId(kindID);
                exerciseGroup.setExerciseId(exerciseID);
                exerciseGroup.setNeedScore(haveRecord);

                exerciseGroup.setBookId(book.getBookId());
                exerciseGroup.setMenuId(lessonID);
                exerciseGroup.setParentExerciseGroupId(exerciseGroupID);

                exerciseGroups.add(exerciseGroup);

            }
            cursor_exercise.close();


            // Both group levels go into one batch, so level 1 and level 2 rows are written
            // together.
            DBManager.getInstance().getExerciseGroupDao().insertOrReplaceInTx(exerciseGroups);


            List<Exercise> exercises = new ArrayList<>();
            Cursor cursor_question = sqLiteDatabase.rawQuery("select * from t_question", null);

            while (cursor_question.moveToNext()) {

                int eId = cursor_question.getInt(cursor_question.getColumnIndex("exerciseID"));
                Log.i("123", "exerciseGroupId" + eId);

                // Every question's exerciseID must appear in t_exercise. A missing key makes the
                // map return null, and unboxing it to int throws a NullPointerException, which
                // stops the import before any Exercise is saved.
                Exercise exercise = ExerciseContrustor.newInstanceFromCursor(cursor_question, exerciseKindMap.get(eId), book);
                exercises.add(exercise);
            }

            cursor_question.close();
            DBManager.getInstance().getExerciseDao().insertOrReplaceInTx(exercises);
            // The book database is closed only after all three batches are written.
            sqLiteDatabase.close();

        }
    }


}
