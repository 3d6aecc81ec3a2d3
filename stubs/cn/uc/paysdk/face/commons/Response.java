/* Stand-in for the pay SDK's success answer (billing is not rebuilt). */
package cn.uc.paysdk.face.commons;

public class Response {
    public static final int LISTENER_TYPE_INIT = 1;
    public static final int LISTENER_TYPE_PAY = 2;
    public static final String OPERATE_SUCCESS_MSG = "操作成功";

    private final int type;
    private String message;

    public Response(int type, String message) {
        this.type = type;
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "Response[type=" + type + ", message=" + message + "]";
    }
}
