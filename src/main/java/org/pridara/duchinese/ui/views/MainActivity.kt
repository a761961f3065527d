/*
 * Hosts the app's entry screen, showing either a paged introduction or the main Compose
 * navigation, depending on whether the user manager reports the account as ready to use. In the
 * main path, onCreate builds the Compose tree, and its first composition stores the root nav
 * controller. A one-time effect then routes the launch intent to a course, a document or the
 * section currently playing. The handledIntent flag, saved across recreation and reset by
 * onNewIntent, makes sure each intent is routed only once. Subscription, user and level events
 * clear the session and lesson caches. Each resume re-verifies purchase receipts and broadcasts
 * when verification is done.
 */
package org.pridara.duchinese.ui.views

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.subscriptions.BillingHelper
import app.cache.CourseLessonCache
import app.cache.DictionaryDatabase
import app.cache.FavoriteStore
import app.cache.LessonCache
import ui.navigation.NavigationContainer
import app.content2.Analytics
import core.PermissionHelper
import core.Reminders
import app.content2.Source
import diagnostics.Diagnostics
import insets.edgeToEdgePadding
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import lesson.LessonPresentingActivity
import listen.navigateToListen
import app.navigation.RootNavHost
import app.navigation.navigateToCollection
import app.navigation.navigateToLesson
import app.notifications.Notification2
import app.notifications.NotificationCenter
import org.pridara.duchinese.R
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.models.SyncManager
import org.pridara.duchinese.models.UserManager
import org.pridara.duchinese.models.json.CRCollection
import org.pridara.duchinese.models.json.Content
import org.pridara.duchinese.models.json.ListDocument
import org.pridara.duchinese.services.PlaybackService
import org.pridara.duchinese.services.storage.SessionStore
import app.onboarding.OnboardingPagerAdapter as IntroductionPagerAdapter
import app.onboarding.OnboardingStepFragment
import org.pridara.duchinese.ui.views.common.ProgressBar
import app.dictionary.views.AppTheme
import app.viewmodels.TabBarViewModel as MainViewModel

