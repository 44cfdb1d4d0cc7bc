package org.dalvavia.orion.helpers;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Sensor handling for magnetic compass using the Rotation Vector sensor, or if
 * that is not available, the combination of accelerometer (or gravity) and magnetic field
 * sensors.  Also tracks the light level and the GPS location.
 *
 */
public class SensorHelper implements SensorEventListener, LocationListener {

    // Compass direction strings
    private static String directions[] = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    /**
     * Callbacks made from onSensorChanged and onLocationChanged. Both check for a null listener
     * first, so updates that arrive before one is set are dropped.
     */
    public interface CompassListener {
        /**
         * Provide updated values from the sensors
         *
         * @param azimuth the azimuth from the rotation matrix
         * @param pitch   the pitch from the rotation matrix
         * @param roll    the roll from the rotation matrix
         * @param direction the calculated compass direction
         */
        void onCompassUpdate(float azimuth, float pitch, float roll, String direction);

        /**
         * Provide updated location values from GPS, or last known values
         *
         * @param latitude  the latest latitude from GPS
         * @param longitude the latest longitude from GPS
         */
        void onLocationUpdate(double latitude, double longitude);
    }

    private SensorManager       sensorManager;

    /**
     * rawAzimuth holds the previous smoothed output and is fed back into azimuthSmoothing. Because
     * it starts at 0, the first reading is smoothed towards 0 unless it differs from 0 by more
     * than the 20 degree threshold.
     */
    private float               rawAzimuth = 0f;
    private float               rawPitch = 0f;
    private float               rawRoll = 0f;
    /**
     * Gravity and accelerometer readings both land here. Both stay null until their sensor's first
     * event, so no heading is made from one of the two sensors alone.
     */
    private float[]             mAccelerometer = null;
    private float[]             mGeomagnetic = null;
    private boolean             running = false;
    /**
     * 3x3 row-major matrices (9 floats), reused on every update to avoid allocation.
     * getRotationMatrixFromVector only fills arrays of length 9 or 16.
     */
    private float[] mRotationM;
    private float[] mInclinationM;
    private float[] mOrientation;
    private float               currentLux = 0f;

    private CompassListener compassListener = null;

    private boolean foundRotationSensor = false;
    private boolean foundGravitySensor = false;
    private boolean foundLightSensor = false;

    private LocationManager mLocationMgr = null;
    private Location        currentLocation = null;
    private GeomagneticField gmf = null;

    /**
     * Constructor for sensors object
     *
     * @param context the application context
     */
    public SensorHelper(Context context) {
        // Initialise
        mRotationM = new float[9];
        mInclinationM = new float[9];
        mOrientation = new float[3];
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // Do we have a rotation sensor available?  This is a software sensor, or a hardware
        // sensor, depending on the phone/tablet.
        foundRotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null;

        // Do we have a Gravity sensor available?
        foundGravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null;

        // Do we have a light level sensor available?
        foundLightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) != null;

        // The location manager
        mLocationMgr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Return whether this device has the rotation vector sensor or not
     *
     * @return true if rotation vector sensor available, false if not
     */
    public boolean hasRotationVectorSensor()
    {
        return(foundRotationSensor);
    }

    /**
     * Set the compass listener, which will receive compass updates as they happen
     *
     * @param compassListener the compass listener instance to set
     */
    public void setCompassListener(CompassListener compassListener)
    {
        this.compassListener = compassListener;
    }

    /**
     * Start the sensors
     */
    public void startSensors()
    {
        running = true;
        // Register for sensor updates, using SENSOR_DELAY_UI
        if (foundRotationSensor) {
            // Set up the rotation sensor handling
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI);

            // Do not set up the separate accelerometer
            // and magnetic field sensors
        } else {
            // If a Gravity sensor is available, use that; else use the Accelerometer
            if (foundGravitySensor) {
                // The gravity sensor is preferred over the raw accelerometer. onSensorChanged
                // stores either one in mAccelerometer, so only one of the two should be
                // registered.
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_UI);
            } else {
                // Use the accelerometer
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
            }

