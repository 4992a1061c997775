package com.lannerel.trippiered;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image (drawable) view that can resize the view (WRAP_CONTENT) while keeping the Drawable's
 * aspect ratio fixed.
 */
public class AspectRatioImageView extends ImageView {

  private final boolean widthFromHeight;
  private final boolean heightFromWidth;
  private final double widthRatio;
  private final double heightRatio;
  private final int parentId;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // Bit 1 of the adjust attribute makes the height follow the width, and bit 2 makes the width
    // follow the height. A value of 3 sets both, and then the drawable is fitted inside both
    // limits.
    heightFromWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
    widthFromHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
    // Without an ancestor id, the two ratio attributes have no effect.
    parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    a.recycle();
  }

  /*
   * Normal onMeasure().
   * 
   * @see android.view.View#onMeasure(int, int)
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    /*
     * Limit the available size by a ratio of the size of a given ancestor view,
     * if an id for that view and a ratio other than 1 were specified.
     */
    int widthPaddings = getPaddingLeft() + getPaddingRight();
    int heightPaddings = getPaddingTop() + getPaddingBottom();
    // Padding is removed here and added back to every exact spec built below. Example: a spec
    // width of 300 with padding 10 + 10 gives 280.
    double widthOrig = MeasureSpec.getSize(widthMeasureSpec) - widthPaddings;
    double heightOrig = MeasureSpec.getSize(heightMeasureSpec) - heightPaddings;
    double wd = widthOrig;
    double hd = heightOrig;
    // The ancestor limit applies only when an id is set and at least one ratio differs from 1.0.
    if (parentId != View.NO_ID
        && (widthRatio != 1.0 || heightRatio != 1.0)) {
      
      // Find the ancestor with the given id and get its layout
      View p = (View) getParent();
      while (p != null) {
        if (p.getId() == parentId) {
          ViewGroup.LayoutParams lp = p.getLayoutParams();
          if (lp != null) {

            // Use the parent's fixed width, else its measured width
            if (lp.width > 0) 
              wd = lp.width;
            else 
              wd = p.getMeasuredWidth();
            wd *= widthRatio;
            wd -= widthPaddings;
            
            // Use the parent's fixed height, else its measured height
            if (lp.height > 0) 
              hd = lp.height;
            else 
              hd = p.getMeasuredHeight();
            hd *= heightRatio;
            hd -= heightPaddings;

            // If candidate for width is less than the assigned size of the image view
            // use that instead
            if (wd > 0) {
              if (widthOrig > wd) 
                widthOrig = wd;
            }
            
            // Same for the height
            if (hd > 0) {
              if (heightOrig > hd)
                heightOrig = hd;
            }
          }
          // The search stops at the first ancestor with a matching id, even if that ancestor has
          // no layout params.
          break;
        }
        p = (View) p.getParent();
      }
    }
    
    /*
     * Adjust the assigned of current dimensions so that the image keeps its
     * aspect ratio depending on the dimension that has been defined to be a
     * basis for that.
     */
    Drawable d = getDrawable();
    if (d != null) {
      if (heightFromWidth && widthFromHeight) {

        /*
         * Try to keep aspect by restricting the retrieved width and
         * height
         */
        double w = d.getIntrinsicWidth();
        double h = d.getIntrinsicHeight();
        // Drawables without an intrinsic size report -1, so they fall through to plain measuring.
        if (w > 0 && h > 0) {

          /*
           * Calc the raw -scale
           */
          double ws = Math.abs(widthOrig / w);
          double hs = Math.abs(heightOrig / h);
          // The smaller scale makes both dimensions fit. Example: a 200x100 drawable in 300x300
          // gives ws 1.5 and hs 3, so s is 1.5 and the result is 300x150.
          double s = Math.min(ws, hs);

          /*
           * Build the final dimensions.
           */
          w *= s;
          h *= s;

          /*
           * This is the actual call.
           */
          super.onMeasure(
              MeasureSpec.makeMeasureSpec((int) (w + 0.5) + widthPaddings, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec((int) (h + 0.5) + heightPaddings, MeasureSpec.EXACTLY));
          
        } 
        
        else {
          /*
           * Dimension info on the drawable isn't available, so use the given
           * restrictions.
           */
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (heightFromWidth) {

        /*
         * Make the height dependent from the width.
         */
        double w = d.getIntrinsicWidth();
        if (w > 0) {

          /*
           * Get the intrinsic height from the drawable.
           */
          double h = d.getIntrinsicHeight();

          /*
           * Make width taken from the maximum allowed size minus horizontal
           * padding and height determined from the aspect ratio.
           */
          h = widthOrig * h / w;
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (h + 0.5) + heightPaddings, MeasureSpec.EXACTLY));
          
        } 
        
        else {
          /*
           * Dimension info on the drawable isn't available, so use the given
           * restrictions.
           */
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        
      } else if (widthFromHeight) {

        /*
         * Make the width dependent from the height.
         */
        double h = d.getIntrinsicHeight();
        if (h > 0) {

          /*
           * Get the intrinsic width from the drawable.
           */
          double w = d.getIntrinsicWidth();

          /*
           * Make height taken from the maximum allowed size minus vertical
           * padding and width determined from the aspect ratio.
           */
          w = heightOrig * w / h;
          super.onMeasure(
              MeasureSpec.makeMeasureSpec((int) (w + 0.5) + widthPaddings, MeasureSpec.EXACTLY),
              heightMeasureSpec);
          
        } 
        
        else {
          /*
           * Dimension info on the drawable isn't available, so use the given
           * restrictions.
           */
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        
      } else {

        /*
         * No aspect as regards width and height so simply use given
         * dimensions.
         */
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
      }
      
    } 
    
    else {
      /*
       * Drawable isn't available. Call the super with given restrictions.
       */
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

}
