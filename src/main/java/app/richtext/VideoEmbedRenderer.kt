package app.richtext

import android.content.Context
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.VideoView
import com.contentful.java.cda.CDAAsset
import com.contentful.java.cda.rich.CDARichEmbeddedBlock
import com.contentful.java.cda.rich.CDARichNode
import render.RenderContext
import renderer.NodeRenderer

/**
 * Renders an embedded asset block as a video. It returns null without a context, for any other
 * node type, or when no asset resolves.
 */
class VideoEmbedRenderer(
    private val applicationContext: Context?,
    private val assets: Map<String, CDAAsset>,
) : NodeRenderer<RenderContext, View> {
    override fun render(
        context: RenderContext,
        node: CDARichNode,
    ): View? {
        val c = applicationContext ?: return null
        val video = node as? CDARichEmbeddedBlock ?: return null

        // Extract data and build the video uri
        val data = video.data
        val uri = buildUri(data) ?: return null

        // Create a LinearLayout for the VideoView
        val response =
            LinearLayout(c).apply {
                layoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    )
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
            }

        // Create and configure the VideoView
        val videoView =
            VideoView(c).apply {
                // The view takes the full display width in pixels. On a 1080px screen that gives
                // 1080 × 607, since 1080 * 9 / 16 = 607.5 truncated by integer division.
                val screenWidth = c.resources.displayMetrics.widthPixels
                layoutParams =
                    LinearLayout.LayoutParams(
                        screenWidth, // Fixed width based on screen
                        screenWidth * 9 / 16, // 16:9 aspect ratio
                    )
            }

        // Add a MediaController for playback controls
        val mediaController = MediaController(c)
        videoView.setOnPreparedListener { mediaPlayer ->
            // Show the controls once the video is prepared
            mediaController.show(0)
            videoView.seekTo(1) // show first frame as thumbnail
        }
        mediaController.setAnchorView(videoView)
        videoView.setMediaController(mediaController)

        // Set the video URI and add to layout
        videoView.setVideoURI(uri)
        response.addView(videoView)

        return response
    }

    // Map asset data and create playable uri
    private fun buildUri(data: Any?): Uri? {
        val asset = findAsset(data) ?: return null
        val url = asset.url()
        val https = "https:$url"
        return Uri.parse(https)
    }

    // Find the matching asset for the embedded block
    private fun findAsset(data: Any?): CDAAsset? =
        when {
            data is CDAAsset -> {
                data
            }

            // The map form follows the link shape target.sys.id. A missing or mistyped level gives
            // null, as does an id that is not in assets.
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
