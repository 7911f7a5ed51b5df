/*
 * Shows an editing screen for one emergency log entry and writes the result back to shared storage
 * through EmergencyHelper. onCreate picks the entry by index from EmergencyStartPage.loans or
 * makes an empty one, then buildLayout creates fields prefilled from it and wires the buttons.
 * Saving assembles a text block in buildSummary and merges it under a date-plus-time key; deleting
 * removes that key after a confirmation dialog. Both set RESULT_OK, which
 * EmergencyStartPage.onActivityResult answers by reloading its entries from storage when the
 * request code matches. Back and up close the screen without setting a result.
 */
package elvovio.android.bibliofil.emergency;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.window.OnBackInvokedCallback;

import androidx.appcompat.app.AppCompatActivity;

import elvovio.android.bibliofil.R;
import elvovio.android.bibliofil.libraryActivities.AppHelper;

import views.LabeledEditText;

public class EditLogActivity extends AppCompatActivity {

    /**
     * The entry being edited, set in onCreate before buildLayout, which reads it without a null
     * check; it is either an element of the shared list or a fresh object.
     */
    private EmergencyEntry loanEntry;

    /**
     * These fields stay null until buildLayout creates them, which is why buildSummary checks each
     * one.
     */
    private LabeledEditText numberField;
    private LabeledEditText nameField;
    private LabeledEditText codeField;
    private LabeledEditText amountField;
    private LabeledEditText kindField;

    /**
     * The positive button runs confirmDelete and the negative only closes the dialog; the
     * isFinishing check keeps a dialog from being shown over an activity that is already closing.
     */
    private void showCancelDialog() {
        if(!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.delete_question));

            builder.setPositiveButton(getString(R.string.delete_confirm)
                    , this::confirmDelete);
            builder.setNegativeButton(getString(R.string.dismiss)
                    , EditLogActivity::dismissDialog);

