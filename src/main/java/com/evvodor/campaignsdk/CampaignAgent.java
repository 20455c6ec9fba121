package com.evvodor.campaignsdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Enable campaign sdk entrance
 *
 */
public class CampaignAgent {

    private static final String DEV_HOST = "https://devsdk.sdk-vendor.example";

    private static final String API_HOST = "https://api.sdk-vendor.example";

    private static boolean isDev = false;

    /**
     * dev method don't call this
     *
     * @param isDev
     */
    public static void enableDev(boolean isDev) {
        CampaignAgent.isDev = isDev;
    }


    /**
     * 在主界面载入后 传入必要参数
     *
     * @param context
     * @param appId
     * @param appKey
     * @param uid     用户唯一id
     * @param serverid
     * @param serverName
     * @param roleId
     * @param roleName
     * @param spent
     */
    public static void kickingOff(Activity context, String appId, String appKey,
                                  String uid, String serverid, String serverName, String roleId, String roleName, int spent) {
        final Intent intent = new Intent(context, CampaignActivity.class);

        StringBuilder searchStr = new StringBuilder();
        if (isDev) {
            searchStr.append(DEV_HOST);
        } else {
            searchStr.append(API_HOST);
        }
        searchStr.append("/activity/award.do?");
        // Values are URL encoded, so a name containing '&', '=' or spaces stays one value.
        searchStr.append("appId=");
        searchStr.append(Uri.encode(appId));
        searchStr.append("&appKey=");
        searchStr.append(Uri.encode(appKey));
        searchStr.append("&userId=").append(Uri.encode(uid)).append("&serverId=")
                .append(Uri.encode(serverid)).append("&serverName=").append(Uri.encode(serverName))
                .append("&roleId=").append(Uri.encode(roleId)).append("&roleName=")
                .append(Uri.encode(roleName)).append("&diamond=").append(spent);

        // CampaignActivity reads the finished URL from the "cu" extra; the key must match there.
        intent.putExtra("cu", searchStr.toString());
        context.startActivity(intent);
    }
}
