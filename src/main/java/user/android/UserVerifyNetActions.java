package user.android;

public class UserVerifyNetActions
{
	public static final String REGISTER = "http://user.service.example/client/Register";
	public static final String LOGIN = "http://user.service.example/client/Login";
	public static final String FORGET_PW = "http://user.service.example/client/ForgetPw";
	public static final String MODIFY_PW = "http://user.service.example/client/ModifyPw";
}
