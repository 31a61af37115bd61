/*
 * Stores the application context in a static field and keeps the SDK's settings in the private
 * "xn_sdk_configs" preferences. init must run before getXNSDKconfigsFromSP, which reads through
 * that context.
 */
package cn.xiaoneng.uiutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.Map;

/**
 * SDK 的设置，保存在 SharedPreferences 中。"xn_pic_user_manage_dir" 是图片文件夹。
 */
public class XNUIUtils {

	private static Context appContext;

	/**
	 * 宿主应用启动时调用一次；还没有图片文件夹时，保存外部存储下的默认文件夹
	 */
	public static void init(Context context) {
		appContext = context.getApplicationContext();
		SharedPreferences sp = appContext.getSharedPreferences("xn_sdk_configs", Context.MODE_PRIVATE);
		// An existing value is kept, so calling init again does not overwrite a folder that is
		// already stored. The default is "xnpictures" under the external storage root.
		if (!sp.contains("xn_pic_user_manage_dir")) {
			// commit writes synchronously, so readers see the folder right after init returns.
			sp.edit().putString("xn_pic_user_manage_dir",
					new File(Environment.getExternalStorageDirectory(), "xnpictures").getAbsolutePath())
					.commit();
		}
	}

	public static Map<String, ?> getXNSDKconfigsFromSP() {
		// Returns every stored key. Callers cast the folder entry to String.
		return appContext.getSharedPreferences("xn_sdk_configs", Context.MODE_PRIVATE).getAll();
	}
}
