/*
 * Lets the user pick a program icon from a grid and hands the choice back to the launching
 * activity as an activity result. Four drawable tables hold the same 38 icons as normal/focused
 * pairs, one table per value of DataStore.appTheme. onCreate picks the table for the current theme
 * and lists each normal entry from the "none" pair onward in an IconAdapter. A grid tap turns the
 * grid position back into table indices and returns them. The back button, system back and the
 * "none" tile all end with RESULT_CANCELED and differ only in the BackPressed extra, while
 * getIconResource turns a stored table index into a drawable for the current theme.
 */
package com.weldefen.connectline.myprograms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldefen.connectline.BaseActivity;
import com.weldefen.connectline.R;
import com.weldefen.connectline.b.DataStore;
import com.weldefen.connectline.utilities.AppUtils;

import java.util.ArrayList;

public class ProgramIconActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Drawable table for theme 0, laid out in pairs: each even index is a normal icon and the odd
     * index after it is its focused form. Indices 0-5 are the p2/p3/p4 pairs, which the grid
     * skips, and index 6 starts the selectable part. The "none" pair puts the same drawable in
     * both slots, so it shows no focus change. All four tables must keep this order and length (76
     * entries), because indices are computed arithmetically and shared across themes.
     */
    static final int[] blackIcons= new int[]{
            R.drawable.black_icon_program_p2,
            R.drawable.black_icon_program_p2_focused,
            R.drawable.black_icon_program_p3,
            R.drawable.black_icon_program_p3_focused,
            R.drawable.black_icon_program_p4,
            R.drawable.black_icon_program_p4_focused,
            R.drawable.black_icon_program_none,
            R.drawable.black_icon_program_none,
            R.drawable.black_icon_program_group,
            R.drawable.black_icon_program_group_focused,
            R.drawable.black_icon_program_walk,
            R.drawable.black_icon_program_walk_focused,
            R.drawable.black_icon_program_soccer,
            R.drawable.black_icon_program_soccer_focused,
            R.drawable.black_icon_program_book,
            R.drawable.black_icon_program_book_focused,
            R.drawable.black_icon_program_talk,
            R.drawable.black_icon_program_talk_focused,
            R.drawable.black_icon_program_tie,
            R.drawable.black_icon_program_tie_focused,
            R.drawable.black_icon_program_bike,
            R.drawable.black_icon_program_bike_focused,
            R.drawable.black_icon_program_basketball,
            R.drawable.black_icon_program_basketball_focused,
            R.drawable.black_icon_program_theater,
            R.drawable.black_icon_program_theater_focused,
            R.drawable.black_icon_program_phone,
            R.drawable.black_icon_program_phone_focused,
            R.drawable.black_icon_program_tools,
            R.drawable.black_icon_program_tools_focused,
            R.drawable.black_icon_program_car,
            R.drawable.black_icon_program_car_focused,
            R.drawable.black_icon_program_football,
            R.drawable.black_icon_program_football_focused,
            R.drawable.black_icon_program_music,
            R.drawable.black_icon_program_music_focused,
            R.drawable.black_icon_program_cup,
            R.drawable.black_icon_program_cup_focused,
            R.drawable.black_icon_program_chemistry,
            R.drawable.black_icon_program_chemistry_focused,
            R.drawable.black_icon_program_bus,
            R.drawable.black_icon_program_bus_focused,
            R.drawable.black_icon_program_tennis,
            R.drawable.black_icon_program_tennis_focused,
            R.drawable.black_icon_program_museum,
            R.drawable.black_icon_program_museum_focused,
            R.drawable.black_icon_program_beer,
            R.drawable.black_icon_program_beer_focused,
            R.drawable.black_icon_program_handbag,
            R.drawable.black_icon_program_handbag_focused,
            R.drawable.black_icon_program_train,
            R.drawable.black_icon_program_train_focused,
            R.drawable.black_icon_program_bowling,
            R.drawable.black_icon_program_bowling_focused,
            R.drawable.black_icon_program_speaker,
            R.drawable.black_icon_program_speaker_focused,
            R.drawable.black_icon_program_food,
            R.drawable.black_icon_program_food_focused,
            R.drawable.black_icon_program_school,
            R.drawable.black_icon_program_school_focused,
            R.drawable.black_icon_program_plane,
            R.drawable.black_icon_program_plane_focused,
            R.drawable.black_icon_program_billiard,
            R.drawable.black_icon_program_billiard_focused,
            R.drawable.black_icon_program_game,
            R.drawable.black_icon_program_game_focused,
            R.drawable.black_icon_program_cart,
            R.drawable.black_icon_program_cart_focused,
            R.drawable.black_icon_program_abc,
            R.drawable.black_icon_program_abc_focused,
            R.drawable.black_icon_program_ship,
            R.drawable.black_icon_program_ship_focused,
            R.drawable.black_icon_program_golf,
            R.drawable.black_icon_program_golf_focused,
            R.drawable.black_icon_program_film,
            R.drawable.black_icon_program_film_focused
    };


    /**
     * Theme 1 table with the same index layout as blackIcons, so an index saved under one theme
     * points to the same icon under another.
     */
    static final int[] whiteIcons = new int[]{
            R.drawable.white_icon_program_p2,
            R.drawable.white_icon_program_p2_focused,
            R.drawable.white_icon_program_p3,
            R.drawable.white_icon_program_p3_focused,
            R.drawable.white_icon_program_p4,
            R.drawable.white_icon_program_p4_focused,
            R.drawable.white_icon_program_none,
            R.drawable.white_icon_program_none,
            R.drawable.white_icon_program_group,
            R.drawable.white_icon_program_group_focused,
            R.drawable.white_icon_program_walk,
            R.drawable.white_icon_program_walk_focused,
            R.drawable.white_icon_program_soccer,
            R.drawable.white_icon_program_soccer_focused,
            R.drawable.white_icon_program_book,
            R.drawable.white_icon_program_book_focused,
            R.drawable.white_icon_program_talk,
            R.drawable.white_icon_program_talk_focused,
            R.drawable.white_icon_program_tie,
            R.drawable.white_icon_program_tie_focused,
            R.drawable.white_icon_program_bike,
            R.drawable.white_icon_program_bike_focused,
            R.drawable.white_icon_program_basketball,
            R.drawable.white_icon_program_basketball_focused,
            R.drawable.white_icon_program_theater,
            R.drawable.white_icon_program_theater_focused,
            R.drawable.white_icon_program_phone,
            R.drawable.white_icon_program_phone_focused,
            R.drawable.white_icon_program_tools,
            R.drawable.white_icon_program_tools_focused,
            R.drawable.white_icon_program_car,
            R.drawable.white_icon_program_car_focused,
            R.drawable.white_icon_program_football,
            R.drawable.white_icon_program_football_focused,
            R.drawable.white_icon_program_music,
            R.drawable.white_icon_program_music_focused,
            R.drawable.white_icon_program_cup,
            R.drawable.white_icon_program_cup_focused,
            R.drawable.white_icon_program_chemistry,
            R.drawable.white_icon_program_chemistry_focused,
            R.drawable.white_icon_program_bus,
            R.drawable.white_icon_program_bus_focused,
            R.drawable.white_icon_program_tennis,
            R.drawable.white_icon_program_tennis_focused,
            R.drawable.white_icon_program_museum,
            R.drawable.white_icon_program_museum_focused,
            R.drawable.white_icon_program_beer,
            R.drawable.white_icon_program_beer_focused,
            R.drawable.white_icon_program_handbag,
            R.drawable.white_icon_program_handbag_focused,
            R.drawable.white_icon_program_train,
            R.drawable.white_icon_program_train_focused,
            R.drawable.white_icon_program_bowling,
            R.drawable.white_icon_program_bowling_focused,
            R.drawable.white_icon_program_speaker,
            R.drawable.white_icon_program_speaker_focused,
            R.drawable.white_icon_program_food,
            R.drawable.white_icon_program_food_focused,
            R.drawable.white_icon_program_school,
            R.drawable.white_icon_program_school_focused,
            R.drawable.white_icon_program_plane,
            R.drawable.white_icon_program_plane_focused,
            R.drawable.white_icon_program_billiard,
            R.drawable.white_icon_program_billiard_focused,
            R.drawable.white_icon_program_game,
            R.drawable.white_icon_program_game_focused,
            R.drawable.white_icon_program_cart,
            R.drawable.white_icon_program_cart_focused,
            R.drawable.white_icon_program_abc,
            R.drawable.white_icon_program_abc_focused,
            R.drawable.white_icon_program_ship,
            R.drawable.white_icon_program_ship_focused,
            R.drawable.white_icon_program_golf,
            R.drawable.white_icon_program_golf_focused,
            R.drawable.white_icon_program_film,
            R.drawable.white_icon_program_film_focused
    };

    /**
     * Theme 2 table with the same index layout as blackIcons; any entry added or moved here must
     * be matched in the other three tables.
     */
    static final int[] blackHcIcons= new int[]{
            R.drawable.black_hc_icon_program_p2,
            R.drawable.black_hc_icon_program_p2_focused,
            R.drawable.black_hc_icon_program_p3,
            R.drawable.black_hc_icon_program_p3_focused,
            R.drawable.black_hc_icon_program_p4,
            R.drawable.black_hc_icon_program_p4_focused,
            R.drawable.black_hc_icon_program_none,
            R.drawable.black_hc_icon_program_none,
            R.drawable.black_hc_icon_program_group,
            R.drawable.black_hc_icon_program_group_focused,
            R.drawable.black_hc_icon_program_walk,
            R.drawable.black_hc_icon_program_walk_focused,
            R.drawable.black_hc_icon_program_soccer,
            R.drawable.black_hc_icon_program_soccer_focused,
            R.drawable.black_hc_icon_program_book,
            R.drawable.black_hc_icon_program_book_focused,
            R.drawable.black_hc_icon_program_talk,
            R.drawable.black_hc_icon_program_talk_focused,
            R.drawable.black_hc_icon_program_tie,
            R.drawable.black_hc_icon_program_tie_focused,
            R.drawable.black_hc_icon_program_bike,
            R.drawable.black_hc_icon_program_bike_focused,
            R.drawable.black_hc_icon_program_basketball,
            R.drawable.black_hc_icon_program_basketball_focused,
            R.drawable.black_hc_icon_program_theater,
            R.drawable.black_hc_icon_program_theater_focused,
            R.drawable.black_hc_icon_program_phone,
            R.drawable.black_hc_icon_program_phone_focused,
            R.drawable.black_hc_icon_program_tools,
            R.drawable.black_hc_icon_program_tools_focused,
            R.drawable.black_hc_icon_program_car,
            R.drawable.black_hc_icon_program_car_focused,
            R.drawable.black_hc_icon_program_football,
            R.drawable.black_hc_icon_program_football_focused,
            R.drawable.black_hc_icon_program_music,
            R.drawable.black_hc_icon_program_music_focused,
            R.drawable.black_hc_icon_program_cup,
            R.drawable.black_hc_icon_program_cup_focused,
            R.drawable.black_hc_icon_program_chemistry,
            R.drawable.black_hc_icon_program_chemistry_focused,
            R.drawable.black_hc_icon_program_bus,
            R.drawable.black_hc_icon_program_bus_focused,
            R.drawable.black_hc_icon_program_tennis,
            R.drawable.black_hc_icon_program_tennis_focused,
            R.drawable.black_hc_icon_program_museum,
            R.drawable.black_hc_icon_program_museum_focused,
            R.drawable.black_hc_icon_program_beer,
            R.drawable.black_hc_icon_program_beer_focused,
            R.drawable.black_hc_icon_program_handbag,
            R.drawable.black_hc_icon_program_handbag_focused,
            R.drawable.black_hc_icon_program_train,
            R.drawable.black_hc_icon_program_train_focused,
            R.drawable.black_hc_icon_program_bowling,
            R.drawable.black_hc_icon_program_bowling_focused,
            R.drawable.black_hc_icon_program_speaker,
            R.drawable.black_hc_icon_program_speaker_focused,
            R.drawable.black_hc_icon_program_food,
            R.drawable.black_hc_icon_program_food_focused,
            R.drawable.black_hc_icon_program_school,
            R.drawable.black_hc_icon_program_school_focused,
            R.drawable.black_hc_icon_program_plane,
            R.drawable.black_hc_icon_program_plane_focused,
            R.drawable.black_hc_icon_program_billiard,
            R.drawable.black_hc_icon_program_billiard_focused,
            R.drawable.black_hc_icon_program_game,
            R.drawable.black_hc_icon_program_game_focused,
            R.drawable.black_hc_icon_program_cart,
            R.drawable.black_hc_icon_program_cart_focused,
            R.drawable.black_hc_icon_program_abc,
            R.drawable.black_hc_icon_program_abc_focused,
            R.drawable.black_hc_icon_program_ship,
            R.drawable.black_hc_icon_program_ship_focused,
            R.drawable.black_hc_icon_program_golf,
            R.drawable.black_hc_icon_program_golf_focused,
            R.drawable.black_hc_icon_program_film,
            R.drawable.black_hc_icon_program_film_focused
    };


    /**
     * Theme 3 table with the same index layout as blackIcons, read both by onCreate and by
     * getIconResource.
     */
    static final int[] whiteHcIcons = new int[]{
            R.drawable.white_hc_icon_program_p2,
            R.drawable.white_hc_icon_program_p2_focused,
            R.drawable.white_hc_icon_program_p3,
            R.drawable.white_hc_icon_program_p3_focused,
            R.drawable.white_hc_icon_program_p4,
            R.drawable.white_hc_icon_program_p4_focused,
            R.drawable.white_hc_icon_program_none,
            R.drawable.white_hc_icon_program_none,
            R.drawable.white_hc_icon_program_group,
            R.drawable.white_hc_icon_program_group_focused,
            R.drawable.white_hc_icon_program_walk,
            R.drawable.white_hc_icon_program_walk_focused,
            R.drawable.white_hc_icon_program_soccer,
            R.drawable.white_hc_icon_program_soccer_focused,
            R.drawable.white_hc_icon_program_book,
            R.drawable.white_hc_icon_program_book_focused,
            R.drawable.white_hc_icon_program_talk,
            R.drawable.white_hc_icon_program_talk_focused,
            R.drawable.white_hc_icon_program_tie,
            R.drawable.white_hc_icon_program_tie_focused,
            R.drawable.white_hc_icon_program_bike,
            R.drawable.white_hc_icon_program_bike_focused,
            R.drawable.white_hc_icon_program_basketball,
            R.drawable.white_hc_icon_program_basketball_focused,
            R.drawable.white_hc_icon_program_theater,
            R.drawable.white_hc_icon_program_theater_focused,
            R.drawable.white_hc_icon_program_phone,
            R.drawable.white_hc_icon_program_phone_focused,
            R.drawable.white_hc_icon_program_tools,
            R.drawable.white_hc_icon_program_tools_focused,
            R.drawable.white_hc_icon_program_car,
            R.drawable.white_hc_icon_program_car_focused,
            R.drawable.white_hc_icon_program_football,
            R.drawable.white_hc_icon_program_football_focused,
            R.drawable.white_hc_icon_program_music,
            R.drawable.white_hc_icon_program_music_focused,
            R.drawable.white_hc_icon_program_cup,
            R.drawable.white_hc_icon_program_cup_focused,
            R.drawable.white_hc_icon_program_chemistry,
            R.drawable.white_hc_icon_program_chemistry_focused,
            R.drawable.white_hc_icon_program_bus,
            R.drawable.white_hc_icon_program_bus_focused,
            R.drawable.white_hc_icon_program_tennis,
            R.drawable.white_hc_icon_program_tennis_focused,
            R.drawable.white_hc_icon_program_museum,
            R.drawable.white_hc_icon_program_museum_focused,
            R.drawable.white_hc_icon_program_beer,
            R.drawable.white_hc_icon_program_beer_focused,
            R.drawable.white_hc_icon_program_handbag,
            R.drawable.white_hc_icon_program_handbag_focused,
            R.drawable.white_hc_icon_program_train,
            R.drawable.white_hc_icon_program_train_focused,
            R.drawable.white_hc_icon_program_bowling,
            R.drawable.white_hc_icon_program_bowling_focused,
            R.drawable.white_hc_icon_program_speaker,
            R.drawable.white_hc_icon_program_speaker_focused,
            R.drawable.white_hc_icon_program_food,
            R.drawable.white_hc_icon_program_food_focused,
            R.drawable.white_hc_icon_program_school,
            R.drawable.white_hc_icon_program_school_focused,
            R.drawable.white_hc_icon_program_plane,
            R.drawable.white_hc_icon_program_plane_focused,
            R.drawable.white_hc_icon_program_billiard,
            R.drawable.white_hc_icon_program_billiard_focused,
            R.drawable.white_hc_icon_program_game,
            R.drawable.white_hc_icon_program_game_focused,
            R.drawable.white_hc_icon_program_cart,
            R.drawable.white_hc_icon_program_cart_focused,
            R.drawable.white_hc_icon_program_abc,
            R.drawable.white_hc_icon_program_abc_focused,
            R.drawable.white_hc_icon_program_ship,
            R.drawable.white_hc_icon_program_ship_focused,
            R.drawable.white_hc_icon_program_golf,
            R.drawable.white_hc_icon_program_golf_focused,
            R.drawable.white_hc_icon_program_film,
            R.drawable.white_hc_icon_program_film_focused
    };
    /**
     * Taken from the "Edit" extra and copied into every result intent; on the back paths it also
     * becomes the BackPressed value.
     */
    boolean editMode;
    /**
     * Grid position to preselect in edit mode; the onItemClick parameter of the same name shadows
     * this field inside the listener.
     */
    private int position = 0;
    /**
     * Theme table chosen in onCreate; it is null before that and stays null when appTheme is not
     * 0-3.
     */
    private int[] icons;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_myprogram_icon);

        // Must run before the icon list is built, since the loop below reads icons; the same
        // theme-to-table mapping is repeated in getIconResource and both must stay in step.
        switch (DataStore.appTheme){
            case 0:
                icons =blackIcons;
                break;
            case 1:
                icons =whiteIcons;
                break;
            case 2:
                icons =blackHcIcons;
                break;
            case 3:
                icons =whiteHcIcons;
                break;
            default:
                break;
        }
        // A single tap commits the selection, so the Done button is hidden; INVISIBLE keeps its
        // layout space, unlike GONE.
        Button btnDone = (Button) findViewById(R.id.btn_done);
        if (btnDone != null) {
            btnDone.setVisibility(View.INVISIBLE);
        }
        LinearLayout backBtn = (LinearLayout) findViewById(R.id.btn_back);
        if (backBtn != null) {
            backBtn.setOnClickListener(this);
        }
        // getExtras() is dereferenced directly, so the launching intent must carry extras;
        // requestCode falls back to 0 when only requestName is supplied.
        int requestCode = this.getIntent().getExtras().getInt("requestCode");
        String requestName = this.getIntent().getExtras().getString("requestName");
        TextView myProgramSettingTitle = (TextView) findViewById(R.id.txt_setting_title);
        if (myProgramSettingTitle != null) {
            // With a name, the title uses the accessibility-label format with that name; without
            // one, the format string receives the numeric requestCode instead.
            if (requestName != null) {
                myProgramSettingTitle.setText(
                        getString(R.string.ProgramSettings_accessibilityLabel_icon,requestName));
            }else {
                myProgramSettingTitle.setText(
                        getString(R.string.ProgramSettings_icon_name, requestCode));
            }
        }

        // Unfocused icons only, starting at the "none" entry
        final ArrayList<Integer> iconList = new ArrayList<>();
        // Reads every second index from 6, giving 35 entries (indices 6 to 74), so grid position p
        // maps to table index 2p+6: position 0 gives index 6, the none icon, and position 3 gives
        // index 12.
        for (int i = 6; i < icons.length; i = i + 2) {
            iconList.add(icons[i]);
        }
        final GridView gridView = (GridView) findViewById(R.id.grid_program_icon);
        editMode = getIntent().getBooleanExtra("Edit", false);
        IconAdapter iconAdapter = new IconAdapter(this, iconList);
        gridView.setAdapter(iconAdapter);
        // The position extra goes straight to the adapter, which was built on iconList, so it
        // counts grid cells rather than table indices.
        if (editMode) {
            position = getIntent().getIntExtra("position", 0);
            iconAdapter.setSelectedPosition(position);
            // notifyDataSetChanged together with invalidateViews makes grid cells that already
            // exist redraw with the preselected position.
            iconAdapter.notifyDataSetChanged();
            gridView.invalidateViews();
        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("Edit", editMode);
                // Position 0 is the none tile. It cancels instead of returning an icon and sends
                // BackPressed false, while the back paths send editMode, so in edit mode the
                // caller can tell the two apart.
                if (position == 0) {
                    returnIntent.putExtra("BackPressed", false);
                    setResult(RESULT_CANCELED, returnIntent);
                } else {
                    // The cast requires the adapter to supply ImageView cells; the tapped cell
                    // briefly shows its focused drawable (2p+7) before finish() closes the screen.
                    final ImageView imageButtonIcon = (ImageView) v;
                    imageButtonIcon.setImageResource(icons[(position*2)+7]);

                    // The extras carry table indices, not drawable IDs, so they stay valid across
                    // themes and can be resolved later with getIconResource. Example: tapping
                    // position 3 returns SelectedIcon 12 and SelectedFocusedIcon 13, the soccer
                    // pair.
                    Integer selectedIcon = (position*2)+6;
                    Integer selectedIconFocused = (position*2)+7;
                    returnIntent.putExtra("SelectedIcon", selectedIcon);
                    returnIntent.putExtra("SelectedFocusedIcon", selectedIconFocused);
                    setResult(RESULT_OK, returnIntent);
                }
                // Both branches end here, so the result set just above is the one the caller
                // receives.
                finish();
            }
        });
    }

    @Override
    final public void setSelectedSource(int selectedSource) {
        if (selectedSource == 110 || selectedSource == 11) {
            AppUtils.startConnectionActivity(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back control registers this listener, but the id check keeps a later-registered
        // view from closing the screen by accident.
        if (v.getId() == R.id.btn_back) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("Edit", editMode);
            // BackPressed mirrors editMode, so it is true only when leaving an edit; outside edit
            // mode, back and the none tile return identical extras.
            returnIntent.putExtra("BackPressed", editMode);
            setResult(RESULT_CANCELED, returnIntent);
            finish();
            // Called after finish() so the closing screen plays the slide-right transition; system
            // back in onBackPressed keeps the default animation.
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("Edit", editMode);
        returnIntent.putExtra("BackPressed", editMode);
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    /**
     * Resolves a table index, such as a returned SelectedIcon or SelectedFocusedIcon, to a
     * drawable for the current theme. Valid indices run from 0 to 75, including the p2/p3/p4 pairs
     * the grid never offers. An index outside that range throws ArrayIndexOutOfBoundsException,
     * and an appTheme outside 0-3 returns 0.
     */
    public static int getIconResource(int position) {
        int iconId = 0;
        switch (DataStore.appTheme) {
            case 0:
                iconId = ProgramIconActivity.blackIcons[position];
                break;
            case 1:
                iconId = ProgramIconActivity.whiteIcons[position];
                break;
            case 2:
                iconId = ProgramIconActivity.blackHcIcons[position];
                break;
            case 3:
                iconId = ProgramIconActivity.whiteHcIcons[position];
                break;
            default:
                break;
        }
        return iconId;
    }
}
