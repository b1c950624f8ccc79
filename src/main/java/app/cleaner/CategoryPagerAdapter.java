/*
 * Feeds a fixed list of fragments to a view pager, one page per list entry in list order. Each
 * tab's title is looked up from the matching entry of the string-id array. The page count follows
 * the list size alone.
 */
package app.cleaner;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages over the given fragments; tab titles come from the string ids. Only the current page is
 * resumed, so a page's onResume means it is shown.
 */
public class CategoryPagerAdapter extends FragmentPagerAdapter {

    private final Context context;
    private final ArrayList<Fragment> fragments;
    private final int[] titleIds;

    public CategoryPagerAdapter(Context context, FragmentManager fm, ArrayList<Fragment> fragments, int[] titleIds) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
        // A null list gives an empty pager with zero pages rather than failing in getCount.
        this.fragments = fragments == null ? new ArrayList<Fragment>() : fragments;
        // Not checked against the list: it needs at least one id per fragment, or getPageTitle
        // throws ArrayIndexOutOfBoundsException.
        this.titleIds = titleIds;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(titleIds[position]);
    }
}
