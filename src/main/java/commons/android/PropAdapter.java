/*
 * Saves and reads typed values in one private SharedPreferences file. Setters and remove queue
 * changes on a single editor that initEditor creates lazily. Nothing is stored until commit runs,
 * and commit does nothing if no change was queued. Getters read the file directly, so uncommitted
 * changes stay invisible to them; missing keys give null, -1 or false.
 */
package commons.android;

import android.content.Context;
import android.content.SharedPreferences;

public class PropAdapter {
	private Context mContext;
	private static final String PREFS_NAME = "PrefsFile";
	private SharedPreferences mSettings;
	private SharedPreferences.Editor mEditor;

	/**
	 * 用于保存读取数据
	 * 
	 * @param context
	 *            界面上下文
	 */
	public PropAdapter(Context context) {
		mContext = context;
		// Mode 0 is Context.MODE_PRIVATE.
		mSettings = mContext.getSharedPreferences(PREFS_NAME, 0);
	}

	/**
	 * 保存字符串数据
	 * 
	 * @param name
	 *            关键字
	 * @param value
	 *            值
	 */
	public void setProperty(String name, String value) {
		initEditor();
		mEditor.putString(name, value);
	}

	/**
	 * 保存整数数据
	 * 
	 * @param name
	 *            关键字
	 * @param value
	 *            值
	 */
	public void setProperty(String name, int value) {
		initEditor();
		mEditor.putInt(name, value);
	}

	/**
	 * 保存长整型数据
	 * 
	 * @param name
	 *            关键字
	 * @param value
	 *            值
	 */
	public void setProperty(String name, long value) {
		initEditor();
		mEditor.putLong(name, value);
	}

	/**
	 * 保存布尔型数据
	 * 
	 * @param name
	 *            关键字
	 * @param value
	 *            值
	 */
	public void setProperty(String name, boolean value) {
		initEditor();
		mEditor.putBoolean(name, value);
	}

	/**
	 * 移除指定关键字的信息
	 * 
	 * @param name
	 *            要移除的关键字
	 */
	public void remove(String name) {
		initEditor();
		mEditor.remove(name);
	}

	/**
	 * 提交变更
	 */
	public void commit() {
		if (mEditor != null) {
			// Writes synchronously and ignores the boolean result; the same editor is reused for
			// later changes.
			mEditor.commit();
		}
	}

	/**
	 * 获取字符串信息
	 * 
	 * @param name
	 *            关键字
	 * @return
	 */
	public String getString(String name) {
		String result = mSettings.getString(name, null);

		return result;
	}

	/**
	 * 获取整型信息
	 * 
	 * @param name
	 *            关键字
	 * @return
	 */
	public int getInt(String name) {
		// A stored -1 cannot be told apart from a missing key.
		int result = mSettings.getInt(name, -1);

		return result;
	}

	/**
	 * 获取长整型信息
	 * 
	 * @param name
	 *            关键字
	 * @return
	 */
	public long getLong(String name) {
		long result = mSettings.getLong(name, -1L);

		return result;
	}

	/**
	 * 获取布尔型信息
	 * 
	 * @param name
	 *            关键字
	 * @return
	 */
	public boolean getBoolean(String name) {
		boolean result = mSettings.getBoolean(name, false);

		return result;
	}

	/**
	 * 初始化编辑器
	 */
	private void initEditor() {
		// One shared editor lets several setters be saved in one commit.
		if (mEditor == null) {
			mEditor = mSettings.edit();
		}
	}

}
