/*
 * A TextView measured into a tall shape by swapping its long and short sides, and drawn rotated so
 * that one line of text reads from bottom to top, centred along the long side. onMeasure stores
 * both sides in fields that onDraw uses, so drawing relies on an earlier measure pass.
 */
package com.weldefen.connectline.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class VerticalTextView extends TextView{
   
    public VerticalTextView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public VerticalTextView(Context context, AttributeSet attrs, int defStyle)
    {
    	super(context, attrs, defStyle);
    }

    public VerticalTextView(Context context)
    {
    	super(context);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
    	    	
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        
        // The larger measured side always becomes the height, so a 200x40 result is reported as
        // 40x200.
        if (width > height){
        	longSide = width;
        	shortSide = height;
        } else {
        	longSide = height;
        	shortSide = width;
        }
        
        setMeasuredDimension(shortSide,longSide);
    }

    private int longSide, shortSide;
    
    @Override
    protected void onDraw(Canvas canvas) {
        
        canvas.save();
        
        // Rotate so the text reads from bottom to top
        canvas.translate(shortSide, longSide);
        canvas.rotate(-90);
        
        TextPaint txtPaint = getPaint();
        
        // Only the default color is used, so state-dependent text colors do not change the drawn
        // text.
        txtPaint.setColor(getTextColors().getDefaultColor());
        
        String bufferedText = super.getText().toString();
        
        txtPaint.getTextBounds(bufferedText, 0, bufferedText.length(), textBounds);
        
        float startPadding = getCompoundPaddingLeft();
        
        // The x offset centres the text along the long side: with longSide 200 and a text width of
        // 80 it is 60.
        canvas.drawText(bufferedText, (longSide - textBounds.width())/2, startPadding, txtPaint);
        

        canvas.restore();
    }
    
    private final Rect textBounds = new Rect();

	
}
