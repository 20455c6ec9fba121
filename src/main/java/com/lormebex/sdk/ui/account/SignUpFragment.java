/*
 * Runs the registration screen. It checks the email, password and confirmation, then sends a
 * registration request through ApiClient with an XOR-encoded password. Once the server accepts, it
 * logs in through PassportManager with the plain password. A successful login notifies
 * GumpSDK.loginStateListener and finishes the activity, while a failed login shows a toast and
 * pops back to the previous screen. The back button pops the back stack, or finishes the activity
 * when the stack is empty.
 */
package com.lormebex.sdk.ui.account;

import android.accounts.Account;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.api.ApiClient;
import com.lormebex.sdk.api.ApiResponse;
import com.lormebex.sdk.passport.PassportCallback;
import com.lormebex.sdk.passport.PassportManager;
import com.lormebex.sdk.ui.ErrorClearingWatcher;
import com.lormebex.sdk.ui.base.BasePassportFragment;
import com.lormebex.sdk.util.DeviceInfo;
import com.lormebex.sdk.util.LogUtil;
import com.lormebex.sdk.util.ResourceUtil;
import com.lormebex.sdk.util.XorEncoder;
import com.lormebex.sdk.json.ResponseParser;

import rx.Subscriber;

public class SignUpFragment extends BasePassportFragment {

    public final static String TAG = "SignUpFragment";

    private EditText usernameInput, pwdInput, confirmPwdInput;

    private TextView errorText;
    private Button signUpButton, backButton;

    /**
     * Assigned in onActivityCreated and used only by registerAndLogin, after registration
     * succeeds.
     */
    private PassportManager passportManager;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        /**旋转屏幕 创建不同的页面**/
        if(GumpSDK.getSettings().isScreenLandscape()){
            // Both layouts must provide the ids looked up below.
            view = inflater.inflate(ResourceUtil.getLayout(
                    getActivity(), "fragment_signup_land"), container, false);
        }else{
            view = inflater.inflate(ResourceUtil.getLayout(
                    getActivity(), "fragment_signup"), container, false);
        }
        usernameInput = (EditText) view.findViewById(ResourceUtil.getId(getActivity(),"username"));

        pwdInput = (EditText) view.findViewById(ResourceUtil.getId(getActivity(),"pwd"));

        confirmPwdInput = (EditText) view.findViewById(ResourceUtil.getId(getActivity(),"confirm_pwd"));

        errorText = (TextView) view.findViewById(ResourceUtil.getId(getActivity(),"tv_error"));

        signUpButton = (Button) view.findViewById(ResourceUtil.getId(getActivity(),"signup"));

        backButton = (Button) view.findViewById(ResourceUtil.getId
                (getActivity(),"btn_back"));

