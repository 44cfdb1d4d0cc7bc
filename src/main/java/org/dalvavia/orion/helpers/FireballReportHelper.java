package org.dalvavia.orion.helpers;

import android.content.Context;

import org.dalvavia.orion.Constants;
import org.dalvavia.orion.models.FireballModel;
import org.dalvavia.orion.models.FireballReportSensorDataModel;

/**
 * Helper class for managing fireball observation reports
 * Similar to MeteorObservingHelper but specifically for fireball reports
 */
public class FireballReportHelper {
  /**
   * Null until getReport() or loadReport() runs. Every method from resetPoints() to updateReport()
   * reads it without a null check, so one of those two must be called first.
   */
  private FireballModel fireballReport = null;
  private int passCount                = 0;
  private boolean newReport            = false;
  private FireballReportListener listener = null;
  private Session session;
  private Context mContext;

  /**
   * Constructor
   * @param context Activity context
   */
  public FireballReportHelper(Context context) {
    mContext = context;
  }

  public FireballReportHelper setListener(FireballReportListener listener) {
    this.listener = listener;
    return this;
  }

  public FireballReportHelper setSession(Session session) {
    this.session = session;
    return this;
  }

  /**
   * Get the current fireball report from the helper
   * @return FireballModel report from the helper
   */
  public FireballModel getReport() {
    return getReport(false);
  }

  /**
   * Get the current fireball report from the helper
   * @param newObject Whether a new report should be started
   * @return FireballModel report from the helper
   */
  public FireballModel getReport(boolean newObject) {
    if (fireballReport == null || newObject) {
      fireballReport = new FireballModel();
      // Gives a fresh report its three empty sensor slots and restarts the pass count at 1.
      resetPoints();
    }

    return fireballReport;
  }

  /**
   * Load an existing fireball report into the helper
   * @param report FireballModel to load into the helper object
   */
  public void loadReport(FireballModel report) {
    fireballReport = report;
    // This replaces the loaded report's sensorData with three empty slots, so any sensor readings
    // it already held are dropped.
    resetPoints();
  }

  /**
   * @return boolean - If the report is new
   */
  public boolean isNewReport() {
    return newReport;
  }

  /**
   * @param isNew boolean to set if the report is new
   */
  public void setNewReport(boolean isNew) {
    newReport = isNew;
  }

  /**
   * Reset azimuth and altitude points
   */
  public void resetPoints() {
    // The pass count restarts at 1, while the sensor slots below are indexed 0 to 2.
    passCount = 1;
    fireballReport.sensorData = new FireballReportSensorDataModel[Constants.NUM_REPORT_PASSES];

    for (int i = 0; i < fireballReport.sensorData.length; i++) {
      // Every slot is filled here so the setters and processStartAndEnd() never meet a null slot.
      fireballReport.sensorData[i] = new FireballReportSensorDataModel();
    }
  }

  /**
   * @return int - pass count
   */
  public int getPassCount() {
    return passCount;
  }

  /**
   * Set the current pass
   * @param newCount int The new pass count
   */
  public void setPassCount(int newCount) {
    passCount = newCount;
  }

  /**
   * @param pass int - Pass-number to set the start in
   * @param point float - Azimuth starting point
   */
  public void setStartPoint(int pass, float point) {
    // A pass at or above the slot count is ignored without error. Only the upper bound is checked,
    // so a negative pass throws ArrayIndexOutOfBoundsException.
    if (pass < fireballReport.sensorData.length) {
      fireballReport.sensorData[pass].initialAzimuth = point;
    }
  }

  /**
   * @param pass int Pass-number to set the end position in
   * @param point float - Azimuth end point
   */
  public void setEndPoint(int pass, float point) {
    if (pass < fireballReport.sensorData.length) {
      fireballReport.sensorData[pass].finalAzimuth = point;
    }
  }

  /**
   * @param pass int Pass-number to set the start elevation in
   * @param point float - Starting elevation point
   */
  public void setStartElevation(int pass, float point) {
    if (pass < fireballReport.sensorData.length) {
      fireballReport.sensorData[pass].initialAltitude = point;
    }
  }

  /**
   * @param pass int Pass-number to set the end elevation in
   * @param point float - End elevation point
   */
  public void setEndElevation(int pass, float point) {
    if (pass < fireballReport.sensorData.length) {
      fireballReport.sensorData[pass].finalAltitude = point;
    }
  }

  /**
   * @param pass int Pass set the acceleration in
   * @param data String data from the accelerometer
   */
  public void setAccelerationData(int pass, String data) {
    if (pass < fireballReport.sensorData.length) {
      fireballReport.sensorData[pass].acceleration = data;
    }
  }

