/*
 * Runs with no layout of its own. It creates a timestamped JPEG file in a configured directory,
 * launches a camera app that writes to that file, checks the result and then compresses and sends
 * it as a chat picture message. makeUserPhotoDir must run before openSystemCamera, because it
 * creates photoFile and openSystemCamera reads it. The file path is stored in the instance state.
 * When the activity is recreated with that state, onCreate skips the camera and calls
 * onActivityResult itself with RESULT_OK, so the file checks decide whether anything is sent.
 */
package cn.xiaoneng.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import cn.xiaoneng.coreapi.PictureMessageBody;
import cn.xiaoneng.coreapi.XNChatSDK;
import cn.xiaoneng.image.BitmapUtil;
import cn.xiaoneng.image.ImageCompress;
import cn.xiaoneng.uiutils.XNUIUtils;

import com.xiaoneng.xnchatui.R;

import java.io.File;
import java.util.List;

public class ShowCameraActivity extends Activity {

	/**
	 * Bundle key under which photoFilePath is saved and restored.
	 */
	public static final String IMAGEFILEPATH = "photoFilePath";
	
	/**
	 * photoFile is set by makeUserPhotoDir or rebuilt from saved state. photoFilePath is copied
	 * from it in openSystemCamera, and photoFileDir comes from the SDK configuration.
	 */
	private File photoFile = null;
	String photoFilePath = null;
	String photoFileDir = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try
		{
			// Saved state means the activity was recreated while the camera was open. The stored
			// path is reused and treated as a successful capture, and the camera is not launched
			// again.
			if (savedInstanceState != null) {
				photoFilePath = savedInstanceState.getString(IMAGEFILEPATH);
				if (photoFilePath != null && photoFilePath.trim().length() != 0) {
					photoFile = new File(photoFilePath);
					onActivityResult(1000, Activity.RESULT_OK, null);
				} else { 
					photoFile = null;
					onActivityResult(1000, Activity.RESULT_OK, null);
				}
			} else {
				makeUserPhotoDir();
				openSystemCamera();
			} 
		}catch(Exception e)
		{
			e.printStackTrace();
			finishActivity(1000);
			finish();
			return;
		}
		

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Concatenating with "" stores the text "null" when no path was set. On restore that
		// passes the blank check and becomes a File named null, which then fails the exists check.
		outState.putString(IMAGEFILEPATH, photoFilePath + "");
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	/**
	 * 创建 存放 临时相片的 文件夹
	 */
	private void makeUserPhotoDir() {

		try {
			// 拿到拍照照片存放的文件夹
			photoFileDir = (String) XNUIUtils.getXNSDKconfigsFromSP().get(
					"xn_pic_user_manage_dir");
			
			// mkdirs also creates any missing parent directories.
			File dir = new File(photoFileDir);
			if (!dir.exists()) {
				dir.mkdirs();
				dir = null;
			}

			// finish() only marks the activity to close; onCreate still goes on to call
			// openSystemCamera after this return.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				showGetPhotofailedTips(R.string.xn_tt_sdcardtip_nowriteright);
				finish();
				return;
			}

			// 以当前的毫秒级别的时间命名文件名
			String photoname = System.currentTimeMillis() + "source" + ".jpg";
			try {
				photoFile = new File(photoFileDir, photoname);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}catch (Exception e){
			e.printStackTrace();
			showGetPhotofailedTips(R.string.xn_tt_sdcardtip_nowriteright);
			finish();
			return;
		}

	}

	/**
	 * 打开系统相机
	 */
	public void openSystemCamera() {

		try {
			
			// The path is recorded before launching so that onSaveInstanceState can keep it. If
			// photoFile is null this throws, and the catch shows the no-camera toast.
			photoFilePath = photoFile.getAbsolutePath();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Up to API 23 a plain file URI is passed. Above that a FileProvider content URI is
			// used, whose authority is the package name plus ".fileprovider", and read permission
			// is granted on it.
			if(Build.VERSION.SDK_INT <= 23){
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
			}else{
				Uri imageUri = FileProvider.getUriForFile(getBaseContext(), getBaseContext().getPackageName() + ".fileprovider", photoFile);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			PackageManager pm = getPackageManager();
	        // The camera is launched only if some activity resolves the intent; with no match the
	        // user gets a toast and the activity closes.
	        final List<ResolveInfo> list = pm.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
	        if (list == null || list.size() == 0) {
	        	showGetPhotofailedTips(R.string.xn_tt_cameratip_nofindapplication);
				finish();
				return;
	        }
	        
		    startActivityForResult(intent, 1000);

		} catch (Exception e) {
			e.printStackTrace();
			showGetPhotofailedTips(R.string.xn_tt_cameratip_nofindapplication);
			finish();
			return;
		}

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Any result other than OK, including a cancel, shows the cancel toast.
			if (resultCode != RESULT_OK) {
				showGetPhotofailedTips(R.string.xn_tt_cameratip_cancel);
				finishActivity(1000);
				finish();
				return;
			}

			switch (requestCode) {
			case 1000:

				if (photoFile == null) {
					showGetPhotofailedTips(R.string.xn_tt_cameratip_getfilefailed);
					finishActivity(1000);
					finish();
					return;
				}

				if (!photoFile.exists()) {
					showGetPhotofailedTips(R.string.xn_tt_cameratip_creatfilefailed);
					finishActivity(1000);
					finish();
					return;
				}

				// A file of 100 bytes or fewer is rejected the same way as a missing file
				// reference.
				if (photoFile.length() <= 100) {
					showGetPhotofailedTips(R.string.xn_tt_cameratip_getfilefailed);
					finishActivity(1000);
					finish();
					return;
				}

				// sendPhotoToNet catches its own failures, so the activity still finishes after a
				// send error.
				sendPhotoToNet();
				finishActivity(1000);
				finish();
				break;
			default:
				finishActivity(1000);
				finish();
			}

		} catch (Exception e) {
			e.printStackTrace(); 
			showGetPhotofailedTips(R.string.xn_toast_sendfail);
			finishActivity(1000);
			finish();
		}

	}

	/**
	 * 压缩照片并作为图片消息发送
	 */
	private void sendPhotoToNet() {
		try {
			
			// photoFilePath and photoFile name the same file on both the launch path and the
			// restore path.
			String uploadfilepath = ImageCompress.compressImageFile(photoFilePath);

			String thumblocalpath = BitmapUtil.getImageThumbnail(uploadfilepath, 160);

			PictureMessageBody chatmessage = new PictureMessageBody();
			chatmessage.picturelocal = uploadfilepath;
			chatmessage.picturethumblocal = thumblocalpath; 
			chatmessage.isemotion = 0;
			XNChatSDK.getInstance().sendPictureMessage(chatmessage); 
			
		} catch (Exception e) {
			e.printStackTrace();
			showGetPhotofailedTips(R.string.xn_toast_sendfail);
		}
	}
	
	private void showGetPhotofailedTips(int strResId) {
		Toast.makeText(getBaseContext(), getResources().getString(strResId),
				Toast.LENGTH_SHORT).show();
	}

}
