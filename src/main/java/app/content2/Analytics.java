/*
 * Turns app actions and settings into named analytics events with string properties, or into user
 * properties, all through static methods. Each event goes through logEvent, which writes a line to
 * Logger2 and then passes the name and properties to sendToFirebase. From there toBundle and
 * CaseConverter turn the name, keys and values into snake case before FirebaseAnalytics gets them.
 * User properties get the same conversion in trackUserProperty. init must run first with the
 * Application: before it, every Firebase path returns without sending, while the few methods that
 * call the Mixpanel client named countly need that field already set.
 */
package app.content2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.collection.ArrayMap;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.Map;

import org.json.JSONObject;
import org.pridara.duchinese.models.json.JsonIntroductoryOffer;
import org.pridara.duchinese.ui.fragments.wordList.WordListFragment;
import org.pridara.duchinese.ui.views.marquee.TransliterationMode;
import org.pridara.duchinese.util.ChineseFont;

public class Analytics {
    /**
     * Null until init; sendToFirebase and trackUserProperty both check it and drop their data
     * while it is unset.
     */
    private static FirebaseAnalytics firebaseAnalytics;
    /**
     * Mixpanel client, set once by init; only logSubscribed and logChooseReadingMode use it, and
     * neither checks it for null.
     */
    private static MixpanelAPI countly;

    /**
     * Numbers are sent as decimal strings, for example 12 becomes "12", as in every numeric
     * property here; source must be non-null because getName is called on it.
     */
    public static void logLessonFinishedSaveWords(int wordCount, Source source) {
        Map<String, String> properties = new ArrayMap<>();
        properties.put("Word Count", Integer.toString(wordCount));
        properties.put("Source", source.getName());
        logEvent("LessonFinishedSaveWords", properties);
    }

    public static void logWordDetailsAction(WordAction wordAction) {
        Map<String, String> properties = new ArrayMap<>();
        // The enum's label is sent, not its constant name, so COPY_WORD is reported as "CopyWord".
        properties.put("Action", wordAction.label);
        logEvent("WordDetailsAction", properties);
    }

    public static void logLessonOverviewGrammarTabOpened(boolean isEmpty) {
        Map<String, String> properties = new ArrayMap<>();
        // Boolean.toString gives lower-case "true" or "false" here, unlike the "True"/"False"
        // strings the user-property methods build.
        properties.put("Empty", Boolean.toString(isEmpty));
        logEvent("LessonOverviewGrammarTabOpened", properties);
    }

    public static void logWordDetailsOpened(Source source) {
        Map<String, String> properties = new ArrayMap<>();
        properties.put("Source", source.getName());
        // Section is optional: a null section leaves the key out instead of putting a null value
        // in the map.
        if (source.getSection() != null) {
            properties.put("Section", source.getSection());
        }
        logEvent("WordDetailsOpened", properties);
    }

    public static void logLessonOverviewKeywordsTabOpened(boolean isEmpty) {
        Map<String, String> properties = new ArrayMap<>();
        properties.put("Empty", Boolean.toString(isEmpty));
        logEvent("LessonOverviewKeywordsTabOpened", properties);
    }

    public static void logWordGoalChanged(int newGoal) {
        Map<String, String> properties = new ArrayMap<>();
        properties.put("Goal", Integer.toString(newGoal));
        logEvent("WordGoalChanged", properties);
    }

    public static void logLessonOverviewNamesExpanded() {
        // Simple events carry no properties, so logEvent gets null and Firebase receives a null
        // parameter Bundle.
        logSimpleEvent("LessonOverviewNamesExpanded");
    }

    public static void logWordListOpened(String section) {
        Map<String, String> properties = new ArrayMap<>();
        properties.put("Section", section);
        logEvent("WordListOpened", properties);
    }

    public static void logLessonOverviewVotedForKeywords() {
        logSimpleEvent("LessonOverviewVotedForKeywords");
    }

    public static void logWordListSorted(WordListFragment.SortOrder sortOrder) {
        Map<String, String> properties = new ArrayMap<>();
        // The Order value comes from SortOrderLabels instead of the enum's own name.
        properties.put("Order", SortOrderLabels.toLabel(sortOrder));
        logEvent("WordListSorted", properties);
    }

    public static void logLicenseOpened() {
        logSimpleEvent("LicenseInformationOpened");
    }

