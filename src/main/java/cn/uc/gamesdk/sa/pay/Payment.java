/*
 * Loads a payment library through reflection from fixed class names, then drives its static init,
 * exit and pay methods. The constructor resolves the classes, the methods and the protocol key
 * strings once. Each call to init or pay wraps the caller's callback in a dynamic proxy whose
 * handler sends every library callback to handlerMethodCall, which reports to an optional
 * InterceptorCallback. The object is a singleton built by the first getInstance(Bundle, Object)
 * call. hasPaymentEnv must be true before init, exit or pay, and the interceptor must be set
 * before callbacks arrive if they are to be reported.
 */
package cn.uc.gamesdk.sa.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.uc.gamesdk.sa.c.Assertions;
import cn.uc.gamesdk.sa.logs.SdkLog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class Payment {

	private static final String CORE_CLASS_NAME = "cn.uc.paysdk.SDKCore";
	private static final String PROTOCOL_KEYS_CLASS_NAME = "cn.uc.paysdk.face.commons.SDKProtocolKeys";
	private static final String CALLBACK_CLASS_NAME = "cn.uc.paysdk.face.commons.SDKCallbackListener";
	public static final String CALLBACK_METHOD_SUC = "onSuccessful";
	public static final String CALLBACK_METHOD_FAIL = "onErrorResponse";
	
	private static final String INIT_METHOD_NAME = "initSDK";
	private static final String EXIT_METHOD_NAME = "exitSDK";
	private static final String PAY_METHOD_NAME = "pay";

	/**
	 * Protocol key names, read from public static String fields of the keys class in initClasses.
	 * They are read in order, so a failed lookup leaves that key and every later one null.
	 */
	private String mKeyGameId;
	private String mKeyChannelId;
	private String mKeyUserId;
	private String mKeySdkVer;
	private String mKeyBizId;
	private String mKeyUTDID;
	private String mKeyUCID;
	private String mKeySID;
	private String mKeyST;
	private boolean mHasNotifyCp;
	private String mKeyAppName;
	private String mKeyAmount;
	private String mKeyProductName;
	private String mKeyPayCode;
	private String mKeyOrderID;
	private String mKeyNotifyUrl;
	
	/**
	 * Reflected library types and methods. hasPaymentEnv tests only mSDKCore and mSDKProtocolKeys.
	 */
	private Class<?> mSDKCore;
	private Class<?> mSDKProtocolKeys;
	private Class<?> mCallbackCls;
	private Method mInitMethod;
	private Method mExitMethod;
	private Method mPayMethod;

	//支付回调接口实例
	private Object mCallback;
	private Bundle mCpInitData;
	private InterceptorCallback mInterceptor;
	private InvocationHandler mHandler;
	private static Payment instance;

	/**
	 * Status codes this class passes to failCallback for its own failures: a failed init
	 * invocation, a reflection failure while decoding a callback, and a failed pay invocation.
	 */
	private static final int STATUS_INIT_REFLECT_FAIL = 1000001;
	private static final int STATUS_CALLBACK_REFLECT_FAIL = 1000002;
	private static final int STATUS_SDK_CALLBACK_FAIL = 1000003;
	
    //需要外部传入初始化参数 和 支付回调接口实例
	public static Payment getInstance(Bundle cpInitData, Object callback){
		// Once an instance exists, later calls return it and ignore their arguments.
		if(instance == null){
			synchronized (Payment.class) {
				if(instance == null){
					instance = new Payment(cpInitData, callback);
				}	
			}
		}
		return instance;
	}
	
	/**
	 * Returns null until the two-argument overload has run.
	 */
	public static Payment getInstance(){
		return instance;
	}
	
	private Payment(Bundle cpInitData, Object callback){
		// A null bundle is replaced so that putExtras in bundleDataToIntent always gets a bundle.
		if(cpInitData == null){
			cpInitData = new Bundle();
		}
		this.mCallback = callback;
		this.mCpInitData = cpInitData;
		// initClasses catches its own failures, so construction finishes even when the library is
		// absent.
		this.initClasses();
		// One handler is shared by every proxy. It returns null for every method, so the library's
		// callback methods are treated as void.
		this.mHandler = new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args)
					throws Throwable {
				SdkLog.debug(Payment.class.getSimpleName(), "", "方法调用:"+method.getName());
				handlerMethodCall(method, args);
				return null;
			}
		};
	}

	/**
	 * 处理函数回调
	 */
	private void handlerMethodCall(Method method, Object[] args){
		// With no interceptor set, nothing is forwarded and the call is only logged at the end.
		if(mInterceptor!= null){
			if(CALLBACK_METHOD_SUC.equals(method.getName())){
				try {
					int result = (Integer)args[0];
					// args[1] is the library's event object. Its class exposes the static int
					// constants LISTENER_TYPE_PAY and LISTENER_TYPE_INIT, which are compared
					// against its getType() result.
					Field field = args[1].getClass().getField("LISTENER_TYPE_PAY");
					field.setAccessible(true);
					int payType = (Integer)field.get(null);
					field = args[1].getClass().getField("LISTENER_TYPE_INIT");
					field.setAccessible(true);
					int initType = (Integer)field.get(null);
					Method getTypeMethod = args[1].getClass().getDeclaredMethod("getType");
					int type = (Integer)getTypeMethod.invoke(args[1]);
					// Init events go to the interceptor and are then forwarded to the caller's
					// callback with the same arguments. Pay events get OPERATE_SUCCESS_MSG as
					// their message and go only to the interceptor. Any other type is reported as
					// failure 1000002.
					if(type == initType){
						mInterceptor.sucCallback();
						//将初始化回调转发给CP的回调实例
						method.invoke(mCallback, args);
					}else if(type == payType){
						field = args[1].getClass().getField("OPERATE_SUCCESS_MSG");
						field.setAccessible(true);
						String successMsg = (String)field.get(null);
						Method setMsgMethod = args[1].getClass().getDeclaredMethod("setMessage", String.class);
						setMsgMethod.invoke(args[1], successMsg);
						mInterceptor.sucCallback();
					}else{
						SdkLog.debug(Payment.class.getSimpleName(), "返回未约定的", type + ", TYPE_INIT =" + initType);
						mInterceptor.failCallback(method.getName(), STATUS_CALLBACK_REFLECT_FAIL, "返回未约定的回调类型");
					}
				} catch (NoSuchFieldException e) {
					SdkLog.error(Payment.class.getSimpleName(), "handlerMethodCall", "支付回调发生异常", "CP API", e, 2);
					mInterceptor.failCallback(method.getName(), STATUS_CALLBACK_REFLECT_FAIL, e.getMessage());
				} catch (IllegalAccessException e) {
					SdkLog.error(Payment.class.getSimpleName(), "handlerMethodCall", "支付回调发生异常", "CP API", e, 2);
					mInterceptor.failCallback(method.getName(), STATUS_CALLBACK_REFLECT_FAIL, e.getMessage());
				} catch (NoSuchMethodException e) {
					SdkLog.error(Payment.class.getSimpleName(), "handlerMethodCall", "支付回调发生异常", "CP API", e, 2);
					mInterceptor.failCallback(method.getName(), STATUS_CALLBACK_REFLECT_FAIL, e.getMessage());
				} catch (InvocationTargetException e) {
					SdkLog.error(Payment.class.getSimpleName(), "handlerMethodCall", "支付回调发生异常", "CP API", e, 2);
					mInterceptor.failCallback(method.getName(), STATUS_CALLBACK_REFLECT_FAIL, e.getMessage());
				}
			}else if(CALLBACK_METHOD_FAIL.equals(method.getName())){
				try {
					SdkLog.debug(Payment.class.getSimpleName(), "handlerMethodCall", args[0].getClass().getName());
					// On onErrorResponse, args[0] must have getCode. Its code becomes both the
					// status and the message, so code 5 arrives as failCallback("onErrorResponse",
					// 5, "code:5"). This path never reaches the caller's callback.
					Method getCodeMethod = args[0].getClass().getDeclaredMethod("getCode");
					int code = (Integer)getCodeMethod.invoke(args[0]);
					mInterceptor.failCallback(method.getName(), code, "code:"+code);
					SdkLog.debug(Payment.class.getSimpleName(), "handlerMethodCall", "code="+code);
				} catch (NoSuchMethodException e) {
					SdkLog.error(Payment.class.getSimpleName(), "handlerMethodCall", "支付回调发生异常", "CP API", e, 2);
					mInterceptor.failCallback(method.getName(), STATUS_CALLBACK_REFLECT_FAIL, e.getMessage());
				} catch (InvocationTargetException e) {
					SdkLog.error(Payment.class.getSimpleName(), "handlerMethodCall", "支付回调发生异常", "CP API", e, 2);
					mInterceptor.failCallback(method.getName(), STATUS_CALLBACK_REFLECT_FAIL, e.getMessage());
				} catch (IllegalAccessException e) {
					SdkLog.error(Payment.class.getSimpleName(), "handlerMethodCall", "支付回调发生异常", "CP API", e, 2);
					mInterceptor.failCallback(method.getName(), STATUS_CALLBACK_REFLECT_FAIL, e.getMessage());
				}
			}
		}
		// Runs for every proxied call, with or without an interceptor. A null args array logs an
		// empty string.
		SdkLog.debug(Payment.class.getSimpleName(), method.getName(), args == null ? "" : args[0].toString());
	}

	/**
	 * 判断当前SDK内部是否带有支付功能以及支付实现框架程序
	 */
	public boolean hasPaymentEnv(){
		// A missing class always leaves one of these two null: a missing core class leaves
		// mSDKCore null, and a missing callback or keys class stops loading before
		// mSDKProtocolKeys is set.
		return mSDKCore != null && mSDKProtocolKeys != null;
	}

	/**
	 * 初始化支付SDK，方法映射为initSDK
	 */
	public void init(Activity context, Bundle data){
		// The proxy uses mCallback's class loader and every interface it implements. The library's
		// listener type must be among them for the reflective invoke to accept it, and mCallback
		// must be non-null here.
		Assertions.assertTrue(this.hasPaymentEnv());
		Object sdkCallback = Proxy.newProxyInstance(mCallback.getClass().getClassLoader(),//资源加载机制
				mCallback.getClass().getInterfaces(), mHandler);//监听的接口
		try {
			Intent cpInitData = this.bundleDataToIntent(data);
			// initSDK is static, hence the null receiver. Its arguments follow the order of
			// paramTypes in initClasses.
			this.mInitMethod.invoke(null, context, cpInitData, sdkCallback);
			SdkLog.debug(Payment.class.getSimpleName(), "", "支付初始化执行完成");
		} catch (Exception e) {
			SdkLog.error(Payment.class.getSimpleName(), Payment.class.getSimpleName(), "调用支付初始化发生异常", "CP API", e, 2);
			Assertions.fail(e);
			// After Assertions.fail, the interceptor learns of the failure under the
			// onErrorResponse name with status 1000001.
			if(this.mInterceptor != null){
				this.mInterceptor.failCallback(Payment.CALLBACK_METHOD_FAIL, STATUS_INIT_REFLECT_FAIL
						,"初始化方法反射失败");
			}
		}
	}

	/**
	 * 退出通知，方法映射为exitSDK
	 */
	public void exit(Activity context){
		Assertions.assertTrue(this.hasPaymentEnv());
		try {
			// exitSDK is static and takes only the Activity. Failures go to Assertions.fail and
			// are not reported to the interceptor.
			this.mExitMethod.invoke(null, context);
		} catch (Exception e) {
			Assertions.fail(e);
		}
	}

	/**
	 * getField finds only public fields. The null argument to get works because the constants are
	 * static.
	 */
	private String getProtocolKey(String keyField) throws NoSuchFieldException, IllegalAccessException{
		Field field = this.mSDKProtocolKeys.getField(keyField);
		field.setAccessible(true);
		return (String)field.get(null);
	}


	private void initClasses(){
		try {
			this.mSDKCore = Class.forName(CORE_CLASS_NAME);
			this.mCallbackCls = Class.forName(CALLBACK_CLASS_NAME);
			this.mSDKProtocolKeys = Class.forName(PROTOCOL_KEYS_CLASS_NAME);
			// init and pay share one parameter list: Activity, Intent and the library's listener
			// class.
			Class<?>[] paramTypes = {Activity.class, Intent.class, mCallbackCls};
			this.mInitMethod = this.mSDKCore.getMethod(INIT_METHOD_NAME,paramTypes);
			Class<?>[] exitParamTypes = {Activity.class};
			this.mExitMethod = this.mSDKCore.getMethod(EXIT_METHOD_NAME,exitParamTypes);
			this.mPayMethod = this.mSDKCore.getMethod(PAY_METHOD_NAME,paramTypes);
			this.mKeyGameId = this.getProtocolKey("GAME_ID");
			this.mKeyChannelId = this.getProtocolKey("CHANNEL_ID");
			this.mKeyUserId = this.getProtocolKey("USER_ID");
			this.mKeySdkVer = this.getProtocolKey("GAME_SDK_VER");
			this.mKeyBizId = this.getProtocolKey("BIZ_ID");
			this.mKeyUTDID = this.getProtocolKey("UTDID");
			this.mKeyUCID = this.getProtocolKey("UCID");
			this.mKeySID = this.getProtocolKey("SESSION_ID");
			this.mKeyST = this.getProtocolKey("SERVICE_TICKET");
			this.mKeyAppName = this.getProtocolKey("APP_NAME");
			this.mKeyAmount = this.getProtocolKey("AMOUNT");
			this.mKeyProductName = this.getProtocolKey("PRODUCT_NAME");
			this.mKeyPayCode = this.getProtocolKey("PAY_CODE");
			this.mKeyOrderID = this.getProtocolKey("CP_ORDER_ID");
			this.mKeyNotifyUrl = this.getProtocolKey("NOTIFY_URL");
		} catch (ClassNotFoundException e) {
			SdkLog.debug(Payment.class.getSimpleName(), "", "未发现支付环境");
		} catch (NoSuchMethodException e) {
			SdkLog.error(Payment.class.getSimpleName(), "", "发现支付环境,但未发现支付init方法始化发生异常", "CP API", e, 2);
			Assertions.fail(e);
		} catch (NoSuchFieldException e) {
			SdkLog.error(Payment.class.getSimpleName(), "", "发现支付环境,但未发现constant field发生异常", "CP API", e, 2);
			Assertions.fail(e);
		} catch (IllegalAccessException e) {
			Assertions.fail(e);
		} catch (IllegalArgumentException e) {
			Assertions.fail(e);
		} catch (NullPointerException e) {
			SdkLog.error(Payment.class.getSimpleName(), "", "发现支付环境,但发生空指针异常", "CP API", e, 2);
			Assertions.fail(e);
		}
	}

	/**
	 * 支付接口调用，方法映射为pay
	 */
	public void pay(final Activity activity, Intent payData){

		// Unlike init, the Intent is passed unchanged, so the caller must fill it using the key
		// names returned by getKeyAmount and the other getters.
		Assertions.assertTrue(this.hasPaymentEnv());
		Object sdkCallback = Proxy.newProxyInstance(mCallback.getClass().getClassLoader(),//资源加载机制
				mCallback.getClass().getInterfaces(), mHandler);//监听的接口
		try {
			this.mPayMethod.invoke(null, activity, payData, sdkCallback);
		} catch (Exception e) {
			// A failed pay invocation is reported to the interceptor with status 1000003.
			Assertions.fail(e);
			if(this.mInterceptor != null){
				this.mInterceptor.failCallback(Payment.CALLBACK_METHOD_FAIL, STATUS_SDK_CALLBACK_FAIL
						,"支付方法反射失败");
			}
		}
	}

	public void setCallbackInterceptor(InterceptorCallback callback){
		this.mInterceptor = callback;
	}

	/**
	 * Copies fixed bundle keys such as "gameId" and "sid" into an Intent under the library's own
	 * key names. Missing bundle entries become null extras.
	 */
	private Intent bundleDataToIntent(Bundle data){
		Assertions.assertTrue(data != null);		//Assert: 确保入参非空
		String gameId = data.getString("gameId");		//游戏ID
		String channelId = data.getString("channelId");		//渠道号
		String userId = data.getString("userId");		//用户账号ID
		String gameSdkVer = data.getString("gameSdkVer");		//游戏SDK版本
		String utdid = data.getString("utdid");
		String ucid = data.getString("ucid");
		String sid = data.getString("sid");
		String st = data.getString("st");

		Intent ret = new Intent();
		ret.putExtra(this.mKeyGameId, gameId);
		ret.putExtra(this.mKeyChannelId, channelId);
		ret.putExtra(this.mKeyUserId, userId);
		ret.putExtra(this.mKeySdkVer, gameSdkVer);
		ret.putExtra(this.mKeyUTDID, utdid);
		ret.putExtra(this.mKeyUCID, ucid);
		ret.putExtra(this.mKeySID, sid);
		ret.putExtra(this.mKeyST, st);
		SdkLog.debug("", "", this.mKeyGameId+":"+gameId);
		SdkLog.debug("", "", this.mKeyChannelId+":"+channelId);
		SdkLog.debug("", "", this.mKeyUserId+":"+userId);
		SdkLog.debug("", "", this.mKeySdkVer+":"+gameSdkVer);
		SdkLog.debug("", "", this.mKeyUCID+":"+ucid);
		// The session id and service ticket are logged only as "***" or null, never as their
		// values.
		SdkLog.debug("", "", this.mKeySID+":"+(sid == null ? null : "***"));
		SdkLog.debug("", "", this.mKeyST+":"+(st == null ? null : "***"));

		// The business id is always the constant "JY" and does not come from the bundle.
		ret.putExtra(this.mKeyBizId, "JY");
		SdkLog.debug(Payment.class.getSimpleName(), "", this.mKeyBizId+":JY");
		// Added last, so a caller init entry with the same key as an earlier extra replaces it.
		ret.putExtras(this.mCpInitData);	//附加CP初始化参数
		return ret;
	}

	/**
	 * These getters expose protocol key names for building the pay Intent. Each returns null if
	 * loading stopped before its key was read.
	 */
	public String getKeyAmount() {
		return mKeyAmount;
	}

	public String getKeyProductName() {
		return mKeyProductName;
	}

	public String getKeyPayCode() {
		return mKeyPayCode;
	}

	public String getKeyAppName() {
		return mKeyAppName;
	}

	public String getKeyOrderID() {
		return mKeyOrderID;
	}

	public String getKeyNotifyUrl() {
		return mKeyNotifyUrl;
	}




}