            // Magnetic field sensor
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
        }

        // Without a light sensor, currentLux stays at 0.
        if (foundLightSensor) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_UI);
        }

        // Setup GPS
        mLocationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
        // Seed a location before the first GPS fix. GPS last-known is preferred over network, and
        // any exception leaves currentLocation null.
        try {
            Location gpLocation = mLocationMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location ntLocation = mLocationMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (gpLocation != null) {
                currentLocation = gpLocation;
            } else {
                if (ntLocation != null) {
                    currentLocation = ntLocation;
                } else {
                    currentLocation = null;
                }
            }
        } catch (Exception ex) {
            currentLocation = null;
        }
        // A null location triggers no listener call. In that case getLatitude and getLongitude
        // return 0 until a fix arrives.
        onLocationChanged(currentLocation);
    }


    /**
     * Stop the sensors
     */
    public void stopSensors()
    {
        // A single unregisterListener(this) call removes every sensor registered by startSensors,
        // whichever branch was taken.
        running = false;
        // Stop listening to sensors
        sensorManager.unregisterListener(this);

        // Stop listening to GPS
        mLocationMgr.removeUpdates(this);
    }

    /**
     * Handle a change in accuracy of a sensor
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Not used
    }

    /**
     * Handle a change in a sensor value.
     * If we have the rotation vector sensor (software or hardware), then handle that only.
     * If we have the gravity sensor, store the value.  If not, store the accelerometer value.
     * Also store the magnetic field sensor value.
     * If we have values for accelerometer and magnetic field, determine the rotation matrix (tilt).
     * When the rotation matrix is updated, process the resulting rotation matrix.
     *
     * @param event the sensor event object with changed sensor data
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only the accelerometer, gravity and magnetic cases set this flag. The rotation vector
        // case processes the matrix directly, and light events never touch the matrix.
        boolean updateRotationMatrix = false;

        switch(event.sensor.getType()) {
            case Sensor.TYPE_ROTATION_VECTOR:
                // The event values are cloned because the framework may reuse the event's array
                // after this callback returns.
                getRotationMatrixFromVector(mRotationM, event.values.clone());
                processRotationMatrix();
                break;
            // This case intentionally falls through into the accelerometer case.
            case Sensor.TYPE_GRAVITY:
                // Gravity values are stored as accelerometer values
            case Sensor.TYPE_ACCELEROMETER:
                // The accelerometer
                mAccelerometer = event.values.clone();
                updateRotationMatrix = true;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                // The magnetic field
                mGeomagnetic = event.values.clone();
                updateRotationMatrix = true;
                break;
            case Sensor.TYPE_LIGHT:
                // Illuminance in lux is the first value of a light event.
                currentLux = event.values[0] ;
                break;
        }
        // If the gravity/accelerometer and magnetic field sensor changed, get the rotation matrix
        if (updateRotationMatrix && mGeomagnetic != null && mAccelerometer != null) {
            // Calculate the rotation matrix
            SensorManager.getRotationMatrix(mRotationM, mInclinationM, mAccelerometer, mGeomagnetic);

            // Process the rotation matrix
            processRotationMatrix();
        }
    }

    /**
     * The GPS location has changed ...
     *
     * @param location the new location
     */
    @Override
    public void onLocationChanged(Location location)
    {
        // Null is ignored, so a missing fix never clears a previously known location or
        // declination.
        if (location != null) {
            currentLocation = location;
            // The field model uses latitude, longitude, altitude in metres and the current time.
            // It supplies the declination that turns the magnetic azimuth into a true-north
            // azimuth.
            gmf = new GeomagneticField((float) currentLocation.getLatitude(), (float) currentLocation.getLongitude(),
                                        (float) currentLocation.getAltitude(), System.currentTimeMillis());
            if (compassListener != null) {
                compassListener.onLocationUpdate(getLatitude(), getLongitude());
            }
        }
    }

    /**
     * Provider status changes
     *
     * @param provider the location provider
     * @param status   the status
     * @param extras   the extras
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Not used
    }

    /**
     * Provider enabled
     *
     * @param provider the Provider
     */
    @Override
    public void onProviderEnabled(String provider) {
        // Not used
    }

    /**
     * Provider disabled
     *
     * @param provider the Provider
     */
    @Override
    public void onProviderDisabled(String provider) {
        // Not used
    }

    /**
     * Get the location we know of
     *
     * @return the current location
     */
    public Location getLocation()
    {
        return(currentLocation);
    }

    /**
     * Get the latest latitude from the GPS sensor (0.0 if not available)
     *
     * @return the latest known latitude (0.0 if unknown)
     */
    public double getLatitude()
    {
        // 0 is also a valid coordinate. Use getLocation() and test for null when "unknown" must be
        // told apart from 0.
        return(currentLocation != null ? currentLocation.getLatitude() : 0);
    }

    /**
     * Get the latest longitude from the GPS sensor (0.0 if not available)
     *
     * @return the latest known longitude (0.0 if unknown)
     */
    public double getLongitude()
    {
        return(currentLocation != null ? currentLocation.getLongitude() : 0);
    }

    /**
     * Get the current light level
     * @return a float of the light level
     */
    public float getCurrentLux() {
        // Returns 0 until the first light event, and always 0 when the device has no light sensor.
        return currentLux;

    }

    /**
     * Process the rotation matrix, and get the azimuth, pitch and roll values from that.
     * Finally, send the data to the interested listener.
     */
    private void processRotationMatrix() {
        // Remap the coordinates to the camera/compass view, from the default landscape view
        SensorManager.remapCoordinateSystem(mRotationM, SensorManager.AXIS_X, SensorManager.AXIS_Z, mRotationM);

        // Calculate the orientation from the rotation matrix
        SensorManager.getOrientation(mRotationM, mOrientation);

        // Get the raw values from the matrix
        float fAzimuth = (float)Math.toDegrees(mOrientation[0]);
        // Until a location is known the declination is 0, so the reported azimuth is magnetic
        // rather than true.
        float fDeclination = gmf != null ? gmf.getDeclination() : 0f;
        // getOrientation yields -180..180, and Java % keeps the sign of its left operand, hence
        // the +360. Example: azimuth -170 with declination 12 gives (-170 + 12 + 360) % 360 = 202.
        float fTrueNorthAzimuth = (fAzimuth + fDeclination + 360) % 360;

        // Smoothing is applied to the true-north value. Pitch and roll are passed through
        // unsmoothed.
        rawAzimuth = azimuthSmoothing(fTrueNorthAzimuth, rawAzimuth);
        // The sign is inverted relative to the pitch that getOrientation returns.
        rawPitch = (float)Math.toDegrees(mOrientation[1]) * -1;
        rawRoll = (float)Math.toDegrees(mOrientation[2]);

        // Notify the compass listener of data change so it can update the UI
        if (compassListener != null) {
            // The cardinal direction is derived from the smoothed azimuth, so text and angle
            // always agree.
            compassListener.onCompassUpdate(rawAzimuth, rawPitch, rawRoll, calculateCardinalDirection(rawAzimuth));
        }
    }

    /**
     * Return whether the sensors are running or not
     *
     * @return true if running, false otherwise
     */
    public boolean isRunning()
    {
        return(running);
    }

    /**
     * Calculate the cardinal compass direction from the given azimuth
     *
     * @param azimuth the azimuth in degrees, where 0 is north
     * @return the cardinal direction, eg N, ENE, SW etc
     */
    public static String calculateCardinalDirection(float azimuth) {
        // Each sector is 22.5 degrees wide and centred on its direction, with an exclusive lower
        // bound and an inclusive upper bound. Example: E covers (78.75, 101.25], and 348.75 maps
        // to NNW. Negative values up to 11.25 and values above 360 map to N. "???" is returned
        // only for NaN, since every comparison with NaN is false.
        String direction = "???";

        // Calculate the direction depending on what range the azimuth lies in
        if (azimuth > 360 - 11.25 || azimuth <= 11.25) {
            direction = directions[0];
        } else if (azimuth > 11.25 && azimuth <= 33.75) {
            direction = directions[1];
        } else if (azimuth > 33.75 && azimuth <= 56.25) {
            direction = directions[2];
        } else if (azimuth > 56.25 && azimuth <= 78.75) {
            direction = directions[3];
        } else if (azimuth > 78.75 && azimuth <= 101.25) {
            direction = directions[4];
        } else if (azimuth > 101.25 && azimuth <= 123.75) {
            direction = directions[5];
        } else if (azimuth > 123.75 && azimuth <= 146.25) {
            direction = directions[6];
        } else if (azimuth > 146.25 && azimuth <= 168.75) {
            direction = directions[7];
        } else if (azimuth > 168.75 && azimuth <= 191.25) {
            direction = directions[8];
        } else if (azimuth > 191.25 && azimuth <= 213.75) {
            direction = directions[9];
        } else if (azimuth > 213.75 && azimuth <= 236.25) {
            direction = directions[10];
        } else if (azimuth > 236.25 && azimuth <= 258.75) {
            direction = directions[11];
        } else if (azimuth > 258.75 && azimuth <= 281.25) {
            direction = directions[12];
        } else if (azimuth > 281.25 && azimuth <= 303.75) {
            direction = directions[13];
        } else if (azimuth > 303.75 && azimuth <= 326.25) {
            direction = directions[14];
        } else if (azimuth > 326.25 && azimuth <= 348.75) {
            direction = directions[15];
        }

        return(direction);
    }

    /**
     * "Smooth" the azimuth in a non-linear fashion, interpolating between the new and old values
     *
     * @param a the new azimuth in degrees
     * @param b the previous (smoothed) azimuth in degrees
     * @return smoothed value between a and b
     */
    private float azimuthSmoothing(float a, float b) { // a=new, b=old
        // A difference above 20 degrees jumps straight to the new value. Smaller differences move
        // 60% of the way. Example: old 100, new 110 gives 100 + 0.6 * 10 = 106. A difference of
        // exactly 20 is still smoothed.
        float fSmoothFactorCompass = 0.6f;
        float fSmoothThresholdCompass = 20f;

        // Simple low-pass filter - calculate the difference between new and old, and proportion
        // of that difference to add to old value
        if (Math.abs(a - b) < 180) {
            return Math.abs(a - b) > fSmoothThresholdCompass ? a : b + (fSmoothFactorCompass * (a - b));
        } else {
            // A raw difference of 180 or more means the short way round crosses 0/360, so the real
            // separation is 360 - |a - b|. Example: old 350, new 5 gives (350 + 0.6 * 15 + 360) %
            // 360 = 359. Example: old 5, new 350 gives (5 - 0.6 * 15 + 360) % 360 = 356.
            return(360.0 - Math.abs(a - b) > fSmoothThresholdCompass ? a :
                    b > a ? (b + fSmoothFactorCompass * ( (360 + a - b) % 360)
                            + 360) % 360 : (b - fSmoothFactorCompass * ((360 - a + b) % 360) + 360) % 360);
        }
    }

    /**
     * Calculate a rotation matrix from a rotation vector.
     *
     * @param rotationMatrix the matrix to fill in (3x3 or 4x4)
     * @param rotationVector the vector to use to fill in the matrix
     */
    private static void getRotationMatrixFromVector(float[] rotationMatrix, float[] rotationVector) {

        // The rotation vector holds the x, y, z parts of a unit quaternion. A fourth element, when
        // present, is the scalar part.
        float q1 = rotationVector[0];
        float q2 = rotationVector[1];
        float q3 = rotationVector[2];
        float q0;

        if (rotationVector.length >= 4) {
            q0 = rotationVector[3];
        } else {
            // The scalar is recovered from the unit-norm rule q0² + q1² + q2² + q3² = 1. It is
            // clamped to 0 when rounding makes the remainder negative, which avoids sqrt of a
            // negative (NaN).
            q0 = 1 - q1 * q1 - q2 * q2 - q3 * q3;
            q0 = (q0 > 0) ? (float) Math.sqrt(q0) : 0;
        }

        float sq_q1 = 2 * q1 * q1;
        float sq_q2 = 2 * q2 * q2;
        float sq_q3 = 2 * q3 * q3;
        float q1_q2 = 2 * q1 * q2;
        float q3_q0 = 2 * q3 * q0;
        float q1_q3 = 2 * q1 * q3;
        float q2_q0 = 2 * q2 * q0;
        float q2_q3 = 2 * q2 * q3;
        float q1_q0 = 2 * q1 * q0;

        // Row-major output. Arrays of any length other than 9 or 16 are left untouched.
        if (rotationMatrix.length == 9) {
            rotationMatrix[0] = 1 - sq_q2 - sq_q3;
            rotationMatrix[1] = q1_q2 - q3_q0;
            rotationMatrix[2] = q1_q3 + q2_q0;

            rotationMatrix[3] = q1_q2 + q3_q0;
            rotationMatrix[4] = 1 - sq_q1 - sq_q3;
            rotationMatrix[5] = q2_q3 - q1_q0;

            rotationMatrix[6] = q1_q3 - q2_q0;
            rotationMatrix[7] = q2_q3 + q1_q0;
            rotationMatrix[8] = 1 - sq_q1 - sq_q2;
        } else if (rotationMatrix.length == 16) {
            rotationMatrix[0] = 1 - sq_q2 - sq_q3;
            rotationMatrix[1] = q1_q2 - q3_q0;
            rotationMatrix[2] = q1_q3 + q2_q0;
            rotationMatrix[3] = 0.0f;

            rotationMatrix[4] = q1_q2 + q3_q0;
            rotationMatrix[5] = 1 - sq_q1 - sq_q3;
            rotationMatrix[6] = q2_q3 - q1_q0;
            rotationMatrix[7] = 0.0f;

            rotationMatrix[8] = q1_q3 - q2_q0;
            rotationMatrix[9] = q2_q3 + q1_q0;
            rotationMatrix[10] = 1 - sq_q1 - sq_q2;
            rotationMatrix[11] = 0.0f;

            // The 4x4 form pads with a zero translation and 1 in the last element.
            rotationMatrix[12] = rotationMatrix[13] = rotationMatrix[14] = 0.0f;
            rotationMatrix[15] = 1.0f;
        }
    }
}
