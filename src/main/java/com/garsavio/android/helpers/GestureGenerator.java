/*
 * Builds GestureEvent lists for a one-finger straight swipe and for a two-finger arc, then replays
 * such a list through AndroidHook.injectEvent with a sleep after each step. Every list opens with
 * Start steps and closes with End steps, and all steps in a list share one delay, the duration
 * divided by the step count. injectEvents writes filled-in points back into the events it replays.
 */
package com.garsavio.android.helpers;

import android.graphics.Point;
import android.hooks.AndroidHook;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GestureGenerator {
    static final int NO_DELAY = 0;
    static final int DEFAULT_STEPS = 20;

    private void appendDownAndMove(ArrayList eventsList, int x, int y, int delay) {
        eventsList.add(new GestureEvent(this, new Point(x, y), TouchAction.Start, delay));
        eventsList.add(new GestureEvent(this, new Point(x, y), TouchAction.Move, delay));
    }

    private void appendMoveAndUp(ArrayList eventsList, int x, int y, int delay) {
        eventsList.add(new GestureEvent(this, new Point(x, y), TouchAction.Move, delay));
        eventsList.add(new GestureEvent(this, new Point(x, y), TouchAction.End, delay));
    }

    private void appendMove(ArrayList eventsList, int x, int y, int delay) {
        eventsList.add(new GestureEvent(this, new Point(x, y), TouchAction.Move, delay));
    }

    public ArrayList createStraightSwipe(double x1, double y1, double angle, int pxDistance, int durationMs, int steps) {
        ArrayList eventsList = new ArrayList();
        double phi = Math.PI / 180.0d * angle;
        double vxDistance = Math.cos(phi);
        double vyDistance = Math.sin(phi);
        // At least three steps are used, and the distance is split into n-1 gaps of at least one
        // pixel each. Example: 100 px with steps 5 gives 25 px gaps ending at 100, while steps 4
        // gives 33 px gaps ending at 99.
        int n = Math.max(steps, 3);
        int deltaPixels = Math.max(pxDistance / (n - 1), 1);
        // NO_DELAY is 0, so this only stops negative durations. The list holds n+2 events, each
        // sleeping deltaMs, so 1000 ms with n=5 gives 200 ms each and about 1400 ms overall.
        int deltaMs = Math.max(NO_DELAY, durationMs / n);
        appendDownAndMove(eventsList, (int) x1, (int) y1, deltaMs);
        int start = 0;
        while (start < n - 2) {
            x1 += deltaPixels * vxDistance;
            y1 += deltaPixels * vyDistance;
            appendMove(eventsList, (int) x1, (int) y1, deltaMs);
            start++;
        }
        x1 += deltaPixels * vxDistance;
        y1 += deltaPixels * vyDistance;
        appendMoveAndUp(eventsList, (int) x1, (int) y1, deltaMs);
        return eventsList;
    }

    public ArrayList createArcSwipe(double startX, double startY, double angle, int pixelPerStep, int durationMs, int steps) {
        double phi = Math.PI / 180.0d * angle;
        double vxDistance = Math.cos(phi);
        double vyDistance = Math.sin(phi);
        ArrayList<GestureEvent> eventsList = new ArrayList();
        // Unlike the straight swipe, steps 0 falls back to DEFAULT_STEPS. pixelPerStep is divided
        // by n, so 100 with n=20 moves each pointer 5 px per step.
        int n = Math.max(3, steps == 0 ? DEFAULT_STEPS : steps);
        int deltaPixels = Math.max(pixelPerStep / n, 1);
        int deltaMs = Math.max(NO_DELAY, durationMs / n);

        // The second pointer starts 20 px left of and 50 px above the first one and then moves by
        // the same step in the opposite direction.
        double pointX = startX + -20.0d;
        double pointY = startY - 50.0d;
        eventsList.add(new GestureEvent(this, new Point((int) startX, (int) startY), TouchAction.Start, deltaMs));
        // The second pointer's steps keep their position in endPoint, so injectEvents injects only
        // the first pointer: its own Start and End, and its point on each Move.
        eventsList.add(new GestureEvent(this, null, TouchAction.Start, deltaMs, new Point((int) pointX, (int) pointY)));

        int i = 0;
        while (i < n - 2) {
            startX += deltaPixels * vxDistance;
            startY += deltaPixels * vyDistance;
            pointX -= deltaPixels * vxDistance;
            pointY -= deltaPixels * vyDistance;
            eventsList.add(new GestureEvent(this, new Point((int) startX, (int) startY), TouchAction.Move, deltaMs, new Point((int) pointX, (int) pointY)));
            i++;
        }
        startX += deltaPixels * vxDistance;
        startY += deltaPixels * vyDistance;

        pointX -= deltaPixels * vxDistance;
        pointY -= deltaPixels * vyDistance;

        eventsList.add(new GestureEvent(this, new Point((int) startX, (int) startY), TouchAction.Move, deltaMs, new Point((int) pointX, (int) pointY)));
        eventsList.add(new GestureEvent(this, null, TouchAction.End, deltaMs, new Point((int) pointX, (int) pointY)));
        eventsList.add(new GestureEvent(this, new Point((int) startX, (int) startY), TouchAction.End, deltaMs));
        return eventsList;
    }

    /**
     * Replays in order and sleeps delayMillis after each event. A null point takes the last
     * non-null point seen. Events without an endPoint, and moves (whose point is the first
     * pointer's), are injected, with Start as 0, End as 1 and Move as 2, the MotionEvent DOWN, UP
     * and MOVE values; the second pointer's start and end are not. An interrupted sleep is logged
     * and replay goes on.
     */
    public void injectEvents(ArrayList events) {
        Point lastPoint = null;
        Iterator it = events.iterator();
        while (it.hasNext()) {
            GestureEvent event = (GestureEvent) it.next();
            if (event.point == null) {
                event.point = event.action == TouchAction.Start ? lastPoint : lastPoint;
            } else {
                lastPoint = event.point;
            }
            if (event.endPoint == null || event.action == TouchAction.Move) {
                AndroidHook.injectEvent(event.point.x, event.point.y, event.action == TouchAction.Start ? 0 : (event.action == TouchAction.End ? 1 : 2));
            }
            try {
                Thread.sleep((long) event.delayMillis);
            } catch (InterruptedException e) {
                Logger.getLogger(GestureGenerator.class.getName()).log(Level.SEVERE, null, e);
            }
        }
    }
}
