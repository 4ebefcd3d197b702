/*
 * Carries a label, a value and an enabled flag, all package-private.
 */
package com.weldefen.connectline.activity;

public final class SourceInfo {

	boolean enabled;
	String label;
	String value;
}
