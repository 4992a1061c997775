/*
 * Checks how AspectRatioImageView measures itself. Each view is built from attribute name and
 * value pairs resolved as app attrs, optionally nested two levels under a square layout with the
 * music_controls id, and then measured with given modes and sizes. Each result is compared as one
 * "width x height" string, so a failure reports both dimensions at once.
 */
package com.lannerel.trippiered;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * AspectRatioImageView measured as the layout system would, with its attributes given as XML
 * attributes and a 200 x 100 drawable.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    /**
     * The set-up activity supplies the context, the resources used for attribute lookup and the
     * package name.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void keepsTheDrawablesAspectRatio()
    {
        // Height from width: 300 wide gives 150 high.
        assertSize(300, 150, view(wide(), null, "adjust", "height"),
                   MeasureSpec.EXACTLY, 300, MeasureSpec.UNSPECIFIED, 0);
        // Width from height: 60 high gives 120 wide.
        assertSize(120, 60, view(wide(), null, "adjust", "width"),
                   MeasureSpec.AT_MOST, 500, MeasureSpec.EXACTLY, 60);
        // Both, within half the width and three quarters of the height of a 400 x 400 ancestor:
        // the drawable fits 200 x 300 at 200 x 100.
        AspectRatioImageView fitted = view(wide(), null, "adjust", "height|width",
                                           "parentId", "@id/music_controls",
                                           "widthRatio", "0.5", "heightRatio", "0.75");
        inAncestor(fitted, 400);
        // Both AT_MOST specs of 300 are looser than the 200 wide limit the ancestor's ratio sets,
        // so that limit decides the size here.
        assertSize(200, 100, fitted, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST, 300);
    }

    @Test
    public void paddingRatiosOfOneAndSizelessDrawables()
    {
        // Padding is left out of the ratio and added back: 280 wide inside gives 140 + 20 high.
        assertSize(300, 160, view(wide(), 10, "adjust", "height"),
                   MeasureSpec.EXACTLY, 300, MeasureSpec.UNSPECIFIED, 0);
        // With both ratios 1 the ancestor sets no limit: the drawable fills the 300 x 300 spec.
        AspectRatioImageView unlimited = view(wide(), null, "adjust", "height|width",
                                              "parentId", "@id/music_controls");
        // The 100 x 100 ancestor is smaller than the result, which shows it is not used when
        // neither ratio attribute is given.
        inAncestor(unlimited, 100);
        assertSize(300, 150, unlimited, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST, 300);
        // A drawable without a size is measured as a plain ImageView.
        assertSize(300, 40, view(new ColorDrawable(), null, "adjust", "height|width"),
                   MeasureSpec.EXACTLY, 300, MeasureSpec.EXACTLY, 40);
    }

    private static Drawable wide()
    {
        ShapeDrawable drawable = new ShapeDrawable();
        // A 2:1 drawable, so wherever the ratio applies the expected width is twice the height.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        return drawable;
    }

    /** The view, built from attribute name and value pairs. */
    private AspectRatioImageView view(Drawable drawable, Integer padding, String... attributes)
    {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        // Attributes come in name, value pairs; an odd count would read past the end of the array.
        for (int i = 0; i < attributes.length; i += 2) {
            // Names are looked up as attr resources of the app package; an unknown name yields 0.
            int attr = activity.getResources().getIdentifier(attributes[i], "attr", activity.getPackageName());
            builder.addAttribute(attr, attributes[i + 1]);
        }
        AttributeSet set = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        view.setImageDrawable(drawable);
        // Null means no padding; otherwise the same padding goes on all four sides, so 10 takes 20
        // from each dimension.
        if (padding != null) {
            view.setPadding(padding, padding, padding, padding);
        }
        return view;
    }

    /** Puts the view into a square ancestor with the parentId id, one layout further in. */
    private void inAncestor(AspectRatioImageView view, int size)
    {
        FrameLayout ancestor = new FrameLayout(activity);
        // This id is what the view's parentId attribute "@id/music_controls" names.
        ancestor.setId(R.id.music_controls);
        // Only these layout params give the ancestor its size, since the ancestor is never
        // measured or laid out here.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        // The LinearLayout in between puts the matched layout two levels above the view rather
        // than directly above it.
        LinearLayout inner = new LinearLayout(activity);
        ancestor.addView(inner);
        inner.addView(view);
    }

    private static void assertSize(int width, int height, AspectRatioImageView view,
                                   int widthMode, int widthSize, int heightMode, int heightSize)
    {
        // makeMeasureSpec takes the size first and then the mode, while this helper takes the mode
        // first for each dimension.
        view.measure(MeasureSpec.makeMeasureSpec(widthSize, widthMode),
                     MeasureSpec.makeMeasureSpec(heightSize, heightMode));
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }
}
