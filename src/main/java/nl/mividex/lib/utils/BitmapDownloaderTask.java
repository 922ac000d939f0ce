/*
 * An AsyncTask that fetches the first URL argument, decodes it into a Bitmap and sets it on an
 * ImageView held only weakly. A view that is gone by then is left alone and can be collected. A
 * class-wide stub, set through setImageStub, is shown before the download starts and stays on any
 * failure; HistoryTest relies on this when a 404 row keeps the smaller stub.
 */
package nl.mividex.lib.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * Downloads a picture and shows it in the ImageView it was made on. The stub picture is shown
 * until it arrives, and stays when the download fails.
 */
public class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {

	/**
	 * Static and shared by every task; while it is null no placeholder is set and the view keeps
	 * whatever it showed.
	 */
	private static Bitmap imageStub;
	private final WeakReference<ImageView> imageViewReference;

	public BitmapDownloaderTask(ImageView imageView) {
		imageViewReference = new WeakReference<ImageView>(imageView);
	}

	public static void setImageStub(Bitmap bitmap) {
		imageStub = bitmap;
	}

	@Override
	protected void onPreExecute() {
		ImageView imageView = imageViewReference.get();
		if (imageView != null && imageStub != null) {
			imageView.setImageBitmap(imageStub);
		}
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		try {
			InputStream in = new URL(params[0]).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Any error, including a bad URL, gives null, and so does a stream that is not an
			// image because decodeStream then returns null; in every such case onPostExecute
			// leaves the stub in place.
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		ImageView imageView = imageViewReference.get();
		if (bitmap != null && imageView != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
