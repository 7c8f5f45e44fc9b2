/*
 * An ImageView that tints its drawable with a color filter taken from a ColorStateList. The list
 * comes either from the tint XML attribute or from setTintList. The color is chosen for the view's
 * current drawable state and chosen again on each state change when the list is stateful, so
 * pressed or selected states can show different colors.
 */
package com.lorrolia.laguuntukkamualyssadezekmp3;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha and replaces its color with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    
    public TintableImageView(Context context, AttributeSet attrs){
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }
    
    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
    	// With a null context no attributes are read and the view stays untinted.
    	if (context != null) {
	        try {
	            final TintTypedArray a = TintTypedArray.obtainStyledAttributes(
	                context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
	            // A resource reference is resolved through AppCompatResources so that color
	            // selector files work on older platforms. Otherwise the attribute is read as an
	            // inline color, which may be null.
	            final int rId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
	            if(rId != 0) {
	                this.tintList = AppCompatResources.getColorStateList(context, rId);
	            } else {
	                this.tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
	            }
	            // The typed array is recycled only after both reads, and before applyTint, which
	            // no longer needs it.
	            a.recycle();
	            applyTint();
	
	        } catch (Resources.NotFoundException exception) {
	            // Leave the view untinted
	        }
    	}
    }

    @Override 
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        
        // A non-stateful list has a single color that is already applied, so only stateful lists
        // are re-evaluated here.
        if (this.tintList != null && this.tintList.isStateful()) {
            this.applyTint();
        }
    }

    private void applyTint() {
        if (this.tintList != null) {
            // If no state in the list matches, the fallback is 0 (fully transparent). Under SRC_IN
            // that makes the drawable invisible.
            this.setColorFilter(this.tintList.getColorForState(this.getDrawableState(), 0), this.tintMode);
        }
    }

    public final void setTintList(ColorStateList tintList, PorterDuff.Mode mode) {
        this.tintList = tintList;
        this.tintMode = mode;

        if (tintList != null) {
            // Applies the new color at once and redraws. Passing null clears the filter, and
            // because tintList is now null, later state changes leave the view untinted.
            super.setColorFilter(tintList.getColorForState(this.getDrawableState(), 0), mode);
            this.invalidate();
            
        } else {
            super.clearColorFilter();
        }
    }
}
