/* Stand-in for the pay SDK's listener (billing is not rebuilt). */
package cn.uc.paysdk.face.commons;

public interface SDKCallbackListener {
    void onSuccessful(int status, Response response);

    void onErrorResponse(SDKError error);
}
