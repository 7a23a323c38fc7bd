/*
 * Runs an OAuth 1.0 sign-in inside a WebView for one of two providers, chosen by the "weiboName"
 * extra. onCreate sets the endpoints and preference names through init, then a worker thread gets
 * a request token and posts the authorization URL to handler, which loads it. When the page
 * redirects to the "vote" callback, the redirect is relaunched as an intent; onNewIntent takes the
 * verifier and swaps it for an access token. On success the handler fetches the nickname and saves
 * it with the tokens before finishing. Worker threads only set fields and post messages; UI work
 * happens in handler.
 */
package com.eldevo.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import commons.android.OAuth;
import commons.android.OParameter;
import commons.android.PropAdapter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import user.android.UserProps;

/**
 * OAuthOp class is support user sign in visa sina weibo and tencent weibo.
 * It include sina weibo oauth protocol and tencent weibo oauth protocol.

 */

public class OAuthOp extends Activity{
	/**
	 * Message codes the worker threads post to handler; every case there dismisses the current
	 * progress dialog before acting.
	 */
	private static final int GET_AUTH_URL = 0;
	private static final int GET_AUTH_URL_FAILED = 1;
	private static final int GET_USER_TOKEN = 2;
	private static final int GET_USER_TOKEN_FAILED = 3;
	private static final int GET_USER_NICKNAME = 4;
	private static final int GET_USER_NICKNAME_FAILED = 5;
	private static final int UPDATE_PHOTO_SUCCESS = 6;
	private static final int UPDATE_PHOTO_FAILED = 7;
	
	private Context context;
	
	String consumerKey;
	String consumerSecret;
	
	String requestTokenUrl;
	
	String authorizationUrl;
	
	/**
	 * The "vote" scheme prefix is what shouldOverrideUrlLoading checks to recognise the provider's
	 * redirect back to the app.
	 */
	String callbackUrl = "vote://OAuthOp";
	
	String accessTokenUrl;
	
	String getUserNicknameUrl;
	
	String uploadPicUrl;
	
	String nickname;
	
	/**
	 * tokenKey and tokenSecret hold the request token after the first parseToken and are
	 * overwritten with the access token after the second; the GET_USER_TOKEN case reads them.
	 */
	String tokenSecret;
	
	String tokenKey;
	
	String verify;
	
	String weiboName;
	
	String weiboNameStr;
	
	/**
	 * Preference keys chosen by init, so the saved nickname and tokens land under the selected
	 * provider's names.
	 */
	String nicknamePropName;
	
	String tokenKeyPropName;
	
	String tokenSecretPropName;
	
	/**
	 * Set only when a token reply has exactly three fields; on the sina branch the nickname query
	 * sends it under userIdName.
	 */
	String userId;
	
	String userIdName;
	
	String contentName;
	
	private WebView webView;
	
	private ProgressDialog wait;
	
