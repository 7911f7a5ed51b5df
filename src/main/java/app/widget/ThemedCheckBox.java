package app.widget;

import res.Styleables;
import res.ThemeAttrs;
import res.ThemeStyles;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.v_2;
import androidx.core.widget.c_2;

import colors.ColorHelper;
import com.google.android.material.internal.k_2;
import resources.ResourceHelper;
import theme.ThemeOverlay;

public class ThemedCheckBox extends v_2
{
    /**
     * A negative attribute means the state is absent; colors[i] pairs with row i, and the first
     * matching row wins.
     */
    private static final int[][] stateColors = {{android.R.attr.state_enabled, android.R.attr.state_checked},
            {android.R.attr.state_enabled, -android.R.attr.state_checked},
            {-android.R.attr.state_enabled, android.R.attr.state_checked},
            {-android.R.attr.state_enabled, -android.R.attr.state_checked}};
    private static final int defStyleRes = ThemeStyles.defaultWidgetStyle;

    private ColorStateList themeTintList;
    private boolean useMaterialThemeColors;

    public ThemedCheckBox(Context context, AttributeSet attrs)
    {
        // Two-argument form used when inflating from XML; it falls back to the theme's default
        // button style.
        this(context, attrs, ThemeAttrs.defaultButtonStyle);
    }

    private ColorStateList getMaterialThemeColorsTintList()
    {
        // Built once and cached, so theme colors resolved on first use are reused afterwards.
        if (this.themeTintList == null)
        {
            int colorControlNormal = ColorHelper.resolveColor(this, ThemeAttrs.colorControlNormal);
            int colorControlHighlight = ColorHelper.resolveColor(this, ThemeAttrs.colorControlHighlight);
            int colorControlActivated = ColorHelper.resolveColor(this, ThemeAttrs.colorControlActivated);
            int[][] states = stateColors;
            int[] colors = new int[states.length];
            colors[0] = ColorHelper.blendColors(colorControlActivated, colorControlNormal, 1.0F);
            colors[1] = ColorHelper.blendColors(colorControlActivated, colorControlHighlight, 0.54F);
            colors[2] = ColorHelper.blendColors(colorControlActivated, colorControlHighlight, 0.38F);
            colors[3] = ColorHelper.blendColors(colorControlActivated, colorControlHighlight, 0.38F);
            this.themeTintList = new ColorStateList(states, colors);
        }

        return this.themeTintList;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // The constructor only stores the flag, so the theme tint is applied here once the view is
        // attached.
        if (this.useMaterialThemeColors)
        {
            if (c_2.b(this) == null)
            {
                this.setUseMaterialThemeColors(true);
            }
        }

    }

    public void setUseMaterialThemeColors(boolean useThemeColors)
    {
        this.useMaterialThemeColors = useThemeColors;
        if (useThemeColors)
        {
            c_2.d(this, this.getMaterialThemeColorsTintList());
        }
        else
        {
            c_2.d(this, (ColorStateList) null);
        }

    }

    public ThemedCheckBox(Context context, AttributeSet attrs, int defStyleAttr)
    {
        // The context is wrapped before super so the overlay affects this view, and getContext
        // below returns the wrapped one.
        super(ThemeOverlay.wrap(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);
        Context context2 = this.getContext();
        TypedArray a = k_2.i(context2, attrs, Styleables.buttonStyleable, defStyleAttr, defStyleRes);
        if (a.hasValue(Styleables.buttonTintIndex))
        {
            c_2.d(this, ResourceHelper.getColorStateList(context2, a, Styleables.buttonTintIndex));
        }

        // Stored directly rather than through the setter; onAttachedToWindow applies it.
        this.useMaterialThemeColors = a.getBoolean(Styleables.useMaterialThemeColorsIndex, false);
        // Recycled after the last read; the array must not be used after this.
        a.recycle();
    }
}
