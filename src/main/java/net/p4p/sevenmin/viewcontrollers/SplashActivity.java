/*
 * Shows a bundled animation on a TextureView and then opens the next screen. When the texture
 * becomes available, its listener stores it and calls initMedia, which creates and prepares the
 * player or reattaches an existing one. When playback completes, onCompletion opens MainActivity
 * if the tutorial was already seen, otherwise TutorialActivity, and finishes this screen. onResume
 * sizes the view to the video's proportions, and onDestroy releases the player and the texture.
 */
package net.p4p.sevenmin.viewcontrollers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.LinearLayout;

import java.io.File;

import net.p4p.sevenmin.R;
import net.p4p.sevenmin.model.managers.UserSettingsManager;
import net.p4p.sevenmin.model.userdata.UserSettings;

public class SplashActivity extends Activity implements MediaPlayer.OnCompletionListener
{

	/**
	 * Created once by initMedia and reused when the texture is recreated.
	 */
	private MediaPlayer mMediaPlayer;
	private SurfaceTexture mSurfaceTexture;
	/**
	 * Set by the texture listener; initMedia does nothing until it is true.
	 */
	private boolean isTextureReady = false;
	private TextureView textureView;
	private static final String TAG = SplashActivity.class.getName();
	/**
	 * Video width divided by height, used by onResume to size the view.
	 */
	private static final float VIDEO_RATIO = 0.56f;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);

		textureView = (TextureView) findViewById(R.id.texture_video);
		textureView.setScaleX(1.00001f);
		textureView.setSurfaceTextureListener(mTextureListener);

		if (mSurfaceTexture != null)
		{
			textureView.setSurfaceTexture(mSurfaceTexture);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// get the screen size
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		double currentScreenRatio = (double)width / (double)height;
		// make the video ratio keep the video ratio proportional
		LinearLayout.LayoutParams params;
		// A 1080x1920 screen has ratio 0.5625, at least 0.56, so the view gets
		// (int)(0.56*1920)=1075 by 1920. A 1080x2160 screen has ratio 0.5, so it gets 1080 by
		// (int)(1080/0.56)=1928, which is taller than the screen and is centred.
		if (currentScreenRatio >= VIDEO_RATIO) {
			params = new LinearLayout.LayoutParams((int)(VIDEO_RATIO * height), height);
		} else {
			params = new LinearLayout.LayoutParams(width, (int)(width / VIDEO_RATIO));
		}

		params.gravity = Gravity.CENTER;
		textureView.setLayoutParams(params);
		textureView.requestLayout();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The player and the texture kept for it end with the screen.
		if (mMediaPlayer != null)
		{
			// Both are released here because the listener returns false from
			// onSurfaceTextureDestroyed, which leaves releasing the texture to the activity.
			mMediaPlayer.release();
		}
		if (mSurfaceTexture != null)
		{
			mSurfaceTexture.release();
		}
	}

	TextureView.SurfaceTextureListener mTextureListener = new TextureView.SurfaceTextureListener()
	{

		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
		{
			// Storing the texture and setting the flag before initMedia lets it build a Surface
			// from this texture.
			mSurfaceTexture = surface;
			isTextureReady = true;
			initMedia();
		}

		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
		{
			mSurfaceTexture = surface;
		}

		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
		{
			mSurfaceTexture = surface;
			// Returning false tells the TextureView not to release the SurfaceTexture itself.
			return false;
		}

		public void onSurfaceTextureUpdated(SurfaceTexture surface)
		{
			mSurfaceTexture = surface;
		}
	};

	public void initMedia()
	{
		if (isTextureReady)
		{
			if (mMediaPlayer == null)
			{
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setOnCompletionListener(this);
				prepareMediaPlayer();
			}
			else
			{
				// A recreated texture needs a new Surface on the existing player before playback
				// resumes.
				mMediaPlayer.setSurface(new Surface(mSurfaceTexture));
				mMediaPlayer.start();
			}
		}
	}

	private void prepareMediaPlayer()
	{
		try
		{
			mMediaPlayer.reset();
			mMediaPlayer.setSurface(new Surface(mSurfaceTexture));
			// The android.resource URI names the raw video by package and numeric resource id.
			mMediaPlayer.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + File.separator + R.raw.atomic_animation));
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		}
		catch (Throwable e)
		{
			// Any failure in setup is only logged, and playback does not start.
			Log.e(TAG, "Exception", e);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		Intent i;

		UserSettings settings = UserSettingsManager.getSettingsForDefaultUser();
		// The stored tutorial flag selects the next screen.
		if (settings.isTutorialShown())
		{
			i = new Intent(this, MainActivity.class);
		}
		else
		{
			i = new Intent(this, TutorialActivity.class);
		}
		startActivity(i);
		finish();
	}
}
