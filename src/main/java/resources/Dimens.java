package resources;

import elvovio.android.bibliofil.R;

/**
 * The inset dimensions the layouts in app.layout read.
 */
public final class Dimens {
    public static final int buttonTopInset = R.dimen.button_top_inset;
    public static final int buttonBottomInset = R.dimen.button_bottom_inset;
    public static final int tripleLeftInset = R.dimen.triple_left_inset;
    public static final int tripleRightInset = R.dimen.triple_right_inset;
    public static final int tripleBottomInset = R.dimen.triple_bottom_inset;

    private Dimens() {
    }
}
