/*
 * Shows a Facebook-themed PassportDialog for login and turns the URLs it loads into error results.
 * onCreate builds the dialog unless one was already supplied through setDialog. The error parser
 * looks only at URLs under the current base URL. It merges their query and fragment parameters
 * through parseUrl and parseQuery, then sorts each URL into a normal return, a user cancel or a
 * general error. When the dialog reports an error, the callback removes this fragment and makes
 * sure a SignInFragment is shown in the login_root container.
 */
package com.lormebex.sdk.ui.account;

import android.app.Dialog;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.lormebex.sdk.ApiEndpoints;
import com.lormebex.sdk.passport.PassportDialog;
import com.lormebex.sdk.passport.PassportException;
import com.lormebex.sdk.util.LogUtil;
import com.lormebex.sdk.util.ResourceUtil;
import com.lormebex.sdk.GumpPreference;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class FacebookDialogFragment extends DialogFragment {
    private static final String TAG = "FacebookDialogFragment";
    /**
     * This may be injected through setDialog before onCreate, in which case the builder below is
     * skipped.
     */
    private Dialog dialog;
    /**
     * Error code returned when the user cancels the login.
     */
    private static final int ERROR_CODE_USER_CANCEL = 4201;

    /**
     * This only takes effect if called before onCreate, since onCreate builds a dialog only when
     * this field is still null.
     */
    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();

        if (null == dialog) {
            // init dialog here
            dialog = new PassportDialog.Builder(activity)
                    .setErrorParser(new PassportDialog.ErrorParser() {
                        @Override
                        public Exception parseError(String url) {
                            PassportException pe = null;
                            // URLs outside the base URL return null, so they never count as
                            // errors. The base URL changes with debug mode.
                            if (url.startsWith(ApiEndpoints.getBaseUrl())) {
                                Bundle values = parseUrl(url);

                                // The error name comes from "error", falling back to "error_type".
                                // The message tries "error_msg", "error_message" and then
                                // "error_description".
                                String error = values.getString("error");
                                if (error == null) {
                                    error = values.getString("error_type");
                                }

                                String message = values.getString("error_msg");
                                if (message == null) {
                                    message = values.getString("error_message");
                                }
                                if (message == null) {
                                    message = values.getString("error_description");
                                }
                                String errorCodeStr = values.getString("error_code");
                                // The value -1 means the code was absent or not a number.
                                int errorCode = -1;
                                if (!TextUtils.isEmpty(errorCodeStr)) {
                                    try {
                                        errorCode = Integer.parseInt(errorCodeStr);
                                    } catch (NumberFormatException ignored) {
                                    }
                                }

                                // Examples: "…?code=x" has no error fields and yields null,
                                // "…?error=access_denied" or "…#error_code=4201" yields a cancel,
                                // and "…?error_code=500&error_msg=bad" yields a general error with
                                // the message "bad".
                                if (TextUtils.isEmpty(error) && TextUtils.isEmpty(message)
                                        && errorCode == -1) {
                                    // 正常的返回url
                                    pe = null;
                                } else if (error != null && (error.equals("access_denied") ||
                                        error.equals("OAuthAccessDeniedException"))) {
                                    // 用户取消
                                    pe = new PassportException(PassportException.CANCELED_CODE);
                                } else if (errorCode == ERROR_CODE_USER_CANCEL) {
                                    // 用户取消
                                    pe = new PassportException(PassportException.CANCELED_CODE);
                                } else {
                                    // 这时候显示对话框的错误，标记为普通错误
                                    pe = new PassportException(message);
                                    // The message can be null here when only an error name or an
                                    // error code was present.
                                    pe.setErrorCode(PassportException.ERROR_CODE);
                                }
                            }
                            return pe;
                        }

                    })
                    .setCallback(new PassportDialog.Callback() {
                        @Override
                        public void onResult(Bundle values, PassportException error) {
                            // A null error means success, which this callback ignores. The
                            // returned values are not read.
                            if (null != error) {
                                error.printStackTrace();
                                // If a SignInFragment is already present, this fragment is only
                                // removed. Otherwise the removal and a replace of login_root with
                                // a new SignInFragment happen in one transaction.
                                if(null != getFragmentManager().findFragmentByTag("SignInFragment")){
                                    getFragmentManager().beginTransaction().remove(FacebookDialogFragment.this).commit();
                                }else {
                                    SignInFragment fragment = new SignInFragment();
                                    getFragmentManager().beginTransaction().remove(FacebookDialogFragment.this).
                                            replace(ResourceUtil.getId(getActivity(), "login_root"), fragment, "SignInFragment").commit();
                                }
                            }
                        }
                    }).setTheme(GumpPreference.ACCOUNT_TYPE_FB);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (dialog == null) {
            // auto handle dimiss this dialog
            setShowsDialog(false);
        }
        return dialog;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a PassportDialog is re-laid out. Any other injected Dialog is left as it is.
        if (dialog instanceof PassportDialog) {
            ((PassportDialog)dialog).updateLayout();
        }
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    protected Bundle parseUrl(String url) {
        Uri u = Uri.parse(url);

        // Fragment parameters are added after the query parameters, so on a duplicate key the
        // fragment's value wins. A null query or fragment yields an empty Bundle.
        Bundle b = parseQuery(u.getQuery());
        b.putAll(parseQuery(u.getFragment()));
        return b;
    }

    public Bundle parseQuery(String query) {
        Bundle parameters = new Bundle();
        if (!TextUtils.isEmpty(query)) {
            // A pair such as "a=" splits to ["a"] and is stored with an empty value. A pair such
            // as "a=b=c" splits into three parts and is dropped.
            String[] keyValuePairs = query.split("&");
            for (String s : keyValuePairs) {
                String[] keyValuePair = s.split("=");
                try {
                    if (keyValuePair.length == 2) {
                        parameters.putString(URLDecoder.decode(keyValuePair[0], "UTF-8"),
                                URLDecoder.decode(keyValuePair[1], "UTF-8"));
                    } else if (keyValuePair.length == 1) {
                        parameters.putString(URLDecoder.decode(keyValuePair[0], "UTF-8"), "");
                    }
                } catch (UnsupportedEncodingException e) {
                    LogUtil.debug(TAG, e.getMessage());
                }
            }
        }
        return parameters;
    }
}
