package filter;

import app.content2.Analytics;

/** Reports changes the user makes to the lesson filter. */
public final class AnalyticsTracker {
  private AnalyticsTracker() {
  }

  public static void filterChanged() {
    Analytics.logLessonFilterChanged();
  }
}
