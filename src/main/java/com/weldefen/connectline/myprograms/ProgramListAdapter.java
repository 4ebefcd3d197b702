/*
 * Builds an editable row for each ProgramEntry in the list: its icon, a name field and a delete
 * button, each wired back to the owning activity, which must be a MyProgramsActivity. Name edits
 * are written into the entry and passed to setProgramName with the program id kept in the field's
 * tag. Tapping the icon starts ProgramIconActivity for a result whose request code is the program
 * id, and delete calls removeProgram and then redraws. The static
 * MyProgramsActivity.programsModified flag is shared across these paths: while it is set, the last
 * row takes focus, and an editor action clears it.
 */
package com.weldefen.connectline.myprograms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldefen.connectline.R;
import com.weldefen.connectline.b.ProgramEntry;

import java.util.List;

public final class ProgramListAdapter extends ArrayAdapter {

    final Activity activity;
    /**
     * Kept as given, so getItem, getCount and every listener built in getView read and write the
     * caller's list itself.
     */
    final List programs;

    @Override
    public final Object getItem(int n) {
        return programs.get(n);
    }

    public ProgramListAdapter(Activity owner, List list) {
        super(owner, R.layout.list_item_myprogram, list);
        activity = owner;
        programs = list;
    }

    public final int getCount() {
        return programs.size();
    }

    public final long getItemId(int i) {
        return i;
    }

    public final View getView(final int position, View convertView, ViewGroup viewgroup) {
        final ProgramViewHolder tag;
        // A fresh row is inflated on every call and convertView is ignored, so each row gets its
        // own listeners and the text watcher is never added twice to one field.
        convertView = activity.getLayoutInflater().inflate(R.layout.list_item_myprogram, null);
        ProgramViewHolder holder = new ProgramViewHolder();
        holder.icon = (ImageView)convertView.findViewById(R.id.img_program);
        holder.nameEdit = (EditText)convertView.findViewById(R.id.edt_program);
        holder.deleteButton = (ImageView)convertView.findViewById(R.id.img_del_program);
        convertView.setTag(holder);
        // Read back right after being set, so tag is the holder just built; the listeners capture
        // it as final.
        tag = (ProgramViewHolder)convertView.getTag();
        // The entry's iconNormal index is mapped through ProgramIconActivity.getIconResource; the
        // pressed look below uses iconNormal + 1.
        tag.icon.setImageResource(com.weldefen.connectline.myprograms.ProgramIconActivity.getIconResource(((ProgramEntry)programs.get(position)).iconNormal));
        tag.icon.setTag(Integer.valueOf(((ProgramEntry)programs.get(position)).programId));
        tag.nameEdit.setText(((ProgramEntry)programs.get(position)).label);
        // afterTextChanged reads the program id back from this tag when it reports a new name.
        tag.nameEdit.setTag(Integer.valueOf(((ProgramEntry)programs.get(position)).programId));
        tag.nameEdit.addTextChangedListener(new TextWatcher() {

            public final void onTextChanged(CharSequence charsequence, int i, int j, int k) {
            }

            public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
            {
            }

            public final void afterTextChanged(Editable editable)
            {
            	// The guard skips the write when the list has shrunk past this row while its watcher
            	// is still attached.
            	if(position < programs.size())
            	{
        			((ProgramEntry)programs.get(position)).label = editable.toString();
        			((MyProgramsActivity)activity).setProgramName(((Integer)tag.nameEdit.getTag()).intValue(), editable.toString());	
            	}
            }

        });
        tag.icon.setOnTouchListener(new View.OnTouchListener() {

            public final boolean onTouch(View view, MotionEvent motionevent) {
                // ACTION_DOWN, and any action not tested here, shows the pressed image (iconNormal
                // + 1). Move, up and cancel restore the normal image, and outside leaves it as is.
                // Every branch returns false, so the click listener below still gets the tap.
                if(motionevent.getAction() == MotionEvent.ACTION_CANCEL)
                    tag.icon.setImageResource(com.weldefen.connectline.myprograms.ProgramIconActivity.getIconResource(((ProgramEntry)programs.get(position)).iconNormal));
                else
                if(motionevent.getAction() == MotionEvent.ACTION_OUTSIDE)
                    return false;
                else
                if(motionevent.getAction() == MotionEvent.ACTION_MOVE || motionevent.getAction() == MotionEvent.ACTION_UP)
                {
                    tag.icon.setImageResource(com.weldefen.connectline.myprograms.ProgramIconActivity.getIconResource(((ProgramEntry)programs.get(position)).iconNormal));
                } else
                {
                    tag.icon.setImageResource(com.weldefen.connectline.myprograms.ProgramIconActivity.getIconResource(((ProgramEntry)programs.get(position)).iconNormal + 1));
                }
                return false;
            }

        });
        tag.icon.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View view) {
                // The extras carry the current icon index under "position" and the program id and
                // label. The same program id is the request code, so the result can be matched
                // back to this program.
                Intent intent = new Intent(activity, com.weldefen.connectline.myprograms.ProgramIconActivity.class);
                intent.putExtra("Edit", true);
                intent.putExtra("position", ((ProgramEntry)programs.get(position)).iconNormal);
                intent.putExtra("requestCode", ((ProgramEntry)programs.get(position)).programId);
                intent.putExtra("requestName", ((ProgramEntry)programs.get(position)).label);
                activity.startActivityForResult(intent, ((ProgramEntry)programs.get(position)).programId);
                // Puts the normal image back in case the touch listener left the pressed one
                // showing.
                tag.icon.setImageResource(com.weldefen.connectline.myprograms.ProgramIconActivity.getIconResource(((ProgramEntry)programs.get(position)).iconNormal));
            }

        });
        tag.nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public final boolean onEditorAction(TextView textview, int i, KeyEvent keyevent) {
                // 0xff is the IME action mask, so any nonzero action such as done or next ends
                // editing. It drops focus and the soft keyboard and clears programsModified, so no
                // row grabs focus on the next redraw. Returning false keeps the default action
                // handling.
                if((0xff & i) > 0)
                {
                    tag.nameEdit.clearFocus();
                    InputMethodManager inputmethodmanager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputmethodmanager.hideSoftInputFromWindow(tag.nameEdit.getWindowToken(), 0);
                    MyProgramsActivity.programsModified = false;
                }
                return false;
            }

        });
        tag.deleteButton.setOnClickListener(new View.OnClickListener() {

            // position was captured when this row was built; notifyDataSetChanged rebuilds every
            // row, so the rows that remain capture their new positions.
            public final void onClick(View view) {
            	((MyProgramsActivity)activity).removeProgram(position);
                notifyDataSetChanged();
            }

        });
        // Only the last row, and only while programsModified is set, takes focus and selects its
        // whole label, so typing replaces the name.
        if(position == programs.size() - 1 && MyProgramsActivity.programsModified)
        {
        	tag.nameEdit.requestFocus();
            Editable text = tag.nameEdit.getText();
            tag.nameEdit.setSelection(0, text.length());
        }
        return convertView;
    }

}
