/*
 * Holds the application context in a static field shared by the SDK's helpers.
 */
package cn.uc.gamesdk.sa.c;

import android.content.Context;

public class SdkContext {
    /** The application context, set by UCGameSdk.init. */
    public static Context appContext;
}
