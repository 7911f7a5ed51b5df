/*
 * A vertical LinearLayout that stacks a TextView label over a single-line EditText. Each view gets
 * an id from AppHelper.assignViewId before it is added. The label text is fixed at construction,
 * and every later setter, getter and override acts on the EditText, not on the layout.
 */
package views;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputFilter;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import elvovio.android.bibliofil.libraryActivities.AppHelper;

/**
 * A text field with its label above it. Text, filters, input type, hint, width, key listener and
 * focus all go to the field itself.
 */
public class LabeledEditText extends LinearLayout {

    private final TextView label;
    private final EditText field;

    public LabeledEditText(Context context, String labelText, String text) {
        super(context);
        setOrientation(VERTICAL);
        label = new TextView(context);
        AppHelper.assignViewId(label);
        label.setText(labelText);
        field = new EditText(context);
        AppHelper.assignViewId(field);
        field.setSingleLine(true);
        field.setText(text);
        // The label is added first so that it sits above the field in the vertical layout.
        addView(label);
        addView(field);
    }

    /**
     * The label is drawn smaller than the field, in the theme's accent colour.
     */
    public void applyStyle() {
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        TypedValue accent = new TypedValue();
        // With resolveRefs set to true, a theme reference is followed through to the final colour.
        // If the theme lacks colorAccent, the label keeps its default colour.
        if (getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)) {
            label.setTextColor(accent.data);
        }
    }

    public String getText() {
        return field.getText().toString();
    }

    public void setText(String text) {
        field.setText(text);
    }

    public boolean hasValue() {
        // True for any non-empty text, including text that is only spaces; for example, " " counts
        // as a value.
        return field.getText().length() > 0;
    }

    public void setFilters(InputFilter[] filters) {
        field.setFilters(filters);
    }

    public void setInputType(int type) {
        field.setInputType(type);
    }

    public void setHint(String hint) {
        field.setHint(hint);
    }

    public void setMinEms(int minEms) {
        field.setMinEms(minEms);
    }

    @Override
    public void setOnKeyListener(OnKeyListener listener) {
        // Key events go to the field rather than the layout, because the field is what holds
        // focus.
        field.setOnKeyListener(listener);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // The no-argument requestFocus() on a View ends up in this two-argument form, so focusing
        // the labelled view by either call focuses its field.
        return field.requestFocus(direction, previouslyFocusedRect);
    }
}
