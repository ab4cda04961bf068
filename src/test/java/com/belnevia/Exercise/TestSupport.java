/*
 * Gives the UI tests their shared setup: startServer lazily starts one AppServer over the stub
 * data directory and publishes its URL and a JSON data file through system properties, waitUntil
 * drives the Robolectric main looper until a condition holds, and installSampleBook uses both to
 * put book 1001 into the database and onto disk. startServer has to run before anything reads
 * those properties, which is why installSampleBook calls it first. The server sits in a static
 * field, so every test in the JVM shares it.
 */
package com.belnevia.Exercise;

import android.content.Context;
import android.os.Looper;

import com.belnevia.Exercise.common.ImportBookDBTool;
import com.belnevia.Exercise.dao.DBManager;
import com.belnevia.Exercise.model.Book;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zeroturnaround.zip.ZipUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import appserver.AppServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared test helpers: the stub app server, waiting on background work, a sample book installed. */
public class TestSupport {
    /**
     * Resolved once against the JVM working directory, so every File built from it points at the
     * same stub data.
     */
    public static final File DATA = new File("stubs/appserver/data").getAbsoluteFile();
    /**
     * Created on the first startServer call and kept for the JVM's lifetime; no code here stops
     * it.
     */
    private static AppServer server;

    /** Starts the stub server once per JVM, points the app's hosts and the LeanCloud stand-in at it. */
    public static synchronized String startServer() {
        try {
            if (server == null) {
                // Port 0 is passed through, and the real address is always read back from baseUrl
                // rather than assumed.
                server = AppServer.start(DATA, 0);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Both properties are set on every call, not only the first, so a test that pointed
        // avoscloud.data elsewhere (AccountTest.useVersions does) gets the sample file back by
        // calling this again.
        System.setProperty("exercise.server", server.baseUrl());
        System.setProperty("avoscloud.data", new File(DATA, "leancloud.json").getPath());
        return server.baseUrl();
    }

    /** Polls the condition, running the main looper in between; fails after 10 s. */
    public static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                // Idling first runs callbacks that background work posted to the main thread, so
                // the condition sees their effects.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                // The deadline is tested after the condition, so a condition met on the last poll
                // still passes.
                if (System.currentTimeMillis() > end) {
                    fail("condition not met within 10 s");
                }
                // With 20 ms between polls, the 10 s limit allows roughly 500 checks.
                Thread.sleep(20);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Stores book 1001 as the book list would, unpacks its trial (or full) zip into files/1001 and imports it. */
    public static Book installSampleBook(Context context, boolean full) {
        String base = startServer();
        try {
            // The list holds {server} placeholders, and replacing them points the download and
            // cover URLs at the running server.
            String list = new String(Files.readAllBytes(new File(DATA, "get_hsd_list.json").toPath()), StandardCharsets.UTF_8)
                    .replace("{server}", base);
            JSONArray data = new JSONObject(list).getJSONArray("data");
            JSONObject object = null;
            // If 1001 appears twice the last match wins; if it is missing, object stays null and
            // the getString below throws.
            for (int i = 0; i < data.length(); i++) {
                if ("1001".equals(data.getJSONObject(i).getString("id"))) {
                    object = data.getJSONObject(i);
                }
            }
            Book book = new Book();
            book.setBookId(object.getString("id"));
            book.setBookName(object.getString("book_name"));
            book.setPublishingId(object.getString("publishing_id"));
            book.setSubjectId(object.getString("subject_id"));
            book.setGrade(object.getString("grade"));
            book.setBookTypeId(object.getString("book_type_id"));
            book.setDownloadTryUrl(object.getString("download_try_url"));
            book.setDownloadCompletedUrl(object.getString("download_completed_url"));
            book.setCoverImageUrl(object.getString("cover_image_url"));
            // The row is stored before the import so that book.update() further down has a row to
            // change.
            DBManager.getInstance().getBookDao().insertOrReplace(book);
            File zip = new File(DATA, full ? "files/books/1001_full.zip" : "files/books/1001_try.zip");
            File dir = new File(context.getFilesDir(), "1001");
            dir.mkdirs();
            ZipUtil.unpack(zip, dir);
            ImportBookDBTool.instalBook(context, book);
            book.setDownload(true);
            // Only the full zip also marks the book purchased and completed; either way the flags
            // are written back by update().
            if (full) {
                book.setIsPurchased(true);
                book.setIsCompleted(true);
            }
            book.update();
            return book;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
