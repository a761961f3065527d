/*
 * Renders an embedded rich-text block as an inflated media player view. Tapping anywhere on the
 * view toggles play and pause on the injected MediaPlayer. The audio asset is either the block
 * data itself or is looked up in the asset map by the target's sys id. Its URL is prefixed with
 * the https scheme. The player is reset, given the source and prepared asynchronously, and the
 * click listener is attached only once preparation completes.
 */
package app.richtext

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import com.contentful.java.cda.CDAAsset
import com.contentful.java.cda.rich.CDARichEmbeddedBlock
import com.contentful.java.cda.rich.CDARichNode
import org.pridara.duchinese.R
import render.RenderContext
import renderer.NodeRenderer

class AudioEmbedRenderer(
    private val applicationContext: Context?,
    private val mediaPlayer: MediaPlayer,
    private val assets: Map<String, CDAAsset>,
) : NodeRenderer<RenderContext, View> {
    override fun render(
        context: RenderContext,
        node: CDARichNode,
    ): View? {
        val c = applicationContext ?: return null
        val audio = node as? CDARichEmbeddedBlock ?: return null

        val data = audio.data
        val uri = buildUri(data) ?: return null

        // Inflate audio view layout
        val response = context.inflater().inflate(R.layout.media_player, null, false)

        // Every render reuses this one player, so reset returns it to idle and drops any earlier
        // block's source before a new source can be set.
        mediaPlayer.reset()
        mediaPlayer.setDataSource(c, uri)
        mediaPlayer.setOnPreparedListener { p ->

            // Set up click listener for play/pause on the whole view
            response.setOnClickListener {
                if (mediaPlayer.isPlaying) {
                    mediaPlayer.pause()
                } else {
                    mediaPlayer.start()
                }
            }
        }
        mediaPlayer.prepareAsync()

        return response
    }

    private fun buildUri(data: Any?): Uri? {
        val asset = findAsset(data) ?: return null
        val url = asset.url()
        val https = "https:$url"
        return Uri.parse(https)
    }

    private fun findAsset(data: Any?): CDAAsset? =
        when {
            data is CDAAsset -> {
                data
            }

            // Expects {"target": {"sys": {"id": ...}}}. A missing level, a wrong type or an id
            // absent from assets yields null, and the block then renders nothing.
            data is Map<*, *> && data.containsKey("target") -> {
                val target = data["target"] as? Map<*, *> ?: return null
                val sys = target["sys"] as? Map<*, *> ?: return null
                val assetId = sys["id"] as? String ?: return null
                assets[assetId]
            }

            else -> {
                null
            }
        }
}