	/**
	 * Created while the activity is constructed, so messages posted from the worker threads are
	 * handled on the UI thread.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case GET_AUTH_URL:
				wait.dismiss();
				Toast.makeText(OAuthOp.this, "打开授权页面中…", Toast.LENGTH_SHORT).show();
				// Ordinary URLs keep loading in the same WebView. A URL starting with "vote" is
				// the callback: it is handed to the system as a VIEW intent, and true is returned
				// so the WebView does not load it itself.
				webView.setWebViewClient(new WebViewClient(){
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url){
						boolean rst = false;
						if(!url.startsWith("vote")){
							view.loadUrl(url);
						}else{
							Intent intent = new Intent(Intent.ACTION_VIEW,
			       			        Uri.parse(url));
			       			 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			       			 OAuthOp.this.startActivity(intent);
			       			 
			       			 rst = true;
						}
						
						return rst;
					}
				});
				webView.getSettings().setJavaScriptEnabled(true);
				webView.loadUrl((String)msg.obj);
				break;
			case GET_AUTH_URL_FAILED:
				wait.dismiss();
				Toast.makeText(OAuthOp.this, "打开授权页面失败…", Toast.LENGTH_SHORT).show();
				break;
			case GET_USER_TOKEN:
				wait.dismiss();
				// By now parseToken has replaced the fields with the access token, so the nickname
				// request is signed with it.
				getUserNickname(tokenKey,tokenSecret);
				break;
			case GET_USER_TOKEN_FAILED:
				wait.dismiss();
				Toast.makeText(OAuthOp.this, "获取用户认证结果失败…", Toast.LENGTH_SHORT).show();
				break;
			case GET_USER_NICKNAME:
				wait.dismiss();
				
				// The nickname and both tokens are stored and committed together, then the
				// activity finishes.
				PropAdapter pa = new PropAdapter(OAuthOp.this);
				pa.setProperty(nicknamePropName, nickname);
				pa.setProperty(tokenKeyPropName, tokenKey);
				pa.setProperty(tokenSecretPropName, tokenSecret);
				pa.commit();
				OAuthOp.this.finish();
				break;
			case GET_USER_NICKNAME_FAILED:
				wait.dismiss();
				Toast.makeText(OAuthOp.this, "获取用户昵称失败…", Toast.LENGTH_SHORT).show();
				break;
			case UPDATE_PHOTO_SUCCESS:
				wait.dismiss();
				Toast.makeText(OAuthOp.this.context,
		  				 "成功保存到" + weiboNameStr + "！", Toast.LENGTH_SHORT).show();
				break;
			case UPDATE_PHOTO_FAILED:
				wait.dismiss();
				Toast.makeText(OAuthOp.this.context,
		  				 "保存到" + weiboNameStr + "失败…", Toast.LENGTH_SHORT).show();
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);
		
		// The extras must hold "weiboName"; any value other than "sina" selects the second
		// provider in init.
		weiboName = this.getIntent().getExtras().getString("weiboName");
		
		init();
		
		webView = (WebView)findViewById(R.id.webView);
		
		// Indeterminate dialog kept open while the thread runs; the handler dismisses it in both
		// the success and failure cases.
		wait = ProgressDialog.show(this, "请稍候", "获取授权页面地址中…", true);
		
		Thread t = new Thread(){

			@Override
			public void run() {
				try {
					 List<OParameter> oParams = new ArrayList<OParameter>();
					 StringBuffer urlSb = new StringBuffer();
					 OAuth oauth = new OAuth();
					 
					 // The request-token call has no token, secret or verifier yet, only the
					 // callback; getOauthUrl fills urlSb with the query string, which is appended
					 // after "?".
					 String oauthUrl = oauth.getOauthUrl(requestTokenUrl, "GET", consumerKey, consumerSecret, null, null, 
							 null, callbackUrl, oParams, urlSb);
					 HttpClient client = new HttpClient();
					 GetMethod getMethod = new GetMethod(oauthUrl + "?" + urlSb);
					 //设置请求超时。
					 getMethod.getParams().setParameter(HttpMethodParams.SO_TIMEOUT, new Integer(20000));
					 //读取请求结果。
					 int statusCode = client.executeMethod(getMethod);
					 if (statusCode != HttpStatus.SC_OK) {
						 throw new Exception ("HttpGet Method failed: " + getMethod.getStatusLine());
					 }
					 
					 //读取响应内容。
					 String result = getMethod.getResponseBodyAsString();
					 // On success parseToken has set tokenKey, which becomes the oauth_token
					 // parameter of the authorization page URL.
					 if(!parseToken(result)){
						 throw new Exception ("parseToken error!");
					 }
					 //发送处理结果。
					 Message m = handler.obtainMessage(GET_AUTH_URL, authorizationUrl + "?oauth_token=" + tokenKey);

					 handler.sendMessage(m);
					 
				} catch (Exception e) {
					// A non-200 status, a bad token reply or any network error all end in the same
					// failure message.
					Message m = handler.obtainMessage(GET_AUTH_URL_FAILED,
							null);
					handler.sendMessage(m);
					e.printStackTrace();
				}
				
			}
		};
		
		t.start();
	}
	
	private void init(){
		if(weiboName.equals("sina")){
			weiboNameStr = "新浪微博";
			nicknamePropName = UserProps.SINA_USER_NICKNAME;
			tokenKeyPropName = UserProps.SINA_USER_TOKEN;
			tokenSecretPropName = UserProps.SINA_USER_TOKEN_SECRET;
			consumerKey = "YOUR_SINA_CONSUMER_KEY";
			consumerSecret = "YOUR_SINA_CONSUMER_SECRET";
			requestTokenUrl = "http://api.t.sina.com.cn/oauth/request_token";
			authorizationUrl = "http://api.t.sina.com.cn/oauth/authorize";
			accessTokenUrl = "http://api.t.sina.com.cn/oauth/access_token";
			getUserNicknameUrl = "http://api.t.sina.com.cn/users/show.xml";
			uploadPicUrl = "http://api.t.sina.com.cn/statuses/upload.xml";
			userIdName = "user_id";
			contentName = "status";
		}else{
			weiboNameStr = "腾讯微博";
			nicknamePropName = UserProps.TENCENT_USER_NICKNAME;
			tokenKeyPropName = UserProps.TENCENT_USER_TOKEN;
			tokenSecretPropName = UserProps.TENCENT_USER_TOKEN_SECRET;
			consumerKey = "YOUR_TENCENT_CONSUMER_KEY";
			consumerSecret = "YOUR_TENCENT_CONSUMER_SECRET";
			requestTokenUrl = "https://open.t.qq.com/cgi-bin/request_token";
			authorizationUrl = "https://open.t.qq.com/cgi-bin/authorize";
			accessTokenUrl = "https://open.t.qq.com/cgi-bin/access_token";
			getUserNicknameUrl = "http://open.t.qq.com/api/user/info";
			uploadPicUrl = "http://open.t.qq.com/api/t/add_pic";
			userIdName = "nick";
			contentName = "content";
		}
	}
	
	/**
	 * Fields are read by position. Example: "oauth_token=abc&oauth_token_secret=def&user_id=42"
	 * gives tokenKey "abc", tokenSecret "def" and userId "42". An empty reply, fewer than two
	 * fields, or a field without a value after "=" returns false. Four or more fields are accepted
	 * with the extras ignored and userId left unchanged. tokenKey may already be overwritten when
	 * the secret field then fails.
	 */
	private boolean parseToken(String token_entity){
		boolean rst = true;
		if (token_entity == null || token_entity.equals("")){
			rst = false;
		}else{
			// Expected form: oauth_token=...&oauth_token_secret=...[&<user id>=...]
			String[] tokens = token_entity.split("&");
			if (tokens.length < 2){
				rst = false;
			}else{
				String strOauth_key = tokens[0];
				String strOauth_secret = tokens[1];
				// With exactly three fields, a third field lacking a value returns false before
				// either token is read.
				if(tokens.length == 3){
					String[] userIdToken = tokens[2].split("=");
					if (userIdToken.length < 2){
						return false;
					}else{
						userId = userIdToken[1];
					}
				}
				tokens = strOauth_key.split("=");
				if (tokens.length < 2){
					rst = false;
				}else{
					tokenKey = tokens[1];
					tokens = strOauth_secret.split("=");
					if (tokens.length < 2){
						rst = false;
					}else{
						tokenSecret = tokens[1];
					}
				}
			}
		}
		
		return rst;
	}
	
