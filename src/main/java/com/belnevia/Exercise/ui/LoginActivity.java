package com.belnevia.Exercise.ui;

import android.os.Bundle;

import com.belnevia.Exercise.R;
import com.belnevia.Exercise.ui.userInfo.LoginFragment;

/**
 * The account screen: hosts LoginFragment in R.id.fgm, which the register and reset password
 * fragments replace in turn.
 */
public class LoginActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle("登录/注册");
        setBack();
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.fgm, new LoginFragment()).commit();
        }
    }
}
