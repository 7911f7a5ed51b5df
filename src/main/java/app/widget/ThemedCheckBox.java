/*
 * A check box that takes the Material Components checkbox style through a theme overlay and can
 * tint its button from the theme's control colors. The constructor applies an explicit buttonTint
 * at once but only records the useMaterialThemeColors flag. The theme-derived tint is applied on
 * attach, and only if no tint list is set by then. The derived tint list is built on first use and
 * cached in themeTintList for later calls.
 */
package app.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class ThemedCheckBox extends AppCompatCheckBox
{
    /**
     * ColorStateList checks these rows in order and the first match wins: enabled and checked,
     * enabled and unchecked, disabled and checked, disabled and unchecked; a negated attribute
     * means the state must be absent, and each row pairs by index with the colors array below.
     */
    private static final int[][] stateColors = {{android.R.attr.state_enabled, android.R.attr.state_checked},
            {android.R.attr.state_enabled, -android.R.attr.state_checked},
            {-android.R.attr.state_enabled, android.R.attr.state_checked},
            {-android.R.attr.state_enabled, -android.R.attr.state_checked}};
    private static final int defStyleRes = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;

    private ColorStateList themeTintList;
    private boolean useMaterialThemeColors;

    public ThemedCheckBox(Context context, AttributeSet attrs)
    {
        this(context, attrs, R.attr.checkboxStyle);
    }

    private ColorStateList getMaterialThemeColorsTintList()
    {
        // Built only on first use; after that the cached list is returned unchanged, even if the
        // theme colors change later.
        if (this.themeTintList == null)
        {
            int colorControlNormal = MaterialColors.getColor(this, R.attr.colorControlNormal);
            int colorControlHighlight = MaterialColors.getColor(this, R.attr.colorControlHighlight);
            int colorControlActivated = MaterialColors.getColor(this, R.attr.colorControlActivated);
            int[] colors = new int[stateColors.length];
            // Each entry layers the second color over colorControlActivated at the given alpha;
            // both disabled rows share the 0.38 alpha, so disabled checked and unchecked look the
            // same.
            colors[0] = MaterialColors.layer(colorControlActivated, colorControlNormal, 1.0F);
            colors[1] = MaterialColors.layer(colorControlActivated, colorControlHighlight, 0.54F);
            colors[2] = MaterialColors.layer(colorControlActivated, colorControlHighlight, 0.38F);
            colors[3] = MaterialColors.layer(colorControlActivated, colorControlHighlight, 0.38F);
            this.themeTintList = new ColorStateList(stateColors, colors);
        }

        return this.themeTintList;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (this.useMaterialThemeColors)
        {
            // Applying the theme tint only when none is set keeps a buttonTint from XML or from an
            // earlier caller in place.
            if (CompoundButtonCompat.getButtonTintList(this) == null)
            {
                this.setUseMaterialThemeColors(true);
            }
        }

    }

    /**
     * Passing false clears the tint list outright, including one that came from the buttonTint
     * attribute.
     */
    public void setUseMaterialThemeColors(boolean useThemeColors)
    {
        this.useMaterialThemeColors = useThemeColors;
        if (useThemeColors)
        {
            CompoundButtonCompat.setButtonTintList(this, this.getMaterialThemeColorsTintList());
        }
        else
        {
            CompoundButtonCompat.setButtonTintList(this, null);
        }

    }

    public ThemedCheckBox(Context context, AttributeSet attrs, int defStyleAttr)
    {
        // The context is wrapped before super runs, so getContext below returns the overlaid
        // context, and attributes are resolved against that theme.
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);
        Context themedContext = this.getContext();
        TypedArray a = ThemeEnforcement.obtainStyledAttributes(themedContext, attrs, R.styleable.MaterialCheckBox, defStyleAttr, defStyleRes);
        if (a.hasValue(R.styleable.MaterialCheckBox_buttonTint))
        {
            CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(themedContext, a, R.styleable.MaterialCheckBox_buttonTint));
        }

        // The flag is only stored here; the tint itself is set in onAttachedToWindow.
        this.useMaterialThemeColors = a.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);
        // The TypedArray must be recycled once all values are read, so it has to stay after the
        // last getter.
        a.recycle();
    }
}
