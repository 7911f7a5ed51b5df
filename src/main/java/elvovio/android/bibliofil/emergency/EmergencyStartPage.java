package elvovio.android.bibliofil.emergency;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import elvovio.android.bibliofil.R;
import elvovio.android.bibliofil.libraryActivities.AppHelper;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import views.TabHeaderStrip;

/**
 * Three tabs in a ViewPager inside a SwipeRefreshLayout. Pulling down refreshes the current tab's
 * log.
 */
public class EmergencyStartPage extends FragmentActivity {

    private final String tabIndexKey = "instance_tab_index";
    private final String loanNumberKey = "instance_loanNumber";
    private final String barcodeKey = "instance_barcode";

    private final int loanTabIndex = 0;
    private final int barcodeTabIndex = 1;
    private final int returnTabIndex = 2;

    private SwipeRefreshLayout refreshLayout;
    private ViewPager pager;
    private EmergencyPagerAdapter pagerAdapter;

    private float touchStartX;
    private int touchSlop;
    private boolean scrolling = false;

    /**
     * Static, so the list outlives activity recreation and is shared with EditLogActivity.
     * loadLoans fills it only while it is empty.
     */
    static ArrayList<EmergencyEntry> loans = new ArrayList<>();
    static int requestCode = 1;
    /**
     * The stored entries as the transfer page receives them, rebuilt from loans.
     */
    static ArrayList<TransactionEntry> transactions = new ArrayList<>();


    private void setupViews() {

        refreshLayout = new SwipeRefreshLayout(this){
            // asks the current page whether its log can still scroll
            @Override
            public boolean canChildScrollUp() {
                // With no pager or adapter, or an unknown page type, the result is false.
                if(pager != null && pagerAdapter != null) {
                    Fragment currentFragment = pagerAdapter.getItem(pager.getCurrentItem());
                    if(currentFragment instanceof EmergencyEntryFragment) {
                        return ((EmergencyEntryFragment) currentFragment).isLogScrollable();
                    }else if(currentFragment instanceof EmergencyItemFragment){
                        return ((EmergencyItemFragment) currentFragment).isLogScrollable();
                    } else if(currentFragment instanceof TransferFragment) {
                        return ((TransferFragment) currentFragment).canScrollUp();
                    }
                }
                return false;
            }
            // Horizontal movement of the pager keeps the gesture from starting a refresh.
            @Override
            public boolean onInterceptTouchEvent(MotionEvent m) {
                switch (m.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if(pager != null) {
                            // Remembers the pager offset at touch-down. Any change afterwards,
                            // even one pixel, counts as a tab swipe.
                            touchStartX = pager.getScrollX();
                        }
                        scrolling = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The flag holds until the next ACTION_DOWN, so the rest of a horizontal
                        // gesture is never taken for a refresh.
                        if(scrolling) return false; // no need to test if we are already scrolling the pager

                        if(pager != null
                                && Math.abs(touchStartX - pager.getScrollX()) > 0
                        ) {
                            scrolling = true;
                            return false; // helps us avoid refreshing while we switch tabs
                        }
                        break;
                }

                // if none of the above, continue with super implementation
                return super.onInterceptTouchEvent(m);
            }
        };
        AppHelper.assignViewId(refreshLayout);
        refreshLayout.setFitsSystemWindows(true);
        refreshLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        RelativeLayout pagerContainer = new RelativeLayout(this);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            pagerContainer.setBackgroundColor(getColor(R.color.background));
        }
        AppHelper.assignViewId(pagerContainer);

        TabHeaderStrip tabStrip = new TabHeaderStrip(this);
        AppHelper.assignViewId(tabStrip);
        tabStrip.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        pager = new ViewPager(this);
        AppHelper.assignViewId(pager);
        pagerAdapter = new EmergencyPagerAdapter(this.getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // BELOW needs tabStrip's id; both views are children of pagerContainer, so the rule can
        // resolve.
        params.addRule(RelativeLayout.BELOW, tabStrip.getId());
        pager.setLayoutParams(params);

        refreshLayout.addView(pagerContainer);
        pagerContainer.addView(tabStrip);
        pagerContainer.addView(pager);

        setContentView(refreshLayout);

        tabStrip.setPager(pager);

        // Tab indices 0, 1, 2 must match the order of the addPage calls below.
        tabStrip.addTab(getString(R.string.loan_tab_title), loanTabIndex);
        tabStrip.addTab(getString(R.string.item_tab_title), barcodeTabIndex);
        tabStrip.addTab(getString(R.string.transfer_tab_title), returnTabIndex);

        // Note: the order in which the fragments get added to the pager adapter must match the
        // order in which the tabs are added to the tab strip:
        pagerAdapter.addPage(new EmergencyEntryFragment());
        pagerAdapter.addPage(new EmergencyItemFragment());
        pagerAdapter.addPage(new TransferFragment());

        refreshLayout.setOnRefreshListener(this::refreshCurrentPage);
    }

