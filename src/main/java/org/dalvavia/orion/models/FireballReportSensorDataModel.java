package org.dalvavia.orion.models;

import com.google.gson.annotations.SerializedName;

/**
 * Readings of one pass of a fireball report: start and end point (degrees) and the accelerometer
 * samples taken while following the fireball.
 */
public class FireballReportSensorDataModel {
    @SerializedName("initial_azimuth")
    public float initialAzimuth;
    @SerializedName("final_azimuth")
    public float finalAzimuth;
    @SerializedName("initial_altitude")
    public float initialAltitude;
    @SerializedName("final_altitude")
    public float finalAltitude;
    @SerializedName("acceleration")
    public String acceleration;
}
