/*
 * Lets the user pick the app's color scheme and contrast, kept as bits in the shared
 * DataStore.appTheme value: bit 0 selects white over black and bit 1 selects high contrast, giving
 * 0 black, 1 white, 2 black high contrast and 3 white high contrast. The color buttons flip bit 0
 * and recreate the screen, so onCreate runs again with the new value. The contrast toggle flips
 * bit 1 and only swaps drawables in place. Each change sets DataStore.themeChanged to 1, and the
 * value is written to "MyPreferences" under "appTheme" when the screen is left by Done, Back or
 * the back key.
 */
package com.weldefen.connectline.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.weldefen.connectline.R;
import com.weldefen.connectline.BaseActivity;
import com.weldefen.connectline.b.DataStore;
import com.weldefen.connectline.utilities.AppUtils;

public class AppThemeActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        DataStore.getInstance();
        // Called before super.onCreate and setContentView, so whatever it sets up is already in
        // place when the layout below is inflated; the recreate calls in onClick rely on this path
        // running again.
        DataStore.applyTheme(this);

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_apptheme);

        final ImageView backgroundBlack = (ImageView) this.findViewById(R.id.img_btnblack);
        final ImageView backgroundWhite = (ImageView) this.findViewById(R.id.img_btnwhite);

        // The two color buttons take the drawables that match the current value; a value outside 0
        // to 3 matches no case and leaves the layout's own backgrounds.
        switch (DataStore.appTheme) {
            case 0:// black
                backgroundBlack.setBackgroundResource(R.drawable.black_button_password);
                backgroundWhite.setBackgroundResource(R.drawable.black_button_password_focused);
                break;
            case 1: // white

                backgroundBlack.setBackgroundResource(R.drawable.white_button_colorblack);
                backgroundWhite.setBackgroundResource(R.drawable.white_button_colorwhite);
                break;
            case 2: // black hc

                backgroundBlack.setBackgroundResource(R.drawable.black_hc_button_colorblack);
                backgroundWhite.setBackgroundResource(R.drawable.black_hc_button_colorwhite);
                break;
            case 3: // white hc

                backgroundBlack.setBackgroundResource(R.drawable.white_hc_button_colorblack);
                backgroundWhite.setBackgroundResource(R.drawable.white_hc_button_colorwhite);
                break;
        }

        final TextView title = (TextView) this.findViewById(R.id.txt_setting_title);
        title.setText(this.getString(R.string.Settings_theme));

        final Button btnDone = (Button) this.findViewById(R.id.btn_done);
        btnDone.setOnClickListener(this);

        final LinearLayout btnBack = (LinearLayout) this.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        backgroundBlack.setOnClickListener(this);
        backgroundWhite.setOnClickListener(this);

        final ToggleButton switchAppTheme =
                (ToggleButton) this.findViewById(R.id.switch_appthemeSett);

        // The toggle mirrors bit 1, so appTheme 2 or 3 starts it checked and 0 or 1 unchecked. It
        // is set before the listener is attached, so this initial state does not trigger the
        // handler.
        if ((DataStore.appTheme & 0x2) == 0) {
            switchAppTheme.setChecked(false);
        } else {
            switchAppTheme.setChecked(true);
        }

        switchAppTheme.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public final void onCheckedChanged(final CompoundButton btn, final boolean checked) {
                // Changes are acted on only while the toggle is visible on screen; a change made
                // while it is not shown leaves appTheme and the drawables untouched.
                if (btn.isShown()) {
                    final ImageView backgroundBlack1 = (ImageView) AppThemeActivity.this.
                        findViewById(R.id.img_btnblack);
                    final ImageView backgroundWhite1 = (ImageView) AppThemeActivity.this.
                        findViewById(R.id.img_btnwhite);

                    final ImageView separator = (ImageView) AppThemeActivity.this.
                        findViewById(R.id.lineseparator);
                    final ImageView bottomBar = (ImageView) AppThemeActivity.this.
                        findViewById(R.id.line_bottombar);

                    if (checked) {

                        // Setting bit 1 keeps the color bit, so white (1) becomes 3 and black (0)
                        // becomes 2. Only these four views are changed in place; the screen is not
                        // recreated.
                        DataStore.appTheme |= 0x2;
                        BluetoothChatActivity.logEvent("ChangeContrastToHigh", false);
                        // white color
                        if ((DataStore.appTheme & 1) == 1) {
                            backgroundBlack1.setBackgroundResource(R.drawable.white_hc_button_colorblack);
                            backgroundWhite1.setBackgroundResource(R.drawable.white_hc_button_colorwhite);
                            separator.setBackgroundResource(R.drawable.white_settings_fat_line);
                            bottomBar.setBackgroundResource(R.drawable.white_settings_fat_line);
                        } else { // black color
                            backgroundBlack1.setBackgroundResource(R.drawable.black_hc_button_colorblack);
                            backgroundWhite1.setBackgroundResource(R.drawable.black_hc_button_colorwhite);
                            separator.setBackgroundResource(R.drawable.black_settings_fat_line);
                            bottomBar.setBackgroundResource(R.drawable.black_settings_fat_line);
                        }
                    } else {
                        BluetoothChatActivity.logEvent("ChangeContrastToNormal", false);
                        // Clearing bit 1 turns 3 back into 1 and 2 into 0, and the matching
                        // normal-contrast drawables follow.
                        DataStore.appTheme &= ~0x2;
                        // white color
                        if ((DataStore.appTheme & 1) == 1) {
                            backgroundBlack1.setBackgroundResource(R.drawable.white_button_colorblack);
                            backgroundWhite1.setBackgroundResource(R.drawable.white_button_colorwhite);
                            separator.setBackgroundResource(R.drawable.white_settings_thin_line);
                            bottomBar.setBackgroundResource(R.drawable.white_settings_thin_line);
                        } else { // black color
                            backgroundBlack1.setBackgroundResource(R.drawable.black_button_password);
                            backgroundWhite1.setBackgroundResource(R.drawable.black_button_password_focused);
                            separator.setBackgroundResource(R.drawable.black_settings_thin_line);
                            bottomBar.setBackgroundResource(R.drawable.black_settings_thin_line);
                        }
                    }
                    // Set on every contrast change in either direction; nothing in this class
                    // clears it.
                    DataStore.themeChanged = 1;
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.img_btnblack:
                // Acts only when white is currently set, so tapping the color that is already
                // selected does nothing. Clearing bit 0 keeps the contrast bit: 3 becomes 2 and 1
                // becomes 0.
                if ((DataStore.appTheme & 1) == 1) {
                    DataStore.appTheme &= ~1;
                    // recreate rebuilds the screen through onCreate with the new value; the lines
                    // after it still run in this call, so the flag is set and the event is logged.
                    this.recreate();
                    DataStore.themeChanged = 1;
                    BluetoothChatActivity.logEvent("ChangeColorToPrimary", false);
                }
                break;
            case R.id.img_btnwhite:
                if ((DataStore.appTheme & 1) == 0) {

                    // Setting bit 0 turns black 0 into 1 and black high contrast 2 into 3.
                    DataStore.appTheme |= 1;
                    this.recreate();
                    DataStore.themeChanged = 1;
                    BluetoothChatActivity.logEvent("ChangeColorToSecondary", false);
                }
                break;
            case R.id.btn_done:
                // Every exit path saves first, so a theme changed on this screen is stored even
                // when Done reports RESULT_CANCELED.
                this.savePreferences();
                this.setResult(Activity.RESULT_CANCELED);
                this.finish();
                break;
            case R.id.btn_back:
                this.savePreferences();
                this.setResult(Activity.RESULT_OK);
                this.finish();
                this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        this.savePreferences();
        this.setResult(Activity.RESULT_OK);
        this.finish();
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * commit writes synchronously, so the value is stored before finish runs on any exit path.
     */
    private void savePreferences() {
        final SharedPreferences.Editor editor = this.getSharedPreferences("MyPreferences", MODE_PRIVATE).edit();
        editor.putInt("appTheme", DataStore.appTheme);
        editor.commit();
    }

    @Override
    public final void setSelectedSource(final int id) {
        // Ids 110 and 11 open the connection activity while this screen stays open; other ids are
        // ignored.
        if (id == 110 ||
            id == 11) {
            AppUtils.startConnectionActivity(this);
        }
    }
}