    /**
     * Without a pager or adapter the spinner is stopped at once. Otherwise nothing here stops it;
     * stopRefreshing does that.
     */
    private void refreshCurrentPage() {
        if(pager != null && pagerAdapter != null) {
            Fragment fragment = pagerAdapter.getItem(pager.getCurrentItem());
            refreshFragment(fragment);
        }else{
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Fragments of any other type are ignored.
     */
    private void refreshFragment(Fragment fragment) {
        // refresh the items log in the current fragment
        if (fragment instanceof EmergencyEntryFragment) {
            ((EmergencyEntryFragment) fragment).refreshLog();
        } else if (fragment instanceof EmergencyItemFragment) {
            ((EmergencyItemFragment) fragment).refreshLog();
        } else if(fragment instanceof TransferFragment) {
            ((TransferFragment) fragment).sendTransactionsToWebView();
        }
    }

    /**
     * Each stored preference value is one entry whose lines start with resource-defined prefixes.
     * The main line must split on spaces into exactly 7 tokens, in the order formatTransactionLine
     * writes them: prefix, type, unit, action, date, time, count. A unit containing a space makes
     * it 8 tokens, and the line is skipped.
     */
    private void loadLoans() {
        if(loans.size() == 0) {
            Map preferences = getSharedPreferences(getString(R.string.pendingLogsFile),
                    MODE_PRIVATE).getAll();
            // The values are cast to String unchecked; a non-string value fails inside the try
            // below and only that entry is skipped.
            for(Map.Entry<String, String> e : (Set<Map.Entry<String,String>>) preferences
                                                                    .entrySet()) {
                try {
                    EmergencyEntry loanEntry = new EmergencyEntry();

                    String[] logEntry = e.getValue().split("\n");
                    for(String line : logEntry) {
                        if(line.startsWith(getString(R.string.trLineHeader))) {
                            String[] lineParts = line.split(" ");
                            if(lineParts.length == 7) {
                                loanEntry.setType(lineParts[1]);
                                loanEntry.setUnit(lineParts[2]);
                                loanEntry.setAction(lineParts[3]);
                                loanEntry.setDate(lineParts[4]);
                                loanEntry.setTime(lineParts[5]);
                                loanEntry.setCount(Integer.parseInt(lineParts[6]));
                            }

                        }else if(line.startsWith(getString(R.string.lblNumber))) {
                            String[] substrings = line.split(" ");
                            // A missing or non-numeric second token throws, and the whole entry is
                            // dropped by the catch.
                            loanEntry.setLocalUser(Integer.parseInt(substrings[1]));

                        }else if(line.startsWith(getString(R.string.lblText))) {
                            String[] substrings = line.split(" ");
                            // A remote user is kept only when exactly one token follows the prefix.
                            if(substrings.length == 2) {
                                loanEntry.setRemoteUser(substrings[1]);
                            }
                        }

                    }

                    // An entry is added even when no line matched, leaving it with default values.
                    loans.add(loanEntry);
                }catch(Exception ex){
                    ex.printStackTrace();
                }

            }

        }
        syncTransactions();
    }

    /**
     * Each transaction mirrors a stored entry field for field, in the order of the stored line,
     * so the pushed line equals the stored line less its header.
     */
    private static void syncTransactions() {
        transactions = new ArrayList<>();
        for(EmergencyEntry entry : loans) {
            TransactionEntry transaction = new TransactionEntry();
            transaction.setType(entry.getType());
            transaction.setUnit(entry.getUnit());
            transaction.setAction(entry.getAction());
            transaction.setDate(entry.getDate());
            transaction.setTime(entry.getTime());
            transaction.setCount(entry.getCount());
            transactions.add(transaction);
        }
    }

    void onLogReloaded() {
        stopRefreshing();
    }

    void onTransferPageLoaded() {
        stopRefreshing();
    }

    /**
     * A new entry reaches the transfer page: the list is rebuilt and the page beside the item tab
     * is loaded again, which pushes it.
     */
    void onItemAdded() {
        syncTransactions();
        reloadNeighbourPage();
    }

    /**
     * Reloads the entries from storage, after an edit and after the transfer page has uploaded
     * them. Replacing the list rather than keeping it makes it empty, which lets loadLoans reread
     * storage before the visible pages refresh.
     */
    void refreshTransactions() {
        loans = new ArrayList<>();
        loadLoans();
        refreshVisiblePages();
    }

    void stopRefreshing() {
        if(refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request == requestCode) {
            if (result == RESULT_OK) {
                refreshTransactions();
            }
        }

        super.onActivityResult(request, result, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide title bar (we use a custom header component instead)
        if(getActionBar() != null) {
            getActionBar().hide();
        }
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();

        // Generate layout
        loadLoans();
        // loadLoans runs first so loans is filled before the pages are built.
        setupViews();

        // Restore input and fragment states where applicable:
        if(savedInstanceState != null && pager != null && pagerAdapter != null) {
            // A missing key falls back to tab 0. Text is restored only for the two tab types that
            // onSaveInstanceState writes.
            pager.setCurrentItem(savedInstanceState.getInt(tabIndexKey, 0));
            Fragment currentFragment = pagerAdapter.getItem(pager.getCurrentItem());
            if(currentFragment instanceof EmergencyEntryFragment) {
                EmergencyEntryFragment entryFragment = (EmergencyEntryFragment) currentFragment;
                entryFragment.setFirstText(savedInstanceState.getString(loanNumberKey, ""));
                entryFragment.setSecondText(savedInstanceState.getString(barcodeKey, ""));
            }else if(currentFragment instanceof EmergencyItemFragment) {
                ((EmergencyItemFragment) currentFragment)
                        .setText(savedInstanceState.getString(barcodeKey, ""));
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the current tab's text is saved. barcodeKey is shared by both tab types because
        // only one is ever current.
        if(pager != null && pagerAdapter != null) {
            Fragment currentFragment = pagerAdapter.getItem(pager.getCurrentItem());
            if(currentFragment instanceof EmergencyEntryFragment) {
                EmergencyEntryFragment entryFragment = (EmergencyEntryFragment) currentFragment;
                savedInstanceState.putString(loanNumberKey, entryFragment.getFirstText());
                savedInstanceState.putString(barcodeKey, entryFragment.getSecondText());
            }else if(currentFragment instanceof EmergencyItemFragment){
                savedInstanceState.putString(barcodeKey
                        , ((EmergencyItemFragment) currentFragment).getText());
            }

            savedInstanceState.putInt(tabIndexKey, pager.getCurrentItem());
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Reloads the TransferFragment on the next page, on the previous page when the current one is
     * last, or on the current page when it is the only one.
     */
    void reloadNeighbourPage() {
        if(pager != null && pagerAdapter != null){
            int pageIndex = pager.getCurrentItem();
            if (pageIndex < pagerAdapter.getCount()-1) {
                Fragment neighbour = pagerAdapter.getItem(pageIndex+1);
                if (neighbour instanceof TransferFragment) {
                    ((TransferFragment) neighbour).reloadPage();
                }
            } else if(pageIndex >0 ){
                Fragment neighbour = pagerAdapter.getItem(pageIndex-1);
                if (neighbour instanceof TransferFragment) {
                    ((TransferFragment) neighbour).reloadPage();
                }
            } else {
                Fragment current = pagerAdapter.getItem(pageIndex);
                if (current instanceof TransferFragment) {
                    ((TransferFragment) current).reloadPage();
                }
            }
        }
    }

    /**
     * Refreshes the current page and its immediate neighbours, which ViewPager keeps created by
     * default.
     */
    void refreshVisiblePages() {
        if(pager != null && pagerAdapter!= null) {
            int pageIndex = pager.getCurrentItem();
            refreshFragment(pagerAdapter.getItem(pageIndex));
            if(pageIndex > 0) {
                refreshFragment(pagerAdapter.getItem(pageIndex - 1));
            }
            if(pageIndex < pagerAdapter.getCount() - 1) {
                refreshFragment(pagerAdapter.getItem(pageIndex + 1));
            }
        }
    }

}
