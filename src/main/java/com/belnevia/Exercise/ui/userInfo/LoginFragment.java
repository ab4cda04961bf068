/*
 * A login form for phone and password. login checks that neither field is empty, then signs in
 * with AVUser.logInInBackground. On success the host activity gets
 * UserCenterActivity.LOGIN_RESULT_SUCCESS_CODE as its result and finishes; on failure the
 * exception's message is toasted. The register and reset-password links replace this fragment
 * inside R.id.fgm, the container that LoginActivity adds it to.
 */
package com.belnevia.Exercise.ui.userInfo;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.belnevia.Exercise.R;
import com.belnevia.Exercise.Utils.Toast;
import com.belnevia.Exercise.ui.UserCenterActivity;

/**
 * Login with phone number and password, with links to registration and password reset.
 */
public class LoginFragment extends Fragment implements View.OnClickListener {
    private EditText et_phone;
    private EditText et_password;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        et_phone = (EditText) view.findViewById(R.id.et_phone);
        et_password = (EditText) view.findViewById(R.id.et_password);
        view.findViewById(R.id.tv_login).setOnClickListener(this);
        view.findViewById(R.id.tv_register).setOnClickListener(this);
        view.findViewById(R.id.tv_forget_password).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the three views wired in onCreateView send clicks here; any other id falls through
        // and does nothing.
        switch (v.getId()) {
            case R.id.tv_login:
                login();
                break;
            case R.id.tv_register:
                jumpToOtherFragment(new RegisterFragment());
                break;
            case R.id.tv_forget_password:
                jumpToOtherFragment(new ResetPasswordFragment());
                break;
        }
    }

    private void login() {
        // Input is taken as typed, without trimming, so a value made only of spaces passes the
        // empty checks.
        String phone = et_phone.getText().toString();
        String password = et_password.getText().toString();
        // The phone is checked first, then the password, so at most one hint toast shows per tap.
        if (phone.isEmpty()) {
            Toast.show(getActivity(), getString(R.string.please_input_phone));
            return;
        }
        if (password.isEmpty()) {
            Toast.show(getActivity(), getString(R.string.please_input_password));
            return;
        }
        AVUser.logInInBackground(phone, password, new LogInCallback() {
            @Override
            public void done(AVUser user, AVException e) {
                // This check must come before getActivity(), which returns null once the fragment
                // is detached.
                if (!isAdded()) return;//用户已离开这个界面
                if (e != null) {
                    Toast.show(getActivity(), e.getMessage());
                    return;
                }
                // The result is set before finish() so that the starting activity receives it in
                // onActivityResult.
                getActivity().setResult(UserCenterActivity.LOGIN_RESULT_SUCCESS_CODE);
                getActivity().finish();
            }
        });
    }

    private void jumpToOtherFragment(Fragment fragment) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // No back-stack entry is added, so Back does not return to this form; BaseActivity's
        // onBackPressed finishes the whole screen.
        ft.replace(R.id.fgm, fragment);
        ft.commit();
    }
}
