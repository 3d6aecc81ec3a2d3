/*
 * Stand-in for the pay SDK's entry point. Billing is not rebuilt: every payment answers unpaid,
 * unless a test's own call has set testPays (nothing else sets it).
 */
package cn.uc.paysdk;

import android.app.Activity;
import android.content.Intent;

import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.commons.SDKError;
import cn.uc.paysdk.face.commons.SDKProtocolKeys;

public class SDKCore {
    public static final int ERROR_INIT_PARAMS = 101;
    public static final int ERROR_NOT_INITIALIZED = 102;
    public static final int ERROR_UNPAID = 201;

    private static volatile boolean initialized = false;
    private static volatile boolean testPays = false;

    public static void initSDK(Activity activity, Intent data, SDKCallbackListener listener) {
        if (data.getStringExtra(SDKProtocolKeys.GAME_ID) == null || data.getStringExtra(SDKProtocolKeys.SESSION_ID) == null) {
            listener.onErrorResponse(new SDKError(ERROR_INIT_PARAMS));
            return;
        }
        initialized = true;
        listener.onSuccessful(0, new Response(Response.LISTENER_TYPE_INIT, "init"));
    }

    public static void pay(Activity activity, Intent data, SDKCallbackListener listener) {
        if (!initialized) {
            listener.onErrorResponse(new SDKError(ERROR_NOT_INITIALIZED));
        } else if (!testPays) {
            listener.onErrorResponse(new SDKError(ERROR_UNPAID));
        } else {
            listener.onSuccessful(0, new Response(Response.LISTENER_TYPE_PAY, data.getStringExtra(SDKProtocolKeys.CP_ORDER_ID)));
        }
    }

    public static void exitSDK(Activity activity) {
        initialized = false;
    }
}
