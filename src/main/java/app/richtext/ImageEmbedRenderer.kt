package app.richtext

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import app.net.ApiClient
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageLoader
import com.contentful.java.cda.CDAAsset
import com.contentful.java.cda.image.ImageOption
import com.contentful.java.cda.rich.CDARichEmbeddedBlock
import com.contentful.java.cda.rich.CDARichNode
import org.pridara.duchinese.R
import render.RenderContext
import renderer.NodeRenderer

/**
 * Renders an embedded image asset as a full-width ImageView loaded through Volley. It returns null
 * without a context, for any other node type, or when no asset resolves.
 */
class ImageEmbedRenderer(
    private val applicationContext: Context?,
    private val assets: Map<String, CDAAsset>,
) : NodeRenderer<RenderContext, View> {
    override fun render(
        context: RenderContext,
        node: CDARichNode,
    ): View? {
        val c = applicationContext ?: return null
        val image = node as? CDARichEmbeddedBlock ?: return null
        val asset = findAsset(image.data) ?: return null

        val imageView =
            ImageView(c).apply {
                layoutParams =
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    )
                adjustViewBounds = true
            }
        val url = asset.urlForImageWith(ImageOption.https())
        ApiClient.getInstance(c).imageLoader.get(
            url,
            object : ImageLoader.ImageListener {
                override fun onResponse(response: ImageLoader.ImageContainer, isImmediate: Boolean) {
                    // A null bitmap comes first on a cache miss: the placeholder shows until the
                    // image arrives.
                    if (response.bitmap == null) {
                        imageView.scaleType = ImageView.ScaleType.CENTER
                        imageView.setImageResource(R.drawable.ic_broken_image_24dp)
                    } else {
                        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                        imageView.setImageBitmap(response.bitmap)
                    }
                }

                override fun onErrorResponse(error: VolleyError) {}
            },
        )
        return imageView
    }

    // Same link shapes as the video and audio renderers: the asset itself or target.sys.id.
    private fun findAsset(data: Any?): CDAAsset? =
        when {
            data is CDAAsset -> data
            data is Map<*, *> && data.containsKey("target") -> {
                val target = data["target"] as? Map<*, *>
                val sys = target?.get("sys") as? Map<*, *>
                (sys?.get("id") as? String)?.let { assets[it] }
            }
            else -> null
        }
}
