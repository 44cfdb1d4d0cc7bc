/*
 * Runs the live capture step of a meteor-observing session, with a running session clock, compass
 * readings and a black drawing surface where the user drags a finger along a meteor's path.
 * Lifting the finger fills the observing helper's current meteor item with the drag's endpoints,
 * velocity, device orientation and timing. It then chains a magnitude list, an optional fireball
 * notice and a shower-origin list, after which the item is added to the session and the surface is
 * cleared. The complete button asks for confirmation, and on OK the helper ends the session and
 * the back stack is rebuilt to show the end screen. onResume and the dialog callbacks rely on the
 * views set up in onCreateView.
 */
package org.dalvavia.orion.fragments.observing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.List;

import org.dalvavia.orion.R;
import org.dalvavia.orion.activities.AMSActivity;
import org.dalvavia.orion.helpers.MeteorObservingHelper;
import org.dalvavia.orion.helpers.SensorHelper;
import org.dalvavia.orion.models.MeteorObservingSessionItemModel;
import org.dalvavia.orion.models.ShowerModel;
import org.dalvavia.orion.views.ListDialogFragment;

/**
 * Compass updates feed the orientation fields, the menu toggle callback does nothing, and the
 * dialog listener receives the button clicks of both confirmation dialogs, told apart by request
 * code.
 */
