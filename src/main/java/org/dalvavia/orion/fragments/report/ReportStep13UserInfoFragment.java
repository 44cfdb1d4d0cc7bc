/*
 * Final data step: gathers the observer's name, email, an optional zip code, a rating and general
 * remarks, validates them, writes them into the shared report and submits it. When the helper
 * already has a location, the zip label, its background and the field are hidden.
 * checkRequiredFields then skips the zip because it tests the field's visibility. Submission shows
 * a loading message, installs a listener on the helper and calls endReport. When onSubmit fires,
 * the listener is removed, the back stack is cleared, the start screen is placed and the end
 * screen is added on top. onResume refills the fields from the report each time the screen
 * appears.
 */
package org.dalvavia.orion.fragments.report;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.dalvavia.orion.R;
import org.dalvavia.orion.helpers.FireballReportHelper;
import org.dalvavia.orion.utils.Utils;

public class ReportStep13UserInfoFragment extends ReportBaseFragment {

    /**
     * Shared instance returned by newInstance; it is created once and reused on later requests.
     */
    private static ReportStep13UserInfoFragment instance = null;  
    
    public static ReportStep13UserInfoFragment newInstance() {
        if (instance == null) {
            instance = new ReportStep13UserInfoFragment();         
        }
        return instance;
    }
    
    private EditText location_text, lastname, firstname, email, remarks;
    private Button backStep13, continueStep13;
    private LinearLayout location_text_bg;
    private TextView location_label;
    private Spinner ratingsSelectButton;
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.report_step_13_user_info, container, false); 
        
        location_text = (EditText) view.findViewById(R.id.location_text);
        // Only the hiding depends on the location. The field itself is looked up in every case,
        // because checkRequiredFields and the Continue handler both read it.
        if(activity.getFireballReportHelper().isLocationSet()) {
            location_label = (TextView) view.findViewById(R.id.location_label);
            location_text_bg = (LinearLayout) view.findViewById(R.id.location_text_bg);
            location_label.setVisibility(View.GONE);
            location_text_bg.setVisibility(View.GONE);
            location_text.setVisibility(View.GONE);
        }
        
        // Tapping the background clears focus and hides the keyboard. Returning false leaves the
        // touch unconsumed, so normal handling still runs.
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View focused = activity.getCurrentFocus();
                if (focused != null) {
                    focused.clearFocus();
                }
                Utils.hideSoftKeyboard(activity);
                return false;
            }
        });
        
        lastname = (EditText) view.findViewById(R.id.lastname);
        firstname = (EditText) view.findViewById(R.id.firstname);
        email = (EditText) view.findViewById(R.id.email);
        ratingsSelectButton = (Spinner) view.findViewById(R.id.ratingsSelectButton);
        remarks = (EditText) view.findViewById(R.id.remarks);
        
        backStep13 = (Button) view.findViewById(R.id.backStep13);
        backStep13.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) { 
                Utils.hideSoftKeyboard(activity);
                activity.popBackStack();
            }
        });
        
        continueStep13 = (Button) view.findViewById(R.id.continueStep13);
        continueStep13.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(activity);
                // checkRequiredFields returns one message per missing value; an empty list means
                // every required field has text.
                ArrayList<String> errors = checkRequiredFields();
                if(errors.size() > 0) {
                    // Messages are joined with no separator because each one already ends in a
                    // newline. With the first name and email empty, the dialog shows two lines.
                    String message = new String();
                    for(String error : errors) {
                        message += error;
                    }
                    AlertDialog.Builder alert_builder = new AlertDialog.Builder(activity);
                    alert_builder.setMessage(message);
                    alert_builder.setCancelable(true);
                    alert_builder.setPositiveButton(
                            "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });                   
                    AlertDialog alert = alert_builder.create();
                    alert.show();                   
                } else {                   
                    activity.getFireballReportHelper().getReport().firstName = firstname.getText().toString();
                    activity.getFireballReportHelper().getReport().lastName = lastname.getText().toString();
                    activity.getFireballReportHelper().getReport().email = email.getText().toString();               
                    // The zip code field is hidden and left empty when the location is already known
                    if(location_text.getText().toString().length() > 0)
                        activity.getFireballReportHelper().getReport().zipCode = Integer.parseInt(location_text.getText().toString());
                    // The rating is the first character of the chosen label parsed as a number, so
                    // a label starting with 4 stores 4. Only one character is read, so a label
                    // beginning with two digits would give just the first.
                    activity.getFireballReportHelper().getReport().rating = Integer.valueOf(ratingsSelectButton.getSelectedItem().toString().substring(0, 1));
                    activity.getFireballReportHelper().getReport().generalRemarks = remarks.getText().toString();
                    // A user id is attached only for a logged-in session; otherwise the report's
                    // existing userId is left as it is.
                    if(activity.getSession().isLoggedIn()) {
                        activity.getFireballReportHelper().getReport().userId = activity.getSession().getUserId();
                    }
                    
                    // Submit report
                    activity.showLoadingMessage();
                    
                    
                    // The listener is set before endReport is called so the completion has a
                    // receiver. It ignores the success flag, so both outcomes lead to the end
                    // screen.
                    activity.getFireballReportHelper().setListener(new FireballReportHelper.FireballReportListener() {
                        
                        @Override
                        public void onSubmit(boolean success) {
                            activity.hideLoadingMessage();
                            // Clearing the listener keeps this handler from running again on a
                            // later submission through the same helper.
                            activity.getFireballReportHelper().setListener(null);
                            activity.clearBackStack();
                            // The start screen is added after the stack is cleared, and the end
                            // screen is then pushed on top of it.
                            activity.addFragmentClearTop(ReportStep0StartFragment.newInstance());
                            activity.addFragmentToPath(ReportStep14EndFragment.newInstance());
                        }
                    });
                    activity.getFireballReportHelper().endReport();
                }                
            }
        }); 
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        firstname.setText(activity.getFireballReportHelper().getReport().firstName);
        lastname.setText(activity.getFireballReportHelper().getReport().lastName);
        email.setText(activity.getFireballReportHelper().getReport().email);
        
        // A rating of zero or less is raised to 1 before use, so setSelection never receives a
        // negative position; for example, rating 3 selects position 2.
        if(activity.getFireballReportHelper().getReport().rating <= 0)
            activity.getFireballReportHelper().getReport().rating = 1;
        ratingsSelectButton.setSelection(activity.getFireballReportHelper().getReport().rating - 1);
        remarks.setText(activity.getFireballReportHelper().getReport().generalRemarks);
    }
    
    public ArrayList<String> checkRequiredFields() {
        
        ArrayList<String> errors = new ArrayList<String>();
        if(firstname.getText().toString().length() == 0)
            errors.add(" - Please enter your first name.\n");
        if(lastname.getText().toString().length() == 0)
            errors.add(" - Please enter your last name.\n");
        if(email.getText().toString().length() == 0)
            errors.add(" - Please enter your email.\n");
        // The zip code is required only while its field is visible. When the location is set, the
        // field is GONE and this check passes even though the field is empty.
        if(location_text.getText().toString().length() == 0 && location_text.getVisibility() == View.VISIBLE)
            errors.add(" - Please enter your current zip code.\n");
        return errors;
       
    }
}
