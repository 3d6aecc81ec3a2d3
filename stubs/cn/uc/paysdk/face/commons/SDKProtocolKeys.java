/* Stand-in for the pay SDK's protocol keys, the names of the intent extras (billing is not rebuilt). */
package cn.uc.paysdk.face.commons;

public class SDKProtocolKeys {
    public static final String GAME_ID = "game_id";
    public static final String CHANNEL_ID = "channel_id";
    public static final String USER_ID = "user_id";
    public static final String GAME_SDK_VER = "game_sdk_ver";
    public static final String BIZ_ID = "biz_id";
    public static final String UTDID = "utdid";
    public static final String UCID = "ucid";
    public static final String SESSION_ID = "session_id";
    public static final String SERVICE_TICKET = "service_ticket";
    public static final String APP_NAME = "app_name";
    public static final String AMOUNT = "amount";
    public static final String PRODUCT_NAME = "product_name";
    public static final String PAY_CODE = "pay_code";
    public static final String CP_ORDER_ID = "cp_order_id";
    public static final String NOTIFY_URL = "notify_url";
}