        /**注册点击事件*/
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // All validation and the network call happen in signUp.
                signUp();
            }
        });

        /**返回键*/
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A back-stack entry exists when the screen was opened from SignInFragment; when
                // the stack is empty, the activity is closed.
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                } else {
                    getActivity().finish();
                }
            }
        });


        return view;
    }




    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // clear error msg label, when it's changed
        usernameInput.addTextChangedListener(new ErrorClearingWatcher(errorText));
        pwdInput.addTextChangedListener(new ErrorClearingWatcher(errorText));
        confirmPwdInput.addTextChangedListener(new ErrorClearingWatcher(errorText));
        // Fetched after the view exists; sign-up clicks reach it only after registration has
        // succeeded.
        passportManager = PassportManager.getInstance(getActivity());

    }

    /**填入选中的账号**/
    private void fillUsername(Account account) {
        usernameInput.setText(account.name);
        pwdInput.requestFocus();
    }

    private void signUp() {

        final String email = usernameInput.getText().toString();
        final String pwd = pwdInput.getText().toString();
        final String confirmPwd = confirmPwdInput.getText().toString();

        // Checks run in order: length, email format, password range, confirmation range, then
        // equality. For example, "secret1" against "secret2" passes both range checks and fails
        // with illegal_confirm_pwd.
        if (!TextUtils.isEmpty(email) && email.length() >= 4) {

            if (!DeviceInfo.isValidEmail(email)) {
                errorText.setText(ResourceUtil.getString(getActivity(), "invalid_email"));
            } else {
                if (!TextUtils.isEmpty(pwd) && pwd.length() >= 6
                        && pwd.length() <= 20) {

                    // A password or confirmation outside 6 to 20 characters shows the same
                    // illegal_pwd_tip message.
                    if (!TextUtils.isEmpty(confirmPwd) && confirmPwd.length() >= 6
                            && confirmPwd.length() <= 20) {

                        if (!confirmPwd.equals(pwd)) {
                            errorText.setText(ResourceUtil.getString(getActivity(), "illegal_confirm_pwd"));
                        } else {

                            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "",
                                    ResourceUtil.getString(getActivity(), "loading"));

                            // Only the encoded password is sent here; the raw pwd is kept for the
                            // login that follows.
                            ApiClient
                                    .getInstance()
                                    .register(email, XorEncoder.encode(pwd))
                                    .subscribe(new Subscriber<ApiResponse>() {

                                        @Override
                                        public void onCompleted() {
                                            // The dialog closes on completion or on error; onNext
                                            // never closes it.
                                            progressDialog.cancel();
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            progressDialog.cancel();
                                            errorText.setText(ResourceUtil.getString(getActivity(),
                                                    "signup_fail"));

                                        }

                                        @Override
                                        public void onNext(ApiResponse response) {
                                            // CODE_SUCCESS moves on to login, 100011 shows
                                            // illegal_user_exist, and any other code shows
                                            // signup_fail.
                                            if (response.getCode() == ResponseParser.CODE_SUCCESS) {
                                                registerAndLogin(email,pwd);
                                            }else if(response.getCode() == 100011){
                                                errorText.setText(ResourceUtil.getString(getActivity(),
                                                        "illegal_user_exist"));
                                            }else {
                                                errorText.setText(ResourceUtil.getString(getActivity(),
                                                        "signup_fail"));
                                            }
                                        }

                                    });
                        }

                    } else {
                        errorText.setText(ResourceUtil.getString(getActivity(),
                                "illegal_pwd_tip"));
                    }

                } else {
                    errorText.setText(ResourceUtil.getString(getActivity(),
                            "illegal_pwd_tip"));
                }
            }

        } else {

            errorText.setText(ResourceUtil.getString(getActivity(),
                    "illegal_uname_tip"));
        }

    }

    private void registerAndLogin(final String username,final String pwd) {

        // Logs in with the new email and the plain password, with no progress dialog shown.
        passportManager.login(getActivity(), username, pwd, new PassportCallback() {
            @Override
            public void onActionSucced(int callbackType, Object responseResult) {
                if (GumpSDK.loginStateListener != null) {
                    GumpSDK.loginStateListener
                            .onLoginSuccess((GumpUser) responseResult);
                }
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

            @Override
            public void onError(int errorCode, String responseMsg) {
                LogUtil.debug(TAG, responseMsg);
                String errorTip = "";
                // Codes other than these three leave errorTip at its initial value.
                switch (errorCode) {
                    case PassportCallback.ERROR_USER_NOT_FOUND:
                        errorTip = ResourceUtil.getString(getActivity(),
                                "illegal_user_not_exist");
                        break;
                    case PassportCallback.ERROR_PASSWORD_INVALID:
                        errorTip = ResourceUtil.getString(getActivity(),
                                "illegal_pwd_invalid");
                        break;
                    case PassportCallback.ERROR_GENERIC:
                        errorTip = ResourceUtil.getString(getActivity(),
                                "login_fail");
                        break;
                }
                Toast.makeText(getActivity(), errorTip, Toast.LENGTH_SHORT).show();

                // Pops back to the previous fragment, such as SignInFragment when sign-up was
                // opened from there, and does nothing if the stack is empty.
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
            }
        });
    }
}
