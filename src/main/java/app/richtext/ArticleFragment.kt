/*
 * Shows one rich-text article. newInstance packs the article as JSON, plus an optional source,
 * into the arguments, and onCreate reads them back; for the article, saved state takes precedence.
 * onCreateView binds the title, header icon, banner image and body. The body's raw nodes are
 * converted to rich nodes by reflection and passed through a ViewProcessor, whose renderers are
 * picked by node-type and asset-MIME-type predicates. Images load through the shared Volley image
 * loader into weakly held views, and a MediaPlayer shared with the audio renderer is stopped on
 * pause.
 */
package app.richtext

import android.content.Context
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.content2.Analytics
import app.content2.Article
import app.content2.Source
import app.content2.embeddedAssetId
import app.net.ApiClient
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageLoader
import com.contentful.java.cda.CDAAsset
import com.contentful.java.cda.image.ImageOption
import com.contentful.java.cda.rich.CDARichDocument
import com.contentful.java.cda.rich.CDARichEmbeddedBlock
import com.contentful.java.cda.rich.CDARichHyperLink
import com.contentful.java.cda.rich.CDARichNode
import com.contentful.java.cda.rich.CDARichParagraph
import com.contentful.java.cda.rich.CDARichText
import com.contentful.java.cda.rich.RichTextFactory
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken
import androidx.core.os.BundleCompat
import org.pridara.duchinese.R
import render.RenderContext
import render.ViewProcessor
import java.lang.ref.WeakReference
import java.lang.reflect.Method

class ArticleFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance(article: Article, source: Source?): ArticleFragment {
            val json = Gson().toJson(article)
            return ArticleFragment().apply {
                arguments = Bundle().apply {
                    putString("article", json)
                    source?.let { putParcelable("source", it) }
                }
            }
        }

        /**
         * Selection predicate paired with TextRenderer in renderContent; true only for CDARichText
         * nodes.
         */
        private fun isTextNode(context: RenderContext, input: CDARichNode): Boolean {
            return input is CDARichText
        }

        /**
         * Selection predicate paired with ListRenderer; true only for CDARichParagraph nodes.
         */
        private fun isParagraphNode(context: RenderContext, input: CDARichNode): Boolean {
            return input is CDARichParagraph
        }

        /**
         * Selection predicate paired with the hyperlink RichTextRenderer; true only for
         * CDARichHyperLink nodes.
         */
        private fun isHyperLinkNode(context: RenderContext, input: CDARichNode): Boolean {
            return input is CDARichHyperLink
        }

        /**
         * Declared as an extension on the fragment so the predicate can read article.assets; false
         * for non-embedded blocks, blocks without an asset id, ids absent from the asset map, or
         * any MIME type other than audio/mpeg.
         */
        private fun ArticleFragment.isAudioEmbed(context: RenderContext, input: CDARichNode): Boolean {
            if (input !is CDARichEmbeddedBlock) {
                return false
            }
            val id = input.embeddedAssetId()?: return false
            return article.assets[id]?.mimeType() == "audio/mpeg"
        }

        /**
         * A null MIME type, from a missing asset, is not in the array, so only the four listed
         * image types return true.
         */
        private fun ArticleFragment.isImageEmbed(context: RenderContext, input: CDARichNode): Boolean {
            if (input !is CDARichEmbeddedBlock) {
                return false
            }
            val id = input.embeddedAssetId()?: return false
            val mimeType = article.assets[id]?.mimeType()
            return arrayOf("image/png", "image/jpeg", "image/svg+xml", "image/gif").contains(mimeType)
        }

        /**
         * Same lookup as the audio check, matching only video/mp4.
         */
        private fun ArticleFragment.isVideoEmbed(context: RenderContext, input: CDARichNode): Boolean {
            if (input !is CDARichEmbeddedBlock) {
                return false
            }
            val id = input.embeddedAssetId()?: return false
            return article.assets[id]?.mimeType() == "video/mp4"
        }
    }

    /**
     * Set in onCreate from arguments or saved state; onCreateView, onResume and
     * onSaveInstanceState read it, so it must be set before they run or lateinit access throws.
     */
    private lateinit var article: Article

    private var source: Source? = null

    private var headerImage: ImageView? = null

    private var bannerImage: ImageView? = null

    private var titleView: TextView? = null

    private var containerLayout: FrameLayout? = null

    /**
     * Created in renderContent and handed to AudioEmbedRenderer, so playback and the stop in
     * onPause act on the same instance.
     */
    private var player: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            val json = it.getString("article")
            // The anonymous TypeToken gives Gson the full Article type to deserialize into.
            this.article = Gson().fromJson(json, object : TypeToken<Article>() {}.type)
            this.source = BundleCompat.getParcelable(it, "source", Source::class.java)
        }

        // When saved state exists, its article JSON replaces the one just parsed from arguments;
        // source is read from arguments in both paths.
        savedInstanceState?.let {
            // Restore the article from the saved state.
            this.article = Gson().fromJson(it.getString("article"),
                    object : TypeToken<Article>() {}.type)
            this.source = arguments?.let { args -> BundleCompat.getParcelable(args, "source", Source::class.java) }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.run {
            putString("article", Gson().toJson(article))
            source?.let { putParcelable("source", it) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to this fragment logs another view.
        Analytics.logGuideViewArticle(source, article.slug)
    }

    override fun onPause() {
        super.onPause()
        // Stops only playback in progress; the player itself is kept.
        player?.run {
            if (this.isPlaying) {
                this.stop()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_article_rich_text, container, false)

        headerImage = view.findViewById(R.id.header_image)
        containerLayout = view.findViewById(R.id.container_layout)
        titleView = view.findViewById(R.id.title)
        bannerImage = view.findViewById(R.id.banner_image_id)

        // Make decisions about how to set up those views. Depends on whether we have an image.
        val hasImage = article.image != null
        // With a banner image the title is start-aligned with left gravity; without one it is
        // centered horizontally.
        val textAlignment = if (hasImage) View.TEXT_ALIGNMENT_TEXT_START else View.TEXT_ALIGNMENT_CENTER
        val gravity = if (hasImage) Gravity.LEFT else Gravity.CENTER_HORIZONTAL

        article.title?.let { bindTitle(it, textAlignment, gravity) }
        bindHeaderImage(article.icon)
        bindBannerImage(article.image)
        // Only a List under the body's content key is rendered; any other value becomes null and
        // renderContent does nothing.
        renderContent(article.body["content"] as? List<*>)

        // Repeats the focus setup from bindTitle because bindTitle runs only when the article has
        // a title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            titleView?.focusable = View.FOCUSABLE
            titleView?.isFocusableInTouchMode = true
        }

        titleView?.requestFocus()

        configureUpgradeBanners(view)

        return view
    }

    /**
     * Builds the view tree for the body: registers one renderer per predicate, converts each raw
     * node, wraps the results in a CDARichDocument and adds the processed view to containerLayout.
     */
    private fun renderContent(content: List<*>?) {
        content?.let {
            val currentActivity = activity
            val renderContext = RenderContext(currentActivity)

            val processor = ViewProcessor.creatingNativeViews()

            val textRenderer = TextRenderer(currentActivity, article.linkedEntries)
            processor.addRenderer({ nodeContext, node -> isTextNode(nodeContext, node) }, textRenderer)

            val listRenderer = ListRenderer(processor)
            processor.addRenderer({ nodeContext, node -> isParagraphNode(nodeContext, node) }, listRenderer)

            val hyperLinkRenderer = RichTextRenderer(currentActivity, processor, article.linkedEntries)
            processor.addRenderer({ nodeContext, node -> isHyperLinkNode(nodeContext, node) }, hyperLinkRenderer)

            val imageRenderer = ImageEmbedRenderer(currentActivity, article.assets)
            processor.addRenderer({ nodeContext, node -> isImageEmbed(nodeContext, node) }, imageRenderer)

            val videoRenderer = VideoEmbedRenderer(currentActivity, article.assets)
            processor.addRenderer({ nodeContext, node -> isVideoEmbed(nodeContext, node) }, videoRenderer)

            // A new player is created on every render after the previous one is released; it is
            // only stopped in onPause, and only while playing.
            player?.release()
            player = MediaPlayer()
            val audioRenderer = AudioEmbedRenderer(context, player!!, article.assets)
            processor.addRenderer({ nodeContext, node -> isAudioEmbed(nodeContext, node) }, audioRenderer)

            // Build a document from the raw content nodes.
            val parent = CDARichDocument()

            // resolveRichNode is not public, so it is looked up by reflection and made accessible;
            // it takes a single raw Map node.
            val method: Method = RichTextFactory::class.java.getDeclaredMethod("resolveRichNode", Map::class.java)
            method.isAccessible = true

            content.forEach {
                (method.invoke(RichTextFactory::class.java, it) as CDARichNode?)?.let {
                    parent.content.add(it)
                }
            }

            // The result is cast to View; containerLayout was found in onCreateView before this
            // call, so the view is appended to the inflated layout.
            val view = processor.process(renderContext, parent) as View
            this.containerLayout?.addView(view)
        }
    }

    private fun bindTitle(title: String, textAlignment: Int, gravity: Int) {
        titleView?.text = title
        titleView?.textAlignment = textAlignment
        titleView?.gravity = gravity

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            titleView?.focusable = View.FOCUSABLE
            titleView?.isFocusableInTouchMode = true
        }

        titleView?.requestFocus()
    }

    private fun bindHeaderImage(icon: CDAAsset?) {

        // Without an attached context nothing is bound and the header keeps its inflated
        // visibility.
        val context = this.context ?: return

        icon?.let { icon ->

            headerImage?.visibility = View.VISIBLE

            // Pixel dimensions come from the asset file's details.image map, where Gson numbers
            // are Doubles; if either is missing or not a Double the method returns, leaving the
            // header visible but empty.
            val details = icon.fileField<LinkedTreeMap<*, *>>("details")
            val image = details?.get("image")
            val width = (image as? LinkedTreeMap<*, *>)?.get("width") as? Double?:return
            val height = (image as? LinkedTreeMap<*, *>)?.get("height") as? Double?:return
            val density = context.resources.displayMetrics.density

            val imageView = headerImage ?: return
            // Only a laid-out view with no pending layout has dependable width and height;
            // otherwise sizing is deferred to ImageLayoutListener on the next layout change.
            if (imageView.isLaidOut && !imageView.isLayoutRequested) {

                // Use displayed size.
                val displayedWidth  = headerImage?.width
                val displayedHeight = headerImage?.height

                val scaledWidth  = (density * displayedWidth!!).toDouble()
                val scaledHeight = (density * displayedHeight!!).toDouble()

                val finalWidth: Double
                val finalHeight: Double

                // Example: an 800x400 image in a view 300 wide at density 2 gives finalWidth 600
                // and finalHeight 400*(600/800)=300; a square image takes the height branch.
                if (width > height) {
                    // Original image is wider than high.
                    finalWidth = scaledWidth
                    finalHeight = height * (finalWidth / width)
                } else {
                    // Original image is higher than wide.
                    finalHeight = scaledHeight
                    finalWidth = width * (finalHeight / height)
                }

                // Requests a PNG at the computed size with scale fit over https, so the server
                // returns an image matching the view rather than the original.
                val url = icon.urlForImageWith(
                        ImageOption.https(),
                        ImageOption.formatOf(ImageOption.Format.png),
                        ImageOption.widthOf(finalWidth.toInt()),
                        ImageOption.heightOf(finalHeight.toInt()),
                        ImageOption.fitOf(ImageOption.Resize.scale))

                headerImage?.let {

                    val imageHolder = WeakReference<ImageView>(it)

                    loadImage(context, url,imageHolder, ImageView.ScaleType.FIT_CENTER)
                }

            } else {
                // Wait for the setup of the view to obtain displayed size.
                imageView.addOnLayoutChangeListener(ImageLayoutListener(width, height, density, icon, this, context))
            }
        }?:run {
            // With no icon the header is removed from layout entirely.
            headerImage?.visibility = View.GONE
        }
    }

    private fun bindBannerImage(image: CDAAsset?) {

        val context = this.context ?: return

        image?.let { image ->

            bannerImage?.visibility = View.VISIBLE

            // The banner uses the original-size URL, only forcing https; FIT_XY then stretches the
            // bitmap to the view bounds.
            image.urlForImageWith(ImageOption.https()).let { url ->

                bannerImage?.let { bannerView ->

                    val imageHolder = WeakReference<ImageView>(bannerView)

                    // Clips drawing to the view's outline, so the bitmap follows the background's
                    // shape.
                    bannerView.clipToOutline = true

                    loadImage(context, url,imageHolder, ImageView.ScaleType.FIT_XY)
                }
            }
        }?:run {
            bannerImage?.visibility = View.GONE
        }
    }

    private fun loadImage(context: Context, url: String, weakImageView: WeakReference<ImageView>, scaleType: ImageView.ScaleType) {

        // All images go through the app-wide ApiClient image loader, which handles the request and
        // its caching.
        ApiClient.getInstance(context).imageLoader.get(url, ImageLoadListener(weakImageView, scaleType))
    }

    private fun configureUpgradeBanners(view: View) {

        // An absent minimum build counts as 0, so the banners stay as inflated; above the
        // threshold only the deemphasise banner is made visible, while the subscriber banner only
        // has force dark disabled.
        val minimumAndroidBuild = article.minimumBuildAndroid ?: 0
        if (minimumAndroidBuild > 3852) {
            val upgradeDeemphasiseBanner = view.findViewById<View>(R.id.upgrade_deemphasise_banner)
            val upgradeSubscriberBanner = view.findViewById<View>(R.id.upgrade_subscriber_banner)

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // Disable force dark on the banners.
                upgradeDeemphasiseBanner?.isForceDarkAllowed = false
                upgradeSubscriberBanner?.isForceDarkAllowed = false
            }
            upgradeDeemphasiseBanner?.visibility = View.VISIBLE
        }
    }

    /**
     * Holds the target view weakly so a pending load does not keep a destroyed view alive; if the
     * view is already gone the response is dropped.
     */
    private class ImageLoadListener(
        private val weakImageView: WeakReference<ImageView>,
        private val scaleType: ImageView.ScaleType
    ) : ImageLoader.ImageListener {

        override fun onResponse(response: ImageLoader.ImageContainer, isImmediate: Boolean) {

            weakImageView.get()?.let {

                // Volley's ImageLoader can call onResponse immediately with a null bitmap for an
                // uncached image, so this icon also shows as a placeholder until the real bitmap
                // arrives.
                if (response.bitmap == null) {

                    it.scaleType = ImageView.ScaleType.CENTER
                    it.setImageResource(R.drawable.ic_broken_image_24dp)

                } else {

                    it.scaleType = scaleType
                    it.setImageBitmap(response.bitmap)
                }
            }
        }

        override fun onErrorResponse(error: VolleyError) {

            // Load errors are ignored.
        }
    }

    /**
     * Carries the asset's pixel size, the density and the fragment, so the same sized URL as
     * bindHeaderImage can be built once the view has real dimensions.
     */
    private class ImageLayoutListener(
        private val imageWidth: Double,
        private val imageHeight: Double,
        private val density: Float,
        private val asset: CDAAsset,
        private val fragment: ArticleFragment,
        private val context: Context

    ) : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {

            v?.apply {
                // Removing itself first means the image is requested on the first layout change
                // only.
                v.removeOnLayoutChangeListener(this@ImageLayoutListener)

                // Resize image to the displayed size.
                val displayedWidth = v.width
                val displayedHeight = v.height

                val scaledWidth = (density * displayedWidth).toDouble()
                val scaledHeight = (density * displayedHeight).toDouble()

                val finalWidth: Double
                val finalHeight: Double

                // Same aspect-ratio scaling as bindHeaderImage: the longer original side fills the
                // scaled view side and the other side keeps the ratio.
                if (imageWidth > imageHeight) {
                    // Original image is wider than high.
                    finalWidth = scaledWidth
                    finalHeight = imageHeight * (finalWidth / imageWidth)
                } else {
                    // Original image is higher than wide.
                    finalHeight = scaledHeight
                    finalWidth = imageWidth * (finalHeight / imageHeight)
                }

                val url = asset.urlForImageWith(
                        ImageOption.https(),
                        ImageOption.formatOf(ImageOption.Format.png),
                        ImageOption.widthOf(finalWidth.toInt()),
                        ImageOption.heightOf(finalHeight.toInt()),
                        ImageOption.fitOf(ImageOption.Resize.scale))

                // Loads into fragment.headerImage rather than v; if that field is null nothing is
                // loaded.
                fragment.headerImage?.let {

                    val imageHolder = WeakReference<ImageView>(it)

                    fragment.loadImage(context, url, imageHolder, ImageView.ScaleType.FIT_CENTER)
                }
            }
        }
    }

}
