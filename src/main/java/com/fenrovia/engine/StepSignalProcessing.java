/*
 * Turns averaged accelerometer readings into counted steps and step-length estimates, and feeds
 * each new step to the location manager's locator. A self-rescheduling Handler calls
 * onSamplingTick on a 20 ms schedule. Each tick averages the x, y, z sums gathered by accumulate,
 * removes 9.8 from the magnitude and passes it through filterSample, whose FIR output goes to
 * detectStep. matchFingerprints then looks for the nearest fingerprint segment and checks whether
 * the device heading runs along it. Depending on mode and sensors, a new whole step moves the
 * locator along that segment or by bearing, or only inflates its accuracy; start must run before
 * any tick, and stop ends the loop at the next message.
 */
package com.fenrovia.engine;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.List;

class StepSignalProcessing{
    SAILSLocationManager locationManager;

    /**
     * Hysteresis level on the filtered signal: detectStep needs an upward crossing of it, then a
     * downward crossing of its negative, with each crossing counting as half a step.
     */
    float peakThreshold = 10;
    private final int windowSize = 32;
    /**
     * Must hold exactly windowSize values, since filterSample indexes this array and the buffer
     * with the same loop counter.
     */
    final double[] filterCoefficients = new double[]{0.003,0.278,0.556,0.828,1.083,1.308,1.492,1.621,1.682,1.664,1.560,1.371,1.102,0.770,0.394,0.001,
            -0.382,-0.728,-1.018,-1.236,-1.378,-1.445,-1.445,-1.392,-1.300,-1.183,-1.053,-0.918,
            -0.780,-0.638,-0.489,-0.326
    };
    private double[] signalBuffer = new double[windowSize];
    private int bufferIndex = 0;
    private boolean rising = true;

    /**
     * With strideIntercept and strideBias these give stepLength = userHeight*(strideGain*f +
     * strideIntercept) + strideBias + stepBias, where f is steps per second.
     */
    private double strideGain = 24.5575;
    private double strideIntercept = -0.265487;
    private double strideBias = -5.84071;
    double stepBias = 0.0;
    private float totalDistance = 0.0f;
    private int lastStepCount = 0;
    /**
     * Starts at construction time, so the first step's interval is measured from there.
     */
    private long prevStepNanos = System.nanoTime();
    private long stepNanos;
    private float stepFrequency = 0;
    private float stepLength = 0;

    float stepSpeed = 0;
    private double filteredSignal = 0;
    /**
     * Counts in halves, because each threshold crossing adds 0.5.
     */
    private float stepCount = 0.0f;
    private boolean stepUpdated = false;

    boolean headingAligned;
    float sumAccX;
    float sumAccY;
    float sumAccZ;
    int sampleCount = 0;
    float heading = 0;

    long lastStepMillis = System.currentTimeMillis();
    // gait: a step in the last 1.5 s, a stride within 10 cm of the last one, over 2.5 steps/s
    boolean walking;
    boolean stableStride;
    boolean fastWalking;
    private IMUSamplingHandler samplingHandler = new IMUSamplingHandler(this);

    private float lateralOffset = 0;
    boolean foundSegment;
    boolean intersectionChecked;
    float headingTolerance = 1.2f;
    float userHeight = 1.72f;
    private final float threshold = 5.0f;

    List<GeoFingerPrint> matchedFingerPrints;

    StepSignalProcessing(SAILSLocationManager locationManager){
        this.locationManager = locationManager;
    }

    // FIR filter over a circular buffer of the last windowSize samples
    double filterSample(double newSample) {
        // The previous call's increment can leave bufferIndex at windowSize, so it is wrapped
        // before writing. Coefficient 0 meets the newest sample and the loop walks backwards,
        // wrapping from 0 to windowSize-1, so coefficient i meets the sample from i calls ago;
        // slots not yet written hold zeros.
        if (bufferIndex == windowSize)
            bufferIndex = 0;
        signalBuffer[bufferIndex] = newSample;
        int coeffIndex = bufferIndex;
        double result = 0.0;
        for (int i = 0; i < windowSize; ++i) {
            result += filterCoefficients[i] * signalBuffer[coeffIndex];
            --coeffIndex;
            if (coeffIndex == -1)
                coeffIndex = windowSize - 1;
        }
        bufferIndex++;
        filteredSignal = result;
        detectStep();
        return filteredSignal;
    }

