/*
 * Displays one guide: its title, its description, and a RecyclerView of section headings and
 * entries made by flattening the guide's sections. mGuide is a lateinit field, so it must be set
 * by newInstance or restored from saved state before onCreate reads it. The guide survives
 * recreation only as Gson JSON in the saved-state bundle. The host must implement HostListener.
 * Taps on entries arrive from GuideAdapter and are passed on to the host's openArticle.
 */
package app.richtext

import org.pridara.duchinese.R
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import app.content2.Analytics
import app.content2.Guide

class GuideFragment : Fragment(), GuideAdapter.OnArticleClickListener {
    private var adapter: GuideAdapter? = null
    private lateinit var mGuide: Guide
    private var layoutManager: LinearLayoutManager? = null
    private var recyclerView: RecyclerView? = null
    private var listener: HostListener? = null

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val mapper = Gson()
        // Saves the guide as JSON under "guide". onCreate reads it back from the same key.
        outState.putString("guide", mapper.toJson(mGuide))
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host that does not implement HostListener fails straight away with a
        // RuntimeException.
        if (context is HostListener) {
            listener = context
        } else {
            throw RuntimeException(
                context.toString() + " must implement OnFragmentInteractionListener"
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            val mapper = Gson()
            // The restored copy is the only source after recreation, because newInstance does not
            // put the guide into arguments.
            mGuide = mapper.fromJson(savedInstanceState.getString("guide"), Guide::class.java)
        }
        // Runs on every onCreate, including recreation from saved state.
        Analytics.logGuideOpen(mGuide.slug)
    }

    override fun onArticleClick(articleId: String) {
        listener?.openArticle(articleId)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_guide, container, false)
        val titleView = view.findViewById<TextView>(R.id.title)
        titleView.text = mGuide.title
        val descriptionView = view.findViewById<TextView>(R.id.subtitle)
        descriptionView.text = mGuide.description
        val context = view.context
        recyclerView = view.findViewById(R.id.recyclerView)
        val sources = mutableListOf<DataSource<Any>>()
        // Adds a heading only when the section title is non-empty, then adds the section's items
        // in order. For example, section A with 2 items followed by an untitled section with 1
        // item gives [A, item, item, item].
        for (section in mGuide.sections) {
            val sectionTitle = section.title
            if (!sectionTitle.isNullOrEmpty()) {
                sources.add(StringHolder(sectionTitle))
            }
            for (item in section.items) {
                sources.add(EntryHolder(item))
            }
        }
        layoutManager = LinearLayoutManager(context)
        adapter = GuideAdapter(sources, this)
        recyclerView?.layoutManager = layoutManager
        recyclerView?.adapter = adapter
        recyclerView?.addItemDecoration(SpacingItemDecoration())
        return view
    }

    interface HostListener {
        fun openArticle(articleId: String)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment [GuideFragment].
         */
        @JvmStatic fun newInstance(guide: Guide): GuideFragment {
            val fragment = GuideFragment()
            // Sets the field directly rather than through arguments, which is why
            // onSaveInstanceState must save the guide.
            fragment.mGuide = guide
            return fragment
        }
    }
}
