/*
 * Endpoint addresses for the account requests; each is passed as the first argument of
 * NetAdapter.post by the matching activity.
 */
package user.android;

public class UserVerifyNetActions
{
	public static final String REGISTER = "https://user.service.example/client/Register";
	public static final String LOGIN = "https://user.service.example/client/Login";
	public static final String FORGET_PW = "https://user.service.example/client/ForgetPw";
	public static final String MODIFY_PW = "https://user.service.example/client/ModifyPw";
}
