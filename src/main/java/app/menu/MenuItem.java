/*
 * Holds the state shared by menu rows: title, id, group, and enabled and visible flags, which the
 * adapter and model read.
 */
package app.menu;

/**
 * Base row state: title, id, enabled and visible flags, and a group number.
 */
public abstract class MenuItem {
	String title;
	boolean enabled = true;
	boolean visible = true;
	int group = 0;
	int id;
	
	public MenuItem(int id, String title) {
		this.title = title;
		this.id = id;
		// A null title disables the row, so padding rows built this way are never clickable; the
		// three-argument constructor skips this check.
		if (title == null)
			this.enabled = false;
	}
	
	public MenuItem(int id, String title, boolean enabled) {
		this.title = title;
		this.id = id;
		this.enabled = enabled;
	}
	
	public String getTitle() {
		return title;
	}
	
	public int getGroup() {
		return group;
	}
	
	public int getId() {
		return id;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public void setGroup(int group) {
		this.group = group;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
