/*
 * Turns accelerometer, gyroscope and magnetometer samples into a heading in degrees. For each
 * sample, the inner processor has updateSensors store and normalise the readings.
 * updateGyroHeading integrates the rotation rate, fuseHeading blends gyro and compass, and
 * checkRecalibration judges whether the compass can be trusted. The outer class keeps a heading
 * offset that these calls share. updateHeading publishes the fused heading until the first snap
 * and the gyro heading after it, and snaps the gyro heading to the step-derived or trilaterated
 * heading when they agree within a tolerance. reset rearms the whole sequence.
 */
package com.fenrovia.engine;

/**
 * @ingroup SAILS_Engine
 * @brief [SAILS Internal] Monitors and corrects the heading of the phone from its sensors.
 *
 */
class SmartHeading {
    SAILSLocationManager locationManager;


    /**
     * Static and shared by all instances; isUnstable adds it to dipAngle, so the default dipAngle
     * of -35 sums to 0.
     */
    static float expectedDip = 35.0f;
    double heading;
    double lastHeading;
    double magneticDeclination = 0.0;
    double headingOffset = 0.0;
    double deltaHeading;
    /**
     * Starts at 1000, outside the [-180, 180] range that headings are wrapped to.
     */
    double trilatHeading = 1000;

    boolean turning = false;

    boolean adjusted = false;
    long lastCheckTime = 0;
    long startTime = System.currentTimeMillis();

    /**
     * Tolerance in degrees for snapping. It is 22.5 until a snap narrows it to 11.25, and
     * updateHeading and reset widen it again.
     */
    double tolerance = 22.5;

    class SensorProcess {
        private double deltaTime;
        private double verticalRate;
        private double deadbandedRate;
        private double blendWeight;
        private double spare;
        private double magnetDeltaTime;
        private double magnetRate;
        double magneticMagnitude;
        float accelMagnitudeRaw;
        double angularVelocity;
        double smoothedRate;
        double magneticHeading;
        double smoothedMagnetRate;
        double rateDiff;
        private float[] accel;
        private float[] gyro;
        private float[] magnetic;
        private float rawAzimuth;
        private double accelMagnitude;
        private float[] accelUnit;
        private float[] magneticUnit;
        /**
         * Starts at -1 so the first updateSensors makes it 0. fuseHeading treats 0 as the seed
         * sample, and updateGyroHeading integrates only once it is above 0.
         */
        int sampleCount = -1;
        /**
         * Starting at 35 keeps the field-strength test in isUnstable passing before any sample
         * arrives.
         */
        private double smoothedMagnitude = 35;
        float dipAngle = -35;
        private long prevNanos = System.nanoTime();
        private long nowNanos = System.nanoTime();
        private double prevRate = 0;
        double wrappedHeading = 0;
        private float gyroHeading = 90;
        private double deltaGyro = 0;
        private double filteredHeading = 0;
        double fusedHeading = 0;
        private double spareHeading = 0;
        public double trilaterationDegree = 0;
        float rawHeading = 0;
        private float lastRawHeading = 0;
        private long lastSampleNanos = System.nanoTime();
        private long sampleNanos = System.nanoTime();
        boolean sensorMissing=false;
        private double magnetDiffLimit = 200;
        boolean recalibrate=false;
        long lastUpdateTime=System.currentTimeMillis();
        long lastCheckTime = System.currentTimeMillis();

