/*
 * Shows one editable row per AudioSource, with the source's edit icon and its label in an
 * EditText. The hints array, indexed by each source's sourceId, supplies the hint and the
 * accessibility descriptions. Edits are written back into the AudioSource in the list. They are
 * also passed to StreamingSourcesActivity.renameSource, with the sourceId kept in the EditText's
 * tag. Counting and item lookup read the adapter's own items list, the same list handed to the
 * superclass.
 */
package com.weldefen.connectline.activity;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.weldefen.connectline.R;
import com.weldefen.connectline.b.AudioSource;

import java.util.ArrayList;

public final class StreamingSourcesAdapter extends ArrayAdapter {


    private LayoutInflater inflater = null;
    Context context;
    ArrayList items;
    private String[] hints;

    @Override
    public Object getItem(int item) {
        // Reads from this class's own list, not the superclass storage.
        return items.get(item);
    }

    /**
     * hints must have an entry for every sourceId that appears in items.
     */
    public StreamingSourcesAdapter(Context context, ArrayList items, String[] hints) {
        super(context, R.layout.list_item_streamingsources, items);
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.hints = hints;
    }

    public int getCount() {
        return items.size();
    }

    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes if the list is reordered.
        return position;
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {

        final StreamingSourceViewHolder tag = new StreamingSourceViewHolder();
        // A new row is inflated on every call, so each EditText gets exactly one watcher.
        convertView = inflater.inflate(R.layout.list_item_streamingsources, parent, false);
        tag.icon = (ImageView) convertView.findViewById(R.id.img_source_item);
        tag.text = (EditText) convertView.findViewById(R.id.edittxt_source_item);
        convertView.setTag(tag);

        final int sourceId = ((AudioSource) (items.get(position))).sourceId;
        tag.icon.setImageResource(
               ((AudioSource) (items.get(position))).editIcon);
        tag.icon.setContentDescription(hints[sourceId]);
        tag.text.setHint(hints[sourceId]);
        tag.text.setContentDescription(hints[sourceId]);
       
        // label must not be null. An empty label leaves the field empty, so the hint set above
        // shows.
        if (((AudioSource) (items.get(position))).label.isEmpty()) {
            tag.text.setHint(hints[sourceId]);
            tag.text.setContentDescription(hints[sourceId]);
        } else {
            tag.text.setText(((AudioSource) (items.get(position))).label);
            tag.text.setContentDescription(hints[sourceId]);
        }
        // Boxed Integer, read back by the watcher's cast.
        tag.text.setTag(((AudioSource) (items.get(position))).sourceId);
     // new text watcher
        tag.text.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // The watcher is added after the text is set, so filling the field does not trigger a
            // rename. After that, every edit, down to a single character, updates the list item
            // and renames the source.
            @Override
            public void afterTextChanged(Editable s) {
                ((AudioSource) items.get(position)).label = s.toString();
                
                StreamingSourcesActivity.renameSource(
                        (Integer)tag.text.getTag(), s.toString());

            }
        });
        
        
        return convertView;
    }

}