  /**
   * Process the start and end points and average them. If azimuth points are more than 180 degrees
   * apart (passing north), points above 180 degrees are translated to negative values first
   */
  public void processStartAndEnd() {
    // These fields are used as running sums below, so they must start at zero or a second call
    // would add to the old averages.
    fireballReport.initialAzimuth  = 0.0;
    fireballReport.finalAzimuth    = 0.0;
    fireballReport.initialAltitude = 0.0;
    fireballReport.finalAltitude   = 0.0;

    // Check if initialAzimuth points are too far from each other - account for passing north
    boolean initialAzimuthTooWide = false;
    boolean finalAzimuthTooWide   = false;

    // Each entry is compared only with the entries after it. The flags never reset once set, so
    // after a wide pair is found, any later reading over 180 is also shifted. The readings in
    // sensorData are rewritten in place.
    for (int i = 0; i < fireballReport.sensorData.length; i++) {
      for (int ii = i + 1; ii < fireballReport.sensorData.length; ii++) {
        if (Math.abs(fireballReport.sensorData[ii].initialAzimuth - fireballReport.sensorData[i].initialAzimuth) > 180) {
          initialAzimuthTooWide = true;
        }

        if (Math.abs(fireballReport.sensorData[ii].finalAzimuth - fireballReport.sensorData[i].finalAzimuth) > 180) {
          finalAzimuthTooWide = true;
        }
      }

      // Translate those measurements where necessary
      if (initialAzimuthTooWide && fireballReport.sensorData[i].initialAzimuth > 180) {
        // Example: readings 350, 10 and 5 are more than 180 apart, so 350 becomes -10. The mean is
        // then (−10+10+5)/3 ≈ 1.67 instead of ≈ 121.67.
        fireballReport.sensorData[i].initialAzimuth = fireballReport.sensorData[i].initialAzimuth - 360;
      }

      if (finalAzimuthTooWide && fireballReport.sensorData[i].finalAzimuth > 180) {
        fireballReport.sensorData[i].finalAzimuth = fireballReport.sensorData[i].finalAzimuth - 360;
      }

      // Process averages of azimuth and altitude
      fireballReport.initialAzimuth  += fireballReport.sensorData[i].initialAzimuth;
      fireballReport.finalAzimuth    += fireballReport.sensorData[i].finalAzimuth;
      fireballReport.initialAltitude += fireballReport.sensorData[i].initialAltitude;
      fireballReport.finalAltitude   += fireballReport.sensorData[i].finalAltitude;
    }

    // The sums are divided by the number of slots, not by the passes recorded, so an unset pass
    // counts as 0 in the average.
    fireballReport.initialAzimuth  /= fireballReport.sensorData.length;
    fireballReport.finalAzimuth    /= fireballReport.sensorData.length;
    fireballReport.initialAltitude /= fireballReport.sensorData.length;
    fireballReport.finalAltitude   /= fireballReport.sensorData.length;

    // This maps a negative mean back into 0..360. For example, −10, −5 and 5 average to −3.33,
    // which becomes 356.67.
    if (fireballReport.initialAzimuth < 0) {
      fireballReport.initialAzimuth += 360;
    }

    if (fireballReport.finalAzimuth < 0) {
      fireballReport.finalAzimuth += 360;
    }
  }

  /**
   * Set the location data
   * @param latitude
   * @param longitude
   */
  public void setLocation(double latitude, double longitude) {
    fireballReport.latitude     = latitude;
    fireballReport.longitude    = longitude;
    fireballReport.locationSet  = true;
  }

  /**
   * @return boolean - has location been set?
   */
  public boolean isLocationSet() {
    return fireballReport.locationSet;
  }

  /**
   * End a report and send it off to be processed
   */
  public void endReport() {
    fireballReport.formType = "MOBILE";
    
    // The listener always gets true once the report is queued, before the queue scanner runs, so
    // it does not reflect the upload result.
    CacheHelper.getInstance().writeQueue("fireball", fireballReport);

    if (listener != null) {
      listener.onSubmit(true);
    }

    CacheHelper.getInstance().runQueueScanner(mContext);
  }

  /**
   * Queue a report update and run the queue scanner
   */
  public void updateReport() {
    // This uses its own "fireballu" queue key and, unlike endReport(), leaves formType as it is.
    CacheHelper.getInstance().writeQueue("fireballu", fireballReport);

    if (listener != null) {
      listener.onSubmit(true);
    }

    CacheHelper.getInstance().runQueueScanner(mContext);
  }

  /**
   * Listener interface
   */
  public interface FireballReportListener {
    public void onSubmit(boolean result);
  }
}
