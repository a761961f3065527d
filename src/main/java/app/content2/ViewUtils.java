/*
 * Helpers for views: screen height in dp, horizontal slide animations, image loading, and turning
 * [[...]] markers in a TextView into clickable links. Images come from MediaCache by id when
 * present; otherwise loadImageInto fetches them by URL through ApiClient's Volley ImageLoader.
 */
package app.content2;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import app.net.ApiClient;

import java.lang.ref.WeakReference;

import org.pridara.duchinese.R;

public class ViewUtils {

    public static float getScreenHeightDp(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Pixels divided by density give dp, so 1920 px at density 3.0 is 640 dp.
        return displayMetrics.heightPixels / displayMetrics.density;
    }

    public static TranslateAnimation createSlideAnimation(final View view, int duration, float fromX, float toX) {
        return createSlideAnimationWithListener(view, duration, fromX, toX, null);
    }

    public static TranslateAnimation createSlideAnimationWithListener(final View view, int duration, float fromX, float toX, final AnimationListener listener) {
        // Offsets are fractions of the view's own width, so fromX 0 to toX -1 slides it one full
        // width left; the vertical offsets stay at 0.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(duration);
        // fillAfter holds the end position only until onAnimationEnd below calls clearAnimation.
        animation.setFillAfter(true);

        AnimationListener animationListener = new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (listener != null) {
                    listener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing first drops the held translation and the view goes back to its layout
                // position, so any lasting position has to come from the caller's listener.
                view.clearAnimation();
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (listener != null) {
                    listener.onAnimationRepeat(animation);
                }
            }
        };
        animation.setAnimationListener(animationListener);

        return animation;
    }

    public static void loadImageInto(final ImageView imageView, final String url) {
        if (url == null) return;

        // The request keeps only a weak reference, so a pending load does not keep a discarded
        // ImageView alive; if the view is collected, the response does nothing.
        final WeakReference<ImageView> viewRef = new WeakReference<>(imageView);

        ApiClient.getInstance(imageView.getContext()).getImageLoader().get(url, new ImageLoader.ImageListener() {
            // On failure the view keeps whatever image it already had.
            @Override
            public void onErrorResponse(VolleyError response) {

            }

            @Override
            public void onResponse(ImageLoader.ImageContainer imageContainer, boolean immediate) {
                ImageView imageView = viewRef.get();
                // Volley can call onResponse immediately with a null bitmap while the image is
                // still loading; that call is skipped, and a later call with the bitmap sets it.
                if (imageView == null || imageContainer.getBitmap() == null) return;

                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageBitmap(imageContainer.getBitmap());
            }
        });
    }

    public static void loadImageFromCacheOrUrl(final ImageView imageView, String url, String id, Context context) {
        // The cache is keyed by the document id, not the url; on a miss, loadImageInto gets the
        // url and returns at once if it is null.
        Bitmap bitmap = MediaCache.getInstance(context).getDocumentBitmap(id);
        if (bitmap != null) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageBitmap(bitmap);
        } else {
            ViewUtils.loadImageInto(imageView, url);
        }
    }

    /**
     * Each listener, in order, takes the next [[...]] pair in the text. There must be at least as
     * many pairs as listeners; otherwise indexOf returns -1 and replace throws.
     */
    public static void linkifyText(final Context context, final TextView view, View.OnClickListener... listeners) {
        String text = view.getText().toString();
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);

        for (final View.OnClickListener listener : listeners) {
            int startIndex = spannableStringBuilder.toString().indexOf("[[");
            spannableStringBuilder.replace(startIndex, startIndex + 2, "");

            int endIndex = spannableStringBuilder.toString().indexOf("]]");
            // Both markers are gone before the span is set, so endIndex already points just past
            // the link text. For example, "Read [[terms]] now" becomes "Read terms now", with the
            // span covering 5 to 10.
            spannableStringBuilder.replace(endIndex, endIndex + 2, "");

            spannableStringBuilder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    widget.clearFocus();
                    listener.onClick(widget);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Links are drawn in the red color resource, without an underline.
                    ds.setUnderlineText(false);
                    ds.setColor(ContextCompat.getColor(context, R.color.red));
                }
            }, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        view.setText(spannableStringBuilder);
        // LinkMovementMethod makes the ClickableSpans respond to taps.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
