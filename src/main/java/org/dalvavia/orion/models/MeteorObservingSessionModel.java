package org.dalvavia.orion.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One meteor observing session: who, when, where, the sky and field of view, and the meteors
 * captured.
 */
public class MeteorObservingSessionModel {
    @SerializedName("user_id")
    public int userId;
    /**
     * Start of the session in epoch seconds.
     */
    @SerializedName("timestamp")
    public long timestamp;
    @SerializedName("screen_width")
    public int screenWidth;
    @SerializedName("screen_height")
    public int screenHeight;

    @SerializedName("latitude")
    public double latitude;
    @SerializedName("longitude")
    public double longitude;
    @SerializedName("location_set")
    public boolean locationSet;
    @SerializedName("zip_code")
    public int zipCode;

    @SerializedName("field_of_vision_left_azimuth")
    public float fieldOfVisionLeftAzimuth;
    @SerializedName("field_of_vision_right_azimuth")
    public float fieldOfVisionRightAzimuth;

    @SerializedName("rating")
    public int rating;
    /**
     * Cloud cover in percent, in steps of 20.
     */
    @SerializedName("sky_conditions")
    public int skyConditions;
    /**
     * Magnitude of the dimmest stars visible.
     */
    @SerializedName("dimmest_stars")
    public int dimmestStars;

    @SerializedName("meteors")
    public List<MeteorObservingSessionItemModel> meteors;
}
