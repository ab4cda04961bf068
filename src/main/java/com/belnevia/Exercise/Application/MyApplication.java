/*
 * Application object that opens DBManager when the process starts and gives screens book-related
 * network tasks. checkBookVersion and syncPurchasedBookInfo send GET requests through the
 * HttpManager singleton and act only in their success callbacks. The first compares the server's
 * version with the user_version stored in the book's installed SQLite file and then either opens a
 * download dialog or shows a toast. The second writes each book's purchased flag back to its row.
 * The start, failure and finish callbacks are empty, so a failed request leaves both the screen
 * and the stored data as they were.
 */
package com.belnevia.Exercise.Application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.avos.avoscloud.AVUser;
import com.belnevia.Exercise.R;
import com.belnevia.Exercise.Utils.DownloadUtil;
import com.belnevia.Exercise.Utils.Toast;
import com.belnevia.Exercise.dao.DBManager;
import com.belnevia.Exercise.model.Book;
import com.belnevia.Exercise.nohttp.HttpManager;
import com.belnevia.Exercise.ui.dialog.DownloadNewVersionBookDialog;
import com.yolanda.nohttp.download.DownloadListener;
import com.yolanda.nohttp.rest.OnResponseListener;
import com.yolanda.nohttp.rest.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process, before any activity, so later DBManager.getInstance calls, such
        // as the one in syncPurchasedBookInfo, come after it.
        DBManager.init(this);
    }

    /**
     * 下载书本压缩包到 dir/fileName
     */
    public void downloadBook(Context context, String url, String dir, String fileName, DownloadListener listener) {
        // Delegates to DownloadUtil, which downloads on its own thread and posts the listener
        // callbacks to the main thread.
        DownloadUtil.down(url, dir, fileName, listener);
    }

    /**
     * 向服务器查询书本数据库的最新版本，比已安装的新就下载更新，否则提示已是最新版本
     */
    public void checkBookVersion(final Activity activity, final Book book) {
        HashMap<String, String> params = new HashMap<>();
        params.put("book_id", book.getBookId());
        HttpManager.getInstance().getAsyn("http://www.app-server.example/book/bookInfo/getBookVersion", params, new OnResponseListener<String>() {
            @Override
            public void onStart(int what) {
            }

            @Override
            public void onSucceed(int what, Response<String> response) {
                try {
                    JSONObject object = new JSONObject(response.get());
                    // Any code other than 200 ends handling with neither a dialog nor a toast.
                    if (object.getInt("code") != 200) return;
                    int version = object.getJSONObject("data").getInt("version");
                    // A book with no installed database counts as version 0, so any positive
                    // server version offers the dialog; for example, server 3 against installed 0
                    // shows it, while 3 against 3 shows the last_version toast.
                    if (version > getInstalledBookVersion(book)) {
                        new DownloadNewVersionBookDialog(activity, book, version).show();
                    } else {
                        Toast.show(activity, activity.getString(R.string.last_version));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
            }

            @Override
            public void onFinish(int what) {
            }
        });
    }

    /**
     * 已安装书本数据库的版本（PRAGMA user_version），没有数据库时为 0
     */
    private int getInstalledBookVersion(Book book) {
        // The book id appears three times in the path: for book 42 it is
        // files/42/42/DB/book_42.db.
        File dbFile = new File(getFilesDir().getPath() + "/" + book.getBookId() + "/" + book.getBookId() + "/DB/book_" + book.getBookId() + ".db");
        if (!dbFile.exists()) return 0;
        // The database is opened read-only and closed in finally, so reading the version neither
        // changes the file nor keeps it open.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return db.getVersion();
        } finally {
            db.close();
        }
    }

    /**
     * 向服务器查询每本书的购买情况，保存到本地数据库
     */
    public void syncPurchasedBookInfo() {
        // ANDROID_ID is sent as device_id for every book, and username is added only when a user
        // is logged in, so a logged-out check carries the device id alone.
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Sends one asynchronous request per locally stored book; replies may arrive in any order,
        // and each one updates only its own Book.
        for (final Book book : DBManager.getInstance().getBookDao().loadAll()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("book_id", book.getBookId());
            params.put("device_id", androidId);
            params.put("publishing_id", "HSD");
            if (AVUser.getCurrentUser() != null) {
                params.put("username", AVUser.getCurrentUser().getUsername());
            }
            HttpManager.getInstance().getAsyn("http://www.app-server.example/pay/productionManager/check_my_book", params, new OnResponseListener<String>() {
                @Override
                public void onStart(int what) {
                }

                @Override
                public void onSucceed(int what, Response<String> response) {
                    try {
                        JSONObject object = new JSONObject(response.get());
                        // A reply without a data object or a purchased key throws JSONException,
                        // which is logged and leaves the stored flag unchanged.
                        book.setIsPurchased(object.getJSONObject("data").getBoolean("purchased"));
                        // update writes through the DAO session the entity was attached to when
                        // loadAll loaded it.
                        book.update();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
                }

                @Override
                public void onFinish(int what) {
                }
            });
        }
    }

    public void logout() {
        AVUser.logOut();
    }

    public static String getAppVersionName(Context context) {
        try {
            // Returns an empty string when the package cannot be found.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getApplicationName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
