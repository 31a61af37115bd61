/*
 * Turns a picture into an upload copy: decode samples it toward a 1280 px long side, then saveJpeg
 * writes a JPEG of at most 1280 px into the folder stored under "xn_pic_user_manage_dir". The file
 * is named with the current milliseconds followed by "upload.jpg".
 */
package cn.xiaoneng.image;

import android.graphics.Bitmap;

import cn.xiaoneng.uiutils.XNUIUtils;

import java.io.File;
import java.io.IOException;

public class ImageCompress {

	/** 压缩后图片长边的上限（像素） */
	private static final int MAX_SIDE = 1280;

	/**
	 * 压缩图片，写成 JPEG 放进图片文件夹，返回新文件的路径
	 */
	public static String compressImageFile(String path) throws IOException {
		Bitmap bitmap = BitmapUtil.decode(path, MAX_SIDE);
		// Reads the folder through XNUIUtils, so XNUIUtils.init must have run first.
		File dir = new File((String) XNUIUtils.getXNSDKconfigsFromSP().get("xn_pic_user_manage_dir"));
		dir.mkdirs();
		// min keeps smaller images at their decoded size. For example, 2000x1000 decodes at sample
		// 1 and is scaled to 1280x640, while an 800x600 image keeps 800.
		return BitmapUtil.saveJpeg(bitmap, Math.min(MAX_SIDE, Math.max(bitmap.getWidth(), bitmap.getHeight())),
				new File(dir, System.currentTimeMillis() + "upload.jpg"));
	}
}
