/*
 * Shows a horizontal progress bar while an `AsyncTask` downloads a url and decodes it into a
 * `Bitmap`, then swaps in a `TouchImageView`. The constructor must run `initViews` first, because
 * the task writes to both child views. `setUrl` starts the task, progress percentages reach the
 * bar through `onProgressUpdate`, and `onPostExecute` reveals the image and hides the bar. If no
 * bitmap results, the url is treated as a local file path: a video thumbnail with a play icon, an
 * audio image or a no-photo image is shown, and tapping a media file opens it in an external app
 * chooser.
 */
package com.elnono.spatial.widgets.touchgalery.TouchView;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import com.elnono.spatial.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Convenience wrapper class to load a TouchImageView from a url with a progress bar displaying
 * until the image is loaded.
 */

public class UrlTouchImageView extends RelativeLayout {
	/**
	 * Kept for building child views and for the `FileProvider` lookup and `startActivity` calls
	 * inside the task.
	 */
	protected Context context;

	public UrlTouchImageView(Context context) {
		super(context);
		this.context = context;

		initViews();
	}

	/**
	 * The check uses only the name's extension to guess a MIME type, with no network access. An
	 * unknown extension gives null and therefore false.
	 */
	public static boolean isAudioUrl(String url) {
		// Get the MIME type of the file
		final String mimeType = URLConnection.guessContentTypeFromName(url);
		if (mimeType != null && mimeType.startsWith("audio")) {
			return  true;
		} else {
			return false;
		}

	}

	/**
	 * This works the same way as `isAudioUrl`, but matches types that start with "video".
	 */
	public static boolean isVideoUrl(String url) {
		// Get the MIME type of the file
		final String mimeType = URLConnection.guessContentTypeFromName(url);
		if (mimeType != null && mimeType.startsWith("video")) {
			return  true;
		} else {
			return false;
		}

	}

	/**
	 * Shrinks `bmp1` to 60% and centres `bmp2` on it at alpha 185 of 255. For example, a 1000x500
	 * frame with a 48x48 icon gives lw=600, lh=300, left=(600-48)/2=276 and top=(300-48)/2=126. If
	 * `bmp1` is null, the icon alone is returned. An icon larger than the shrunken frame gives
	 * negative offsets and is clipped.
	 */
	public static Bitmap overlayPlayIcon(Bitmap bmp1, Bitmap bmp2) {
		if (bmp1 != null) {
			float scale = 0.6f;
			int lw = (int) (bmp1.getWidth() * scale);
			int lh = (int) (bmp1.getHeight() * scale);
			Bitmap bmOverlay = Bitmap.createScaledBitmap(bmp1, lw, lh, true);
			int left = (lw - bmp2.getWidth()) / 2;
			int top = (lh - bmp2.getHeight()) / 2;
			Canvas canvas = new Canvas(bmOverlay);
			Paint p = new Paint();
			p.setAlpha(185);
			Matrix matrix = new Matrix();
			// The same factors used for the scaled copy make the redrawn `bmp1` exactly fill the
			// overlay.
			matrix.setScale((float) lw / bmp1.getWidth(), (float) lh / bmp1.getHeight());
			canvas.drawBitmap(bmp1, matrix, null);
			canvas.drawBitmap(bmp2, left, top, p);
			return bmOverlay;
		} else {
			return bmp2;
		}
	}

	/**
	 * `doInBackground` runs off the UI thread. The other callbacks run on the UI thread and write
	 * to the outer view's `touchImageView` and `progressBar`.
	 */
	public class UrlLoadTask extends AsyncTask<String, Integer, LoadResult> {
		@Override
		protected LoadResult doInBackground(String... urls) {
			// Only the first url is used; any others are ignored.
			String url = urls[0];
			// The result is prepared with a null bitmap, so any exception below still returns the
			// url, and `onPostExecute` takes its fallback path.
			LoadResult retObj = new LoadResult(null, url);

			try {
				URL urlObj = new URL(url);
				URLConnection conn = urlObj.openConnection();
				conn.connect();

				InputStream in = conn.getInputStream();

				// This returns -1 when the server sends no length. `ProgressInputStream` then
				// reports 0 percent throughout.
				int length = conn.getContentLength();

				ProgressInputStream pin = new ProgressInputStream(in, 8192, length);
				pin.setProgressListener(new ProgressInputStream.ProgressListener() {

					@Override
					public void onProgress(float progress, long bytesRead, long totalBytes) {
						// Converts the 0–1 fraction to the bar's 0–100 range. For example, 4096 of
						// 16384 bytes gives 0.25, which becomes 25.
						publishProgress((int) (progress * 100));

					}
				});

				// A null result here, for a stream that is not an image, also leads to the
				// fallback path.
				Bitmap bm = BitmapFactory.decodeStream(pin);
				pin.close();
				in.close();

				retObj = new LoadResult(bm, url);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return retObj;
		}

		/**
		 * Builds an `ACTION_VIEW` chooser for the file. On Android N and later a `FileProvider`
		 * content URI (authority = package name + ".provider") replaces the file URI, because file
		 * URIs cannot be handed to other apps there. The read-permission flag lets the chosen app
		 * open that URI. A url matches at most one of the two branches, since a MIME type has a
		 * single prefix.
		 */
		private void openWithExternalApp(final LoadResult result, final File mFile, final View view) {


			if (isVideoUrl(result.getUrl())) {
				// Build the intent
				Uri path = Uri.fromFile(mFile);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					path = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", mFile);
				}

				Intent mVideo = new Intent(Intent.ACTION_VIEW, path);

				mVideo.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				mVideo.setDataAndType(path, "video/*");


				Intent mFinalIntent = Intent.createChooser(mVideo, "Show video");
				context.startActivity(mFinalIntent);
			}

			if (isAudioUrl(result.getUrl())) {
				Uri path = Uri.fromFile(mFile);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					path = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", mFile);
				}
				Intent mAudio = new Intent(Intent.ACTION_VIEW, path);
				mAudio.setDataAndType(path, "audio/*");
				mAudio.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


				Intent mFinalIntent = Intent.createChooser(mAudio, "Play audio");
				context.startActivity(mFinalIntent);
			}
		}

