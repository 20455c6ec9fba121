/*
 * Builds the sign-in screen, which offers email and password login, one-tap quick login, up to
 * three third-party provider icons, links to sign-up and password reset, and a popup of saved user
 * names. onCreate gets the shared PassportManager first. onCreateView then inflates the layout for
 * the current orientation, binds the views and gives each enabled provider an icon slot.
 * onActivityCreated attaches every listener and starts building the history popup. Each successful
 * login path passes the returned GumpUser to GumpSDK.loginStateListener, if one is set, and then
 * finishes the host activity.
 */
package com.lormebex.sdk.ui.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.passport.PassportCallback;
import com.lormebex.sdk.passport.PassportManager;
import com.lormebex.sdk.ui.StripedListAdapter;
import com.lormebex.sdk.ui.ErrorClearingWatcher;
import com.lormebex.sdk.ui.base.BasePassportFragment;
import com.lormebex.sdk.util.DeviceInfo;
import com.lormebex.sdk.util.LogUtil;
import com.lormebex.sdk.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 快速登陆、普通登录、Facebook、Google、LINE登录界面
 */
public class SignInFragment extends BasePassportFragment {

    private static final String LOG_TAG = "SignInFragment";
    public static final String TAG = "SignInFragment";

    /**
     * 用户名和密码
     **/
    private EditText usernameInput, pwdInput;

    /**
     * 登录和注册按钮
     **/
    private Button loginButton, regButton;

    /**
     * 快速登录图标
     **/
    private ImageView playIcon;
    /**
     * View id names for the three provider icon slots, matched by index with iconViews.
     */
    private String[] iconNames = {"ic_login1", "ic_login2", "ic_login3"};
    /**
     * Filled in onCreateView, where slot i receives the drawable and tag of loginTypes entry i.
     */
    private ImageView[] iconViews = new ImageView[3];
    /**
     * 修改密码
     **/
    private TextView modifyPasswordText, errorText;
    /**
     * 下拉历史登录记录
     **/
    private ImageView dropDownIcon, userIcon;
    /**
     * Created at most once per fragment instance, inside a runnable posted by initHistoryPopup, so
     * it stays null until that runnable has run.
     */
    private PopupWindow historyPopup;

    /**
     * Used only to measure the popup width after layout.
     */
    private View widthRuleView;
    /**
     * Set in onCreate, before any view callback, and shared by every login path in this fragment.
     */
    private PassportManager passportManager;

    /**
     * 登录方式 用于展示第3方
     **/
    private List<Pair<Integer, String>> loginTypes = new ArrayList<Pair<Integer, String>>();