    public static void logWordTestResults() {
        Map<String, String> properties = new ArrayMap<>();
        // WordTestAction has one constant, so the Action property is always its label
        // "PlayWordAudio".
        properties.put("Action", WordTestAction.PLAY_WORD_AUDIO.label);
        logEvent("WordTestResultsAction", properties);
    }

    public static void logListen(Source source) {
        Map<String, String> properties = new ArrayMap<>();
        properties.put("Source", source.getName());
        if (source.getSection() != null) {
            properties.put("Section", source.getSection());
        }
        logEvent("Listen", properties);
    }

    public static void logWordsTabOpened() {
        logSimpleEvent("WordsTabOpened");
    }

    public static void logMyPageTabOpened() {
        logSimpleEvent("MyPageTabOpened");
    }

    public static void logFontFamily(ChineseFont chineseFont) {
        String value = "System";
        // Any ChineseFont constant not matched below keeps "System"; chineseFont must be non-null,
        // since a switch on a null enum throws NullPointerException.
        switch (chineseFont) {
            case HEITI: value = "Heiti"; break;
            case SONGTI: value = "Songti"; break;
            case KAITI: value = "Kaiti"; break;
        }
        // Stored as a Firebase user property, not sent as an event, so it tags later events for
        // this user.
        trackUserProperty("FontFamily", value);
    }

    public static void logOpenExternalLink(String url) {
        Map<String, String> properties = new ArrayMap<>();
        properties.put("Link", url);
        logEvent("OpenExternalLink", properties);
    }

    public static void logIntroductoryOffer(JsonIntroductoryOffer introductoryOffer) {
        // The offer type's enum name in lower case is the base. For a discount, the percentage is
        // cast to int and appended, and the cast drops any fraction, so 33.7 adds "33".
        String value = introductoryOffer.getOfferType().name().toLowerCase();
        if (introductoryOffer.isDiscount()) {
            value = value + Integer.toString((int) introductoryOffer.getOfferPercentage());
        }
        trackUserProperty("IntroductoryOffer", value);
    }

    public static void logOpenFromPushNotification(String documentId, String courseId) {
        Map<String, String> properties = new ArrayMap<>();
        // Either id may be null and is then left out; with both null the event is still sent, with
        // an empty map.
        if (documentId != null) properties.put("Document Id", documentId);
        if (courseId != null) properties.put("Course Id", courseId);
        logEvent("OpenFromPushNotification", properties);
    }

    public static void logLoggedIn(boolean loggedIn) {
        // The boolean becomes "True" or "False", and trackUserProperty converts that string again
        // before Firebase sees it.
        trackUserProperty("LoggedIn", loggedIn ? "True" : "False");
    }

    public static void logOpenHelpUs() {
        logSimpleEvent("OpenHelpUs");
    }

    public static void logSubscribed(boolean subscriber) {
        String value = subscriber ? "True" : "False";
        trackUserProperty("Subscriber", value);
        // This line dereferences countly directly, unlike the trackUserProperty call above, so
        // init must have run first. Mixpanel gets the raw "True" or "False" without case
        // conversion.
        countly.getPeople().set("Subscriber", value);
    }

    public static void logOpenHelpUsFeedback() {
        logSimpleEvent("OpenHelpUsFeedback");
    }

    /**
     * A no-op until init sets firebaseAnalytics. Both name and value pass through
     * CaseConverter.camelCaseToSnakeCase, so the strings given here are not sent verbatim.
     */
    public static void trackUserProperty(String propertyName, String value) {
        if (firebaseAnalytics == null) return;

        String snakeCaseName = CaseConverter.camelCaseToSnakeCase(propertyName);
        String snakeCaseValue = CaseConverter.camelCaseToSnakeCase(value);

        firebaseAnalytics.setUserProperty(snakeCaseName, snakeCaseValue);
    }

    public static void logOpenHelpUsReview() {
        logSimpleEvent("OpenHelpUsReview");
    }

    public static void logDifficultCharactersOnly(boolean showDifficultCharactersOnly) {
        trackUserProperty("DifficultCharactersOnly", showDifficultCharactersOnly ? "True" : "False");
    }

    public static void logOpenHelpUsShare() {
        logSimpleEvent("OpenHelpUsShare");
    }

    /**
     * Same pattern as the other boolean settings: one user property whose value is "True" or
     * "False".
     */
    public static void logShowGrammarHighlight(boolean highlightGrammar) {
        trackUserProperty("ShowGrammarHighlight", highlightGrammar ? "True" : "False");
    }

