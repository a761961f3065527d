/*
 * Turns a cursor of words into a sectioned list: buildGroups walks the cursor once and asks the
 * sorter for the sort order where each new group starts. It records each header's adapter position
 * alongside the cursor rows of its group. Every later lookup, such as getWordAt, getChildIndex and
 * the view types, maps an adapter position back through these tables to a cursor row, so the
 * tables must be rebuilt whenever the cursor or the order changes. In editing mode, a row click
 * toggles that word's id in a selection set, and a header click selects or deselects its whole
 * group. Each selection change is reported to the listener, and the affected rows are rebound.
 */
package org.pridara.duchinese.ui.fragments.wordList

import android.annotation.SuppressLint
import android.database.Cursor
import android.database.DataSetObserver
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.platform.ComposeView
import androidx.recyclerview.widget.RecyclerView
import app.compose.TransliteratedTextContainer
import app.reader.study.CursorWordMapper
import db.asJaWord
import app.resources.ReleaseFlags
import org.pridara.duchinese.R
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.ZhWord
import sorting.WordSorter
import app.dictionary.views.AppTheme

/**
 * Lists the words of a cursor, grouped under header rows according to the sort order.
 */
class WordListRecyclerViewAdapter(
    cursor: Cursor?,
    sortOrder: WordListFragment.SortOrder,
    listener: OnWordActionListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Shared by every lookup; getWordAt moves it to the row it reads, so its position does not
     * stay fixed between calls.
     */
    private var cursor: Cursor?
    // Only created when the adapter starts with a cursor
    private var cursorObserver: DataSetObserver? = null
    /**
     * Editing mode shows selection views on rows and select-all labels on headers; it is changed
     * only through setEditing, which also clears the selection.
     */
    private var editing: Boolean = false
    val isEditing: Boolean
        get() = editing
    private var showDebugInfo: Boolean = false

    private val listener: OnWordActionListener? = listener

    /**
     * One list per group, holding the cursor row indices of that group's words in cursor order,
     * indexed by header id.
     */
    private var groupPositions: ArrayList<ArrayList<Int>> = ArrayList()
    /**
     * Adapter position of each header in ascending order; findHeaderPosition relies on that order
     * to stop early.
     */
    private var headerPositions: ArrayList<Int> = ArrayList()
    /**
     * Title of each group, at the same index as its header in headerPositions.
     */
    private var headerTitles: ArrayList<String> = ArrayList()

    /**
     * Database ids of selected words rather than positions, so the selection is kept when rows are
     * rebound or the cursor is regrouped.
     */
    private val selectedIds: MutableSet<Int> = mutableSetOf()

    /**
     * False when there is no cursor or the cursor reported invalidation; getItemCount then returns
     * 0 and getWordAt returns null.
     */
    private var isCursorValid: Boolean = false

    init {
        this.cursor = cursor
        this.isCursorValid = cursor != null

        // Without a starting cursor, neither the groups nor the observer are set up, and later
        // cursors passed to changeCursor get no observer registered.
        if (isCursorValid) {
            buildGroups(sortOrder)
            createCursorObserver()
            cursor!!.registerDataSetObserver(cursorObserver)
        }
    }

    /**
     * Keeps isCursorValid in step with the cursor and rebinds everything; the groups are not
     * rebuilt here, so they still describe the rows as they were when last built.
     */
    private fun createCursorObserver() {
        cursorObserver = object : DataSetObserver() {
            override fun onChanged() {
                isCursorValid = true
                notifyDataSetChanged()
            }

            override fun onInvalidated() {
                isCursorValid = false
                notifyDataSetChanged()
            }
        }
    }

    /**
     * True only if every row of the group maps to a word whose id is selected; a row that yields
     * no word counts as unselected. The rows of group headerId occupy the positions right after
     * its header.
     */
    private fun isHeaderFullySelected(headerId: Int): Boolean {
        val startPosition = headerPositions[headerId] + 1
        val length = groupPositions[headerId].size
        for (position in 0 until length) {
            val word = getWordAt(startPosition + position)
            word?.dbId?.let {
                if (!selectedIds.contains(it)) {
                    return false
                }
            } ?: return false
        }
        return true
    }

    /**
     * Returns the header id for a header position, or -1 for any other position.
     */
    private fun findHeaderIndex(position: Int): Int {
        return headerPositions.indexOf(position)
    }

    /**
     * Index within the group: with a header at 3, position 4 gives 0 and position 6 gives 2.
     */
    private fun getChildIndex(position: Int): Int {
        if (isHeaderPosition(position)) {
            return -1
        }

        val headerPosition: Int = findHeaderPosition(position)
        return position - headerPosition - 1
    }

    /**
     * Returns the last header at or before the position, or -1 when the position lies before the
     * first header; with headers at 0 and 3, position 2 gives 0 and position 5 gives 3.
     */
    private fun findHeaderPosition(position: Int): Int {
        var headerPosition = -1
        for (p in headerPositions) {
            if (position < p) {
                break
            }
            headerPosition = p
        }
        return headerPosition
    }

    private fun isHeaderPosition(position: Int): Boolean {
        return findHeaderIndex(position) > -1
    }

    /**
     * The label names the action a click will perform: DESELECT ALL once every word in the group
     * is selected, otherwise SELECT ALL.
     */
    @SuppressLint("SetTextI18n")
    private fun bindHeader(holder: HeaderViewHolder, position: Int) {
        val headerId = findHeaderIndex(position)

        holder.titleView.text = headerTitles[headerId]
        holder.selectAllView.visibility = if (isEditing) View.VISIBLE else View.GONE

        if (isHeaderFullySelected(headerId)) {
            holder.selectAllView.text = "DESELECT ALL"
        } else {
            holder.selectAllView.text = "SELECT ALL"
        }

        holder.headerView.setOnClickListener { view -> this.onHeaderClick(position, view) }
    }

    private fun onHeaderClick(position: Int, view: View) {
        if (!isEditing) return

        val headerId = findHeaderIndex(position)
        onSelectAllClick(
            /* view = */ view,
            /* position = */ position,
            /* headerId = */ headerId
        )
    }

    /**
     * Outside editing mode, a click opens the word through the listener; in editing mode, it flips
     * the row's selection view and mirrors the change in selectedIds.
     */
    private fun onWordRowClick(holder: WordViewHolder, word: CoreWord, position: Int, view: View) {
        if (this.listener == null) return

        if (!isEditing) {
            this.listener!!.onWordClick(holder.currentWord)
            return
        }

        val isSelected = holder.selectionView.isSelected
        holder.selectionView.isSelected = !isSelected

        if (!isSelected) {
            selectedIds.add(word.dbId)
        } else {
            selectedIds.remove(word.dbId)
        }

        this.listener!!.onSelectionChanged()
        // Rebinds this row's header so its select-all label reflects the new selection.
        this.notifyItemChanged(findHeaderPosition(position))
    }

    /**
     * The long click is reported in both modes, and returning true consumes it, so no ordinary
     * click follows.
     */
    private fun onWordLongClick(holder: WordViewHolder, view: View): Boolean {
        if (this.listener != null) {
            this.listener!!.onWordLongClick(holder.currentWord)
        }

        return true
    }

    /**
     * Adds or removes the id of every word in the group, then reports the change and rebinds the
     * group's rows and its header so the selection views and the label update.
     */
    private fun setGroupSelected(headerId: Int, isSelected: Boolean) {
        val startPosition = headerPositions[headerId] + 1
        val length = groupPositions[headerId].size
        for (position in 0 until length) {
            if (isSelected) {
                val word: CoreWord? = getWordAt(startPosition + position)
                if (word != null) {
                    selectedIds.add(word.dbId)
                }
            } else {
                val word: CoreWord? = getWordAt(startPosition + position)
                if (word != null) {
                    selectedIds.remove(word.dbId)
                }
            }
        }

        this.listener!!.onSelectionChanged()
        this.notifyItemRangeChanged(startPosition, length)
        this.notifyItemChanged(headerPositions[headerId])
    }

    /**
     * A header's adapter position is the number of headers already placed plus the cursor row of
     * its first word: with rows 0 and 1 in group A and row 2 in group B, header A is at 0, its
     * words at 1 and 2, header B at 3 and its word at 4.
     */
    private fun buildGroups(sortOrder: WordListFragment.SortOrder) {
        groupPositions = ArrayList()
        headerPositions = ArrayList()
        headerTitles = ArrayList()

        val sorter: WordSorter = WordSorters.getSorter(sortOrder)

        this.cursor!!.moveToFirst()
        var currentGroupRows: ArrayList<Int>? = null
        var lastWord: ZhWord? = null

        while (!this.cursor!!.isAfterLast()) {
            val currentWord: ZhWord = CursorWordMapper.readZhWord(this.cursor!!)

            // The first row always opens a group; each later row opens one when the sorter says it
            // differs from the previous word.
            if (currentGroupRows == null || sorter.isNewGroup(lastWord, currentWord)) {
                val groupHeader: String = sorter.groupTitle(currentWord)
                headerTitles.add(groupHeader)
                headerPositions.add(groupPositions.size + this.cursor!!.position)
                currentGroupRows = ArrayList()
                groupPositions.add(currentGroupRows)
            }
            currentGroupRows.add(this.cursor!!.position)

            this.cursor!!.moveToNext()
            lastWord = currentWord
        }
    }

    /**
     * Returns the replaced cursor for the caller to close, or null when the same cursor is passed
     * again, so changeCursor never closes a cursor it keeps using.
     */
    private fun swapCursor(newCursor: Cursor?): Cursor? {
        if (newCursor === cursor) {
            return null
        }
        val oldCursor: Cursor? = cursor
        if (oldCursor != null) {
            cursorObserver?.let { oldCursor.unregisterDataSetObserver(it) }
        }
        cursor = newCursor
        if (newCursor != null) {
            cursorObserver?.let { newCursor.registerDataSetObserver(it) }
            // notify the observers about the new cursor
            isCursorValid = true
            notifyDataSetChanged()
        } else {
            // notify the observers about the lack of a data set
            isCursorValid = false
            notifyDataSetChanged()
        }
        return oldCursor
    }

    /**
     * Groups are rebuilt after the swap because the headers depend on both the rows and the sort
     * order; passing the current cursor with a new order skips the swap and only regroups.
     */
    fun changeCursor(cursor: Cursor?, sortOrder: WordListFragment.SortOrder) {
        val old: Cursor? = swapCursor(cursor)
        old?.close()
        if (isCursorValid) {
            buildGroups(sortOrder)
            notifyDataSetChanged()
        }
    }

    /**
     * Maps an adapter position through its header and group to a cursor row, then reads the word
     * there. Returns null for header positions, for positions before the first header, or when no
     * valid cursor is present.
     */
    fun getWordAt(position: Int): CoreWord? {
        val headerPosition: Int = findHeaderPosition(position)

        if (!isCursorValid || cursor == null) return null
        if (isHeaderPosition(position) || headerPosition == -1) return null

        val headerId = findHeaderIndex(headerPosition)
        val cursorIndex = groupPositions[headerId][position - headerPosition - 1]
        cursor!!.moveToPosition(cursorIndex)

        return CursorWordMapper.readZhWord(cursor!!)
    }

    fun getSelectedIds(): IntArray {
        return selectedIds.toIntArray()
    }

    /**
     * Headers plus one row per cursor entry: two groups over three rows give five items.
     */
    public override fun getItemCount(): Int {
        if (!isCursorValid || cursor == null) return 0

        return headerPositions.size + cursor!!.count
    }

    /**
     * 0 marks a header and 1 a word row; onCreateViewHolder inflates its layouts by the same
     * codes.
     */
    override fun getItemViewType(position: Int): Int {
        return if (isHeaderPosition(position)) 0 else 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            this.bindHeader(holder, position)
        } else if (holder is WordViewHolder) {
            // The drawable depends on where the row sits in its group: in a group of three, child
            // 0 gets the first shape, child 1 the middle and child 2 the last; a group of one gets
            // the single shape.
            val headerId = findHeaderIndex(findHeaderPosition(position))
            val groupLength = groupPositions[headerId].size
            val childIndex = getChildIndex(position)

            if (groupLength == 1) {
                holder.itemView.setBackgroundResource(R.drawable.bg_word_list_group_single)
            } else if (childIndex == 0) {
                holder.itemView.setBackgroundResource(R.drawable.bg_word_list_group_first)
            } else if (childIndex == groupLength - 1) {
                holder.itemView.setBackgroundResource(R.drawable.bg_word_list_group_last)
            } else {
                holder.itemView.setBackgroundResource(R.drawable.bg_word_list_group_middle)
            }

            this.bindWordViewHolder(holder, position)
        }
    }

    /**
     * Binds nothing when no word is found for the position, so the holder keeps whatever it showed
     * before.
     */
    fun bindWordViewHolder(holder: WordViewHolder, position: Int) {
        val word: CoreWord? = getWordAt(position)

        if (word != null) {
            holder.currentWord = word

            holder.transliterationView.text = word.transliteration
            holder.dueDaysView.setText(word.dueDaysTitle)
            if (this.showDebugInfo) {
                // Debug text replaces the meaning, and the dictionary id is read only in beta
                // builds.
                val dicID = if(ReleaseFlags.isBeta()) word.asJaWord().dictionaryId else ""
                val debugText = "dbID:" + word.dbId + " dictId: " + dicID+ " easiness: " + word.easiness + " / due: " + word.dueAtDate + " / studAt: " + word.studiedAt + " / score: " + word.score
                holder.meaningView.text = debugText
            } else{
                holder.meaningView.text = word.meaning
            }
            holder.selectionView.visibility = if (this.isEditing) View.VISIBLE else View.GONE
            holder.selectionView.isSelected = selectedIds.contains(word.dbId)

            holder.rootView.setOnClickListener { view -> this.onWordRowClick(holder, word, position, view) }
            holder.rootView.setOnLongClickListener { view -> this.onWordLongClick(holder, view) }

            // Stable builds write the primary text to a TextView; other builds render it with
            // Compose into the same view id, matching how WordViewHolder looked up that view.
            if (ReleaseFlags.isStable()) {
                val tv = holder.primaryTextView
                if(tv != null){
                    tv.text = word.primaryText
                }
            } else {
                holder.composeView?.setContent {
                    AppTheme {
                        Box() {
                            TransliteratedTextContainer(
                                crWord = word,
                                shouldCollapseTranslit = true
                            ).Container()
                        }
                    }
                }
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var view: View?
        when (viewType) {
            0 -> {
                view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.word_list_header_item, parent, false)
                return HeaderViewHolder(view)
            }

            1 -> {
                view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.word_list_item, parent, false)
                return WordViewHolder(view)
            }

            else -> {
                // Any unknown type falls back to a word row.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.word_list_item, parent, false)
                return WordViewHolder(view)
            }
        }
    }

    /**
     * Toggles the group as a whole: a fully selected group is cleared, and a partly selected or
     * unselected one is filled.
     */
    fun onSelectAllClick(header: View, position: Int, headerId: Int) {
        if (!isEditing) {
            return
        }

        setGroupSelected(headerId, !isHeaderFullySelected(headerId))
    }

    /**
     * Without a valid cursor, itemCount is 0 and the loop does nothing, so the non-null assertion
     * is reached only while words can be read.
     */
    fun selectAll() {
        for (position in 0 until this.itemCount) {
            if (headerPositions.contains(position)) {
                continue
            }

            val word: CoreWord = getWordAt(position)!!

            this.selectedIds.add(word.dbId)
        }

        listener!!.onSelectionChanged()
        this.notifyDataSetChanged()
    }

    fun clearSelection() {
        selectedIds.clear()

        this.listener!!.onSelectionChanged()
        notifyDataSetChanged()
    }

    fun setEditing(isEditing: Boolean) {
        this.editing = isEditing
        // Entering or leaving editing mode always discards the selection.
        this.selectedIds.clear()

        this.listener!!.onSelectionChanged()
        notifyDataSetChanged()
    }

    fun setSelectedIds(wordIds: IntArray) {
        // Replaces the selection as a whole; repeated ids collapse into one entry.
        selectedIds.clear()
        selectedIds.addAll(wordIds.toList())

        this.listener!!.onSelectionChanged()
        notifyDataSetChanged()
    }

    interface OnWordActionListener {
        fun onWordLongClick(item: CoreWord?)
        fun onWordClick(item: CoreWord?)
        fun onSelectionChanged()
    }

    class HeaderViewHolder(headerView: View) : RecyclerView.ViewHolder(headerView) {
        val headerView: View
        val titleView: TextView
        val selectAllView: TextView

        init {
            this.headerView = headerView
            this.titleView = headerView.findViewById(R.id.title)
            this.selectAllView = headerView.findViewById(R.id.btnSelectAll)
        }

        override fun toString(): String {
            return super.toString() + " '" + titleView.text + "'"
        }
    }

    /**
     * Which view type the primaryText id is read as depends on the build flag, so exactly one of
     * primaryTextView and composeView is non-null.
     */
    class WordViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        val rootView: View
        val transliterationView: TextView
        val meaningView: TextView
        val primaryTextView: TextView?
        val composeView: ComposeView?
        val dueDaysView: TextView
        val selectionView: View

        /**
         * The word last bound to this holder, handed to the listener on clicks.
         */
        var currentWord: CoreWord? = null

        init {
            this.rootView = rootView
            this.transliterationView = rootView.findViewById(R.id.transliteration)
            this.meaningView = rootView.findViewById(R.id.meaning)
            if (ReleaseFlags.isStable()) {
                this.primaryTextView = rootView.findViewById(R.id.primaryText)
                this.composeView = null
            } else {
                this.composeView = rootView.findViewById(R.id.primaryText)
                this.primaryTextView = null
            }
            this.dueDaysView = rootView.findViewById(R.id.dueDays)
            this.selectionView = rootView.findViewById(R.id.btnSelectAll)
        }
    }

    companion object
}
