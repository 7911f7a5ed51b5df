package elvovio.android.bibliofil.emergency;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * An adapter for the view pager in EmergencyStartPage
 */
public class EmergencyPagerAdapter extends FragmentPagerAdapter {
    /**
     * Only addPage fills it.
     */
    private final ArrayList<Fragment> mFragments = new ArrayList<>();

    /**
     * Constructs an adapter
     * @param fm The fragment manager
     */
    EmergencyPagerAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    /**
     * Gets the number of fragments handled by this adapter
     * @return The number of fragments
     */
    @Override
    public int getCount() {
        return mFragments.size();
    }

    /**
     * Gets a fragment to display
     * @param position The position of the fragment
     * @return The fragment at the specified position
     */
    @Override
    public Fragment getItem(int position) {
        // A position outside 0..getCount()-1 throws IndexOutOfBoundsException.
        return mFragments.get(position);
    }

    /**
     * Adds a new fragment and notifies the pager
     * @param toAdd The fragment to add
     */
    public void addPage(Fragment toAdd) {
        mFragments.add(toAdd);
        // Tells the pager the count changed so the new page appears.
        notifyDataSetChanged();
    }
}
