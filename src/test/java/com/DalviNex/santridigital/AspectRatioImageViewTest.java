/*
 * Checks how AspectRatioImageView sizes itself around a drawable of known intrinsic size. Each
 * view gets a ShapeDrawable with a set width and height and is measured with exact or at-most
 * specs. The result is compared as a "widthxheight" string. Attributes come from Robolectric's
 * attribute builder, and referencing adds a reference view whose height caps the view.
 */
package com.DalviNex.santridigital;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
  private final Activity activity = Robolectric.buildActivity(Activity.class).get();

  private AspectRatioImageView view(String match, int drawableWidth, int drawableHeight) {
    AttributeSetBuilder attributes = Robolectric.buildAttributeSet();
    // With a null match the view is built without aspectMatch, the case the last line of the first
    // test checks.
    if (match != null)
     attributes.addAttribute(R.attr.aspectMatch, match);
    return withDrawable(new AspectRatioImageView(activity, attributes.build()), drawableWidth, drawableHeight);
  }

  private static AspectRatioImageView withDrawable(AspectRatioImageView view, int width, int height) {
    ShapeDrawable drawable = new ShapeDrawable();
    drawable.setIntrinsicWidth(width);
    drawable.setIntrinsicHeight(height);
    view.setImageDrawable(drawable);
    return view;
  }

  // A view of a square drawable, limited to 0.4 of the height of the view that referenceId names.
  private static AspectRatioImageView referencing(Activity owner, String referenceId) {
    return withDrawable(new AspectRatioImageView(owner, Robolectric.buildAttributeSet()
      .addAttribute(R.attr.aspectMatch, "width|height")
      .addAttribute(R.attr.referenceView, referenceId)
      .addAttribute(R.attr.heightRatio, "0.4")
      .build()), 100, 100);
  }

  // Measures the view and gives its measured width and height.
  private static String measure(AspectRatioImageView view, int widthSpec, int heightSpec) {
    view.measure(widthSpec, heightSpec);
    return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
  }

  private static int exactly(int size) {
    return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
  }

  private static int atMost(int size) {
    return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
  }

  @Test
  public void matchFlagsScaleTheDrawableToTheSpace() {
    // A 100x100 drawable in exactly 300x200 with both flags fits the smaller side, giving 200x200.
    assertEquals("200x200", measure(view("width|height", 100, 100), exactly(300), exactly(200)));
    // A 2:1 drawable with its width fixed at 300 takes a height of 300 / 2 = 150, which is under
    // the 1000 limit.
    assertEquals("300x150", measure(view("width", 400, 200), exactly(300), atMost(1000)));
    // With the height fixed at 100, the same 2:1 drawable gets a width of 200.
    assertEquals("200x100", measure(view("height", 400, 200), atMost(1000), exactly(100)));
    // Without aspectMatch the exact specs win and the drawable's shape is ignored.
    assertEquals("300x200", measure(view(null, 100, 100), exactly(300), exactly(200)));
  }

  @Test
  public void referenceAncestorLimitsTheSpace() {
    FrameLayout reference = new FrameLayout(activity);
    reference.setId(R.id.audio_screen);
    // The reference gets a 500-pixel layout height; 0.4 of it is 200.
    reference.setLayoutParams(new FrameLayout.LayoutParams(1000, 500));
    FrameLayout parent = new FrameLayout(activity);
    reference.addView(parent);
    AspectRatioImageView view = referencing(activity, "@id/audio_screen");
    parent.addView(view);
    // The specs allow 1000x1000, but the reference caps the square at 200 tall, so the result is
    // 200x200.
    assertEquals("200x200", measure(view, exactly(1000), exactly(1000)));
  }

  @Test
  public void referenceThatIsNoAncestorLeavesTheSpace() {
    Activity shown = Robolectric.buildActivity(Activity.class).setup().get();
    // The view names R.id.tracks but is itself the content view, so no ancestor of it carries that
    // id.
    AspectRatioImageView view = referencing(shown, "@id/tracks");
    shown.setContentView(view);
    // With no reference applied, the square fits the 300-pixel width, giving 300x300.
    assertEquals("300x300", measure(view, exactly(300), exactly(1000)));
  }
}
