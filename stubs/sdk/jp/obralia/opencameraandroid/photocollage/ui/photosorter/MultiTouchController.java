// Stand-in for the MultiTouchController library class (not served by any registry here): turns touch events into dragging, pinch-scaling and rotating of the objects of a MultiTouchObjectCanvas.
package jp.obralia.opencameraandroid.photocollage.ui.photosorter;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * On the first finger down the object under it (getDraggableObjectAtPoint) is picked and told
 * selectObject; a touch on no object is told notSelectObject. While fingers move the picked object
 * follows: one finger drags it (draggingObject), two or more pinch it (pinchingObject), scaling it by
 * the change in finger distance and, where its PositionAndScale allows, rotating it by the turn of
 * the line between the first two fingers and scaling X and Y by the change in finger spans. The new
 * values go to setPositionAndScale. When the last finger lifts after a move, the object is told
 * selectObject again. Angles are in radians.
 */
public class MultiTouchController<T> {

    /** Below this finger distance (px) scale and angle are not changed, to avoid jumps. */
    private static final float MIN_MULTITOUCH_SEPARATION = 30f;
    private static final int MAX_TOUCH_POINTS = 20;

    private final MultiTouchObjectCanvas<T> objectCanvas;
    private final PointInfo current = new PointInfo();
    private final PositionAndScale start = new PositionAndScale();
    private final PositionAndScale next = new PositionAndScale();
    private final float touchSlop;

    private T selected;
    private boolean moved;
    /** Where the fingers were when the current gesture (or finger count) began. */
    private float startMidX;
    private float startMidY;
    private float startDiameter;
    private float startSpanX;
    private float startSpanY;
    private float startFingerAngle;
    private int startNumPoints;

    public MultiTouchController(MultiTouchObjectCanvas<T> objectCanvas) {
        this.objectCanvas = objectCanvas;
        if (objectCanvas instanceof View) {
            touchSlop = ViewConfiguration.get(((View) objectCanvas).getContext()).getScaledTouchSlop();
        } else {
            touchSlop = 8f;
        }
    }

    /** Feed every touch event of the canvas here. Returns true: the controller takes the gesture. */
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        current.fill(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                moved = false;
                selected = objectCanvas.getDraggableObjectAtPoint(current);
                if (selected != null) {
                    objectCanvas.selectObject(selected, current);
                    anchor();
                } else {
                    objectCanvas.notSelectObject(null, current);
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                if (selected != null) {
                    // Restart from where the object is now, with the new set of fingers.
                    current.fillWithout(event, action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1);
                    anchor();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (selected == null) {
                    return true;
                }
                if (!moved) {
                    float dx = current.getX() - startMidX;
                    float dy = current.getY() - startMidY;
                    if (current.getNumTouchPoints() < 2 && Math.sqrt(dx * dx + dy * dy) < touchSlop) {
                        return true;
                    }
                    moved = true;
                }
                if (current.getNumTouchPoints() != startNumPoints) {
                    anchor();
                }
                if (current.getNumTouchPoints() >= 2) {
                    objectCanvas.pinchingObject(selected, current);
                } else {
                    objectCanvas.draggingObject(selected, current);
                }
                moveObject();
                return true;
            case MotionEvent.ACTION_UP:
                if (selected != null && moved) {
                    objectCanvas.selectObject(selected, current);
                }
                selected = null;
                moved = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                selected = null;
                moved = false;
                return true;
            default:
                return true;
        }
    }

    private void anchor() {
        objectCanvas.getPositionAndScale(selected, start);
        startNumPoints = current.getNumTouchPoints();
        startMidX = current.getX();
        startMidY = current.getY();
        startDiameter = current.getMultiTouchDiameter();
        startSpanX = current.getMultiTouchWidth();
        startSpanY = current.getMultiTouchHeight();
        startFingerAngle = current.getMultiTouchAngle();
    }

    private void moveObject() {
        float xOff = start.xOff + (current.getX() - startMidX);
        float yOff = start.yOff + (current.getY() - startMidY);
        float scale = start.scale;
        float scaleX = start.scaleX;
        float scaleY = start.scaleY;
        float angle = start.angle;
        if (current.getNumTouchPoints() >= 2 && startDiameter >= MIN_MULTITOUCH_SEPARATION) {
            float diameter = current.getMultiTouchDiameter();
            if (start.updateScale && diameter >= MIN_MULTITOUCH_SEPARATION) {
                scale = start.scale * diameter / startDiameter;
            }
            if (start.updateScaleXY) {
                if (startSpanX >= MIN_MULTITOUCH_SEPARATION && current.getMultiTouchWidth() >= MIN_MULTITOUCH_SEPARATION) {
                    scaleX = start.scaleX * current.getMultiTouchWidth() / startSpanX;
                }
                if (startSpanY >= MIN_MULTITOUCH_SEPARATION && current.getMultiTouchHeight() >= MIN_MULTITOUCH_SEPARATION) {
                    scaleY = start.scaleY * current.getMultiTouchHeight() / startSpanY;
                }
            }
            if (start.updateAngle) {
                angle = start.angle + (current.getMultiTouchAngle() - startFingerAngle);
            }
        }
        next.set(xOff, yOff, start.updateScale, scale, start.updateScaleXY, scaleX, scaleY, start.updateAngle, angle);
        objectCanvas.setPositionAndScale(selected, next, current);
    }

    /** What the controller needs from the view whose objects it moves. */
    public interface MultiTouchObjectCanvas<T> {

        /** The object under the touch point, or null. */
        T getDraggableObjectAtPoint(PointInfo touchPoint);

        /** Fills objPosAndScaleOut with the object's current position, scale and angle. */
        void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

        /** Moves the object; returns false if it refused the new values. */
        boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);

        /** The object was touched (on finger down), or released after being moved (on finger up). */
        void selectObject(T obj, PointInfo touchPoint);

        /** The object is being moved with one finger. */
        void draggingObject(T obj, PointInfo touchPoint);

        /** The object is being pinched with two or more fingers. */
        void pinchingObject(T obj, PointInfo touchPoint);

        /** A touch began on no object (obj is null). */
        void notSelectObject(T obj, PointInfo touchPoint);
    }

