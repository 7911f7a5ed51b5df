/*
 * Reads the button top and bottom insets from the root view's dimension resources once, at
 * construction, and keeps them as fixed pixel values beside what InsetsLayout provides.
 */
package app.layout;

import android.content.res.Resources;
import android.view.View;

import elvovio.android.bibliofil.R;

public class ButtonInsetsLayout extends InsetsLayout {

    private final float topInset;
    private final float bottomInset;

    public ButtonInsetsLayout(View root) {
        super(root);
        Resources resources = root.getResources();
        topInset = resources.getDimension(R.dimen.button_top_inset);
        bottomInset = resources.getDimension(R.dimen.button_bottom_inset);
    }

}
