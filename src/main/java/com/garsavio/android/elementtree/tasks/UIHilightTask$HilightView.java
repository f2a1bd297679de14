package com.garsavio.android.elementtree.tasks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.widget.RelativeLayout;

import com.garsavio.android.helpers.Bounds;

/**
 * An overlay that draws a red rounded frame. setBounds() must be called before the first draw.
 */
public class UIHilightTask$HilightView extends RelativeLayout {
    Bounds targetBounds;
    Bounds containerBounds;

    public UIHilightTask$HilightView(Context context) {
        super(context);
        // A ViewGroup without a background skips onDraw; setting one makes this layout draw.
        super.setBackgroundDrawable(new BitmapDrawable());
    }

    public void setBounds(Bounds targetBounds, Bounds containerBounds) {
        this.targetBounds = targetBounds;
        this.containerBounds = containerBounds;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.rgb(255, 0, 0));
        paint.setStyle(Paint.Style.STROKE);
        float strokeWidth = 4;
        paint.setStrokeWidth(strokeWidth);

        Paint transparent = new Paint();
        transparent.setColor(Color.TRANSPARENT);
        transparent.setStrokeWidth(10);

        float boundsLeft = targetBounds.x;
        float boundsTop = targetBounds.y;
        float boundsRight = targetBounds.x + targetBounds.width;
        float boundsBottom = targetBounds.y + targetBounds.height;

        // check if we are out of the visible area of our view, if so, move the highlight into the visible area
        boundsLeft = Math.max(boundsLeft - strokeWidth, 0);
        boundsTop = Math.max(boundsTop - strokeWidth, 0);
        boundsRight = Math.min(boundsRight + strokeWidth, containerBounds.width);
        boundsBottom = Math.min(boundsBottom + strokeWidth, containerBounds.height);


        // Corner radius is 10 px on both axes.
        canvas.drawRoundRect(new RectF(boundsLeft, boundsTop, boundsRight, boundsBottom), 10, 10, paint);		
    }
}
