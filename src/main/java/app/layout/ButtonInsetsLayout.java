package app.layout;

import android.content.res.Resources;
import android.view.View;

import resources.Dimens;

public class ButtonInsetsLayout extends InsetsLayout {

    private final float topInset;
    private final float bottomInset;

    /**
     * getDimension returns the resource already converted to pixels; both insets are read once
     * here.
     */
    public ButtonInsetsLayout(View root) {
        super(root);
        Resources resources = root.getResources();
        topInset = resources.getDimension(Dimens.buttonTopInset);
        bottomInset = resources.getDimension(Dimens.buttonBottomInset);
    }

}
