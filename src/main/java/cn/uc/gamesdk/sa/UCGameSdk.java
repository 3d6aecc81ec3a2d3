/*
 * Loads plugin packages on a background thread, then forwards init, login, exec, lifecycle and
 * exit requests to the dispatchers those plugins register by command name. Listeners are kept in a
 * static SparseArray keyed by an int type: init reads type 0, payment is built with type 1, and
 * login reads type 2. The static sdkReady flag ties the flow together. It becomes true only when
 * loadPlugins succeeds. login, exec, lifeCycle and exit refuse to dispatch while it is false, and
 * shutdown clears it after unloading the plugins. Callers therefore set the callbacks, call init,
 * and use login or exec only after init has loaded the plugins.
 */
package cn.uc.gamesdk.sa;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import cn.uc.gamesdk.sa.a.CrashSdkBridge;
import cn.uc.gamesdk.sa.b.PluginManager;
import cn.uc.gamesdk.sa.c.Assertions;
import cn.uc.gamesdk.sa.c.MemoryChecker;
import cn.uc.gamesdk.sa.c.SdkContext;
import cn.uc.gamesdk.sa.iface.IDispatcher;
import cn.uc.gamesdk.sa.iface.open.ActivityLifeCycle;
import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;
import cn.uc.gamesdk.sa.logs.SdkLog;
import cn.uc.gamesdk.sa.pay.Payment;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

public class UCGameSdk {
    private static final String tag = UCGameSdk.class.getSimpleName();

    private static UCGameSdk instance = null;

    /**
     * 指示SDK插件是否已加载完成可用<br>
     * 初始化时加载插件成功后置为true，退出清理后置为false
     */
    private static volatile boolean sdkReady = false;

    /**
     * Listeners by callback type, shared across the process because the field is static. A later
     * setCallback for the same type replaces the earlier listener. Values are untyped, so
     * checkCallback verifies the type where a listener is used.
     */
    private static SparseArray<Object> callbacks = new SparseArray<Object>();

    /**
     * Guards only the check-and-set of initInProgress, so two concurrent init calls cannot both
     * start loading. Later clears of the flag are plain volatile writes.
     */
    private static final Object lock = new Object();

    // initInProgress==true表示正在初始化中，否则未在初始化中
    private static volatile boolean initInProgress = false;

    /**
     * Optional JSON from setDebugConfig. It is read only during init: for the devMode flag and as
     * the debug_config string sent to the init plugin.
     */
    private JSONObject debugConfig = null;

    /**
     * Assigned by init and used by login's result handler and by shutdown, which therefore assume
     * init has already run.
     */
    private static Payment payment;

    /**
     * Merged into the payment init bundle after the login data, so its keys override same-named
     * login keys.
     */
    private static Bundle extraData;

    /**
     * 获取UCGameSdk单例对象．<br>
     * 多线程安全．
     */
    public static UCGameSdk defaultSdk() {
        // Locking on the class makes the null check and the construction atomic, so concurrent
        // first callers receive the same instance.
        synchronized (UCGameSdk.class) {
            if (instance == null) {
                instance = new UCGameSdk();
            }
            return instance;
        }
    }

    private UCGameSdk() {
    }

    /**
     * 设置指定类型的回调监听．<br>
     * 多次调用，仅最后一次调用生效．
     *
     * @param type     回调类型
     * @param listener 若listener参数为null则指定类型的回调接口变为不可用状态，而不是移除．
     */
    public void setCallback(int type, Object listener) {
        callbacks.put(type, listener);
    }

    /**
     * A missing slot and a null listener both fail here, since instanceof is false for null. That
     * is why init and login can cast the stored listener directly.
     */
    private void checkCallback(int type) throws IllegalArgumentException {
        Object ucCallbackListener = callbacks.get(type);
        if (!(ucCallbackListener instanceof UCCallbackListener)) {
            throw new IllegalArgumentException("must call setCallback(CallbackType, UCCallbackListener<String>).");
        }
    }

    public void init(final Activity activity, final Bundle initPayData) {
        init(activity, initPayData, 0);
    }

