package com.eldevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import commons.android.PropAdapter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import user.android.ForgetPw;
import user.android.Login;
import user.android.ModifyPw;
import user.android.Register;
import user.android.UserOp;
import user.android.UserVerify;

public class UserTest extends AppTest {
	/**
	 * Field ids in the order values are given to submit and refuse; values are matched to ids by
	 * position.
	 */
	private static final int[] REGISTER = {R.id.registerNickname, R.id.registerPw, R.id.registerPw2, R.id.registerEmail},
			LOGIN = {R.id.loginNickname, R.id.loginPw}, MODIFY = {R.id.userAuthOldPw, R.id.userAuthPw, R.id.userAuthPw2},
			FORGET = {R.id.forgetPwEmail};
	/**
	 * Messages shared by several rows below: nickname rule, password rule and the mismatch of the
	 * two passwords.
	 */
	private static final String BAD_NICK = "昵称须为2-10个中文或英文或数字字符…", BAD_PW = "密码须为6-25个英文或数字字符…",
			TWO_PW = "两次输入的密码不相同…";

	@Test
	public void userVerifyHasThreeTabs() {
		UserVerify verify = start(UserVerify.class, null);
		assertEquals("用户验证", text(verify, R.id.tabTitle));
		String[] tags = {"login", "register", "forgetPw"}, labels = {"登录", "注册", "找回密码"};
		Class<?>[] types = {Login.class, Register.class, ForgetPw.class};
		for (int i = 0; i < 3; i++) {
			assertEquals(types[i].getName(), tabIntent(verify, tags[i]).getComponent().getClassName());
			assertEquals(labels[i], text(tab(verify, tags[i]).getIndicatorAsView(), R.id.tabText));
		}
	}

	@Test
	public void registerModifyPasswordLoginAndForget() throws Exception {
		// The leading Chinese character checks that non-ASCII nicknames are accepted and come back
		// from the server unchanged.
		String n = newNickname(), nick = "测" + n, email = n + "@mail.example";
		Register register = start(Register.class, null);
		submit(register, R.id.registerConfirmButton, REGISTER, nick, "secret1", "secret1", email);
		until(register::isFinishing);
		// UserOp reads the saved login state, so any activity's context will do.
		UserOp op = new UserOp(register);
		int id = op.getUserId();
		assertTrue(op.isLogin());
		assertEquals(nick, op.getNickname());
		assertEquals("secret1", op.getPassword());
		// loginOK answers true once after a login and false on the next call.
		assertTrue(op.loginOK());
		assertFalse(op.loginOK());

		ModifyPw modify = start(ModifyPw.class, null);
		// The info view stays hidden for users who registered with a password.
		assertEquals(View.GONE, modify.findViewById(R.id.info).getVisibility());
		// Changing the password also updates the stored one, checked below.
		assertEquals("密码修改成功！", submit(modify, R.id.modifyPwConfirm, MODIFY, "secret1", "secret2", "secret2"));
		assertEquals("secret2", op.getPassword());

		Login login = start(Login.class, null);
		// Just opening Login logs the current user out.
		assertFalse(op.isLogin());
		// The old password must fail after the change.
		assertEquals("昵称或密码错误…", submit(login, R.id.loginConfirmButton, LOGIN, nick, "secret1"));
		submit(login, R.id.loginConfirmButton, LOGIN, nick, "secret2");
		assertTrue(login.isFinishing());
		// Logging in again restores the same user id.
		assertEquals(id, op.getUserId());
		assertEquals(nick, op.getNickname());
		assertEquals("secret2", op.getPassword());

		assertEquals("找回密码的邮件已发出，请查收！", submit(start(ForgetPw.class, null), R.id.forgetPwConfirmButton, FORGET, email));
	}

