/*
 * Outcome listener for the pay flow: either a success with no data, or a failure with a method
 * name, a code and a message.
 */
package cn.uc.gamesdk.sa.pay;

/**
 * Handed in by Payment's caller through setCallbackInterceptor: it hears the pay SDK's answers.
 */
public interface InterceptorCallback {
    void sucCallback();

    void failCallback(String method, int code, String msg);
}