            builder.create().show();
        }
    }

    /**
     * Joins up to two lines with a newline between them: a number line from
     * EmergencyHelper.getLabelWithNumber, then a transaction line when any of the four detail
     * fields has a value. The number text goes through Integer.parseInt. When neither line
     * applies, the result is an empty string, which onSaveClicked treats as nothing to save.
     */
    private String buildSummary() {
        StringBuilder buf = new StringBuilder();
        if(numberField != null && numberField.hasValue()) {
            if(buf.length() != 0) buf.append("\n");
            buf.append(EmergencyHelper.getLabelWithNumber(this, Integer.parseInt(numberField.getText())));
        }
        if(loanEntry != null && nameField != null
                && codeField != null && amountField != null && kindField != null) {

            // If any of these fields have a value, we add the entry.
            if(nameField.hasValue() || codeField.hasValue() || amountField.hasValue()
                    || kindField.hasValue()) {

                // An empty kind field falls back to the entry's stored type; for example, type U
                // with a cleared kind field still writes U.
                String kind = kindField.getText().length() == 0
                        ? loanEntry.getType() : kindField.getText();


                if(buf.length() != 0) buf.append("\n");
                // The arguments follow the token order EmergencyStartPage.loadLoans splits back
                // out after the header: type, unit, action, date, time, count. A value containing
                // a space adds a token, and that reader then skips the whole line.
                buf.append(EmergencyHelper.formatTransactionLine(this, kind, nameField.getText(),
                        codeField.getText(), loanEntry.getDate(), loanEntry.getTime(),
                        amountField.getText()));
            }
        }
        return buf.toString();
    }

    /**
     * The storage key is date plus time; onSaveClicked must build it the same way, or
     * delete misses the saved value.
     */
    private void confirmDelete(DialogInterface dialogInterface, int i) {
        // The dialog closes first. RESULT_OK then makes the start page reread storage, so the
        // removed entry also leaves its list.
        dialogInterface.cancel();
        if(loanEntry != null) {
            EmergencyHelper.removeStoredKey(this, loanEntry.getDate() + loanEntry.getTime());
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Static because it touches no activity state; the dialog simply closes and the entry stays.
     */
    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }

    private void onSaveClicked(View view) {
        // Builds an entry summary from the input fields and saves it under a key composed of
        // the date and the time.
        String entry = buildSummary();
        // With an empty summary no result is set, so the caller gets the default cancelled result
        // and does not reload; finish runs in both cases.
        if(!"".equals(entry) && loanEntry != null) {
            EmergencyHelper.mergeStoredData(this
                    , loanEntry.getDate() + loanEntry.getTime(), entry);
            setResult(RESULT_OK);
        }
        finish();
    }

    private void onDeleteClicked(View view) {
        showCancelDialog();
    }

    private void buildLayout() {
        // margin is 4 dp in pixels, truncated to int, and indent is four of those; for example,
        // 10.5 px becomes 10, giving an indent of 40.
        final int margin = (int) AppHelper.dpToPixels(4, this);
        final int indent = 4*margin;

        // First off, we construct a root layout to accommodate all other components of the
        // interface.
        RelativeLayout base = new RelativeLayout(this);
        AppHelper.assignViewId(base);
        base.setFitsSystemWindows(true);
        // Background colours are set only on API 35 and up; below that level these views keep
        // their default background.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            base.setBackgroundColor(getColor(R.color.background));
        }
        base.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // We'll put a divider line at the top of the layout.
        View divider = new RelativeLayout(this);
        AppHelper.assignViewId(divider);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            divider.setBackgroundColor(getColor(R.color.colorPrimary));
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, (int) AppHelper.dpToPixels(1, this));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        divider.setLayoutParams(params);


        //then we add a delete button
        Button deleteButton = new Button(this);
        AppHelper.assignViewId(deleteButton);
        deleteButton.setText(R.string.delete_button);
        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // The larger indent goes on the outer side, and the save button mirrors it on the right,
        // so both sit four margins in from the screen edges.
        params.setMargins(indent, margin, margin, margin);
        deleteButton.setLayoutParams(params);

        //then we add a save button
        Button saveButton = new Button(this);
        AppHelper.assignViewId(saveButton);
        saveButton.setText(R.string.save_button);
        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins(margin, margin, indent, margin);
        saveButton.setLayoutParams(params);

        // Inside the base layout, we need a scroll view to contain a layout with all the input
        // fields.
        ScrollView scrollView = new ScrollView(this);
        AppHelper.assignViewId(scrollView);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            scrollView.setBackgroundColor(getColor(R.color.background));
        }
        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // These two rules keep the scrolling fields between the divider and the top of the delete
        // button, so they never run under the buttons.
        params.addRule(RelativeLayout.ABOVE, deleteButton.getId());
        params.addRule(RelativeLayout.BELOW, divider.getId());
        scrollView.setLayoutParams(params);

        // Inside the scroll view, we need a vertical linear layout to hold the actual contents.
        LinearLayout fieldArea = new LinearLayout(this);
        AppHelper.assignViewId(fieldArea);
        fieldArea.setOrientation(LinearLayout.VERTICAL);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            fieldArea.setBackgroundColor(getColor(R.color.background));
        }
        // FrameLayout parameters are used because ScrollView is itself a FrameLayout, and these
        // parameters belong to the child's parent.
        fieldArea.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // After all the boilerplate above, we can finally add the fields that need input to the
        // linear layout.

        numberField = new LabeledEditText(this, getString(R.string.number_label),
                Integer.toString(loanEntry.getLocalUser()));
        AppHelper.assignViewId(numberField);
        numberField.applyStyle();
        ViewGroup.MarginLayoutParams fieldParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only the first field takes the indent on top as well, so the list starts four margins
        // below the divider.
        fieldParams.setMargins(indent, indent, indent, margin);
        numberField.setLayoutParams(fieldParams);

        nameField = new LabeledEditText(this, getString(R.string.name_label)
                ,loanEntry.getUnit());
        AppHelper.assignViewId(nameField);
        nameField.setFilters(new InputFilter[]{EmergencyHelper.createAlphanumericFilter()});
        nameField.applyStyle();
        nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        fieldParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        fieldParams.setMargins(indent, margin, indent, margin);
        nameField.setLayoutParams(fieldParams);

        codeField = new LabeledEditText(this, getString(R.string.code_label)
                ,loanEntry.getAction());
        AppHelper.assignViewId(codeField);
        codeField.applyStyle();
        codeField.setFilters(new InputFilter[]{EmergencyHelper.createNumericFilter()});
        fieldParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        fieldParams.setMargins(indent, margin, indent, margin);
        codeField.setLayoutParams(fieldParams);

        amountField = new LabeledEditText(this, getString(R.string.amount_label)
                ,Integer.toString(loanEntry.getCount()));
        AppHelper.assignViewId(amountField);
        amountField.applyStyle();
        amountField.setFilters(new InputFilter[]{EmergencyHelper.createDayFilter()});
        amountField.setHint(getString(R.string.amount_hint));
        fieldParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        fieldParams.setMargins(indent, margin, indent, margin);
        amountField.setLayoutParams(fieldParams);

        kindField = new LabeledEditText(this, getString(R.string.kind_label)
                ,loanEntry.getType());
        AppHelper.assignViewId(kindField);
        kindField.applyStyle();
        kindField.setFilters(new InputFilter[]{EmergencyHelper.createUppercaseFilter()});
        kindField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        fieldParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        fieldParams.setMargins(indent, margin, indent, margin);
        kindField.setLayoutParams(fieldParams);



        if("I".equals(loanEntry.getType())){
            fieldArea.addView(codeField);
        }else if("U".equals(loanEntry.getType())){
            fieldArea.addView(nameField);
            fieldArea.addView(codeField);
        }else{
            fieldArea.addView(kindField);
            fieldArea.addView(nameField);
            fieldArea.addView(amountField);
            fieldArea.addView(codeField);
        }

        // The fields are in place / we can now bundle the fields into the scroll view.
        scrollView.addView(fieldArea);

        // Base layout components are now ready, and we can place them where they belong.
        base.addView(divider);
        base.addView(deleteButton);
        base.addView(saveButton);
        base.addView(scrollView);

        // Layout shell is ready for content and action
        setContentView(base);

        // Save always closes the screen, whether or not a summary was stored; delete only opens
        // the confirmation dialog.
        saveButton.setOnClickListener(this::onSaveClicked);
        deleteButton.setOnClickListener(this::onDeleteClicked);

        // The Android "back" gesture closes the activity without saving:
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            OnBackInvokedCallback callback = new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    EditLogActivity.this.finish();
                }
            };
            // Registered only on API 33 and up; closing this way calls no setResult, so the start
            // page keeps its list as it was.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    1, callback
            );
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // -1 is both the default and the no-index marker, so a missing extra opens a blank entry.
        // Any other value must be a valid position in EmergencyStartPage.loans.
        int tableIndex = intent.getIntExtra("elvovio.android.webapp.tableIndex", -1);
        if(tableIndex != -1) {
            loanEntry = EmergencyStartPage.loans.get(tableIndex);
        }else{
            loanEntry = new EmergencyEntry();
        }

        buildLayout();


        if(getActionBar() != null) {
            android.app.ActionBar actionBar = getActionBar();
            actionBar.setIcon(android.R.color.transparent);
            if("I".equals(loanEntry.getType())){
                actionBar.setTitle(R.string.item_tab_title);
            }else if("U".equals(loanEntry.getType())){
                actionBar.setTitle(R.string.loan_tab_title);
            }
        }else if(getSupportActionBar() != null) {
            androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
            actionBar.setIcon(android.R.color.transparent);
            actionBar.setDisplayHomeAsUpEnabled(true);
            if("I".equals(loanEntry.getType())){
                actionBar.setTitle(R.string.item_tab_title);
            }else if("U".equals(loanEntry.getType())){
                actionBar.setTitle(R.string.loan_tab_title);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow closes the screen as back does, without saving and without setting a
        // result.
        if (item.getItemId() == android.R.id.home) {

            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
