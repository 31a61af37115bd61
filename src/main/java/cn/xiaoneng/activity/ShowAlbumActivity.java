/*
 * Runs with no layout of its own. It opens the system image picker as soon as it is created, turns
 * the chosen item into a file path, compresses that file, makes a thumbnail of the compressed copy
 * and sends both paths as a picture message through the chat SDK. Every branch of the result
 * handler, including failures and cancels, ends by calling finish(), so the activity never stays
 * on screen after the picker returns.
 */
package cn.xiaoneng.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import cn.xiaoneng.coreapi.PictureMessageBody;
import cn.xiaoneng.coreapi.XNChatSDK;
import cn.xiaoneng.image.BitmapUtil;
import cn.xiaoneng.image.ImageCompress;

import com.xiaoneng.xnchatui.R;

import java.io.File;

public class ShowAlbumActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		openSystemAlbum();
	}

	/**
	 * 打开系统相册
	 */
	private void openSystemAlbum() {
		try {
			Intent intent = null;
			// Below API 19 a generic content chooser limited to the image MIME type is used; from
			// 19 on the picker is asked directly for the external images collection.
			if (Build.VERSION.SDK_INT < 19) {
				intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
			} else {
				intent = new Intent(
						Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			}
			// Request code 1000 is the only code handled in onActivityResult; if the launch
			// throws, the activity closes without a toast.
			startActivityForResult(intent, 1000);
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// A cancelled or failed pick closes quietly, with no toast.
			if (resultCode != RESULT_OK) {
				finishActivity(1000);
				finish();
				return;
			}
			switch (requestCode) {
			case 1000:

				if (data == null) {
					finishActivity(1000);
					finish();
					return;
				}

				String imgPath = null;
				Cursor cursor = null;
				try {
					Uri selectUri = data.getData();
					String[] proj = { MediaStore.Images.Media.DATA };
					// Only the DATA column is asked for, so the column loop below normally sees
					// one value.
					cursor = getContentResolver().query(selectUri, proj, null,
							null, null);
					if (cursor != null) {
						cursor.moveToFirst();
						// Every returned column is scanned, and the last value starting with "/"
						// is kept as the absolute file path. An empty cursor or a null value gives none.
						for (int i = 0; cursor.getCount() > 0 && i < cursor.getColumnCount(); i++) {
							if (cursor.getString(i) != null && cursor.getString(i).startsWith("/"))
								imgPath = cursor.getString(i);
						}
						if (imgPath == null || imgPath.trim().length() == 0
								|| imgPath.equals("null")) {
							showGetPicturefailedTips(R.string.xn_toast_getpicturefailed);
							finishActivity(1000);
							finish();
							return;
						}
					} else {
						// With no cursor, the URI path itself is taken as the file path and must
						// name an existing file.
						File file = new File(selectUri.getPath());
						if (file.exists()) {
							imgPath = file.getAbsolutePath();
						} else {
							showGetPicturefailedTips(R.string.xn_toast_getpicturefailed);
							finishActivity(1000);
							finish();
							return;
						}
					}
				} catch (Exception e) {
					Uri selectUri = data.getData();
					imgPath = selectUri.toString().replace("file://", "");
				} finally {
					if (cursor != null)
						cursor.close();
				}

				// The thumbnail is made from the compressed copy, not the picked file, with 160 as
				// the size argument.
				String uploadfilepath = ImageCompress.compressImageFile(imgPath);

				String thumblocalpath = BitmapUtil.getImageThumbnail(uploadfilepath, 160);

				PictureMessageBody chatmessage = new PictureMessageBody();
				chatmessage.picturelocal = uploadfilepath;
				chatmessage.picturethumblocal = thumblocalpath;
				chatmessage.isemotion = 0;
				XNChatSDK.getInstance().sendPictureMessage(chatmessage);

				finishActivity(1000);
				finish();
				break;
			default:
				finishActivity(1000);
				finish();
			}

		} catch (Exception e) {
			// A failure in compressing or sending shows the send-failure toast rather than the
			// get-picture one.
			e.printStackTrace();
			showGetPicturefailedTips(R.string.xn_toast_sendfail);
			finishActivity(1000);
			finish();
		}
	}

	private void showGetPicturefailedTips(int strResId) {
		Toast.makeText(getBaseContext(), getResources().getString(strResId),
				Toast.LENGTH_SHORT).show();
	}

}
