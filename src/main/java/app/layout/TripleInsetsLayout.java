package app.layout;

import android.content.res.Resources;
import android.view.View;

import resources.Dimens;

public class TripleInsetsLayout extends InsetsLayout {

    private final float leftInset;
    private final float rightInset;
    private final float bottomInset;

    /**
     * getDimension returns pixel values; the left, right and bottom insets are read once, and this
     * class reads no top inset.
     */
    public TripleInsetsLayout(View root) {
        super(root);
        Resources resources = root.getResources();
        leftInset = resources.getDimension(Dimens.tripleLeftInset);
        rightInset = resources.getDimension(Dimens.tripleRightInset);
        bottomInset = resources.getDimension(Dimens.tripleBottomInset);
    }

}
