/*
 * Keeps one process-wide DaoSession over the writable database exercise.db and hands out its Daos.
 * init must run before getInstance, which only returns the stored instance and is null until then.
 * Each call to init opens a new session and replaces the old instance. All Dao getters read from
 * the same session, so they share its entity cache, which clearDaoSession empties.
 */
package com.belnevia.Exercise.dao;

import android.content.Context;

import com.belnevia.Exercise.model.BookDao;
import com.belnevia.Exercise.model.DaoMaster;
import com.belnevia.Exercise.model.DaoSession;
import com.belnevia.Exercise.model.ExerciseDao;
import com.belnevia.Exercise.model.ExerciseGroupDao;
import com.belnevia.Exercise.model.MenuDao;
import com.belnevia.Exercise.model.RecordDao;
import com.belnevia.Exercise.model.WrongNoteDao;

/**
 * 数据库管理：打开应用数据库，提供各个 Dao
 */
public class DBManager {
    private static final String DB_NAME = "exercise.db";
    private static DBManager instance;
    private DaoMaster daoMaster;
    private DaoSession daoSession;

    private DBManager(Context context) {
        // Uses the application context, so the long-lived singleton keeps no reference to the
        // activity or other context that was passed in.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context.getApplicationContext(), DB_NAME, null);
        daoMaster = new DaoMaster(helper.getWritableDatabase());
        daoSession = daoMaster.newSession();
    }

    public static synchronized void init(Context context) {
        instance = new DBManager(context);
    }

    public static DBManager getInstance() {
        return instance;
    }

    /**
     * 清除缓存的实体，之后读取的都是数据库中的最新值
     */
    public void clearDaoSession() {
        daoSession.clear();
    }

    public BookDao getBookDao() {
        return daoSession.getBookDao();
    }

    public MenuDao getMenuDao() {
        return daoSession.getMenuDao();
    }

    public ExerciseGroupDao getExerciseGroupDao() {
        return daoSession.getExerciseGroupDao();
    }

    public ExerciseDao getExerciseDao() {
        return daoSession.getExerciseDao();
    }

    public RecordDao getRecordDao() {
        return daoSession.getRecordDao();
    }

    public WrongNoteDao getWrongNoteDao() {
        return daoSession.getWrongNoteDao();
    }
}
