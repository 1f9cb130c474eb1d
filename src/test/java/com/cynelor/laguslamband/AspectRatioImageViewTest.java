/*
 * Pins AspectRatioImageView's measuring rules. Each test builds a view from an attribute set and a
 * drawable of known intrinsic size, measures it under given MeasureSpecs and compares a
 * "widthxheight" string. The cases cover fitting both sides, one side following the other, a cap
 * taken from a ratio of the ancestor named by parentViewId, an ancestor missing from the window,
 * and drawables or flags that leave measuring normal.
 */
package com.cynelor.laguslamband;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/** Measuring rules of AspectRatioImageView. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Both match flags, joined with the "|" that flag attributes accept.
     */
    private static final String FIT = "matchWidth|matchHeight";

    private static Drawable img(int w, int h) {
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(w);
        d.setIntrinsicHeight(h);
        return d;
    }

    // attrs: match, heightRatio, widthRatio; a ratio also sets parentViewId to root.
    private static AspectRatioImageView view(Drawable d, String... attrs) {
        AttributeSetBuilder b = Robolectric.buildAttributeSet();
        int[] ids = {R.attr.match, R.attr.heightRatio, R.attr.widthRatio};
        // A null entry skips that position, so a later ratio can be given without an earlier one.
        for (int i = 0; i < attrs.length; i++) {
            if (attrs[i] != null) {
                b.addAttribute(ids[i], attrs[i]);
            }
        }
        // Any ratio argument also names R.id.root as the ancestor; root() puts that id on the
        // chosen ViewGroup.
        if (attrs.length > 1) {
            b.addAttribute(R.attr.parentViewId, "@+id/root");
        }
        AspectRatioImageView v = new AspectRatioImageView(RuntimeEnvironment.getApplication(), b.build());
        v.setImageDrawable(d);
        return v;
    }

    private static String measure(View v, int w, int wMode, int h, int hMode) {
        v.measure(makeMeasureSpec(w, wMode), makeMeasureSpec(h, hMode));
        return v.getMeasuredWidth() + "x" + v.getMeasuredHeight();
    }

    private static ViewGroup root(ViewGroup g, int w, int h) {
        g.setId(R.id.root);
        g.setLayoutParams(new ViewGroup.LayoutParams(w, h));
        return g;
    }

    @Test
    public void fitScalesByTheSmallerRatio() {
        // 200x100 in 300x300: the scales are 1.5 and 3, and the smaller, 1.5, gives 300x150.
        assertEquals("300x150", measure(view(img(200, 100), FIT), 300, EXACTLY, 300, EXACTLY));
        View v = view(img(200, 100), FIT);
        v.setPadding(10, 20, 30, 40);
        // With padding, the content box is 260x240; the scales are 1.3 and 2.4, so the content is
        // 260x130, and adding padding 40 and 60 gives 300x190.
        assertEquals("300x190", measure(v, 300, EXACTLY, 300, EXACTLY));
        v = view(img(100, 200), FIT);
        v.setPadding(10, 20, 30, 40);
        // 100x200 in content 260x240: the scales are 2.6 and 1.2, so the content is 120x240, and
        // with padding that is 160x300, below the AT_MOST width.
        assertEquals("160x300", measure(v, 300, AT_MOST, 300, EXACTLY));
    }

    @Test
    public void heightFollowsWidth() {
        View v = view(img(200, 103), "matchWidth");
        v.setPadding(10, 20, 30, 40);
        // Content width 260 gives a height of 260*103/200 = 133.9. The expected 194 needs 134 plus
        // padding 60, so the value is rounded, not truncated, and the AT_MOST 50 height is
        // exceeded.
        assertEquals("300x194", measure(v, 300, EXACTLY, 50, AT_MOST));
    }

    @Test
    public void widthFollowsHeight() {
        View v = view(img(103, 200), "matchHeight");
        v.setPadding(10, 20, 30, 40);
        // Content height 240 gives a width of 240*103/200 = 123.6, rounded to 124, plus padding 40
        // = 164.
        assertEquals("164x300", measure(v, 50, AT_MOST, 300, EXACTLY));
    }

    @Test
    public void fixedAncestorSizeCapsAfterPadding() {
        FrameLayout middle = new FrameLayout(RuntimeEnvironment.getApplication());
        root(new LinearLayout(RuntimeEnvironment.getApplication()), 400, 400).addView(middle);
        // The second argument is heightRatio, 0.25 of root's fixed 400 height.
        View v = view(img(200, 100), FIT, "0.25");
        v.setPadding(10, 20, 30, 40);
        middle.addView(v);
        // The height cap is 400*0.25 = 100 overall. Taking 60 of padding leaves 40 for the
        // content, whose 2:1 picture is then 80 wide, so 120 with padding.
        assertEquals("120x100", measure(v, 300, EXACTLY, 300, EXACTLY));
        // Below the cap, 300x80 leaves content 260x20; the smaller scale, 0.2, gives 40x20, so
        // 80x80 with padding.
        assertEquals("80x80", measure(v, 300, EXACTLY, 80, EXACTLY));
    }

    @Test
    public void ancestorCapUsesFixedElseMeasuredSize() {
        ViewGroup root = root(new FrameLayout(RuntimeEnvironment.getApplication()), 400, MATCH_PARENT);
        View w = view(img(200, 100), "matchWidth", "0.5", "0.5");
        View h = view(img(100, 200), "matchHeight", "0.5", "0.5");
        w.setPadding(10, 20, 30, 40);
        root.addView(w);
        root.addView(h);
        // Before root is measured, its match_parent height caps nothing, so h keeps 300 and its
        // width follows at 300*100/200 = 150. That is beyond the AT_MOST 50 and within half of the
        // fixed 400 width.
        assertEquals("150x300", measure(h, 50, AT_MOST, 300, EXACTLY));
        // Measuring root gives it a measured height of 200, which the later cases use because its
        // layout height is not fixed.
        measure(root, 600, EXACTLY, 200, EXACTLY);
        // The width cap comes from the fixed 400, not the measured 600: 0.5*400 = 200 overall, or
        // 160 content. The height is therefore 80+60 = 140, while the exact width stays 300.
        assertEquals("300x140", measure(w, 300, EXACTLY, 50, AT_MOST));
        // 150 is under the 200 cap, so the content of 110 gives 55, plus 60 = 115.
        assertEquals("150x115", measure(w, 150, EXACTLY, 50, AT_MOST));
        // Half the measured 200 caps h's height at 100, so its width becomes 100*100/200 = 50.
        assertEquals("50x300", measure(h, 50, AT_MOST, 300, EXACTLY));
    }

    @Test
    public void ancestorIdMissingFromTheWindowLeavesTheSizeUncapped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View v = view(img(200, 100), FIT, "0.25");
        // The view itself is the content, so no view in the window carries the root id.
        activity.setContentView(v);
        assertEquals("300x150", measure(v, 300, EXACTLY, 300, EXACTLY));
    }

    @Test
    public void withoutIntrinsicSizeOrFlagsMeasuresNormally() {
        // ColorDrawable has no intrinsic size, so each flag set falls back to the exact specs; the
        // flag string is the failure message.
        for (String match : new String[] {FIT, "matchWidth", "matchHeight"}) {
            assertEquals(match, "300x200",
                    measure(view(new ColorDrawable(), match), 300, EXACTLY, 200, EXACTLY));
        }
        // Without match flags, even a sized drawable measures to the specs.
        assertEquals("300x200", measure(view(img(200, 100)), 300, EXACTLY, 200, EXACTLY));
    }
}
