/*
 * Hosts the login flow in one container layout and picks what to show from the "action_type" int
 * extra that GumpSDK.startContainer passes. With no extra (-1) it shows SignInFragment. With a
 * login type, it either asks that provider to sign in again when its stored token is missing or
 * expired, or shows AutoLoginFragment to log in with the stored token. The back key first unwinds
 * the fragment back stack, and only on an empty stack reports a cancel and closes normally.
 */
package com.lormebex.sdk;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.lormebex.sdk.passport.AccessToken;
import com.lormebex.sdk.passport.line.LineAccessToken;
import com.lormebex.sdk.ui.account.AutoLoginFragment;
import com.lormebex.sdk.ui.account.FacebookDialogFragment;
import com.lormebex.sdk.ui.account.GoogleDialogFragment;
import com.lormebex.sdk.ui.account.LineDialogFragment;
import com.lormebex.sdk.ui.account.SignInFragment;
import com.lormebex.sdk.util.LogUtil;
import com.lormebex.sdk.util.ResourceUtil;

/**
 * @Description 登录容器界面
 */
public class ContainerActivity extends AppCompatActivity {

	private static final String TAG = "PassportActivity";
	public static final String USER_ID_KEY = "userId";
	public static final String ACCOUNT_TYPE_KEY = "accountType";
	public static final String SESSION_KEY = "sessionKey";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Orientation comes from the shared SDKSettings, so it is fixed before any fragment is
		// created, and the flag is read each time the activity is created.
		setRequestedOrientation(GumpSDK.getSettings().isScreenLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		readActionAndOpen();
	}

	private void readActionAndOpen() {
		// -1 is both the default when the extra is absent and the login type GumpSDK.logout
		// stores, so either case leads to the sign-in screen.
		int action = getIntent().getIntExtra("action_type", -1);
		// The layout must be set before any fragment transaction, because SignInFragment is placed
		// into its "login_root" view.
		setContentView(ResourceUtil.getLayout(this, "activity_login_container"));

		LogUtil.debug(TAG, "Last login Type=" + action);
		if (action != -1) {
			openLoginForType(action);
		} else {
			showSignInFragment();
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Delete returns false without calling super, so the key is neither consumed nor given
		// default activity handling here.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			result = false;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
			result = true;
		} else {
			// Back on an empty stack reports a cancel to the listener before default handling.
			if (keyCode == KeyEvent.KEYCODE_BACK && GumpSDK.loginStateListener != null) {
				GumpSDK.loginStateListener.onLoginCanceled();
			}
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void showSignInFragment() {
		// Looking up the tag first keeps a second SignInFragment from being added when one already
		// exists, for example after the activity is recreated with its fragments restored.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("SignInFragment");

		if (fragment == null) {
			LogUtil.error(TAG, "showing signIn fragment");
			fragment = new SignInFragment();
			getSupportFragmentManager().beginTransaction().replace(ResourceUtil.getId(ContainerActivity.this, "login_root"), fragment, "SignInFragment").commit();
		}
	}

	private void openLoginForType(int type) {
		Fragment fragment;
		// a still valid token leaves the switch and logs in automatically below
		switch (type) {
			// Types with no case of their own, such as ACCOUNT_TYPE_QUICK_REG or ACCOUNT_TYPE_FB,
			// skip every token check and go straight to automatic login.
			default:
				break;
			case GumpPreference.ACCOUNT_TYPE_REG: {
				if (AccessToken.getCurrentAccessToken(AccessToken.TokenType.GUMP_SESSION) == null || AccessToken.getCurrentAccessToken(AccessToken.TokenType.GUMP_SESSION).isExpired()) {
					fragment = new SignInFragment();
					getSupportFragmentManager().beginTransaction().replace(ResourceUtil.getId(ContainerActivity.this, "login_root"), fragment, "SignInFragment").commit();
					return;
				}
			}
			break;
		case GumpPreference.ACCOUNT_TYPE_FB_WEB: {
			if (AccessToken.getCurrentAccessToken(AccessToken.TokenType.FB_TOKEN) == null || AccessToken.getCurrentAccessToken(AccessToken.TokenType.FB_TOKEN).isExpired()) {
				DialogFragment facebookDialogFragment = new FacebookDialogFragment();
				facebookDialogFragment.show(getSupportFragmentManager(), "fb_token_refresh");
				return;
			}
		}
		break;
		case GumpPreference.ACCOUNT_TYPE_GOOGLE: {
			if (AccessToken.getCurrentAccessToken(AccessToken.TokenType.GOOGLE_TOKEN) == null || AccessToken.getCurrentAccessToken(AccessToken.TokenType.GOOGLE_TOKEN).isExpired()) {
				GoogleDialogFragment googleDialogFragment = new GoogleDialogFragment();
				googleDialogFragment.show(getSupportFragmentManager(), "google_login");
				return;
			}
		}
		break;
        case GumpPreference.ACCOUNT_TYPE_LINE:
        {
            // LINE is checked with isRefreshExpired rather than isExpired, so a token whose
            // refresh is still valid goes on to automatic login.
            if (LineAccessToken.getCurrentAccessToken() == null || LineAccessToken.getCurrentAccessToken().isRefreshExpired()) {
                LineDialogFragment lineDialogFragment = new LineDialogFragment();
                lineDialogFragment.show(getSupportFragmentManager(), "line_login");
                return;
            }
        }
        break;
		}
		// An AutoLoginFragment already under the "loging" tag is shown again instead of creating
		// another, and setRetainInstance keeps it across configuration changes so this lookup can
		// find it.
		fragment = getSupportFragmentManager().findFragmentByTag("loging");
		if (fragment == null) {
			AutoLoginFragment autoLoginFragment = new AutoLoginFragment();
			autoLoginFragment.setRetainInstance(true);
			Bundle bundle = new Bundle();
			// The fragment receives the login type under "actionType", a different key from the
			// activity's "action_type" extra.
			bundle.putInt("actionType", type);
			autoLoginFragment.setArguments(bundle);
			autoLoginFragment.show(getSupportFragmentManager(), "loging");
		} else {
			getSupportFragmentManager().beginTransaction().show(fragment).commit();
		}
	}
}
