/*
 * Gives other screens access to the stored user properties: each getter opens a fresh PropAdapter
 * on the held Context and reads one UserProps key. loginOK and logout also write, committing their
 * removals. gotoVerify launches UserVerify for a result, so for that call the Context passed to
 * the constructor must be an Activity.
 */
package user.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import commons.android.PropAdapter;

public class UserOp
{
	private Context mContext;
	
	public UserOp(Context context)
	{
		mContext = context;
	}
	
	public int getUserId()
	{
		return new PropAdapter(mContext).getInt(UserProps.USER_ID);
	}

	public String getNickname()
	{
		return new PropAdapter(mContext).getString(UserProps.NICKNAME);
	}

	public String getPassword()
	{
		return new PropAdapter(mContext).getString(UserProps.PASSWORD);
	}

	public String getSinaUserToken()
	{
		return new PropAdapter(mContext).getString(UserProps.SINA_USER_TOKEN);
	}

	public String getSinaUserTokenSecret()
	{
		return new PropAdapter(mContext).getString(UserProps.SINA_USER_TOKEN_SECRET);
	}

	public String getTencentUserToken()
	{
		return new PropAdapter(mContext).getString(UserProps.TENCENT_USER_TOKEN);
	}

	public String getTencentUserTokenSecret()
	{
		return new PropAdapter(mContext).getString(UserProps.TENCENT_USER_TOKEN_SECRET);
	}

	/**
	 * Returns true once after a successful login or registration: the first call removes the
	 * USER_VERIFY marker, so a second call returns false until the next success.
	 */
	public boolean loginOK()
	{
		PropAdapter pa = new PropAdapter(mContext);
		boolean ok = false;
		if (pa.getString(UserProps.USER_VERIFY) != null)
		{
			pa.remove(UserProps.USER_VERIFY);
			pa.commit();
			ok = true;
		}
		return ok;
	}
	
	/**
	 * Treats a stored USER_ID of -1 as not logged in.
	 */
	public boolean isLogin()
	{
		return new PropAdapter(mContext).getInt(UserProps.USER_ID) != -1;
	}
	
	public void gotoVerify(int requestCode)
	{
		// The cast throws ClassCastException if the context is not an Activity; the result comes
		// back to that activity's onActivityResult under requestCode.
		Intent intent = new Intent(mContext, UserVerify.class);
		((Activity)mContext).startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Removes the same identity and token keys that Login.onCreate clears, except USER_VERIFY, so
	 * a pending loginOK marker survives logout.
	 */
	public void logout()
	{
		PropAdapter pa = new PropAdapter(mContext);
		pa.remove(UserProps.USER_ID);
		pa.remove(UserProps.NICKNAME);
		pa.remove(UserProps.PASSWORD);
		pa.remove(UserProps.SINA_USER_ID);
		pa.remove(UserProps.SINA_USER_NICKNAME);
		pa.remove(UserProps.SINA_USER_TOKEN);
		pa.remove(UserProps.SINA_USER_TOKEN_SECRET);
		pa.remove(UserProps.TENCENT_USER_NICKNAME);
		pa.remove(UserProps.TENCENT_USER_TOKEN);
		pa.remove(UserProps.TENCENT_USER_TOKEN_SECRET);
		pa.commit();
	}
}
