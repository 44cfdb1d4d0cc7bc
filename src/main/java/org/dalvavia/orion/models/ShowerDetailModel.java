package org.dalvavia.orion.models;

import com.google.gson.annotations.SerializedName;

/**
 * A shower with the facts the detail screen shows. radRa is preformatted text (e.g. "15h20m"),
 * radDec is in degrees and zhr is text because some showers give a range or "variable".
 */
public class ShowerDetailModel extends ShowerModel {
    @SerializedName("description")
    public String description;
    @SerializedName("rad_ra")
    public String radRa;
    @SerializedName("rad_dec")
    public double radDec;
    @SerializedName("zhr")
    public String zhr;
    @SerializedName("velocity_mi")
    public double velocityMi;
    @SerializedName("velocity_km")
    public double velocityKm;
    @SerializedName("velocity_type")
    public String velocityType;
    @SerializedName("parent_object")
    public String parentObject;
}
