/*
 * Reports failed conditions and caught throwables as errors in the SDK log without throwing, so
 * execution continues past them.
 */
package cn.uc.gamesdk.sa.c;

import cn.uc.gamesdk.sa.logs.SdkLog;

/**
 * A failed assertion is logged, not thrown: the caller goes on and handles the case itself.
 */
public class Assertions {
    private static final String TAG = "Assertions";

    public static void check(boolean condition) {
        if (!condition) {
            // A fresh AssertionError supplies the stack trace of the failing call.
            SdkLog.error(TAG, "check", "断言失败", "SDK", new AssertionError(), 2);
        }
    }

    public static void assertTrue(boolean condition) {
        check(condition);
    }

    public static void fail(Throwable e) {
        SdkLog.error(TAG, "fail", "断言失败", "SDK", e, 2);
    }
}
