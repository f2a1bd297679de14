package com.garsavio.android.helpers;

import android.graphics.Point;

/**
 * One step of a generated gesture. The four-argument constructor leaves endPoint null, which is
 * what lets injectEvents inject it; of the steps with an endPoint, only moves are injected.
 */
public class GestureEvent {
    public Point endPoint;
    public Point point;
    public TouchAction action;
    public int delayMillis;
    final GestureGenerator owner;

    public GestureEvent(GestureGenerator owner, Point point, TouchAction action, int delay) {
        this.owner = owner;
        this.endPoint = null;
        this.point = point;
        this.action = action;
        this.delayMillis = delay;
    }
    
    public GestureEvent(GestureGenerator owner, Point point, TouchAction action, int delay, Point endPoint) {
        this.owner = owner;
        this.point = point;
        this.action = action;
        this.delayMillis = delay;
        this.endPoint = endPoint;
    }
}
