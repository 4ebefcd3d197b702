/*
 * Shows an info screen with the app label, version, program count and connected-source count, plus
 * gateway firmware, name and battery level read from the "MyPreferences" store. onCreate wires the
 * Done and Back controls and then calls refreshInfo, which fills every field. setSelectedSource
 * calls refreshInfo again for id 132, so the values can be re-read while the screen stays open.
 * Done finishes with RESULT_CANCELED, while Back and the system back key finish with RESULT_OK and
 * a slide-out transition.
 */
package com.weldefen.connectline.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldefen.connectline.R;
import com.weldefen.connectline.AppConfig;
import com.weldefen.connectline.BaseActivity;
import com.weldefen.connectline.b.DataStore;
import com.weldefen.connectline.protocol.FrameCodec;
import com.weldefen.connectline.utilities.AppUtils;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Holds the program list size taken on the latest refreshInfo call and is only read right
     * after being set.
     */
    private int programCount;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        final TextView title = (TextView) this.findViewById(R.id.txt_setting_title);
        title.setText(this.getString(R.string.Settings_info));

        final TextView appName = (TextView) this.findViewById(R.id.txt_connectline);
        appName.setText(AppUtils.getAppLabel(this));

        final Button btnDone = (Button) this.findViewById(R.id.btn_done);
        btnDone.setOnClickListener(this);

        final LinearLayout btnBack = (LinearLayout) this.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        this.refreshInfo();
    }

    @Override
    protected void onStart() {
        super.onStart();
        BluetoothChatActivity.logEvent("ConfigureAbout", false);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Reads every value fresh on each call, so calling it again after the data store or the stored
     * gateway values change updates the screen in place.
     */
    private void refreshInfo() {
        final TextView appVersion = (TextView) this.findViewById(R.id.txt_appVersion);
        appVersion.setText(AppUtils.getVersionName(this));
        final TextView numProgram = (TextView) this.findViewById(R.id.txt_no_programs);
        this.programCount = DataStore.getInstance().getPrograms().size();
        // The integer addition happens before the string join, so with 3 stored programs the text
        // reads "4", not "31".
        numProgram.setText(this.programCount + 1 + "");
        final TextView numSources = (TextView) this.findViewById(R.id.txt_no_connected_sources);
        numSources.setText(FrameCodec.n_devices + "");

        // Demo mode hides the streamer rows and bottom bars and shows AppConfig.variant as the
        // source count in place of FrameCodec.n_devices.
        if (DataStore.getInstance().isDemoMode()) {
            this.findViewById(R.id.txt_streamer).setVisibility(View.GONE);
            this.findViewById(R.id.txt_streamer_firmware).setVisibility(View.GONE);
            this.findViewById(R.id.txt_streamer_batt_level).setVisibility(View.GONE);

            numSources.setText(AppConfig.variant + "");
            this.findViewById(R.id.line_bottombar1).setVisibility(View.GONE);
            this.findViewById(R.id.line_bottombar2).setVisibility(View.GONE);
            this.findViewById(R.id.line_bottombar3).setVisibility(View.GONE);
        } else {
            // Missing keys fall back to "1.0.0" for the firmware and to a string resource for the
            // gateway name.
            final SharedPreferences myPreferences =
                    this.getSharedPreferences("MyPreferences", MODE_PRIVATE);

            final TextView streamerVersion = (TextView) this.findViewById(R.id.txt_streamer_version);
            streamerVersion.setText(myPreferences.getString("firmwareVersion", "1.0.0"));

            final TextView streamerName = (TextView) this.findViewById(R.id.txt_streamer_name);
            streamerName.setText(myPreferences.getString("gatewayName",
                    this.getString(R.string.InfoSettings_gatewayName)));

            int battLevel = 0;

            // A stored battery status of 4 replaces the percentage with the charging text; any
            // other status shows the stored level.
            if (myPreferences.getInt("batterystatus", 0) == 4) {
                final TextView textBatt = (TextView) this.findViewById(R.id.txt_batt_percentage);
                textBatt.setText(this.getApplicationContext().getString(
                        R.string.InfoSettings_charging));
            } else {
                // A missing level defaults to 1 and a stored 0 is raised to 1, so the lowest text
                // shown is "1%"; a stored 57 shows "57%".
                battLevel = myPreferences.getInt("batterylevel", 1);
                if (battLevel == 0) {
                    battLevel = 1;
                }

                final TextView textBatt = (TextView) this.findViewById(R.id.txt_batt_percentage);
                textBatt.setText(battLevel + "%");
            }
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn_done:
                // Done and Back close the screen alike but report different result codes to the
                // caller: RESULT_CANCELED here, RESULT_OK for Back.
                this.setResult(Activity.RESULT_CANCELED);
                this.finish();
                break;
            case R.id.btn_back:
                this.setResult(Activity.RESULT_OK);
                this.finish();
                // The override follows finish so the closing screen slides out to the right.
                this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        this.setResult(Activity.RESULT_OK);
        this.finish();
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public final void setSelectedSource(final int id) {
        if (id == 110 ||
            id == 11) {
            // Ids 110 and 11 close the screen with result code 8 and then open the connection
            // activity; id 132 only refreshes the shown values; any other id is ignored.
            this.setResult(8);
            this.finish();
            AppUtils.startConnectionActivity(this);
        } else if (id == 132) {
            this.refreshInfo();
        }
    }
}
