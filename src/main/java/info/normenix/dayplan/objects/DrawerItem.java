/*
 * Holds one navigation drawer entry: a normal icon resource id, a selected icon resource id, a
 * title, an integer tag naming its screen, and a selection flag that callers toggle.
 */
package info.normenix.dayplan.objects;

public class DrawerItem {
	/**
	 * Tag values are plain ints passed as the tag argument to identify which screen an entry
	 * opens.
	 */
	public static final int DRAWER_ITEM_TAG_list_all = 1;
	public static final int DRAWER_ITEM_TAG_list_new = 2;
	public static final int DRAWER_ITEM_TAG_statistic = 3;
	public static final int DRAWER_ITEM_TAG_templates = 4;
	public static final int DRAWER_ITEM_TAG_settings = 5;
	public static final int DRAWER_ITEM_TAG_about = 6;

	private int icon;
	private int selIcon;
	private String title;
	private int tag;
	/**
	 * Starts false with the four-argument constructor and changes only through setIsSelected.
	 */
	private boolean isSelected;

	public DrawerItem() {
		super();
	}

	public DrawerItem(int icon, int selIcon, String title, int tag) {
		this(icon, selIcon, title, tag, false);
	}

	public DrawerItem(int icon, int selIcon, String title, int tag, boolean isSel) {
		super();
		this.icon = icon;
		this.selIcon = selIcon;
		this.title = title;
		this.tag = tag;
		this.isSelected = isSel;
	}

	public int getIcon() {
		return icon;
	}

	public boolean getIsSelected() {
		return isSelected;
	}
	
	public int getSelIcon() {
		return selIcon;
	}

	public int getTag() {
		return tag;
	}

	public String getTitle() {
		return title;
	}
	
	public void setIsSelected(boolean value) {
		isSelected = value;
	}
	
	public void setTitle(String value) {
		title = value;
	}
}
