/*
 * Full-screen viewer for one chat picture, driven by the source URL, type and local path passed in
 * the intent. GIFs are shown in a WebView through a small HTML page that loads the local file.
 * Other pictures are loaded by ImageShow into an ImageView, and a Handler message then attaches
 * PhotoView zooming. A bottom bar holding the save button appears on long press or the menu key
 * and is hidden by a short tap; a short tap while the bar is hidden closes the viewer. Saving
 * writes the drawing cache of whichever view is shown as a JPEG into the configured picture
 * directory.
 */
package cn.xiaoneng.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.xiaoneng.image.ImageShow;
import uk.co.senab.photoview.PhotoViewAttacher;
import cn.xiaoneng.uiutils.XNUIUtils;

import com.xiaoneng.xnchatui.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShowPictureActivity extends Activity {

	private ImageView iv_bigpicture;
	private WebView wv_biggif;
	private TextView tv_Pic_back, tv_Stolocal;
	private LinearLayout ll_Bottom;
	
	private PhotoViewAttacher pva;  
	private String sourceurl, extension, localpath;
	/**
	 * Times of the last touch down and up on the WebView, used to tell a short tap from a long
	 * press.
	 */
	private long start = 0L, end = 0L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xn_activity_myimage_dialog);
		
		ll_Bottom = findViewById(R.id.ll_pic_bottom);
		wv_biggif = findViewById(R.id.wv_biggif);
		iv_bigpicture = findViewById(R.id.show_image_item);
		iv_bigpicture.setDrawingCacheEnabled(true);
		tv_Pic_back = findViewById(R.id.tv_pic_back);
		tv_Stolocal = findViewById(R.id.tv_stolocal);
		
		Intent intent = getIntent();
		sourceurl = intent.getStringExtra("picturesource");
		extension = intent.getStringExtra("picturetype");
		localpath = intent.getStringExtra("picturelocal");
		
		// The intent must carry picturesource, because equals is called on it directly. A value of
		// "unknown" makes the local path the source.
		if(sourceurl.equals("unknown")){
			sourceurl = localpath;
		}
		
		// The check is case-sensitive: ".../a.gif" forces the GIF view whatever picturetype said,
		// but "A.GIF" does not.
		if(sourceurl.endsWith("gif")){
			extension = "gif";
		}
		 
		 tv_Pic_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		 
		
		 tv_Stolocal.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v){
					try {
						// Drawing cache is enabled on both views, on the image view in onCreate
						// and on the WebView in webViewPicture. A failure is only printed, and the
						// success toast is reached only when saveFile returns normally.
						saveFile((extension.equals("gif") ? wv_biggif : iv_bigpicture).getDrawingCache());
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.xn_tt_savepicture_success),
								Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		if (extension.equals("gif")) {
			iv_bigpicture.setVisibility(View.GONE);
			wv_biggif.setVisibility(View.VISIBLE);
			webViewPicture(sourceurl);
		} else {
			wv_biggif.setVisibility(View.GONE);
			iv_bigpicture.setVisibility(View.VISIBLE);
			
			// The handler must exist before DisplayImage is called, since it is passed in. Only
			// message code 100 is handled, by building the zoom attacher on the image view.
			picHandler = new Handler(){

				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 100:
						
						pva =new PhotoViewAttacher(iv_bigpicture);  
				        pva.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener(){

							@Override
							public void onPhotoTap(View view, float x, float y) {
								// The first tap hides the bar; a tap with the bar already hidden
								// closes the viewer.
								if(ll_Bottom.getVisibility()== View.VISIBLE){
									ll_Bottom.setVisibility(View.GONE);
								}else{
									finish();
								}
							}
				        });
				        
				        pva.setOnLongClickListener(new View.OnLongClickListener() {
							
							@Override
							public boolean onLongClick(View v) {
								
								ll_Bottom.setVisibility(View.VISIBLE);
								// Returning false leaves the long click unconsumed.
								return false;
							}
						});
						break;
					}
				}
				
			};
			
			iv_bigpicture.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			// Both the local path and the source URL are passed, with pic_icon used for both
			// drawable arguments and picHandler for the callback.
			ImageShow.getInstance(this).DisplayImage(3,localpath,sourceurl,iv_bigpicture,null,R.drawable.pic_icon,R.drawable.pic_icon,picHandler);
		}
	}
	
	/**
	 * Assigned only in the non-GIF branch, so it stays null while a GIF is shown.
	 */
	public Handler picHandler;


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;

		// The menu key shows the bar and then also falls through to the default key handling.
		case KeyEvent.KEYCODE_MENU:
			ll_Bottom.setVisibility(View.VISIBLE);
			break;

		}	 
		return super.onKeyDown(keyCode, event);
	}

	private void webViewPicture(String url) {

		wv_biggif.setDrawingCacheEnabled(true);

		// Cached content is used when present, and the network only when it is not.
		wv_biggif.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		wv_biggif.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links are opened inside this WebView instead of being handed to another app.
				view.loadUrl(url);
				return true;
			}
		});

		wv_biggif.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				if (ll_Bottom.getVisibility() == View.GONE) {
					ll_Bottom.setVisibility(View.VISIBLE);
				}
				// Returning true consumes the long press.
				return true;
			}
		});

		// 短按时隐藏底部栏，底部栏已隐藏时关闭页面
		wv_biggif.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					start = System.currentTimeMillis();
					break;
				case MotionEvent.ACTION_UP:
					end = System.currentTimeMillis();
					// A press shorter than 500 ms counts as a tap. For example, down at 1000 and
					// up at 1300 gives 300, so it is a tap; a longer press is left to the
					// long-click listener.
					if (end - start < 500) {
						if (ll_Bottom.getVisibility() == View.VISIBLE) {
							ll_Bottom.setVisibility(View.GONE);

						} else {
							finish();
						}
					}
					break;

				}
				// Returning false lets the WebView keep handling the touch, which the long-click
				// listener depends on.
				return false;
			}
		});

		// The GIF page loads from localpath rather than sourceurl. The file URL also serves as the
		// base URL, and it is HTML-encoded before being placed in the src attribute.
		String localfileurl = "file://" + localpath;

		String htmlpage = "<HTML><body bgcolor='#FFFFFF'><div align=center><IMG style='width:100%;'"
				+ "src='" + TextUtils.htmlEncode(localfileurl) + "'" + "/></div></body></html>";

		wv_biggif.loadDataWithBaseURL(localfileurl, htmlpage, "text/html","UTF-8", null);
	}

    private void saveFile(Bitmap bitmap) throws IOException {
    	
    	try{
    	String dir = (String) XNUIUtils.getXNSDKconfigsFromSP().get(
				"xn_pic_user_manage_dir");
		// Produces a name such as <millis>user.jpg, built from the current time. The picture is
		// always written as JPEG, whatever its type.
		String filename = System.currentTimeMillis() + "user" + ".jpg";
			
		File dirFile = new File(dir);
		if(!dirFile.exists()){
			// mkdir creates only the last directory level, so the parent directories must already
			// exist.
			dirFile.mkdir();
		}
		File myCaptureFile = new File(dir, filename);
	    if(!myCaptureFile.exists()){
	    	myCaptureFile.createNewFile();
	    }
	    
	    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
	    try {
	        // The bitmap is written at quality 100. The stream is flushed only when compression
	        // succeeds, but it is closed in every case.
	        if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)) {
	            bos.flush();
	        }
	    } finally {
	        bos.close();
	    }
    	}catch(Exception e){
    		// The caller prints the failure and shows no success toast.
    		throw new IOException(e);
    	}
    }
}
