/*
 * Hosts Login, Register and ForgetPw as three tabs of one TabActivity under a shared title, each
 * tab running its activity from an Intent. Each indicator is inflated separately from the same
 * layout because a view can have only one parent, and each gets its own label. The tags "login",
 * "register" and "forgetPw" identify the tabs, and the first tab added is the one shown when the
 * screen opens.
 */
package user.android;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.eldevo.android.R;

public class UserVerify
	extends TabActivity
{
	private TextView title;
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		setContentView(R.layout.tab);
		
		title = (TextView)findViewById(R.id.tabTitle);
		title.setText("\u7528\u6237\u9a8c\u8bc1");
		
		// getTabHost needs the layout set above to contain a TabHost with the standard android id,
		// and it throws otherwise.
		TabHost tabHost = getTabHost();
		TabWidget tabWidget = tabHost.getTabWidget();

		View loginTabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator_three, tabWidget, false);
		View registerTabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator_three, tabWidget, false);
		View forgetPwTabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator_three, tabWidget, false);
		
		Intent intent;

		intent = new Intent().setClass(this, Login.class);
		((TextView)loginTabIndicator.findViewById(R.id.tabText)).setText("\u767b\u5f55");
		TabSpec loginTabSpec = tabHost.newTabSpec("login")
		.setIndicator(loginTabIndicator)
		.setContent(intent);
		tabHost.addTab(loginTabSpec);

		intent = new Intent().setClass(this, Register.class);
		((TextView)registerTabIndicator.findViewById(R.id.tabText)).setText("\u6ce8\u518c");
		TabSpec registerTabSpec = tabHost.newTabSpec("register")
		.setIndicator(registerTabIndicator)
		.setContent(intent);
		tabHost.addTab(registerTabSpec);

		intent = new Intent().setClass(this, ForgetPw.class);
		((TextView)forgetPwTabIndicator.findViewById(R.id.tabText)).setText("\u627e\u56de\u5bc6\u7801");
		TabSpec forgetPwTabSpec = tabHost.newTabSpec("forgetPw")
		.setIndicator(forgetPwTabIndicator)
		.setContent(intent);
		tabHost.addTab(forgetPwTabSpec);
	}
}
