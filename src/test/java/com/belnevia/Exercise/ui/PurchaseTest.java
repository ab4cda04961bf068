/*
 * Robolectric tests for buying book 1001 from the units screen of `FirstMenuActivity`. A tap on a
 * locked unit opens a `GuidePurchaseDialog`, which loads the price and can check an earlier
 * purchase. Its unlock button swaps it for an `OrderDialog` with a payment spinner and a pay
 * button. The static `PayTask.paidForTests` flag decides whether the Alipay path succeeds, and
 * `tearDown` clears it because it outlives each test. A paid order then offers the full download,
 * and after installation no unit shows a lock.
 */
package com.belnevia.Exercise.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.belnevia.Exercise.R;
import com.belnevia.Exercise.TestSupport;
import com.belnevia.Exercise.dao.DBManager;
import com.belnevia.Exercise.model.Book;
import com.belnevia.Exercise.ui.dialog.AskForDownloadCompletedDialog;
import com.belnevia.Exercise.ui.dialog.DownloadCompletedBookDialog;
import com.belnevia.Exercise.ui.dialog.GuidePurchaseDialog;
import com.belnevia.Exercise.ui.dialog.OrderDialog;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Set up before every test on the sample book 1001.
     */
    private FirstMenuActivity activity;
    private ListView units;

    @Before
    public void setUp() {
        // The device's `ANDROID_ID` becomes the account that the order dialog shows ("dev42").
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");
        Book book = TestSupport.installSampleBook(RuntimeEnvironment.getApplication(), false);
        activity = Robolectric.buildActivity(FirstMenuActivity.class,
                new Intent().putExtra("bookId", book.getBookId())).setup().get();
        units = (ListView) activity.findViewById(R.id.lv_module);
    }

    @After
    public void tearDown() {
        // The flag is static, so without this reset one test's successful payment would carry into
        // the next test in the same JVM.
        PayTask.paidForTests = false;
    }

    @Test
    public void lockedUnitOffersPurchaseAndBothPayWaysEndUnpaid() {
        final Dialog guide = tapUnit(4);
        assertTrue(guide instanceof GuidePurchaseDialog);
        // The price arrives from the server after the dialog opens, so the test waits for its
        // text.
        waitForText(guide, R.id.tv_price, "仅需￥9.9即能永久获得：");
        // The server reports no earlier purchase, so the check ends in the "sorry" toast.
        guide.findViewById(R.id.tv_check_purchased).performClick();
        waitForToast(activity.getString(R.string.sorry_no_purchased));

        // Unlock closes the guide and opens the order dialog in its place.
        guide.findViewById(R.id.tv_unlock).performClick();
        Dialog order = ShadowDialog.getLatestDialog();
        assertTrue(order instanceof OrderDialog && order.isShowing() && !guide.isShowing());
        assertEquals("账号：\n    dev42", text(order, R.id.tv_account));
        assertEquals("    HSD English Grade 3A", text(order, R.id.tv_content));
        assertEquals("价格：9.9元", text(order, R.id.tv_price));
        order.findViewById(R.id.tv_pay).performClick(); // 微信支付, the first choice
        // The WeChat attempt fails in the test environment, so a failure toast is expected.
        waitForToast("支付失败");

        // `waitForToast` compares only the latest toast; without this reset the first failure
        // toast would satisfy the next wait at once.
        ShadowToast.reset();
        payWithAlipay();
        waitForToast("支付失败");
        // Neither failed payment marks the book purchased, and unit 4 stays locked.
        assertFalse(DBManager.getInstance().getBookDao().load("1001").getIsPurchased());
        assertTrue(lockShown(4));
    }

    @Test
    public void paidOrderMarksPurchasedThenFullDownloadUnlocksAll() {
        // With the flag set, the Alipay path reports success.
        PayTask.paidForTests = true;
        payWithAlipay();
        waitForToast("支付成功");
        assertTrue(DBManager.getInstance().getBookDao().load("1001").getIsPurchased());
        // After payment, an alert asks the user to register so the purchase can be restored.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("为了保存购买记录用于恢复解锁，请尽快注册账号", shadowOf(prompt).getMessage().toString());
        prompt.dismiss();
        // The download offer is found among all dialogs shown so far; the last one still showing
        // wins. If none is showing, `ask` stays null and the next line fails.
        Dialog ask = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AskForDownloadCompletedDialog && dialog.isShowing()) {
                ask = dialog;
            }
        }

        // The download button replaces the offer with the download dialog, which closes itself
        // after installing.
        ask.findViewById(R.id.tv_download).performClick();
        final Dialog download = ShadowDialog.getLatestDialog();
        assertTrue(download instanceof DownloadCompletedBookDialog && !ask.isShowing());
        waitForToast(activity.getString(R.string.book_install_success));
        assertEquals(100, ((ProgressBar) download.findViewById(R.id.progress)).getProgress());
        assertFalse(download.isShowing());
        // A unit-5 audio file on disk proves the full book was unpacked, not just the trial part.
        assertTrue(new File(activity.getFilesDir(), "1001/1001/MP3/U51.mp3").isFile());
        Book book = DBManager.getInstance().getBookDao().load("1001");
        assertTrue(book.getIsPurchased() && book.getIsCompleted());
        // Every row, unit or test, must show no lock.
        for (int i = 0; i < units.getAdapter().getCount(); i++) {
            assertFalse(lockShown(i));
        }
    }

    /**
     * Unit 5 is locked as well; this path reaches the order dialog the same way as unit 4 and
     * picks the second payment choice, Alipay.
     */
    private void payWithAlipay() {
        Dialog guide = tapUnit(5);
        waitForText(guide, R.id.tv_price, "仅需￥9.9即能永久获得：");
        guide.findViewById(R.id.tv_unlock).performClick();
        Dialog order = ShadowDialog.getLatestDialog();
        ((Spinner) order.findViewById(R.id.sp_pay_style)).setSelection(1);
        order.findViewById(R.id.tv_pay).performClick();
    }

    private Dialog tapUnit(int position) {
        // Builds a fresh row from the adapter for the click. The latest dialog is returned, which
        // is the one the tap opened only if the tap opens a dialog.
        units.performItemClick(units.getAdapter().getView(position, null, units), position, position);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * A row shows either a unit layout or a test layout: a visible `rl_unit` means the unit lock
     * is checked, otherwise the test lock is.
     */
    private boolean lockShown(int position) {
        View row = units.getAdapter().getView(position, null, units);
        boolean unit = row.findViewById(R.id.rl_unit).getVisibility() == View.VISIBLE;
        return row.findViewById(unit ? R.id.iv_lock_unit : R.id.iv_lock_test).getVisibility() == View.VISIBLE;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Polls until the dialog's text view holds exactly the expected string.
     */
    private static void waitForText(final Dialog dialog, final int id, final String expected) {
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(text(dialog, id));
            }
        });
    }

    private static void waitForToast(final String expected) {
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
