/*
 * Edits the back-direction setting: an on/off toggle and a choice of three timer values taken from
 * AppConfig's short, medium and long intervals. The enabled flag lives in AppConfig.backDirEnabled
 * and the chosen value in the static backDirTimer. onCreate loads both from "MyPreferences" and
 * onPause writes both back, while the radio group also writes the timer as soon as the selection
 * changes. Turning the setting off hides the timer choices and sends a back-direction reset to the
 * device through FrontController. Done jumps to the carousel screen, while Back and the back key
 * finish this screen.
 */
package com.weldefen.connectline.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.weldefen.connectline.R;
import com.weldefen.connectline.AppConfig;
import com.weldefen.connectline.carousel.CarrouselActivity;
import com.weldefen.connectline.BaseActivity;
import com.weldefen.connectline.controller.FrontController;
import com.weldefen.connectline.protocol.DeviceInfo;
import com.weldefen.connectline.utilities.AppUtils;

public class BackDirSettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static, so its value outlives this screen; it is set from the stored value in onCreate and
     * from the radio group, and onPause saves it.
     */
    public static int backDirTimer;

    private RadioGroup timerGroup;
    private RadioButton timerButton1, timerButton2, timerButton3;
    private ToggleButton toggleBackDir;
    SharedPreferences preferences;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_back_dir_setting);
        final TextView header = (TextView) this.findViewById(R.id.txt_backdir_timer);
        // toUpperCase without a locale argument upper-cases the header using the device's default
        // locale.
        header.setText(this.getString(R.string.Backdir_timer).toUpperCase());

        final TextView title = (TextView) this.findViewById(R.id.txt_setting_title);
        title.setText(this.getString(R.string.Backdir_name));

        this.timerButton1 = (RadioButton) this.findViewById(R.id.rad_btn1);
        this.timerButton2 = (RadioButton) this.findViewById(R.id.rad_btn2);
        this.timerButton3 = (RadioButton) this.findViewById(R.id.rad_btn3);

        // Each label formats its AppConfig interval into the same Backdir_timer_minutes string, so
        // the labels follow those values.
        this.timerButton1.setText(this.getString(R.string.Backdir_timer_minutes,
                AppConfig.shortIntervalSeconds));
        this.timerButton2.setText(this.getString(R.string.Backdir_timer_minutes,
                AppConfig.mediumIntervalSeconds));
        this.timerButton3.setText(this.getString(R.string.Backdir_timer_minutes,
                AppConfig.longIntervalSeconds));

        final Button btnDone = (Button) this.findViewById(R.id.btn_done);
        btnDone.setOnClickListener(this);

        final LinearLayout btnBack = (LinearLayout) this.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        this.toggleBackDir = (ToggleButton) this.findViewById(R.id.toggle_backdir);
        this.timerGroup = (RadioGroup) this.findViewById(R.id.radio_group);
        this.preferences = this.getSharedPreferences("MyPreferences", MODE_PRIVATE);

        if (this.preferences == null)
        {
            final SharedPreferences.Editor editor = this.preferences.edit();
            editor.putBoolean("backdir_state", AppConfig.backDirEnabled);
            editor.putInt("backdir_timer", backDirTimer);
            editor.commit();
        }
        else
        {
            this.preferences = this.getSharedPreferences("MyPreferences", MODE_PRIVATE);
            // Missing keys give a disabled setting and the short interval. A stored timer that
            // equals none of the three intervals leaves every radio button unchecked.
            AppConfig.backDirEnabled = this.preferences.getBoolean("backdir_state", false);
            backDirTimer = this.preferences.getInt("backdir_timer", AppConfig.shortIntervalSeconds);
            this.toggleBackDir.setChecked(AppConfig.backDirEnabled);

            if (backDirTimer == AppConfig.shortIntervalSeconds) {

                this.timerButton1.setChecked(true);

            } else if (backDirTimer == AppConfig.mediumIntervalSeconds) {

                this.timerButton2.setChecked(true);

            } else if (backDirTimer == AppConfig.longIntervalSeconds) {

                this.timerButton3.setChecked(true);

            }
        }

        // INVISIBLE rather than GONE keeps the group's space in the layout, so the rows around it
        // do not move when the timer choices appear or disappear.
        if (AppConfig.backDirEnabled == false) {
            this.timerGroup.setVisibility(View.INVISIBLE);

        } else {

            this.timerGroup.setVisibility(View.VISIBLE);
        }

        this.toggleBackDir.setOnClickListener(this);

        // Each selection is committed at once under "backdir_timer" and copied to backDirTimer; an
        // id that matches no button still commits the editor, with nothing put into it.
        this.timerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                BackDirSettingActivity.this.preferences =
                    BackDirSettingActivity.this.getSharedPreferences("MyPreferences",
                            MODE_PRIVATE);

                final SharedPreferences.Editor editor =
                    BackDirSettingActivity.this.preferences.edit();

                switch (checkedId) {

                    case R.id.rad_btn1:
                        editor.putInt("backdir_timer", AppConfig.shortIntervalSeconds);
                        backDirTimer = AppConfig.shortIntervalSeconds;
                        break;

                    case R.id.rad_btn2:
                        editor.putInt("backdir_timer", AppConfig.mediumIntervalSeconds);
                        backDirTimer = AppConfig.mediumIntervalSeconds;
                        break;

                    case R.id.rad_btn3:
                        editor.putInt("backdir_timer", AppConfig.longIntervalSeconds);
                        backDirTimer = AppConfig.longIntervalSeconds;
                        break;

                    default:
                        break;
                }

                editor.commit();
            }
        });
    }

    @Override
    public void onClick(final View v) {

        if (v.getId() == R.id.toggle_backdir) {
            // The click has already flipped the toggle, so isChecked holds the new state.
            AppConfig.backDirEnabled = this.toggleBackDir.isChecked();

            if (AppConfig.backDirEnabled) {
                this.timerGroup.setVisibility(View.VISIBLE);
                // The group is made visible before the slide-down starts so the animation can be
                // seen; requestLayout asks for a fresh layout pass first.
                final Animation slide = AnimationUtils.loadAnimation(this, R.anim.slide_down);
                this.timerGroup.requestLayout();
                this.timerGroup.startAnimation(slide);
                BluetoothChatActivity.logEvent("BackDirEnabled", false);
            } else {
                this.timerGroup.setVisibility(View.INVISIBLE);
                final Animation slide = AnimationUtils.loadAnimation(this, R.anim.slide_up);
                this.timerGroup.requestLayout();
                this.timerGroup.startAnimation(slide);
                this.timerGroup.setVisibility(View.INVISIBLE);
                BluetoothChatActivity.logEvent("BackDirDisabled", false);
                // Only disabling sends anything to the device: a back-direction reset through the
                // connection manager taken from BluetoothChatActivity. Enabling sends nothing
                // here.
                final DeviceInfo deviceInfo = BluetoothChatActivity.getConnectionManager();
                FrontController.sendBackDirectionReset(deviceInfo);
            }
        }

        else if (v.getId() == R.id.btn_done) {
            // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing carousel instance,
            // this one included, instead of stacking a new screen on top; this screen does not
            // call finish itself.
            final Intent intent = new Intent(this, CarrouselActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
        }

        else if (v.getId() == R.id.btn_back) {
            // Back reports RESULT_OK and slides the screen out to the right, the same as the
            // system back key below.
            this.setResult(Activity.RESULT_OK);
            this.finish();
            this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves both values whenever the screen is paused, including when it is left by Done or
        // Back. The stored toggle state therefore always follows AppConfig.backDirEnabled.
        this.preferences = this.getSharedPreferences("MyPreferences", MODE_PRIVATE);

        final SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean("backdir_state", AppConfig.backDirEnabled);
        editor.putInt("backdir_timer", backDirTimer);
        editor.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        this.setResult(Activity.RESULT_OK);
        this.finish();
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public final void setSelectedSource(final int id) {
        // Ids 110 and 11 open the connection activity without closing this screen; onPause still
        // saves both values when the new activity covers it.
        if (id == 110 ||
            id == 11) {
            AppUtils.startConnectionActivity(this);
        }
    }
}
