/*
 * Supplies the onboarding pages to a ViewPager. The step list depends on the Android version, and
 * getCount() exposes only a prefix of it, which setVisibleCount() widens or narrows. Each step
 * maps to a page fragment in getItem() and a title in getPageTitle(). Every instantiateItem() call
 * gives the fragment the shared next-listener and its position, which the fragment uses to filter
 * page-change broadcasts.
 */
package app.onboarding;

import android.content.Context;
import android.os.Build;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import org.pridara.duchinese.R;

public class OnboardingPagerAdapter extends FragmentPagerAdapter {
    /**
     * Starts at 1, so before setVisibleCount() is called only the first step is shown.
     */
    private int visibleCount = 1;
    private final Context context;
    private final OnboardingStepFragment.OnNextListener listener;

    public enum Step {
        ONBOARDING,
        LEVEL,
        CHARSET,
        NOTIFICATION,
        REGISTRATION;

        public static Step[] getSteps() {
            // On API 33 (TIRAMISU) and later, the NOTIFICATION step is included, giving five
            // pages; older versions get four.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return new Step[]{ONBOARDING, LEVEL, CHARSET, NOTIFICATION, REGISTRATION};
            }
            return new Step[]{ONBOARDING, LEVEL, CHARSET, REGISTRATION};
        }

        public static Step[] getLegacySteps() {
            return new Step[]{LEVEL, CHARSET, NOTIFICATION};
        }}

    public OnboardingPagerAdapter(FragmentManager fm, Context context,
                                  OnboardingStepFragment.OnNextListener listener) {
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen is resumed and the
        // others stop at STARTED, so a page's onResume() work runs only while it is current.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
        this.listener = listener;
    }

    /**
     * Rebuilt on every call, but the result depends only on the SDK level, so a position maps to
     * the same step throughout.
     */
    private Step[] getPages() {
        return Step.getSteps();
    }

    @Override
    public int getCount() {
        // Capped by the number of steps: on API 33, setVisibleCount(10) stores 11, but the count
        // is still 5.
        return Math.min(visibleCount, getPages().length);
    }

    @Override
    public CharSequence getPageTitle(int i) {
        switch (getPages()[i]) {
            case ONBOARDING:
                return "";
            case CHARSET:
                return context.getString(R.string.title_charset);
            case LEVEL:
                return context.getString(R.string._title_level);
            case NOTIFICATION:
                return context.getString(R.string.title_notification);
            case REGISTRATION:
                return context.getString(R.string.title_registration);
            default:
                // Unreachable for the current steps; a new Step needs a case here and in getItem().
                throw new IncompatibleClassChangeError();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int i) {
        OnboardingStepFragment stepFragment = (OnboardingStepFragment) super.instantiateItem(viewGroup, i);
        stepFragment.setNextListener(this.listener);
        // Set on every instantiateItem() call, so a reused fragment still gets the position that matches
        // EXTRA_PAGE_POSITION broadcasts.
        stepFragment.setPagePosition(i);
        return stepFragment;
    }

    @Override
    public Fragment getItem(int i) {
        switch (getPages()[i]) {
            case ONBOARDING:
                return new HighlightRenderer();
            case CHARSET:
                return new CharsetFragment();
            case LEVEL:
                return new LevelFragment();
            case NOTIFICATION:
                return new NotificationFragment();
            case REGISTRATION:
                return new IntroOfferFragment();
            default:
                throw new IncompatibleClassChangeError();
        }
    }

    public void setVisibleCount(int visibleCount) {
        // The argument counts pages beyond the first: setVisibleCount(2) shows 3 pages. notifyDataSetChanged() is
        // called only when the count actually changes.
        int newVisibleCount = visibleCount + 1;
        if (newVisibleCount == this.visibleCount) return;
        this.visibleCount = newVisibleCount;
        notifyDataSetChanged();
    }


}