    /* 登录点击监听 */
    private View.OnClickListener iconClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The tag is the Integer provider code that onCreateView put on the icon (1, 8 or 16),
            // unboxed here; any other value matches no case and does nothing.
            switch (((int) view.getTag())) {
                // Facebook
                case 1: {
                    // When this check is false, the FacebookDialogFragment handles the login; only
                    // when it is true does loginWithFacebook run directly.
                    if (!passportManager.isFacebookLoggedIn()) {
                        FacebookDialogFragment fbDialog = new FacebookDialogFragment();
                        // Retaining the instance keeps the same dialog fragment across
                        // configuration changes such as rotation.
                        fbDialog.setRetainInstance(true);
                        fbDialog.show(getFragmentManager(), "fb");
                    } else {
                        // The progress dialog stays up until one of the two callbacks dismisses
                        // it.
                        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "",
                                ResourceUtil.getString(getActivity(), "loading"));
                        passportManager.loginWithFacebook(new PassportCallback() {
                            @Override
                            public void onError(int errorCode, String message) {
                                progressDialog.dismiss();
                                LogUtil.debug(LOG_TAG, message);
                                // On error, falls back to the same dialog flow as the
                                // not-logged-in branch.
                                FacebookDialogFragment fbDialog = new FacebookDialogFragment();
                                fbDialog.setRetainInstance(true);
                                fbDialog.show(getFragmentManager(), "fb");
                            }

                            @Override
                            public void onActionSucced(int callbackType, Object responseResult) {
                                progressDialog.dismiss();
                                // The listener is a static field that may be null; responseResult
                                // is cast to GumpUser, so the manager must deliver that type on
                                // success.
                                if (GumpSDK.loginStateListener != null) {
                                    GumpSDK.loginStateListener.onLoginSuccess((GumpUser) responseResult);
                                }
                                // getActivity() returns null if the fragment was detached before
                                // the callback arrived, so finish is skipped in that case.
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            }
                        });
                    }
                }
                break;
                // Google
                case 8: {
                    // Mirrors the Facebook branch, using the Google check, login call and dialog
                    // under the tag "google".
                    if (!passportManager.isGoogleLoggedIn()) {
                        GoogleDialogFragment googleDialog = new GoogleDialogFragment();
                        googleDialog.setRetainInstance(true);
                        googleDialog.show(getFragmentManager(), "google");
                    } else {
                        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "",
                                ResourceUtil.getString(getActivity(), "loading"));
                        passportManager.loginWithGoogle(new PassportCallback() {
                            @Override
                            public void onError(int errorCode, String message) {
                                progressDialog.dismiss();
                                LogUtil.debug(LOG_TAG, message);
                                GoogleDialogFragment googleDialog = new GoogleDialogFragment();
                                googleDialog.setRetainInstance(true);
                                googleDialog.show(getFragmentManager(), "google");
                            }

                            @Override
                            public void onActionSucced(int callbackType, Object responseResult) {
                                progressDialog.dismiss();
                                if (GumpSDK.loginStateListener != null) {
                                    GumpSDK.loginStateListener.onLoginSuccess((GumpUser) responseResult);
                                }
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            }
                        });
                    }
                }
                break;
                // LINE
                case 16: {
                    // Mirrors the Facebook branch for LINE, except that errors are logged at info
                    // level.
                    if (!passportManager.isLineLoggedIn()) {
                        LineDialogFragment lineDialog = new LineDialogFragment();
                        lineDialog.setRetainInstance(true);
                        lineDialog.show(getFragmentManager(), "line");
                    } else {
                        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "",
                                ResourceUtil.getString(getActivity(), "loading"));
                        passportManager.loginWithLine(new PassportCallback() {
                            @Override
                            public void onError(int errorCode, String message) {
                                progressDialog.dismiss();
                                LogUtil.info(LOG_TAG, message);
                                LineDialogFragment lineDialog = new LineDialogFragment();
                                lineDialog.setRetainInstance(true);
                                lineDialog.show(getFragmentManager(), "line");
                            }

                            @Override
                            public void onActionSucced(int callbackType, Object responseResult) {
                                progressDialog.dismiss();
                                if (GumpSDK.loginStateListener != null) {
                                    GumpSDK.loginStateListener.onLoginSuccess((GumpUser) responseResult);
                                }
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            }
                        });
                    }
                }
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here so it exists before onActivityCreated wires the buttons that use it.
        passportManager = PassportManager.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // Both layouts must contain every id looked up below, because the same lookups run on
        // either one.
        if (GumpSDK.getSettings().isScreenLandscape()) {
            view = inflater.inflate(ResourceUtil.getLayout(getActivity(), "fragment_signin_land"), container, false);
        } else {
            view = inflater.inflate(ResourceUtil.getLayout(getActivity(), "fragment_signin"), container, false);
        }

        usernameInput = (EditText) view.findViewById(ResourceUtil.getId(getActivity(), "username"));

        pwdInput = (EditText) view.findViewById(ResourceUtil.getId(getActivity(), "pwd"));

        loginButton = (Button) view.findViewById(ResourceUtil.getId(getActivity(), "gump_login"));

        regButton = (Button) view.findViewById(ResourceUtil.getId(getActivity(), "gump_reg"));

        playIcon = (ImageView) view.findViewById(ResourceUtil.getId(getActivity(), "ic_play"));
        // Each name in iconNames must exist in the inflated layout. Every slot gets the shared
        // iconClickListener, even a slot that is never given a tag.
        for (int i = 0; i < iconNames.length; i++) {
            iconViews[i] = (ImageView) view.findViewById(ResourceUtil.getId(getActivity(), iconNames[i]));
            iconViews[i].setOnClickListener(iconClickListener);
        }

        modifyPasswordText = (TextView) view.findViewById(ResourceUtil.getId(getActivity(), "mod_pwd"));

        dropDownIcon = (ImageView) view.findViewById(ResourceUtil.getId(getActivity(), "drop_down"));

        errorText = (TextView) view.findViewById(ResourceUtil.getId(getActivity(), "tv_error"));

        userIcon = (ImageView) view.findViewById(ResourceUtil.getId(getActivity(), "ic_user"));

        widthRuleView = view.findViewById(ResourceUtil.getId(getActivity(), "width_rule"));

        // 显示可以登录的第3方

        if (GumpSDK.getSettings().isFbEnable()) {
            // The order of these adds sets the slot order. For example, with Facebook off and
            // Google and LINE on, slot 0 gets tag 8 and slot 1 gets tag 16.
            loginTypes.add(Pair.create(1, "ic_fb"));
        }

        if (GumpSDK.getSettings().isGoogleEnable()) {
            loginTypes.add(Pair.create(8, "ic_google"));

        }

        if (GumpSDK.getSettings().isLineEnable()) {
            loginTypes.add(Pair.create(16, "ic_line"));

        }
        // The bound comes from getThirdSupportSum(), not loginTypes.size(), so that count must be
        // no larger than the number of enabled providers or the three slots.
        for (int i = 0; i < GumpSDK.getSettings().getThirdSupportSum(); i++) {
            LogUtil.info(LOG_TAG, i + " login icon:" + loginTypes.get(i));
            // The drawable is looked up by the pair's name, and the tag is the code that
            // iconClickListener switches on.
            iconViews[i].setImageResource(ResourceUtil.getDrawable(getActivity(), loginTypes.get(i).second));
            iconViews[i].setTag(loginTypes.get(i).first);
            iconViews[i].setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // After an email login, fill in the user name it saved
        if (GumpPreference.getInstance(getActivity()).getLastLoginType() == GumpPreference.ACCOUNT_TYPE_REG) {
            String quickName = GumpPreference.getInstance(getActivity()).getQuickUname();
            usernameInput.setText(quickName);
        }

        // 监听文本改变清空错误信息 clear error msg label, when it's changed
        usernameInput.addTextChangedListener(new ErrorClearingWatcher(errorText));
        pwdInput.addTextChangedListener(new ErrorClearingWatcher(errorText));

        // 普通用户登录
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                final String username = usernameInput.getText().toString();
                final String pwd = pwdInput.getText().toString();

                // Checks run in order: length, then email format, then password. For example,
                // "a@b" has 3 characters and gets illegal_uname_tip before any email check.
                if (!TextUtils.isEmpty(username) && (username.length() >= 4)) {

                    if (!DeviceInfo.isValidEmail(username)) {
                        errorText
                                .setText(ResourceUtil.getString(getActivity(), "invalid_email"));
                    } else {

                        // The password must have 6 to 20 characters. A 5- or 21-character password
                        // shows illegal_pwd_tip and sends no request.
                        if (!TextUtils.isEmpty(pwd) && pwd.length() >= 6
                                && pwd.length() <= 20) {

                            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "",
                                    ResourceUtil.getString(getActivity(), "loading"));
                            // The plain password goes to the manager, which returns through the
                            // callback below.
                            passportManager.login(getActivity(), username, pwd, new PassportCallback() {

                                @Override
                                public void onError(int errorCode, String responseMsg) {

                                    progressDialog.dismiss();
                                    LogUtil.debug(LOG_TAG, responseMsg);
                                    // Only these three codes change the message; any other code
                                    // only closes the dialog and logs.
                                    switch (errorCode) {
                                        case PassportCallback.ERROR_USER_NOT_FOUND:
                                            errorText.setText(ResourceUtil.getString(getActivity(),
                                                    "illegal_user_not_exist"));
                                            break;
                                        case PassportCallback.ERROR_PASSWORD_INVALID:
                                            errorText.setText(ResourceUtil.getString(getActivity(),
                                                    "illegal_pwd_invalid"));
                                            break;
                                        case PassportCallback.ERROR_GENERIC:
                                            errorText.setText(ResourceUtil.getString(getActivity(),
                                                    "login_fail"));
                                            break;
                                    }
                                }

                                @Override
                                public void onActionSucced(int callbackType, Object responseResult) {
                                    progressDialog.dismiss();
                                    if (GumpSDK.loginStateListener != null) {
                                        GumpSDK.loginStateListener.onLoginSuccess((GumpUser) responseResult);
                                    }
                                    if (getActivity() != null) {
                                        getActivity().finish();
                                    }
                                }
                            });

                        } else {
                            errorText
                                    .setText(ResourceUtil.getString(getActivity(), "illegal_pwd_tip"));
                        }
                    }

                } else {
                    errorText.setText(ResourceUtil.getString(getActivity(), "illegal_uname_tip"));

                }

            }
        });

        // 注册用户
        regButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the content of login_root and records the step under "login", so back,
                // or SignUpFragment's back button, returns to this screen.
                getFragmentManager().beginTransaction().addToBackStack("login")
                        .replace(ResourceUtil.getId(getActivity(), "login_root"), new SignUpFragment())
                        .commit();
            }
        });

        // 快速登录
        playIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "",
                        ResourceUtil.getString(getActivity(), "loading"));
                // Needs no input from the form; the manager handles the whole quick login.
                passportManager.quickLogin(getActivity(), new PassportCallback() {
                    @Override
                    public void onActionSucced(int callbackType, Object responseResult) {
                        progressDialog.dismiss();
                        if (GumpSDK.loginStateListener != null) {
                            GumpSDK.loginStateListener.onLoginSuccess((GumpUser) responseResult);
                        }
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }

                    // handle error.
                    @Override
                    public void onError(int errorCode, String responseMsg) {
                        progressDialog.dismiss();
                        LogUtil.debug(LOG_TAG, responseMsg);
                        // Only ERROR_GENERIC shows a toast; other codes just close the dialog and
                        // log.
                        switch (errorCode) {
                            case PassportCallback.ERROR_GENERIC:
                                Toast.makeText(getActivity(),
                                        ResourceUtil.getString(getActivity(), "quick_login_err"),
                                        Toast.LENGTH_SHORT).show();

                                break;

                        }
                    }
                });
            }
        });

        // 修改密码
        modifyPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ResetPasswordFragment fragment = new ResetPasswordFragment();
                // The flag is set on the new fragment before the transaction commits, and the same
                // "login" back-stack name is used as for sign-up.
                fragment.popOnSuccess = true;
                getFragmentManager().beginTransaction().addToBackStack("login")
                        .replace(ResourceUtil.getId(getActivity(), "login_root"), fragment).commit();
            }
        });

        // 历史登录记录
        dropDownIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogUtil.debug(LOG_TAG, "click dropdown");
                // 隐藏软键盘
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden only when the input method is active, using the clicked
                // view's window token.
                if (imm != null && imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // The popup is anchored under userIcon rather than under the dropdown icon that
                // was clicked.
                showHistoryPopup(userIcon);
            }
        });

        // Runs after every view is bound, because the posted runnable reads widthRuleView and the
        // item listener writes usernameInput.
        initHistoryPopup();

    }

    /** 只初始化一次历史记录 **/
    private void initHistoryPopup() {
        // The null guard limits the build to once per fragment instance, so the history list is
        // read only here and later changes are not shown.
        if (historyPopup == null) {
            final List<String> historyArray = GumpPreference.getInstance(getActivity().getApplicationContext()).getUserHistory();

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            final View popupView = inflater.inflate(ResourceUtil
                    .getLayout(getActivity(), "user_history_window"), null);
            ListView historyListView = (ListView) popupView.findViewById(ResourceUtil
                    .getId(getActivity(), "history_list"));
            // Each saved name is rendered into tv_item of the item_drop_down row layout.
            historyListView.setAdapter(new StripedListAdapter(getActivity(), ResourceUtil.getLayout(getActivity(), "item_drop_down"),
                    ResourceUtil.getId(getActivity(), "tv_item"), historyArray));
            historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                    // The chosen name replaces the username text, and the popup closes.
                    String item = (String) adapter.getAdapter().getItem(position);
                    Log.i(LOG_TAG, "item=" + item);
                    usernameInput.setText(item);
                    historyPopup.dismiss();
                }
            });
            // Posting defers the build until after layout, so getMeasuredWidth returns the
            // measured width of width_rule rather than 0.
            widthRuleView.post(new Runnable() {
                public void run() {

                    // 弹窗宽度取 width_rule 视图的测量宽度
                    int formWidth = widthRuleView.getMeasuredWidth();

                    // 弹窗高度固定为 102dp
                    int lHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 102, getResources().getDisplayMetrics());

                    // Width and height are in pixels. For example, at a display density of 3.0,
                    // the 102dp height becomes 306 px.
                    historyPopup = new PopupWindow(popupView, formWidth, lHeight, true);
                    historyPopup.setTouchable(true);
                    historyPopup.setOutsideTouchable(true);
                    historyPopup.setFocusable(true);
                    // A fully transparent background is set, so only the popup's own layout is
                    // visible.
                    historyPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
                    historyPopup.setTouchInterceptor(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            int action = event.getAction();
                            // An outside touch dismisses the popup and is consumed; other events
                            // return false and pass on to normal handling.
                            if (action == MotionEvent.ACTION_OUTSIDE) {
                                historyPopup.dismiss();
                                return true;
                            }
                            return false;
                        }
                    });
                }
            });

        }
    }

    private void showHistoryPopup(View v) {
        // Clicks that arrive before the posted runnable has created the popup are ignored.
        if (historyPopup != null) {
            LogUtil.debug("popwindow", "show");
            historyPopup.showAsDropDown(v, 0, 0);
        }

    }

}
