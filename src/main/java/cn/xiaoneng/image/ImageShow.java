/*
 * Loads an image into an ImageView off the main thread. A process-wide instance holds the
 * application context and a handler on the main looper. DisplayImage shows the loading resource,
 * then starts a thread named "ImageShow". That thread downloads the URL to the local path when no
 * file is there and decodes the file sampled against the screen's longer side. It then posts the
 * result to the main thread, which sets either the bitmap or failResId. Any exception from the
 * download or the decode ends with the fail image.
 */
package cn.xiaoneng.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 显示图片：有本地文件时用本地文件，否则先下载到本地路径
 */
public class ImageShow {

	private static ImageShow instance;

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private ImageShow(Context context) {
		// Keeps the application context, so the static instance holds no activity.
		this.context = context.getApplicationContext();
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance. Later calls ignore
	 * their context argument.
	 */
	public static synchronized ImageShow getInstance(Context context) {
		if (instance == null) {
			instance = new ImageShow(context);
		}
		return instance;
	}

	/**
	 * 先显示 loadingResId；加载成功后显示图片，并向 handler 发送 what 为 100 的消息；失败时显示 failResId
	 */
	public void DisplayImage(int kind, final String localpath, final String sourceurl,
			final ImageView imageView, Object unused, int loadingResId, final int failResId,
			final Handler handler) {
		// This view call runs on the caller's thread, so DisplayImage is meant to be called from
		// the main thread.
		imageView.setImageResource(loadingResId);
		new Thread("ImageShow") {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					File file = new File(localpath);
					// A file that already exists is decoded as it is, with no request made.
					if (!file.exists()) {
						download(sourceurl, file);
					}
					DisplayMetrics dm = context.getResources().getDisplayMetrics();
					// The decoded long side is at least the screen's longer side, or the full
					// image when the image is smaller than that.
					bitmap = BitmapUtil.decode(localpath, Math.max(dm.widthPixels, dm.heightPixels));
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Bitmap result = bitmap;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// A failure sets failResId and sends nothing to handler. handler is only
						// used after a successful load.
						if (result == null) {
							imageView.setImageResource(failResId);
							return;
						}
						imageView.setImageBitmap(result);
						handler.sendEmptyMessage(100);
					}
				});
			}
		}.start();
	}

	private static void download(String sourceurl, File file) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(sourceurl).openConnection();
		try {
			// A non-200 status throws before the file is opened, so no local file is created and
			// the next call tries the download again.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + sourceurl);
			}
			// Creates the missing parent folders so the FileOutputStream can be opened.
			file.getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			// Disconnects on every path, including the throw for a bad status.
			conn.disconnect();
		}
	}
}
