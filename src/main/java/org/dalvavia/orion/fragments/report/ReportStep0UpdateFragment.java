/*
 * Lets a user reopen a report that was already submitted. The button handler reads an email and an
 * access code and disables the form. It then either shows a validation dialog or sends both values
 * to the server through FireballGetReportKey. On a good response the returned report is loaded
 * into the activity's shared helper and a confirmation dialog appears. Every dialog targets this
 * fragment with one of the request codes below, and the dialog library passes that code back to
 * onPositiveButtonClicked. There, the three error codes re-enable the form, and the loaded code
 * moves on to the direction and azimuth step instead of the date and time step that a new report
 * starts with.
 */
package org.dalvavia.orion.fragments.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import org.dalvavia.orion.R;
import org.dalvavia.orion.apis.ApiBase;
import org.dalvavia.orion.apis.FireballGetReportKey;
import org.dalvavia.orion.utils.Utils;

public class ReportStep0UpdateFragment extends ReportBaseFragment implements ISimpleDialogListener {
    /**
     * Shared instance returned by newInstance; it is created on the first request and reused
     * afterward.
     */
    private static ReportStep0UpdateFragment instance = null;  
    
    public static ReportStep0UpdateFragment newInstance() {
        if (instance == null) {
            instance = new ReportStep0UpdateFragment();         
        }
        return instance;
    }
    
    private EditText update_report_email, update_report_code;
    private Button continueStep1Update;
    
    /**
     * Request codes that tie each dialog to its branch in onPositiveButtonClicked: the first three
     * mark error dialogs and the last marks the report-loaded dialog.
     */
    public static final int REPORT_UPDATE_ERROR1_DIALOG_ID      = 1005;
    public static final int REPORT_UPDATE_ERROR2_DIALOG_ID      = 1006;
    public static final int REPORT_UPDATE_ERROR3_DIALOG_ID      = 1007;
    public static final int REPORT_UPDATE_REPORT_LOADED_DIALOG_ID = 1008;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.report_step_0_update, container, false);  

        update_report_email = (EditText) view.findViewById(R.id.update_report_email);
        update_report_code = (EditText) view.findViewById(R.id.update_report_code);
        continueStep1Update = (Button) view.findViewById(R.id.continueStep1Update);

        continueStep1Update.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both checks run before the decision, so a bad email and an empty code are each
                // flagged on their own field in the same pass.
                boolean hasErrors = false;

                // Disable the form while we process the update report request
                update_report_email.setEnabled(false);
                update_report_code.setEnabled(false); 
                continueStep1Update.setEnabled(false);

                String email = update_report_email.getText().toString();
                String amsAppId = update_report_code.getText().toString();

                // The form is disabled before validation, so even a failed check leaves it locked
                // until the user presses OK on the error dialog.
                if (!Utils.isValidEmail(email)) {
                    hasErrors = true;
                    update_report_email.setError("Please enter a valid email address");
                }

                // Only emptiness is checked for the access code; any non-empty text is sent as the
                // app id.
                if (update_report_code.getText().length() == 0) {
                    hasErrors = true;
                    update_report_code.setError("Please enter the access code");
                }

                // The dialog cannot be cancelled, so OK is the only way out, and that button
                // re-enables the form through REPORT_UPDATE_ERROR1_DIALOG_ID.
                if (hasErrors) {
                    SimpleDialogFragment.createBuilder(activity, activity.getSupportFragmentManager())
                    .setTargetFragment(ReportStep0UpdateFragment.this, REPORT_UPDATE_ERROR1_DIALOG_ID)
                    .setTitle(getString(R.string.Error))
                    .setMessage("Please correct errors to continue.")
                    .setCancelable(false)
                    .setPositiveButtonText(getString(R.string.OK))
                    .show();
                } else {

                    // Get the report from the server
                    FireballGetReportKey api = new FireballGetReportKey(activity);
                    api.email = email;
                    api.amsAppId = amsAppId;
                    api.setCallback(new ApiBase.ApiCallback<FireballGetReportKey.ApiResult>() {

                        @Override
                        public void onResponse(boolean responseOk,
                                FireballGetReportKey.ApiResult response) {
                            // Nothing is shown once the user has left this screen.
                            if (!isAdded()) {
                                return;
                            }
                            // Success needs both a transport-level OK and a status of 1 in the
                            // body; any other combination falls into the error branches.
                            if (responseOk && response.status == 1) {

                                // The form stays disabled after loading. The only exit is the OK
                                // button of the loaded dialog, which continues to the next step.
                                activity.getFireballReportHelper().loadReport(response.result);

                                SimpleDialogFragment.createBuilder(activity, activity.getSupportFragmentManager())
                                .setTargetFragment(ReportStep0UpdateFragment.this, REPORT_UPDATE_REPORT_LOADED_DIALOG_ID)
                                .setTitle("Report Loaded")
                                .setMessage("Fireball report was successfully loaded. Press OK to continue.")
                                .setCancelable(false)
                                .setPositiveButtonText(getString(R.string.OK))
                                .show();

                            } else {
                                // The null check keeps a failed call with no parsed body from
                                // being dereferenced. That case, and a body with an empty error
                                // list, both get the generic connection message instead.
                                if (response != null && response.errors.size() > 0) 
                                {
                                    // Errors were reported
                                    String errors = new String();
                                    // Puts each server message on its own line. For two errors
                                    // "Bad email" and "Bad code", the dialog shows two lines, each
                                    // ending in a newline.
                                    for(int i=0; i < response.errors.size(); i++) {
                                        errors += response.errors.get(i) + "\n";
                                    }

                                    SimpleDialogFragment.createBuilder(activity, activity.getSupportFragmentManager())
                                    .setTargetFragment(ReportStep0UpdateFragment.this, REPORT_UPDATE_ERROR2_DIALOG_ID)
                                    .setTitle(getString(R.string.Error))
                                    .setMessage(errors)
                                    .setCancelable(false)
                                    .setPositiveButtonText(getString(R.string.OK))
                                    .show();

                                } else {
                                    // Unknown error
                                    SimpleDialogFragment.createBuilder(activity, activity.getSupportFragmentManager())
                                    .setTargetFragment(ReportStep0UpdateFragment.this, REPORT_UPDATE_ERROR3_DIALOG_ID)
                                    .setTitle(getString(R.string.Error))
                                    .setMessage(getString(R.string.connection_error))
                                    .setCancelable(false)
                                    .setPositiveButtonText(getString(R.string.OK))
                                    .show();
                                }
                            }
                        }
                    });
                    // Sends the request once the email, app id and callback are set; the outcome
                    // arrives in onResponse above.
                    api.call();
                }
            }
        });



        return view;   
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // Request codes from any other dialog match no case and are ignored.
        switch (requestCode) {
        case REPORT_UPDATE_ERROR1_DIALOG_ID:
        case REPORT_UPDATE_ERROR2_DIALOG_ID:
        case REPORT_UPDATE_ERROR3_DIALOG_ID:
            // Re-enable the form
            update_report_email.setEnabled(true);
            update_report_code.setEnabled(true); 
            continueStep1Update.setEnabled(true);

            break;
        // The report is already loaded into the helper at this point, so the flow resumes at the
        // direction and azimuth step with its values in place.
        case REPORT_UPDATE_REPORT_LOADED_DIALOG_ID:
            activity.addFragmentToPath(ReportStep2DirectionAzimuthFragment.newInstance());

            break;

        }


    }

    /**
     * Every dialog built here sets only a positive button, so there is nothing to handle for the
     * negative one.
     */
    @Override
    public void onNegativeButtonClicked(int requestCode) {
        // Do nothing

    }
}
