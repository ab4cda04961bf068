/*
 * Stand-in for the LeanCloud SDK (com.avos.avoscloud): accounts by mobile phone number, kept in
 * the process. Sign-up and a password-reset request "send" a six-digit SMS code, written to the
 * log (tag AVUser) in place of the text message, and keep it; verifying the phone and resetting
 * the password check it. Signing up makes the new user current; login checks the password of a
 * verified account and makes it current.
 * Every answer arrives later on the main thread, as from the cloud.
 */
package com.avos.avoscloud;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class AVUser extends AVObject {
    private static final Map<String, AVUser> users = new HashMap<>();
    private static final Random random = new Random();
    private static AVUser currentUser;

    private String username;
    private String password;
    private boolean verified;
    private String smsCode;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public static AVUser getCurrentUser() {
        return currentUser;
    }

    public static void logOut() {
        currentUser = null;
    }

    /** Registers this user as not yet verified, makes it current and sends a code to its mobilePhoneNumber. */
    public void signUpInBackground(final SignUpCallback callback) {
        inBackground(new Runnable() {
            @Override
            public void run() {
                String phone = (String) get("mobilePhoneNumber");
                if (phone == null || !phone.matches("1\\d{10}")) {
                    callback.done(new AVException(127, "无效的手机号码"));
                    return;
                }
                AVUser old = users.get(username);
                if (old != null && old.verified) {
                    callback.done(new AVException(214, "手机号码已经被注册"));
                    return;
                }
                users.put(username, AVUser.this);
                currentUser = AVUser.this;
                sendCode(AVUser.this);
                callback.done(null);
            }
        });
    }

    public static void verifyMobilePhoneInBackground(final String code, final AVMobilePhoneVerifyCallback callback) {
        inBackground(new Runnable() {
            @Override
            public void run() {
                AVUser user = findByCode(code, false);
                if (user == null) {
                    callback.done(new AVException(603, "无效的短信验证码"));
                    return;
                }
                user.verified = true;
                user.smsCode = null;
                callback.done(null);
            }
        });
    }

    public static void logInInBackground(final String username, final String password, final LogInCallback callback) {
        inBackground(new Runnable() {
            @Override
            public void run() {
                AVUser user = users.get(username);
                if (user == null || !user.verified) {
                    callback.done(null, new AVException(211, "找不到该用户"));
                } else if (!user.password.equals(password)) {
                    callback.done(null, new AVException(210, "用户名和密码不匹配"));
                } else {
                    currentUser = user;
                    callback.done(user, null);
                }
            }
        });
    }

    public static void requestPasswordResetBySmsCodeInBackground(final String phone, final RequestMobileCodeCallback callback) {
        inBackground(new Runnable() {
            @Override
            public void run() {
                for (AVUser user : users.values()) {
                    if (user.verified && phone.equals(user.get("mobilePhoneNumber"))) {
                        sendCode(user);
                        callback.done(null);
                        return;
                    }
                }
                callback.done(new AVException(213, "找不到该手机号码对应的用户"));
            }
        });
    }

    public static void resetPasswordBySmsCodeInBackground(final String code, final String password, final UpdatePasswordCallback callback) {
        inBackground(new Runnable() {
            @Override
            public void run() {
                AVUser user = findByCode(code, true);
                if (user == null) {
                    callback.done(new AVException(603, "无效的短信验证码"));
                    return;
                }
                user.password = password;
                user.smsCode = null;
                callback.done(null);
            }
        });
    }

    private static void sendCode(AVUser user) {
        user.smsCode = String.format("%06d", random.nextInt(1000000));
        Log.i("AVUser", "SMS to " + user.get("mobilePhoneNumber") + ": verification code " + user.smsCode);
    }

    private static AVUser findByCode(String code, boolean verified) {
        for (AVUser user : users.values()) {
            if (user.verified == verified && code.equals(user.smsCode)) return user;
        }
        return null;
    }
}
