/*
 * Shared Robolectric base that drives the SDK singleton the way a game would. Before each test it
 * resets Payment's static instance by reflection, builds a fresh Activity and registers three
 * recorders as listener slots 0, 1 and 2. After each test it exits the SDK, so the next test
 * starts uninitialised. Answers implements all three listener interfaces and queues each callback
 * as an Object array. Tests can then read answers in order and wait up to ten seconds for one that
 * arrives asynchronously.
 */
package cn.uc.gamesdk.sa;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.os.Bundle;

import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;
import cn.uc.gamesdk.sa.pay.InterceptorCallback;
import cn.uc.gamesdk.sa.pay.Payment;
import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.commons.SDKError;
import cn.uc.paysdk.face.commons.SDKProtocolKeys;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Sets the SDK up as the game does: listeners 0, 1 and 2, an Activity, and exit after each test.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public abstract class SdkTestBase {
    protected final UCGameSdk sdk = UCGameSdk.defaultSdk();
    protected final Answers initAnswers = new Answers();
    protected final Answers payAnswers = new Answers();
    protected final Answers loginAnswers = new Answers();
    protected Activity activity;

    @Before
    public void startGame() throws Exception {
        // Payment keeps the first pay data and listener 1 it is given: each test starts a new one.
        Field instance = Payment.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A null target works because the field is static.
        instance.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.setCallback(0, initAnswers);
        sdk.setCallback(1, payAnswers);
        sdk.setCallback(2, loginAnswers);
    }

    @After
    public void exitGame() throws Exception {
        // Exits with a throwaway recorder, so the exit answer never lands in a test's own queues.
        sdk.exit(activity, new Answers());
    }

    /** Inits with a debug config naming the game id, and pay data that carries it. */
    protected Object[] init(String gameId) throws Exception {
        // Set before init so dev mode and the game id apply to this init.
        sdk.setDebugConfig(new JSONObject().put("devMode", true).put("gameId", gameId));
        Bundle payData = new Bundle();
        payData.putString("pullup_info", "");
        payData.putString(SDKProtocolKeys.GAME_ID, gameId);
        sdk.init(activity, payData);
        // Blocks until slot 0 answers and returns the answer as {statuscode, data}.
        return initAnswers.next();
    }

    /** Records every answer the SDK, the pay SDK or Payment gives, in order. */
    public static class Answers implements UCCallbackListener, SDKCallbackListener, InterceptorCallback {
        /**
         * Unbounded and thread-safe, since callbacks may arrive on threads other than the test's.
         */
        private final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<Object[]>();

        @Override
        public void callback(int statuscode, Object data) {
            // The first element tells an answer's source: an int status here, a string for the
            // other interfaces.
            answers.add(new Object[] {statuscode, data});
        }

        @Override
        public void onSuccessful(int status, Response response) {
            answers.add(new Object[] {"onSuccessful", response});
        }

        @Override
        public void onErrorResponse(SDKError error) {
            // Only the error code is kept, so tests compare it directly.
            answers.add(new Object[] {"onErrorResponse", error.getCode()});
        }

        @Override
        public void sucCallback() {
            answers.add(new Object[] {"sucCallback"});
        }

        @Override
        public void failCallback(String method, int code, String msg) {
            // Three elements, for example {"onErrorResponse", code, message} from the pay flow.
            answers.add(new Object[] {method, code, msg});
        }

        public Object[] next() throws InterruptedException {
            // Waits up to 10 seconds, then fails the test with "no answer" instead of returning
            // null.
            Object[] answer = answers.poll(10, TimeUnit.SECONDS);
            assertNotNull("no answer", answer);
            return answer;
        }

        public boolean isEmpty() {
            // Checks without waiting, so an answer still in flight reads as empty.
            return answers.isEmpty();
        }
    }
}
