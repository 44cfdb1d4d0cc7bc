/*
 * Shows a short introduction before the start point of each pass, choosing which of three info
 * blocks to show from the pass count held by the report helper. Every block's continue button
 * opens the same start point step, so the blocks differ only in their content. Because this single
 * instance is re-added for each pass, the choice is made in onResume, which runs every time the
 * screen comes back rather than only when the view is built.
 */
package org.dalvavia.orion.fragments.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import org.dalvavia.orion.R;

/**
 * An introduction screen for Step 3 of the Fireball Reporting process.
 * <p/>
 * This screen appears before each pass's start point:
 * 1st Start Point
 * 2nd Start Point
 * 3rd Start Point
 */
public class ReportStep3IntroFragment extends ReportBaseFragment {

    /**
     * Reused by newInstance, so the end point step returns the user to this same object for each
     * new pass.
     */
    private static ReportStep3IntroFragment instance = null;

    private LinearLayout reportStep3IntroBlock1;
    private Button continueStep3Intro1;

    private LinearLayout reportStep3IntroBlock2;
    private Button continueStep3Intro2;

    private LinearLayout reportStep3IntroBlock3;
    private Button continueStep3Intro3;

    public ReportStep3IntroFragment() {
    }

    /**
     * Gets singleton reference of this class
     */
    public static ReportStep3IntroFragment newInstance() {
        if (instance == null) {
            instance = new ReportStep3IntroFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.report_step_3_intro, container, false);

        reportStep3IntroBlock1 = (LinearLayout) view.findViewById(R.id.reportStep3IntroBlock1);

        continueStep3Intro1 = (Button) view.findViewById(R.id.continueStep3Intro1);
        continueStep3Intro1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The start point step reads the pass count itself, so no pass number needs to be
                // passed along here.
                activity.addFragmentToPath(ReportStep3StartPointFragment.newInstance());
            }
        });

        reportStep3IntroBlock2 = (LinearLayout) view.findViewById(R.id.reportStep3IntroBlock2);

        continueStep3Intro2 = (Button) view.findViewById(R.id.continueStep3Intro2);
        continueStep3Intro2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.addFragmentToPath(ReportStep3StartPointFragment.newInstance());
            }
        });

        reportStep3IntroBlock3 = (LinearLayout) view.findViewById(R.id.reportStep3IntroBlock3);

        continueStep3Intro3 = (Button) view.findViewById(R.id.continueStep3Intro3);
        continueStep3Intro3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.addFragmentToPath(ReportStep3StartPointFragment.newInstance());
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        //Hide special info panels
        reportStep3IntroBlock1.setVisibility(View.GONE);
        reportStep3IntroBlock2.setVisibility(View.GONE);
        reportStep3IntroBlock3.setVisibility(View.GONE);

        //Show the block matching the current pass count kept by the Fireball Report helper
        int currentCount = activity.getFireballReportHelper().getPassCount();
        // Counts 1, 2 and 3 map to blocks 1, 2 and 3, and any other count leaves every block
        // hidden; pass 2, for example, shows only block 2.
        switch (currentCount) {
            case 1:
                reportStep3IntroBlock1.setVisibility(View.VISIBLE);
                break;
            case 2:
                reportStep3IntroBlock2.setVisibility(View.VISIBLE);
                break;
            case 3:
                reportStep3IntroBlock3.setVisibility(View.VISIBLE);
                break;
        }
    }
}
