package com.soldaren.sdk;

import android.widget.ImageView;

import com.lormebex.sdk.ContainerActivity;
import com.lormebex.sdk.SdkTestSupport;
import com.lormebex.sdk.util.ResourceUtil;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * The start: runs the game's launcher activity on Robolectric, the Android host here, with the
 * server stand-in, and drives it as the game does: InitSDK, Login, a quick sign-in. The Unity
 * stand-in prints what comes back to the game. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    @Test
    public void start() throws Exception {
        SdkTestSupport.setUpSdk();
        final MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();

        game.InitSDK();
        // The count covers every message in the list: init makes one, and sign-in adds the second
        // below.
        waitForMessages(1);

        game.Login();
        ContainerActivity signIn = SdkTestSupport.startNext(game, ContainerActivity.class);
        ((ImageView) signIn.findViewById(ResourceUtil.getId(signIn, "ic_play"))).performClick();
        waitForMessages(2);
    }

    private static void waitForMessages(final int count) {
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UnityPlayer.sentMessages.size() >= count;
            }
        });
    }
}