    @Override
    protected void onNewIntent(Intent intent){
       try{
    	   super.onNewIntent(intent);
    	   // The WebView is hidden once the callback arrives; the verifier comes from the
    	   // callback's "oauth_verifier" query parameter and is kept in verify for the later
    	   // calls.
    	   webView.setVisibility(WebView.GONE);
    	   verify = intent.getData().getQueryParameter("oauth_verifier");
    	   
    	   getUserToken(verify);
    	   wait = ProgressDialog.show(this, "请稍候", "获取用户认证结果中…", true);
       }catch(Exception e){
    	   e.printStackTrace();
       }
    }
    
    private void getUserToken(final String verify_code){
		Thread t = new Thread(){

			@Override
			public void run() {
				try {
					 List<OParameter> oParams = new ArrayList<OParameter>(); 
					 StringBuffer urlSb = new StringBuffer();
					 OAuth oauth = new OAuth();
					 
					 // The access-token call is signed with the request token and secret plus the
					 // verifier, with no callback.
					 String oauthUrl = oauth.getOauthUrl(accessTokenUrl, "GET", consumerKey, consumerSecret, tokenKey, 
							 tokenSecret, verify, null, oParams, urlSb);
					 HttpClient client = new HttpClient();
					 GetMethod getMethod = new GetMethod(oauthUrl + "?" + urlSb);
					 //设置请求超时。
					 getMethod.getParams().setParameter(HttpMethodParams.SO_TIMEOUT, new Integer(20000));
					 //读取请求结果。
					 int statusCode = client.executeMethod(getMethod);
					 // Any non-200 status is turned into an exception, so it reaches the same
					 // failure message as a bad reply.
					 if (statusCode == HttpStatus.SC_OK) {
						 //读取响应内容。
						 String result = getMethod.getResponseBodyAsString();
						 if(!parseToken(result)){
							 throw new Exception ("parseToken error!");
						 }
						//发送处理结果。
						 Message m = handler.obtainMessage(GET_USER_TOKEN, null);

						 handler.sendMessage(m);
					 } else {
						 throw new Exception ("HttpGet Method failed: " + getMethod.getStatusLine());
					 }
					 
				} catch (Exception e) {
					Message m = handler.obtainMessage(GET_USER_TOKEN_FAILED,
							null);
					handler.sendMessage(m);
					e.printStackTrace();
				}
				
			}
		};
		
		t.start();
    }
    
