/*
 * Keeps one registry, for the whole process, that maps command names to dispatchers loaded from
 * plugin APKs in the app's assets. loadPlugins copies each asset to a private directory and reads
 * its manifest meta-data for a dispatcher class and a comma-separated command list. It loads that
 * class through the APK's own DexClassLoader and registers the instance under each command.
 * getDispatcher then looks commands up, and unloadPlugins empties the registry. Loading, lookup
 * and unloading all lock the singleton, so a caller holding its monitor holds loading back.
 */
package cn.uc.gamesdk.sa.b;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;

import cn.uc.gamesdk.sa.iface.IDispatcher;
import cn.uc.gamesdk.sa.logs.SdkLog;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads the SDK's plugin APKs, which the app ships in its assets folder "ucgamesdk", and finds the
 * dispatcher that serves a command.
 */
public class PluginManager {
    private static final String tag = PluginManager.class.getSimpleName();

    private static final String ASSETS_DIR = "ucgamesdk";
    private static final String PREFS_NAME = "cn.uc.gamesdk.plugins";
    /**
     * Package name whose version name a successful load stores in the preferences.
     */
    private static final String INIT_PLUGIN = "cn.uc.gamesdk.sa.plugin.init";
    /**
     * Manifest meta-data keys in each plugin: the dispatcher's class name and its comma-separated
     * command list.
     */
    private static final String META_DISPATCHER = "cn.uc.gamesdk.plugin.dispatcher";
    private static final String META_COMMANDS = "cn.uc.gamesdk.plugin.commands";

    public interface PluginCallback {
        void onPluginsLoaded(Map<String, PackageInfo> pluginsFiles);
    }

    /**
     * Created on first use by getInstance under the class lock; the private constructor keeps it
     * the only instance.
     */
    private static PluginManager instance = null;

    // command -> the dispatcher of the plugin that serves it; each holds its plugin's class loader
    private final Map<String, IDispatcher> dispatchers = new HashMap<String, IDispatcher>();

    /**
     * Called at most once per successful load, on the loading thread, before the version name is
     * saved.
     */
    private PluginCallback pluginLoadListener;

    public static synchronized PluginManager getInstance() {
        if (instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }

    private PluginManager() {
    }

    public SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setPluginLoadListener(PluginCallback listener) {
        pluginLoadListener = listener;
    }

    /**
     * Copies each plugin APK out of the assets, reads its package and loads its dispatcher.
     *
     * @return false when no plugin loaded or loading failed
     */
    public synchronized boolean loadPlugins(Context context) {
        // Collects only plugins that loaded fully; an exception in any one plugin abandons the
        // whole load.
        Map<String, PackageInfo> plugins = new HashMap<String, PackageInfo>();
        try {
            AssetManager assets = context.getAssets();
            File dir = context.getDir(ASSETS_DIR, Context.MODE_PRIVATE);
            for (String name : assets.list(ASSETS_DIR)) {
                File apk = new File(dir, name);
                // Each APK is rewritten on every load, so the file always matches the current
                // asset.
                copy(assets.open(ASSETS_DIR + "/" + name), apk);
                PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), PackageManager.GET_META_DATA);
                Bundle meta = info.applicationInfo.metaData;
                // There is no optimized directory or library path. The app's loader is the parent,
                // so IDispatcher resolves to the same type as here and the cast below works.
                ClassLoader loader = new DexClassLoader(apk.getPath(), null, null, context.getClassLoader());
                IDispatcher dispatcher = (IDispatcher) loader.loadClass(meta.getString(META_DISPATCHER)).newInstance();
                // A list such as "peg, login" registers the dispatcher under "peg" and "login". A
                // command named by two plugins keeps the later plugin's dispatcher.
                for (String command : meta.getString(META_COMMANDS).split(",")) {
                    dispatchers.put(command.trim(), dispatcher);
                }
                plugins.put(info.packageName, info);
                SdkLog.info(tag, "loadPlugins", "加载插件：" + info.packageName + " " + info.versionName);
            }
        } catch (Exception e) {
            SdkLog.error(tag, "loadPlugins", "加载插件失败", "SDK", e, 2);
            // Clears every command registered so far, including those from plugins loaded earlier
            // in this same call, so a half-loaded set is never served.
            dispatchers.clear();
            return false;
        }
        // An empty assets folder counts as failure, and the listener is not called.
        if (plugins.isEmpty()) {
            return false;
        }
        if (pluginLoadListener != null) {
            pluginLoadListener.onPluginsLoaded(plugins);
        }
        PackageInfo init = plugins.get(INIT_PLUGIN);
        if (init != null) {
            // commit writes synchronously, so the version name is stored before true is returned.
            getPreferences(context).edit().putString("cn.uc.gamesdk.version.name", init.versionName).commit();
        }
        return true;
    }

    public synchronized IDispatcher getDispatcher(String command) {
        return dispatchers.get(command);
    }

    /**
     * PluginManager checks for no plugin updates itself, so this is always false and the init
     * plugin is asked to check.
     */
    public boolean isUpdateChecked() {
        return false;
    }

    /**
     * Drops the dispatchers, and with them their class loaders; the next init loads the plugins again.
     */
    public synchronized void unloadPlugins() {
        dispatchers.clear();
    }

    private static void copy(InputStream in, File file) throws Exception {
        // Both streams are closed, including the asset stream passed in, even when a read or write
        // fails.
        try (InputStream src = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            for (int n; (n = src.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
    }
}
