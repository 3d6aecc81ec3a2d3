/*
 * Stand-in for the dispatcher of the SDK's plugin APK. The SDK's service (sign-in, messages,
 * statistics) is not rebuilt: each command is accepted and answered from its input.
 */
package cn.uc.gamesdk.sa.plugin.init;

import android.app.Activity;
import android.os.Bundle;

import cn.uc.gamesdk.sa.iface.IDispatcher;
import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InitDispatcher implements IDispatcher {
    @Override
    @SuppressWarnings("unchecked")
    public Bundle invoke(String command, Bundle data, Activity activity, UCCallbackListener callback) {
        try {
            if ("init".equals(command)) {
                Bundle result = new Bundle();
                String config = data.getString("debug_config");
                if (config != null) {
                    result.putString("gameId", new JSONObject(config).optString("gameId", null));
                }
                callback.callback(1, result);
            } else if ("account_login".equals(command)) {
                Bundle result = new Bundle();
                result.putString("sid", UUID.randomUUID().toString());
                callback.callback(1, result);
            } else if ("exit".equals(command)) {
                callback.callback(10, "退出游戏");
            } else if ("peg".equals(command) && callback != null) {
                JSONObject sent = new JSONObject();
                for (String key : data.keySet()) {
                    sent.put(key, data.get(key));
                }
                callback.callback(1, sent.toString());
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        Bundle ret = new Bundle();
        ret.putInt("intResponse", 1);
        return ret;
    }
}
