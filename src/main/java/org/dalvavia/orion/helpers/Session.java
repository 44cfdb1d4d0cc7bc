package org.dalvavia.orion.helpers;

import android.content.Context;

import org.dalvavia.orion.models.SessionModel;

/**
 * A class that encapsulates all of the session storage and retrieval.
 *
 */
public class Session {
    /**
     * The singleton is created lazily and without locking. The context from the first call is the
     * one kept, and later contexts are ignored.
     */
    private static Session instance = null;
    private SessionListener sessionListener = null;
    /**
     * While true, setters skip their per-key CHANGED notifications, so create() produces exactly
     * one LOGGED_IN notification.
     */
    private boolean isCreating = false;

    /**
     * Declare a SessionListener interface with onStateChanged method which will be called
     * when session is changed with param it's type CHANGED | LOGGED_IN | LOGGED_OUT.
     * In case session changed, caller will specify the item key.
     */
    public interface SessionListener {
        /**
         *  Declare the method that the implementers of the interface should implement it.
         */
        void onStateChanged(SessionState state, String key);
    }

    /**
     *  Define an enumeration of actions that's identified the session actions.
     */
    public enum SessionState {
        LOGGED_IN,
        LOGGED_OUT,
        CHANGED
    }

    /**
     * Get the singleton instance of the Session object
     *
     * @param context the Application context
     * @return the singleton instance of the Session object
     */
    public static Session getInstance(Context context) {
        if (instance == null) {
            instance = new Session(context);
        }
        return instance;
    }

    private Preferences sessionPreferences;

    /**
     * Load the session preferences.
     *
     * @param context the Application context
     */
    private Session(Context context) {
        // Every session field lives in this one preferences store, which is why logout's clear()
        // removes all of them together.
        sessionPreferences = Preferences.getPreferences(context,"_SESSION");
    }

    /**
     * Create a setter for the session listener instance.
     *
     * @param sessionListener the instance of the SessionListener object
     * @return the singleton Session object
     */
    public Session setSessionListener(SessionListener sessionListener) {
        this.sessionListener = sessionListener;
        return(this);
    }

    /**
     * Get SessionModel from the values that exist in the device preferences.
     * @return the new instance of the SessionModel object.
     */
    public SessionModel get() {
        // Fields that were never stored come back as 0 for numbers and "" for strings.
        SessionModel session = new SessionModel();
        session.userId        = this.getUserId();
        session.facebookId    = this.getFacebookId();
        session.userType      = this.getUserType();
        session.status        = this.getStatus();
        session.trusted       = this.getTrusted();
        session.shaHash       = this.getShaHash();
        session.countryCode   = this.getCountryCode();

        return session;
    }

    /**
     * Create the session by storing the values of the given session model.
     *
     * @param session the instance of SessionModel class, which holds all values of the session value objects.
     * @return the singleton instance of the Session object
     */
    public Session create(SessionModel session) {
        // Each setter commits on its own. If a setter throws, isCreating stays true and later
        // CHANGED notifications are suppressed.
        this.isCreating = true;
        this.setUserId(session.userId);
        this.setFacebookId(session.facebookId);
        this.setUserType(session.userType);
        this.setStatus(session.status);
        this.setTrusted(session.trusted);
        this.setShaHash(session.shaHash);
        this.setCountryCode(session.countryCode);

        this.isCreating = false;

        // Notify the session has been changed
        if (this.sessionListener != null) {
            // LOGGED_IN and LOGGED_OUT always pass a null key. Only CHANGED names one.
            this.sessionListener.onStateChanged(SessionState.LOGGED_IN, null);
        }
        return(this);
    }

    /**
     * Get the userId from preferences - if there is no userId preference value, then 0 is returned
     * @return the userId which is stored in the preferences.
     */
    public int getUserId() {
        // The 0 default is what makes isLoggedIn false for a fresh or cleared store.
        return sessionPreferences.getInteger("user_id",0);

    }

    /**
     * Set the user id in preferences
     * @param userId the user id to set
     * @return the current instance of the Session object
     */
    public Session setUserId(int userId) {
        sessionPreferences.putInteger("user_id",userId).commit();

        // Outside create(), each change is reported with its own preference key.
        if (!isCreating && this.sessionListener != null) {
            this.sessionListener.onStateChanged(SessionState.CHANGED, "user_id");
        }
        return(this);
    }

