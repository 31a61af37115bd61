/*
 * Makes resized JPEG copies of image files. decode reads only the image bounds first, then picks a
 * power-of-two sample size so the decoded long side stays at or above the bound, and decodes the
 * pixels. saveJpeg then scales that bitmap to an exact long side and writes it at quality 85.
 * getImageThumbnail chains the two steps and writes the result next to the source file, with
 * "thumb_" in front of its name.
 */
package cn.xiaoneng.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapUtil {

	/**
	 * 生成缩略图：长边为 size 像素，JPEG 格式，放在原图旁边
	 */
	public static String getImageThumbnail(String path, int size) throws IOException {
		File file = new File(path);
		return saveJpeg(decode(path, size), size, new File(file.getParent(), "thumb_" + file.getName()));
	}

	/**
	 * 按采样率解码，解码后的长边不小于 bound；不能解码时抛出异常
	 */
	static Bitmap decode(String path, int bound) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
		// allocated.
		BitmapFactory.decodeFile(path, opts);
		int longer = Math.max(opts.outWidth, opts.outHeight);
		opts.inSampleSize = 1;
		// Doubles the sample size while the next halving would still reach the bound. For example,
		// a 2000 px long side with bound 160 goes 2, 4, 8 and stops, because 2000/16 = 125 is
		// under 160, so the decoded long side is 250. With bound 1280 it stays at 1 (2000/2 =
		// 1000).
		while (longer / (opts.inSampleSize * 2) >= bound) {
			opts.inSampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) {
			throw new IOException("cannot decode " + path);
		}
		return bitmap;
	}

	/**
	 * 缩放到长边为 side 像素，保持比例，写成 JPEG
	 */
	static String saveJpeg(Bitmap bitmap, int side, File file) throws IOException {
		// side is spread over both dimensions by one factor, so the aspect ratio holds. For
		// example, 2000x1000 with side 160 gives a scale of 0.08, which makes 160x80. Math.max(1,
		// ...) stops a very thin image from rounding to a zero dimension, which createScaledBitmap
		// rejects.
		float scale = (float) side / Math.max(bitmap.getWidth(), bitmap.getHeight());
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		OutputStream out = new FileOutputStream(file);
		try {
			scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
		} finally {
			// Closes the stream even when compress throws.
			out.close();
		}
		return file.getAbsolutePath();
	}
}
