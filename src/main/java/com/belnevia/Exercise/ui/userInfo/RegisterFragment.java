/*
 * Registers an account by phone number in two steps backed by AVUser. Step one checks the phone
 * and password, signs the user up with the phone as both username and mobile number, and locks the
 * verify button behind a 60-second countdown. Step two sends the entered code to
 * verifyMobilePhoneInBackground and, on success, leaves the screen. The countdownTimer field is
 * shared by both the send flow and the failure path, which cancel and restore the button, and it
 * is cancelled when the view is destroyed.
 */
package com.belnevia.Exercise.ui.userInfo;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVMobilePhoneVerifyCallback;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SignUpCallback;
import com.belnevia.Exercise.R;
import com.belnevia.Exercise.Utils.Toast;

/**
 * Phone registration screen: send sign-up request, then confirm with the received code.
 */
public class RegisterFragment extends Fragment implements View.OnClickListener {
    private EditText et_phone;
    private EditText et_verify;
    private EditText et_password;
    private TextView tv_verify;
    private TextView tv_register;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, null);
        et_phone = (EditText) view.findViewById(R.id.et_phone);
        et_verify = (EditText) view.findViewById(R.id.et_verify);
        et_password = (EditText) view.findViewById(R.id.et_password);
        tv_verify = (TextView) view.findViewById(R.id.tv_verify);
        tv_register = (TextView) view.findViewById(R.id.tv_register);

        tv_verify.setOnClickListener(this);
        tv_register.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_verify: {
                verify();
                break;
            }
            case R.id.tv_register: {
                register();
                break;
            }
        }
    }

    private void verify() {
        String phone = et_phone.getText().toString();
        // Password is checked here, before any request is sent, because the sign-up itself carries
        // it; register only needs the code.
        String password = et_password.getText().toString();
        if (phone.isEmpty()) {
            Toast.show(getActivity(), getString(R.string.please_input_phone));
            return;
        }
        if (password.isEmpty()) {
            Toast.show(getActivity(), getString(R.string.please_input_password));
            return;
        }

        // A password shorter than six characters is rejected, e.g. "12345" stops here with a
        // toast.
        if (password.length() < 6) {
            Toast.show(getActivity(), "密码必须至少六位");
            return;
        }

        AVUser user = new AVUser();// 新建 AVUser 对象实例
        user.setUsername(phone);// 设置用户名
        user.setPassword(password);// 设置密码
        // The same phone string is stored as the mobilePhoneNumber field as well as the username.
        user.put("mobilePhoneNumber", phone);
        // Only failures are acted on; on success the countdown keeps running until it finishes.
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(AVException e) {
                if (!isAdded()) return;//用户已离开这个界面
                if (e != null) {
                    // Undoes the lock set below so the user can try again at once; codes 127 and
                    // 214 get their own messages and anything else shows the server message.
                    countDownTimer.cancel();
                    tv_verify.setBackgroundResource(R.mipmap.bg_sms_verify);
                    tv_verify.setClickable(true);
                    tv_verify.setText(R.string.verify);
                    if (e.getCode() == 127) {
                        Toast.show(getActivity(), getString(R.string.phone_number_error));
                    } else if (e.getCode() == 214) {
                        Toast.show(getActivity(), getString(R.string.phone_number_has_already));
                    } else
                        Toast.show(getActivity(), e.getMessage());
                }
            }
        });

        // Runs right after the request is sent, not when it returns, so the button is disabled
        // while the request is in flight.
        countDownTimer.start();
        tv_verify.setBackgroundResource(R.mipmap.bg_cancel_btn);
        tv_verify.setClickable(false);
    }

    private void register() {
        // Only the code is needed; the phone and password were sent earlier by verify.
        final String code = et_verify.getText().toString();
        if (code.isEmpty()) {
            Toast.show(getActivity(), getString(R.string.please_verify));
            return;
        }
        AVUser.verifyMobilePhoneInBackground(code, new AVMobilePhoneVerifyCallback() {

            @Override
            public void done(AVException e) {
                if (!isAdded()) return;//用户已离开这个界面
                if (e == null) {
                    Toast.show(getActivity(), getString(R.string.register_success));
                    // Passes RESULT_CANCELED back to the caller before closing the screen.
                    getActivity().setResult(Activity.RESULT_CANCELED);
                    getActivity().onBackPressed();
                } else {
                    Toast.show(getActivity(), getString(R.string.register_fail) + e.getLocalizedMessage());
                }
            }
        });
    }

    private void jumpToOtherFragment(Fragment fragment) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fgm, fragment);
        ft.commit();
    }

    /**
     * Counts 60 seconds in one-second ticks; onTick shows whole seconds left, e.g. 42500 ms gives
     * "42秒", and onFinish restores the verify button.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            tv_verify.setText(millisUntilFinished / 1000 + "秒");
        }

        @Override
        public void onFinish() {
            tv_verify.setBackgroundResource(R.mipmap.bg_sms_verify);
            tv_verify.setClickable(true);
            tv_verify.setText(R.string.verify);
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops further ticks and the onFinish call from touching tv_verify after the view is
        // gone.
        countDownTimer.cancel();
    }
}