    // Finds the nearest path segment (within 5 m) whose perpendicular foot contains the current position
    boolean matchFingerprints() {
        // Clearing first means a call that finds nothing leaves matchedFingerPrints null and both
        // flags false, while lateralOffset keeps its previous value.
        matchedFingerPrints = null;
        double minDistance = 1e6;
        headingAligned = false;
        foundSegment = false;
        intersectionChecked = false;

        if(locationManager.currentMapDataBase==null) return headingAligned;
        for (List<GeoFingerPrint> points : locationManager.currentMapDataBase.fingerPrintGroups) {
            boolean matchesMode;
            // The BLE modes with IMU keep only segments whose first point has BEACON_MODE, the WiFi
            // ones only those with WIFI_MODE; other modes use every segment.
            if (locationManager.checkMode(SAILS.BLE_FINGERPRINT_WITH_IMU)||locationManager.checkMode(SAILS.BLE_TRILATERATION_WITH_IMU)) {
                matchesMode = points.get(0).mode == GeoFingerPrint.BEACON_MODE;
            } else if ((locationManager.checkMode(SAILS.WIFI_FINGERPRINT_WITH_IMU)||locationManager.checkMode(SAILS.WIFI_TRILATERATION_WITH_IMU)) ) {
                matchesMode = points.get(0).mode == GeoFingerPrint.WIFI_MODE;
            } else {
                matchesMode = true;
            }
            if (!matchesMode) continue;

            // Only the first and last points of a group define the segment, with longitude as x
            // and latitude as y.
            double x1 = points.get(0).longitude;
            double y1 = points.get(0).latitude;
            double x2 = points.get(points.size() - 1).longitude;
            double y2 = points.get(points.size() - 1).latitude;

            // Double.MAX_VALUE marks a vertical segment, and perpSlope uses it for a horizontal
            // one; the three branches below handle sloped, horizontal and vertical segments
            // separately.
            double slope = x1 == x2 ? Double.MAX_VALUE : (y2 - y1) / (x2 - x1);
            double perpSlope = x1 == x2 ? 0.0 : (slope == 0.0 ? Double.MAX_VALUE : -1.0 / slope);
            double intersectX = Double.MAX_VALUE, intersectY = Double.MAX_VALUE;
            boolean segmentIntersects = false;

            if (slope != Double.MAX_VALUE && slope != 0.0) {
                // start and end are the latitudes, at the current longitude, of the perpendiculars
                // through each endpoint, and a product <= 0 means the perpendicular foot lies on
                // the segment. Example: segment (0,0)-(2,2) and position (0,2) give slope 1,
                // perpSlope -1, b1 0, b2 2, start 0 and end 4, so the foot is (1,1).
                double b1 = y1 - slope * x1;
                double b2 = locationManager.getCurrentLatitude() - perpSlope * locationManager.getCurrentLongitude();
                double start = y1 - perpSlope * x1 + perpSlope * locationManager.getCurrentLongitude();
                double end = y2 - perpSlope * x2 + perpSlope * locationManager.getCurrentLongitude();
                double currentY = locationManager.getCurrentLatitude();

                if ((currentY - start) * (currentY - end) <= 0) {
                    segmentIntersects = true;
                    intersectX = (b2 - b1) / (slope - perpSlope);
                    intersectY = (slope * b2 - perpSlope * b1) / (slope - perpSlope);
                }
            } else if (slope == 0.0) {
                double currentX = locationManager.getCurrentLongitude();
                if ((currentX - x1) * (currentX - x2) <= 0) {
                    segmentIntersects = true;
                    intersectX = locationManager.getCurrentLongitude();
                    intersectY = y1;
                }
            } else if (slope == Double.MAX_VALUE) {
                double currentY = locationManager.getCurrentLatitude();
                if ((currentY - y1) * (currentY - y2) <= 0) {
                    segmentIntersects = true;
                    intersectX = x1;
                    intersectY = locationManager.getCurrentLatitude();
                }
            }

            if (segmentIntersects) {
                // Set for any segment whose foot lies on it, even if that segment is then rejected
                // as more than 5 m away.
                this.intersectionChecked = true;
                double distance = locationManager.distanceInMeters(locationManager.getCurrentLongitude(), locationManager.getCurrentLatitude(), intersectX, intersectY);
                // The 5 m cap and minDistance keep only the nearest qualifying segment; on a tie
                // the earlier group wins.
                if (distance > 5.0 || distance >= minDistance) continue;
                minDistance = distance;
                matchedFingerPrints = points;
                foundSegment = true;
            }
        }

        if (foundSegment) {
            double x1 = matchedFingerPrints.get(0).longitude;
            double y1 = matchedFingerPrints.get(0).latitude;
            double x2 = matchedFingerPrints.get(matchedFingerPrints.size() - 1).longitude;
            double y2 = matchedFingerPrints.get(matchedFingerPrints.size() - 1).latitude;

            // segmentLength is in raw degrees and only scales the endpoint difference into a unit
            // vector that points from the last point to the first.
            double segmentLength = Math.sqrt(Math.pow(x1 - x2, 2.0) + Math.pow(y1 - y2, 2.0));
            // Projects one step taken at heading getHeading onto the segment direction; the
            // result keeps stepLength's units.
            double alongX = (x1 - x2) / segmentLength * (stepLength * Math.cos((90.0f - locationManager.getHeading()) / 180.0f * Math.PI));
            // cos(90 - h) and sin(90 - h) are the east and north parts of a step at compass
            // heading h. The sum is their dot product with that unit vector, which is positive
            // when walking toward the first point.
            lateralOffset = (float)((y1 - y2) / segmentLength * (stepLength * Math.sin((90.0f - locationManager.getHeading()) / 180.0f * Math.PI)) + alongX);

            heading = (float)SAILSLocationManager.bearingDegrees(x1, y1, x2, y2);
            locationManager.setSegmentHeading(heading);

            // Taking |sin| of the difference counts walking either way along the segment as
            // aligned. With the 1.2 degree tolerance, a 1 degree difference gives 0.0175 < 0.0209
            // and passes, and so does 179 degrees.
            double deviation = Math.abs(Math.sin((locationManager.getHeading() - heading) * Math.PI / 180.0));
            double tolerance = Math.sin(headingTolerance * Math.PI / 180.0);
            if (deviation < tolerance) {
                headingAligned = true;
            }
        }
        return headingAligned;
    }