	@Test
	public void badInputIsRefusedWithoutRequest() throws Exception {
		// register() leaves the user logged in with password "secret1", which the ModifyPw rows
		// below depend on.
		String taken = register(), n = newNickname(), mail = n + "@mail.example";
		// Rows cover an empty old password, a wrong one ("secret2"), an empty new one, one of five
		// characters, and two that differ.
		refuse(start(ModifyPw.class, null), R.id.modifyPwConfirm, MODIFY, "", "abc123", "abc123", "旧密码不能为空…",
				"secret2", "abc123", "abc123", "旧密码不正确…", "secret1", "", "", "新密码不能为空…",
				"secret1", "abc12", "abc12", BAD_PW, "secret1", "abc123", "abc124", TWO_PW);
		// Rows cover an empty form, "a" (too short), "a-b" (bad character), a five-character
		// password, one with "!", passwords that differ, an empty email and "a@b".
		refuse(start(Register.class, null), R.id.registerConfirmButton, REGISTER, "", "", "", "", "昵称不能为空…",
				"a", "secret1", "secret1", mail, BAD_NICK, "a-b", "secret1", "secret1", mail, BAD_NICK,
				n, "", "", mail, "密码不能为空…", n, "abc12", "abc12", mail, BAD_PW, n, "abc12!", "abc12!", mail, BAD_PW,
				n, "secret1", "secret2", mail, TWO_PW, n, "secret1", "secret1", "", "邮箱不能为空…",
				n, "secret1", "secret1", "a@b", "邮箱格式不正确…");
		Register register = start(Register.class, null);
		// A taken nickname passes the local checks, so it goes to the server, which refuses it;
		// the form stays open.
		assertEquals("昵称已存在，请换一个…",
				submit(register, R.id.registerConfirmButton, REGISTER, taken, "secret1", "secret1", mail));
		assertFalse(register.isFinishing());

		refuse(start(Login.class, null), R.id.loginConfirmButton, LOGIN, "", "secret1", "昵称不能为空…",
				taken, "", "密码不能为空…");
		ForgetPw forget = start(ForgetPw.class, null);
		refuse(forget, R.id.forgetPwConfirmButton, FORGET, "", "邮箱不能为空…");
		// A well-formed but unregistered email is refused by the server.
		assertEquals("该邮箱尚未注册…", submit(forget, R.id.forgetPwConfirmButton, FORGET, mail));
	}

	@Test
	public void userCenterShowsUserUntilLogout() throws Exception {
		String nick = register();
		// UserCenter checks login on resume, so it is paused and resumed both before and after the
		// logout.
		ActivityController<UserCenter> controller = Robolectric.buildActivity(UserCenter.class).setup();
		UserCenter center = controller.pause().resume().get();
		assertEquals(nick + " 主页", text(center, R.id.tabTitle));
		Intent votes = tabIntent(center, "userVotes");
		assertEquals(Votes.class.getName(), votes.getComponent().getClassName());
		assertEquals("user", votes.getStringExtra("mode"));
		assertEquals(ModifyPw.class.getName(),
				tabIntent(center, "modifyPw").getComponent().getClassName());
		assertFalse(center.isFinishing());
		new UserOp(center).logout();
		controller.pause().resume();
		// After logout the next resume closes UserCenter.
		assertTrue(center.isFinishing());
	}

	@Test
	public void weiboSignIn() throws Exception {
		// Both weibo providers run the same flow, each with a fresh name.
		for (String weibo : new String[] {"sina", "tencent"}) {
			String name = newNickname();
			Login login = weibo(weibo, name);
			until(login::isFinishing);
			UserOp op = new UserOp(login);
			assertTrue(op.isLogin());
			assertEquals(name, op.getNickname());
			PropAdapter props = new PropAdapter(login);
			// Sign-in saves the weibo nickname, token and token secret under keys prefixed by the
			// provider name.
			assertEquals(name, props.getString(weibo + "UserNickname"));
			assertNotNull(props.getString(weibo + "UserToken"));
			assertNotNull(props.getString(weibo + "UserTokenSecret"));
			// A weibo user has no app password, so ModifyPw shows its info view and hides the
			// form.
			ModifyPw modify = start(ModifyPw.class, null);
			assertEquals(View.VISIBLE, modify.findViewById(R.id.info).getVisibility());
			assertEquals(View.GONE, modify.findViewById(R.id.main).getVisibility());
		}
	}

