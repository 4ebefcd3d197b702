/*
 * Shows and edits a list of at most three program entries held by DataStore. onCreate binds that
 * list to a ProgramListAdapter. The add button opens ProgramIconActivity, and onActivityResult
 * turns the returned icon into a new or replaced entry with id 2, 3 or 4. removeProgram deletes an
 * entry and renumbers the later ones. onStop gives empty labels a default name and saves the whole
 * list. The static programsModified flag is set when a result inserts or replaces an entry and
 * cleared after the save in onStop.
 */
package com.weldefen.connectline.myprograms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldefen.connectline.AppConfig;
import com.weldefen.connectline.BaseActivity;
import com.weldefen.connectline.R;
import com.weldefen.connectline.activity.BackDirSettingActivity;
import com.weldefen.connectline.activity.BluetoothChatActivity;
import com.weldefen.connectline.b.ProgramEntry;
import com.weldefen.connectline.b.DataStore;
import com.weldefen.connectline.utilities.AppUtils;

import java.util.ArrayList;

public class MyProgramsActivity extends BaseActivity implements OnClickListener {

    private Context hostContext;
    /**
     * Set true in onActivityResult whenever an entry is inserted or replaced, and reset to false
     * once onStop has saved the list.
     */
    public static boolean programsModified = false;

