package org.dalvavia.orion.models;

import com.google.gson.annotations.SerializedName;

/**
 * Moon phase on a date: age in days since new moon and the lit fraction from 0 to 1.
 */
public class MoonModel {
    @SerializedName("age")
    public double age;
    @SerializedName("illumination")
    public double illumination;
}
