/*
 * Holds one program row's icon, name field and delete button.
 */
package com.weldefen.connectline.myprograms;

import android.widget.EditText;
import android.widget.ImageView;

final class ProgramViewHolder
{
    protected EditText nameEdit;
    protected ImageView deleteButton;
    protected ImageView icon;
}
