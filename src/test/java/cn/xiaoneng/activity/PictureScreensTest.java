/*
 * Robolectric tests that drive the picture screens through sending a gallery picture, sending a
 * camera photo, viewing a picture or a GIF, and saving the shown picture. Before each test, host
 * points a mounted external storage at a temporary folder and runs XNUIUtils.init, so the picture
 * folder lies inside that temporary folder. A send is checked through the "XNChatSDK" log tag,
 * where assertSent expects exactly one entry naming a 1280 px picture and a 160 px thumbnail.
 * Images come from picture, which writes a 2000x1000 JPEG. Loading on the "ImageShow" thread is
 * awaited by loaded.
 */
package cn.xiaoneng.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.xiaoneng.uiutils.XNUIUtils;

import com.sun.net.httpserver.HttpServer;
import com.xiaoneng.xnchatui.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode makes BitmapFactory and compress really encode and decode pixels, which all
 * the size checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureScreensTest {

	// One folder for the whole run: FileProvider caches its roots by authority.
	private static Path sdcard;
	/**
	 * Read back from the stored setting, so it follows whatever folder init stored.
	 */
	private File picDir;

	@Before
	public void host() throws Exception {
		if (sdcard == null) {
			sdcard = Files.createTempDirectory("sdcard");
		}
		// Set before init, because the default folder is built from the external storage root.
		ShadowEnvironment.setExternalStorageDirectory(sdcard);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		XNUIUtils.init(RuntimeEnvironment.getApplication());
		picDir = new File((String) XNUIUtils.getXNSDKconfigsFromSP().get("xn_pic_user_manage_dir"));
	}

	// ---- send a picture from the gallery

	@Test
	public void galleryPictureIsCompressedThumbnailedAndSent() throws Exception {
		// The picked file is a 2000x1000 JPEG in the storage root, so the checks in assertSent
		// show both the 1280 cap and the 160 thumbnail.
		Activity activity = pick(Activity.RESULT_OK, Uri.fromFile(picture(new File(sdcard.toFile(), "a.jpg"))));
		assertTrue(activity.isFinishing());
		assertSent();
	}

	@Test
	public void galleryCancelFinishesQuietlyAndFailuresToast() throws Exception {
		// A cancel with no data intent has to finish the screen without any toast.
		assertTrue(pick(Activity.RESULT_CANCELED, null).isFinishing());
		assertEquals(0, ShadowToast.shownToastCount());

		// A path with no file behind it gives the "get picture failed" toast.
		pick(Activity.RESULT_OK, Uri.fromFile(new File(sdcard.toFile(), "missing.jpg")));
		assertToast(R.string.xn_toast_getpicturefailed);

		File notAPicture = new File(sdcard.toFile(), "b.jpg");
		Files.write(notAPicture.toPath(), "not a picture".getBytes());
		// A file with text bytes cannot be decoded, which gives the send-failure toast.
		pick(Activity.RESULT_OK, Uri.fromFile(notAPicture));
		assertToast(R.string.xn_toast_sendfail);
		// Covers all three picks: none of them may log a send.
		assertTrue(ShadowLog.getLogsForTag("XNChatSDK").isEmpty());
	}

	private Activity pick(int resultCode, Uri uri) {
		Activity activity = Robolectric.buildActivity(ShowAlbumActivity.class).setup().get();
		// The album screen has to start an ACTION_PICK request for a result during setup. That
		// request is answered with resultCode, plus a data intent only when uri is not null.
		Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, request.getAction());
		shadowOf(activity).receiveResult(request, resultCode, uri == null ? null : new Intent().setData(uri));
		return activity;
	}

	// ---- send a photo from the camera

	@Test
	public void cameraPhotoIsCompressedThumbnailedAndSent() throws Exception {
		// Registering a camera lets the capture intent resolve. Without it the screen finishes
		// with the no-application toast, as cameraFailuresToast checks.
		installCamera();
		ShowCameraActivity activity = Robolectric.buildActivity(ShowCameraActivity.class).setup().get();
		Intent capture = shadowOf(activity).getNextStartedActivity();
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The output URI goes through the file provider, and the photo path lies directly in the
		// picture folder.
		assertEquals("com.xiaoneng.xnchatui.fileprovider", output.getAuthority());
		assertEquals(picDir, new File(activity.photoFilePath).getParentFile());

		// Writes the photo at the screen's chosen path, as a camera would, before answering OK
		// with no data intent.
		picture(new File(activity.photoFilePath));
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		assertTrue(activity.isFinishing());
		assertSent();
	}

	@Test
	public void recreatedCameraScreenSendsTheSavedPhotoAtOnce() throws Exception {
		Bundle saved = new Bundle();
		// The saved state holds IMAGEFILEPATH, so the recreated screen finishes during setup and
		// sends that file without a new capture.
		saved.putString(ShowCameraActivity.IMAGEFILEPATH, picture(new File(picDir, "1source.jpg")).getPath());
		assertTrue(Robolectric.buildActivity(ShowCameraActivity.class).setup(saved).get().isFinishing());
		assertSent();
	}

	@Test
	public void cameraFailuresToast() throws Exception {
		// No camera is registered yet, so setup finishes at once with the no-application toast.
		assertTrue(Robolectric.buildActivity(ShowCameraActivity.class).setup().get().isFinishing());
		assertToast(R.string.xn_tt_cameratip_nofindapplication);

		// Unmounted storage gives the no-write-right toast. The state is then restored so the
		// later snaps can write their files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Robolectric.buildActivity(ShowCameraActivity.class).setup();
		assertToast(R.string.xn_tt_sdcardtip_nowriteright);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		installCamera();
		// A cancel gives the cancel toast. -1 leaves no file, which gives the create-file-failed
		// toast. 100 zero bytes give an undecodable file, which gives the get-file-failed toast.
		snap(Activity.RESULT_CANCELED, 0);
		assertToast(R.string.xn_tt_cameratip_cancel);
		snap(Activity.RESULT_OK, -1);
		assertToast(R.string.xn_tt_cameratip_creatfilefailed);
		snap(Activity.RESULT_OK, 100);
		assertToast(R.string.xn_tt_cameratip_getfilefailed);
		assertTrue(ShadowLog.getLogsForTag("XNChatSDK").isEmpty());
	}

	private void installCamera() throws Exception {
		// The filter matches ACTION_IMAGE_CAPTURE in the default category, so package manager
		// resolution finds this activity.
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
		IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, filter);
	}

	/** Answers the camera after writing `bytes` bytes at the photo's path, or no file when negative. */
	private void snap(int resultCode, int bytes) throws Exception {
		ShowCameraActivity activity = Robolectric.buildActivity(ShowCameraActivity.class).setup().get();
		if (bytes >= 0) {
			// Files.write creates the file or truncates it. 0 leaves an empty file.
			Files.write(new File(activity.photoFilePath).toPath(), new byte[bytes]);
		}
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), resultCode, null);
		assertTrue(activity.isFinishing());
	}

	// ---- view a picture, view a GIF, save the shown picture

	@Test
	public void localPictureIsShownAndTapsHideTheBarThenClose() throws Exception {
		// The source is "unknown" but the local file exists, so no download is tried.
		ShowPictureActivity activity = view("unknown", picture(new File(picDir, "c.jpg")).getPath());
		ImageView image = activity.findViewById(R.id.show_image_item);
		// 500 is 2000 divided by a sample size of 4, which decode picks for any bound above 250
		// and up to 500. The screen's longer side in this run falls in that range.
		assertEquals(500, ((BitmapDrawable) loaded(image)).getBitmap().getWidth());
		assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());

		View bar = activity.findViewById(R.id.ll_pic_bottom);
		// A short tap while the bar is shown hides it. A 600 ms hold shows it again, and so does
		// the menu key.
		tap(image, 0);
		assertEquals(View.GONE, bar.getVisibility());
		tap(image, 600);
		assertEquals(View.VISIBLE, bar.getVisibility());
		tap(image, 0);
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.VISIBLE, bar.getVisibility());
		tap(image, 0);
		// A tap while the bar is hidden closes the screen, and a tap while it is shown does not.
		assertFalse(activity.isFinishing());
		tap(image, 0);
		assertTrue(activity.isFinishing());

		// Reuses c.jpg, which was written above.
		activity = view("unknown", new File(picDir, "c.jpg").getPath());
		activity.findViewById(R.id.tv_pic_back).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pictureAtAUrlIsDownloadedAndShownOrThePlaceholderStays() throws Exception {
		byte[] jpeg = Files.readAllBytes(picture(new File(sdcard.toFile(), "d.jpg")).toPath());
		// Port 0 takes a free port. Paths with no context, such as /none.jpg, get the server's
		// 404.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/d.jpg", exchange -> {
			exchange.sendResponseHeaders(200, jpeg.length);
			exchange.getResponseBody().write(jpeg);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			File local = new File(picDir, "downloaded.jpg");
			// downloaded.jpg does not exist yet, so the loader has to fetch it. The saved file
			// must hold exactly the served bytes.
			ImageView image = view(url + "/d.jpg", local.getPath()).findViewById(R.id.show_image_item);
			assertTrue(loaded(image) instanceof BitmapDrawable);
			assertEquals(jpeg.length, local.length());

			image = view(url + "/none.jpg", new File(picDir, "none.jpg").getPath()).findViewById(R.id.show_image_item);
			// After the 404 the view keeps pic_icon and is not switched to MATRIX scaling.
			assertEquals(R.drawable.pic_icon, shadowOf(loaded(image)).getCreatedFromResId());
			assertFalse(ImageView.ScaleType.MATRIX == image.getScaleType());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void gifIsShownInTheWebViewAndTapsHideTheBarThenClose() {
		String gif = new File(picDir, "e.gif").getPath();
		ShowPictureActivity activity = view("unknown", gif);
		WebView web = activity.findViewById(R.id.wv_biggif);
		assertEquals("file://" + gif, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("src='file://" + gif + "'"));

		View bar = activity.findViewById(R.id.ll_pic_bottom);
		tap(web, 0);
		assertEquals(View.GONE, bar.getVisibility());
		shadowOf(web).getOnLongClickListener().onLongClick(web); // Robolectric's WebView gives no long press
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The first tap hides the bar again and the second closes the screen.
		tap(web, 0);
		tap(web, 0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shownPictureIsSavedToThePictureDirectory() throws Exception {
		// The picture lies outside picDir, so the only file in picDir that matches the pattern
		// must come from the save.
		ShowPictureActivity activity = view("unknown", picture(new File(sdcard.toFile(), "f.jpg")).getPath());
		ImageView image = activity.findViewById(R.id.show_image_item);
		loaded(image);
		activity.findViewById(R.id.tv_stolocal).performClick();
		assertToast(R.string.xn_tt_savepicture_success);
		File[] saved = picDir.listFiles((dir, name) -> name.matches("\\d+user\\.jpg"));
		assertEquals(1, saved.length);
		// The saved file's long side has to equal the image view's larger dimension.
		assertEquals(Math.max(image.getWidth(), image.getHeight()), longerSide(saved[0].getPath()));

		// Robolectric's WebView draws nothing, so a GIF's save fails and must not toast success.
		view("unknown", new File(picDir, "e.gif").getPath()).findViewById(R.id.tv_stolocal).performClick();
		// Only the success toast from the first save counts.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	private ShowPictureActivity view(String source, String local) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowPictureActivity.class)
				.putExtra("picturesource", source).putExtra("picturetype", "jpg").putExtra("picturelocal", local);
		return Robolectric.buildActivity(ShowPictureActivity.class, intent).setup().get();
	}

	/** Waits for the loader thread, then lets the main thread show its result. */
	private static Drawable loaded(ImageView image) throws InterruptedException {
		// Joins every live thread named "ImageShow", then idles the main looper so the posted
		// result runs. Without the idle, the view would still show the loading resource.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("ImageShow")) {
				thread.join();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return image.getDrawable();
	}

	/** A touch at the view's centre, held for `millis`, then the double-tap timeout. */
	private static void tap(View view, long millis) {
		long down = SystemClock.uptimeMillis();
		// 0 ms makes a plain tap. 600 ms outlasts the platform's long-press timeout.
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// 400 ms passes the platform's 300 ms double-tap timeout, so a pending single tap is
		// confirmed before the next step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private static File picture(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// Pixels are left at zero. Only the 2000x1000 size matters: it is over 1280 and puts
			// the long side on the width.
			Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	private static void assertToast(int id) {
		// Matches the toast by its text, resolved from the string resource.
		assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(id)));
	}

	/** The stand-in's log names a compressed picture, 1280 px at most, and a 160 px thumbnail. */
	private static void assertSent() {
		// Exactly one entry means exactly one send in the current test.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("XNChatSDK");
		assertEquals(1, logs.size());
		// \S+ captures each path up to the next space, so a path containing a space would not
		// match.
		Matcher m = Pattern.compile("picture (\\S+) .* thumbnail (\\S+) ").matcher(logs.get(0).msg);
		assertTrue(m.find());
		// The 2000 px source is capped at 1280 for the picture and scaled to 160 for the
		// thumbnail.
		assertEquals(1280, longerSide(m.group(1)));
		assertEquals(160, longerSide(m.group(2)));
	}

	private static int longerSide(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Reads the bounds only, so no pixels are decoded just to get the size.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		return Math.max(opts.outWidth, opts.outHeight);
	}
}
