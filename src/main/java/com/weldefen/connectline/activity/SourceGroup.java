/*
 * Groups an untyped list of entries under a title; fields start null.
 */
package com.weldefen.connectline.activity;

import java.util.ArrayList;

public final class SourceGroup {
	
	ArrayList entries;
	String title;

}
