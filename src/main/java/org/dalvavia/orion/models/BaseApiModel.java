package org.dalvavia.orion.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * Fields every API answer carries. status is 1 on success and 0 on failure, errors lists the
 * messages of a failure, and input echoes the values the server used (e.g. "date", "year").
 */
public class BaseApiModel {
    @SerializedName("status")
    public int status;
    @SerializedName("errors")
    public List<String> errors;
    @SerializedName("input")
    public Map<String, String> input;
}
