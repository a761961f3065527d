/*
 * Hosts the app's main screen. If the account has not finished the introduction, it shows the
 * introduction pager. Otherwise it builds a three-tab pager, runs start-up and sync work, handles
 * notification intents and restores the back-button state. It also creates a billing helper, and
 * once that helper's setup succeeds it queries the subscription inventory and re-verifies owned
 * purchases. `adapter` and `viewPager` serve both modes, while `tabLayout` and `badgeView` exist
 * only in the tabbed mode, so code reachable from both modes checks them for null. The Words tab
 * badge is recomputed from word counts on resume and whenever a fragment asks for it.
 */
package org.pridara.duchinese.views;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.p;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.android.material.tabs.TabLayout;

import external.launch.config.Configuration;
import external.startup.init.StartupInitializer;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

import org.pridara.duchinese.R;
import org.pridara.duchinese.account.SyncManager;
import org.pridara.duchinese.account.UserAccount;
import org.pridara.duchinese.billing.AuthTokens;
import org.pridara.duchinese.billing.BillingHelper;
import org.pridara.duchinese.billing.Inventory;
import org.pridara.duchinese.billing.Purchase;
import org.pridara.duchinese.billing.PurchaseResult;
import org.pridara.duchinese.billing.PurchaseVerifier;
import org.pridara.duchinese.billing.Subscription;
import org.pridara.duchinese.fragments.DiscoverFragment;
import org.pridara.duchinese.fragments.HomeFragment;
import org.pridara.duchinese.fragments.WordsFragment;
import org.pridara.duchinese.fragments.introduction.IntroductionListener;
import org.pridara.duchinese.fragments.introduction.IntroductionPagerAdapter;
import org.pridara.duchinese.storage.AppStorage;
import org.pridara.duchinese.storage.StorageSetup;
import org.pridara.duchinese.storage.WordStore;
import org.pridara.duchinese.util.Analytics;
import org.pridara.duchinese.util.Feedback;

/**
 * Implements the listener interfaces of the three tab fragments and the introduction, so those
 * fragments call back into this activity to switch tabs, restart it or refresh the badge.
 */
