/*
 * Wraps a crash-reporting library behind static methods that share one CrashApi handle. initialize
 * creates the handle only when the config value cn.uc.gamesdk.stat.crash.collector is 1. Every
 * other public method checks the handle and does nothing while it is null, so calls made before a
 * successful initialize or after onExit are ignored. The expected order is initialize, then
 * loadAndSetup to load the native handler and set the header fields, then setGameId and log
 * uploads, and finally onExit, which releases the handle.
 */
package cn.uc.gamesdk.sa.a;

import android.content.Context;

import cn.uc.gamesdk.sa.c.ConfigReader;
import cn.uc.gamesdk.sa.logs.SdkLog;

import com.uc.crashsdk.export.CrashApi;
import com.uc.crashsdk.export.CustomInfo;
import com.uc.crashsdk.export.VersionInfo;

import java.io.File;

import org.json.JSONObject;

public class CrashSdkBridge {
	protected static final String TAG = "crashsdk";

	public final static String LOG_PREFIX = "ucgamesasdk";
	public final static String LOG_DIR_NAME = "crash";
	
	/**
	 * Header keys under which the game id and the package name are sent with crash logs.
	 */
	private static final String GAME_ID = "extra";
	private static final String PKG_NAME = "extra1";
	
    private static final String UPLOAD_URL = "http://crashlog.example:8012/upload";
	
	public final static boolean enableBreakpad = true;
	public final static boolean enableNativeLog = true;
	private static String buildSeq="170706222433";
	/**
	 * overrideMallocFlag copies this value once, when the class initialises. Later changes to
	 * fullCrashMode therefore affect createCustomInfo but not overrideMallocFlag.
	 */
	public static boolean fullCrashMode = false;
	public final static boolean overrideMallocFlag = fullCrashMode;

	private static CrashApi crashApi = null;
	private static boolean debugCrashSdk = false;

	private static String sdkVersion = "";
	private static String packageName = "";
	
	public static void initialize(Context context, String sdkVersion, JSONObject config) {
		if (!isCrashCollector(context)) {
			SdkLog.info(TAG, "initialize", "初始化CrashSDK，失败，当前CrashCollector不是SDK");
			return;
		}
		// sdkVersion must be stored before createVersionInfo runs, because that method reads the
		// static field.
		CrashSdkBridge.sdkVersion = sdkVersion;
		packageName = context.getPackageName();
		// Keeping this false makes createCustomInfo use the fixed size limits instead of -1.
		debugCrashSdk = false;

		crashApi = CrashApi.createInstance(context, createCustomInfo(), createVersionInfo(), null, UPLOAD_URL, enableBreakpad, enableNativeLog, overrideMallocFlag);
		SdkLog.info("UCGameSdk", "initialize", "初始化CrashSDK.成功！");
	}

	public static void setNewInstall() {
		if (crashApi != null) {
			crashApi.setNewInstall();
		}
	}

	public static void uploadPendingLogs() {
		if (crashApi != null) {
			SdkLog.info("UCGameSdk", "init", "初始化后立即检查crashlog上传.");
			crashApi.uploadCrashLogs();
		}
	}

	public static void setForeground(boolean foreground) {
		if (crashApi != null) {
			crashApi.setForeground(foreground);
		}
	}

	public static void onExit() {
		if (crashApi != null) {
			SdkLog.info("UCGameSdk", "init", "CrashSDK退出.");
			crashApi.onExit();
			// Nulling the handle turns every later bridge call into a no-op until initialize runs
			// again.
			crashApi = null;
		}
	}

	public static void registerThreadToNativeLog(String threadName) {
		if (crashApi != null) {
			crashApi.registerThreadToNativeLog(threadName);
		}
	}

    /**
     * The native library must load before crashSoLoaded and thread registration. The game id
     * header starts empty and is filled later by setGameId. When firstRun is true, the launch is
     * also marked as a new install.
     */
    public static void loadAndSetup(String libPath, boolean firstRun) {
        if (crashApi == null) {
            return;
        }
        boolean loadBreakpad_ = true;
        if (loadBreakpad_) {
            loadBreakpad(libPath);
            crashApi.crashSoLoaded();
            registerThreadToNativeLog(null);
        }
        crashApi.setMainProcess();
        crashApi.setForeground(true);
        if (firstRun) {
            crashApi.setNewInstall();
        }
        crashApi.addHeaderInfo("AC Mode", "Software");
		crashApi.addHeaderInfo("country", "CN");
		crashApi.addHeaderInfo(GAME_ID, "");
        crashApi.addHeaderInfo(PKG_NAME, packageName);
    }

