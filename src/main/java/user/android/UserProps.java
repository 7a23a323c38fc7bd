/*
 * Holds the key names under which user identity, password and Sina and Tencent OAuth data are kept
 * through PropAdapter; Login, Register, ModifyPw and UserOp read and write the store through these
 * constants.
 */
package user.android;

public class UserProps
{
	// keys of the stored user properties
	public static final String USER_ID = "userId";
	public static final String NICKNAME = "nickname";
	public static final String PASSWORD = "password";

	public static final String SINA_USER_ID = "sinaUserId";
	public static final String SINA_USER_NICKNAME = "sinaUserNickname";
	public static final String SINA_USER_TOKEN = "sinaUserToken";
	public static final String SINA_USER_TOKEN_SECRET = "sinaUserTokenSecret";

	public static final String TENCENT_USER_NICKNAME = "tencentUserNickname";
	public static final String TENCENT_USER_TOKEN = "tencentUserToken";
	public static final String TENCENT_USER_TOKEN_SECRET = "tencentUserTokenSecret";

	public static final String SINA_STATUS = "sinaStatus";
	public static final String TENCENT_STATUS = "tencentStatus";
	
	/**
	 * Marker written on a successful login or registration and removed by UserOp.loginOK the first
	 * time it is checked.
	 */
	public static final String USER_VERIFY = "userVerify";
}
