package com.torrelix.kamquat;

/**
 * One row of the "select source" dialog: its text, shown by the ArrayAdapter through toString(),
 * and the drawable id of its icon.
 */
public class Item {
	public final String text;
	public final int icon;

	public Item(String text, int icon) {
		this.text = text;
		this.icon = icon;
	}

	/**
	 * The row's text alone; the icon never shows in it.
	 */
	@Override
	public String toString() {
		return text;
	}
}
