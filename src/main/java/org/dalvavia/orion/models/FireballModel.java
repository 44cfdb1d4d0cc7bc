/*
 * Holds a fireball report as public fields that Gson maps by their SerializedName keys, so the
 * annotation string, not the Java field name, is what the server sends and receives. Fields
 * missing from the JSON keep their Java defaults: null for strings, dates and sensorData, 0 or 0.0
 * for numbers such as userId, zipCode, rating and magnitude, and false for locationSet.
 */
package org.dalvavia.orion.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A fireball report as the wizard fills it in. amsAppId is the report's access key given by the
 * server; a report loaded with it carries it back on update. Spinner answers are stored values
 * (e.g. "YES").
 */
public class FireballModel {
    @SerializedName("ams_app_id")
    public String amsAppId;
    @SerializedName("user_id")
    public int userId;
    @SerializedName("form_type")
    public String formType;

    @SerializedName("report_date_local")
    public Date reportDateLocal;
    @SerializedName("report_date_utc")
    public Date reportDateUTC;

    @SerializedName("latitude")
    public double latitude;
    @SerializedName("longitude")
    public double longitude;
    /**
     * Latitude and longitude read 0.0 both when never set and at a real 0,0 point, so this flag is
     * what tells the two apart.
     */
    @SerializedName("location_set")
    public boolean locationSet;

    @SerializedName("looking_azimuth")
    public double lookingAzimuth;
    @SerializedName("altitude")
    public double altitude;

    /**
     * Averages of the passes, see FireballReportHelper.processStartAndEnd().
     */
    @SerializedName("initial_azimuth")
    public double initialAzimuth;
    @SerializedName("final_azimuth")
    public double finalAzimuth;
    @SerializedName("initial_altitude")
    public double initialAltitude;
    @SerializedName("final_altitude")
    public double finalAltitude;
    /**
     * Each entry keeps its own start and end point as floats, while the averaged fields above are
     * doubles.
     */
    @SerializedName("sensor_data")
    public FireballReportSensorDataModel[] sensorData;

    @SerializedName("magnitude")
    public double magnitude;
    @SerializedName("color")
    public String color;
    @SerializedName("train")
    public String train;
    @SerializedName("train_duration")
    public double trainDuration;
    @SerializedName("train_length")
    public double trainLength;
    @SerializedName("train_remarks")
    public String trainRemarks;
    @SerializedName("terminal_flash")
    public String terminalFlash;
    @SerializedName("terminal_flash_remarks")
    public String terminalFlashRemarks;
    @SerializedName("fragmentation")
    public String fragmentation;
    @SerializedName("fragmentation_remarks")
    public String fragmentationRemarks;
    @SerializedName("concurrent_sound")
    public String concurrentSound;
    @SerializedName("concurrent_sound_remarks")
    public String concurrentSoundRemarks;
    @SerializedName("delayed_sound")
    public String delayedSound;
    @SerializedName("delayed_sound_remarks")
    public String delayedSoundRemarks;

    @SerializedName("first_name")
    public String firstName;
    @SerializedName("last_name")
    public String lastName;
    @SerializedName("email")
    public String email;
    @SerializedName("zip_code")
    public int zipCode;
    @SerializedName("rating")
    public int rating;
    @SerializedName("general_remarks")
    public String generalRemarks;
}
