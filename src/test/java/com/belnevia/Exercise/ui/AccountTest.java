/*
 * Drives the account screens as a user would, with each test starting from MainActivity's user
 * icon and going into UserCenterActivity. Moves between screens go through open, which takes the
 * intent the previous activity started, checks its target class and builds that activity from it;
 * results are handed back with receiveResult. click idles the main looper after each tap, so
 * posted work and toasts are in place before asserting. The @After hook logs out and restores the
 * data file, so no session or version list carries over into the next test.
 */
package com.belnevia.Exercise.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.belnevia.Exercise.R;
import com.belnevia.Exercise.TestSupport;
import com.belnevia.Exercise.nohttp.HttpManager;
import com.belnevia.Exercise.ui.dialog.VersionUpdateDialog;
import com.belnevia.Exercise.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account and the user center, the app update query, binding purchases and the WeChat callback screen: from MainActivity's user icon. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The test registers and logs in with this number, and expects it to appear as the username.
     */
    private static final String PHONE = "13800000001";
    private MainActivity main;
    private UserCenterActivity center;

    @Before
    public void openUserCenter() {
        TestSupport.startServer();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.iv_user).performClick();
        // The click only records a started intent, and open builds the real activity from it.
        center = open(main, UserCenterActivity.class);
    }

    @After
    public void logOut() {
        AVUser.logOut();
        // useVersions may have redirected avoscloud.data; calling this again sets it back.
        TestSupport.startServer(); // back to the sample avoscloud.data
    }

    @Test
    public void registerBindUserInfoLogoutResetAndLogin() throws Exception {
        // A fixed ANDROID_ID gives the device a known identity, which the order bind dialog after
        // login depends on.
        Settings.Secure.putString(center.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1001");
        click(center, R.id.tv_username);
        LoginActivity login = open(center, LoginActivity.class);
        click(login, R.id.tv_register);
        type(login, R.id.et_phone, PHONE);
        type(login, R.id.et_password, "secret1");
        click(login, R.id.tv_verify);
        // The verification code requested by the tap above is read back from the log.
        type(login, R.id.et_verify, smsCode());
        click(login, R.id.tv_register);
        assertEquals(login.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
        // The result has to be delivered by hand; the login's own intent is passed as the request
        // it answers.
        shadowOf(center).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
        assertEquals(PHONE, text(center, R.id.tv_username));

        // This device's orders not yet tied to the account are offered once logged in; another device has none
        TestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog bind = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("HSD English Grade 3A", bind.getListView().getAdapter().getItem(0));
        // A direct query for a different device id returns an empty list, so offers are tied to
        // the device.
        assertEquals("{\"data\":[]}", HttpManager.getInstance().post("https://www.app.example/pay/sync/unbindOrderByDevice",
                Collections.singletonMap("device_id", "another-phone")));
        // Binding answers asynchronously, so the test waits for the success toast instead of
        // checking right away.
        bind.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final String bound = center.getString(R.string.bind_success);
        TestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return bound.equals(ShadowToast.getTextOfLatestToast());
            }
        });

        click(center, R.id.tv_username);
        assertEquals(PHONE, text(open(center, UserInfoActivity.class), R.id.tv_username));
        // Logging out clears the current user and finishes the center, so a fresh center is opened
        // from main below.
        click(center, R.id.tv_logout);
        assertNull(AVUser.getCurrentUser());
        assertTrue(center.isFinishing());

        main.findViewById(R.id.iv_user).performClick();
        center = open(main, UserCenterActivity.class);
        click(center, R.id.tv_username);
        login = open(center, LoginActivity.class);
        // Logging in with empty fields must first prompt for the phone.
        click(login, R.id.tv_login);
        assertEquals(login.getString(R.string.please_input_phone), ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_phone, PHONE);
        type(login, R.id.et_password, "wrong12");
        click(login, R.id.tv_login);
        // The wrong password produces a fixed error text, which is compared literally.
        assertEquals("用户名和密码不匹配", ShadowToast.getTextOfLatestToast());

        // A reset whose answer comes after the user has left the screen does no harm.
        ActivityController<LoginActivity> leaving = Robolectric.buildActivity(LoginActivity.class, login.getIntent()).setup();
        click(leaving.get(), R.id.tv_forget_password);
        type(leaving.get(), R.id.et_phone, PHONE);
        click(leaving.get(), R.id.tv_verify);
        type(leaving.get(), R.id.et_verify, smsCode());
        type(leaving.get(), R.id.et_password, "newpass0");
        // There is no idle after this click, so the reply is still queued when the activity is
        // torn down.
        leaving.get().findViewById(R.id.tv_reset).performClick();
        leaving.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        click(login, R.id.tv_forget_password);
        type(login, R.id.et_phone, PHONE);
        click(login, R.id.tv_verify);
        // Picks a six-digit code sure to differ from the real one: 111111 if the real code is
        // 000000, otherwise 000000.
        type(login, R.id.et_verify, smsCode().equals("000000") ? "111111" : "000000");
        type(login, R.id.et_password, "newpass1");
        click(login, R.id.tv_reset);
        assertEquals("无效的短信验证码", ShadowToast.getTextOfLatestToast());
        // No new code was requested, so the last logged code is still the one sent for this reset.
        type(login, R.id.et_verify, smsCode());
        click(login, R.id.tv_reset);
        assertEquals(login.getString(R.string.reset_success), ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_phone, PHONE);
        type(login, R.id.et_password, "newpass1");
        click(login, R.id.tv_login);
        assertTrue(login.isFinishing());
        assertEquals(UserCenterActivity.LOGIN_RESULT_SUCCESS_CODE, shadowOf(login).getResultCode());
        shadowOf(center).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
        assertEquals(PHONE, text(center, R.id.tv_username));
    }

    @Test
    public void userCenterEntries() throws Exception {
        // The version comes from the package manager, so the test follows whatever version the
        // manifest declares.
        String version = center.getPackageManager().getPackageInfo(center.getPackageName(), 0).versionName;
        assertTrue(text(center, R.id.tv_version).endsWith("(" + version + ")"));

        click(center, R.id.ll_feed_back);
        // The started intent carries the mail intent under EXTRA_INTENT, so the inner intent is
        // unpacked and checked.
        Intent mail = shadowOf(center).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(version));

        click(center, R.id.ll_share);
        Dialog board = ShadowDialog.getLatestDialog();
        // clickText returns false when no entry has this text, which fails the assertion.
        assertTrue(clickText(board.getWindow().getDecorView(), "短信"));
        Intent sms = shadowOf(center).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith(center.getString(R.string.app_name)));
        // Picking an entry must also dismiss the share board.
        assertTrue(!board.isShowing());

        click(center, R.id.ll_about);
        open(center, AboutActivity.class);
        click(center, R.id.ll_weixin_public);
        // open fails unless the next started intent targets this class.
        open(center, WeixinPublicActivity.class);

        // The WeChat callback screen opens
        Robolectric.buildActivity(WXEntryActivity.class).setup();
    }

    @Test
    public void checkUpdateOffersNewestNewerVersionElseLatestToast() throws Exception {
        // With versions 1 to 3 stored, the dialog shows v3's text: the highest versionCode is
        // offered even though only v2 is marked necessary.
        useVersions("{\"versionCode\":1,\"necessity\":false,\"description\":\"v1\"},"
                + "{\"versionCode\":2,\"necessity\":true,\"description\":\"v2\"},"
                + "{\"versionCode\":3,\"necessity\":false,\"description\":\"v3\"}");
        click(center, R.id.ll_check_update);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof VersionUpdateDialog);
        assertEquals("v3", ((TextView) dialog.findViewById(R.id.tv_description)).getText().toString());
        dialog.dismiss();

        // Only version 1 remains, which leaves nothing newer, so a toast replaces the dialog.
        useVersions("{\"versionCode\":1,\"necessity\":false,\"description\":\"v1\"}");
        click(center, R.id.ll_check_update);
        assertEquals(center.getString(R.string.last_version), ShadowToast.getTextOfLatestToast());
    }

    private void useVersions(String rows) throws Exception {
        // Each call writes a new temp file; the property points at it until @After's startServer
        // resets it.
        File file = File.createTempFile("leancloud", ".json");
        Files.write(file.toPath(), ("{\"ApkVersion\":[" + rows + "]}").getBytes(StandardCharsets.UTF_8));
        System.setProperty("avoscloud.data", file.getPath());
    }

    /**
     * getNextStartedActivity consumes the intent, so successive calls take started activities in
     * order; if none was started, intent is null and the test fails.
     */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after every tap lets toasts, dialogs and posted callbacks settle before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * No idle is needed here, because setText takes effect at once.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Searches depth-first and clicks only the first TextView whose text matches, then stops.
     */
    private static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            view.performClick();
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** The code the LeanCloud stand-in last "sent" by SMS, read from its log line. */
    private static String smsCode() {
        // Takes the newest AVUser log line and its last six characters; this throws if nothing has
        // been logged under that tag yet.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AVUser");
        String message = logs.get(logs.size() - 1).msg;
        return message.substring(message.length() - 6);
    }
}
