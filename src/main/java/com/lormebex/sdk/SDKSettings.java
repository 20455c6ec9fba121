package com.lormebex.sdk;

/**
 * @Description sdk settings a game may change before GumpSDK.init
 */
public class SDKSettings {

	/** Debug builds talk to DEV_HOST instead of API_HOST. */
	public boolean isDebug = false;

	public boolean isScreenLandscape = false;

	private boolean debugToast = false;

	// the sign-in screen has one icon for each provider, all three on by default
	private boolean fbEnable = true;
	private boolean googleEnable = true;
	private boolean lineEnable = true;

	public boolean isScreenLandscape() {
		return isScreenLandscape;
	}

	public boolean isFbEnable() {
		return fbEnable;
	}

	public boolean isGoogleEnable() {
		return googleEnable;
	}

	public boolean isLineEnable() {
		return lineEnable;
	}

	public boolean isDebugToast() {
		return debugToast;
	}

	public void setDebugToast(boolean debugToast) {
		this.debugToast = debugToast;
	}

	public void setFbEnable(boolean fbEnable) {
		this.fbEnable = fbEnable;
	}

	public void setGoogleEnable(boolean googleEnable) {
		this.googleEnable = googleEnable;
	}

	public void setLineEnable(boolean lineEnable) {
		this.lineEnable = lineEnable;
	}

	/**
	 * The number of enabled third party logins, that is how many provider icons the sign-in screen
	 * fills.
	 */
	public int getThirdSupportSum() {
		// Example: Facebook off, Google and LINE on gives 2; all three off gives 0.
		int sum = 0;
		if (fbEnable) sum++;
		if (googleEnable) sum++;
		if (lineEnable) sum++;
		return sum;
	}
}
