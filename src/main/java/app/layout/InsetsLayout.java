package app.layout;

import android.view.View;

/**
 * Base of the layouts that read their insets for a root view.
 */
public class InsetsLayout {

    protected final View root;

    public InsetsLayout(View root) {
        this.root = root;
    }
}
