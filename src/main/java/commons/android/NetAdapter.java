/*
 * Sends asynchronous HTTP form requests and file downloads for an Android screen, and reports each
 * outcome through OnNetOpListener. post, get and getFile store the action, listener, operation id
 * and tag in fields and set up the progress dialog. They then start an AsyncTask: its
 * doInBackground builds a fresh client through initHttpClient, and its onPostExecute hides the
 * dialog and calls netOpSuccess or netOpFailed. Form responses pass through filterResult, which
 * parses XML and may set commonResult and message. message is the text the listener finally
 * receives.
 */
package commons.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import user.android.UserOp;

public class NetAdapter {
	/**
	 * These constants select the https host that getUrl prepends; mode starts as INTERNET and no
	 * shown code changes it.
	 */
	private static final int INTERNET = 0, LOCALHOST = 1;
	private Context context;
	private ProgressDialog progress;
	private int opId;
	private Object tag;
	private OnNetOpListener nol;
	private HttpClient mHttpClient;
	private HttpParams mHttpParams;
	private String encoding = "UTF-8", actionName;
	/**
	 * Becomes true once either outcome callback runs, so showProgress stops reopening the dialog
	 * after the request has finished.
	 */
	private boolean netOpOver = false;
	/**
	 * Every addParam appends here, and post and get both send this same list, so values added for
	 * one request are still present for the next request on this instance.
	 */
	private ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
	/**
	 * Default text handed to the listener; a plain successful response, an XML Message element,
	 * initHttpClient or getFile may overwrite it first.
	 */
	private String message = "网络连接失败…";
	private int mode = INTERNET;
	/**
	 * Set once any response contains a CommonResult element; from then on, success keeps the
	 * message chosen by filterResult instead of replacing it with the whole body.
	 */
	private boolean commonResult = false;

	/**
	 * 通信类构造方法
	 * 
	 * @param ctx
	 *            界面上下文
	 */
	public NetAdapter(Context ctx) {
		context = ctx;
		progress = new ProgressDialog(context);

	}

	/**
	 * 通信类构造方法
	 * 
	 * @param ctx
	 *            界面上下文
	 * @param encode
	 *            编码字符集
	 */
	public NetAdapter(Context ctx, String encode) {
		context = ctx;
		progress = new ProgressDialog(context);
		encoding = encode;
	}

	/**
	 * 添加字符串型参数
	 * 
	 * @param pName
	 * @param pValue
	 */
	public void addParam(String pName, String pValue) {
		params.add(new BasicNameValuePair(pName, pValue));

	}

	/**
	 * 添加整数型参数
	 * 
	 * @param pName
	 * @param pValue
	 */
	public void addParam(String pName, int pValue) {
		// The number is sent as its decimal string, e.g. 42 becomes "42".
		params.add(new BasicNameValuePair(pName, (new Integer(pValue))
				.toString()));

	}

	/**
	 * 添加布尔型参数
	 * 
	 * @param pName
	 * @param pValue
	 */
	public void addParam(String pName, boolean pValue) {
		params.add(new BasicNameValuePair(pName, (new Boolean(pValue))
				.toString()));

	}

	// 添加用户登录信息到参数，用于鉴权
	private void addUserVerifyParams() {
		UserOp userOp = new UserOp(context);
		addParam("user.id", userOp.getUserId());
		addParam("user.nickname", userOp.getNickname());
		// Credentials are picked by priority: the Sina token pair if its token is non-null, else
		// the Tencent pair, else the password; id and nickname are always added.
		if (userOp.getSinaUserToken() != null) {
			addParam("user.sinaUserToken", userOp.getSinaUserToken());
			addParam("user.sinaUserTokenSecret",
					userOp.getSinaUserTokenSecret());
		} else if (userOp.getTencentUserToken() != null) {
			addParam("user.tencentUserToken", userOp.getTencentUserToken());
			addParam("user.tencentUserTokenSecret",
					userOp.getTencentUserTokenSecret());
		} else {
			addParam("user.password", userOp.getPassword());
		}

	}

	/**
	 * 验证网络是否可用
	 * 
	 * @param ctx
	 *            界面上下文
	 * @return 网络类型，无网为null
	 */
	public static String ifNetAvailable(Context ctx) {
		String result = null;
		ConnectivityManager manager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = manager.getActiveNetworkInfo();
		// No active network and an unavailable one both give null; every type other than Wi-Fi is
		// reported as MOBILE.
		if (networkinfo == null || !networkinfo.isAvailable()) {
			// 当前网络不可用
			return null;
		} else if (networkinfo.getType() == ConnectivityManager.TYPE_WIFI) {
			result = "WIFI";
		} else {
			result = "MOBILE";
		}
		return result;
	}

