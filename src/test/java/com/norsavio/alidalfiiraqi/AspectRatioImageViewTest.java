/*
 * Builds AspectRatioImageView instances from a hand-made attribute set and a 200 by 100 drawable,
 * measures them under AT_MOST limits and checks the sizes they choose. One test covers the 2:1
 * scaling under each adjust flag. The other checks the width cap taken from an ancestor with the
 * android content id, and the case where no such ancestor exists.
 */
package com.norsavio.alidalfiiraqi;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * Every view gets a drawable twice as wide as it is tall, so each expected size below follows
     * from a 2:1 ratio.
     */
    private AspectRatioImageView view(String adjust, float horizontal, float vertical) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustSize, adjust)
                .addAttribute(R.attr.boundingView, "@android:id/content")
                .addAttribute(R.attr.horizontalRatio, String.valueOf(horizontal))
                .addAttribute(R.attr.verticalRatio, String.valueOf(vertical))
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * AT_MOST lets the view pick any size up to the given bounds, so the measured sizes show what
     * the view chose rather than what the spec forced.
     */
    private static void measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void sizesItselfFromItsDrawable() {
        // With both flags and a 400 by 400 limit, the width stays at 400 and the height is 400 ×
        // 100 / 200 = 200.
        AspectRatioImageView both = view("widthFromHeight|heightFromWidth", 1f, 1f);
        measure(both, 400, 400);
        assertEquals(400, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());

        // Under widthFromHeight, a width limit of 300 gives a height of 300 × 100 / 200 = 150.
        AspectRatioImageView height = view("widthFromHeight", 1f, 1f);
        measure(height, 300, 400);
        assertEquals(150, height.getMeasuredHeight());

        // Under heightFromWidth, a height limit of 100 gives a width of 100 × 200 / 100 = 200.
        AspectRatioImageView width = view("heightFromWidth", 1f, 1f);
        measure(width, 400, 100);
        assertEquals(200, width.getMeasuredWidth());
    }

    @Test
    public void capsItselfAtAFractionOfItsReferenceAncestor() {
        FrameLayout bounds = new FrameLayout(activity);
        bounds.setId(android.R.id.content);
        bounds.setLayoutParams(new FrameLayout.LayoutParams(300, 1000));
        // Because of this extra layout, the ancestor with the content id sits more than one level
        // above the view.
        FrameLayout inner = new FrameLayout(activity);
        bounds.addView(inner);
        AspectRatioImageView view = view("widthFromHeight|heightFromWidth", 0.5f, 1f);
        inner.addView(view);
        // Half of the ancestor's 300 wide layout params caps the width at 150, and 2:1 then gives
        // 75. The vertical ratio of 1 against a height of 1000 does not bind.
        measure(view, 400, 400);
        assertEquals(150, view.getMeasuredWidth());
        assertEquals(75, view.getMeasuredHeight());

        // no such ancestor up to the window's root: no cap
        FrameLayout root = new FrameLayout(activity);
        AspectRatioImageView loose = view("widthFromHeight|heightFromWidth", 0.5f, 1f);
        root.addView(loose);
        activity.getWindowManager().addView(root, new WindowManager.LayoutParams());
        measure(loose, 400, 400);
        assertEquals(400, loose.getMeasuredWidth());
    }
}