class MainActivity : LessonPresentingActivity(), OnboardingStepFragment.OnFinishListener,
    OnboardingStepFragment.OnNextListener {

    /**
     * Root nav controller, set during the first composition in setupMain; it stays null before
     * that and throughout introduction mode, so every navigation call here goes through it
     * null-safely.
     */
    private var navigationState: NavHostController? = null

    /**
     * Set only by setupIntroduction, so the paging methods that force-unwrap it work only while
     * the introduction is shown.
     */
    private var pagerAdapter: PagerAdapter? = null
    private var viewPager: ViewPager? = null

    /**
     * Mirrors the action bar's up-button state so onSaveInstanceState can store it and onCreate
     * can restore it.
     */
    private var showBackButton: Boolean = false

    /**
     * True once the current intent has been routed; saved in the instance state so a recreated
     * activity does not route the same intent again.
     */
    private var handledIntent: Boolean = false

    /**
     * Created lazily through the factory on first access, and bound to this activity on every
     * resume.
     */
    private val viewModel: MainViewModel by viewModels {
        MainViewModel.Factory.create(this)
    }

    // region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is enabled before super.onCreate, so the window is configured before any
        // content view is set.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        PermissionHelper.attach(this)

        Diagnostics.setup(this)
        createNotificationChannels()

        val userManager = UserManager.getInstance(this)

        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // A user who is not ready gets only the introduction; sync, reminders, the permission
        // prompt and the event listener are all skipped until onFinish restarts the activity.
        if (!userManager.isReadyToUse) {
            userManager.fetchIntroductoryOffer()
            setupIntroduction(userManager)
        } else {
            // Set by onFinish when it relaunches this activity after the introduction.
            val isFromIntroduction = intent.getBooleanExtra("IsFromIntroduction", false)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The notification permission prompt is delayed by 2000 ms on API 33 and up, and
                // skipped entirely on the launch that follows the introduction.
                if (!isFromIntroduction) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        PermissionHelper.request(Manifest.permission.POST_NOTIFICATIONS, null)
                    }, 2000)
                }
            }

            // Passing false writes the settings defaults only if they have never been applied, so
            // values the user has changed are kept.
            PreferenceManager.setDefaultValues(this, R.xml.settings, false)

            setupMain()

            userManager.syncUser()
            userManager.upgradeIfNeeded()

            // Open dictionary database
            DictionaryDatabase.getInstance(this)

            // The reminder hour and minute are set before schedule is called, so the reminder is
            // scheduled with this time.
            Reminders.setHour(10)
            Reminders.setMinute(10)
            Reminders.schedule(this)

            SyncManager.getInstance(this).sync(null)

            // Recreation restores the up button and the handled flag; a fresh launch leaves
            // handledIntent false, so the composition effect routes the intent.
            if (savedInstanceState != null) {
                if (savedInstanceState.getBoolean("IsShowingBackButton", false)) {
                    this.setBackButtonVisible(true)
                }

                handledIntent = savedInstanceState.getBoolean("HandledIntent", false)
            }


            // Clear the stored session and lesson caches when the subscription, user or level changes
            lifecycleScope.launch {
                // The collector is started in lifecycleScope, so it is cancelled when the activity
                // is destroyed.
                NotificationCenter.events.onEach { event ->
                    if (event is Notification2.SubscriptionChanged
                        || event is Notification2.UserChanged
                        || event is Notification2.EstimatedLevelChanged
                    ) {
                        clearSessionAndCaches()
                    }
                }.launchIn(this)
            }
        }

        // Runs in both the introduction and the main paths.
        FavoriteStore.getInstance(this).resumeDownloads()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Replacing the stored intent lets the composition effect and later reads see the new one
        // instead of the launch intent.
        this.setIntent(intent)

        // Allow the new intent to be handled
        handledIntent = false
        // The false flag means this is not a cold start, so handleIntent also passes the intent to
        // the nav controller's deep-link handling.
        this.handleIntent(intent, false)
    }

    override fun onResume() {
        super.onResume()

        this.bindViewModel()

        val userManager = UserManager.getInstance(this)

        // The flag stays true until sendReceiptVerified clears it, which happens after verify
        // reports back, and after whenVerified when new receipts were found.
        userManager.setReceiptVerifying(true)

        val helper = BillingHelper(this)
        helper.verify { hasNewReceipts ->
            if (hasNewReceipts) {
                helper.whenVerified { sendReceiptVerified() }
            } else {
                sendReceiptVerified()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Only these two flags are stored; the introduction page and the navigation state are not
        // saved by this method.
        outState.putBoolean("IsShowingBackButton", showBackButton)
        outState.putBoolean("HandledIntent", handledIntent)

        // Log bundle size
        val parcel = Parcel.obtain()
        try {
            outState.writeToParcel(parcel, 0)
            // Integer division rounds down, so a parcel of 3,500 bytes is logged as 3 KB and
            // anything under 1,024 bytes as 0 KB.
            val sizeKB = parcel.dataSize() / 1024
            Log.d("BundleSize", "MainActivity outState: $sizeKB KB")
        } finally {
            // Recycling in finally returns the parcel to the pool even if writeToParcel throws.
            parcel.recycle()
        }
    }

    // endregion

    // region Setup

    private fun createNotificationChannels() {
        // Channels exist only from API 26, so older devices skip this step. Creating a channel
        // that already exists again does not add a duplicate, so running this on every onCreate is
        // harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val newLessonsChannel = NotificationChannel("NewLessons", "New Lessons", NotificationManager.IMPORTANCE_DEFAULT)
            val listenChannel = NotificationChannel("Listen", "Listen", NotificationManager.IMPORTANCE_LOW)
            val remindersChannel = NotificationChannel(
                "ReadingReminders",
                getString(R.string.notification_channel_reminders),
                NotificationManager.IMPORTANCE_DEFAULT
            )

            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(newLessonsChannel)
            manager.createNotificationChannel(listenChannel)
            manager.createNotificationChannel(remindersChannel)
        }
    }

    /**
     * The main layout must provide compose_view, which hosts the whole navigation tree.
     */
    private fun setupMain() {
        setContentView(R.layout.activity_main)

        val composeView = findViewById<ComposeView>(R.id.compose_view)
        composeView.setContent {
            val tabNavController = rememberNavController()
            val rootNavController = rememberNavController()
            // Assigned during composition, before LaunchedEffect runs, so handleIntent finds a
            // controller instead of returning early.
            navigationState = rootNavController

            // The Unit key makes this effect run once when it enters composition; the true
            // argument skips handleDeepLink, and handledIntent prevents a second routing.
            LaunchedEffect(Unit) {
                if (!handledIntent) {
                    intent?.let {
                        this@MainActivity.handleIntent(it, true)
                    }
                }
            }

            NavigationContainer(
                tabNavController = tabNavController,
                rootNavController = rootNavController,
                content = {
                    AppTheme {
                        Box(
                            Modifier
                                .fillMaxSize()
                                .background(AppTheme.colors.background)
                                .edgeToEdgePadding()
                        ) {
                            RootNavHost(
                                tabBarViewModel = viewModel,
                            )
                        }
                    }
                }
            )
        }
    }

    /**
     * Builds the introduction pager and may jump ahead to a later step when the user manager
     * already holds part of the answers.
     */
    private fun setupIntroduction(userManager: UserManager) {
        setContentView(R.layout.activity_introduction)

        val backButton = findViewById<ImageButton>(R.id.button_back)
        backButton.setOnClickListener { goToPreviousPage() }

        // This activity is passed as both the finish listener and the next listener, which
        // connects the step fragments to onFinish and onNext.
        pagerAdapter = IntroductionPagerAdapter(supportFragmentManager, this, this)

        viewPager = findViewById<View>(R.id.pager) as ViewPager
        viewPager!!.adapter = pagerAdapter

        // A one-element array acts as a mutable holder that the anonymous listener can write to;
        // -1 means no page selection is waiting to be announced.
        val currentPosition = IntArray(1)
        currentPosition[0] = -1

        viewPager!!.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {

            override fun onPageScrollStateChanged(state: Int) {
                // The page change is broadcast only after a selection has been made and the scroll
                // has come to rest, and then only once, because the holder is reset to -1.
                if (currentPosition[0] > -1 && state == ViewPager.SCROLL_STATE_IDLE) {
                    val manager = LocalBroadcastManager.getInstance(this@MainActivity)
                    val intent = Intent("INTRODUCTION_PAGE_DID_CHANGE")
                    intent.putExtra("EXTRA_PAGE_POSITION", currentPosition[0])
                    manager.sendBroadcast(intent)

                    currentPosition[0] = -1
                }
            }

            override fun onPageSelected(position: Int) {
                currentPosition[0] = position

                // The header is shown only for steps in the legacy list. For example, if the
                // current step is the third of four legacy steps, the label reads 3 of 4 and the
                // bar is set to 0.75.
                val currentStep = IntroductionPagerAdapter.Step.getSteps()[position]
                val legacySteps = listOf(*IntroductionPagerAdapter.Step.getLegacySteps())

                val isCountVisible = legacySteps.contains(currentStep)
                findViewById<View>(R.id.layout_header).visibility = if (isCountVisible) View.VISIBLE else View.GONE

                if (isCountVisible) {
                    val legacyIndex = legacySteps.indexOf(currentStep)
                    val displayNumber = legacyIndex + 1
                    val label = findViewById<TextView>(R.id.label_progress)
                    label.text = getString(R.string.onboarding_progress, displayNumber, legacySteps.size)

                    val progressBar = findViewById<ProgressBar>(R.id.view_progress)
                    progressBar.setProgress(displayNumber.toFloat() / legacySteps.size)
                }
            }
        })

        var page = -1

        // A stored level jumps to REGISTRATION's position in this device's step list. Failing
        // that, a stored character set jumps to LEVEL's ordinal; otherwise the pager starts at
        // page 0.
        if (userManager.level != null) {
            // REGISTRATION's place in this device's steps (the NOTIFICATION step exists only on
            // API 33 and up).
            page = IntroductionPagerAdapter.Step.getSteps().indexOf(IntroductionPagerAdapter.Step.REGISTRATION)
        } else if (userManager.hasCharacterSetPreference()) {
            page = IntroductionPagerAdapter.Step.LEVEL.ordinal
        }

        // The visible count is raised to the target page before the pager moves to it.
        if (page != -1) {
            (pagerAdapter as IntroductionPagerAdapter).setVisibleCount(page)
            viewPager!!.setCurrentItem(page)
        }
    }

    // endregion

    // region Navigation

    fun goToPreviousPage() {
        // Relies on the introduction being set up; calling this in main mode throws because
        // viewPager is null.
        viewPager!!.setCurrentItem(viewPager!!.currentItem - 1, true)
    }

    // endregion

    // region Onboarding Listeners

    override fun onFinish() {
        val steps = IntroductionPagerAdapter.Step.getSteps()
        // The index of the last step is logged as the finished page; for example, with 6 steps it
        // logs "5".
        Analytics.logIntroductionFinishedPage((steps.size - 1).toString())

        // The introduction instance is finished and a fresh instance is started; with the user now
        // ready, the new instance takes the main path.
        this.finish()

        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("IsFromIntroduction", true)
        startActivity(intent)

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * From page 2, the visible count becomes 3, the pager animates to page 3, and "2" is logged as
     * the finished page.
     */
    override fun onNext() {
        val position = viewPager!!.currentItem
        (pagerAdapter as IntroductionPagerAdapter?)!!.setVisibleCount(position + 1)
        viewPager!!.setCurrentItem(position + 1, true)

        Analytics.logIntroductionFinishedPage(position.toString())
    }

    // endregion

    // region Ui

    private fun setBackButtonVisible(visible: Boolean) {
        // This requires an action bar; supportActionBar is force-unwrapped, so an activity without
        // one throws here.
        supportActionBar!!.setDisplayHomeAsUpEnabled(visible)
        supportActionBar!!.setDisplayShowHomeEnabled(visible)

        showBackButton = visible
    }

    // endregion

    // region View Model

    private fun bindViewModel() {
        this.viewModel.bind(this)
    }

    // endregion

    // region Receipt

    private fun sendReceiptVerified() {
        // Clears the flag set in onResume before announcing the result, so receivers of
        // ReceiptVerified see verification as finished.
        UserManager.getInstance(this).setReceiptVerifying(false)

        val manager = LocalBroadcastManager.getInstance(this)
        val intent = Intent("ReceiptVerified")
        manager.sendBroadcast(intent)
    }

    // endregion

    // region Intent handling

    private fun handleIntent(intent: Intent, isFromColdStart: Boolean = false) {
        // We don't attempt anything if the app hasn't been set up properly
        if (!UserManager.getInstance(this).isReadyToUse) return

        // Returns without marking the intent as handled when the nav controller is not yet set, so
        // the composition effect can still route it later.
        val nav = navigationState ?: return

        // Handle the link the standard way for other navigation purposes.
        if (!isFromColdStart) {
            // Deep-link handling runs for new intents even when the intent was already handled.
            nav.handleDeepLink(intent)
        }

        // An intent must only be handled once.
        if (handledIntent) {
            // A repeat call clears only the stored session, without routing anything.
            clearSession()
            return
        }
        handledIntent = true

        // With an active playback session, both this branch and the next one open the stored
        // section, so the audio notification extra does not change the result.
        if (intent.getBooleanExtra("org.pridara.duchinese.FROM_AUDIO_NOTIFICATION", false) && PlaybackService.sSessionActive) {
            // Opened from the audio notification: show the section being played
            openLastSection()
            return
        }

        if (PlaybackService.sSessionActive) {
            // A playback session is active: show the section being played
            openLastSection()
            return
        }

        // Reached only when no playback session is active.
        handleCourseOrDocumentIntent(intent)
    }

    // endregion

    private fun handleCourseOrDocumentIntent(intent: Intent) {
        // A course opens only when all three extras are present and the id and path are non-null;
        // the title may be null. Analytics logs the push open even when the id or path is null.
        if (intent.hasExtra("course_id") &&
            intent.hasExtra("course_title") &&
            intent.hasExtra("course_path")) {

            val id = intent.getStringExtra("course_id")
            val title = intent.getStringExtra("course_title")
            val path = intent.getStringExtra("course_path")
            if (id != null && path != null) {
                openCourse(id, title, path, Source.PUSH_NOTIFICATION)
            }
            Analytics.logOpenFromPushNotification(null, id)
            return
        }

        if (intent.hasExtra("document_id")) {
            val id = intent.getStringExtra("document_id")
            if (id != null) {
                openDocument(id, Source.PUSH_NOTIFICATION)
            }
            Analytics.logOpenFromPushNotification(id, null)
            return
        }

        // A push intent carrying no course or document extras is still logged as a push open, with
        // both ids null.
        if (intent.hasExtra("google.sent_time")) {
            Analytics.logOpenFromPushNotification(null, null)
            return
        }
    }

    /**
     * Clears the lesson caches and the stored session; each cache may be null, and a null cache is
     * skipped.
     */
    private fun clearSessionAndCaches() {
        LessonCache.getInstance(this)?.clear()
        CourseLessonCache.getInstance(this)?.clear()
        SessionStore.clear(this)
    }

    private fun clearSession() {
        SessionStore.clear(this)
    }

    private fun openCourse(courseId: String, courseTitle: String?, coursePath: String, source: Source) {
        // Replaces the stored section with an empty documents section, so a later openLastSection
        // finds no items and does nothing.
        val emptySection = Content.DocumentsSection(getString(R.string.tab_documents), emptyList<ListDocument>())
        SessionStore.getInstance(this).save(SessionStore.Entry.Section, emptySection)

        navigationState?.let { nav ->
            nav.navigateToCollection(courseId, source)
        }

        Analytics.logViewCourse(courseId, source)
    }

    private fun openDocument(documentId: String, source: Source) {
        val emptySection = Content.DocumentsSection(getString(R.string.tab_documents), emptyList<ListDocument>())
        SessionStore.getInstance(this).save(SessionStore.Entry.Section, emptySection)

        navigationState?.let { nav ->
            nav.navigateToLesson(documentId, source)
        }

        Analytics.logViewPreview(documentId, null, source)
    }

    private fun openLastSection() {
        // Loads the stored section and returns when it is absent or empty; otherwise only its
        // first item is opened, on the listen screen.
        val section = SessionStore.getInstance(this).load(SessionStore.Entry.Section) as Content.ListableSection?
        if (section == null || section.items.isEmpty()) return

        // Open the first item of the stored section
        when (val item = section.items.firstOrNull()) {
            is CRCollection -> {
                val model = ItemModel(
                    item,
                    type = ItemModel.ItemType.COLLECTION,
                    collectionType = item.type,
                    source = Source.PLAYBACK_SESSION,
                )
                navigationState?.let { nav ->
                    nav.navigateToListen(model)
                }
            }
            is ListDocument -> {
                val model = ItemModel(
                    item,
                    type = if (item.collection != null) ItemModel.ItemType.COLLECTION_ITEM else ItemModel.ItemType.SINGLE_LESSON,
                    collectionType = item.collection?.type,
                    parentCollection = item.collection,
                    source = Source.PLAYBACK_SESSION,
                )
                navigationState?.let { nav ->
                    nav.navigateToListen(model)
                }
            }
            null -> Unit
        }
    }

    companion object
}
