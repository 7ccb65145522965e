package com.DalviNex.santridigital;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
An image view that keeps the aspect ratio of its drawable, optionally limited
by a fraction of the size of a reference view among its ancestors.
*/
public class AspectRatioImageView extends ImageView {

  private final boolean matchWidth;
  private final boolean matchHeight;
  private final int referenceViewId;
  private final double widthRatio, heightRatio;
  
  public AspectRatioImageView(Context context, AttributeSet attrs){
    this(context, attrs, 0);
	} //AspectRatioImageView(Context,AttributeSet)
  
public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle){
    super(context, attrs, defStyle);
    
    //Match flags: 1 = width, 2 = height
    TypedArray styles = context.obtainStyledAttributes(
      attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    
    // Bit 1 of the match-flags attribute. A flags value of 3 sets both this and matchHeight.
    this.matchWidth = (styles.getInt(
      R.styleable.AspectRatioImageView_aspectMatch, 0
    ) & 1)
    == 1;
    
    this.matchHeight = (styles.getInt(
      R.styleable.AspectRatioImageView_aspectMatch, 0
    ) & 2)
    == 2;
    
    this.referenceViewId = styles.getResourceId(
      R.styleable.AspectRatioImageView_referenceView, View.NO_ID
    );
    
    // Both ratios default to 1.0, which means the reference view sets no limit.
    this.widthRatio = styles.getFloat(
      R.styleable.AspectRatioImageView_widthRatio, 1.0f
    );
    
    this.heightRatio = styles.getFloat(
      R.styleable.AspectRatioImageView_heightRatio, 1.0f
    );
    
    styles.recycle();
	} //AspectRatioImageView(Context,AttributeSet,int)
  
  /**
  Overriden so we can use our new width/height parameters to calculate
  the size we want to draw.
  */
@Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
    View referenceView;
    Drawable drawable = null;
    double dWidth, dHeight;
    double width, height;
    double intrinsicWidth, intrinsicHeight;
    double calculatedPercent, widthPercent, heightPercent;
    int paddingWidth, paddingHeight;
    
    //Figure out the amount of pixels we need to eat up for the view padding
    paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
    paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
    
    //Account for padding
    width = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
    // This is the space left inside the padding. The padding is added back once the drawable size
    // is worked out.
    height = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
    
    if(this.referenceViewId != View.NO_ID){
      // With both ratios at 1.0 the reference view is never searched for, so it never limits the
      // size.
      if(this.widthRatio != 1.0 || this.heightRatio != 1.0){
        referenceView = (View)this.getParent();
        
        // Walks up the ancestors until the reference id is found or the root is passed. Only the
        // nearest matching ancestor is used.
        while(referenceView != null){
          if(referenceView.getId() == this.referenceViewId){
            //Make sure the reference view has LayoutParams and, if so, use
            //those parameters to determine the sizes we need
            ViewGroup.LayoutParams params = referenceView.getLayoutParams();
            
            if(params != null){
              // A fixed layout width wins over the measured one. MATCH_PARENT and WRAP_CONTENT are
              // negative, so they fall back to the measured width.
              dWidth = (params.width > 0) ? 
                params.width : referenceView.getMeasuredWidth();
              dWidth *= this.widthRatio;
              dWidth -= paddingWidth;
              
              dHeight = (params.height > 0) ? 
                params.height : referenceView.getMeasuredHeight();
              dHeight *= this.heightRatio;
              dHeight -= paddingHeight;
              
              // These limits only ever shrink the space. A limit of zero or less is ignored, e.g.
              // a reference smaller than the padding.
              if(dWidth > 0 && width > dWidth) width = dWidth;
              if(dHeight > 0 && height > dHeight) height = dHeight;
            } //if(params != null)
            
            //Found it, get out of here
            referenceView = null;
          }
          else referenceView = (referenceView.getParent() instanceof View) ?
            (View)referenceView.getParent() : null;
        } //while(referenceView != null)
      } //if(widthRatio != 1.0 || heightRatio != 1.0)
    } //if(referenceViewId != View.NO_ID)
    
    drawable = getDrawable();
    
    if(drawable != null){
      //Get the dimensions of the attached drawable
      if(this.matchWidth && this.matchHeight){
        //Calculate how much we need to scale the drawable and update our
        //measured dimensions accordingly
        intrinsicWidth = drawable.getIntrinsicWidth();
        intrinsicHeight = drawable.getIntrinsicHeight();
        
        // A drawable with no intrinsic size falls back to the normal measure.
        if(intrinsicWidth > 0 && intrinsicHeight > 0){
          widthPercent = Math.abs(width / intrinsicWidth);
          heightPercent = Math.abs(height / intrinsicHeight);
          // The smaller scale fits both sides. For 300x200 of space and a 100x100 drawable, min(3,
          // 2) = 2 gives 200x200 plus padding.
          calculatedPercent = Math.min(widthPercent, heightPercent);
          
          // Adding 0.5 before the int cast rounds to the nearest pixel.
          width = (int)((intrinsicWidth * calculatedPercent) + 0.5);
          height = (int)((intrinsicHeight * calculatedPercent) + 0.5);
          
          width += paddingWidth;
          height += paddingHeight;
          
          //Attempt to measure ourself as this new size
          super.onMeasure(
            MeasureSpec.makeMeasureSpec((int)width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((int)height, MeasureSpec.EXACTLY)
          );
        } //if(intrinsicWidth > 0 && intrinsicHeight > 0)
        
        else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } //if(this.matchWidth && this.matchHeight)
      
      else if(this.matchWidth){
        intrinsicWidth = drawable.getIntrinsicWidth();
        
        if(intrinsicWidth > 0){
          intrinsicHeight = drawable.getIntrinsicHeight();
          // The height follows the space's width, and the width spec is passed through unchanged.
          // For 300 px of width and a 400x200 drawable, this gives 150 px plus padding.
          height = (int)((width * intrinsicHeight / intrinsicWidth) + 0.5);
          
          height += paddingHeight;
          
          super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec((int)height, MeasureSpec.EXACTLY)
          );
        }
        else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
      
      else if(this.matchHeight){
        intrinsicHeight = drawable.getIntrinsicHeight();
        
        if(intrinsicHeight > 0){
          intrinsicWidth = drawable.getIntrinsicWidth();
          // The width follows the space's height, and the height spec is passed through unchanged.
          width = (int)((height * intrinsicWidth / intrinsicHeight) + 0.5);
          
          width += paddingWidth;
          
          super.onMeasure(
            MeasureSpec.makeMeasureSpec((int)width, MeasureSpec.EXACTLY),
            heightMeasureSpec
          );
        }
        else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
      
      else
       super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } //if(drawable != null)
    
    else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	} //onMeasure(int,int)
} //AspectRatioImageView class
