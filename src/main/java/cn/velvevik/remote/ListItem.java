/*
 * One holder for both kinds of row; FileAdapter uses name, type, detail and checked.
 */
package cn.velvevik.remote;

import android.graphics.drawable.Drawable;

/**
 * A row of a choice list (ChoiceAdapter) or of the file browser (FileAdapter).
 */
class ListItem {
	String text;
	int color;
	Drawable icon;
	boolean checked;
	String name;
	int type;
	String detail;
}
