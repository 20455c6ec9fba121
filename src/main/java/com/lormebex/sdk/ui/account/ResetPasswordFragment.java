/*
 * Presents an email and new-password form and asks PassportManager to reset the password.
 * onCreateView inflates the layout and finds the fields, and onActivityCreated, which runs after
 * it, prefills the saved quick-registration username and wires up the buttons. A submit that
 * passes local checks shows a progress dialog and passes this fragment as the callback. onError or
 * onActionSucced then dismisses that dialog and shows a toast. On success the fragment either pops
 * the back stack or swaps in a SignInFragment, depending on popOnSuccess.
 */
package com.lormebex.sdk.ui.account;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.passport.PassportCallback;
import com.lormebex.sdk.passport.PassportManager;
import com.lormebex.sdk.ui.base.BasePassportFragment;
import com.lormebex.sdk.util.DeviceInfo;
import com.lormebex.sdk.util.LogUtil;
import com.lormebex.sdk.util.ResourceUtil;

public  class ResetPasswordFragment extends BasePassportFragment implements PassportCallback {
    private static final String TAG = "ResetPassword";
    private EditText usernameField,newPasswordField;
    private Button submitButton,backButton;
    /**
     * Created fresh on each valid submit and dismissed by whichever callback runs.
     */
    ProgressDialog progressDialog;

    /**
     * When false, success replaces login_root with a SignInFragment. When true, success pops back
     * to the previous screen.
     */
    public boolean popOnSuccess = false;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fields are already set at this point, because onCreateView runs before
        // onActivityCreated.
        GumpPreference preference = GumpPreference.getInstance(getActivity());
        // 登录类型为1时预先填入已保存的用户名
        if(preference.getLoginType() == GumpPreference.ACCOUNT_TYPE_REG) {

            String uname = GumpPreference.getInstance(getActivity()).getQuickUname();
            usernameField.setText(uname);
        }



        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uname  = usernameField.getText().toString();
                String password = newPasswordField.getText().toString();
                if(!TextUtils.isEmpty(uname) && uname.length() >= 4) {
                    if(!DeviceInfo.isValidEmail(uname)) {

                        Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), "invalid_email"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if(TextUtils.isEmpty(password)){
                        Toast.makeText(getActivity(),ResourceUtil.getString(getActivity(),"illegal_reset_pwd_tip"),Toast.LENGTH_SHORT).show();
                        return;
                    }else if(!isValidPassword(password)){
                        Toast.makeText(getActivity(),ResourceUtil.getString(getActivity(),"illegal_pwd_tip"),Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The dialog is shown before the request, and the result arrives later through
                    // this fragment's PassportCallback methods.
                    progressDialog = ProgressDialog.show(getActivity(), "", ResourceUtil.getString(getActivity(),"loading"));
                    PassportManager.getInstance(getActivity()).resetPassword(getActivity(), uname,password, ResetPasswordFragment.this);
                } else {
                    Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), "illegal_uname_tip"),Toast.LENGTH_SHORT).show();

                    return;
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        boolean isLand = GumpSDK.getSettings().isScreenLandscape();
        // The layout is chosen by screen orientation. Both layouts must contain the ids username,
        // new_pwd, submit and btn_back.
        View view = inflater.inflate(ResourceUtil.getLayout(getActivity(),isLand?"fragment_mod_password_land":"fragment_mod_password"),container,false);
        usernameField = (EditText)view.findViewById(ResourceUtil.getId(getActivity(),"username"));
        newPasswordField = (EditText)view.findViewById(ResourceUtil.getId(getActivity(),"new_pwd"));



        submitButton = (Button)view.findViewById(ResourceUtil.getId(getActivity(),"submit"));
        backButton = (Button)view.findViewById(ResourceUtil.getId(getActivity(),"btn_back"));

        return view;
    }

    private boolean isValidPassword(String pwd) {
        // The bounds are inclusive and count characters: "abcdef" (6) passes, while a 21-character
        // password fails.
        return pwd.length() >= 6 && pwd.length() <= 20;
    }


    @Override
    public void onError(int errCode, String msg) {
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        LogUtil.debug(TAG, msg);
        // Network and generic errors share one message. Any other code is only logged and shows no
        // toast.
        switch (errCode) {
            case PassportCallback.ERROR_PASSWORD_INVALID:
                Toast.makeText(getContext(), ResourceUtil.getString(getContext(), "illegal_pwd_invalid"), Toast.LENGTH_SHORT).show();
                break;
            case PassportCallback.ERROR_USER_NOT_FOUND:
                Toast.makeText(getContext(), ResourceUtil.getString(getContext(), "illegal_user_not_exist"), Toast.LENGTH_SHORT).show();
                break;
            case PassportCallback.ERROR_NETWORK:
            case PassportCallback.ERROR_GENERIC:
                Toast.makeText(getContext(), ResourceUtil.getString(getContext(), "cant_change_unknown"), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActionSucced(int type , Object resultObj) {

        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        // TYPE_ACCOUNT and TYPE_RESET_PASSWORD each show their own toast. Any other type shows
        // nothing but still navigates below.
        switch (type){
            case PassportCallback.TYPE_ACCOUNT:
                Toast.makeText(getContext(), ResourceUtil.getString(getContext(), "mod_pwd_success"), Toast.LENGTH_SHORT).show();
                break;
            case PassportCallback.TYPE_RESET_PASSWORD:
                Toast.makeText(getContext(), ResourceUtil.getString(getContext(), "mail_sent_success"), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
        // Navigation happens after every success, whatever the type.
        if(popOnSuccess) {
            getFragmentManager().popBackStack();
        } else {
            getFragmentManager().beginTransaction().replace(ResourceUtil.getId(getActivity(),"login_root"),new SignInFragment()).commit();
        }
    }
}
