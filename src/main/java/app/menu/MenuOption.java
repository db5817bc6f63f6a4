/*
 * A menu row that may lead to another MenuModel, which the dialog opens instead of reporting a
 * selection.
 */
package app.menu;

public class MenuOption extends MenuItem {
	boolean hasSubmenu = false;
	MenuModel submenu;
	
	public MenuOption(int id, String title) {
		super(id, title);
	}

	public MenuOption(int id, String title, MenuModel submenu) {
		super(id, title);
		hasSubmenu = true;
		this.submenu = submenu;
	}

	public MenuOption(int id, String title, boolean enabled) {
		super(id, title, enabled);
	}

	public static MenuOption[] fromArrays(int[] ids, String[] titles) {
		// Makes one option per title, reading ids alongside and using -1 past the end of ids; a
		// null ids array makes each id equal to its index.
		MenuOption[] ret = new MenuOption[titles.length];
		for (int i=0; i<titles.length; i++) {
			if (ids != null) {
				ret[i] = new MenuOption(i < ids.length ? ids[i] : -1, titles[i]);
			} else {
				ret[i] = new MenuOption(i, titles[i]);
			}
		}
		return ret;
	}

	public MenuModel getSubmenu() {
		return submenu;
	}
	
	public boolean hasSubmenu() {
		return hasSubmenu;
	}
}
