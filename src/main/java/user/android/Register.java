/*
 * Registers a new account from nickname, password, confirmation and email. The confirm handler
 * validates each field in order, reports only the first problem, and then posts all four values to
 * REGISTER. On success the XML reply is parsed for userId and nickname, which are stored together
 * with the entered password and the USER_VERIFY marker, just as a password login does in Login,
 * and the screen closes. A failure only shows the server's message.
 */
package user.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.eldevo.android.R;

import commons.android.NetAdapter;
import commons.android.NetAdapter.OnNetOpListener;
import commons.android.PropAdapter;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Register
	extends Activity
	implements OnClickListener, OnNetOpListener
{
	private EditText nicknameEdit;
	private EditText pw;
	private EditText pw2;
	private EditText email;
	private Button confirm;
	
	private int userId;
	private String nickname;
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		setContentView(R.layout.register);
		
		nicknameEdit = (EditText)findViewById(R.id.registerNickname);
		pw = (EditText)findViewById(R.id.registerPw);
		pw2 = (EditText)findViewById(R.id.registerPw2);
		email = (EditText)findViewById(R.id.registerEmail);
		confirm = (Button)findViewById(R.id.registerConfirmButton);
		confirm.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		if (confirm.equals(v))
		{
			try
			{
				if (nicknameEdit.getText().length() == 0)
				{
					Toast.makeText(this, "\u6635\u79f0\u4e0d\u80fd\u4e3a\u7a7a\u2026", Toast.LENGTH_SHORT).show();
				}
				else if (!nicknameEdit.getText().toString().matches("[\u4e00-\u9fa5a-zA-Z0-9]{2,10}"))
				{
					Toast.makeText(this, "\u6635\u79f0\u987b\u4e3a2-10\u4e2a\u4e2d\u6587\u6216\u82f1\u6587\u6216\u6570\u5b57\u5b57\u7b26\u2026", Toast.LENGTH_LONG).show();
				}
				else
				{
					if (pw.getText().length() == 0)
					{
						Toast.makeText(this, "\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a\u2026", Toast.LENGTH_SHORT).show();
					}
					else if (!pw.getText().toString().matches("[a-zA-Z0-9]{6,25}"))
					{
						Toast.makeText(this, "\u5bc6\u7801\u987b\u4e3a6-25\u4e2a\u82f1\u6587\u6216\u6570\u5b57\u5b57\u7b26\u2026", Toast.LENGTH_LONG).show();
					}
					else
					{
						// The confirmation is compared only after the first password passes its
						// rule, and it is still sent as confirmPassword.
						if (!pw2.getText().toString().equals(pw.getText().toString()))
						{
							Toast.makeText(this, "\u4e24\u6b21\u8f93\u5165\u7684\u5bc6\u7801\u4e0d\u76f8\u540c\u2026", Toast.LENGTH_SHORT).show();
						}
						else
						{
							if (email.getText().length() == 0)
							{
								Toast.makeText(this, "\u90ae\u7bb1\u4e0d\u80fd\u4e3a\u7a7a\u2026", Toast.LENGTH_SHORT).show();
							}
							else if (!email.getText().toString().matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+"))
							{
								Toast.makeText(this, "\u90ae\u7bb1\u683c\u5f0f\u4e0d\u6b63\u786e\u2026", Toast.LENGTH_SHORT).show();
							}
							else
							{
								NetAdapter na = new NetAdapter(this);
								na.addParam("user.nickname", nicknameEdit.getText().toString());
								na.addParam("user.password", pw.getText().toString());
								na.addParam("confirmPassword", pw2.getText().toString());
								na.addParam("user.email", email.getText().toString());
								na.post(UserVerifyNetActions.REGISTER, false, false, this, 0, null);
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
	
	/**
	 * Same parsing as in Login: the text of userId and nickname elements at any depth goes into
	 * the fields, and a non-numeric userId ends parsing after the exception is caught and printed.
	 */
	private void parseUserInfo(String result)
	{
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(result));
			for (int eventType = parser.getEventType();
					eventType != XmlPullParser.END_DOCUMENT;
					parser.next(), eventType = parser.getEventType())
			{
				switch (eventType)
				{
				case XmlPullParser.START_TAG:
					String content = parser.getName();
					if (content.equals(UserProps.USER_ID))
					{
						userId = new Integer(parser.nextText()).intValue();
					} else if (content.equals(UserProps.NICKNAME))
					{
						nickname = parser.nextText();
					}
					break;
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onNetOpSuccess(String result, int opId, Object tag)
	{
		// Parse errors are not propagated, so a reply without these elements leaves userId at 0
		// and nickname null, and those values are stored.
		parseUserInfo(result);

		PropAdapter prop = new PropAdapter(this);
		
		prop.setProperty(UserProps.USER_ID, userId);
		prop.setProperty(UserProps.NICKNAME, nickname);
		// Stored so that ModifyPw can check the old password locally.
		prop.setProperty(UserProps.PASSWORD, pw.getText().toString());
		prop.setProperty(UserProps.USER_VERIFY, "");
		prop.commit();
		
		Toast.makeText(this, 
				"\u6ce8\u518c\u6210\u529f\uff01", 
				Toast.LENGTH_SHORT).show();
		
		finish();
	}

	@Override
	public void onNetOpFailed(String errorMsg, int opId, Object tag)
	{
		Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
	}
}
