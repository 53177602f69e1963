/*
 * Stand-in for the UC app-wall / game-centre SDK (SDKMain): it accepts the calls and shows nothing.
 */
package cn.uc.un.sdk;

import android.content.Context;

public class SDKMain {

    private SDKMain() {
    }

    public static void init(Context context) {
    }

    /**
     * Would open the app wall; the stand-in shows nothing.
     */
    public static void loadMainInfo() {
    }
}
