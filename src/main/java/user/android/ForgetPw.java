/*
 * Shows one email field and, when the confirm button is pressed with a non-empty value, posts it
 * as user.email to the FORGET_PW endpoint through NetAdapter. The outcome comes back to this
 * activity through the OnNetOpListener callbacks, which only show a toast: a fixed message on
 * success and the server's error text on failure. No state is kept beyond the two bound views.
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

public class ForgetPw
    extends Activity
    implements OnClickListener, OnNetOpListener
{
	private EditText email;
	private Button confirm;
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		setContentView(R.layout.forget_pw);
		
		email = (EditText)findViewById(R.id.forgetPwEmail);
		confirm = (Button)findViewById(R.id.forgetPwConfirmButton);
		confirm.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v)
	{
		if (confirm.equals(v))
		{
			try
			{
				// Only emptiness is checked here; unlike Register, no email format is enforced
				// before sending.
				if (email.getText().length() == 0)
				{
					Toast.makeText(this, "\u90ae\u7bb1\u4e0d\u80fd\u4e3a\u7a7a\u2026", Toast.LENGTH_SHORT).show();
				}
				else
				{
					NetAdapter na = new NetAdapter(this);
					na.addParam("user.email", email.getText().toString());
					// Op id 0 and a null tag are passed because this screen issues only one kind
					// of request and neither callback reads them.
					na.post(UserVerifyNetActions.FORGET_PW, false, false, this, 0, null);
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
		Toast.makeText(this, "\u627e\u56de\u5bc6\u7801\u7684\u90ae\u4ef6\u5df2\u53d1\u51fa\uff0c\u8bf7\u67e5\u6536\uff01", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onNetOpFailed(String errorMsg, int opId, Object tag)
	{
		Toast.makeText(ForgetPw.this, errorMsg, Toast.LENGTH_SHORT).show();
	}
}
