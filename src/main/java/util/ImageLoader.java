package util;

import android.widget.ImageView;

import app.net.ApiClient;

/**
 * Shows an image from the network in an ImageView, through the app's shared image loader.
 */
public class ImageLoader {

    /** Does nothing for a null URL; the view keeps what it shows until the image arrives. */
    public static void load(ImageView view, String url) {
        if (url == null) {
            return;
        }
        ApiClient.getInstance(view.getContext()).getImageLoader().get(url,
                com.android.volley.toolbox.ImageLoader.getImageListener(view, 0, 0));
    }
}
