package org.dalvavia.orion.helpers;

import android.app.Activity;
import android.content.Context;
import android.view.Display;

import java.util.ArrayList;

import org.dalvavia.orion.models.MeteorObservingSessionItemModel;
import org.dalvavia.orion.models.MeteorObservingSessionModel;

/**
 * Helper class for managing meteor observations
 */
public class MeteorObservingHelper {
  /**
   * Null until getSession() or startSession() runs. addMeteorToSession, setLocation, isLocationSet
   * and endSession use it without a null check.
   */
  private MeteorObservingSessionModel observingSession          = null;
  private MeteorObservingSessionItemModel observingSessionItem  = null;
  private Context mContext;
  private MeteorObservingListener       listener                = null;
  private Session session;

  /**
   * Construct
   * @param context
   */
  public MeteorObservingHelper(Context context) {
    mContext = context;
  }

  public MeteorObservingHelper setListener(MeteorObservingListener listener) {
    this.listener = listener;
    return this;
  }

  public MeteorObservingHelper setSession(Session session) {
    this.session = session;
    return this;
  }

  /**
   * Get the current observing session from the helper
   * @return MeteorObservingSessionModel
   */
  public MeteorObservingSessionModel getSession() {
    return getSession(false);
  }

  /**
   * Get the current observing session from the helper
   * @param newObject Whether a new object should be created
   * @return MeteorObservingSessionModel
   */
  public MeteorObservingSessionModel getSession(boolean newObject) {
    if (observingSession == null || newObject) {
      startSession();
    }

    return observingSession;
  }

  /**
   * Start an observing session
   */
  public void startSession() {
    observingSession        = new MeteorObservingSessionModel();
    // The timestamp is in seconds, not milliseconds; for example, 1500 ms becomes 1.
    observingSession.timestamp = System.currentTimeMillis()/1000L;
    // setSession() must be called before this, or the call throws NullPointerException.
    observingSession.userId = this.session.getUserId();

    // The context must be an Activity, or the cast throws ClassCastException. The screen size is
    // recorded once, when the session starts.
    Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
    observingSession.screenWidth  = display.getWidth();
    observingSession.screenHeight = display.getHeight();
    observingSession.meteors      = new ArrayList<MeteorObservingSessionItemModel>();
  }

  /**
   * Add a meteor to the session
   */
  public void addMeteorToSession() {
    // The item is cleared after adding, so the next getMeteorItem() starts a new one. If no item
    // was fetched first, null is added.
    addMeteorToSession(observingSessionItem);
    observingSessionItem = null;
  }

  /**
   * Add a meteor to the session
   * @param item MeteorObservingSessionItemModel
   */
  public void addMeteorToSession(MeteorObservingSessionItemModel item) {
    observingSession.meteors.add(item);
  }

  /**
   * Set the location data
   * @param latitude
   * @param longitude
   */
  public void setLocation(double latitude, double longitude) {
    observingSession.latitude     = latitude;
    observingSession.longitude    = longitude;
    observingSession.locationSet  = true;
  }

  /**
   * @return boolean - has location been set?
   */
  public boolean isLocationSet() {
    return observingSession.locationSet;
  }

  /**
   * Cache the session and run the queue scanner
   */
  public void endSession() {
    // The listener always gets true once the session is queued, before the scanner runs.
    CacheHelper.getInstance().writeQueue("observing", observingSession);

    if (listener != null) {
      listener.onSubmit(true);
    }

    CacheHelper.getInstance().runQueueScanner(mContext);
  }

  /**
   * @return MeteorObservingSessionItemModel - the current meteor item
   */
  public MeteorObservingSessionItemModel getMeteorItem() {
    // Created lazily. The same item is returned until addMeteorToSession() clears it.
    if (observingSessionItem == null) {
      observingSessionItem = new MeteorObservingSessionItemModel();
    }

    return observingSessionItem;
  }

  /**
   * Listener interface
   */
  public interface MeteorObservingListener {
    public void onSubmit(boolean result);
  }
}