	@Test
	public void takenWeiboNameIsChangedBeforeLogin() throws Exception {
		for (String weibo : new String[] {"sina", "tencent"}) {
			// The weibo name is a nickname already registered, so the server refuses it on
			// sign-in.
			String taken = register(), free = newNickname();
			Login login = weibo(weibo, taken);
			// Login then asks for another nickname and hides the password fields, since the weibo
			// user has no password.
			until(() -> "昵称已存在，请修改…".equals(text(login, R.id.info)));
			assertEquals(taken, text(login, R.id.loginNickname));
			assertEquals(View.GONE, login.findViewById(R.id.loginPwText).getVisibility());
			assertEquals(View.GONE, login.findViewById(R.id.loginPw).getVisibility());
			assertEquals("确定", text(login, R.id.loginConfirmButton));
			// Submitting a free nickname completes the sign-in under it.
			type(login, R.id.loginNickname, free);
			click(login, R.id.loginConfirmButton);
			until(login::isFinishing);
			assertEquals(free, new UserOp(login).getNickname());
		}
	}

	@Test
	public void refusedVerifierEndsTheWait() throws Exception {
		Login login = start(Login.class, null);
		click(login, R.id.sinaLogin);
		// OAuthOp is built from the intent Login started for a result.
		ActivityController<OAuthOp> controller = Robolectric.buildActivity(OAuthOp.class,
				shadowOf(login).getNextStartedActivityForResult().intent).setup();
		// The authorize page loading shows that the request token has arrived.
		until(() -> shadowOf((WebView) controller.get().findViewById(R.id.webView)).getLastLoadedUrl() != null);
		int toasts = ShadowToast.shownToastCount();
		// A callback carrying a verifier the server refuses must end the wait with a toast.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vote://OAuthOp?oauth_verifier=stale")));
		assertEquals("获取用户认证结果失败…", nextToast(toasts));
		// The progress dialog shown during the exchange must be closed afterwards.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Login's weibo sign-in: OAuthOp gets the authorize page, the user approves as name, Login gets the result. */
	private static Login weibo(String weibo, String name) throws Exception {
		Login login = start(Login.class, null);
		click(login, weibo.equals("sina") ? R.id.sinaLogin : R.id.qqLogin);
		// Login starts OAuthOp for a result and names the provider in the weiboName extra.
		IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(weibo, started.intent.getStringExtra("weiboName"));
		ActivityController<OAuthOp> controller = Robolectric.buildActivity(OAuthOp.class, started.intent).setup();
		OAuthOp oauth = controller.get();
		WebView view = oauth.findViewById(R.id.webView);
		ShadowWebView web = shadowOf(view);
		until(() -> web.getLastLoadedUrl() != null);
		HttpURLConnection http = (HttpURLConnection) new URL(web.getLastLoadedUrl() + "&name=" + name).openConnection();
		// Redirects are not followed, so the callback URL can be read from Location.
		http.setInstanceFollowRedirects(false);
		assertEquals(302, http.getResponseCode());
		// OAuthOp must take over the callback URL instead of letting the WebView load it.
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, http.getHeaderField("Location")));
		// The activity OAuthOp starts for that URL is handed back to it as a new intent, the way
		// the system would send the callback to it.
		controller.newIntent(shadowOf(oauth).getNextStartedActivity());
		until(oauth::isFinishing);
		// Login receives RESULT_CANCELED with no data; the tests built on this still expect Login
		// to finish, so the sign-in does not hinge on the result's code or data.
		shadowOf(login).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		return login;
	}

	/** Fills the fields, taps the button and gives the toast it brings. */
	private static String submit(Activity activity, int button, int[] ids, String... values) throws Exception {
		// Extra values beyond ids.length are ignored.
		for (int i = 0; i < ids.length; i++) {
			type(activity, ids[i], values[i]);
		}
		// The count is taken before the click so only a toast caused by this submit is returned.
		int toasts = ShadowToast.shownToastCount();
		click(activity, button);
		return nextToast(toasts);
	}

	/** Each row of values followed by its message is refused with that message, and nothing is sent. */
	private static void refuse(Activity activity, int button, int[] ids, String... rows) throws Exception {
		// Each step consumes ids.length values plus one message; a row count that does not fit
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < rows.length; i += ids.length + 1) {
			int dialogs = ShadowDialog.getShownDialogs().size();
			assertEquals(rows[i + ids.length], submit(activity, button, ids, Arrays.copyOfRange(rows, i, i + ids.length)));
			// An unchanged dialog count means no progress dialog opened, so no request was sent.
			assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		}
	}
}
