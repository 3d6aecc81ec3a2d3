/*
 * Walks through a full game session against the SDK under Robolectric and prints each callback as
 * it arrives. The session runs init, an interceptor registration, login, a pay order and a peg
 * event, then a lifecycle pause and exit, a second init and exit, and finally a dump of the SDK's
 * log. Every listener calls say, which prints and releases one semaphore permit. await takes a
 * given number of permits or fails after ten seconds, so each step waits for as many answers as it
 * expects.
 */
package com.elvano.yesterday.uc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.uc.gamesdk.sa.UCGameSdk;
import cn.uc.gamesdk.sa.iface.open.ActivityLifeCycle;
import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;
import cn.uc.gamesdk.sa.pay.InterceptorCallback;
import cn.uc.gamesdk.sa.pay.Payment;
import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.commons.SDKError;
import cn.uc.paysdk.face.commons.SDKProtocolKeys;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the game's part (Unity's scripts, which are not in this project) against the SDK, and
 * prints what each listener receives. Run it with: mvn -q -Dtest=GameExample test
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Starts with no permits; each answer adds one.
     */
    private final Semaphore answers = new Semaphore(0);

    private void say(String line) {
        System.out.println(">> " + line);
        answers.release();
    }

    private void await(int count) throws InterruptedException {
        // tryAcquire with a count takes all the permits at once or none, so await(3) needs three
        // answers within the ten seconds.
        if (!answers.tryAcquire(count, 10, TimeUnit.SECONDS)) {
            throw new AssertionError("the SDK did not answer");
        }
    }

    private UCCallbackListener<String> listener(final String name) {
        return new UCCallbackListener<String>() {
            @Override
            public void callback(int statuscode, String data) {
                say(name + ": " + statuscode + " " + data);
            }
        };
    }

    @Test
    public void play() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UCGameSdk sdk = UCGameSdk.defaultSdk();
        sdk.setCallback(0, listener("init"));
        // Slot 1 takes the pay SDK's listener interface rather than UCCallbackListener.
        sdk.setCallback(1, new SDKCallbackListener() {
            @Override
            public void onSuccessful(int status, Response response) {
                say("pay SDK: " + status + " " + response);
            }

            @Override
            public void onErrorResponse(SDKError error) {
                say("pay SDK error: " + error.getCode());
            }
        });
        sdk.setCallback(2, listener("login"));
        // Set before init so the game id and dev mode apply to it.
        sdk.setDebugConfig(new JSONObject().put("devMode", true).put("gameId", "1001"));
        Bundle payData = new Bundle();
        payData.putString("pullup_info", "");
        payData.putString(SDKProtocolKeys.GAME_ID, "1001");
        sdk.init(activity, payData);
        await(1);

        // A plugin hands in its interceptor for the pay SDK's answers.
        Payment payment = Payment.getInstance();
        payment.setCallbackInterceptor(new InterceptorCallback() {
            @Override
            public void sucCallback() {
                say("interceptor: success");
            }

            @Override
            public void failCallback(String method, int code, String msg) {
                say("interceptor: " + method + " " + code + " " + msg);
            }
        });
        sdk.login(activity, new Bundle());
        await(3); // the sid, then the pay SDK's init answer to the interceptor and to listener 1

        Intent order = new Intent();
        order.putExtra(payment.getKeyAmount(), "6.00");
        order.putExtra(payment.getKeyProductName(), "gems");
        order.putExtra(payment.getKeyOrderID(), "order-1");
        payment.pay(activity, order);
        // One answer: unless testPays is set, the pay SDK answers unpaid through the interceptor.
        await(1);

        Bundle event = new Bundle();
        event.putString("stat_event", "level_up");
        // The return value only says whether the command was accepted; peg's answer comes through
        // its listener.
        System.out.println(">> exec accepted: " + sdk.exec("peg", event, listener("peg")));
        await(1);
        sdk.lifeCycle(activity, ActivityLifeCycle.LIFE_ON_PAUSE);
        sdk.exit(activity, listener("exit"));
        await(1);

        // Exit dropped the plugins, so this init loads them again.
        sdk.init(activity, payData);
        await(1);
        sdk.exit(activity, listener("exit"));
        await(1);

        // The SDK's own log, crash SDK setup included
        File log = new File(activity.getCacheDir(), "ucgamesdk/sdk.log");
        // The log holds every line written since the log path was set, across both inits and
        // exits.
        System.out.print(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
    }
}