    public static void logPremiumInfoPressedNo() {
        logSimpleEvent("PremiumInfoPressedNo");
    }

    public static void logShowHskUnderline(boolean underlineHsk) {
        trackUserProperty("ShowHskUnderline", underlineHsk ? "True" : "False");
    }

    public static void logPremiumInfoPressedYes() {
        logSimpleEvent("PremiumInfoPressedYes");
    }

    public static void logShowTransliteration(boolean showTransliteration) {
        trackUserProperty("ShowTransliteration", showTransliteration ? "True" : "False");
    }

    public static void logPremiumInfoShown(PremiumInfoCategory category) {
        Map<String, String> properties = new ArrayMap<>();
        // category must be non-null; its label, such as "PremiumLesson", is sent rather than the
        // constant name.
        properties.put("Category", category.getLabel());
        logEvent("PremiumInfoShown", properties);
    }

    public static void logTransliterationMode(TransliterationMode mode) {
        String value = "Pinyin";
        // Every mode other than the two matched below reports "Pinyin"; mode must be non-null for
        // the switch.
        switch (mode) {
            case TRANSLITERATION_MODE_TONE_MARKS: value = "Tonemarks"; break;
            case TRANSLITERATION_MODE_BOPOMOFO: value = "Bopomofo"; break;
        }
        trackUserProperty("TransliterationMode", value);
    }

    public static void logPromotionViewed(String promotionId) {
        // A null id returns before anything, even the Logger2 line, is written.
        if (promotionId == null) return;
        Map<String, String> properties = new ArrayMap<>();
        properties.put("Id", promotionId);
        logEvent("PromotionClicked", properties);
    }

    public static void logViewDocument(String documentId, String stringLevel, Source source) {
        // Both documentId and level are required, and a missing one skips the event silently;
        // source has no check and must be supplied.
        if (documentId == null || stringLevel == null) return;
        Map<String, String> properties = new ArrayMap<>();
        properties.put("Document Id", documentId);
        properties.put("Level", stringLevel);
        properties.put("Source", source.getName());
        if (source.getSection() != null) {
            properties.put("Section", source.getSection());
        }
        logEvent("ViewDocument", properties);
    }

    public static void logPromotionShown(String promotionId) {
        if (promotionId == null) return;
        Map<String, String> properties = new ArrayMap<>();
        properties.put("Id", promotionId);
        logEvent("PromotionShown", properties);
    }

    public static void logPurchase(String productId) {
        // A null product id skips the event.
        if (productId == null) return;
        Map<String, String> properties = new ArrayMap<>();
        properties.put("Product", productId);
        logEvent("Purchase", properties);
    }

    public static void logReadingScreenChangePageButtonTapped(boolean right) {
        Map<String, String> properties = new ArrayMap<>();
        // true sends "Right", false sends "Left".
        properties.put("Direction", right ? "Right" : "Left");
        logEvent("ReadingScreenChangePageButtonTapped", properties);
    }

    public static void logReadingScreenFinishTapped() {
        logSimpleEvent("ReadingScreenFinishTapped");
    }

    public static void logReadingScreenGrammarButtonTapped() {
        logSimpleEvent("ReadingScreenGrammarButtonTapped");
    }

    public static void logReadingScreenHskButtonTapped() {
        logSimpleEvent("ReadingScreenHskButtonTapped");
    }

    public static void logReadingScreenMarkReadTapped() {
        logSimpleEvent("ReadingScreenMarkReadTapped");
    }

    public static void logReadingScreenPinyinButtonTapped() {
        logSimpleEvent("ReadingScreenPinyinButtonTapped");
    }

    public static void logGrammarViewArticle(Source source, String slug) {
        Map<String, String> properties = new ArrayMap<>();
        properties.put("Slug", slug);
        // Source is optional here, unlike logViewDocument; without it only the slug is sent.
        if (source != null) {
            properties.put("Source", source.getName());
        }
        logEvent("GrammarViewArticle", properties);
    }

    public static void logReadingScreenReadAgainTapped() {
        logSimpleEvent("ReadingScreenReadAgainTapped");
    }

    public static void logGuideViewArticle(Source source, String slug) {
        Map<String, String> properties = new ArrayMap<>();
        properties.put("Slug", slug);
        if (source != null) {
            properties.put("Source", source.getName());
        }
        logEvent("GuideViewArticle", properties);
    }

