/*
 * Checks Payment's bridge to the pay SDK. After init and login, the pay SDK's init answer reaches
 * both the interceptor and listener 1. A pay call answers unpaid unless SDKCore's testPays flag is
 * set. A listener that can't be used gives a reflection failure, and a response of an unexpected
 * type is reported as a failure. Each test registers one recorder as Payment's interceptor.
 */
package cn.uc.gamesdk.sa.pay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import cn.uc.gamesdk.sa.SdkTestBase;
import cn.uc.paysdk.SDKCore;
import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKCallbackListener;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;

import org.junit.Test;

public class PaymentTest extends SdkTestBase {
    private final Answers interceptor = new Answers();

    /** Inits and logs in; the pay SDK's init answer has reached the interceptor and listener 1. */
    private Payment loginWithPayment() throws Exception {
        init("1001");
        Payment payment = Payment.getInstance();
        payment.setCallbackInterceptor(interceptor);
        sdk.login(activity, new Bundle());
        // Waiting for the interceptor's success ensures the pay SDK has initialised before any pay
        // call.
        assertArrayEquals(new Object[] {"sucCallback"}, interceptor.next());
        return payment;
    }

    private Intent order(Payment payment) {
        Intent intent = new Intent();
        // The extra keys come from Payment, so the order matches what pay reads.
        intent.putExtra(payment.getKeyAmount(), "6.00");
        intent.putExtra(payment.getKeyProductName(), "gems");
        intent.putExtra(payment.getKeyOrderID(), "order-1");
        return intent;
    }

    @Test
    public void paymentInitAfterLoginIsForwardedToListenerOne() throws Exception {
        loginWithPayment();
        Object[] answer = payAnswers.next();
        assertEquals("onSuccessful", answer[0]);
        assertEquals(Response.LISTENER_TYPE_INIT, ((Response) answer[1]).getType());
    }

    @Test
    public void payAnswersUnpaid() throws Exception {
        Payment payment = loginWithPayment();
        payment.pay(activity, order(payment));
        // Unpaid reaches the interceptor as a failure with method "onErrorResponse", code
        // ERROR_UNPAID and the message "code:" followed by that code.
        assertArrayEquals(new Object[] {"onErrorResponse", SDKCore.ERROR_UNPAID, "code:" + SDKCore.ERROR_UNPAID}, interceptor.next());
    }

    @Test
    public void payWhenTheTestMadeItPay() throws Exception {
        Payment payment = loginWithPayment();
        Field testPays = SDKCore.class.getDeclaredField("testPays");
        testPays.setAccessible(true);
        // A static field, so the target is null. It is reset in finally so later tests answer
        // unpaid again.
        testPays.set(null, true);
        try {
            payment.pay(activity, order(payment));
            assertArrayEquals(new Object[] {"sucCallback"}, interceptor.next());
        } finally {
            testPays.set(null, false);
        }
    }

    @Test
    public void aPayCallThatCannotBeMadeIsAFailure() throws Exception {
        // Listener 1 lacks the pay SDK's listener interface, so the pay SDK cannot be called with it.
        Payment payment = Payment.getInstance(new Bundle(), new Runnable() {
            @Override
            public void run() {
            }
        });
        payment.setCallbackInterceptor(interceptor);
        payment.pay(activity, new Intent());
        // This failure is code 1000003 with a reflection-failure message.
        assertArrayEquals(new Object[] {"onErrorResponse", 1000003, "支付方法反射失败"}, interceptor.next());
    }

    @Test
    public void aResponseOfAnotherTypeIsAFailure() throws Throwable {
        Payment payment = loginWithPayment();
        Field handler = Payment.class.getDeclaredField("mHandler");
        handler.setAccessible(true);
        ((InvocationHandler) handler.get(payment)).invoke(null,
                SDKCallbackListener.class.getMethod("onSuccessful", int.class, Response.class),
                new Object[] {0, new Response(99, "")});
        // Payment reports the unexpected type as code 1000002 under method "onSuccessful".
        assertArrayEquals(new Object[] {"onSuccessful", 1000002, "返回未约定的回调类型"}, interceptor.next());
    }
}
