package app.navigation2

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.os.Looper
import java.time.Duration
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.cache.ReadStore
import app.cache.WordRepository
import app.reader.study.ContinueStudyingService
import app.reading.FinishedReadingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.R
import org.pridara.duchinese.ui.views.AppLauncher.Companion.openFromRead
import org.pridara.duchinese.ui.views.MainActivity
import org.pridara.duchinese.ui.views.lesson.ContextMenuView
import org.pridara.duchinese.ui.views.lesson.FinishedReadingWordsActivity
import org.pridara.duchinese.ui.views.marquee.MarqueeActivityFragment
import org.pridara.duchinese.ui.views.marquee.MarqueeView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import testing.StandIn
import testing.awaitNode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1000dp")
class MarqueeScreenTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @get:Rule val compose = createEmptyComposeRule()

    /** The device's decoder: the stand-in's lesson audio plays for 40 s at most (104's, the longest, for 37 s). */
    @Before fun decoder() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(40_000, 0) }
        // Each case starts with no lesson in the carousel (its store outlives a case in this JVM).
        ContinueStudyingService.obtain(context).resetStorage()
    }

    /**
     * MainActivity with lesson 101's tile tapped on its Read tab. The stand-in keeps the reading session of an earlier
     * case, so after the first sync a "Continue reading" card titled 你好！, whose title opens nothing, may stand above it.
     */
    private fun openLesson101(): MainActivity {
        val main = compose.openFromRead()
        val tile = hasText("你好！") and hasText("Newbie")
        compose.waitUntil(15_000) { compose.onAllNodes(tile).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(tile).onFirst().performClick()
        return main
    }

    /**
     * Opens a stand-in lesson (101 unless told) as its users do: tapped on MainActivity's Read tab ([main] on its detail),
     * then, once the detail shows its [synopsis], the detail's Read button (null: a collection's chapter, which opens the reader).
     */
    private fun openReader(synopsis: String? = "Two people meet and ask each other's names.",
                           main: MainActivity = openLesson101()): MarqueeActivityFragment {
        if (synopsis != null) {
            compose.awaitNode(synopsis)
            compose.onNodeWithText("Read").performClick()
        }
        // The test rule's clock composes the reader's route; then the looper lays its pages out.
        compose.waitUntil(15_000) { main.supportFragmentManager.fragments.any { it is MarqueeActivityFragment && it.isResumed } }
        var fragment: MarqueeActivityFragment? = null
        StandIn.awaitMain {
            fragment = main.supportFragmentManager.fragments.filterIsInstance<MarqueeActivityFragment>().firstOrNull { it.isResumed }
            (fragment?.view?.findViewById<MarqueeView>(R.id.marqueeView)?.pageCount ?: 0) > 0
        }
        return fragment!!
    }

    /**
     * Lesson 104, the first chapter of the collection The Kitten Looks for a Friend, in the reader. Until
     * the story's chapters load, its page shows a placeholder "Chapter 1" that opens nothing.
     */
    private fun openKittenChapter(): MarqueeActivityFragment {
        val main = compose.openFromRead("The Kitten Looks for a Friend")
        compose.awaitNode("Chapter 2")
        compose.onAllNodesWithText("Chapter 1").onFirst().performClick()
        return openReader(null, main)
    }

    /** The texts a view of the reader draws on the first page, in drawing order. */
    private fun MarqueeActivityFragment.drawnTexts(viewId: Int): List<String> {
        val pageWidth = requireView().findViewById<MarqueeView>(R.id.marqueeView).pageWidth
        val texts = mutableListOf<String>()
        requireView().findViewById<View>(viewId).draw(object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                if (x < pageWidth) texts += text
            }
        })
        return texts
    }

    @Test
    fun aLessonOpensInTheReaderWithItsFirstSentence() {
        val reader = openReader()
        // 你好！ (Hello!), with the pinyin of its characters above them.
        assertEquals(listOf("你", "好", "！"), reader.drawnTexts(R.id.textView).take(3))
        assertEquals(listOf("nǐ", "hǎo"), reader.drawnTexts(R.id.pinyinView).take(2))
        assertEquals("Hello!", reader.requireView().findViewById<TextView>(R.id.marquee_translation_primary).text.toString())
    }

    @Test
    fun playingMovesTheHighlightWithTheAudio() {
        val reader = openReader()
        val play = reader.requireView().findViewById<View>(R.id.playButton)
        StandIn.awaitMain { play.visibility == View.VISIBLE }
        val translation = reader.requireView().findViewById<TextView>(R.id.marquee_translation_primary)
        assertEquals("Hello!", translation.text.toString())
        play.performClick()
        // At 3 s the audio reads 叫 (2.4 s) of the second sentence; the highlight and its translation follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("My name is Xiaoming.", translation.text.toString())
    }

    /** The texts a Compose screen shows, from its semantics. */
    private fun shownTexts(view: View): List<String> {
        if (view is ViewRootForTest) return view.semanticsOwner.unmergedRootSemanticsNode.texts()
        return (view as? ViewGroup)?.children?.flatMap { shownTexts(it) }?.toList().orEmpty()
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.texts() }

    private fun touch(view: View, action: Int, x: Int, y: Int) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x.toFloat(), y.toFloat(), 0))

    /** Puts a finger on word [index] of the reader's page, and lets go there after [holdMs] (200 ms opens the context menu); null holds on. */
    private fun MarqueeActivityFragment.touchWord(index: Int, holdMs: Long? = null) {
        val marqueeView = requireView().findViewById<MarqueeView>(R.id.marqueeView)
        val line = Rect()
        val center = marqueeView.getWordCenter(Point(Int.MAX_VALUE, 0), index, line)
        assertEquals(index, marqueeView.findTokenAt(center.x, line.centerY()).first)
        val container = requireView().findViewById<View>(R.id.marquee_container)
        touch(container, MotionEvent.ACTION_DOWN, center.x, line.centerY())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs ?: 200))
        if (holdMs != null) touch(container, MotionEvent.ACTION_UP, center.x, line.centerY())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets go of the held word on the context menu's chip [fromTop] chips down (0: Grammar, 2: save, just above the word). */
    private fun MarqueeActivityFragment.releaseOnChip(fromTop: Int) {
        val menu = requireView().findViewById<ContextMenuView>(R.id.context_menu_view)
        assertEquals(View.VISIBLE, menu.visibility)
        val chip = resources.getDimension(R.dimen.context_menu_button_height) + resources.getDimension(R.dimen.context_menu_button_spacing)
        val menuOnScreen = IntArray(2).also { menu.getLocationOnScreen(it) }
        touch(requireView().findViewById(R.id.marquee_container), MotionEvent.ACTION_UP,
            menuOnScreen[0] + menu.position.x, menuOnScreen[1] + menu.position.y - ((2 - fromTop) * chip).toInt())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun holdingAWordAndSavingItAddsItToTheSavedWords() {
        val reader = openReader()
        // Word 2, 我: hold it until the context menu opens over it, let go on the save chip.
        reader.touchWord(2)
        reader.releaseOnChip(2)
        assertEquals(listOf("我"), WordRepository.getInstance(context).getRecentWords().map { it.primaryText })
    }

    @Test
    fun holdingAGrammarWordOffersTheGrammarChipWhichCopiesItsGrammarId() {
        val reader = openReader("Xiaoming talks about his home and family.", compose.openFromRead("Everyday Chinese", "我的家"))
        // Word 7, 有, carries lesson 102's grammar point.
        reader.touchWord(7)
        reader.releaseOnChip(0)
        assertEquals("you-possession", context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun tappingAWordOfALaterSentenceSeeksToThatSentence() {
        val reader = openKittenChapter()
        val play = reader.requireView().findViewById<View>(R.id.playButton)
        StandIn.awaitMain { play.visibility == View.VISIBLE }
        play.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // 决定 (word 17) of the third sentence, which starts at 7.65 s with 有一天.
        reader.touchWord(17, holdMs = 50)
        assertTrue("${reader.audioPosition}", reader.audioPosition in 7650..8000)
        assertEquals("One day, it decided to go and find a friend.",
            reader.requireView().findViewById<TextView>(R.id.marquee_translation_primary).text.toString())
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp-xhdpi")
    fun aLongLessonTurnsToItsSecondPage() {
        val root = openKittenChapter().requireView()
        val counter = root.findViewById<TextView>(R.id.pageIndexView)
        assertEquals("1 / 2", counter.text.toString())
        root.findViewById<View>(R.id.nextPageButton).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("2 / 2", counter.text.toString())
        assertFalse(root.findViewById<View>(R.id.nextPageButton).isEnabled)
        assertTrue(root.findViewById<View>(R.id.previousPageButton).isEnabled)
    }

    @Test
    fun choosingToneMarksThenBopomofoKeepsTheReaderAndItsLessonsOpening() {
        val main = openLesson101()
        val reader = openReader(main = main)
        for (mode in listOf(1, 2)) {
            // Reading settings, transcription: Tone marks, then Bopomofo.
            reader.requireView().findViewById<View>(R.id.settingsButton).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            reader.childFragmentManager.findFragmentByTag("settings")!!.requireView().findViewById<View>(R.id.transcriptionRow).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, mode, mode.toLong())
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Back to the lesson's detail, and read it again: in Bopomofo.
        main.onBackPressedDispatcher.onBackPressed()
        val reopened = openReader(main = main)
        assertEquals(listOf("你", "好", "！"), reopened.drawnTexts(R.id.textView).take(3))
        assertEquals(listOf("ㄋㄧˇ", "ㄏㄠˇ"), reopened.drawnTexts(R.id.pinyinView).take(2))
    }

    @Test
    fun switchingToTraditionalShowsTheTraditionalText() {
        val reader = openReader()
        assertTrue(reader.drawnTexts(R.id.textView).containsAll(listOf("什", "么")))
        // Reading settings, writing system: Traditional.
        reader.requireView().findViewById<View>(R.id.settingsButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = reader.childFragmentManager.findFragmentByTag("settings")!!
        sheet.requireView().findViewById<View>(R.id.systemRow).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        shadowOf(Looper.getMainLooper()).idle()
        val texts = reader.drawnTexts(R.id.textView)
        assertTrue(texts.containsAll(listOf("什", "麼")))
        assertFalse(texts.contains("么"))
    }

    @Test
    fun fontsStayClosedWhenUnpaid() {
        val reader = openReader()
        reader.requireView().findViewById<View>(R.id.settingsButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        reader.childFragmentManager.findFragmentByTag("settings")!!.requireView().findViewById<View>(R.id.dictionaryRow).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The stand-in's store answers unpaid: the premium note, and no list of fonts to pick.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(context.getString(R.string.font_premium_message),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(null, dialog.listView)
    }

    /** Lesson 101's new words, opened as its users open them: the reader's Finish, then the new words' list. */
    private fun openNewWords(): FinishedReadingWordsActivity {
        // Unread, so that the finished view offers the study steps (a case before may have read it; the store outlives it).
        ReadStore.getInstance(context).markUnread("101")
        val reader = openReader()
        reader.requireView().findViewById<View>(R.id.finished_study_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val newWords = reader.childFragmentManager.fragments.filterIsInstance<FinishedReadingFragment>().single()
            .requireView().findViewById<View>(R.id.finished_new_words)
        StandIn.awaitMain { newWords.findViewById<TextView>(R.id.finished_reading_count).text.toString() != "-" }
        newWords.findViewById<View>(R.id.finished_reading_words).performClick()
        val started = shadowOf(context as Application).nextStartedActivity
        val words = Robolectric.buildActivity(FinishedReadingWordsActivity::class.java, started).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return words
    }

    @Test
    fun theNewWordsListOpenedWithoutItsLessonClosesInsteadOfCrashing() {
        val words = Robolectric.buildActivity(FinishedReadingWordsActivity::class.java,
            Intent(context, FinishedReadingWordsActivity::class.java).putExtra("list_type", "NEW")).setup().get()
        assertTrue(words.isFinishing)
    }

    @Test
    fun finishingShowsTheSaveWordsListWithTheLessonsNewWords() {
        val words = openNewWords()
        // The stand-in's new words of lesson 101, in reading order, none of them saved yet (the top of the list).
        val shown = shownTexts(words.window.decorView)
        assertTrue(shown.containsAll(listOf("New Words", "NOT SAVED", "你好", "hello", "我", "I; me", "叫")))
    }

    @Test
    fun aWordSelectedToSaveBringsTheSaveButtonUpBelowTheList() {
        openNewWords()
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("你好").performClick()
        compose.awaitNode("Save to flashcards")
        compose.waitForIdle()
        // Over the empty room below the rows, not over the first of them.
        val button = compose.onNodeWithText("Save to flashcards").fetchSemanticsNode().boundsInRoot
        assertTrue(button.top > compose.onNodeWithText("你好").fetchSemanticsNode().boundsInRoot.bottom)
    }
}
