/*
 * Drives login either by nickname and password or through a Sina or Tencent OAuth screen, and
 * stores the resulting user through PropAdapter. onCreate first wipes the stored user keys, so
 * each time this screen opens it starts logged out. A provider tap launches OAuthOp, and on return
 * onActivityResult posts the stored provider nickname and tokens to LOGIN with op id LOGIN_SINA or
 * LOGIN_TENCENT. If the server rejects that nickname, onNetOpFailed switches loginType and the
 * form so that confirm resends the same tokens with a new nickname. Any success parses userId and
 * nickname from the XML reply, stores them with the USER_VERIFY marker and closes the screen.
 */
package user.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eldevo.android.OAuthOp;
import com.eldevo.android.R;

import commons.android.NetAdapter;
import commons.android.NetAdapter.OnNetOpListener;
import commons.android.PropAdapter;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Login
	extends Activity
	implements OnClickListener, OnNetOpListener
{
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; they are a separate
	 * number space from the LOGIN_* op ids below, so sharing the value 0 is harmless.
	 */
	private static final int WAIT_SINA_VERIFY = 0;
	private static final int WAIT_TENCENT_VERIFY = 1;
	
	/**
	 * Op ids passed to NetAdapter.post and compared in the callbacks: LOGIN_NORMAL decides whether
	 * the typed password is stored, LOGIN_SINA and LOGIN_TENCENT enable the nickname-retry path,
	 * and LOGIN_MODIFY_NICKNAME marks a retry.
	 */
	private static final int LOGIN_NORMAL = 0;
	private static final int LOGIN_SINA = 1;
	private static final int LOGIN_TENCENT = 2;
	private static final int LOGIN_MODIFY_NICKNAME = 3;
	
	private LinearLayout sinaLoginLayout;
	private LinearLayout qqLoginLayout;

	private EditText nicknameEdit;
	private TextView pwText;
	private EditText pwEdit;
	private Button confirmBtn;
	private TextView infoText;
	
	/**
	 * Selects the branch the confirm button takes: "normal" sends nickname and password, while
	 * "sina" or "tencent", set only in onNetOpFailed, resend the stored provider tokens with the
	 * edited nickname.
	 */
	private String loginType = "normal";
	
	/**
	 * Filled by parseUserInfo from the server reply and read immediately afterwards in
	 * onNetOpSuccess.
	 */
	private int userId;
	private String nickname;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		setContentView(R.layout.login);
		
		nicknameEdit = (EditText)findViewById(R.id.loginNickname);
		pwText = (TextView)findViewById(R.id.loginPwText);
		pwEdit = (EditText)findViewById(R.id.loginPw);
		confirmBtn = (Button)findViewById(R.id.loginConfirmButton);
		confirmBtn.setOnClickListener(this);
		infoText = (TextView)findViewById(R.id.info);
	
		sinaLoginLayout = (LinearLayout)findViewById(R.id.sinaLogin);
		sinaLoginLayout.setOnClickListener(this);
		qqLoginLayout = (LinearLayout)findViewById(R.id.qqLogin);
		qqLoginLayout.setOnClickListener(this);
		
		// Clears the stored session, including USER_VERIFY and the third-party tokens, before any
		// attempt, so the null checks in onClick and onActivityResult only see values written
		// after this screen opened.
		PropAdapter pa = new PropAdapter(this);
		pa.remove(UserProps.USER_VERIFY);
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
	
	@Override
	public void onClick(View v)
	{
		try
		{
			if (sinaLoginLayout.equals(v))
			{
				// The weiboName extra tells OAuthOp which provider to use; its return is handled
				// in onActivityResult under this request code.
				Intent intent = new Intent(this, OAuthOp.class);
				intent.putExtra("weiboName", "sina");
				startActivityForResult(intent, WAIT_SINA_VERIFY);
			}
			else if (qqLoginLayout.equals(v))
			{
				Intent intent = new Intent(this, OAuthOp.class);
				intent.putExtra("weiboName", "tencent");
				startActivityForResult(intent, WAIT_TENCENT_VERIFY);
			}
			else if (confirmBtn.equals(v))
			{
				PropAdapter pa = new PropAdapter(this);
				NetAdapter na = new NetAdapter(this);
				if (nicknameEdit.getText().length() == 0)
				{
					Toast.makeText(this, "\u6635\u79f0\u4e0d\u80fd\u4e3a\u7a7a\u2026", Toast.LENGTH_SHORT).show();
				}
				else 
				{
					// The nickname field is sent in every mode, so in the retry modes the user's
					// edited nickname replaces the provider's one.
					na.addParam("user.nickname", nicknameEdit.getText().toString());
					
					if (loginType.equals("sina"))
					{
						// With no provider nickname stored, the click does nothing and shows no
						// message.
						if (pa.getString(UserProps.SINA_USER_NICKNAME) != null)
						{
							na.addParam(
									"user.sinaUserToken", 
									pa.getString(UserProps.SINA_USER_TOKEN));
							na.addParam(
									"user.sinaUserTokenSecret", 
									pa.getString(UserProps.SINA_USER_TOKEN_SECRET));
							na.post(UserVerifyNetActions.LOGIN, false, false, Login.this, LOGIN_MODIFY_NICKNAME, null);
						}
					}
					else if (loginType.equals("tencent"))
					{
						if (pa.getString(UserProps.TENCENT_USER_NICKNAME) != null)
						{
							na.addParam(
									"user.tencentUserToken", 
									pa.getString(UserProps.TENCENT_USER_TOKEN));
							na.addParam(
									"user.tencentUserTokenSecret", 
									pa.getString(UserProps.TENCENT_USER_TOKEN_SECRET));
							na.post(UserVerifyNetActions.LOGIN, false, false, Login.this, LOGIN_MODIFY_NICKNAME, null);
						}
					}
					else
					{
						// Normal mode only requires a non-empty password; no format rule is
						// applied here, unlike Register and ModifyPw.
						if (pwEdit.getText().length() == 0)
						{
							Toast.makeText(this, "\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a\u2026", Toast.LENGTH_SHORT).show();
						}
						else
						{
							na.addParam("user.password", pwEdit.getText().toString());
							na.post(UserVerifyNetActions.LOGIN, false, false, Login.this, LOGIN_NORMAL, null);
						}
					}
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the text of each element named by UserProps.USER_ID or NICKNAME, at any depth, into
	 * the fields; a later element with the same name overwrites an earlier one. A missing element
	 * leaves the field's previous value (0 and null at first), and a non-numeric userId throws, is
	 * caught and printed, and ends parsing, so a nickname after it is not read.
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
						// nextText leaves the parser on the matching END_TAG, so the loop's next()
						// resumes after this element.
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
		try
		{
			// parseUserInfo swallows its own errors, so storing continues with whatever the fields
			// hold.
			parseUserInfo(result);
			
			PropAdapter pa = new PropAdapter(this);
	
			pa.setProperty(UserProps.USER_ID, userId);
			pa.setProperty(UserProps.NICKNAME, nickname);
			// Only a password login stores the password, which ModifyPw later checks the old
			// password against; third-party logins leave it absent.
			if (opId == LOGIN_NORMAL)
			{
				pa.setProperty(UserProps.PASSWORD, pwEdit.getText().toString());
			}
			// UserOp.loginOK checks only for the presence of this marker, not its value, and
			// removes it on that check.
			pa.setProperty(UserProps.USER_VERIFY, "");
			pa.commit();
			
			Toast.makeText(Login.this, 
					"\u767b\u5f55\u6210\u529f\uff01", 
					Toast.LENGTH_SHORT).show();
			finish();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onNetOpFailed(String errorMsg, int opId, Object tag)
	{
		Toast.makeText(this, 
				errorMsg, 
				Toast.LENGTH_SHORT).show();
		// Only the first provider attempts enter the retry path; a failure under
		// LOGIN_MODIFY_NICKNAME or LOGIN_NORMAL just shows the toast.
		if (opId == LOGIN_SINA)
		{
			// The server message is matched by a fixed substring. On a match the form is prefilled
			// with the provider nickname, the password row is hidden and loginType is set, so the
			// next confirm resends the stored tokens.
			if (errorMsg.contains("\u6635\u79f0\u5df2\u5b58\u5728"))
			{
				PropAdapter pa = new PropAdapter(this);
				nicknameEdit.setText(pa.getString(UserProps.SINA_USER_NICKNAME));
				pwText.setVisibility(View.GONE);
				pwEdit.setVisibility(View.GONE);
				confirmBtn.setText("\u786e\u5b9a");
				infoText.setText("\u6635\u79f0\u5df2\u5b58\u5728\uff0c\u8bf7\u4fee\u6539\u2026");
				loginType = "sina";
			}
		}
		else if (opId == LOGIN_TENCENT)
		{
			if (errorMsg.contains("\u6635\u79f0\u5df2\u5b58\u5728"))
			{
				PropAdapter pa = new PropAdapter(this);
				nicknameEdit.setText(pa.getString(UserProps.TENCENT_USER_NICKNAME));
				pwText.setVisibility(View.GONE);
				pwEdit.setVisibility(View.GONE);
				confirmBtn.setText("\u786e\u5b9a");
				infoText.setText("\u6635\u79f0\u5df2\u5b58\u5728\uff0c\u8bf7\u4fee\u6539\u2026");
				loginType = "tencent";
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			// resultCode and data are not inspected: the request is made whenever a provider
			// nickname is found stored, and otherwise nothing happens.
			PropAdapter pa = new PropAdapter(this);
			NetAdapter na = new NetAdapter(this);
			
			if (requestCode == WAIT_SINA_VERIFY)
			{
				if (pa.getString(UserProps.SINA_USER_NICKNAME) != null)
				{
					na.addParam("user.nickname", pa.getString(UserProps.SINA_USER_NICKNAME));
					na.addParam("user.sinaUserToken", pa.getString(UserProps.SINA_USER_TOKEN));
					na.addParam("user.sinaUserTokenSecret", pa.getString(UserProps.SINA_USER_TOKEN_SECRET));
					// Using LOGIN_SINA here lets onNetOpFailed offer the nickname retry if this
					// name is rejected.
					na.post(UserVerifyNetActions.LOGIN, false, false, Login.this, LOGIN_SINA, null);
				}
			}
			else if (requestCode == WAIT_TENCENT_VERIFY)
			{
				if (pa.getString(UserProps.TENCENT_USER_NICKNAME) != null)
				{
					na.addParam("user.nickname", pa.getString(UserProps.TENCENT_USER_NICKNAME));
					na.addParam("user.tencentUserToken", pa.getString(UserProps.TENCENT_USER_TOKEN));
					na.addParam("user.tencentUserTokenSecret", pa.getString(UserProps.TENCENT_USER_TOKEN_SECRET));
					na.post(UserVerifyNetActions.LOGIN, false, false, Login.this, LOGIN_TENCENT, null);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
