/*
 * Shows the account screen: the user name or a login prompt, the avatar, the app version, and
 * entries for update check, feedback, sharing and info pages. refreshInfo derives isLogin from the
 * current AVUser and runs again whenever a started activity returns, so login or profile changes
 * show at once. All clicks go through one onClick switch on the view id. For a logged-in user it
 * also asks a server, at most once a day, for purchased books tied to this device but not to the
 * account, and offers them in a dialog.
 */
package com.belnevia.Exercise.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.belnevia.Exercise.Application.MyApplication;
import com.belnevia.Exercise.R;
import com.belnevia.Exercise.Utils.AvatarUtils;
import com.belnevia.Exercise.Utils.Device;
import com.belnevia.Exercise.Utils.SharePreferencesUtil;
import com.belnevia.Exercise.Utils.ShareUtil;
import com.belnevia.Exercise.bean.Book;
import com.belnevia.Exercise.nohttp.HttpManager;
import com.belnevia.Exercise.ui.dialog.BindDeviceBookDialog;
import com.belnevia.Exercise.ui.dialog.VersionUpdateDialog;
import com.yolanda.nohttp.rest.OnResponseListener;
import com.yolanda.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserCenterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Used for both the login and the user info launches; onActivityResult does not check the
     * codes.
     */
    public static final int LOGIN_REQUEST_CODE = 0;
    public static final int LOGIN_RESULT_SUCCESS_CODE = 1;
    private TextView tv_username, tv_logout, tv_version;
    private ImageView iv_avatar;
    private LinearLayout ll_check_update, ll_feed_back, ll_about, ll_weixin_public, ll_share;
    /**
     * Cached login state, set only by refreshInfo. onClick reads it, so it must be refreshed after
     * any change to the current user.
     */
    private boolean isLogin = false;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);
        setBack();
        findView();
        refreshInfo();

        initAvatar();
        String versionName = MyApplication.getAppVersionName(this);
        // append keeps the label already in the layout and adds the version name in parentheses
        // after it.
        tv_version.append(" (" + versionName + ")");
    }

    private void initAvatar() {
        // Without a current user the default avatar is shown; otherwise AvatarUtils loads that
        // user's avatar into the view.
        if (AVUser.getCurrentUser() == null) {
            iv_avatar.setImageResource(R.mipmap.avatar_boy);
        } else {
            AvatarUtils.getAvatar(this, AVUser.getCurrentUser(), iv_avatar);
        }
    }

    private void refreshInfo() {
        if (AVUser.getCurrentUser() == null) {
            isLogin = false;
        } else {
            isLogin = true;
        }
        // initAvatar runs in both branches because the user may have changed while another screen
        // was open. findUnbindUserOrder runs only for a logged-in user and limits itself to once a
        // day.
        if (isLogin) {
            tv_username.setText(AVUser.getCurrentUser().getUsername());
            tv_logout.setVisibility(View.VISIBLE);
            initAvatar();
            findUnbindUserOrder();
        } else {
            tv_username.setText("登录/注册");
            tv_logout.setVisibility(View.GONE);
            initAvatar();
        }
    }


    private void findView() {
        tv_username = (TextView) findViewById(R.id.tv_username);
        tv_logout = (TextView) findViewById(R.id.tv_logout);
        iv_avatar = (ImageView) findViewById(R.id.iv_avatar);
        ll_share = (LinearLayout) findViewById(R.id.ll_share);
        ll_check_update = (LinearLayout) findViewById(R.id.ll_check_update);
        ll_feed_back = (LinearLayout) findViewById(R.id.ll_feed_back);
        ll_about = (LinearLayout) findViewById(R.id.ll_about);
        ll_weixin_public = (LinearLayout) findViewById(R.id.ll_weixin_public);
        tv_version = (TextView) findViewById(R.id.tv_version);

        // All click targets share this activity as their listener, and onClick tells them apart by
        // view id.
        ll_share.setOnClickListener(this);
        tv_username.setOnClickListener(this);
        ll_weixin_public.setOnClickListener(this);
        tv_logout.setOnClickListener(this);
        iv_avatar.setOnClickListener(this);
        ll_check_update.setOnClickListener(this);
        ll_feed_back.setOnClickListener(this);
        ll_about.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_username:
            case R.id.iv_avatar:
                // Tapping the name or the avatar opens user info when logged in and login
                // otherwise. Both use startActivityForResult, so refreshInfo runs when the user
                // comes back.
                if (isLogin) {
                    Intent intent = new Intent(this, UserInfoActivity.class);
                    startActivityForResult(intent, LOGIN_REQUEST_CODE);
                } else {
                    go2Login();
                }
                break;
            case R.id.tv_logout:
                // Logout goes through the application object, then onBackPressed closes this
                // screen, so no refresh is done here.
                if (isLogin) {
                    ((MyApplication) getApplication()).logout();
                    UserCenterActivity.this.onBackPressed();
                }
                break;
            case R.id.ll_check_update:
                checkUpdate();
                break;
            case R.id.ll_feed_back:
                feedBack();
                break;
            case R.id.ll_share:
                ShareUtil.getInstance().showShareBoard(this);
                break;
            case R.id.ll_about:
                Intent about = new Intent(this, AboutActivity.class);
                startActivity(about);
                break;
            case R.id.ll_weixin_public:
                Intent weixinIntent = new Intent(this, WeixinPublicActivity.class);
                startActivity(weixinIntent);
                break;
        }
    }

    private void feedBack() {
        // The mail body is prefilled with the device name, Android release and app version, so
        // every report carries them.
        String subject = String.format("%1$s 反馈", getString(R.string.app_name));
        String body = String.format("非常感谢您的反馈!\n您的设备是：%1$s\n安卓版本是：%2$s\n应用版本是：%3$s\n请描述您的反馈建议：\n",
                Device.getDeviceName(), Build.VERSION.RELEASE, Device.getAppVersionName(UserCenterActivity.this));
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type asks for a mail-capable app. If no activity can take the intent,
        // the ActivityNotFoundException is caught and a toast is shown.
        sendIntent.setType("message/rfc822");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"service@app.example"});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            startActivity(Intent.createChooser(sendIntent, "Send feedback..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "当前手机无法发送邮件", Toast.LENGTH_SHORT).show();
        }
    }

    private void checkUpdate() {
        try {
            // The installed versionCode is the lower bound: the query keeps only ApkVersion rows
            // with a higher code, newest first, so list.get(0) is the latest. With code 12
            // installed and rows 13 and 15, row 15 is offered.
            int versionCode = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
            AVQuery<AVObject> query = new AVQuery<>("ApkVersion");
            query.whereGreaterThan("versionCode", versionCode);
            query.orderByDescending("versionCode");
            query.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> list, AVException e) {
                    // A failed query shows its error; a null or empty list shows the already-latest toast.
                    if (e != null) {
                        com.belnevia.Exercise.Utils.Toast.show(UserCenterActivity.this, e.getMessage());
                    } else if (list == null || list.isEmpty()) {
                        com.belnevia.Exercise.Utils.Toast.show(UserCenterActivity.this, getString(R.string.last_version));
                    } else {
                        AVObject object = list.get(0);
                        // necessity is unboxed straight to boolean, so each row needs a non-null
                        // value there. It goes to the dialog with the download link and the
                        // description.
                        boolean necessity = (boolean) object.get("necessity");
                        String downUrl = (String) object.get("downUrl");
                        String description = (String) object.get("description");
                        new VersionUpdateDialog(UserCenterActivity.this, necessity, downUrl, description).show();
                    }
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    private void go2Login() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every result, whatever the request or result code, so the screen shows the
        // current user after a login or profile change.
        refreshInfo();
    }

    //绑定设备书籍
    private void findUnbindUserOrder() {
        // Time of the last attempt, 0 if there has been none. A gap under 86,400,000 ms returns
        // early. The new time is saved before the request, so a failed call still uses up the day:
        // a run at 08:00 blocks further calls until 08:00 the next day.
        long lastFTime = (long) SharePreferencesUtil.get(this, "findUnbindUserOrder", 0L);
        long currentTimeMillis = System.currentTimeMillis();
        //每天最多查询一次与设备关联、但与当前用户未关联的书籍交易号
        if (currentTimeMillis - lastFTime < 24 * 60 * 60 * 1000) return;
        SharePreferencesUtil.put(this, "findUnbindUserOrder", currentTimeMillis);
        // The device's ANDROID_ID is sent as the device_id query parameter to identify this
        // device.
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String url = "https://www.app.example/pay/sync/unbindOrderByDevice" + "?device_id=" + android_id;
        HttpManager.getInstance().getAsyn(url, new OnResponseListener<String>() {
            @Override
            public void onStart(int what) {

            }

            @Override
            public void onSucceed(int what, Response<String> response) {
                // Expects a JSON object whose "data" array holds book_id, trado_no and book_name
                // for each entry. Any parse error is caught and only printed, so no dialog
                // appears.
                try {
                    String res = response.get();
                    JSONObject jsonObject = new JSONObject(res);
                    JSONArray data = jsonObject.getJSONArray("data");
                    int length = data.length();
                    if (length == 0) return;
                    List<Book> books = new ArrayList<>();
                    for (int i = 0; i < length; i++) {
                        JSONObject item = data.getJSONObject(i);
                        String book_id = item.getString("book_id");
                        String tradoNo = item.getString("trado_no");
                        String bookName = item.getString("book_name");
                        Book book = new Book(book_id, tradoNo, bookName);
                        books.add(book);
                    }
                    if (books.isEmpty()) return;
                    // The response arrives asynchronously, so the dialog is skipped if the
                    // activity is already closing.
                    if (UserCenterActivity.this.isFinishing()) return;
                    BindDeviceBookDialog dialog = new BindDeviceBookDialog(books, UserCenterActivity.this);
                    dialog.show(UserCenterActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // Failures are ignored. The day's timestamp is already saved, so there is no retry
            // until the 24 hours pass.
            @Override
            public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {

            }

            @Override
            public void onFinish(int what) {

            }
        });

    }
}
