package org.dalvavia.orion.models;

import com.google.gson.annotations.SerializedName;

/**
 * A logged in user as the server answers it on login and register. Session stores each field.
 */
public class SessionModel {
    @SerializedName("user_id")
    public int userId;
    @SerializedName("facebook_id")
    public int facebookId;
    @SerializedName("user_type")
    public int userType;
    @SerializedName("status")
    public String status;
    @SerializedName("trusted")
    public int trusted;
    @SerializedName("sha_hash")
    public String shaHash;
    @SerializedName("country_code")
    public String countryCode;
}