    public static void logReadingScreenSpeedButtonTapped() {
        logSimpleEvent("ReadingScreenSpeedButtonTapped");
    }

    /**
     * getKey lower-cases the constant name, so KANA gives "kana"; logChooseReadingMode sends that
     * key.
     */
    public enum ReadingMode {
        KANA,
        KANJI;

        String getKey() {
            return name().toLowerCase();
        }
    }

    /**
     * Each constant carries the label that logPremiumInfoShown sends as its Category property.
     */
    public enum PremiumInfoCategory {
        DOWNLOAD("Download"),
        LISTEN("Listen"),
        PREMIUM_LESSON("PremiumLesson"),
        OPEN_LESSON("OpenLesson"),
        FONT("Font");

        private final String label;

        PremiumInfoCategory(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Creates each client only once, so repeated calls keep the existing instances. A
     * non-Application context throws IllegalArgumentException before either client is touched.
     */
    public static void init(Context context) {
        if ((context instanceof Application) == false)
            throw new IllegalArgumentException("Application context required");

        if (countly == null) {
            countly = MixpanelAPI.getInstance(context.getApplicationContext(), "YOUR_COUNTLY_APP_KEY", true);
            // The id from getDistinctId is passed back to identify only when non-null.
            String deviceId = countly.getDistinctId();
            if (deviceId != null) {
                countly.identify(deviceId, true);
            }
        }

        if (firebaseAnalytics == null) {
            // Firebase receives context itself, which the check above has already shown to be the
            // Application.
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
    }

    /**
     * Reports the activity a screen is shown in, by its class name.
     */
    public static void attach(Activity activity) {
        Map<String, String> properties = new ArrayMap<>();
        properties.put("Screen", activity.getClass().getSimpleName());
        logEvent("ScreenView", properties);
    }

    public static void logReadingScreenTranslationHidden() {
        logSimpleEvent("ReadingScreenTranslationHidden");
    }

    /**
     * Passing null tells logEvent to log only the bare name and send no parameters.
     */
    private static void logSimpleEvent(String name) {
        logEvent(name, null);
    }

    public static void logSaveWord(String level) {
        Map<String, String> properties = new ArrayMap<>();
        properties.put("Level", level);
        logEvent("SaveWord", properties);
    }

    /**
     * Every event is written to Logger2 first and then offered to Firebase. The log line includes
     * the map's toString, for example Event: ChooseLevel [{Level=HSK1}].
     */
    private static void logEvent(String name, Map<String, String> properties) {
        if (properties != null) {
            Logger2.log("Analytics", "Event: " + name + " [" + properties + "]");
        } else {
            Logger2.log("Analytics", "Event: " + name);
        }

        sendToFirebase(name, properties);
    }

    public static void logSectionShuffled() {
        logEvent("SectionShuffled", null);
    }

    private static void sendToFirebase(String name, Map<String, String> properties) {
        // Before init the event is dropped here, after logEvent has already written it to Logger2.
        if (firebaseAnalytics == null) return;

        String snakeCaseName = CaseConverter.camelCaseToSnakeCase(name);
        // A null map gives a null Bundle, which FirebaseAnalytics.logEvent accepts as an event
        // with no parameters.
        Bundle parameters = toBundle(properties);

        firebaseAnalytics.logEvent(snakeCaseName, parameters);
    }

    public static void logSeriesIntroArticle(String slug) {
        Map<String, String> properties = new ArrayMap<>();
        properties.put("Slug", slug);
        logEvent("SeriesIntroArticle", properties);
    }

    /**
     * null in gives null out. Keys and values both go through CaseConverter.camelCaseToSnakeCase, so
     * "Document Id" is not sent as written.
     */
    private static Bundle toBundle(Map<String, String> properties) {
        if (properties == null) return null;
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            bundle.putString(CaseConverter.camelCaseToSnakeCase(entry.getKey()), CaseConverter.camelCaseToSnakeCase(entry.getValue()));
        }
        return bundle;
    }

    public static void logSettingsOpened() {
        logSimpleEvent("SettingsOpened");
    }

    /**
     * Only logChooseReadingMode uses this. Any exception is swallowed, including the
     * NullPointerException a null map would raise, so the result can be empty or hold just the
     * entries added before the failure.
     */
    private static JSONObject toJson(Map<String, String> properties) {
        JSONObject jsonObject = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception ignored) {
        }
        return jsonObject;
    }

