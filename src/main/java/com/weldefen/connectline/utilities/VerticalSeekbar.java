/*
 * A SeekBar laid out and drawn a quarter turn round so that it runs bottom to top, with its own
 * touch handling that maps the finger's height to progress. The measure and size callbacks swap
 * width and height before SeekBar sees them, and onDraw rotates the canvas to match. The listener
 * set here is kept privately and not handed to SeekBar; onTouchEvent calls it directly, so one
 * must be set before the bar is touched.
 */
package com.weldefen.connectline.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekbar extends SeekBar
{
	private SeekBar.OnSeekBarChangeListener listener;
    private int lastProgress = 0;
    
    public VerticalSeekbar(Context context)
    {
        super(context);
    }
    
    public VerticalSeekbar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    public VerticalSeekbar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
      
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Swapped so that the base class lays its track out along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }
    
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The base class measured with swapped specs, so the result is flipped back: width becomes
        // the bar's thickness and height its length.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }   
    
    protected void onDraw(Canvas c) {
        // Rotating by -90 and shifting by -height maps the horizontal track that SeekBar draws
        // onto the upright view, with its start at the bottom.
        c.rotate(-90);
        c.translate(-getHeight(),0);
        
        super.onDraw(c);
    }
    
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) { 
        listener = onSeekBarChangeListener;
    }   

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEnabled())
        {
            return false;
        }
        
        switch (event.getAction())
        {
            // A press alone never changes progress; only moves do, so a tap without moving keeps
            // the old value.
            case MotionEvent.ACTION_DOWN:                
                listener.onStartTrackingTouch(this);
                setPressed(true);
                setSelected(true);
                break;

            case MotionEvent.ACTION_MOVE:
                super.onTouchEvent(event);
                // The top of the view gives max and the bottom gives 0. With max 100, height 200
                // and y 50: 100 - 25 = 75. A finger above or below the view gives values that are
                // clamped below.
                int progress = getMax() - (int)(getMax() * event.getY() / getHeight());
                // Ensure progress stays within boundaries
                if (progress < 0)
                {
                    progress = 0;
                }
                if (progress > getMax())
                {
                    progress = getMax();
                }
                // Draw progress
                setProgress(progress);
                // Only enact listener if the progress has actually changed
                if (progress != lastProgress){
                	lastProgress = progress;
                    listener.onProgressChanged(this, progress, true);
                }
                // Running onSizeChanged again, which swaps the sizes once more, makes SeekBar
                // place its thumb for the new progress.
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                setPressed(true);
                setSelected(true);
                break;
                
            case MotionEvent.ACTION_UP:
                listener.onStopTrackingTouch(this);
                setPressed(false);
                setSelected(false);
                break;
                
            case MotionEvent.ACTION_CANCEL:
                super.onTouchEvent(event);
                listener.onStopTrackingTouch(this);
                setPressed(false);
                setSelected(false);
                break;
        }
        // Every event returns true while the bar is enabled, so the bar keeps receiving the rest
        // of the gesture.
        return true;
    }    

}
