package elvovio.android.bibliofil.emergency;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import elvovio.android.bibliofil.R;
import elvovio.android.bibliofil.libraryActivities.AppHelper;

import views.LabeledEditText;

/**
 * Fragment to allow entering log entries and showing added entries in an EmergencyLogView
 */
public class EmergencyItemFragment extends Fragment {
    private LabeledEditText mField;
    private EmergencyLogView mLogView;
    private String mPendingText = "";

    // Adds a log entry
    private void submitEntry() {
        // A blank field is ignored. Entries are type "I" with null unit and count, which addEntry
        // turns into "0".
        if(!"".equals(mField.getText())) {
            String entry = mField.getText();
            mField.setText("");
            mLogView.addEntry("I", null, entry, null);
            // The host is informed only after an entry was actually added.
            if(getActivity() instanceof EmergencyStartPage) {
                ((EmergencyStartPage) getActivity()).onItemAdded();
            }
        }
    }

    // Listens for the Enter key being pressed, then submits
    private boolean onFieldKey(View v, int keyCode, KeyEvent event) {
        if(KeyEvent.KEYCODE_ENTER == keyCode) {
            submitEntry();
        }
        // The key action is not checked, so this runs on key down and key up. The second call
        // finds the field cleared and adds nothing.
        return false;
    }

    // Listens for a click on the submit button, then submits
    private void onSubmitClick(View v) {
        submitEntry();
    }

    // Shows the software keyboard for writing into the field
    private void showKeyboard(View v) {
        // The NullPointerException covers a detached fragment or a missing input service.
        try {
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch(NullPointerException e) {
            // ignored when the context or the input service is unavailable
        }
    }

    // Checks if the log is scrollable
    boolean isLogScrollable() {
        // This is false before the view exists.
        return mLogView != null && mLogView.canScrollUp();
    }

    // Returns the text in the field
    String getText() {
        // Returns "" before onCreateView, so callers may read it at any time.
        return mField == null ? "" : mField.getText();
    }

    // Reloads log entries corresponding to this fragment type from EmergencyStartPage
    void refreshLog() {
        mLogView.reloadEntries("I");
    }

    // Sets text in the field
    void setText(String text) {
        // Before the view exists, the text is held and applied once in onCreateView.
        if(mField != null) {
            mField.setText(text);
        } else {
            mPendingText = text;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the main structure of the layout
     *
     * @param inflater This fragment's inflater
     * @param container Parent view to be used in generating LayoutParams
     * @param savedInstanceState Saved state of the fragment. This will be null when a fragment is first instantiated
     * @return View to be displayed when this fragment is shown
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a context or activity, no layout is built. The fields stay null and setText
        // keeps buffering.
        if(getContext() == null || getActivity() == null) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        int dp4 = (int) AppHelper.dpToPixels(4, getContext());
        int dp16 = dp4 * 4;

        RelativeLayout parentLayout = new RelativeLayout(getActivity());
        AppHelper.assignViewId(parentLayout);

        mField = new LabeledEditText(getActivity(), getString(R.string.action), "");
        AppHelper.assignViewId(mField);
        mField.applyStyle();
        mField.setMinEms(7);
        mField.setFilters(new InputFilter[]{EmergencyHelper.createNumericFilter()});
        // The buffered text is applied, then reset so it is used only once.
        mField.setText(mPendingText);
        mPendingText = "";
        RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        // No position rule is set, so the field sits at the top left by default.
        lp.setMargins(dp16, dp16,dp16,0);
        mField.setLayoutParams(lp);

        RelativeLayout submitLayout = new RelativeLayout(getActivity());
        AppHelper.assignViewId(submitLayout);
        lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, mField.getId());
        lp.setMargins(dp16, dp16, dp16, dp16);
        submitLayout.setLayoutParams(lp);

        Button submit = new Button(getActivity());
        AppHelper.assignViewId(submit);
        submit.setText(R.string.addEmergencyLog);
        submit.setBackgroundResource(R.drawable.button_default);
        lp =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        submit.setLayoutParams(lp);

        ImageButton showKeyboard = new ImageButton(getActivity());
        AppHelper.assignViewId(showKeyboard);
        showKeyboard.setMinimumWidth(dp4*16);
        showKeyboard.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_keyboard));
        showKeyboard.setBackgroundResource(R.drawable.button_default);
        lp =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_TOP, submit.getId());
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, submit.getId());
        showKeyboard.setLayoutParams(lp);

        // No setUniqueId call here, because EmergencyLogView assigns its own id in initTable.
        mLogView = new EmergencyLogView(getContext());
        lp =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.BELOW, submitLayout.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Right margin is 8dp (dp4*2), narrower than the 16dp on the other sides.
        lp.setMargins(dp16, dp16, dp4 * 2, dp16);
        mLogView.setLayoutParams(lp);

        submitLayout.addView(submit);
        submitLayout.addView(showKeyboard);
        parentLayout.addView(mField);
        parentLayout.addView(submitLayout);
        parentLayout.addView(mLogView);

        mField.setOnKeyListener(this::onFieldKey);
        submit.setOnClickListener(this::onSubmitClick);
        showKeyboard.setOnClickListener(this::showKeyboard);

        // Fills the table with the "I" entries already held in EmergencyStartPage.loans.
        refreshLog();

        return parentLayout;
    }
}