    /**
     * A getter for fb_id value from the device preferences.
     * @return the fb_id item.
     */
    public int getFacebookId() {
        return sessionPreferences.getInteger("fb_id",0);
    }

    /**
     * Set Facebook id.
     * @param fb_id the facebook id value
     * @return the current instance of the Session object
     */
    public Session setFacebookId(int fb_id) {
        sessionPreferences.putInteger("fb_id",fb_id).commit();

        if (!isCreating && this.sessionListener != null) {
            this.sessionListener.onStateChanged(SessionState.CHANGED, "fb_id");
        }
        return(this);
    }

    /**
     * A getter for user type value from the device preferences.
     * @return the user_type item.
     */
    public int getUserType() {
        return sessionPreferences.getInteger("user_type",0);
    }

    /**
     * Set user type.
     * @param user_type the type of user; the default value is 0
     * @return the current instance of the Session object
     */
    public Session setUserType(int user_type) {
        sessionPreferences.putInteger("user_type",user_type).commit();

        if (!isCreating && this.sessionListener != null) {
            this.sessionListener.onStateChanged(SessionState.CHANGED, "user_type");
        }
        return(this);
    }

    /**
     * A getter for status value from the device preferences.
     * @return the value of status.
     */
    public String getStatus() {
        return sessionPreferences.getString("status","");
    }

    /**
     * Set status item.
     * @param status the status; the default value is ""
     * @return the current instance of the Session object
     */
    public Session setStatus(String status) {
        sessionPreferences.putString("status",status).commit();

        if (!isCreating && this.sessionListener != null) {
            this.sessionListener.onStateChanged(SessionState.CHANGED, "status");
        }
        return(this);
    }

    /**
     * A getter for trusted value from the device preferences.
     * @return the value of trusted.
     */
    public int getTrusted() {
        return sessionPreferences.getInteger("trusted",0);
    }

    /**
     * Set the value of the trusted item for session.
     * @param trusted the trusted value; the default value is 0
     * @return the current instance of the Session object
     */
    public Session setTrusted(int trusted) {
        sessionPreferences.putInteger("trusted",trusted).commit();

        if (!isCreating && this.sessionListener != null) {
            this.sessionListener.onStateChanged(SessionState.CHANGED,"trusted");
        }
        return(this);
    }

    /**
     * A getter for the SHA hash stored in the session.
     * @return the SHA hash value.
     */
    public String getShaHash() {
        return sessionPreferences.getString("sha","");
    }

    /**
     * Stored under the key "sha", which is also the key reported to the listener.
     */
    public Session setShaHash(String shaHash) {
        sessionPreferences.putString("sha",shaHash).commit();

        if (!isCreating && this.sessionListener != null) {
            this.sessionListener.onStateChanged(SessionState.CHANGED,"sha");
        }
        return(this);
    }

    /**
     * The getter for the country code stored in the session.
     * @return the country code value.
     */
    public String getCountryCode() {
        return sessionPreferences.getString("country","");
    }

    /**
     * Set the country code which is stored as a session item.
     * @param countryCode the country code
     * @return the current instance of the Session object
     */
    public Session setCountryCode(String countryCode) {
        sessionPreferences.putString("country",countryCode).commit();

        if (!isCreating && this.sessionListener != null) {
            this.sessionListener.onStateChanged(SessionState.CHANGED,"country");
        }
        return(this);
    }

    /**
     * Check to see if the user is logged into the application.
     *
     * @return true if logged in, false otherwise
     */
    public boolean isLoggedIn()
    {
        // Any positive id counts as logged in. Zero or a negative id does not.
        return (getUserId() > 0);
    }

    /**
     * Destroy the session data.
     *
     * @return the instance of the Session object
     */
    public Session logout() {
        // After clearing, every getter returns its default. LOGGED_OUT is sent even if no session
        // existed.
        sessionPreferences.clear().commit();

        if (this.sessionListener != null) {
            // Notify the session has been changed
            this.sessionListener.onStateChanged(SessionState.LOGGED_OUT, null);
        }
        return(this);
    }

}