    /** The fingers of a touch event. getX/getY are their midpoint. */
    public static class PointInfo {
        private int numPoints;
        private final float[] xs = new float[MAX_TOUCH_POINTS];
        private final float[] ys = new float[MAX_TOUCH_POINTS];
        private final float[] pressures = new float[MAX_TOUCH_POINTS];
        private float x;
        private float y;
        private int action;
        private boolean down;

        public PointInfo() {
        }

        /** Copies other into this. */
        public void set(PointInfo other) {
            numPoints = other.numPoints;
            System.arraycopy(other.xs, 0, xs, 0, numPoints);
            System.arraycopy(other.ys, 0, ys, 0, numPoints);
            System.arraycopy(other.pressures, 0, pressures, 0, numPoints);
            x = other.x;
            y = other.y;
            action = other.action;
            down = other.down;
        }

        void fill(MotionEvent event) {
            fillWithout(event, -1);
        }

        /** Fills from event, leaving out the pointer at skipIndex (-1 for none). */
        void fillWithout(MotionEvent event, int skipIndex) {
            action = event.getActionMasked();
            numPoints = 0;
            for (int i = 0; i < event.getPointerCount() && numPoints < MAX_TOUCH_POINTS; i++) {
                if (i == skipIndex) {
                    continue;
                }
                xs[numPoints] = event.getX(i);
                ys[numPoints] = event.getY(i);
                pressures[numPoints] = event.getPressure(i);
                numPoints++;
            }
            float sx = 0;
            float sy = 0;
            for (int i = 0; i < numPoints; i++) {
                sx += xs[i];
                sy += ys[i];
            }
            x = numPoints > 0 ? sx / numPoints : event.getX();
            y = numPoints > 0 ? sy / numPoints : event.getY();
            down = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        }

        /** Whether a finger is on the screen. */
        public boolean isDown() {
            return down;
        }

        /** The MotionEvent action (masked) of the event this came from. */
        public int getAction() {
            return action;
        }

        public int getNumTouchPoints() {
            return numPoints;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        /** X of each finger; the first getNumTouchPoints() entries are set. */
        public float[] getXs() {
            return xs;
        }

        public float[] getYs() {
            return ys;
        }

        public float[] getPressures() {
            return pressures;
        }

        float getMultiTouchWidth() {
            return numPoints >= 2 ? Math.abs(xs[1] - xs[0]) : 0f;
        }

        float getMultiTouchHeight() {
            return numPoints >= 2 ? Math.abs(ys[1] - ys[0]) : 0f;
        }

        float getMultiTouchDiameter() {
            float w = getMultiTouchWidth();
            float h = getMultiTouchHeight();
            return (float) Math.sqrt(w * w + h * h);
        }

        float getMultiTouchAngle() {
            return numPoints >= 2 ? (float) Math.atan2(ys[1] - ys[0], xs[1] - xs[0]) : 0f;
        }
    }

    /** An object's position (its centre), scale and angle, and which of them a gesture may change. */
    public static class PositionAndScale {
        private float xOff;
        private float yOff;
        private float scale = 1f;
        private float scaleX = 1f;
        private float scaleY = 1f;
        private float angle;
        private boolean updateScale;
        private boolean updateScaleXY;
        private boolean updateAngle;

        public void set(float xOff, float yOff, boolean updateScale, float scale, boolean updateScaleXY,
                        float scaleX, float scaleY, boolean updateAngle, float angle) {
            this.xOff = xOff;
            this.yOff = yOff;
            this.updateScale = updateScale;
            this.scale = scale == 0f ? 1f : scale;
            this.updateScaleXY = updateScaleXY;
            this.scaleX = scaleX == 0f ? 1f : scaleX;
            this.scaleY = scaleY == 0f ? 1f : scaleY;
            this.updateAngle = updateAngle;
            this.angle = angle;
        }

        public float getXOff() {
            return xOff;
        }

        public float getYOff() {
            return yOff;
        }

        /** The uniform scale (unchanged by the gesture unless updateScale was set). */
        public float getScale() {
            return scale;
        }

        /** The angle in radians (unchanged by the gesture unless updateAngle was set). */
        public float getAngle() {
            return angle;
        }
    }
}