    /**
     * The adapter is built with the list object assigned in onCreate, so later changes reach the
     * screen through notifyDataSetChanged.
     */
    private ArrayList<ProgramEntry> programs = new ArrayList<ProgramEntry>();
    private AlertDialog alertDialog;
    private ProgramListAdapter programAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_myprogram);

        RelativeLayout backDirRelativeLayout = (RelativeLayout) findViewById(R.id.layout_backDir);

        hostContext = this;
        TextView titleTxt = (TextView) findViewById(R.id.txt_setting_title);
        if (titleTxt != null) {
            titleTxt.setText(getString(R.string.Settings_programs));
        }
        ImageView img_addrow = (ImageView) findViewById(R.id.img_addrow);
        if (img_addrow != null) {
            img_addrow.setOnClickListener(this);
        }

        programs = DataStore.getInstance().getPrograms();
        ListView listView = (ListView) findViewById(R.id.list_myprogram);
        programAdapter = new ProgramListAdapter(this, programs);
        listView.setAdapter(programAdapter);

        Button btn_done = (Button) findViewById(R.id.btn_done);
        btn_done.setOnClickListener(this);
        LinearLayout btn_back = (LinearLayout) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        // Three entries is the limit because onActivityResult can only hand out ids 2, 3 and 4, so
        // the add button is hidden once three exist.
        if (programs.size() >= 3)
            img_addrow.setVisibility(View.INVISIBLE);
        else
            img_addrow.setVisibility(View.VISIBLE);

        // The back-direction row and its divider are shown only when AppConfig.nonPhoneVariant is
        // set.
        if(!AppConfig.nonPhoneVariant){
            backDirRelativeLayout.setVisibility(View.INVISIBLE);
            findViewById(R.id.line_above_rl).setVisibility(View.INVISIBLE);
        }else{
            backDirRelativeLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.line_above_rl).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        BluetoothChatActivity.logEvent("ConfigurePrograms", false);

        // This runs in onStart rather than onCreate, so the status text is refreshed when the user
        // returns from BackDirSettingActivity.
        if(AppConfig.backDirEnabled){
            TextView backDirTextView = (TextView) findViewById(R.id.txt_backDir_status);
            backDirTextView.setText(getString(R.string.Backdir_activation_status_shown));
        }else {
            TextView backDirTextView = (TextView) findViewById(R.id.txt_backDir_status);
            backDirTextView.setText(getString(R.string.Backdir_activation_status_hidden));
        }
    }

    @Override
    public final void setSelectedSource(int a) {
        // Only source values 110 and 11 open the connection screen; any other value is ignored.
        if (a == 110 || a == 11) {
            AppUtils.startConnectionActivity(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Before saving, each empty label gets the default name formatted with its id; for
        // example, id 3 gets R.string.ProgramSettings_program_name filled with 3.
        for (ProgramEntry entry : programs) {
            if (entry.label.isEmpty()) {
                entry.label = getString(R.string.ProgramSettings_program_name, entry.programId);
            }
        }
        DataStore.getInstance().savePrograms(programs);
        programsModified = false;
        // Hides the keyboard again, since onActivityResult forces it visible after adding or
        // editing an entry.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onClick(View v) {

        // Done finishes without setting a result, whereas back sets RESULT_OK and plays the
        // reverse slide.
        if (v.getId() == R.id.btn_done) {
            finish();
        } else if (v.getId() == R.id.btn_back) {
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else if (v.getId() == R.id.img_addrow) {
            Intent intent = new Intent(hostContext, ProgramIconActivity.class);
            intent.putExtra("Edit", false);
            intent.putExtra("position", 0);
            // The request code encodes the next slot: 0 programs give 2, 1 gives 3, 2 gives 4.
            // onActivityResult later uses this code to choose a default icon.
            intent.putExtra("requestCode", programs.size() + 2);
            startActivityForResult(intent, programs.size() + 2);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

            BluetoothChatActivity.logEvent("ConfigureProgramAdded", false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            // BackPressed defaults to true, so a cancelled result without that extra returns early
            // and leaves nothing changed.
            boolean backPressed = data.getBooleanExtra("BackPressed", true);
            boolean edit = data.getBooleanExtra("Edit", false);

            ImageView img_addrow = (ImageView) findViewById(R.id.img_addrow);

            // Collects the ids already in use so the add branch can find a free one.
            ArrayList<ProgramEntry> programsData = DataStore.getInstance().getPrograms();
            ArrayList<Integer> programNumber = new ArrayList<Integer>();
            for (ProgramEntry program : programsData) {
                programNumber.add(program.programId);
            }

            // A result code of 1 (Activity.RESULT_FIRST_USER) ends handling without any change.
            if (resultCode == 1) return;
            int selectedIcon = 0;
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    selectedIcon = data.getIntExtra("SelectedIcon", 0);
                }
            } else if (resultCode == RESULT_CANCELED) {
                // A cancel that did not come from back still creates an entry, with a default icon
                // chosen by request code: 2 gives 0, 3 gives 2, 4 gives 4. Any other code keeps 0.
                if (backPressed) return;
                // map the request code to a default icon
                if (requestCode == 2) {
                    selectedIcon = 0;
                } else if (requestCode == 3) {
                    selectedIcon = 2;
                } else if (requestCode == 4) {
                    selectedIcon = 4;
                }
            }
            // In edit mode, the entry whose id equals the request code is replaced at its own
            // index i, and its label is reset to the default name. If no id matches, nothing
            // changes.
            if (edit) {
                int i = 0;
                for (ProgramEntry progData : programsData) {
                    if ((requestCode == 2 && progData.programId == 2)
                            || (requestCode == 3 && progData.programId == 3)
                            || (requestCode == 4 && progData.programId == 4)) {
                        ProgramEntry progEntry = new ProgramEntry(requestCode, selectedIcon, getString(R.string.ProgramSettings_program_name, requestCode));
                        DataStore.getInstance().setProgram(i, progEntry);
                        DataStore.getInstance().saveProgram(progEntry);
                        programsModified = true;
                        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        break;
                    }
                    i++;
                }
            } else {

                // Picks the lowest unused id among 2, 3 and 4; with ids {2, 4} in use it picks 3.
                // If all three are taken, nothing is inserted.
                int freeProgramNumber = -1;
                if (!programNumber.contains(2)) {
                    freeProgramNumber = 2;
                } else if (!programNumber.contains(3)) {
                    freeProgramNumber = 3;
                } else if (!programNumber.contains(4)) {
                    freeProgramNumber = 4;
                }
                if (freeProgramNumber > 0) {
                    ProgramEntry programEntry = new ProgramEntry(freeProgramNumber, selectedIcon, getString(R.string.ProgramSettings_program_name, requestCode));
                    DataStore.getInstance().insertProgram(programEntry);
                    programsModified = true;
                    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }

            // Reloads from storage so the DataStore list reflects the insert or replacement before
            // the adapter redraws.
            DataStore.getInstance().loadPrograms();

            programAdapter.notifyDataSetChanged();

            if (programs.size() >= 3)
                img_addrow.setVisibility(View.INVISIBLE);
            else
                img_addrow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a showing dialog so it does not outlive the activity's window.
        if (alertDialog != null) {
            if (alertDialog.isShowing()) alertDialog.dismiss();
            alertDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        // ensure that parent gets RESULT_OK
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Deletes the entry at the given position by its id, then renumbers every later entry down by
     * one so the ids stay contiguous from 2. For example, removing position 0 from ids 2, 3, 4
     * leaves two entries, which become ids 2 and 3.
     */
    public final void removeProgram(int position) {
        ImageView img_addrow = (ImageView) findViewById(R.id.img_addrow);

        ProgramEntry progEntry = programs.get(position);
        DataStore.getInstance().deleteProgram(progEntry.programId);
        DataStore.getInstance().loadPrograms();
        programs = DataStore.getInstance().getPrograms();

        int numberOfPrograms = programs.size();

        // starting from the removed position go through remaining programs
        // and fill a possible "gap" by shifting programs
        for (int i = position; i < numberOfPrograms; ++i) {
            ProgramEntry program = programs.get(i);
            // Icons below 6 are lowered by 2 along with the id, matching the default icon of 2 per
            // id step used in onActivityResult; for example, icon 4 on id 4 becomes icon 2 on id
            // 3. Other icons keep their value.
            if (program.iconNormal < 6) {
                program.iconNormal -= 2;
                // The entry is stored by id, so it is deleted under its old id and inserted under
                // the new one.
                DataStore.getInstance().deleteProgram(program.programId);
                program.programId -= 1;
                DataStore.getInstance().insertProgram(program);
            } else {
                DataStore.getInstance().deleteProgram(program.programId);
                program.programId -= 1;
                DataStore.getInstance().insertProgram(program);
            }
        }
        // Reloads the list after renumbering so the adapter and the add-button check see the final
        // ids.
        DataStore.getInstance().loadPrograms();
        programs = DataStore.getInstance().getPrograms();
        programAdapter.notifyDataSetChanged();

        if (DataStore.getInstance().getPrograms().size() >= 3)
            img_addrow.setVisibility(View.INVISIBLE);
        else
            img_addrow.setVisibility(View.VISIBLE);
        BluetoothChatActivity.logEvent("ConfigureProgramRemoved", false);
    }

    /**
     * Changes the label in memory only, on the first entry with that id; the new name is persisted
     * when onStop saves the list.
     */
    public final void setProgramName(int progId, String text) {
        for (ProgramEntry program : programs) {
            if (program.programId == progId) {
                program.label = text;
                break;
            }
        }

    }

    /**
     * Opens BackDirSettingActivity; when the user comes back, onStart updates the status text.
     */
    public void launchBackDirSetting(View v){
        Intent intent = new Intent(hostContext, BackDirSettingActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
    }


}
