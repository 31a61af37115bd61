// Stand-in for the core chat SDK (cn.xiaoneng.coreapi), which can't be had here, nor its server.
// It sends nowhere: it logs each picture message, so a run sees what would have gone out.
package cn.xiaoneng.coreapi;

import android.util.Log;

import java.io.File;

public class XNChatSDK {

	private static final XNChatSDK instance = new XNChatSDK();

	public static XNChatSDK getInstance() {
		return instance;
	}

	public void sendPictureMessage(PictureMessageBody body) {
		Log.i("XNChatSDK", "picture " + body.picturelocal + " (" + new File(body.picturelocal).length()
				+ " bytes) thumbnail " + body.picturethumblocal + " ("
				+ new File(body.picturethumblocal).length() + " bytes)");
	}
}