public class MainActivity extends BaseActivity implements DiscoverFragment.DiscoverListener,
        HomeFragment.HomeListener, WordsFragment.WordsListener,
        IntroductionListener.CompletionListener {

    /**
     * The declaration order fixes the tab positions: ordinals are used as tab indexes, and the
     * pager count is the number of constants.
     */
    private enum Section {
        HOME, DISCOVER, WORDS
    }

    /**
     * Equals 1, and is compared with the tab extra returned in onActivityResult.
     */
    public static final int DISCOVER_INDEX = Section.DISCOVER.ordinal();

    /**
     * Holds an IntroductionPagerAdapter in introduction mode and a SectionsPagerAdapter otherwise;
     * the introduction navigation callbacks cast it back to the introduction type.
     */
    private androidx.viewpager.widget.PagerAdapter adapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Assigned only while the Words tab view is built, so it stays null in introduction mode and
     * updateBadge then returns early.
     */
    private TextView badgeView;
    /**
     * Created only in the tabbed mode and set to null in onDestroy; the setup callback and
     * startSync both check for null, so callbacks that arrive after destruction do nothing.
     */
    private BillingHelper lessonSync;
    /**
     * Mirrors whether the action bar's back button is shown; the back key handling reads it and
     * onSaveInstanceState persists it.
     */
    private boolean showingBackButton;

    /**
     * Declared as an inner class so that getPageTitle can call the activity's getString.
     */
    public class SectionsPagerAdapter extends p {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // These hard-coded positions must match the Section order used by getPageTitle and the
            // tab set-up loop; reordering the enum means updating this switch too.
            switch (position) {
                case 0:
                    return HomeFragment.newInstance();
                case 1:
                    return DiscoverFragment.newInstance();
                case 2:
                    return WordsFragment.newInstance();
            }
            throw new IllegalArgumentException("Unexpected item position");
        }

        @Override
        public int getCount() {
            // Returns 3 with the current enum, and this is also the number of tabs set up in
            // setupMainViews.
            return Section.values().length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A position outside 0 to 2 fails on the array index before the switch is reached.
            switch (Section.values()[position]) {
                case HOME:
                    return getString(R.string.title_home);
                case DISCOVER:
                    return getString(R.string.title_discover);
                case WORDS:
                    return getString(R.string.title_words);
            }
            // Reached only if a Section constant is added without a matching case.
            return null;
        }
    }

    @Override
    public void onBrowseRequested() {
        selectDiscoverTab();
    }

    @Override
    public void restartActivity() {
        // Finishing first and then starting a fresh instance re-runs onCreate, which checks
        // isIntroDone again, so this can move from the introduction to the tabbed screen.
        finish();

        final Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void refreshBadge() {
        updateBadge();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results for request code 5673 that carry the Discover index in the tab extra switch
        // tabs; a missing extra reads as -1 and is ignored.
        if (requestCode == 5673 &&
                resultCode == RESULT_OK &&
                data.getIntExtra("org.pridara.duchinese.TAB", -1) == DISCOVER_INDEX) {
            selectDiscoverTab();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting and analytics are started before any other set-up, so failures later in
        // onCreate can be reported.
        Fabric.with(this, new Crashlytics());
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .build(this, getString(R.string.flurry_api_key));
        StartupInitializer.initialize(this);

        // Runs on every launch in both modes, so the channel exists before any lesson notification
        // is posted.
        createNotificationChannel();

        final UserAccount userAccount = UserAccount.get(this);
        // The orientation lock comes from a boolean resource, so resource qualifiers can turn it
        // on or off per device configuration.
        if (getResources().getBoolean(R.bool.portraitOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (!userAccount.isIntroDone()) {
            Configuration.setup(this);
            showIntroduction(userAccount);
        } else {
            // Persist default preference values so getBoolean() etc. will work
            PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

            // Must come before handleIntent and the back-button restore, because it installs the
            // toolbar as the action bar and creates the tabs those steps use.
            setupMainViews();
            userAccount.onLaunch();
            userAccount.applySettings(userAccount.getSettings());
            userAccount.save();

            StorageSetup.initialize(this);

            Configuration.setFirstLimit(10);
            Configuration.setSecondLimit(10);
            Configuration.start(this, 10, 10);
            SyncManager.get(this).sync(null);

            handleIntent(getIntent());

            // Saved back-button state is applied only in the tabbed mode; in introduction mode it
            // is ignored.
            if (savedInstanceState != null) {
                if (savedInstanceState.getBoolean("IsShowingBackButton", false)) {
                    setBackButtonVisible(true);
                }
            }

            // Created last. The setup callback checks lessonSync again because onDestroy may have
            // cleared it before setup finished.
            lessonSync = new BillingHelper(this);
            lessonSync.setup(new BillingHelper.SetupListener() {
                public void onSetupFinished(PurchaseResult result) {
                    if (lessonSync != null && result.isSuccess()) {
                        startSync();
                    }
                }
            });
        }
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26 (Android O), and earlier versions skip this
        // block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    "NewLessons",
                    "New Lessons",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            final NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    private void selectDiscoverTab() {
        // Selecting the tab also moves the ViewPager, because setupWithViewPager links the two.
        tabLayout.getTabAt(Section.DISCOVER.ordinal()).select();
    }

    private void openFacebook() {
        String facebookUrl;
        try {
            // An installed app at or above this version code gets a facewebmodal link that wraps
            // the page URL; older versions get a page-id link. If the app is not installed, the
            // lookup throws and the browser URL is used instead.
            final int versionCode = getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) {
                facebookUrl = "fb://facewebmodal/f?href=" + getString(R.string.facebook_url);
            } else {
                facebookUrl = "fb://page/" + getString(R.string.facebook_id);
            }
        } catch (final PackageManager.NameNotFoundException e) {
            // Facebook app isn't installed, open the page in the browser
            facebookUrl = getString(R.string.facebook_url);
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl)));
        Analytics.logFacebookOpened(this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Binds the search field to LessonSearchActivity's searchable configuration, so a
        // submitted query is sent to that activity.
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(this, LessonSearchActivity.class)));
        // Keeps the search field expanded instead of collapsing it to an icon.
        searchView.setIconifiedByDefault(false);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes the billing helper once and clears the field, which stops the setup callback
        // and the startSync retry loop.
        if (lessonSync != null) {
            lessonSync.dispose();
            lessonSync = null;
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // On the Discover tab with the back button showing, Back hides the button and
                // consumes the key instead of leaving the activity; in every other case the
                // default handling runs.
                if (tabLayout != null &&
                        tabLayout.getSelectedTabPosition() == Section.DISCOVER.ordinal() &&
                        showingBackButton) {
                    setBackButtonVisible(null);
                    return true;
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to this existing instance get the same notification handling as the
        // launch intent in onCreate.
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_subscription:
                startActivity(new Intent(this, SubscriptionActivity.class));
                return true;
            case R.id.action_facebook:
                openFacebook();
                return true;
            case R.id.action_feedback:
                Feedback.send(this);
                return true;
            case R.id.action_license:
                startActivity(new Intent(this, LicenseActivity.class));
                return true;
            case R.id.action_search:
                onSearchRequested();
                return true;
            case R.id.action_user_account:
                // Signed-out users are sent to the login screen and signed-in users to their
                // account screen.
                final UserAccount userAccount = UserAccount.get(this);
                if (!userAccount.isSignedIn()) {
                    startActivity(new Intent(this, UserLoginActivity.class));
                } else {
                    startActivity(new Intent(this, UserAccountActivity.class));
                }
                return true;
            case android.R.id.home:
                // Passing null to the String overload hides the back button.
                setBackButtonVisible((String) null);
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Recomputes the badge each time the screen returns to the front, because word counts may
        // change while another activity is shown.
        updateBadge();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a true value is stored; a missing key reads back as false in onCreate.
        if (showingBackButton) {
            outState.putBoolean("IsShowingBackButton", true);
        }
    }

    private void showIntroduction(final UserAccount userAccount) {
        setContentView(R.layout.activity_introduction);

        // onNext raises the adapter's position to the next page before scrolling to it, while
        // onPrevious only scrolls back and leaves the adapter position unchanged.
        adapter = new IntroductionPagerAdapter(getSupportFragmentManager(), userAccount, this,
                new IntroductionListener.NavigationListener() {
                    @Override
                    public void onNext() {
                        ((IntroductionPagerAdapter) adapter).setPosition(
                                viewPager.getCurrentItem() + 1);
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                    }

                    @Override
                    public void onPrevious() {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                    }
                });

        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(adapter);

        // Picks the page to resume at. A registration date selects the REGISTRATION step;
        // otherwise a saved character-set preference selects LEVEL; otherwise the value stays -1
        // and the pager starts at its first page.
        int configurationStep = -1;
        final boolean hasCharacterSet = PreferenceManager.getDefaultSharedPreferences(this)
                .contains("pref_key_character_set");
        if (userAccount.getRegistrationDate() != null) {
            configurationStep = IntroductionPagerAdapter.Step.REGISTRATION.ordinal();
        } else if (hasCharacterSet) {
            configurationStep = IntroductionPagerAdapter.Step.LEVEL.ordinal();
        }

        if (configurationStep != -1) {
            ((IntroductionPagerAdapter) adapter).setPosition(configurationStep);
            viewPager.setCurrentItem(configurationStep);
        }
    }

    private void setBackButtonVisible(final String searchText) {
        // Null and empty text both become null, so the button is shown only for non-empty text;
        // for example "abc" shows it and "" hides it.
        final String normalizedText = (searchText == null || searchText.length() != 0) ? searchText : null;
        setBackButtonVisible(normalizedText != null);
    }

    private void handleIntent(final Intent intent) {
        // All three course extras must be present. The course opens only when the id and path are
        // non-null (the title may be null), but the notification is logged either way.
        if (intent.hasExtra("course_id") && intent.hasExtra("course_title") && intent.hasExtra("course_path")) {
            final String courseId = intent.getStringExtra("course_id");
            final String courseTitle = intent.getStringExtra("course_title");
            final String coursePath = intent.getStringExtra("course_path");
            if (courseId != null && coursePath != null) {
                openCourse(courseId, courseTitle, coursePath, Analytics.Source.NOTIFICATION);
            }
            Analytics.logNotificationOpened(this, null, courseId);
        } else if (intent.hasExtra("document_id")) {
            final String documentId = intent.getStringExtra("document_id");
            if (documentId != null) {
                openDocument(documentId, Analytics.Source.NOTIFICATION);
            }
            Analytics.logNotificationOpened(this, documentId, null);
        } else if (intent.hasExtra("google.sent_time")) {
            Analytics.logNotificationOpened(this, null, null);
        }
    }

    private void setBackButtonVisible(final boolean visible) {
        getSupportActionBar().d(visible);
        getSupportActionBar().e(visible);
        // Keeps the flag matched to the action bar so that the back key and saved state see the
        // same value.
        showingBackButton = visible;
    }

    private void setBadgeText(final String text) {
        // GONE removes the badge from layout when the text is null; the text is set in both cases.
        badgeView.setVisibility(text != null ? View.VISIBLE : View.GONE);
        badgeView.setText(text);
    }

    private void setupMainViews() {
        setContentView(R.layout.activity_main);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        AppStorage.get(this);

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        adapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(adapter);
        // A limit of 2 keeps all three fragments alive: from tab 0, tab 2 is two pages away.
        viewPager.setOffscreenPageLimit(2);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // This creates one tab per page with the adapter's titles, which the loop below copies
        // into each custom tab view.
        tabLayout.setupWithViewPager(viewPager);

        for (int i = 0; i < Section.values().length; i++) {
            final TabLayout.Tab tab = tabLayout.getTabAt(i);

            // Set the tab view
            tab.setCustomView(R.layout.tab_main);
            final View view = tab.getCustomView();
            final TextView textView = view.findViewById(R.id.text);
            textView.setText(tab.getText());
            final ImageView iconView = view.findViewById(R.id.icon);
            int iconResource = 0;
            switch (Section.values()[i]) {
                case HOME:
                    iconResource = R.drawable.tab_home;
                    break;
                case DISCOVER:
                    iconResource = R.drawable.tab_lesson;
                    break;
                case WORDS:
                    iconResource = R.drawable.tab_word;
                    // The badge view is captured here, so this updateBadge call is the first one
                    // that can show anything.
                    badgeView = view.findViewById(R.id.badge);
                    updateBadge();
                    break;
            }
            iconView.setImageResource(iconResource);

            // Sets the initial selected state of each custom view to match the tab that is
            // selected at build time.
            view.setSelected(tabLayout.getSelectedTabPosition() == i);
        }
    }

    private void startSync() {
        if (lessonSync == null) {
            return;
        }

        final UserAccount userAccount = UserAccount.get(this);
        // The stored sku is read once, before the query, and the callback compares against this
        // captured value.
        final String storedSku = AuthTokens.getSku(this);
        final Context appContext = getApplicationContext();
        // If the billing helper throws BillingException, the exception is caught, this sync ends
        // and no retry is scheduled.
        try {
            final Subscription subscription = Subscription.get();
            final ArrayList<String> skus = subscription.getSkus();
            lessonSync.queryInventory(true, null, skus, new BillingHelper.QueryListener() {
                public void onQueryFinished(final PurchaseResult purchaseResult, final Inventory inventory) {
                    // A response of 0 with a non-null inventory is treated as success; any other
                    // outcome schedules a retry.
                    if (purchaseResult.getResponse() == 0 && inventory != null) {
                        String authSku = storedSku;
                        // The subscription's purchase list is replaced with the inventory's
                        // purchases before the stored sku is checked.
                        subscription.setPurchases(inventory.getPurchases());
                        // Validate the stored sku
                        if (authSku != null && !inventory.hasPurchase(authSku)) {
                            // Auth sku is in an invalid state, try to reauthenticate
                            AuthTokens.clearSku(MainActivity.this);
                            // Clearing both the stored and the local value makes the loop below
                            // look for another owned sku to verify.
                            authSku = null;
                        }
                        // If we don't have an auth sku, try to find one to reauthenticate
                        if (authSku == null) {
                            // Verifies each owned sku that differs from the sku stored before the
                            // query. Example: stored "A" is no longer owned, so it is cleared, and
                            // owned skus "B" and "C" are both verified; if nothing was stored,
                            // every owned sku is verified.
                            for (String sku : skus) {
                                if (inventory.hasPurchase(sku) && !sku.equals(storedSku)) {
                                    verifyPurchase(appContext, userAccount, inventory.getPurchase(sku));
                                }
                            }
                        }
                    } else {
                        // Try again in a moment
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Retries every 1000 ms until the query succeeds; startSync's null
                                // check ends the loop once onDestroy has cleared the helper.
                                startSync();
                            }
                        }, 1000);
                    }
                }

                // Sends one purchase for verification, and on success stores its token together
                // with the sku reported by the verifier.
                private void verifyPurchase(
                        final Context context,
                        final UserAccount account,
                        final Purchase purchase) {
                    PurchaseVerifier.verify(context, account, purchase, new PurchaseVerifier.VerifierCallback() {
                        @Override
                        public void onVerified(String sku, Purchase purchase) {
                            AuthTokens.store(context, purchase.getToken(), sku);
                        }

                        @Override
                        public void onVerificationError(PurchaseVerifier.VerificationError error) {

                        }
                    });
                }
            });
        } catch (final BillingHelper.BillingException ignored) {
        }
    }

    private void updateBadge() {
        if (badgeView == null) {
            return;
        }

        final WordStore wordStore = WordStore.get(this);
        // Starts from the count of new words and may lower it by the daily goal below.
        int count = wordStore.getNewCount();

        final int dailyGoal = UserAccount.get(this).getDailyGoal();
        final int readCount = wordStore.getReadCount();
        // A goal of 0 applies no cap. Example: 5 new words, goal 3 and 2 reads give 1 read to go,
        // so the count is 1; with 4 reads, reads to go is 0 and no badge shows.
        if (dailyGoal != 0) {
            final int readsToGo = Math.max(0, dailyGoal - readCount);
            count = Math.min(readsToGo, count);
        }
        if (count != 0) {
            // The badge shows a fixed character rather than the number.
            setBadgeText("新");
        } else {
            setBadgeText((String) null);
        }
    }
}