		@Override
		protected void onPostExecute(final LoadResult result) {
			// A null bitmap means the download, the connection or the decoding failed.
			if (result.getBitmap() == null) {
				// `CENTER` shows the placeholder at its natural size, rather than through the
				// view's matrix.
				touchImageView.setScaleType(ImageView.ScaleType.CENTER);
				Bitmap sourceBitmap;
				// initialize image view with no-photo file
				sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.no_photo);
				// get image from external storage if possible
				if (result.getUrl() != null) {
					// Here the url is read as a path on local storage.
					File mFile = new File(result.getUrl());


					// get video thumb if url is video
					if (isVideoUrl(result.getUrl())) {
						Bitmap videoImageBitmap;
						// This can return null, in which case `overlayPlayIcon` returns only the
						// play icon.
						videoImageBitmap = ThumbnailUtils.createVideoThumbnail(mFile.getAbsolutePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
						sourceBitmap = overlayPlayIcon(videoImageBitmap, BitmapFactory.decodeResource(getResources(), R.drawable.play_48));
					}

					// get recorded audio image placeholder if url is audio
					if (isAudioUrl(result.getUrl())) {
						sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.play128);
					}

					// open video/audio in external app for playing
					if (sourceBitmap != null) {
						touchImageView.setImageBitmap(sourceBitmap);
						touchImageView.setClickable(true);
						// For a path that is neither audio nor video, the listener still attaches,
						// but `openWithExternalApp` starts nothing.
						touchImageView.setOnClickListener(view -> openWithExternalApp(result, mFile, view));


					}

				}
			} else {
				// `MATRIX` hands positioning of the downloaded image to the view's own matrix.
				touchImageView.setScaleType(ImageView.ScaleType.MATRIX);
				touchImageView.setImageBitmap(result.getBitmap());
			}

			// This runs for every outcome, so the bar never stays on screen after the task
			// finishes.
			touchImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);


		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// `values[0]` is the 0–100 percentage published from `doInBackground`.
			progressBar.setProgress(values[0]);
		}
	}

	protected TouchImageView touchImageView;
	protected ProgressBar progressBar;

	/**
	 * The image view starts hidden. The progress bar is added second, so it lies above the image.
	 * It is determinate, with a maximum of 100 to match the published percentages, and is centred
	 * vertically with 30px side margins.
	 */
	protected void initViews() {
		touchImageView = new TouchImageView(context);
		RelativeLayout.LayoutParams touchImageLayout = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		touchImageView.setLayoutParams(touchImageLayout);
		addView(touchImageView);
		touchImageView.setVisibility(View.GONE);

		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		RelativeLayout.LayoutParams progressBarLayout = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		progressBarLayout.addRule(RelativeLayout.CENTER_VERTICAL);
		progressBarLayout.setMargins(30, 0, 30, 0);
		progressBar.setLayoutParams(progressBarLayout);
		progressBar.setIndeterminate(false);
		progressBar.setMax(100);

		addView(progressBar);
	}

	/**
	 * Get the TouchImageView for calling methods on it
	 */
	public TouchImageView getImageView() {
		return touchImageView;
	}

	/**
	 * Asynchronously loads image from given url.
	 *
	 * @param url full url of image
	 */
	public void setUrl(String url) {
		// A new task is made on every call, because an `AsyncTask` instance can execute only once.
		final UrlLoadTask loadTask = new UrlLoadTask();
		loadTask.execute(url);
	}
}
