/*
 * Shows a flat list that mixes section headings with guide entries, choosing the row type by
 * whether an item is a StringHolder. Each guide entry reads its image's pixel size from the
 * asset's file details and works out a target size from the row's image view. It then requests a
 * PNG of that size through ApiClient's shared ImageLoader. If the view has not been measured yet,
 * the request waits for a one-shot layout listener. Two weak maps keyed by ImageView hold the
 * request in flight and the listener still waiting, so that rebinding a recycled row cancels the
 * old work before starting new work. A tap reports the entry's article id, or its guide id when
 * there is no article id, to the OnArticleClickListener.
 */
package app.richtext

import org.pridara.duchinese.R
import com.google.gson.internal.LinkedTreeMap
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageLoader
import com.contentful.java.cda.image.ImageOption
import app.content2.GuideSectionItem
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import app.net.ApiClient

class GuideAdapter (private val items: List<DataSource<Any>>, private val listener: OnArticleClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holds the image request in flight for each view. Keys are weak, so views that are dropped do
     * not stay in the map. An entry is cancelled and replaced before every new request for the
     * same view.
     */
    private val pendingImages = WeakHashMap<ImageView, ImageLoader.ImageContainer>()
    /**
     * Holds the layout listener still waiting for each unmeasured view, so a rebind can detach it
     * before it loads the previous item's image.
     */
    private val pendingLayouts = WeakHashMap<ImageView, View.OnLayoutChangeListener>()

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Returns the enum ordinal. onCreateViewHolder turns it back into an ItemType through
     * values(), so both places depend on the same enum order.
     */
    override fun getItemViewType(position: Int): Int {
        if (items[position] is StringHolder) {
            return ItemType.SECTION.ordinal
        }
        return ItemType.GUIDE_ITEM.ordinal
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Uses the same test as getItemViewType, so each cast matches the holder type that was
        // created for that position.
        if (items[position] is StringHolder) {
            bindSectionItem(holder as SectionViewHolder, position)
        } else {
            bindGuideItem(holder as GuideItemViewHolder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (ItemType.values()[viewType]) {
            ItemType.SECTION -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.listitem_section, parent, false)
                SectionViewHolder(view)
            }
            ItemType.GUIDE_ITEM -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.listitem_guide, parent, false)
                GuideItemViewHolder(view)
            }
        }
    }

    /**
     * Keeps only a weak reference, so a pending request does not keep the view alive. A response
     * that arrives after the view is gone is ignored. A null bitmap shows the centred book
     * drawable. Volley's ImageLoader delivers a null bitmap immediately while a request is still
     * loading.
     */
    class ImageLoadListener(private val weakImageView: WeakReference<ImageView>): ImageLoader.ImageListener {
        override fun onResponse(response: ImageLoader.ImageContainer, isImmediate: Boolean) {
            val imageView = weakImageView.get() ?: return
            if (response.bitmap == null) {
                imageView.scaleType = ImageView.ScaleType.CENTER
                imageView.setImageResource(R.drawable.book)
            } else {
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                imageView.setImageBitmap(response.bitmap)
            }
        }

        override fun onErrorResponse(error: VolleyError) {
            // Error response, too bad
        }
    }

    /**
     * Deferred form of the sizing in bindGuideItem. It holds everything needed to build the URL
     * once the view has real dimensions.
     */
    class ImageLayoutListener(
        val imageWidth : Double,
        val imageHeight : Double,
        val density : Float,
        val sectionItem : GuideSectionItem,
        val adapter: GuideAdapter,
        val context : Context,
        val reference : WeakReference<ImageView>)
        : View.OnLayoutChangeListener {

        override fun onLayoutChange(v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int) {
            // Detaches itself first, so later layout passes do not send repeated requests for the
            // same row.
            v.removeOnLayoutChangeListener(this)
            val width = v.width
            val height = v.height
            var targetWidth : Double
            var targetHeight : Double
            // Landscape images are bounded by width, while square and portrait images are bounded
            // by height. For example, an 800x400 image in a 300-wide view at density 2 gives a
            // target width of 600, a ratio of 0.75 and a target height of 300.
            if (imageWidth > imageHeight) {
                //Width is bounding
                targetWidth = (width * density).toDouble()
                val ratio = targetWidth / imageWidth
                targetHeight = imageHeight * ratio
            } else {
                // Height is bounding
                targetHeight = (height * density).toDouble()
                val ratio = targetHeight / imageHeight
                targetWidth = imageWidth * ratio
            }

            // Requests a PNG over https, scaled to the target size. toInt truncates any fractional
            // pixels.
            val url = sectionItem.image.urlForImageWith(
                    ImageOption.https(),
                    ImageOption.formatOf(ImageOption.Format.png),
                    ImageOption.widthOf(targetWidth.toInt()),
                    ImageOption.heightOf(targetHeight.toInt()),
                    ImageOption.fitOf(ImageOption.Resize.scale)
            )
            adapter.loadImageInto(context, url, reference)
        }
    }

    /**
     * Returns without doing anything if the view has been collected. Otherwise it cancels that
     * view's earlier request and stores the new container, so a later rebind can cancel it too.
     */
    private fun loadImageInto(context: Context, imageUrl: String, reference: WeakReference<ImageView>) {
        val imageView = reference.get() ?: return
        pendingImages.remove(imageView)?.cancelRequest()
        pendingImages[imageView] = ApiClient.getInstance(context).imageLoader.get(imageUrl, ImageLoadListener(reference))
    }

    private fun bindGuideItem(holder: GuideItemViewHolder, position: Int) {
        // Assumes that every item which is not a StringHolder carries a GuideSectionItem.
        val sectionItem = items[position].data as GuideSectionItem
        holder.titleView.text = sectionItem.title
        holder.subtitleView.text = sectionItem.description

        val context: Context = holder.imageView.context
        // Resets a recycled holder: it cancels the old request, detaches the waiting listener, and
        // clears the image and click handler. This stops the previous item's callbacks from
        // writing into this row.
        pendingImages.remove(holder.imageView)?.cancelRequest()
        pendingLayouts.remove(holder.imageView)?.let { holder.imageView.removeOnLayoutChangeListener(it) }
        holder.imageView.setImageDrawable(null)
        holder.clickTarget.setOnClickListener(null)
        // Gson places JSON numbers in untyped maps as Double, which is why the sizes are cast to
        // Double. If either size is missing, the row gets no image request and no click handler.
        val sectionDetails: LinkedTreeMap<String, Any>? = sectionItem.image.fileField("details")
        val imageDetails = sectionDetails?.get("image") as? LinkedTreeMap<*, *>
        val width = imageDetails?.get("width") as? Double
        val height = imageDetails?.get("height") as? Double
        if (width != null && height != null) {
            val density = context.resources.displayMetrics.density
            val reference = WeakReference(holder.imageView)
            val view = holder.imageView
            // The current width and height are valid only when the view has been laid out and no
            // new layout is pending. Otherwise the sizing waits for the next layout.
            if (view.isLaidOut && !view.isLayoutRequested) {
                val viewWidth = view.width
                val viewHeight = view.height
                var targetWidth : Double
                var targetHeight : Double
                // Uses the same bounding rule and arithmetic as
                // ImageLayoutListener.onLayoutChange.
                if (width > height) {
                    //Width is bounding
                    targetWidth = (viewWidth * density).toDouble()
                    val ratio = targetWidth / width
                    targetHeight = height * ratio
                } else {
                    // Height is bounding
                    targetHeight = (viewHeight * density).toDouble()
                    val ratio = targetHeight / height
                    targetWidth = width * ratio
                }
                val url = sectionItem.image.urlForImageWith(
                        ImageOption.https(),
                        ImageOption.formatOf(ImageOption.Format.png),
                        ImageOption.widthOf(targetWidth.toInt()),
                        ImageOption.heightOf(targetHeight.toInt()),
                        ImageOption.fitOf(ImageOption.Resize.scale)
                )
                loadImageInto(context, url, reference)
            } else {
                val layoutListener = ImageLayoutListener(width, height, density, sectionItem, this, context, reference)
                // Records the listener so that a rebind before layout can remove it.
                pendingLayouts[view] = layoutListener
                view.addOnLayoutChangeListener(layoutListener)
            }
            holder.clickTarget.setOnClickListener {
                listener.onArticleClick(sectionItem.articleId ?: sectionItem.guideId)
            }
        }
    }

    private fun bindSectionItem(holder: SectionViewHolder, position: Int) {
        // Heading rows carry their text directly as the item's data.
        holder.titleView.text = items[position].data as String
    }

    interface OnArticleClickListener {
        fun onArticleClick(articleId: String)
    }
}
