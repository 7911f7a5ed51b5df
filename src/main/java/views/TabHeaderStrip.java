/*
 * A TabLayout kept in step with a ViewPager in both directions. Its own selection listener moves
 * the pager, and setPager registers the library's page-change listener that moves the selection.
 */
package views;

import android.content.Context;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Tab titles above a ViewPager: tapping a tab shows its page, and swiping the pager marks its tab.
 */
public class TabHeaderStrip extends TabLayout {

    private ViewPager pager;

    public TabHeaderStrip(Context context) {
        super(context);
        addOnTabSelectedListener(new OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab tab) {
                // A tab selected before setPager is called changes no page.
                if (pager != null) {
                    pager.setCurrentItem(tab.getPosition());
                }
            }

            @Override
            public void onTabUnselected(Tab tab) {
            }

            @Override
            public void onTabReselected(Tab tab) {
            }
        });
    }

    public void setPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(new TabLayoutOnPageChangeListener(this));
    }

    public void addTab(String title, int index) {
        // index is the position at which the tab is inserted, passed through to TabLayout.addTab.
        addTab(newTab().setText(title), index);
    }
}
