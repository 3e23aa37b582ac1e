package cz.o2.mujsignal.utils.usage;

import android.graphics.drawable.Drawable;

/**
 * Encapsulates an item in the app's usage list.
 */
public class UsageItem {
	public final String itemName;
	public final String itemValue;
	public final Double itemShare;
	public final String itemDescription;
	public Drawable icon;

	/**
	 * Defaults to false and is only set through setPrivileged.
	 */
	protected boolean privileged = false;

	public UsageItem(String name, String value) {
		itemName = name;
		itemValue = value;
		// These constructors leave share or description null, so code that reads them must handle
		// a missing value.
		itemShare = null;
		itemDescription = null;
	}

	public UsageItem(String name, String value, Double share) {
		itemName = name;
		itemValue = value;
		itemShare = share;
		itemDescription = null;
	}
	
	public UsageItem(String name, String value, Double share, String description) {
		itemName = name;
		itemValue = value;
		itemShare = share;
		itemDescription = description;
	}
	
	public UsageItem(String name, String value, Drawable icon) {
		this(name, value);
		this.icon = icon;
	}
	
	public UsageItem(String name, String value, Double share, Drawable icon) {
		this(name, value, share);
		this.icon = icon;
	}

	public UsageItem(String name, String value, Double share, String description, Drawable icon) {
		this(name, value, share, description);
		this.icon = icon;
	}

	/**
	 * Mark the usage item as an item with privileged statistics.
	 *
	 * @param privileged whether the statistics are privileged
     */
	public void setPrivileged(boolean privileged) {
		this.privileged = privileged;
	}

	/**
	 * Returns whether the usage item holds privileged statistics.
	 *
	 * @return true if the statistics are privileged
     */
	public boolean isPrivileged() {
		return privileged;
	}
}
