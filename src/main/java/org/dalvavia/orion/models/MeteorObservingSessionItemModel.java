package org.dalvavia.orion.models;

import com.google.gson.annotations.SerializedName;

/**
 * One meteor drawn on the capture screen: the streak in screen pixels, its velocity, the phone's
 * orientation, when and how long, the estimated magnitude and the shower it came from (0 =
 * unknown).
 */
public class MeteorObservingSessionItemModel {
    @SerializedName("start_point_x")
    public float startPointX;
    @SerializedName("start_point_y")
    public float startPointY;
    @SerializedName("end_point_x")
    public float endPointX;
    @SerializedName("end_point_y")
    public float endPointY;
    @SerializedName("velocity_x")
    public float velocityX;
    @SerializedName("velocity_y")
    public float velocityY;

    @SerializedName("azimuth")
    public float azimuth;
    @SerializedName("pitch")
    public float pitch;
    @SerializedName("roll")
    public float roll;

    /**
     * Epoch seconds when the streak was drawn.
     */
    @SerializedName("timestamp")
    public long timestamp;
    /**
     * Seconds the streak took to draw.
     */
    @SerializedName("duration")
    public float duration;
    @SerializedName("magnitude")
    public float magnitude;
    @SerializedName("shower_origin")
    public int showerOrigin;
}