public class ObservingStep4CaptureFragment extends ObservingBaseFragment
        implements SensorHelper.CompassListener, AMSActivity.MenuToggleListener, ISimpleDialogListener {

    /**
     * These codes are passed as target-fragment request codes, and onPositiveButtonClicked and
     * onNegativeButtonClicked compare against them to tell the fireball notice from the
     * complete-session confirmation.
     */
    public static final int FIREBALL_DIALOG_ID = 1001;
    public static final int COMPLETE_SESSION_DIALOG_ID = 1002;

    /**
     * newInstance always returns this one cached object, so its field values stay with it between
     * uses; the session timer starts afresh with each new view.
     */
    private static ObservingStep4CaptureFragment instance = null;

    private View view = null;

    // compass
    private SensorHelper compass = null;
    /**
     * Latest readings from onCompassUpdate, zero until the first update arrives; they are copied
     * into the meteor item when a drag ends, so a meteor records the orientation at lift time.
     */
    private float currentSensorAzimuth = 0.f;
    private float currentSensorPitch = 0.f;
    private float currentSensorRoll = 0.f;

    // gestures
    private VelocityTracker mVelocityTracker = null;

    // views
    private Button pauseSession;
    private Button completeSession;
    private TextView session_stats;
    private View capturePendingButtons;
    private SurfaceView captureSurface;

    /**
     * startTime is the uptime at which the clock last started or resumed, timeSwap is the
     * milliseconds counted before the last pause, and finalTime is their sum, which the stats text
     * displays.
     */
    private long startTime = 0L;
    private long timeSwap = 0L;
    private long finalTime = 0L;
    private Handler timerHandler = new Handler();
    private boolean timerPaused = false;

    public static ObservingStep4CaptureFragment newInstance() {
        if (instance == null) {
            instance = new ObservingStep4CaptureFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.observing_step_4_capture, container, false);
        capturePendingButtons = view.findViewById(R.id.capturePendingButtons);
        capturePendingButtons.setVisibility(View.VISIBLE);

        pauseSession = (Button) view.findViewById(R.id.pauseSession);
        pauseSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // startTime is reset on both pause and resume, but only the reset at resume
                // matters, because the runnable does not run while paused. Example: pausing at 90
                // s stores 90,000 in timeSwap, and 10 s after resuming finalTime is 100,000, shown
                // as 00 : 01 : 40.
                startTime = SystemClock.uptimeMillis();
                if (!timerPaused) {
                    timeSwap = finalTime;
                    timerHandler.removeCallbacks(updateTimerMethod);
                    timerPaused = true;
                    pauseSession.setText(getString(R.string.resume_session));
                } else {
                    timerHandler.postDelayed(updateTimerMethod, 0);
                    timerPaused = false;
                    pauseSession.setText(getString(R.string.pause_session));
                }

            }
        });

        completeSession = (Button) view.findViewById(R.id.completeSession);
        completeSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // disable complete session button so they don't click multiple times
                completeSession.setEnabled(false);

                // The target fragment and request code route OK and Cancel back to this fragment's
                // listener methods. Because the dialog is not cancelable, one of those two buttons
                // is the only way to close it.
                SimpleDialogFragment.createBuilder(
                        activity,
                        activity.getSupportFragmentManager())
                        .setTargetFragment(
                                ObservingStep4CaptureFragment.this,
                                COMPLETE_SESSION_DIALOG_ID)
                        .setTitle(getString(R.string.title_observing))
                        .setMessage(getString(R.string.observing_submit_warning))
                        .setCancelable(false)
                        .setPositiveButtonText(getString(R.string.OK))
                        .setNegativeButtonText(getString(R.string.Cancel))
                        .show();
            }
        });

        session_stats = (TextView) view.findViewById(R.id.session_stats);
        // The layout's original text is kept in the tag as a template containing {num_meteors} and
        // {session_time}, so each refresh replaces those placeholders afresh rather than editing
        // already-filled text.
        session_stats.setTag(session_stats.getText().toString());

        // Used by the touch listener to fill the streak shape; the later setColor call wins, so
        // the fill is red.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setDither(true);
        paint.setColor(Color.rgb(209,0,0));
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeJoin(Paint.Join.MITER);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeWidth(3);

        activity.setMenuListener(this);

        captureSurface = (SurfaceView) view.findViewById(R.id.captureSurface);
        // Every touch event redraws the whole surface: it is cleared to black, and then MOVE and
        // UP draw the streak from the down point to the current finger position.
        captureSurface.setOnTouchListener(new View.OnTouchListener() {

            float initX;
            float initY;
            // This startTime belongs to the listener and is separate from the fragment's timer
            // field; it holds the wall-clock milliseconds of the last ACTION_DOWN.
            long startTime;

            SurfaceHolder holder = captureSurface.getHolder();

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // The canvas is locked for every event and posted at the end, so DOWN and CANCEL
                // leave the surface plain black.
                Canvas canvas = holder.lockCanvas();

                canvas.drawColor(Color.BLACK);

                float x = motionEvent.getX();
                float y = motionEvent.getY();

                float deltaX = x - initX;
                float deltaY = y - initY;

                // frac sets the streak's width at the finger end, as a share of the drag length.
                // Example: a drag from (0,0) to (100,0) gives point 1 at (99,-1) and point 3 at
                // (99,1), a thin dart 2 px wide that tapers to the start point.
                float frac = 0.01f;

                // bottom end
                float point_x_2 = x;
                float point_y_2 = y;

                // top end
                float point_x_1 = 0.f;
                float point_y_1 = 0.f;

                // bottom side
                float point_x_3 = 0.f;
                float point_y_3 = 0.f;

                Path mPath = new Path();

                switch (motionEvent.getAction()) {

                    case MotionEvent.ACTION_MOVE:

                        // Points 1 and 3 sit 99% of the way along the drag, offset to either side
                        // by 1% of the drag vector turned a quarter turn, so the shape stays
                        // narrow in any drag direction.
                        point_x_1 = initX + ((1 - frac) * deltaX + frac * deltaY);
                        point_y_1 = initY + ((1 - frac) * deltaY - frac * deltaX);

                        point_x_3 = initX + ((1 - frac) * deltaX - frac * deltaY);
                        point_y_3 = initY + ((1 - frac) * deltaY + frac * deltaX);

                        // The path runs from point 1 to the finger tip, then to point 3, then back
                        // to the down point, closing at point 1; the filled shape is the full
                        // streak.
                        mPath.moveTo(point_x_1, point_y_1);
                        mPath.lineTo(point_x_2, point_y_2);
                        mPath.lineTo(point_x_3, point_y_3);
                        mPath.lineTo(initX, initY);
                        mPath.lineTo(point_x_1, point_y_1);
                        mPath.lineTo(point_x_1, point_y_1);

                        canvas.drawPath(mPath, paint);

                        // add movement to velocity tracker
                        mVelocityTracker.addMovement(motionEvent);

                        break;

                    case MotionEvent.ACTION_UP:

                        point_x_1 = initX + ((1 - frac) * deltaX + frac * deltaY);
                        point_y_1 = initY + ((1 - frac) * deltaY - frac * deltaX);

                        point_x_3 = initX + ((1 - frac) * deltaX - frac * deltaY);
                        point_y_3 = initY + ((1 - frac) * deltaY + frac * deltaX);

                        mPath.moveTo(point_x_1, point_y_1);
                        mPath.lineTo(point_x_2, point_y_2);
                        mPath.lineTo(point_x_3, point_y_3);
                        mPath.lineTo(initX, initY);
                        mPath.lineTo(point_x_1, point_y_1);
                        mPath.lineTo(point_x_1, point_y_1);

                        canvas.drawPath(mPath, paint);

                        // add movement to velocity tracker
                        mVelocityTracker.addMovement(motionEvent);

                        // When you want to determine the velocity, call
                        // computeCurrentVelocity(). Then call getXVelocity()
                        // and getYVelocity() to retrieve the velocity for each pointer ID.
                        mVelocityTracker.computeCurrentVelocity(1000);

                        MeteorObservingSessionItemModel meteorItem = activity.getMeteorObservingHelper().getMeteorItem();

                        // Start and end points are in surface pixels, taken from the down position
                        // and the lift position.
                        meteorItem.startPointX = initX;
                        meteorItem.startPointY = initY;
                        meteorItem.endPointX = x;
                        meteorItem.endPointY = y;
                        meteorItem.velocityX = mVelocityTracker.getXVelocity();
                        meteorItem.velocityY = mVelocityTracker.getYVelocity();
                        meteorItem.azimuth = currentSensorAzimuth;
                        meteorItem.pitch = currentSensorPitch;
                        meteorItem.roll = currentSensorRoll;
                        meteorItem.timestamp = System.currentTimeMillis();
                        // Example: a down at 10,000 ms and a lift at 10,750 ms give a duration of
                        // 0.75 s. The duration uses the millisecond timestamp, so it must be
                        // computed before the next line truncates the timestamp to whole seconds.
                        meteorItem.duration = (meteorItem.timestamp - startTime) / 1000.f;
                        meteorItem.timestamp /= 1000L;

                        // Only the magnitude dialog chain decides whether this item is added to
                        // the session; the drag itself adds nothing.
                        captureMagnitude();

                        break;

                    case MotionEvent.ACTION_DOWN:

                        initX = x;
                        initY = y;

                        canvas.drawColor(Color.BLACK);

                        startTime = System.currentTimeMillis();

                        // Reset the velocity tracker back to its initial state.
                        if (mVelocityTracker == null) {
                            mVelocityTracker = VelocityTracker.obtain();
                        }
                        else {
                            mVelocityTracker.clear();
                        }
                        // add movement to velocity tracker
                        mVelocityTracker.addMovement(motionEvent);

                        break;

                    case MotionEvent.ACTION_CANCEL:

                        // Return a VelocityTracker object back to be re-used by others.
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                        break;
                }

                holder.unlockCanvasAndPost(canvas);

                return true;
            }
        });

        //
        // start session timer
        //

        startTime = SystemClock.uptimeMillis();
        timeSwap = 0L;
        timerPaused = false;
        timerHandler.postDelayed(updateTimerMethod, 0);

        // make sure we initialize the session stats
        updateSessionStats();


        return view;
    }

    public void clearCanvas() {
        // lockCanvas returns null when the surface is not available, and the clear is then
        // skipped.
        SurfaceHolder holder = captureSurface.getHolder();
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            canvas.drawColor(Color.BLACK);
            holder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Re-posts itself every 250 ms until the pause button or the end of the view removes it; the
     * display shows whole seconds.
     */
    private Runnable updateTimerMethod = new Runnable() {

        @Override
        public void run() {
            // Example: with timeSwap 90,000 and the clock resumed 10,000 ms ago, finalTime becomes
            // 100,000.
            long timeInMillis = SystemClock.uptimeMillis() - startTime;

            finalTime = timeSwap + timeInMillis;

            updateSessionStats();

            // Re-posting every 250 ms keeps the displayed second within a quarter second of the
            // true value.
            timerHandler.postDelayed(this, 250);
        }
    };


    @Override
    public void onResume() {
        super.onResume();

        // startup compass
        if (compass == null) {
            compass = activity.getSensorHelper();
        }
        compass.setCompassListener(this);
        compass.startSensors();

        clearCanvas();

        // The complete button is enabled only when the session already holds at least one meteor.
        if (activity.getMeteorObservingHelper().getSession().meteors.size() == 0) {
            // make sure it's disabled
            completeSession.setEnabled(false);
        }
        else {
            // make sure it's enabled
            completeSession.setEnabled(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next view starts its own timer.
        timerHandler.removeCallbacks(updateTimerMethod);
    }

    @Override
    public void onPause() {
        super.onPause();

        // stop collecting sensor data
        if (compass != null) {
            compass.stopSensors();
            compass.setCompassListener(null);
        }
    }

    @Override
    public void onCompassUpdate(float azimuth, float pitch, float roll, String cardinal) {
        currentSensorAzimuth = azimuth;
        currentSensorPitch = pitch;
        currentSensorRoll = roll;
    }

    @Override
    public void onLocationUpdate(double latitude, double longitude) {

    }

    private void updateSessionStats() {

        // finalTime is truncated to whole seconds. Example: 3,725,400 ms gives 3725 s, which is
        // shown as 01 : 02 : 05.
        String sessionTime = getDurationString((int) (finalTime / 1000));
        int meteorCount = activity.getMeteorObservingHelper().getSession().meteors.size();

        // The meteor count is read from the helper's session on every tick, so meteors added
        // through the dialogs appear within 250 ms.
        session_stats.setText(session_stats.getTag().toString()
                .replace("{num_meteors}", String.valueOf(meteorCount))
                .replace("{session_time}", sessionTime)
        );
    }

    private String getDurationString(int seconds) {

        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;

        return twoDigitString(hours) + " : " + twoDigitString(minutes) + " : " + twoDigitString(seconds);
    }

    /**
     * Pads to at least two digits: 0 gives 00, 5 gives 05 and 12 gives 12. Values of 100 or more
     * keep all their digits.
     */
    private String twoDigitString(int number) {

        if (number == 0) {
            return "00";
        }

        if (number / 10 == 0) {
            return "0" + number;
        }

        return String.valueOf(number);
    }


    @Override
    public void onMenuToggle(boolean open) {

    }


    /**
     * Capture the meteor magnitude into the current meteor item
     *
     */
    public void captureMagnitude() {

        // The item is captured once here, and the dialog callback writes to that same object.
        final MeteorObservingSessionItemModel meteorItem = activity.getMeteorObservingHelper().getMeteorItem();

        ListDialogFragment.show(
                activity,
                getString(R.string.observing_meteor_magnitude_menu_title),
                getResources().getStringArray(R.array.observing_meteor_magnitude_menu_data),
                new ListDialogFragment.ListDialogFragmentListener() {

                    @Override
                    public void onListItemSelected(String selected, int which) {

                        // Menu positions 0 to 5 map to magnitudes 4, 2, 0, -1, -2 and -3.
                        // Positions 0 to 4 go straight on to the shower-origin step.
                        switch (which) {
                            case 0:
                                meteorItem.magnitude = 4.f;
                                captureShowerOrigin();
                                break;

                            case 1:
                                meteorItem.magnitude = 2.f;
                                captureShowerOrigin();
                                break;

                            case 2:
                                meteorItem.magnitude = 0.f;
                                captureShowerOrigin();
                                break;

                            case 3:
                                meteorItem.magnitude = -1.f;
                                captureShowerOrigin();
                                break;

                            case 4:
                                meteorItem.magnitude = -2.f;
                                captureShowerOrigin();
                                break;

                            case 5:
                                // fireball
                                meteorItem.magnitude = -3.f;

                                // The fireball notice has only an OK button and cannot be
                                // cancelled; its OK reaches onPositiveButtonClicked with
                                // FIREBALL_DIALOG_ID, which continues to captureShowerOrigin.
                                SimpleDialogFragment.createBuilder(
                                        activity,
                                        activity.getSupportFragmentManager())
                                        .setTargetFragment(ObservingStep4CaptureFragment.this, FIREBALL_DIALOG_ID)
                                        .setTitle(getString(R.string.title_fireball_report))
                                        .setMessage(getString(R.string.observing_meteor_magnitude_fireball_message))
                                        .setCancelable(false)
                                        .setPositiveButtonText(getString(R.string.OK))
                                        .show();
                                break;

                            case 6:
                                // Position 6 clears the surface without adding the item to the
                                // session, which discards the drawn meteor.
                                clearCanvas();
                                break;
                        }
                    }
                }
        );
    }




    public void captureShowerOrigin() {

        final MeteorObservingSessionItemModel meteorItem = activity.getMeteorObservingHelper().getMeteorItem();
        final List<ShowerModel> currentShowers = activity.getCurrentShowers();

        // With no current showers, no list is shown; the item is added at once with shower origin
        // 0.
        if (currentShowers == null || currentShowers.size() == 0) {

            meteorItem.showerOrigin = 0;
            activity.getMeteorObservingHelper().addMeteorToSession();

            // enable the session complete button
            if (!completeSession.isEnabled()) {
                completeSession.setEnabled(true);
            }

            // clear out the capture surface
            clearCanvas();
        }
        else {

            // build out our list data
            int i = 0;
            String[] displayList = new String[currentShowers.size() + 1];
            for (ShowerModel sm : currentShowers) {
                displayList[i++] = sm.name;
            }
            displayList[i++] = "I don't know";

            ListDialogFragment.show(
                    activity,
                    getString(R.string.observing_meteor_shower_origin_title),
                    displayList,
                    new ListDialogFragment.ListDialogFragmentListener() {

                        @Override
                        public void onListItemSelected(String selected, int which) {

                            // Any index at or past the shower count, such as that last entry,
                            // stores 0 as the origin.
                            if (which >= currentShowers.size()) {
                                meteorItem.showerOrigin = 0;
                            }
                            else {
                                meteorItem.showerOrigin = currentShowers.get(which).showerId;
                            }

                            activity.getMeteorObservingHelper().addMeteorToSession();

                            // enable the session complete button
                            if (!completeSession.isEnabled()) {
                                // Once a meteor has been added, the session can be completed.
                                completeSession.setEnabled(true);
                            }

                            // clear out the capture surface
                            clearCanvas();
                        }
                    }
            );
        }
    }


    @Override
    public void onPositiveButtonClicked(int requestCode) {

        if (requestCode == FIREBALL_DIALOG_ID) {

            // A fireball's magnitude is already set to -3, and acknowledging the notice resumes
            // the same origin step as other magnitudes.
            captureShowerOrigin();
        }
        else if (requestCode == COMPLETE_SESSION_DIALOG_ID) {

            // let the user know we're doing something
            activity.showLoadingMessage();

            // attach listener so we get notified when we're done
            activity.getMeteorObservingHelper().setListener(new MeteorObservingHelper.MeteorObservingListener() {
                @Override
                public void onSubmit(boolean isSuccess) {

                    // hide the loading message
                    activity.hideLoadingMessage();

                    // remove the listener
                    activity.getMeteorObservingHelper().setListener(null);

                    // clear the back stack and push our new flow to it
                    activity.clearBackStack();

                    // start the process over with the login screen
                    activity.addFragmentClearTop(ObservingStep0LoginFragment.newInstance());

                    // show the end screen
                    activity.addFragmentToPath(ObservingStep6EndFragment.newInstance());
                }
            });

            // tell the meteor helper to send the session and clean up
            activity.getMeteorObservingHelper().endSession();
        }
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {

        // Cancelling the confirmation re-enables the button disabled in its click handler; the
        // fireball dialog has no Cancel button, so only this code is handled.
        if (requestCode == COMPLETE_SESSION_DIALOG_ID) {
            // enable complete session button again
            completeSession.setEnabled(true);
        }
    }
}
