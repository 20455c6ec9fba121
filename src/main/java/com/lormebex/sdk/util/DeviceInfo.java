/*
 * Static helpers that report device and network details through GumpSDK's application context,
 * plus string utilities for MD5 hashing and email checks. getDeviceId composes an identifier from
 * hardware and installation values and stores it in GumpPreference. It also stores the MAC address
 * and a random install ID it needs, so later calls read back the stored values instead of
 * recomputing them.
 */
package com.lormebex.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;

import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceInfo {

    /**
     * read device id, use the same one if it has been calculated
     *
     * @return device info string
     */
    public static String getDeviceId() {

        // All lookups here go through GumpSDK.getApplicationContext, so the SDK must have a
        // context set before this runs.
        Context context = GumpSDK.getApplicationContext();

        String deviceId = GumpPreference.getInstance(context).getDid();
        // Appending "" turns a null stored value into the text "null", so the log call gets a
        // non-null message.
        LogUtil.debug("read did:", deviceId + "");

        //if device id has not been saved, computing it
        if (deviceId == null || deviceId.length() == 0) {

            //hardware serial number
            String serialId = Build.SERIAL;

            //mac address of the wlan0 interface, cached in the preferences
            String macAddress = GumpPreference.getInstance(context).getMac();

            // The MAC is read only when the preferences hold none. If the wlan0 lookup or read
            // throws, the exception is printed, nothing is stored and macAddress stays null, which
            // the id then contains as the text "null".
            if (macAddress == null) {
                StringBuffer buf = new StringBuffer();
                try {
                    NetworkInterface intf = NetworkInterface.getByName("wlan0");
                    byte[] mac = intf.getHardwareAddress();
                    if (mac != null) {
                        for (int idx = 0; idx < mac.length; idx++)
                            buf.append(String.format("%02x", mac[idx]));
                    }
                    // Each byte becomes two lowercase hex digits with no separators, so 6 bytes
                    // give 12 characters. A null hardware address stores the empty string, so it
                    // is not read again.
                    macAddress = buf.toString();
                    GumpPreference.getInstance(context).setMac(buf.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // The random UUID is stored once, so the install part stays the same across calls
            // until the preferences are cleared.
            String installId = GumpPreference.getInstance(context).getInstallId();
            if (installId == null) {
                installId = UUID.randomUUID().toString();
                GumpPreference.getInstance(context).setInstallId(installId);
            }
            // Joins five parts with "|||": serial, MAC, Android ID, build time in milliseconds and
            // install ID. The composed string becomes the id as it is, without hashing.
            String serial = serialId + "|||" + macAddress + "|||" + androidId + "|||" + Build.TIME + "|||" + installId;

            LogUtil.debug("deviceId", serial);
            deviceId = serial;
            // Saving it makes every later call return this exact string, even if the parts change.
            GumpPreference.getInstance(context).setDid(deviceId);
        }

        return deviceId;
    }

    /**
     * <p>get User-Agent info</p>
     *
     * @return User-Agent string
     */
    public static String getUserAgent() {
        // Fills the device's OS release, model and build ID into a fixed browser-style template.
        return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" +
                Build.ID + ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.132 Mobile Safari/537.36";
    }


    public static String getOperatorName() {
        TelephonyManager manager = (TelephonyManager) GumpSDK.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }

    /**
     * @return getNetworkTypeName
     */
    public static String getNetworkTypeName() {
        ConnectivityManager connectivityManager = (ConnectivityManager) GumpSDK.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // Stays empty when there is no active network.
        String networkTypeName = "";
        if (activeNetInfo != null) {
            networkTypeName = activeNetInfo.getTypeName();
        }
        return networkTypeName;
    }

    /**
     * @return operator and network
     */
    public static String getOperatorAndNetwork() {
        // Joins operator and network type with "_" and URL-encodes the result, so a space becomes
        // "+": "My Net_WIFI" gives "My+Net_WIFI". URLEncoder.encode without a charset uses the
        // platform default.
        String operator = getOperatorName();
        operator += "_" + getNetworkTypeName();
        LogUtil.debug("Utils", "operator=" + operator);
        return URLEncoder.encode(operator);
    }

    /**
     * @return android id
     */
    public static String getAndroidId() {
        // Reads the same Settings.Secure value that getDeviceId folds into the composed id.
        return Settings.Secure.getString(GumpSDK.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }


    /**
     * encode string with md5 hash
     *
     * @param text the original string
     * @return the hashed string
     */
    public static String md5(String text) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // getBytes without a charset uses the platform default encoding, so the hash of non-ASCII
        // text depends on that setting.
        md5.update(text.getBytes());
        byte[] data = md5.digest();

        String value = new String();
        int intValue = 0;

        for (int i = 0; i < data.length; i++) {
            // Masking with 0xff turns the signed byte into 0 to 255. Values up to 0x0F get a
            // leading zero so every byte adds two digits (0x0A gives "0a"), and the 16-byte digest
            // becomes 32 uppercase hex characters.
            intValue = data[i] & 0xff;
            if (intValue <= 0x0F) {
                value = value + "0";
            }
            value = value + Integer.toHexString(intValue);
        }
        value = value.toUpperCase();

        return value;
    }


    /**
     * check if <code>email</code> is a valid email format
     *
     * @param email an email string
     * @return <code>true</code> if <code>email</code> is a valid email format, <code>false</code> otherwise
     */
    public static boolean isValidEmail(String email) {

        String check = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern regex = Pattern.compile(check);
        Matcher matcher = regex.matcher(email);
        return matcher.matches();
    }

    /**
     * <p>check if Network is connected</p>
     *
     * @return network state
     */
    public static boolean isNetworkConnected() {
        Context context = GumpSDK.getApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Reports connected only when an active network exists and says it is connected.
        return mNetworkInfo != null && mNetworkInfo.isConnected();
    }


    /**
     * <p>check if Google Play is installed </p>
     *
     * @return installing state of Google Play
     */
    public static boolean isGooglePlayInstalled() {
        PackageManager pm = GumpSDK.getApplicationContext().getPackageManager();
        boolean installed;
        try {
            // Counts as installed when the package manager knows the store package; a missing
            // package raises NameNotFoundException and yields false.
            PackageInfo info = pm.getPackageInfo("com.android.vending", 0);
            installed = info != null && info.packageName != null;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
}
