/*
 * Checks the frame the screens share and how AspectRatioImageView measures itself. The first test
 * starts Audio579747, idles the main looper and inspects its action bar title, the control tints,
 * the background behind the controls and the options menu. The other tests build an
 * AspectRatioImageView from an attribute set with a 200x100 drawable. They measure it with chosen
 * specs and compare the "WxH" text that measure returns.
 */
package com.mivorio.dev872461.app1019693;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens' frame from MivorioActivity and the theme, and AspectRatioImageView's sizing.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void screenStartsWithTitleMenuAndControlsColouredFromTheToolbarTheme() {
        new AppHost();
        ActivityController<Audio579747> controller = Robolectric.buildActivity(Audio579747.class).setup();
        Audio579747 activity = controller.get();
        // Idling the main looper runs the work posted while the screen was set up before anything
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Sample Sounds", activity.getActionBar().getTitle().toString());
        int active = activity.getColor(R.color.control_active);
        int inactive = activity.getColor(R.color.control_inactive);
        // Controls are tinted by a SRC_IN filter, active controls with control_active and the
        // shuffle indicator with control_inactive.
        assertEquals(new PorterDuffColorFilter(active, PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.play)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(inactive, PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        // the toolbar's swatch colours the controls below the list
        assertEquals(activity.getColor(R.color.primary),
                ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());

        Menu menu = new MenuBuilder(activity);
        // onCreateOptionsMenu fills a fresh MenuBuilder, so the checks see exactly the items this
        // screen adds.
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.share));
        assertNull("a plain playlist has nothing to refresh", menu.findItem(R.id.refresh));
        // With no current track, asking to go to it shows a toast instead of scrolling.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aspectRatioImageViewFollowsItsDrawableForEachFlagValue() {
        // Width is exactly 300 and the drawable is 2:1, so height becomes 300 × 100 / 200 = 150.
        assertEquals("300x150", measure(image("heightFromWidth", null), View.MeasureSpec.EXACTLY, 300, View.MeasureSpec.AT_MOST, 1000));
        // Height is exactly 100, so width becomes 100 × 200 / 100 = 200.
        assertEquals("200x100", measure(image("widthFromHeight", null), View.MeasureSpec.AT_MOST, 1000, View.MeasureSpec.EXACTLY, 100));
        // With both flags and both sizes exact, height is derived from width and the 600 is
        // ignored.
        assertEquals("300x150", measure(image("heightFromWidth|widthFromHeight", null), View.MeasureSpec.EXACTLY, 300, View.MeasureSpec.EXACTLY, 600));
        assertEquals("no flags measures as a plain ImageView", "300x100",
                measure(image(null, null), View.MeasureSpec.EXACTLY, 300, View.MeasureSpec.EXACTLY, 100));
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsAncestor() {
        // width 400 at ratio 0.5 caps the width the height is derived from to 200
        AspectRatioImageView capped = image("heightFromWidth", "0.5");
        FrameLayout ancestor = new FrameLayout(capped.getContext());
        // The ancestor carries the id that parentViewId names and is 400 wide, so a widthRatio of
        // 0.5 caps the width to 200 and the height to 200 × 100 / 200 = 100, while the measured
        // width stays 300.
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new LinearLayout.LayoutParams(400, 400));
        LinearLayout parent = new LinearLayout(capped.getContext());
        ancestor.addView(parent);
        parent.addView(capped);
        assertEquals("300x100", measure(capped, View.MeasureSpec.EXACTLY, 300, View.MeasureSpec.AT_MOST, 1000));

        // without an ancestor of that id nothing is capped
        AspectRatioImageView loose = image("heightFromWidth", "0.5");
        // The parent has no id, and no ancestor above it has one either, so the cap never applies.
        new LinearLayout(loose.getContext()).addView(loose);
        assertEquals("300x150", measure(loose, View.MeasureSpec.EXACTLY, 300, View.MeasureSpec.AT_MOST, 1000));

        // nor in a window, whose root view's parent is not a view
        AspectRatioImageView shown = image("heightFromWidth", "0.5");
        Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(shown);
        assertEquals("300x150", measure(shown, View.MeasureSpec.EXACTLY, 300, View.MeasureSpec.AT_MOST, 1000));
    }

    private static AspectRatioImageView image(String adjustMode, String widthRatio) {
        org.robolectric.android.AttributeSetBuilder attributes = Robolectric.buildAttributeSet();
        // Each attribute is added only when given, so null yields a view with the default for that
        // attribute.
        if (adjustMode != null)
            attributes.addAttribute(R.attr.adjustMode, adjustMode);
        // parentViewId and widthRatio are set together, because the cap needs both the ancestor to
        // look for and the ratio.
        if (widthRatio != null) {
            attributes.addAttribute(R.attr.parentViewId, "@id/recycler");
            attributes.addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(
                Robolectric.buildActivity(android.app.Activity.class).get(), attributes.build());
        GradientDrawable drawable = new GradientDrawable();
        // The drawable's intrinsic 200x100 size gives the 2:1 ratio that every expected size above
        // is derived from.
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static String measure(View view, int widthMode, int width, int heightMode, int height) {
        // The mode and size pairs become the two MeasureSpecs, and the result is read back as
        // measured width "x" measured height.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, widthMode), View.MeasureSpec.makeMeasureSpec(height, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }
}
