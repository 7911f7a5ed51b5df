package elvovio.android.bibliofil.emergency;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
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
public class EmergencyEntryFragment extends Fragment {
    /**
     * These fields stay null until onCreateView runs. Setters called earlier store text in the
     * pending strings instead.
     */
    private LabeledEditText mFirstField;
    private LabeledEditText mSecondField;
    private EmergencyLogView mLogView;
    private String mPendingFirst = "";
    private String mPendingSecond = "";

    // Adds a log entry
    private void submit() {
        // An empty unit shows a warning and refocuses the field. An empty action is ignored
        // silently. On success only the action is cleared, so the unit stays for the next entry.
        String first = mFirstField.getText();
        if ("".equals(mFirstField.getText())) {
            AppHelper.showMessageDialog(getContext(),
                    getString(R.string.unitWarning),
                    "");
            mFirstField.requestFocus();
        } else if ("".equals(mSecondField.getText())) {
            // Do nothing
        } else {
            String second = mSecondField.getText();
            mSecondField.setText("");
            // Entries made here are type "U" with count "0". reloadEntries("U") relies on that
            // type.
            mLogView.addEntry("U", first, second, "0");
            if(getActivity() instanceof EmergencyStartPage) {
                ((EmergencyStartPage) getActivity()).onItemAdded();
            }
        }
    }

    // Listens for the Enter key being pressed, then moves on to the other field
    private boolean onFirstFieldKey(View v, int keyCode, KeyEvent event) {
        if(KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
            mSecondField.requestFocus();
        }
        // Returning false leaves the event unconsumed. Only key down acts, so one press moves once.
        return false;
    }

    // Listens for the Enter key being pressed, then submits form
    private boolean onSecondFieldKey(View v, int keyCode, KeyEvent event) {
        if(KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
            submit();
        }
        // Only key down submits, so one Enter press submits once.
        return false;
    }

    // Listens for a click on the submit button, then submits form
    private void onSubmitClick(View v) {
        submit();
    }

    // Shows the software keyboard for writing into the fields
    private void showKeyboard(View v) {
        // The NullPointerException covers a detached fragment (null context) or a missing input
        // service.
        try {
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (NullPointerException e) {
            // ignored when the context or the input service is unavailable
        }
    }

    // Checks if the log is scrollable
    boolean isLogScrollable() {
        // This is false before the view exists.
        return mLogView != null && mLogView.canScrollUp();
    }

    // Returns the text in the second field
    String getSecondText() {
        // Returns "" before onCreateView, so callers may read it at any time.
        return mSecondField == null ? "" : mSecondField.getText();
    }

    // Returns the text in the first field
    String getFirstText() {
        return mFirstField == null ? "" : mFirstField.getText();
    }

    // Reloads log entries corresponding to this fragment type from EmergencyStartPage
    void refreshLog() {
        mLogView.reloadEntries("U");
    }

    // Sets text in the second field
    void setSecondText(String second) {
        // Before the view exists, the text is held and applied once in onCreateView.
        if(mSecondField != null) {
            mSecondField.setText(second);
        } else {
            mPendingSecond = second;
        }
    }

    // Sets text in the first field
    void setFirstText(String first) {
        if(mFirstField != null) {
            mFirstField.setText(first);
        } else {
            mPendingFirst = first;
        }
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
        // Without a context or activity, no layout is built. All fields stay null and the setters
        // keep buffering.
        if(getContext() == null || getActivity() == null) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        int dp4 = (int) AppHelper.dpToPixels(4, getContext());
        // dp16 is derived from the truncated dp4. For example, at density 1.33, 4dp gives 5px, so
        // dp16 is 20px rather than 21.
        int dp16 = dp4 * 4;

        RelativeLayout parentLayout = new RelativeLayout(getContext());
        // Every child needs an id because the RelativeLayout rules below refer to siblings through
        // getId().
        AppHelper.assignViewId(parentLayout);

        mFirstField = new LabeledEditText(getActivity(), getString(R.string.unit), "");
        AppHelper.assignViewId(mFirstField);
        mFirstField.applyStyle();
        mFirstField.setMinEms(7);
        mFirstField.setFilters(new InputFilter[]{EmergencyHelper.createAlphanumericFilter()});
        mFirstField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The buffered text is applied, then reset so it is used only once.
        mFirstField.setText(mPendingFirst);
        mPendingFirst = "";
        RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.setMargins(dp16, dp16, dp16, dp4);
        mFirstField.setLayoutParams(lp);

        mSecondField = new LabeledEditText(getActivity(), getString(R.string.action), "");
        AppHelper.assignViewId(mSecondField);
        mSecondField.applyStyle();
        mSecondField.setMinEms(7);
        mSecondField.setFilters(new InputFilter[]{EmergencyHelper.createNumericFilter()});
        mSecondField.setText(mPendingSecond);
        mPendingSecond = "";
        lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.BELOW, mFirstField.getId());
        lp.setMargins(dp16, dp4, dp16, dp4);
        mSecondField.setLayoutParams(lp);

        RelativeLayout submitLayout = new RelativeLayout(getActivity());
        AppHelper.assignViewId(submitLayout);
        lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, mSecondField.getId());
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
        // dp4*16 gives a minimum width of 64dp.
        showKeyboard.setMinimumWidth(dp4*16);
        showKeyboard.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_keyboard));
        showKeyboard.setBackgroundResource(R.drawable.button_default);
        lp =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Aligning top and bottom to the submit button gives both buttons the same height in one
        // row.
        lp.addRule(RelativeLayout.ALIGN_TOP, submit.getId());
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, submit.getId());
        showKeyboard.setLayoutParams(lp);

        mLogView = new EmergencyLogView(getContext());
        AppHelper.assignViewId(mLogView);
        lp =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.BELOW, submitLayout.getId());
        lp.setMargins(dp16, dp4, dp16, dp16);
        mLogView.setLayoutParams(lp);

        submitLayout.addView(submit);
        submitLayout.addView(showKeyboard);
        parentLayout.addView(mFirstField);
        parentLayout.addView(mSecondField);
        parentLayout.addView(submitLayout);
        parentLayout.addView(mLogView);

        mFirstField.setOnKeyListener(this::onFirstFieldKey);
        mSecondField.setOnKeyListener(this::onSecondFieldKey);
        submit.setOnClickListener(this::onSubmitClick);
        showKeyboard.setOnClickListener(this::showKeyboard);

        // Fills the table with the "U" entries already held in EmergencyStartPage.loans.
        refreshLog();

        return parentLayout;
    }
}
