/*
 * Robolectric tests for the network jobs: the book list on first and later starts, book downloads
 * over Wi‑Fi, mobile data or no network, an interrupted download, the app update, and failed
 * server requests. Every test starts from `setUp`, which starts the local test server through
 * `TestSupport` and fakes a connected Wi‑Fi network on the shadowed `ConnectivityManager`. A test
 * switches the network with `network` and reads stored books through `book`. It waits on
 * asynchronous work with `waitUntil`, polling a view, the database or the latest toast.
 */
package com.belnevia.Exercise.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnevia.Exercise.R;
import com.belnevia.Exercise.TestSupport;
import com.belnevia.Exercise.Utils.SharePreferencesUtil;
import com.belnevia.Exercise.dao.DBManager;
import com.belnevia.Exercise.model.Book;
import com.belnevia.Exercise.ui.dialog.DownloadNewVersionBookDialog;
import com.belnevia.Exercise.ui.dialog.VersionUpdateDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static com.belnevia.Exercise.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    /**
     * The application from Robolectric's runtime; `setUp` assigns it before `network` uses it to
     * reach the connectivity service.
     */
    private Application app;

    @Before
    public void setUp() {
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        // Wi‑Fi is the default, so a tap on a downloadable book starts at once; under mobile data
        // the app asks for confirmation first (see `tapOnUndownloadedBooks`).
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void restoreServer() {
        // The server is started again after each test as well as before it, so each test meets the
        // server `setUp` gives it.
        TestSupport.startServer();
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type fakes having no active network at all; for example, `network(-1)` makes
        // the active network info null. Any other type gets a connected, available network of that
        // type with subtype 0.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static Book book(String id) {
        // Loads through the shared DAO session, so it can return a cached entity; tests call
        // `clearDaoSession` first when they need the row as stored.
        return DBManager.getInstance().getBookDao().load(id);
    }

    /** First start: waits until the list is stored and shown. */
    private MainActivity startWithList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final GridView grid = (GridView) activity.findViewById(R.id.gv_book);
        // Two grid cells mean both books from the server's list were stored and bound;
        // `startWithList` returns only then.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getChildCount() == 2;
            }
        });
        return activity;
    }

    /**
     * `getChildAt` counts laid-out children, so `i` matches the adapter position only while the
     * grid shows its first item at the top.
     */
    private static View cell(MainActivity activity, int i) {
        return ((GridView) activity.findViewById(R.id.gv_book)).getChildAt(i);
    }

    private static void tap(MainActivity activity, int i) {
        GridView grid = (GridView) activity.findViewById(R.id.gv_book);
        // The position and the row id are both passed as `i`.
        grid.performItemClick(cell(activity, i), i, i);
    }

    /**
     * Wraps a toast check as a condition that `waitUntil` can poll.
     */
    private static Callable<Boolean> toast(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        };
    }

    @Test
    public void firstStartShowsTheServersBooksAndSavesTheirCovers() {
        MainActivity activity = startWithList();
        assertEquals("English Grade 3A", ((TextView) cell(activity, 0).findViewById(R.id.tv_book_name)).getText().toString());
        assertEquals("English Grade 3B", ((TextView) cell(activity, 1).findViewById(R.id.tv_book_name)).getText().toString());
        // A book that was only listed shows its "not downloaded" mark.
        assertEquals(View.VISIBLE, cell(activity, 0).findViewById(R.id.tv_undownload).getVisibility());
        assertEquals("english", book("1001").getSubjectId());
        // The cover is fetched and saved after the list is shown, so the test waits for the stored
        // cover before it expects the cell's image.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return book("1001").getCoverImage() != null;
            }
        });
        assertNotNull(((ImageView) cell(activity, 0).findViewById(R.id.iv_cover)).getDrawable());
    }

    @Test
    public void laterStartReloadsTheListAndStoresThePurchaseAnswer() {
        // The wait polls this same entity instance, so it sees the purchase answer only if the app
        // updates the session's copy. A DAO count of 2 means both listed books are stored.
        final Book book = TestSupport.installSampleBook(app, true);
        SharePreferencesUtil.put(app, "checkUpdate", 1L);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DBManager.getInstance().getBookDao().count() == 2 && !book.getIsPurchased();
            }
        });
        // Clearing the session makes the next loads read the database, which proves the purchase
        // answer was saved and the download flag was kept.
        DBManager.getInstance().clearDaoSession();
        assertFalse(book("1001").getIsPurchased());
        assertTrue(book("1001").getDownload());
    }

    @Test
    public void tapOnUndownloadedBooks() {
        final MainActivity activity = startWithList();
        // The second book cannot be downloaded, so the tap only shows a toast.
        tap(activity, 1);
        assertEquals(activity.getString(R.string.can_not_download), ShadowToast.getTextOfLatestToast());
        // With no active network, the tap stops at the network toast.
        network(-1);
        tap(activity, 0);
        assertEquals(activity.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
        // Under mobile data, the tap first shows an alert whose message mentions the mobile
        // network; its positive button starts the download.
        network(ConnectivityManager.TYPE_MOBILE);
        tap(activity, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("手机移动网络"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return book("1001").getDownload() && cell(activity, 0).findViewById(R.id.tv_undownload).getVisibility() == View.GONE;
            }
        });
        // The archive is unpacked under `files/1001/1001`, the zip is removed afterwards, and the
        // book's 7 menus are stored.
        assertTrue(new File(app.getFilesDir(), "1001/1001/DB/book_1001.db").isFile());
        assertFalse(new File(app.getFilesDir(), "1001.zip").exists());
        assertEquals(7, book("1001").getBookToMenu().size());
    }

    @Test
    public void secondTapWhileDownloadingToastsAndABrokenDownloadEnds() throws Exception {
        final MainActivity activity = startWithList();
        // A loopback socket with a backlog of 1 stands in for the download host, so the test
        // controls exactly how many bytes arrive.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Set on the session's cached entity and not saved, so the download uses this address only
        // because the app reads that same instance.
        book("1001").setDownloadTryUrl("http://127.0.0.1:" + server.getLocalPort() + "/1001_try.zip");
        tap(activity, 0);
        Socket socket = server.accept();
        OutputStream out = socket.getOutputStream();
        // The headers announce 1000 bytes but only 100 are sent, so the round progress bar should
        // settle at 100 / 1000 = 10 percent.
        out.write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n".getBytes("UTF-8"));
        out.write(new byte[100]);
        out.flush();
        final ProgressBar progress = (ProgressBar) cell(activity, 0).findViewById(R.id.pg_round);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return progress.getProgress() == 10;
            }
        });
        assertEquals(View.VISIBLE, progress.getVisibility());
        // A tap on a book whose download is still running only shows a toast.
        tap(activity, 0);
        assertEquals("当前书本正在下载", ShadowToast.getTextOfLatestToast());
        // Closing the socket cuts the body short; the download then ends, hides its progress bar
        // and leaves the book not downloaded.
        socket.close();
        server.close();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return progress.getVisibility() == View.GONE;
            }
        });
        assertFalse(book("1001").getDownload());
    }

    @Test
    public void appUpdateDownloadsTheApkAndStartsTheInstaller() throws Exception {
        final UserCenterActivity activity = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        // Checking for an update shows a `VersionUpdateDialog`; its update button downloads the
        // APK and then starts the installer.
        activity.findViewById(R.id.ll_check_update).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof VersionUpdateDialog;
            }
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_update).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The installer's file must match byte for byte the APK the test server serves from
        // `TestSupport.DATA`.
        assertTrue(Arrays.equals(Files.readAllBytes(new File(TestSupport.DATA, "files/apk/app.apk").toPath()),
                Files.readAllBytes(new File(intent.getData().getPath()).toPath())));
    }

    @Test
    public void failedPriceRequestShowsTheErrorToast() throws Exception {
        TestSupport.installSampleBook(app, false);
        // Binding port 0 and closing the socket at once yields a local port nothing listens on, so
        // connections to it are refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // The app's server address comes from this system property, so every request in the rest
        // of the test fails.
        System.setProperty("exercise.server", "http://127.0.0.1:" + closed.getLocalPort());
        Intent intent = new Intent(app, FirstMenuActivity.class).putExtra(MainActivity.BOOK_ID, "1001");
        FirstMenuActivity activity = Robolectric.buildActivity(FirstMenuActivity.class, intent).setup().get();
        ListView units = (ListView) activity.findViewById(R.id.lv_module);
        // Position 4 is a locked unit; its tap asks the server for the price, and the refused
        // request ends in the error toast. No row view is needed for the click.
        units.performItemClick(null, 4, 4);
        waitUntil(toast(activity.getString(R.string.laod_production_error)));

        // The book update's download link request fails: the update's progress dialog goes away.
        final DownloadNewVersionBookDialog update = new DownloadNewVersionBookDialog(activity,
                DBManager.getInstance().getBookDao().load("1001"), 2);
        // Showing the dialog triggers its link request, which fails against the closed port.
        update.show();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !update.isShowing();
            }
        });
    }
}