    void detectStep() {
        boolean stepDetected = false;

        // After an upward crossing, only a drop below -peakThreshold counts, so noise around one
        // threshold cannot add steps.
        if (rising) {
            if (filteredSignal > peakThreshold) {
                rising = false;
                stepDetected = true;
            }
        } else if (filteredSignal < -peakThreshold) {
            rising = true;
            stepDetected = true;
        }

        if (stepDetected) {
            stepCount = (float) (stepCount + 0.5);
            // The integer part changes on every second crossing, so a whole step is a peak plus a
            // trough, and only then are timing and length updated.
            if (stepCount != 0.0f && (int) stepCount != lastStepCount) {
                stepNanos = System.nanoTime();
                // Example: steps 0.5 s apart give stepFrequency 2. With zero stepBias, stepLength
                // is 1.72*(24.5575*2 - 0.265487) - 5.84071 = 78.18, and stepSpeed is 78.18/100*2 =
                // 1.56.
                stepFrequency = (float) (1E9 / (float) (stepNanos - prevStepNanos));
                float previousLength = stepLength;
                stepLength = (float) (userHeight * (strideGain * stepFrequency + strideIntercept) + strideBias + stepBias);
                // Compares against the previous step's length, which is 0 after resetStepState.
                stableStride = Math.abs(stepLength - previousLength) < 10;
                fastWalking = stepFrequency > 2.5f;
                totalDistance += stepLength;
                lastStepCount = (int) stepCount;
                prevStepNanos = stepNanos;
                stepUpdated = true;
                lastStepMillis = System.currentTimeMillis();
                stepSpeed = stepLength / 100.0f * stepFrequency;
            }
        }
    }

    void reset() {
        // Only the filter history is cleared; the rising flag, filteredSignal and the step
        // counters keep their values.
        for (int i = 0; i < windowSize; ++i) signalBuffer[i] = 0.0;
        bufferIndex = 0;
    }

    float consumeStepCount() {
        // Clears the flag that onSamplingTick checks, so each counted step drives at most one
        // prediction.
        stepUpdated = false;
        return stepCount;
    }

    void resetStepState() {
        // The next tick consumes this reset, but because stepCount is 0 it makes no prediction.
        stepUpdated = true;
        stepCount = 0.0f;
        stepFrequency = 0.0f;
        stepLength = 0.0f;
        lastStepCount = 0;
        totalDistance = 0.0f;
    }

    void start(int samplingIntervalMs) {
        // running must be true before the first message fires, or onSamplingTick returns without
        // rescheduling.
        samplingHandler.running = true;
        samplingHandler.scheduleNext(samplingIntervalMs);
    }

    void stop() {
        // The queued message still arrives, but onSamplingTick returns before rescheduling, which
        // ends the loop.
        samplingHandler.running = false;
    }

