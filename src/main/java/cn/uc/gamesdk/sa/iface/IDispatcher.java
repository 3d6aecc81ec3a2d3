package cn.uc.gamesdk.sa.iface;

import android.app.Activity;
import android.os.Bundle;

import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;

/**
 * A plugin's entry point: it runs the commands the plugin serves.
 */
public interface IDispatcher {
    /**
     * @return the plugin's answer; "intResponse" 1 means the command was accepted
     */
    Bundle invoke(String command, Bundle data, Activity activity, UCCallbackListener callback);
}
