/*
 * Reads the left, right and bottom insets from the root view's dimension resources once, at
 * construction, and keeps them as fixed pixel values beside what InsetsLayout provides.
 */
package app.layout;

import android.content.res.Resources;
import android.view.View;

import elvovio.android.bibliofil.R;

public class TripleInsetsLayout extends InsetsLayout {

    private final float leftInset;
    private final float rightInset;
    private final float bottomInset;

    public TripleInsetsLayout(View root) {
        super(root);
        Resources resources = root.getResources();
        leftInset = resources.getDimension(R.dimen.triple_left_inset);
        rightInset = resources.getDimension(R.dimen.triple_right_inset);
        bottomInset = resources.getDimension(R.dimen.triple_bottom_inset);
    }

}