	/**
	 * 根据要访问的actionName生成完整地址，通信聚合地址为：https://server.example，服务器地址为：
	 * https://192.168.1.2
	 * 
	 * @param an
	 *            要访问的actionName
	 * @return 完整的访问地址
	 */
	private String getUrl(String an) {
		String result = null;
		// An action starting with "http" is used unchanged as a full URL; any other is appended to
		// the host with no separator, so it must bring its own leading slash, e.g. "/a.do".
		if (!an.startsWith("http")) {
			StringBuilder sb = new StringBuilder("https://");
			if (mode == INTERNET) {
				result = sb.append("server.example").append(an).toString();
			} else if (mode == LOCALHOST) {
				result = sb.append("192.168.1.2").append(an).toString();
			}
		} else {
			result = an;
		}

		return result;
	}

	// 网络通信成功
	private void netOpSuccess() {
		netOpOver = true;
		if (nol != null) {
			nol.onNetOpSuccess(message, opId, tag);
		}

	}

	// 网络通信失败
	private void netOpFailed() {
		netOpOver = true;
		if (nol != null) {
			nol.onNetOpFailed(message, opId, tag);
		}

	}

	/**
	 * 显示等待进度框
	 * 
	 * @param ifBackground
	 *            是否在后台运行
	 */
	private void displayNetWaitLayout(boolean ifBackground) {
		try {
			progress.setTitle("请稍候…");
			progress.setMessage("网络连接中…");
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.setCancelable(false);
			// The dialog is still configured in background mode so that showProgress can display
			// it later.
			if (!ifBackground) {
				progress.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 消除等待进度框
	 */
	private void hideNetWaitLayout() {
		if (progress != null) {
			progress.dismiss();
		}
	}

	/**
	 * 通信尚未结束且进度框未显示时显示进度框
	 */
	public void showProgress() {
		// Lets a caller reveal a dialog suppressed by the background flag, but only while the
		// request is still running.
		if (!netOpOver && !progress.isShowing()) {
			progress.show();
		}

	}

	/**
	 * 开启异步Post通信
	 * 
	 */
	public void post(String an, boolean nvs, boolean ifb,
			OnNetOpListener l, int t, Object tg)
			throws Exception {
		actionName = an;
		nol = l;
		opId = t;
		tag = tg;
		displayNetWaitLayout(ifb);
		PostOp po = new PostOp();
		// The verification parameters must be appended before execute hands the list to the
		// background task.
		if (nvs) {
			addUserVerifyParams();
		}
		po.execute(params);

	}

	/**
	 * 开启异步Get通信
	 */
	public void get(String an, boolean nvs, boolean ifb,
			OnNetOpListener l, int t, Object tg)
			throws Exception {
		// 设置各回调参数
		actionName = an;
		nol = l;
		opId = t;
		tag = tg;
		displayNetWaitLayout(ifb);
		GetOp pgo = new GetOp();
		if (nvs) {
			addUserVerifyParams();
		}
		pgo.execute(params);

	}

	class PostOp extends AsyncTask<ArrayList<NameValuePair>, Integer, String> {
		@Override
		protected String doInBackground(ArrayList<NameValuePair>... param) {
			String postResult = null;
			try {
				// Any failure here, including no network or a bad status, is logged and becomes
				// null, which onPostExecute treats as failure.
				HttpPost hp = new HttpPost(getUrl(actionName));
				hp.setEntity(new UrlEncodedFormEntity(param[0], encoding));
				initHttpClient();
				HttpResponse hr = mHttpClient.execute(hp);
				// Only status 200 counts; e.g. 201 or 304 is thrown as an exception carrying the
				// URI and status line.
				if (hr.getStatusLine().getStatusCode() != 200) {
					throw new Exception(hp.getURI().toString() + " "
							+ hr.getStatusLine().toString());

				}
				postResult = EntityUtils.toString(hr.getEntity());
			} catch (Exception e) {
				e.printStackTrace();
				postResult = null;
			}

			return postResult;
		}

		@Override
		protected void onPostExecute(String result) {
			hideNetWaitLayout();
			// Success needs a non-null body that filterResult accepts; filterResult runs here on
			// the UI thread and may change message.
			if (result == null || !filterResult(result)) {
				netOpFailed();
			} else {
				// Without a CommonResult element the raw response body becomes the message passed
				// to the listener.
				if (!commonResult) {
					message = result;
				}
				netOpSuccess();
			}

		}
	}

	class GetOp extends AsyncTask<ArrayList<NameValuePair>, Integer, String> {
		@Override
		protected String doInBackground(ArrayList<NameValuePair>... param) {
			String result = null;
			try {
				HttpPost hp = new HttpPost(getUrl(actionName));
				hp.setEntity(new UrlEncodedFormEntity(param[0], encoding));
				initHttpClient();
				HttpResponse hr = mHttpClient.execute(hp);
				if (hr.getStatusLine().getStatusCode() != 200) {
					throw new Exception(hp.getURI().toString() + " "
							+ hr.getStatusLine().toString());

				}
				result = EntityUtils.toString(hr.getEntity());
			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			hideNetWaitLayout();
			// Same outcome rules as PostOp: null or a rejected body fails, otherwise the message
			// is chosen and success is reported.
			if (result == null || !filterResult(result)) {
				netOpFailed();

			} else {
				if (!commonResult) {
					message = result;
				}
				netOpSuccess();
			}

		}
	}

	// 解析xml
	private boolean filterResult(String result) {
		// Starts as success; it turns false only when a CommonResult text is exactly "false" or
		// when the parser throws.
		boolean opResult = true;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(result));
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				switch (parser.getEventType()) {
				case XmlPullParser.START_TAG:
					String content = parser.getName();
					if (content.equals("CommonResult")) {
						commonResult = true;
						// nextText reads the element's text: "false" marks failure, and any other
						// value, such as "true", leaves success.
						String tmp = parser.nextText();
						if (tmp.equals("false")) {
							opResult = false;
						}
					} else if (content.equals("Message")) {
						// A Message is used only after a CommonResult has been seen, in this or an
						// earlier response; a blank Message keeps the current text.
						if (commonResult) {
							String tmp = parser.nextText().trim();
							if (tmp != null && !tmp.equals("")) {
								message = tmp;
							}

						}

					} else if (content.equals("exceptions")) {

					}
					break;

				}
				// Advances one parse event per pass; the loop ends at END_DOCUMENT.
				parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			opResult = false;
			message = "filterResult error!";
		}

		return opResult;

	}

	/**
	 * 开启异步文件下载通信
	 * 
	 * @param dest
	 *            下载目标URL
	 * @param desc
	 *            目标保存路径
	 */
	public void getFile(String dest, String desc, boolean ifb,
			OnNetOpListener nol, int t, Object tg)
			throws Exception {
		actionName = dest;
		this.nol = nol;
		opId = t;
		tag = tg;
		File saveFile = new File(desc);
		// For downloads the message is the save path, so the listener receives the path unless
		// initHttpClient replaces it.
		message = desc;
		progress.setTitle("图片下载中…");
		// Horizontal style shows the percentage that onProgressUpdate sets.
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setCancelable(false);
		if (!ifb) {
			progress.show();
		}
		GetFileOp gfo = new GetFileOp();
		gfo.execute(saveFile);

	}

	/**
	 * Creates a new client for every request, with 10-second connect and read timeouts. With no
	 * active network it sets message before throwing, so the listener sees the network text.
	 */
	private void initHttpClient() throws Exception {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = manager.getActiveNetworkInfo();
		if (networkinfo == null) {
			// 当前网络不可用
			message = "网络不可用，请检查……";
			throw new Exception("Network not available,Please check...");
		}
		mHttpParams = new BasicHttpParams();
		HttpConnectionParams.setSoTimeout(mHttpParams, 10000);
		HttpConnectionParams.setConnectionTimeout(mHttpParams, 10000);
		mHttpClient = new DefaultHttpClient(mHttpParams);

	}

	class GetFileOp extends AsyncTask<File, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(File... param) {
			boolean success = false;
			try {
				HttpGet hg = new HttpGet(getUrl(actionName));
				initHttpClient();
				HttpResponse hr = mHttpClient.execute(hg);
				if (hr.getStatusLine().getStatusCode() != 200) {
					throw new Exception(hr.getStatusLine().toString());
				}
				HttpEntity he = hr.getEntity();
				long l, k = 0;
				InputStream is = null;
				FileOutputStream fos = null;
				// HttpEntity reports a negative length when the size is unknown.
				l = he.getContentLength();
				publishProgress(0);
				int num;
				is = he.getContent();
				// Reads in 100 KB chunks.
				byte[] buf = new byte[1024 * 100];
				try {
					fos = new FileOutputStream(param[0]);
					for (;;) {
						num = is.read(buf);
						// read returns -1 at end of stream, so any value of 0 or below stops the
						// copy.
						if (num <= 0) {
							break;
						} else {
							fos.write(buf, 0, num);
							k += num;
							// Percent is bytes so far over total; e.g. total 204800 after one full
							// 102400-byte chunk gives 50.
							publishProgress((int) (k / (float) l * 100));
						}
					}
					success = true;
				} finally {
					if (is != null) {
						is.close();
					}
					if (fos != null) {
						fos.close();
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			}

			return success;
		}

		@Override
		protected void onProgressUpdate(Integer... percent) {
			progress.setProgress(percent[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Exceptions thrown by the listener callbacks are caught and logged here, so they do
			// not propagate.
			try {
				hideNetWaitLayout();
				if (result) {
					netOpSuccess();

				} else {
					netOpFailed();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * 通信结果回调接口
	 */
	public interface OnNetOpListener {
		/**
		 * Both callbacks receive the opId and tag given to the call that started the request, so
		 * one listener can tell several requests apart.
		 */
		public void onNetOpFailed(String message, int opId, Object tag);

		public void onNetOpSuccess(String message, int opId, Object tag);
	}

}
