/*
 * Exercises the SDK's public calls end to end with the test plugins. Covered are the init result
 * and saved preferences, login, dispatch through exec, and lifecycle forwarding. It also covers
 * exit and re-init, calls made before init, empty and unknown commands, missing listeners, and
 * overlapping inits. Two tests reach into PluginManager's private dispatchers map by reflection to
 * add or remove a dispatcher after init.
 */
package cn.uc.gamesdk.sa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Bundle;

import cn.uc.gamesdk.sa.b.PluginManager;
import cn.uc.gamesdk.sa.iface.IDispatcher;
import cn.uc.gamesdk.sa.iface.open.ActivityLifeCycle;
import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;

public class UCGameSdkTest extends SdkTestBase {

    @Test
    public void initLoadsThePluginsAndReportsTheResult() throws Exception {
        // Success is status 1. Init also leaves the failure counter at 0 and stores the init
        // plugin's version name "1.0.0"; the defaults -1 and null would mean neither was written.
        assertArrayEquals(new Object[] {1, "九游sdk初始化成功"}, init("1001"));
        assertEquals(0, PluginManager.getInstance().getPreferences(activity).getInt("cn.uc.gamesdk.init.failed.times", -1));
        assertEquals("1.0.0", PluginManager.getInstance().getPreferences(activity).getString("cn.uc.gamesdk.version.name", null));
    }

    @Test
    public void loginGivesTheSid() throws Exception {
        init("1001");
        assertTrue(sdk.login(activity, new Bundle()));
        Object[] answer = loginAnswers.next();
        // Login answers slot 2 with status 1 and a non-empty sid string.
        assertEquals(1, answer[0]);
        assertFalse(((String) answer[1]).isEmpty());
    }

    @Test
    public void execDispatchesToThePlugin() throws Exception {
        init("1001");
        Bundle data = new Bundle();
        data.putString("stat_event", "level_up");
        Answers answers = new Answers();
        assertTrue(sdk.exec("peg", data, answers));
        // The peg plugin answers status 1 with the data bundle rendered as JSON.
        assertArrayEquals(new Object[] {1, "{\"stat_event\":\"level_up\"}"}, answers.next());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void lifeCycleHandsTheOrdinalToThePlugin() throws Exception {
        init("1001");
        final Bundle[] received = new Bundle[1];
        Field field = PluginManager.class.getDeclaredField("dispatchers");
        field.setAccessible(true);
        ((Map<String, IDispatcher>) field.get(PluginManager.getInstance())).put("lifeCycle", new IDispatcher() {
            @Override
            public Bundle invoke(String command, Bundle data, Activity a, UCCallbackListener callback) {
                received[0] = data;
                return null;
            }
        });
        sdk.lifeCycle(activity, ActivityLifeCycle.LIFE_ON_PAUSE);
        // LIFE_ON_PAUSE is ordinal 3, so the plugin gets "life_state" 3.
        assertEquals(ActivityLifeCycle.LIFE_ON_PAUSE.ordinal(), received[0].getInt("life_state"));
    }

    @Test
    public void exitShutsDownAndTheNextInitLoadsThePluginsAgain() throws Exception {
        init("1001");
        sdk.exit(activity, null);
        // Exit with a null callback leaves the SDK initialised, so peg is still accepted.
        assertTrue("exit with no callback does nothing", sdk.exec("peg", new Bundle(), null));

        Answers exit = new Answers();
        sdk.exit(activity, exit);
        // Exit answers status 10. Afterwards the plugins are gone and exec fails until the next
        // init reloads them.
        assertArrayEquals(new Object[] {10, "退出游戏"}, exit.next());
        assertFalse(sdk.exec("peg", new Bundle(), null));

        assertArrayEquals(new Object[] {1, "九游sdk初始化成功"}, init("1001"));
        assertTrue(sdk.exec("peg", new Bundle(), null));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void exitWithoutTheMessagePluginStillExits() throws Exception {
        init("1001");
        Field field = PluginManager.class.getDeclaredField("dispatchers");
        field.setAccessible(true);
        ((Map<String, IDispatcher>) field.get(PluginManager.getInstance())).remove("msg_display_by_scene");
        Answers exit = new Answers();
        sdk.exit(activity, exit);
        assertArrayEquals(new Object[] {10, "退出游戏"}, exit.next());
    }

    @Test
    public void initWithoutPayDataStillAnswers() throws Exception {
        sdk.init(activity, null);
        // A null pay-data bundle still yields an init answer of status 1.
        assertEquals(1, initAnswers.next()[0]);
    }

    @Test
    public void callsBeforeInitAnswerMinusTwo() throws Exception {
        Answers exec = new Answers();
        Answers exit = new Answers();
        // Before init, login and exec return false and answer -2. Exit answers 10, but with a
        // not-initialised message instead of the exit message.
        assertFalse(sdk.login(activity, new Bundle()));
        assertEquals(-2, loginAnswers.next()[0]);
        assertFalse(sdk.exec("peg", new Bundle(), exec));
        assertEquals(-2, exec.next()[0]);
        sdk.exit(activity, exit);
        assertArrayEquals(new Object[] {10, "九游sdk尚未初始化"}, exit.next());
    }

    @Test
    public void emptyAndUnknownCommandsAnswerMinusTwo() throws Exception {
        init("1001");
        Answers answers = new Answers();
        // An empty command answers -2; an unknown one answers -2 with a message naming the
        // command.
        assertFalse(sdk.exec("", new Bundle(), answers));
        assertEquals(-2, answers.next()[0]);
        assertFalse(sdk.exec("no_such_command", new Bundle(), answers));
        assertArrayEquals(new Object[] {-2, "找不到命令执行器(IDispatcher), command:no_such_command"}, answers.next());
    }

    @Test
    public void aMissingListenerIsRejected() {
        // A null listener in slot 0 and a non-listener in slot 2 make init and login throw
        // IllegalArgumentException instead of answering.
        sdk.setCallback(0, null);
        sdk.setCallback(2, "not a listener");
        try {
            sdk.init(activity, new Bundle());
            fail("init ran without a listener");
        } catch (IllegalArgumentException expected) {
        }
        try {
            sdk.login(activity, new Bundle());
            fail("login ran without a listener");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void onlyOneInitRunsAtATime() throws Exception {
        // Without an Activity, init stops early and must not leave itself marked as running.
        sdk.init(null, new Bundle());
        // No answer means this init stopped before reaching its listener.
        assertTrue(initAnswers.isEmpty());

        // Plugin loading waits while the test holds PluginManager, so the first init is still running.
        synchronized (PluginManager.getInstance()) {
            Bundle payData = new Bundle();
            sdk.init(activity, payData);
            sdk.init(activity, payData);
            // The second init comes while the first is blocked on the monitor, and it answers -2
            // at once with the in-progress message.
            assertArrayEquals(new Object[] {-2, "正在初始化"}, initAnswers.next());
        }
        // Releasing the monitor lets the first init finish and answer 1.
        assertEquals(1, initAnswers.next()[0]);
    }
}
