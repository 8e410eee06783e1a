/*
 * Detects shake gestures from accelerometer readings. Each sensor event counts as accelerating
 * when its magnitude passes a threshold, and is pushed into a time-ordered SampleWindow. Once the
 * window spans at least a quarter second and about three quarters of its samples are accelerating,
 * the window is cleared and the listener's onShake fires. startListening and stopListening
 * register and unregister with a SensorManager. The window reuses sample nodes through a small
 * pool so no allocation is needed per event.
 */
package com.valrorio.appviewer.utils;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {

    /**
     * Singly linked node. Inside the window, next links from older to newer samples; inside the
     * pool, it links free nodes.
     */
    static class SampleNode {
        long timestamp;
        boolean accelerating;
        SampleNode next;
    }

    /**
     * LIFO free list of nodes. obtain may return a recycled node with stale fields, so callers
     * must overwrite every field.
     */
    static class SampleNodePool {
        private SampleNode head;

        SampleNode obtain() {
            if (head == null) {
                return new SampleNode();
            }
            SampleNode ret = head;
            head = ret.next;
            return ret;
        }

        void recycle(SampleNode node) {
            node.next = head;
            head = node;
        }
    }

    /**
     * Sliding window over sensor timestamps, which are in nanoseconds, so the constants below mean
     * 250 ms and 500 ms.
     */
    static class SampleWindow {
        /** Minimum amount of time required to consider the window full. **/
        private static final long DURATION = 250000000L;

        /** Duration after which old samples will be dropped. **/
        private static final long DROP_DURATION = 500000000L;

        /** Minimum number of samples to consider the window full. **/
        private static final int MIN_SAMPLES = 4;

        /** Beginning of the linked list chain. **/
        private SampleNode oldest;

        /** End of the linked list chain. **/
        private SampleNode newest;

        /** Cached node instances. */
        private final SampleNodePool pool = new SampleNodePool();

        /** Number of samples in the window. **/
        private int count;

        /**
         * Number of sequential samples that detected acceleration. May not be
         * contiguous.
         */
        private int shakeCount;

        /** Adds a new sample to the window, dropping expired samples. */
        void addSample(long timestamp, boolean accelerating) {
            // Remove older samples.
            evictExpired(timestamp - DROP_DURATION);

            // Add the newest sample.
            final SampleNode newest = pool.obtain();
            newest.timestamp = timestamp;
            newest.accelerating = accelerating;
            // Reset because a recycled node may still point into its old chain.
            newest.next = null;

            if (this.newest != null) {
                this.newest.next = newest;
            }

            this.newest = newest;
            if (oldest == null) {
                oldest = newest;
            }

            count++;
            if (accelerating) {
                shakeCount++;
            }
        }

        /** Whether the window represents a shaking gesture. **/
        boolean isShaking() {
            // (count >> 1) + (count >> 2) equals floor(count/2) + floor(count/4), roughly three
            // quarters. With 8 samples at least 6 must be accelerating; with 5 samples at least 2
            // + 1 = 3. The oldest and newest samples must also be at least 250 ms apart.
            return newest != null && oldest != null &&
                    newest.timestamp - oldest.timestamp >= DURATION &&
                    shakeCount >= (count >> 1) + (count >> 2);
        }

        /** Clears all samples in the window. **/
        void clear() {
            // Every node goes back to the pool, so the memory is reused for later samples.
            while (oldest != null) {
                SampleNode next = oldest.next;
                pool.recycle(oldest);
                oldest = next;
            }

            newest = null;
            count = 0;
            shakeCount = 0;
        }

        /** Removes all expired samples in the window. **/
        void evictExpired(long minTimestamp) {
            // Drops samples older than minTimestamp only while at least four remain. The window
            // therefore keeps at least three samples, even stale ones, before the new sample is
            // added. shakeCount is decremented for each evicted accelerating node so the ratio
            // stays consistent.
            while (count >= MIN_SAMPLES && oldest != null && minTimestamp - oldest.timestamp > 0) {
                if (oldest.accelerating) {
                    shakeCount--;
                }
                count--;

                final SampleNode next = oldest.next;
                pool.recycle(oldest);
                oldest = next;

                if (oldest == null) {
                    newest = null;
                }
            }
        }
    }

    private final SampleWindow sampleWindow = new SampleWindow();

    private ShakeListener listener;
    private SensorManager sensorManager;
    private Sensor sensor;

    public ShakeDetector(ShakeListener shakelistener) {
        this.listener = shakelistener;
    }

    public void setListener(ShakeListener shakelistener) {
        this.listener = shakelistener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        final boolean accelerating = isShakeEvent(event);
        final long timestamp = event.timestamp;

        sampleWindow.addSample(timestamp, accelerating);
        // Clearing before the callback means another shake needs a fresh 250 ms window, so one
        // continuous shake doesn't fire on every event.
        if (sampleWindow.isShaking()) {
            sampleWindow.clear();
            if (listener != null) {
                listener.onShake();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Idempotent: when already listening it returns true without registering again. It returns
     * false when the device has no accelerometer. Events arrive at the fastest sensor rate.
     */
    public boolean startListening(SensorManager sm) {
        if (sensor != null) {
            return true;
        }

        sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorManager = sm;
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
        return sensor != null;
    }

    /**
     * Does nothing when not listening. Otherwise it unregisters and clears both references, so
     * startListening can register again.
     */
    public void stopListening() {
        if (sensor != null) {
            sensorManager.unregisterListener(this, sensor);
            sensorManager = null;
            sensor = null;
        }
    }

    public interface ShakeListener {
        void onShake();
    }

    /**
     * At rest gravity alone reads about 9.8 m/s², below the threshold of 13, so only extra
     * movement counts. x=10, y=5, z=6 gives 100+25+36 = 161, which does not count; x=12, y=5, z=3
     * gives 144+25+9 = 178, which does.
     */
    private boolean isShakeEvent(SensorEvent event) {
        final float x = event.values[0];
        final float y = event.values[1];
        final float z = event.values[2];

        // squared acceleration magnitude above 13 m/s^2
        return x * x + y * y + z * z > 169.0;
    }
}