    public static void logStatisticsBarShowCharacters() {
        logSimpleEvent("StatisticsBarShowCharacters");
    }

    public static void logAudioDownloadFailed() {
        logSimpleEvent("AudioDownloadFailed");
    }

    public static void logStatisticsBarShowLessTapped() {
        logSimpleEvent("StatisticsBarShowLessTapped");
    }

    public static void logBookmarkedOnList() {
        logSimpleEvent("BookmarkedOnList");
    }

    public static void logFavoritesViewed() {
        logSimpleEvent("FavoritesViewed");
    }

    public static void logMarkedDownloadedViewed() {
        logSimpleEvent("MarkedDownloadedViewed");
    }

    public static void logStatisticsBarShowLessons() {
        logSimpleEvent("StatisticsBarShowLessons");
    }

    public static void logCampaignDetails(String source, String medium, String campaign, String term, String content) {
        // term and content alone are not enough: the event needs at least one of source, medium or
        // campaign.
        if (source == null && medium == null && campaign == null) return;

        // Unlike the other events, this checks Firebase before logEvent, so before init nothing is
        // written to Logger2 either.
        if (firebaseAnalytics == null) return;

        ArrayMap<String, String> properties = new ArrayMap<>();
        if (source != null) properties.put("source", source);
        if (medium != null) properties.put("medium", medium);
        if (campaign != null) properties.put("campaign", campaign);
        if (term != null) properties.put("term", term);
        if (content != null) properties.put("content", content);

        // The name is already snake case and the keys are lower case, yet both still go through
        // camelCaseToSnakeCase in sendToFirebase and toBundle.
        logEvent("campaign_details", properties);
    }


    public static void logStatisticsBarShowMoreTapped() {
        logSimpleEvent("StatisticsBarShowMoreTapped");
    }

    public static void logCharacterSetChanged() {
        logSimpleEvent("CharacterSetChanged");
    }

    public static void logStatisticsBarShowWords() {
        logSimpleEvent("StatisticsBarShowWords");
    }

    public static void logChooseLevel(String stringLevel) {
        // A null level skips the event.
        if (stringLevel == null) return;
        Map<String, String> properties = new ArrayMap<>();
        properties.put("Level", stringLevel);
        logEvent("ChooseLevel", properties);
    }

    public static void logStatisticsCreateAccountTapped() {
        logSimpleEvent("StatisticsCreateAccountTapped");
    }

    /**
     * The only method that reaches every sink: a Firebase event, a Firebase user property, a
     * Mixpanel event whose properties come from toJson, and a Mixpanel people property, all named
     * "ChooseReadingMode". The countly calls need init to have run.
     */
    public static void logChooseReadingMode(ReadingMode mode) {
        Map<String, String> properties = new ArrayMap<>();
        properties.put("Mode", mode.getKey());
        logEvent("ChooseReadingMode", properties);
        trackUserProperty("ChooseReadingMode", mode.getKey());
        countly.track("ChooseReadingMode", toJson(properties));
        countly.getPeople().set("ChooseReadingMode", mode.getKey());
    }

    public static void logSubscriptionViewOpened() {
        logSimpleEvent("SubscriptionViewOpened");
    }

    public static void logConfigureFilterOpened() {
        logSimpleEvent("ConfigureMyLatestOpened");
    }

    public static void logLessonFilterChanged() {
        logSimpleEvent("LessonFilterChanged");
    }

    public static void logTapAuthorBanner(String name) {
        if (name == null) return;
        Map<String, String> properties = new ArrayMap<>();
        properties.put("Author", name);
        logEvent("TapAuthorBanner", properties);
    }

    public static void logContactUsTapped() {
        logSimpleEvent("ContactUsTapped");
    }

    public static void logUserAccountViewOpened() {
        logSimpleEvent("UserAccountViewOpened");
    }

    public static void logContinueStudyingCardDeleted(int cardIndex, int totalCards) {
        Map<String, String> properties = new ArrayMap<>();
        // Index and total are both sent as strings, and nothing checks that cardIndex is below
        // totalCards.
        properties.put("Card Index", Integer.toString(cardIndex));
        properties.put("Total Cards", Integer.toString(totalCards));
        logEvent("ContinueStudyingCardDeleted", properties);
    }

    public static void logUserLoggedIn() {
        logSimpleEvent("UserLoggedIn");
    }