    /**
     * Called from handler on the UI thread, which it needs in order to show the ProgressDialog
     * before starting the worker.
     */
    public void getUserNickname(final String userKey,final String userSecret){
    	wait = ProgressDialog.show(this, "请稍候", "获取用户昵称中…", true);
    	
    	Thread t = new Thread(){

			@Override
			public void run() {

				List<OParameter> oParams = new ArrayList<OParameter>();
				// The sina branch identifies the user by the id from the token reply; the other
				// provider instead asks for an XML response.
				if(weiboName.equals("sina")){
					oParams.add(new OParameter(userIdName, userId));
				}else{
					oParams.add(new OParameter("format","xml"));
				}
				StringBuffer urlSb = new StringBuffer();
				OAuth oauth = new OAuth();
				String oauthUrl = oauth.getOauthUrl(getUserNicknameUrl, "GET", consumerKey, consumerSecret, userKey, 
						userSecret, verify, callbackUrl, oParams, urlSb);
				if(urlSb != null && !urlSb.equals("")){
					oauthUrl = oauthUrl + "?" + urlSb;
				}
				HttpClient client = new HttpClient();
				GetMethod getMethod = new GetMethod(oauthUrl);

				try {
					int statusCode = client.executeMethod(getMethod);
					String result = getMethod.getResponseBodyAsString();

					if (statusCode == HttpStatus.SC_OK) {
						XmlPullParserFactory f = XmlPullParserFactory.newInstance(); 
			        	XmlPullParser r = f.newPullParser();
			        	r.setInput(new StringReader(result));
			        	// Whichever "screen_name" or "nick" element comes first sets nickname;
			        	// later matches are skipped because it is no longer null. If neither
			        	// appears, nickname stays null and that is what the handler stores.
			        	while(r.getEventType() != XmlPullParser.END_DOCUMENT){
			        		switch(r.getEventType()){
			        		case XmlPullParser.START_TAG:
			        			String content = r.getName();
			        			if(content.equals("screen_name")){
			        				if(nickname == null){
			        					nickname = r.nextText();
			        				}
			        			}else if(content.equals("nick")){
			        				if(nickname == null){
			        					nickname = r.nextText();
			        				} 
			        			}
			        			
			        			break;
			        		}
			        		
			        		r.next();
			        	}
			        	
			        	Message m = handler.obtainMessage(OAuthOp.GET_USER_NICKNAME,
								 null);
			        	handler.sendMessage(m);
					} else {
						Message m = handler.obtainMessage(OAuthOp.GET_USER_NICKNAME_FAILED,
								null);
						handler.sendMessage(m);
					}

				} catch (Exception e) {
					e.printStackTrace();
					Message m = handler.obtainMessage(OAuthOp.GET_USER_NICKNAME_FAILED,
					 null);
					handler.sendMessage(m);
				} finally {
					// Runs on every path, so the connection is released whether the request
					// succeeded, failed or threw.
					getMethod.releaseConnection();
				}
				
				
			}
    		
    	};
    	
    	t.start();
    }

}