        void updateGyroHeading() {
            // The share of gravity in the device x-y plane decides how much of each gyro axis
            // counts as turning. Flat, accel (0, 0, 9.8) gives ratio 0, so only gyro[2] is used;
            // upright, only gyro[1]. It needs accel and accelMagnitude from updateSensors first.
            double horizontalRatio = Math.sqrt(Math.pow(accel[0], 2.0) + Math.pow(accel[1], 2.0)) / accelMagnitude;
            double verticalRatio = Math.sqrt(1.0 - Math.pow(horizontalRatio, 2.0));
            verticalRate = horizontalRatio * gyro[1] + verticalRatio * gyro[2];
            // small rotation rates are treated as noise
            if (Math.abs(verticalRate) < 0.17) {
                deadbandedRate = 0.0;
            } else {
                deadbandedRate = verticalRate;
            }
            nowNanos = System.nanoTime();
            deltaTime = (nowNanos - prevNanos) / 1E09;
            if (sampleCount > 0) {
                // trapezoidal integration of the rotation rate
                deltaGyro = -Math.toDegrees((deadbandedRate + prevRate) * deltaTime * 0.5);
                gyroHeading = (float) (gyroHeading + deltaGyro);
                // Wraps gyroHeading plus the outer offset into [-180, 180]. For example, 170 + 20
                // = 190 becomes -170.
                wrappedHeading = Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(gyroHeading + headingOffset)),
                        Math.cos(Math.toRadians(gyroHeading + headingOffset))));
            }
            // Degrees per second, which checkRecalibration smooths into smoothedRate.
            angularVelocity = deltaGyro / deltaTime;
            prevRate = deadbandedRate;
            prevNanos = nowNanos;
        }

        /**
         * The absolute heading moves into the outer headingOffset and the gyro sum restarts at 0,
         * so later integration is relative to the value given.
         */
        void setHeading(double value) {
            headingOffset = value;
            gyroHeading = 0.0F;
            wrappedHeading = Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(value)), Math.cos(Math.toRadians(value))));
        }

        void updateSensors(float[] accelValues, float[] magneticValues, float[] gyroValues, float azimuth) {
            // The arrays are copied, so the caller may reuse its buffers.
            accel = accelValues.clone();
            magnetic = magneticValues.clone();
            gyro = gyroValues.clone();
            rawAzimuth = azimuth;
            sampleCount++;
            accelMagnitude = Math.sqrt(Math.pow(accel[0], 2.0) + Math.pow(accel[1], 2.0) + Math.pow(accel[2], 2.0));
            accelUnit = new float[3];
            accelUnit[0] = (float) -(accel[0] / accelMagnitude);
            accelUnit[1] = (float) -(accel[1] / accelMagnitude);
            accelUnit[2] = (float) -(accel[2] / accelMagnitude);
            magneticMagnitude = (float) Math.sqrt(Math.pow(magnetic[0], 2.0) + Math.pow(magnetic[1], 2.0) + Math.pow(magnetic[2], 2.0));
            smoothedMagnitude = 0.9 * smoothedMagnitude + 0.1 * magneticMagnitude;
            magneticUnit = new float[3];
            magneticUnit[0] = (float) (magnetic[0] / magneticMagnitude);
            magneticUnit[1] = (float) (magnetic[1] / magneticMagnitude);
            magneticUnit[2] = (float) (magnetic[2] / magneticMagnitude);
            // The azimuth is taken in radians. Declination is added and the result wrapped to
            // [-180, 180] for magneticHeading.
            rawHeading = (float) Math.toDegrees(rawAzimuth);
            magneticHeading = Math.atan2(Math.sin((rawHeading + magneticDeclination) * Math.PI / 180.0),
                    Math.cos((rawHeading + magneticDeclination) * Math.PI / 180.0)) / Math.PI * 180.0;
            // checkRecalibration compares this time with lastSampleNanos to get the compass turn
            // rate.
            sampleNanos = System.nanoTime();
        }

        void fuseHeading() {
            if (sampleCount == 0) {
                gyroHeading = (float) (rawHeading + magneticDeclination);
                filteredHeading = rawHeading;
                deltaGyro = 0.0;
            }
            blendWeight = 0.02;
            // Moves filteredHeading to within 180 of rawHeading before blending. For example,
            // filtered 170 and raw -170 become -190 and -170, so the blend stays near -170 and
            // does not average toward 0.
            if (filteredHeading - rawHeading > 180.0) {
                filteredHeading -= 360.0;
            } else if (filteredHeading - rawHeading < -180.0) {
                filteredHeading += 360.0;
            }
            // complementary filter: gyro increment plus a small share of the magnetic heading
            filteredHeading = (filteredHeading + deltaGyro) * (1.0 - blendWeight) + blendWeight * rawHeading;
            fusedHeading = Math.atan2(Math.sin((filteredHeading + magneticDeclination) * Math.PI / 180.0),
                    Math.cos((filteredHeading + magneticDeclination) * Math.PI / 180.0)) / Math.PI * 180.0;
        }

        boolean checkRecalibration() {
            if (locationManager.hasMagnetometer && locationManager.hasGyroscope) {
                magnetDeltaTime = (sampleNanos - lastSampleNanos) / 1E09;
                // The compass rate is taken only when both headings have the same sign, so a jump
                // across ±180 gives no huge rate; otherwise the previous magnetRate is reused.
                if (rawHeading * lastRawHeading > 0.0F) {
                    magnetRate = (rawHeading - lastRawHeading) / magnetDeltaTime;
                }
                smoothedMagnetRate = 0.9 * smoothedMagnetRate + 0.1 * magnetRate / 13.0;
                smoothedRate = 0.95 * smoothedRate + 0.05 * angularVelocity;
                // A large gap between compass turn rate and gyro turn rate means the magnetic
                // field is disturbed.
                rateDiff = smoothedMagnetRate - smoothedRate;
                // The flag is decided at most every 3 s. lastCheckTime moves only when
                // recalibration is requested, so a stable state is rechecked on every call after
                // that.
                if (System.currentTimeMillis() - lastCheckTime > 3000L) {
                    if (Math.abs(rateDiff) > magnetDiffLimit) {
                        recalibrate = true;
                        lastCheckTime = System.currentTimeMillis();
                    } else if (!isUnstable()) {
                        recalibrate = false;
                    } else {
                        recalibrate = true;
                        lastCheckTime = System.currentTimeMillis();
                    }
                }
                lastRawHeading = rawHeading;
                lastSampleNanos = sampleNanos;
            } else if (locationManager.hasMagnetometer && !locationManager.hasGyroscope) {
                if (System.currentTimeMillis() - lastCheckTime > 3000L) {
                    if (!isUnstable()) {
                        recalibrate = false;
                    } else {
                        recalibrate = true;
                        lastCheckTime = System.currentTimeMillis();
                    }
                }
            } else if (!locationManager.hasMagnetometer && !locationManager.hasGyroscope) {
                // With neither sensor, recalibrate keeps its last value. A gyroscope alone changes
                // nothing here.
                sensorMissing = true;
            }
            return recalibrate;
        }

        boolean isUnstable() {
            // Unstable when the smoothed field strength is not within 15 of 35, or the dip angle
            // is not within 30 of -35. With the default dipAngle of -35 and expectedDip 35, that
            // term is 0, so it passes.
            return !(Math.abs(smoothedMagnitude - 35.0) < 15.0) || !(Math.abs(dipAngle + expectedDip) < 30.0F);
        }
    }



    /**
     * While still initial and unadjusted, it returns true only once no recalibration is pending,
     * and then clears initial; in every other state it returns true.
     */
    boolean needsUpdate(){
        boolean flag=false;
        if(initial && !adjusted){
            if(!sensor.recalibrate){
                initial = false;
                flag=true;
            }
        }else
            flag=true;
        return flag;
    }

    boolean rotating = false;
    boolean initial = true;
    long lastSwitchTime =System.currentTimeMillis();
    int adjustCount=0;
    SensorProcess sensor;
    SmartHeading(SAILSLocationManager locationManager) {
        this.sensor = new SensorProcess();
        this.locationManager = locationManager;
    }

    /**
     * It never snaps while recalibration is pending. Below 11 deg/s of smoothed rotation it
     * compares against the step heading. cos(diff) > cos(tol) means within tol, and cos(diff) <
     * -cos(tol) means within tol of the opposite direction, which snaps to step - 180. At tol 22.5
     * with fused 100: step 110 snaps to 110, and step 285 (diff -185) snaps to 105.
     */
    private boolean tryAdjustHeading() {
        adjusted = false;
        if(sensor.checkRecalibration()){
            turning = rotating = false;
        }else{
            if(Math.abs(sensor.smoothedRate) < 11){
                if(Math.cos(Math.toRadians(sensor.fusedHeading-locationManager.stepSignalProcessing.heading))>Math.cos(Math.toRadians(tolerance)))
                    applyHeading((float)locationManager.stepSignalProcessing.heading);
                else if(Math.cos(Math.toRadians(sensor.fusedHeading-locationManager.stepSignalProcessing.heading))<-Math.cos(Math.toRadians(tolerance)))
                    applyHeading((float)locationManager.stepSignalProcessing.heading-180.0f);
                else
                    turning = rotating = false;
            }
            else{
                // From 11 to 80 deg/s it runs the same test against the trilaterated heading, and
                // only if trilateration is enabled.
                if(locationManager.trilaterationEngine.enableTriLocation && Math.abs(sensor.smoothedRate)<80) {
                    if (Math.cos(Math.toRadians(sensor.fusedHeading - trilatHeading)) > Math.cos(Math.toRadians(tolerance)))
                        applyHeading((float) trilatHeading);
                    else if (Math.cos(Math.toRadians(sensor.fusedHeading - trilatHeading)) < -Math.cos(Math.toRadians(tolerance)))
                        applyHeading((float) trilatHeading - 180.0f);
                    else
                        turning = rotating = false;
                }else
                    turning=rotating=false;
            }
        }
        return adjusted;
    }


    private void applyHeading(float value) {
        sensor.setHeading(value);
        adjusted = true;
        // A successful snap narrows the window for the next one.
        tolerance = 11.25f;
        sensor.lastUpdateTime=System.currentTimeMillis();
    }

    boolean isSensorUnstable(){
        return sensor.isUnstable();
    }

    double blendHeading() {
        // The absolute gap between trilatHeading and the gyro heading, folded to at most 180 when
        // the raw gap is up to 540. If the gap still exceeds 180, neither branch below runs and
        // the heading is set to 0.
        if(Math.abs(trilatHeading-sensor.wrappedHeading)>180)
            deltaHeading=Math.abs(360-Math.abs(trilatHeading-sensor.wrappedHeading));
        else
            deltaHeading=Math.abs(trilatHeading-sensor.wrappedHeading);
        double blendHeading = 0;

        // Above 135 the trilaterated heading is first flipped by 180. The weight still uses the
        // gap from before the flip, and that gap is what the method returns. For example, wrapped
        // 0 and trilat 170 flip to -10, giving 0 + (-10)×170/180 ≈ -9.44.
        if(deltaHeading>135 && deltaHeading<=180) {
            //###flip the trilaterated heading by 180 degrees, wrapped to [-180,180]
            this.trilatHeading=Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(trilatHeading+180)), Math.cos(Math.toRadians(trilatHeading+180))));
            //### blend the trilaterated heading to the wrapped sensor heading, the short way across ±180
            blendHeading=sensor.wrappedHeading+Math.IEEEremainder(trilatHeading-sensor.wrappedHeading, 360.0)*(deltaHeading/180.0);
        }
        else if(deltaHeading>=0 && deltaHeading<=135)
            blendHeading=sensor.wrappedHeading+Math.IEEEremainder(trilatHeading-sensor.wrappedHeading, 360.0)*(deltaHeading/180.0);
        sensor.setHeading(blendHeading);
        return deltaHeading;
    }

    void updateHeading() {
        if (locationManager.hasMagnetometer && locationManager.hasGyroscope) {
            // Snapping is tried only when the fingerprint has matched.
            boolean headingAdjusted = locationManager.fingerPrintMatched? tryAdjustHeading() : false;
            // Until the first snap it publishes the compass-blended fusedHeading, which setHeading
            // does not change. After that it publishes the offset gyro heading.
            if (initial) {
                this.heading = sensor.fusedHeading;
                if((System.currentTimeMillis()-lastSwitchTime)>7000L)
                    if(!headingAdjusted)
                        this.tolerance = 22.5;
            }else{
                this.heading = sensor.wrappedHeading;
            }
            if (headingAdjusted) {
                this.initial = false;
                this.tolerance = 11.25f;
                adjustCount++;
            } else {
                // If there has been no snap for 25 s, the window widens back to 22.5.
                if((System.currentTimeMillis() - sensor.lastUpdateTime) > 25000)
                    this.tolerance = 22.5;
            }
        } else if (locationManager.hasMagnetometer && !locationManager.hasGyroscope) {
            // Without a gyroscope the compass heading is used directly; with no magnetometer the
            // heading keeps its last value.
            this.heading = sensor.magneticHeading;
        }
    }

    void reset(){
        // Restoring -1 makes the next sample reseed the filters. Refreshing the timestamps keeps
        // the first time interval from spanning the idle period.
        sensor.sampleCount = -1;
        this.tolerance = 22.5;
        headingOffset = 0.0;
        initial = true;
        lastSwitchTime =System.currentTimeMillis();
        startTime = System.currentTimeMillis();
        sensor.prevNanos=System.nanoTime();
        sensor.nowNanos=System.nanoTime();
        sensor.lastSampleNanos = System.nanoTime();
        sensor.sampleNanos = System.nanoTime();
        sensor.lastUpdateTime = System.currentTimeMillis();
        adjustCount=0;
    }
}
