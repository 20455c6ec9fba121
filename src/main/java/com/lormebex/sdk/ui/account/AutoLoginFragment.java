/*
 * Runs a login in the background behind a progress dialog, then reports the outcome to
 * GumpSDK.loginStateListener and closes the host activity. onCreate obtains the PassportManager
 * and the dialog. onActivityCreated reads "actionType" from the fragment arguments and hands this
 * fragment to dispatchLogin as the result callback. onActionSucced or onError then dismisses the
 * dialog, notifies the listener and finishes the activity. The fragment must be created with an
 * arguments Bundle.
 */
package com.lormebex.sdk.ui.account;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.passport.PassportCallback;
import com.lormebex.sdk.passport.PassportManager;
import com.lormebex.sdk.util.LogUtil;
import com.lormebex.sdk.util.ResourceUtil;
import com.lormebex.sdk.callback.LoginStateListener;

public class AutoLoginFragment extends DialogFragment implements PassportCallback {

    private static final String TAG = "AutoLoginFragment";
    private PassportManager passportManager;
    private ProgressDialog progressDialog;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is fetched here because onActivityCreated uses it to start the login.
        passportManager = PassportManager.getInstance(getActivity());

        if (null == progressDialog) {
            progressDialog = new ProgressDialog(getActivity());
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no dialog, setShowsDialog(false) makes the fragment behave as a plain fragment
        // instead of trying to show a null dialog.
        if (progressDialog == null) {
            // auto handle dimiss this dialog
            setShowsDialog(false);
        }
        return progressDialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle argument = getArguments();
        // getArguments() must return a non-null Bundle. A missing "actionType" key reads as 0.
        int actionType = argument.getInt("actionType");
        // This fragment is passed twice, once as the host and once as the PassportCallback that
        // receives the result.
        passportManager.dispatchLogin(this,actionType,this);
    }


    @Override
    public void onDestroyView() {
        // For a retained fragment, clearing the dismiss message keeps the dialog's dismissal on
        // view teardown, such as during rotation, from dismissing the fragment itself.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onActionSucced(int type ,Object resultObj) {
        // The order is dismiss the dialog, notify the listener, then finish the activity.
        dismiss();
        if(null!= GumpSDK.loginStateListener){
            // resultObj is cast to GumpUser, so a success result of any other type throws
            // ClassCastException here.
            GumpSDK.loginStateListener.onLoginSuccess((GumpUser)resultObj);
        }
        if(null!=getActivity()) {
            getActivity().finish();
        }

    }

    @Override
    public void onError(int errCode, String msg) {
        dismiss();
        LogUtil.debug(TAG, msg);
        String loginfail = ResourceUtil.getString(getContext(), "login_fail");
        int errorCode;
        // Three passport error codes map to specific listener codes. Any other code, including
        // ERROR_GENERIC, becomes CODE_ERROR.
        switch (errCode) {
            case PassportCallback.ERROR_SESSION_EXPIRED:
                errorCode = LoginStateListener.CODE_SESSION_EXPIRED;
                break;
            case PassportCallback.ERROR_INVALID_DATA:
                errorCode = LoginStateListener.CODE_PLAT_TOKEN_EXPIRED;
                break;
            case PassportCallback.ERROR_NETWORK:
                errorCode = LoginStateListener.CODE_NETWORK_EXCEPTION;
                break;
            default:
                errorCode = LoginStateListener.CODE_ERROR;
        }
        Toast.makeText(getContext(),loginfail,Toast.LENGTH_SHORT).show();
        if(null!= GumpSDK.loginStateListener){
            // The listener always receives this fixed message. The server's msg is only logged
            // above.
            GumpSDK.loginStateListener.onLoginFailed(errorCode,"can't process auto-login");
        }
        if(null!=getActivity()) {
            getActivity().finish();
        }
    }
}
