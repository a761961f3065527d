/*
 * Renders an embedded rich-text block as a callout view when its target id maps to a
 * GrammarArticleHeader. render inflates the view, colours its container by header type and sets
 * the title. It then starts an asynchronous Volley load for the header icon and returns without
 * waiting. ImageLoadListener holds the image view weakly. Once a bitmap arrives, it calls back
 * into updateImageHeight, which tints the icon and sets its height from the asset's stored size
 * and scale tag.
 */
package app.embed

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.Size
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.content2.GrammarArticleHeader
import app.net.ApiClient
import com.android.volley.VolleyError
import androidx.core.content.ContextCompat
import com.android.volley.toolbox.ImageLoader
import com.contentful.java.cda.CDAAsset
import com.contentful.java.cda.image.ImageOption
import com.contentful.java.cda.rich.CDARichEmbeddedBlock
import com.contentful.java.cda.rich.CDARichNode
import com.google.gson.internal.LinkedTreeMap
import java.lang.ref.WeakReference
import org.pridara.duchinese.R
import org.pridara.duchinese.util.GrammarHeaderType
import render.RenderContext
import renderer.NodeRenderer

class EmbeddedCalloutRenderer(applicationContext: Context?, private val embeddedEntries: Map<String, Any>) :
    NodeRenderer<RenderContext, View?> {
    /**
     * Nullable: render returns null without it, and updateImageHeight reads it again later.
     */
    private val context: Context? = applicationContext

    override fun render(ctx: RenderContext, node: CDARichNode): View? {
        // Returns null for a node that is not an embedded block, a missing context or id, or an
        // entry that is not a GrammarArticleHeader.
        val block = node as? CDARichEmbeddedBlock ?: return null
        val c = context ?: return null
        val targetId = block.targetId ?: return null
        val header = embeddedEntries[targetId] as? GrammarArticleHeader ?: return null

        val type = header.type
        val nestedView = ctx.inflater().inflate(2131558661, null, false)
        // The container background must be a GradientDrawable. Its fill comes from the colour
        // resource picked by colorForType.
        nestedView.findViewById<LinearLayout>(R.id.container).background
            .let{ d ->
                (d as GradientDrawable).setColor(ContextCompat.getColor(c, colorForType(type)))
            }

        val imageView = nestedView.findViewById<ImageView>(R.id.imageView)
        val asset = header.icon
        // Weak, so the pending request does not keep the view alive. If the view is collected
        // first, the response is dropped.
        val imageViewRef =
            WeakReference<ImageView?>(imageView)
        if (asset != null) {
            val url = asset.urlForImageWith(ImageOption.https(), ImageOption.formatOf(ImageOption.Format.png))!!
            // Runs only after a bitmap arrives, so tint and height are applied then, not during
            // render.
            loadImage(c, url, imageViewRef) {
                updateImageHeight(
                    this@EmbeddedCalloutRenderer,
                    type,
                    imageView,
                    asset
                )
            }
        }

        nestedView.findViewById<TextView>(R.id.textView).setText(header.title)

        return nestedView
    }

    /**
     * WARNING and SUCCESS each get their own colour resource, and every other type shares a third.
     * tintForType follows the same split for the icon tint.
     */
    private fun colorForType(type: GrammarHeaderType): Int {
        return when (type) {
            GrammarHeaderType.WARNING -> 2131099836
            GrammarHeaderType.SUCCESS -> 2131099834
            else -> 2131099832
        }
    }

    /**
     * scale3 is checked first, so tags {scale2, scale3} give 3.0. No tags, or only unrelated tags,
     * give 1.0.
     */
    private fun imageScale(asset: CDAAsset): Double {
        val tags = asset.metadata().getTags()
        if (tags.any { tag -> "scale3" == tag.id() }) {
            return 3.0
        } else if (tags.isEmpty()) {
            return 1.0
        } else if (tags.any { tag -> "scale2" == tag.id() }) {
            return 2.0
        }
        return 1.0
    }

    /**
     * Reads the width and height under file.details.image from the raw fields, defaulting each to
     * 0. It divides by scale and truncates: 300x150 at scale 3 gives 100x50.
     */
    private fun imageSize(asset: CDAAsset, scale: Double): Size {
        val file = asset.getField("file") as LinkedTreeMap<*, *>
        val details = file.get("details") as? LinkedTreeMap<*, *>
        val image = if (details != null) details.get("image") as? LinkedTreeMap<*, *> else null
        val width: Double = if (image != null) (image.get("width") as? Double) ?: 0.0 else 0.0
        val height: Double = if (image != null) (image.get("height") as? Double) ?: 0.0 else 0.0
        return Size((width / scale).toInt(), (height / scale).toInt())
    }

    private fun tintForType(type: GrammarHeaderType): Int {
        return when (type) {
            GrammarHeaderType.WARNING -> 2131099837
            GrammarHeaderType.SUCCESS -> 2131099835
            else -> 2131099833
        }
    }

    private fun loadImage(
        context: Context?,
        url: String?,
        imageViewRef: WeakReference<ImageView?>?,
        callback: Function0<Unit?>
    ) {
        ApiClient.getInstance(context).getImageLoader().get(url, ImageLoadListener(imageViewRef, callback))
    }

    class ImageLoadListener(
        private val imageViewRef: WeakReference<ImageView?>?,
        private val callback: Function0<Unit?>?
    ) : ImageLoader.ImageListener {

        override fun onErrorResponse(error: VolleyError) {
        }

        override fun onResponse(response: ImageLoader.ImageContainer, isImmediate: Boolean) {
            val imageView = imageViewRef!!.get() ?: return

            // Volley's ImageLoader can answer at once with no bitmap while the request is still
            // pending. That case shows a fixed drawable centred, and the callback waits for the
            // real bitmap.
            if (response.bitmap == null) {
                imageView.setScaleType(ImageView.ScaleType.CENTER)
                imageView.setImageResource(2131231317)
            } else {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER)
                imageView.setImageBitmap(response.bitmap)
                callback!!.invoke()
            }
        }
    }

    companion object {
        /**
         * Keeps the asset's aspect ratio at the view's current layout width. A width of 200 with a
         * 100x50 size gives ratio 2 and height 100.
         */
        private fun updateImageHeight(
            renderer: EmbeddedCalloutRenderer,
            type: GrammarHeaderType,
            imageView: ImageView,
            asset: CDAAsset
        ) {
            val tintRes = renderer.tintForType(type)
            val context = renderer.context!!
            imageView.setColorFilter(ContextCompat.getColor(context, tintRes))

            val scale = renderer.imageScale(asset)
            val size = renderer.imageSize(asset, scale)
            val ratio =
                imageView.layoutParams.width.toDouble() / size.getWidth()
            val height = ratio * size.getHeight()
            imageView.layoutParams.height = height.toInt()
        }
    }
}
