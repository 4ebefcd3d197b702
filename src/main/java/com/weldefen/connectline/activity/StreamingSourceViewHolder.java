/*
 * Holds one streaming-source row's icon and editable name field.
 */
package com.weldefen.connectline.activity;

import android.widget.EditText;
import android.widget.ImageView;

public final class StreamingSourceViewHolder {
    
    public ImageView icon;
    public EditText text;
    
}
