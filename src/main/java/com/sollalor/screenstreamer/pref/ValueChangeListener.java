/*
 * Declares callbacks for a range change, an item removal and an item selection.
 */
package com.sollalor.screenstreamer.pref;

public interface ValueChangeListener {
	public void onRangeChanged(int min, int max);

	public void onItemRemoved(int index);

	public void onItemSelected(int index);
}
