/*
 * Drives WordListActivity through ActivityScenario, with words saved and rated through SavedWords.
 * The first test opens the weak-words list, sorts by pinyin ascending and checks that headers
 * interleave with words. It then deletes one word in edit mode and checks both the screen and
 * WordRepository. The second test sorts by due date, oldest first, and checks the order of two
 * words rated a different number of times. rows lays the list out in a tall box and reads each
 * child's label, so headers and words come back as one list.
 */
package org.pridara.duchinese.ui.views.words.list

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.cache.WordRepository
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.R
import org.pridara.duchinese.ui.fragments.wordList.WordListFragment.ListFilter
import org.pridara.duchinese.ui.fragments.wordList.WordListFragment.SortOrder
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.SavedWords

@RunWith(RobolectricTestRunner::class)
class WordListActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** The list's rows as shown: group titles and words. */
    private fun rows(list: RecyclerView): List<String> {
        // Idled first, so adapter updates posted by a sort or a delete are applied before layout.
        shadowOf(Looper.getMainLooper()).idle()
        // 4000 high so that every row is laid out; only laid-out children are read.
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        // A row is read from R.id.title when it has one, and otherwise from R.id.primaryText.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .map { (it.findViewById<TextView>(R.id.title) ?: it.findViewById(R.id.primaryText)).text.toString() }
    }

    /**
     * The latest dialog must be an AlertDialog; both the sort choices and the delete confirmation
     * are read this way.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun weakWordsSortByPinyinUnderGroupHeadersAndDeleteInEditMode() {
        // Four words are saved for lesson "101", but only the first three are kept and rated. 小明
        // therefore stays out of the weak list.
        val (hello, what, name) = SavedWords.save(context, "101", "你好", "什么", "名字", "小明")
        for (word in listOf(hello, what, name)) SavedWords.rate(context, word, 2)
        // As the Words tab opens the weak words.
        val intent = Intent(context, WordListActivity::class.java).putExtra("org.pridara.duchinese.EXTRA_LIST_TYPE", ListFilter.WEAK)
        ActivityScenario.launch<WordListActivity>(intent).use { scenario ->
            scenario.onActivity { activity ->
                val list = activity.findViewById<RecyclerView>(R.id.word_list)
                activity.findViewById<View>(R.id.word_list_sort_button).performClick()
                // The item position is SortOrder.PINYIN_ASC's ordinal, so this relies on the
                // dialog listing the orders in enum order.
                latestDialog().listView.performItemClick(null, SortOrder.PINYIN_ASC.ordinal, 0)
                // Each initial header precedes its word: míngzi under M, nǐhǎo under N, shénme
                // under S.
                assertEquals(listOf("M", "名字", "N", "你好", "S", "什么"), rows(list))

                shadowOf(activity).clickMenuItem(R.id.action_edit)
                // Lays out the edit-mode rows so that child 3 is 你好: index 0 is M, 1 is 名字, 2 is
                // N, 3 is 你好.
                rows(list)
                list.getChildAt(3).performClick()
                // After selecting 你好, the delete goes through the view with id empty_view and is
                // confirmed by the dialog's positive button.
                activity.findViewById<View>(R.id.empty_view).performClick()
                latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                // The N header goes with its only word.
                assertEquals(listOf("M", "名字", "S", "什么"), rows(list))
            }
        }
        val store = WordRepository.getInstance(context)
        // The deleted word's lookup returns null, while the other two keep their ids.
        assertEquals(listOf(null, what.dbId, name.dbId), listOf(hello, what, name).map { store.findById(it.dbId)?.dbId })
    }

    @Test
    fun dueDateOldestToNewestListsTheEarliestDueWordFirst() {
        val (hello, name) = SavedWords.save(context, "101", "你好", "名字")
        // 名字 is due in six hours; 你好, answered again, about a day later.
        SavedWords.rate(context, name, 5)
        repeat(2) { SavedWords.rate(context, hello, 5) }
        // No list-type extra, so the screen opens on its default list.
        ActivityScenario.launch<WordListActivity>(Intent(context, WordListActivity::class.java)).use { scenario ->
            scenario.onActivity { activity ->
                val list = activity.findViewById<RecyclerView>(R.id.word_list)
                activity.findViewById<View>(R.id.word_list_sort_button).performClick()
                val choices = latestDialog().listView
                // The choice is found by its label, so it does not depend on where the dialog
                // places it.
                val oldestFirst = (0 until choices.count).first { choices.adapter.getItem(it).toString() == "Due date - oldest to newest" }
                choices.performItemClick(null, oldestFirst, 0)
                // Filtering to the two words leaves out headers and any other rows.
                assertEquals(listOf("名字", "你好"), rows(list).filter { it == "你好" || it == "名字" })
            }
        }
    }
}
