/*
 * Downloads an image from a URL string on a background thread and shows it in an ImageView. If the
 * download fails or the task is cancelled, it shows a bundled drawable instead. The view is held
 * only through a weak reference, so the task does not keep it alive. If the view has been
 * collected when the result arrives, nothing is drawn.
 */
package movi.componentes.objetos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import componentes.R;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
    private final WeakReference<ImageView> imageViewReference;

    public ImageDownloaderTask(ImageView imageView) {
        imageViewReference = new WeakReference<>(imageView);
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // Only the first argument is read, so callers must pass at least one URL to execute().
        return downloadBitmap(params[0]);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A cancelled task shows the fallback drawable, not a bitmap that finished downloading
        // after cancellation.
        if (isCancelled())
            bitmap = null;

        if (imageViewReference != null) {
            ImageView imageView = imageViewReference.get();
            if (imageView != null){
                if(bitmap != null)
                    imageView.setImageBitmap(bitmap);
                else
                    imageView.setImageDrawable(imageView.getContext().getResources().getDrawable(R.drawable.logo_vw));
            }
        }
    }

    private Bitmap downloadBitmap(String url) {
        HttpURLConnection urlConnection = null;
        try {
            URL uri = new URL(url);
            urlConnection = (HttpURLConnection) uri.openConnection();
            // Any status other than 200 falls through to the null return, which leads to the
            // fallback image.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = urlConnection.getInputStream();
                if (in != null) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    return bitmap;
                }
            }
        } catch (Exception e) {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }
}