	public static void setGameId(String gameId) {
		if (crashApi != null) {
			SdkLog.info("UCGameSdk", "init", "为CrashSDK设置gameid.");
			crashApi.addHeaderInfo(GAME_ID, gameId);
		}
	}

	public static void addCustomLog(String custom) {
		if (crashApi != null) {
			crashApi.generateCustomLog(new StringBuffer(custom), "custom", true, true, false);
		}
	}
	
	public static void reportCrashStats() {
		if (crashApi != null) {
			crashApi.reportCrashStats();
		}
	}
	
	public static void resetCrashStats() {
		if (crashApi != null) {
			crashApi.resetCrashStats();
		}
	}

	/**
	 * Prefers the file in the given directory, for example dataDir/lib/libbreakpad.so. If that
	 * file is absent, System.loadLibrary resolves breakpad through the normal library search path.
	 * A load failure throws UnsatisfiedLinkError to the caller.
	 */
	private static void loadBreakpad(String libPath) {
    	String libbreakpad = libPath + "libbreakpad.so";
    	File f = new File(libbreakpad);
    	if (f.exists()) {
    		System.load(libbreakpad);
    	} else {
    		System.loadLibrary("breakpad");
    	}
    }

    private static CustomInfo createCustomInfo() {
        CustomInfo customInfo = new CustomInfo();
        customInfo.mCrashLogPrefix = LOG_PREFIX;
        customInfo.mTagFilesFolderName = LOG_PREFIX;
        customInfo.mCrashLogsFolderName = LOG_DIR_NAME;

        customInfo.mMaxCrashLogFilesCount = 100;
        customInfo.mMaxJavaLogcatLineCount = 1500;
        customInfo.mMaxNativeLogcatLineCount = 3000;
        customInfo.mMaxUnexpLogcatLineCount = 1000;

        customInfo.mJavaCrashLogFileName = buildLogFileName(16);
        customInfo.mNativeCrashLogFileName = buildLogFileName(1);
        customInfo.mUnexpCrashLogFileName = buildLogFileName(256);
        customInfo.mUnexpDelayMillSeconds = 60000;
        customInfo.mUnexpOnlyAnr = !fullCrashMode;

        customInfo.mUploadUcebuCrashLog = true;
        customInfo.mCopyCrashLogToSdcard = debugCrashSdk;
        
        customInfo.mZipLog = true;
        customInfo.mZippedLogExtension = ".gz";

        // Limits in bytes: 1572864 is 1.5 MiB per log, 819200 is 800 KiB per upload, and 3145728
        // is 3 MiB per day. Debug mode uses -1 for each limit instead.
        customInfo.mLogMaxBytesLimit = debugCrashSdk ? -1 : 1572864;
        customInfo.mLogMaxUploadBytesLimit = debugCrashSdk ? -1 : 819200;
        customInfo.mMaxUploadBytesPerDay = debugCrashSdk ? -1L : 3145728L;

        customInfo.mOverrideLibcMalloc = fullCrashMode;
        customInfo.mModifyAbortCode = true;
        customInfo.mCrashRestartInterval = -1;
        customInfo.mIsUsedByUCM = false;
        customInfo.mDebugCrashSDK = debugCrashSdk;

        customInfo.mEncryptLog = true;
        customInfo.mEncryptedLogExtension = ".jm";

        return customInfo;
    }

    /**
     * Reads the static sdkVersion, so it gives the right version only when called after initialize
     * has assigned it.
     */
    private static VersionInfo createVersionInfo() {
        VersionInfo versionInfo = new VersionInfo();
        versionInfo.mVersion = sdkVersion;
        versionInfo.mSubVersion = "release";
        versionInfo.mBuildSeq = buildSeq;
        return versionInfo;
    }

    // Returning null lets the crash SDK use its default log file names
    private static String buildLogFileName(int type) {
        if (true) {
            return null;
        }
        return LOG_PREFIX + "_" + type + "_" + System.currentTimeMillis() + ".txt";
    }

	/**
	 * The key defaults to 0 when absent, so crash reporting stays off unless the config sets
	 * exactly 1.
	 */
	private static boolean isCrashCollector(Context context) {
		int crashCollector = ConfigReader.get("cn.uc.gamesdk.stat.crash.collector", 0);
		return crashCollector == 1;
	}
}