    void onSamplingTick() {
        if (!samplingHandler.running) return;

        locationManager.finalLocator.tick();
        walking = System.currentTimeMillis() - lastStepMillis < 1500;
        samplingHandler.tickCount++;
        double sampleMagnitude;
        // With no accumulate calls since the last tick, the previous magnitude is reused, so the
        // filter still gets one sample per tick.
        if (sampleCount == 0) {
            sampleMagnitude = samplingHandler.lastMagnitude;
        } else {
            // This is the magnitude of the mean vector; the sums are then reset so the next tick
            // averages only fresh samples.
            sampleMagnitude = Math.pow(Math.pow(sumAccX / sampleCount, 2.0) + Math.pow(sumAccY / sampleCount, 2.0) + Math.pow(sumAccZ / sampleCount, 2.0), 0.5);
            sumAccX = 0.0f;
            sumAccY = 0.0f;
            sumAccZ = 0.0f;
            sampleCount = 0;
            samplingHandler.lastMagnitude = sampleMagnitude;
        }

        // Process one sample per 20 ms tick, catching up on ticks that are already due
        long nextDelayNanos;
        while (true) {
            // Filtering, matching and prediction run only while a loaded map exists, but the tick
            // schedule advances either way.
            if (locationManager.currentMapDataBase != null && locationManager.currentMapDataBase.isLoaded()) {
                filterSample(sampleMagnitude - 9.8);
                matchFingerprints();

                if (stepUpdated) {
                    consumeStepCount();
                    if (stepCount != 0.0f) {
                        // The locator receives stepLength divided by 100. Without a gyroscope and
                        // magnetometer, in RELAXED mode, or with unstable heading sensors in the
                        // fingerprint branch, a step only inflates the locator's accuracy.
                        if (locationManager.trilaterationEngine.enableTriLocation) {
                            if (locationManager.hasGyroscope && locationManager.hasMagnetometer && !locationManager.checkMode(SAILS.RELAXED)) {
                                locationManager.fingerPrintMatched = true;
                                locationManager.finalLocator.predictWithBearing((float) (stepLength / 100.0));
                            } else {
                                locationManager.finalLocator.inflateAccuracy();
                            }
                        } else {
                            locationManager.updateFingerPrintMatch();
                            if (locationManager.hasGyroscope && locationManager.hasMagnetometer && !locationManager.smartHeading.isSensorUnstable() && !locationManager.checkMode(SAILS.RELAXED)) {
                                if (headingAligned) {
                                    // When the heading lies within headingTolerance of the matched
                                    // segment, the locator moves along it by the negated
                                    // projection in hundredths rather than by bearing.
                                    locationManager.finalLocator.predictAlongSegment((float) (-lateralOffset / 100.0));
                                } else {
                                    locationManager.finalLocator.predictWithBearing((float) (stepLength / 100.0));
                                }
                            } else {
                                locationManager.finalLocator.inflateAccuracy();
                            }
                        }
                    }
                }
            }

            // Tick number tickCount is due at nextTickNanos + tickCount*20 ms. Example: with
            // tickCount 11 and 215 ms elapsed, the result is 5 ms, which is above 3 ms, so the
            // loop stops. At 225 ms it is -5 ms, so the count advances to 12 and the same
            // magnitude is processed again.
            nextDelayNanos = samplingHandler.tickCount * 20000000L + samplingHandler.nextTickNanos - System.nanoTime();
            if (nextDelayNanos > 3000000L) {
                break;
            }
            // When ticks fall more than 1 s behind, the schedule restarts from now instead of
            // replaying every missed tick.
            if (nextDelayNanos < -1000000000L) {
                samplingHandler.nextTickNanos = System.nanoTime();
                samplingHandler.tickCount = 0L;
                break;
            }
            samplingHandler.tickCount++;
        }
        // The delay is converted to milliseconds and sent 5 ms early; sendMessageDelayed treats a
        // negative delay as zero.
        samplingHandler.scheduleNext(nextDelayNanos / 1000000L - 5L);
    }

    boolean isStable() {
        // Both values are set by earlier ticks and steps, not recomputed here.
        return walking && stableStride;
    }

    boolean isSampling() {
        return samplingHandler.running;
    }

    void accumulate(float x, float y, float z){
        // Sums build up between ticks, and onSamplingTick averages and then clears them.
        sumAccX = sumAccX + x;
        sumAccY = sumAccY + y;
        sumAccZ = sumAccZ + z;
        sampleCount++;
    }

    double getFilteredSignal() {
        return filteredSignal;
    }

    float getStepSpeed() {
        return stepSpeed;
    }

    static class IMUSamplingHandler extends Handler {
        boolean running = false;
        int intervalMs = 100;
        long tickCount = 0;
        /**
         * This is the base time for the 20 ms schedule, reset together with tickCount when ticks
         * fall over 1 s behind.
         */
        long nextTickNanos = System.nanoTime();
        double lastMagnitude = 0.0;
        /**
         * Held weakly, so the queued messages do not keep the processor alive.
         */
        private WeakReference<StepSignalProcessing> owner;

        IMUSamplingHandler(StepSignalProcessing stepProcessor) {
            owner = new WeakReference<>(stepProcessor);
        }

        void scheduleNext(long delayMs) {
            // Removing any pending message 0 first keeps a single tick queued, so calling start
            // again or rescheduling never doubles the loop.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMs);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the owner is gone the handler stops.
            if (owner.get() == null) {
                return;
            }
            if (owner.get() != null) {
                owner.get().onSamplingTick();
            }
        }

    }

}
