/* Stand-in for the pay SDK's error answer (billing is not rebuilt). */
package cn.uc.paysdk.face.commons;

public class SDKError {
    private final int code;

    public SDKError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "SDKError[code=" + code + "]";
    }
}
