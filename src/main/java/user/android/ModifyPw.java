/*
 * Lets a user who logged in with a password change it. onCreate shows the form only when neither
 * provider nickname is stored; otherwise it hides the form behind an info message. On confirm the
 * inputs are checked in a fixed order, with the old password compared only to the locally stored
 * PASSWORD, and then only the new password and its confirmation are posted to MODIFY_PW. On
 * success the new password replaces the stored one and all three fields are cleared.
 */
package user.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eldevo.android.R;

import commons.android.NetAdapter;
import commons.android.NetAdapter.OnNetOpListener;
import commons.android.PropAdapter;

public class ModifyPw
	extends Activity
	implements OnClickListener, OnNetOpListener
{
	private TableLayout mainLayout;
	private EditText oldPassword;
	private EditText password;
	private EditText password2;
	private Button confirm;
	private TextView infoText;
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		setContentView(R.layout.modify_pw);
		
		infoText = (TextView)findViewById(R.id.info);
		mainLayout = (TableLayout)findViewById(R.id.main);
		PropAdapter pa = new PropAdapter(this);
		// A stored provider nickname marks a third-party session and hides the form; the views
		// below are still bound and wired even when hidden.
		if (pa.getString(UserProps.SINA_USER_NICKNAME) == null 
				&& pa.getString(UserProps.TENCENT_USER_NICKNAME) == null)
		{
			infoText.setVisibility(View.GONE);
			mainLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			infoText.setText("\u7b2c\u4e09\u65b9\u767b\u5f55\u7684\u7528\u6237\u4e0d\u80fd\u4fee\u6539\u5bc6\u7801\u54e6\u2026");
			infoText.setVisibility(View.VISIBLE);
			mainLayout.setVisibility(View.GONE);
		}
		oldPassword = (EditText)findViewById(R.id.userAuthOldPw);
		password = (EditText)findViewById(R.id.userAuthPw);
		password2 = (EditText)findViewById(R.id.userAuthPw2);
		confirm = (Button)findViewById(R.id.modifyPwConfirm);
		confirm.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v)
	{
		if (confirm.equals(v))
		{
			try
			{
				// Each failed check shows one toast and stops, so only the first problem is
				// reported.
				if (oldPassword.getText().length() == 0)
				{
					Toast.makeText(this, "\u65e7\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a\u2026", Toast.LENGTH_SHORT).show();
				}
				else
				{
					PropAdapter pa = new PropAdapter(this);
					// Compared with the copy saved at login or registration; if none is stored the
					// test fails, since String.equals returns false for a null argument.
					if (!oldPassword.getText().toString().equals(pa.getString(UserProps.PASSWORD)))
					{
						Toast.makeText(this, "\u65e7\u5bc6\u7801\u4e0d\u6b63\u786e\u2026", Toast.LENGTH_SHORT).show();
					}
					else
					{
						if (password.getText().length() == 0)
						{
							Toast.makeText(this, "\u65b0\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a\u2026", Toast.LENGTH_SHORT).show();
						}
						else if (!password.getText().toString().matches("[a-zA-Z0-9]{6,25}"))
						{
							Toast.makeText(this, "\u5bc6\u7801\u987b\u4e3a6-25\u4e2a\u82f1\u6587\u6216\u6570\u5b57\u5b57\u7b26\u2026", Toast.LENGTH_LONG).show();
						}
						else
						{
							if (!password2.getText().toString().equals(password.getText().toString()))
							{
								Toast.makeText(this, "\u4e24\u6b21\u8f93\u5165\u7684\u5bc6\u7801\u4e0d\u76f8\u540c\u2026", Toast.LENGTH_SHORT).show();
							}
							else
							{
								NetAdapter na = new NetAdapter(this);
								// The old password itself is not sent; the comparison above is the
								// only check made against it here.
								na.addParam("newPassword", password.getText().toString());
								na.addParam("confirmPassword", password2.getText().toString());
								na.post(UserVerifyNetActions.MODIFY_PW, true, false, this, 0, null);
							}
						}
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onNetOpSuccess(String result, int opId, Object tag)
	{
		Toast.makeText(this, 
				"\u5bc6\u7801\u4fee\u6539\u6210\u529f\uff01", 
				Toast.LENGTH_LONG).show();
		PropAdapter pa = new PropAdapter(this);
		// Read before the fields are cleared below; storing it makes the next change compare
		// against the new value.
		pa.setProperty(UserProps.PASSWORD, password.getText().toString());
		pa.commit();
		oldPassword.setText(null);
		password.setText(null);
		password2.setText(null);
	}

	@Override
	public void onNetOpFailed(String errorMsg, int opId, Object tag)
	{
		Toast.makeText(this, 
				errorMsg, 
				Toast.LENGTH_LONG).show();
	}
}