    /**
     * SDK初始化
     * 注意：在调用该函数之前，需要先使用{@link #setCallback(int, Object)}设置初始化回调
     *
     * @param activity    上下文
     * @param initPayData sdk支付参数
     * @param feeType     资费类型
     * @throws IllegalArgumentException
     */
    public void init(final Activity activity, final Bundle initPayData, final int feeType) throws IllegalArgumentException {
        // Throws IllegalArgumentException before the in-progress flag is touched if no init
        // listener of type 0 is set.
        checkCallback(0);
        @SuppressWarnings(value = "unchecked")
        final UCCallbackListener<String> ucCallbackListener = (UCCallbackListener<String>) callbacks.get(0);

        // A second caller during a running init gets status -2 at once and does not start another
        // load.
        synchronized (lock) {
            if (initInProgress) {
                ucCallbackListener.callback(-2, "正在初始化");
                return;
            }
            initInProgress = true;
        }

        if (debugConfig != null) {
            SdkLog.setDevMode(debugConfig.optBoolean("devMode"));
        }
        // The payment object is replaced on every init that passes the in-progress check, even
        // when activity is null below.
        payment = Payment.getInstance(initPayData, callbacks.get(1));

        // A null activity ends init silently: the flag is cleared but no callback is made.
        if (activity == null || ucCallbackListener == null) {
            initInProgress = false;
            return;
        }

        // The application context is published in SdkContext, where the worker thread's crash
        // setup reads it.
        Context context = activity.getApplicationContext();
        SdkContext.appContext = context;
        SdkLog.setLogPath(context.getCacheDir() + File.separator + "ucgamesdk");

        // Low memory reports -2 and clears the flag, so init can be retried later.
        if (!MemoryChecker.hasEnoughMemory(2)) {
            ucCallbackListener.callback(-2, "手机内存不足，初始化失败");
            initInProgress = false;
            return;
        }

        // Runs when the init plugin reports back, whatever the status. It resets the failure
        // counter that the worker thread increments before loading, so the stored count stays
        // above zero only while inits have started without reaching this point. An empty message
        // falls back to a fixed text: -100 gives the failure text, and any other code gives the
        // success text. The flag is cleared before the game is notified, so the game may call init
        // again from its callback. Exceptions thrown by the game's listener are swallowed.
        UCCallbackListener<Bundle> proxyCallback = new UCCallbackListener<Bundle>() {
            @Override
            public void callback(int statuscode, Bundle data) {
                onInitResult(statuscode, data);
            }

            public void onInitResult(int statuscode, Bundle data) {
                SharedPreferences sp = PluginManager.getInstance().getPreferences(activity);
                sp.edit().putInt("cn.uc.gamesdk.init.failed.times", 0).commit();

                String msg = data.getString("initCallbackMsg");
                if (null == msg || msg.isEmpty()) {
                    msg = (statuscode == -100) ? "九游sdk初始化失败" : "九游sdk初始化成功";
                }

                String gameId = data.getString("gameId");
                if (gameId != null && gameId.length() > 0) {
                    CrashSdkBridge.setGameId(gameId);
                }

                CrashSdkBridge.uploadPendingLogs();

                // 初始化完成，清除初始化中标记
                initInProgress = false;

                try {
                    ucCallbackListener.callback(statuscode, msg);
                } catch (Exception e) {
                }
            }
        };

        // Loading and dispatch run off the caller's thread, so the game's init listener is called
        // from this worker or from whatever thread the plugin uses.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Plugins are loaded only once. A repeated init after success goes straight to
                // dispatch, until shutdown clears sdkReady.
                if (!sdkReady) {
                    SharedPreferences sp = PluginManager.getInstance().getPreferences(activity);
                    int failedTimes = sp.getInt("cn.uc.gamesdk.init.failed.times", 0);
                    sp.edit().putInt("cn.uc.gamesdk.init.failed.times", failedTimes + 1).commit();

                    // Crash reporting is set up only when the init plugin package is among the
                    // loaded files. firstRun is true when no version name is stored in the
                    // preferences yet.
                    PluginManager.getInstance().setPluginLoadListener(new PluginManager.PluginCallback() {
                        @Override
                        public void onPluginsLoaded(Map<String, PackageInfo> pluginsFiles) {
                            if (pluginsFiles != null) {
                                PackageInfo pkgInfo = pluginsFiles.get("cn.uc.gamesdk.sa.plugin.init");
                                if (pkgInfo != null) {
                                    boolean firstRun = sp.getString("cn.uc.gamesdk.version.name", null) == null;
                                    CrashSdkBridge.initialize(SdkContext.appContext, pkgInfo.versionName, debugConfig);
                                    String libPath = SdkContext.appContext.getApplicationInfo().dataDir + "/lib/";
                                    CrashSdkBridge.loadAndSetup(libPath, firstRun);
                                }
                            }
                        }
                    });

                    // A failed load leaves sdkReady false, so the next init retries the load.
                    sdkReady = PluginManager.getInstance().loadPlugins(SdkContext.appContext);
                }
                if (sdkReady) {
                    IDispatcher d = PluginManager.getInstance().getDispatcher("init");
                    if (d != null) {
                        Bundle data = new Bundle();
                        if (null != debugConfig) {
                            data.putString("debug_config", debugConfig.toString());
                        }
                        // Without pay data, pullup_info is sent as null.
                        String puInfo = initPayData == null ? null : initPayData.getString("pullup_info");
                        data.putString("pullup_info", puInfo);

                        // Stays true until the plugin manager records that an update check has
                        // happened.
                        data.putBoolean("check_plugins_update", !PluginManager.getInstance().isUpdateChecked());
                        //资费类型
                        data.putInt("fee_type", feeType);

                        // On this path initInProgress stays set; only proxyCallback clears it,
                        // when the plugin reports back.
                        d.invoke("init", data, activity, proxyCallback);
                    } else {
                        SdkLog.info(tag, "init", "获取不到Dispatcher：init");
                        ucCallbackListener.callback(-2, "九游sdk初始化失败");
                        initInProgress = false;
                    }
                } else {
                    SdkLog.error(tag, "init", "加载apk发生错误");
                    ucCallbackListener.callback(-2, "九游sdk初始化失败");
                    initInProgress = false;
                }
            }
        }).start();
    }

    /**
     * 登录
     * 注意：在调用该函数之前，需要先使用{@link #setCallback(int, Object)}设置登录回调
     *
     * @param activity 登录后初始化支付所用的Activity
     * @param data     传递给登录插件的数据
     * @return 登录是否成功调用
     * @throws IllegalArgumentException
     */
    public boolean login(final Activity activity, final Bundle data) throws IllegalArgumentException {
        // Login uses the listener of type 2.
        checkCallback(2);
        @SuppressWarnings(value = "unchecked")
        final UCCallbackListener<String> callback = (UCCallbackListener<String>) callbacks.get(2);

        if (!sdkReady) {
            callback.callback(-2, "sdk尚未初始化");
            return false;
        }

        IDispatcher d = PluginManager.getInstance().getDispatcher("account_login");
        Assertions.check(d != null);
        if (d == null) {
            callback.callback(-2, "找不到命令执行器(IDispatcher), command:account_login");
            return false;
        }

        // The game receives only the sid string from the login result. If a payment environment
        // exists, payment init runs on its own thread with the login bundle plus extraData. The
        // game's callback is therefore not delayed and may arrive before payment init finishes.
        UCCallbackListener<Bundle> callbackWrapper = new UCCallbackListener<Bundle>() {
            @Override
            public void callback(int statuscode, Bundle data) {
                onLoginResult(statuscode, data);
            }

            public void onLoginResult(final int statuscode, final Bundle data) {
                String token = null;
                if (data != null) {
                    token = data.getString("sid");
                }

                if (payment.hasPaymentEnv()) {
                    final Bundle payInitData = new Bundle();
                    if (data != null) {
                        payInitData.putAll(data);
                    }

                    if (extraData != null) {
                        payInitData.putAll(extraData);
                    }

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            payment.init(activity, payInitData);
                        }
                    }).start();
                }
                callback.callback(statuscode, token);
            }
        };

        // intResponse 1 in the returned bundle makes this true; any other value or a null bundle
        // gives false. The actual login result arrives later through callbackWrapper.
        Bundle ret = d.invoke("account_login", data, null, callbackWrapper);
        return ret != null && ret.getInt("intResponse") == 1;
    }

    /**
     * 执行指定命令符的功能
     *
     * @param execCommand 命令符
     * @param data        传递给指定功能所对应的插件
     * @param callback    回调
     * @return 调用是否成功,true表示成功，false表示不成功
     */
    public boolean exec(String execCommand, Bundle data, UCCallbackListener<String> callback) {
        // Each failure path below notifies the callback, when one is given, with -2 and returns
        // false.
        if (!sdkReady) {
            if (callback != null)
                callback.callback(-2, "九游sdk尚未初始化");
            return false;
        }

        if (TextUtils.isEmpty(execCommand)) {
            if (callback != null)
                callback.callback(-2, "参数execCommand不合法，请参照SDKConst类的EXEC_***常量");
            return false;
        }

        IDispatcher d = PluginManager.getInstance().getDispatcher(execCommand);
        Assertions.check(d != null);
        if (d == null) {
            if (callback != null)
                callback.callback(-2, "找不到命令执行器(IDispatcher), command:" + execCommand);
            return false;
        }

        // The callback is passed to the plugin unwrapped and activity as null, so the plugin alone
        // decides the status codes and data.
        Bundle ret = d.invoke(execCommand, data, null, callback);
        return ret != null && ret.getInt("intResponse") == 1;
    }

    /**
     * 在Activity生命周期回调时调用，将生命周期状态传递给SDK
     *
     * @param activity
     * @param lifeCycle
     */
    public void lifeCycle(Activity activity, ActivityLifeCycle lifeCycle) {
        if (sdkReady) {
            IDispatcher d = PluginManager.getInstance().getDispatcher("lifeCycle");
            if (d != null) {
                Bundle data = new Bundle();
                // The state is sent as its enum ordinal, so reordering the ActivityLifeCycle
                // constants changes what the plugin receives.
                data.putInt("life_state", lifeCycle.ordinal());
                d.invoke("lifeCycle", data, activity, null);
            } else {
                SdkLog.info(tag, "lifeCycle", "获取不到Dispatcher：lifeCycle");
            }
        }
    }

    private void reportMissingPayment() {
        // A missing dispatcher throws at invoke; the catch swallows that along with any plugin
        // error.
        try {
            IDispatcher d = PluginManager.getInstance().getDispatcher("peg");
            Bundle data = new Bundle();
            data.putString("stat_event", "sg_app_payment_not_found");
            data.putString("stat_content", "");
            d.invoke("peg", data, null, null);
        } catch (Exception e) {
        }
    }

    /**
     * 退出SDK相关模块并通知回调
     *
     * @param callback 退出回调
     */
    @Deprecated
    private void exitGame(UCCallbackListener<String> callback) {
        shutdown();
        if (callback != null)
            callback.callback(0, "游戏退出");
    }

    /**
     * 设置调试配置
     *
     * @param debugConfig
     */
    public void setDebugConfig(JSONObject debugConfig) {
        // Takes effect only on the next init.
        this.debugConfig = debugConfig;
    }

    /**
     * SDK退出入口
     *
     * @param sdkExitCallback
     */
    public void exit(final Activity activity, final UCCallbackListener<String> sdkExitCallback) {
        // Without a callback, exit does nothing at all, not even shutdown.
        if (sdkExitCallback == null)
            return;

        if (!sdkReady) {
            // 10 is the same status that exit pairs with a completed shutdown below.
            sdkExitCallback.callback(10, "九游sdk尚未初始化");
            return;
        }

        // If a scene-display dispatcher exists, it is fired before exit and its result is ignored.
        Bundle data = new Bundle();
        data.putInt("msg_display_scene", 4);
        IDispatcher msgDisplay = PluginManager.getInstance().getDispatcher("msg_display_by_scene");
        if (msgDisplay != null)
            msgDisplay.invoke("msg_display_by_scene", data, null, null);

        // Without an exit plugin, the SDK shuts down at once and reports 10 with empty text.
        // Otherwise shutdown happens only if the plugin reports 10, so any other status leaves the
        // plugins loaded.
        IDispatcher d = PluginManager.getInstance().getDispatcher("exit");
        if (d == null) {
            shutdown();
            sdkExitCallback.callback(10, "");
        } else {
            d.invoke("exit", null, activity, new UCCallbackListener<String>() {
                @Override
                public void callback(int statuscode, String data) {
                    onExitResult(statuscode, data);
                }

                public void onExitResult(final int statuscode, final String data) {
                    if (10 == statuscode) {
                        shutdown();
                    }
                    sdkExitCallback.callback(statuscode, data);
                }
            });
        }
    }

    /**
     * SDK内部资源清理方法
     */
    private void shutdown() {
        // Repeated calls do nothing because of this guard. Clearing the flag after unloading stops
        // every guarded entry point from dispatching to unloaded plugins. Crash reporting is
        // stopped last.
        if (sdkReady) {
            PluginManager.getInstance().unloadPlugins();
            sdkReady = false;

            if (payment.hasPaymentEnv()) {
                payment.exit(null);
            }

            CrashSdkBridge.onExit();
        }
    }
}
