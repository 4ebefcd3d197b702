/*
 * Has no layout of its own: on creation it calls BluetoothChatActivity.resetTakeControl, then
 * finishes right away, and it ignores any source selection.
 */
package com.weldefen.connectline.activity;

import android.os.Bundle;

import com.weldefen.connectline.BaseActivity;

public class ShutdownActivity extends BaseActivity
{    
	
    @Override
	protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);		
		BluetoothChatActivity.resetTakeControl();
		finish();
	}

	@Override
	public final void setSelectedSource(int id) {		
		
	}	
}
