/*
 * Robolectric tests of three small app pieces: ContextRegistry telling its listeners about the
 * context, the Event.of factory, and ThemedCheckBox choosing its button tint.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.core.widget.CompoundButtonCompat;

import app.context.ContextListener;
import app.context.ContextRegistry;
import app.event.Event;
import app.event.Priority;
import app.widget.ThemedCheckBox;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppPiecesTest {

    @Test
    public void registryTellsListenersOnceWhenTheContextIsThere() {
        Context context = RuntimeEnvironment.getApplication();
        ContextRegistry registry = new ContextRegistry();
        List<String> told = new ArrayList<>();
        ContextListener early = c -> told.add("early");
        registry.addListener(early);
        // The same listener is added twice before any context exists, and the assertion after
        // setContext expects only one call.
        registry.addListener(early);
        assertTrue(told.isEmpty());
        registry.setContext(context);
        assertEquals(List.of("early"), told);
        // A listener added while the context is set is expected to be called at once, inside
        // addListener.
        registry.addListener(c -> told.add("late"));
        assertEquals(List.of("early", "late"), told);

        // After clearContext, new listeners are expected to wait again until the next setContext.
        registry.clearContext();
        told.clear();
        registry.addListener(c -> told.add("waiting"));
        assertTrue(told.isEmpty());
        registry.setContext(context);
        // This uses contains rather than equals because the earlier listeners may be told again on
        // this second setContext.
        assertTrue(told.contains("waiting"));
    }

    @Test
    public void eventOfCarriesThePayloadWithNoCodeAndLowestPriority() {
        Object payload = new Object();
        Event event = Event.of(payload);
        assertSame(payload, event.getPayload());
        assertNull(event.getCode());
        assertEquals(Priority.VERY_LOW, event.getPriority());
    }

    @Test
    public void themedCheckBoxTakesThemeTintOrKeepsItsOwn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);

        AttributeSet themed = Robolectric.buildAttributeSet().addAttribute(R.attr.useMaterialThemeColors, "true").build();
        ThemedCheckBox themedBox = new ThemedCheckBox(activity, themed);
        // With useMaterialThemeColors set and no buttonTint, the box is expected to have no tint
        // until it is attached, and a tint list after addView.
        assertNull(CompoundButtonCompat.getButtonTintList(themedBox));
        root.addView(themedBox);
        ColorStateList tint = CompoundButtonCompat.getButtonTintList(themedBox);
        // The checked-enabled and unchecked-disabled colours are compared only for being
        // different, so the test does not depend on particular theme colours.
        int activated = tint.getColorForState(new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, 0);
        int disabled = tint.getColorForState(new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}, 0);
        assertTrue(activated != disabled);

        // When an explicit buttonTint is also given, the theme tint is expected not to replace it,
        // and #FF0000 equals Color.RED.
        AttributeSet own = Robolectric.buildAttributeSet().addAttribute(R.attr.useMaterialThemeColors, "true")
                .addAttribute(R.attr.buttonTint, "#FF0000").build();
        ThemedCheckBox ownBox = new ThemedCheckBox(activity, own);
        root.addView(ownBox);
        assertEquals(Color.RED, CompoundButtonCompat.getButtonTintList(ownBox).getDefaultColor());
    }
}
