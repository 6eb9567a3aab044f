/*
 * Animates the map's rotation angle toward a target angle and converts points between rotated and
 * unrotated coordinates. setTargetAngle, setRotationEnabled and setSuspended lead to
 * startRotation. That method computes a per-millisecond speed covering the shorter direction in
 * about 600 ms, then either starts the worker thread or wakes it with notifyAll. run holds this
 * object's monitor except while waiting, advances currentAngle about every 40 ms and requests
 * repaints until the target is reached. The coordinate helpers use roundedAngle, which changes
 * only when updateRoundedAngle copies the rounded currentAngle. stop clears running and wakes the
 * thread so it exits.
 */
package ru.yandex;

import android.graphics.PointF;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapModel;
import ru.yandex.yandexmapkit.utils.Point;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapRotator implements Runnable {

    public MapController mapController;

    public Point pivot = new Point(0L, 0L);
    /**
     * Static two-element buffer that toScreenPoint uses to pass one point through
     * Matrix.mapPoints.
     */
    public static float[] scratchPoints = new float[2];
    public long lastUpdateTime;
    public int targetAngle;
    public float rotationSpeed;
    public int roundedAngle;
    public Thread rotatorThread;
    public volatile float currentAngle;
    public int elapsedTime;
    public volatile boolean running;
    public boolean rotationEnabled;
    public boolean suspended;

    /**
     * Rotates a vector about the origin: x' = x cos - y sin and y' = x sin + y cos, so (1, 0) at
     * 90 degrees becomes about (0, 1). The angle is truncated to an int for the zero test, so 0.7
     * degrees returns the vector unchanged.
     */
    private PointF rotateVector(float cx, float cy, float angle) {
        PointF pointF;
        synchronized (this) {
            if (((int) angle) != 0) {
                double toRadians = Math.toRadians(angle);
                double vx = cx;
                double cos = Math.cos(toRadians);
                double rotatedX = cos * vx;
                double vy = cy;
                double sin = Math.sin(toRadians);
                rotatedX = rotatedX - (sin * vy);
                double sin2 = Math.sin(toRadians);
                vx *= sin2;
                double cos2 = Math.cos(toRadians);
                pointF = new PointF((float) rotatedX, (float) (vx + (vy * cos2)));
            } else {
                pointF = new PointF(cx, cy);
            }
        }
        return pointF;
    }

    /**
     * Equivalent to rotating (x - pivotX, y - pivotY) and adding the pivot back. For example, (2,
     * 1) about (1, 1) by 90 degrees gives (1, 2). As in rotateVector, angles whose int value is 0
     * return the point unchanged.
     */
    public static PointF rotateAroundPivot(float x, float y, float pivotX, float pivotY, float angle) {
        if (((int) angle) != 0) {
            double toRadians = Math.toRadians(angle);
            double px = x;
            double cos = Math.cos(toRadians);
            double rotatedX = cos * px;
            double py = y;
            double sin = Math.sin(toRadians);
            rotatedX -= sin * py;
            double centerX = pivotX;
            double cosMinusOne = Math.cos(toRadians) - 1.0d;
            rotatedX -= cosMinusOne * centerX;
            double centerY = pivotY;
            rotatedX += sin * centerY;
            double rotatedY = (py * cos) + (px * sin) - (cosMinusOne * centerY) - (sin * centerX);
            return new PointF((float) rotatedX, (float) rotatedY);
        }
        return new PointF(x, y);
    }

    public MapRotator(MapController controller) {
        this.mapController = controller;
        start();
    }

    private synchronized void startRotation() {
        boolean wrap = true;
        this.lastUpdateTime = System.currentTimeMillis();
        this.elapsedTime = 0;
        // The difference is truncated to whole degrees. One larger than 180 in magnitude is turned
        // the other way: current 10 and target 350 give 340, then -20, then a speed of -20 / 600
        // degrees per millisecond.
        this.rotationSpeed = (float) ((int) (((float) this.targetAngle) - this.currentAngle));
        if (Math.abs(this.rotationSpeed) <= 180.0f) {
            wrap = false;
        }
        if (wrap) {
            if (this.rotationSpeed > 0.0f) {
                this.rotationSpeed -= 360.0f;
            } else {
                this.rotationSpeed += 360.0f;
            }
        }
        this.rotationSpeed /= 600.0f;
        if (Math.abs(this.rotationSpeed) > 180.0f) {
            if (this.rotationSpeed > 0.0f) {
                this.rotationSpeed -= 360.0f;
            } else {
                this.rotationSpeed += 360.0f;
            }
        }
        // A thread is created only when none exists. Otherwise notifyAll wakes the waiting run
        // loop, which resumes once this synchronized method returns.
        if (this.rotatorThread == null) {
            this.rotatorThread = new Thread(this, "ymm-map-rotator");
            while (this.rotatorThread != null && this.rotatorThread.isAlive()) {
                Thread.yield();
            }
            this.rotatorThread.start();
            return;
        }
        notifyAll();
    }

    /**
     * First undoes the rotation around the pivot's screen position. When isRotating is true and
     * the model uses perspective, the point is then mapped through the model's back-perspective
     * matrix.
     */
    public synchronized PointF toScreenPoint(float x, float y) {
        PointF unrotateToScreen;
        MapModel mapModel;
        unrotateToScreen = unrotateToScreen(x, y);
        mapModel = this.mapController.getMapModel();
        if (isRotating() && mapModel.getPerspective()) {
            scratchPoints[0] = unrotateToScreen.x;
            scratchPoints[1] = unrotateToScreen.y;
            mapModel.getMatrixPerspBack().mapPoints(scratchPoints);
            unrotateToScreen.x = scratchPoints[0];
            unrotateToScreen.y = scratchPoints[1];
        }
        return unrotateToScreen;
    }

    public synchronized PointF rotateAroundPoint(float x, float y, float pivotX, float pivotY) {
        return rotateAroundPivot(x, y, pivotX, pivotY, (float) this.roundedAngle);
    }

    /**
     * The angle is rounded and stored even when no animation starts, so setSuspended(false) can
     * later animate toward it.
     */
    public void setTargetAngle(float angle) {
        this.targetAngle = Math.round(angle);
        if (!this.suspended && this.rotationEnabled) {
            startRotation();
        }
    }

    public synchronized void setPivot(Point pivotPoint) {
        this.pivot = pivotPoint;
    }

    /**
     * Disabling resets the target to 0, so the call to startRotation animates the map back to zero
     * degrees.
     */
    public void setRotationEnabled(boolean enabled) {
        if (this.rotationEnabled != enabled) {
            this.rotationEnabled = enabled;
            if (!enabled) {
                this.targetAngle = 0;
            }
            startRotation();
        }
    }

    public boolean isRotating() {
        // True while enabled, and also while disabled but currentAngle has not yet returned to
        // exactly 0.
        return !this.rotationEnabled && ((double) this.currentAngle) != 0.0d ? true : this.rotationEnabled;
    }

    /**
     * Truncates toward zero, so 12.9 gives 12, whereas updateRoundedAngle would store 13.
     */
    public float getAngle() {
        return (float) ((int) this.currentAngle);
    }

    public synchronized PointF unrotateToScreen(float x, float y) {
        ScreenPoint pivotScreenPoint;
        pivotScreenPoint = getPivotScreenPoint();
        return rotateAroundPivot(x, y, pivotScreenPoint.getX(), pivotScreenPoint.getY(), (float) (-this.roundedAngle));
    }

    public void setCurrentAngle(float angle) {
        this.currentAngle = angle;
    }

    /**
     * Resuming restarts the animation only when rotation is enabled and the angle differs from the
     * stored target.
     */
    public synchronized void setSuspended(boolean suspended) {
        if (this.suspended != suspended) {
            this.suspended = suspended;
            if (!suspended && this.rotationEnabled && this.currentAngle != ((float) this.targetAngle)) {
                startRotation();
            }
        }
    }

    public int getRoundedAngle() {
        return this.roundedAngle;
    }

    public synchronized PointF applyRotation(float x, float y) {
        return rotateAroundPivot(x, y, this.pivot.x, this.pivot.y, (float) this.roundedAngle);
    }

    public synchronized PointF removeRotation(float x, float y) {
        return rotateAroundPivot(x, y, this.pivot.x, this.pivot.y, (float) (-this.roundedAngle));
    }

    public synchronized void updateRoundedAngle() {
        this.roundedAngle = Math.round(this.currentAngle);
    }

    public synchronized PointF rotateByRoundedAngle(float vecX, float vecY) {
        return rotateVector(vecX, vecY, (float) this.roundedAngle);
    }

    public ScreenPoint getPivotScreenPoint() {
        PointF pivotOnScreen = this.mapController.getTiledSurface().a(this.pivot);
        return new ScreenPoint(pivotOnScreen.x, pivotOnScreen.y);
    }

    public boolean isSuspended() {
        return this.suspended;
    }

    public synchronized void start() {
        this.running = true;
    }

    /**
     * Returns the worker thread so a caller can wait for it to end. The value is null if no
     * rotation was ever started.
     */
    public synchronized Thread stop() {
        this.running = false;
        notifyAll();
        return this.rotatorThread;
    }

    @Override
    public synchronized void run() {
        // The inner loop ends when the int part of currentAngle equals the target. It also ends
        // when the map model blocks rotation or needs a pivot change while rotation is enabled, or
        // after 600 ms of accumulated time, when the angle snaps to the exact target. wait(40)
        // releases the monitor so the synchronized setters can run between steps.
        while (this.running) {
            while (this.running && this.rotationSpeed != 0.0f) {
                if (((int) this.currentAngle) == this.targetAngle) {
                    break;
                }
                MapModel mapModel = this.mapController.getMapModel();
                if ((mapModel.isBlockRotate() || mapModel.isNeedChangePivot()) && this.rotationEnabled) {
                    break;
                }
                long currentTimeMillis = System.currentTimeMillis();
                long delta = currentTimeMillis - this.lastUpdateTime;
                this.lastUpdateTime = System.currentTimeMillis();
                this.elapsedTime = (int) (((long) this.elapsedTime) + delta);
                if (((float) this.elapsedTime) > 600.0f) {
                    setCurrentAngle((float) this.targetAngle);
                    this.mapController.notifyRepaint();
                    break;
                }
                float previousAngle = this.currentAngle;
                setCurrentAngle(this.rotationSpeed * delta + previousAngle);
                this.mapController.notifyRepaint();
                try {
                    wait(40);
                } catch (Exception e) {
                }
            }
            if (this.running) {
                try {
                    // Untimed wait that blocks until startRotation or stop calls notifyAll.
                    wait();
                } catch (Exception e) {
                }
            }
        }
        // Cleared on exit so a later startRotation creates a new thread.
        this.rotatorThread = null;
    }
}