    public static void logContinueStudyingCardViewed(int cardIndex, int totalCards) {
        Map<String, String> properties = new ArrayMap<>();
        properties.put("Card Index", Integer.toString(cardIndex));
        properties.put("Total Cards", Integer.toString(totalCards));
        logEvent("ContinueStudyingCardViewed", properties);
    }

    public static void logViewCourse(String courseId, Source source) {
        // A null courseId skips the event; source must be non-null.
        if (courseId == null) return;
        Map<String, String> properties = new ArrayMap<>();
        properties.put("Course Id", courseId);
        properties.put("Source", source.getName());
        if (source.getSection() != null) {
            properties.put("Section", source.getSection());
        }
        logEvent("ViewCourse", properties);
    }

    /**
     * The course screen reports the same event as logViewCourse; the context is not needed.
     */
    public static void logCourseOpened(Context context, String courseId, Source source) {
        logViewCourse(courseId, source);
    }

    public static void logDownload() {
        logSimpleEvent("Download");
    }

    public static void logViewPreview(String documentId, String stringLevel, Source source) {
        // Same checks and properties as logViewDocument, but sent under the ViewPreview event
        // name.
        if (documentId == null || stringLevel == null) return;
        Map<String, String> properties = new ArrayMap<>();
        properties.put("Document Id", documentId);
        properties.put("Level", stringLevel);
        properties.put("Source", source.getName());
        if (source.getSection() != null) {
            properties.put("Section", source.getSection());
        }
        logEvent("ViewPreview", properties);
    }

    public static void logExportSucceeded(String exportType) {
        Map<String, String> properties = new ArrayMap<>();
        properties.put("Type", exportType);
        logEvent("ExportSucceeded", properties);
    }

    public static void logWeeklyReadingCalendarArrowPressed(boolean right) {
        Map<String, String> properties = new ArrayMap<>();
        // true sends "Right", false sends "Left", as on the reading screen.
        properties.put("Direction", right ? "Right" : "Left");
        logEvent("WeeklyReadingCalendarArrowPressed", properties);
    }

    public static void logExportTapped() {
        logSimpleEvent("ExportTapped");
    }

    public static void logExternalDictionaryOpened(String dictionary) {
        Map<String, String> properties = new ArrayMap<>();
        properties.put("Dictionary", dictionary);
        logEvent("ExternalDictionaryOpened", properties);
    }

    public static void logWeeklyReadingGoalRemoved() {
        logSimpleEvent("WeeklyReadingGoalRemoved");
    }

    public static void logGuideOpen(String slug) {
        Map<String, String> properties = new ArrayMap<>();
        properties.put("Slug", slug);
        logEvent("GuideOpen", properties);
    }

    public static void logWeeklyReadingGoalSet(int goal) {
        Map<String, String> properties = new ArrayMap<>();
        properties.put("Goal", Integer.toString(goal));
        logEvent("WeeklyReadingGoalSet", properties);
    }

    public static void logIntroductionFinishedPage(String pageTitle) {
        // A null page title skips the event.
        if (pageTitle == null) return;
        Map<String, String> properties = new ArrayMap<>();
        properties.put("Page", pageTitle);
        logEvent("IntroductionFinishedPage", properties);
    }

    public static void logWeeklyReadingGoalSettingOpened() {
        logSimpleEvent("WeeklyReadingGoalSettingOpened");
    }

    public static void logIntroductionSlideSwiped(String pageTitle) {
        // A null page title skips the event, as in logIntroductionFinishedPage.
        if (pageTitle == null) return;
        Map<String, String> properties = new ArrayMap<>();
        properties.put("Page", pageTitle);
        logEvent("IntroductionSlideSwiped", properties);
    }

    public static void logWeeklyReadingReminderRemoved() {
        logSimpleEvent("WeeklyReadingReminderRemoved");
    }

    public static void logLessonFinishedLearnedWordsTapped() {
        logSimpleEvent("LessonFinishedLearnedWordsTapped");
    }

    public static void logWeeklyReadingReminderSet(int days) {
        Map<String, String> properties = new ArrayMap<>();
        // days is sent as its decimal string, so 3 becomes "3".
        properties.put("Days", Integer.toString(days));
        logEvent("WeeklyReadingReminderSet", properties);
    }

    public static void logLessonFinishedNewWordsTapped() {
        logSimpleEvent("LessonFinishedNewWordsTapped");
    }

    public static void logWeeklyReadingReminderSettingOpened() {
        logSimpleEvent("WeeklyReadingReminderSettingOpened");
    }
}
