package org.dalvavia.orion.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * One meteor shower in a given year: its active period, peak night and the moon on that night.
 */
public class ShowerModel {
    @SerializedName("shower_id")
    public int showerId;
    @SerializedName("name")
    public String name;
    @SerializedName("shower_class")
    public int showerClass;
    @SerializedName("start_date")
    public Date startDate;
    @SerializedName("end_date")
    public Date endDate;
    @SerializedName("peak_date")
    public Date peakDate;
    @SerializedName("peak_moon")
    public MoonModel peakMoon;
    @SerializedName("peak_tonight")
    public boolean peakTonight;
}
