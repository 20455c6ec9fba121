/*
 * Shows a Google-themed PassportDialog for login, built in onCreate unless one was supplied
 * through setDialog beforehand. Unlike the Facebook variant, no error parser is set, so only
 * errors that the dialog raises itself reach the callback. On an error, the callback removes this
 * fragment and makes sure a SignInFragment occupies login_root. Success results are ignored here.
 */
package com.lormebex.sdk.ui.account;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.lormebex.sdk.passport.PassportDialog;
import com.lormebex.sdk.passport.PassportException;
import com.lormebex.sdk.util.ResourceUtil;
import com.lormebex.sdk.GumpPreference;

public class GoogleDialogFragment extends DialogFragment {

    public static final String TAG = "GoogleDialogFragment";

    private Dialog dialog;


    /**
     * This must be called before onCreate, or the builder there replaces the dialog.
     */
    public void setDialog(Dialog dialog){
        this.dialog = dialog;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();

        if (null == dialog) {
            // init dialog here
            dialog = new PassportDialog.Builder(activity)
                    .setCallback(new PassportDialog.Callback() {
                        @Override
                        public void onResult(Bundle values, PassportException error) {
                            // Only errors are handled here. A successful result leaves this
                            // fragment in place.
                            if (null != error) {
                                error.printStackTrace();
                                // An existing SignInFragment is reused. Otherwise a new one
                                // replaces login_root in the same transaction that removes this
                                // fragment.
                                if(null != getFragmentManager().findFragmentByTag("SignInFragment")){
                                    getFragmentManager().beginTransaction().remove(GoogleDialogFragment.this).commit();
                                }else {
                                    SignInFragment fragment = new SignInFragment();
                                    getFragmentManager().beginTransaction().remove(GoogleDialogFragment.this).
                                            replace(ResourceUtil.getId(getActivity(), "login_root"), fragment, "SignInFragment").commit();
                                }
                            }
                        }
                    }).setTheme(GumpPreference.ACCOUNT_TYPE_GOOGLE);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without a dialog, the fragment stops acting as a dialog instead of returning null.
        if (dialog == null) {
            // auto handle dimiss this dialog
            setShowsDialog(false);
        }
        return dialog;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a PassportDialog is re-laid out when the configuration changes, such as on
        // rotation.
        if (dialog instanceof PassportDialog) {
            ((PassportDialog)dialog).updateLayout();
        }
    }

    @Override
    public void onDestroyView() {
        // Keeps the dismissal of a retained fragment's dialog during view teardown from dismissing
        // the fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

}
