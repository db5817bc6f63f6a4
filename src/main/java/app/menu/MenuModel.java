/*
 * Describes one menu level as an items array plus an optional back row, empty-text header and
 * padding. getItems builds the rows the adapter shows, and getItem maps a row position back to its
 * option object. The counts drive padding and the dialog's focus limit.
 */
package app.menu;

import android.content.Context;

import com.bet3.downloader.R;

import java.util.ArrayList;
import java.util.List;

public class MenuModel {
	MenuOption[] items;
	MenuOption header;
	MenuOption backItem;
	boolean hasBackItem = false;
	MenuModel parent;
	int selectedPosition = 0;
	int minVisible = 0;

	public MenuModel(int[] ids, String[] options) {
		items = MenuOption.fromArrays(ids, options);
	}
	public MenuModel(int[] ids, String[] options, Context context, MenuModel parent) {
		items = MenuOption.fromArrays(ids, options);
		hasBackItem = true;
		this.parent = parent;
		// -99 marks the entry that leads back to the parent menu
		backItem = new MenuOption(-99, context.getResources().getString(R.string.menu_multilevel_back), parent);
	}
	
	public List getItems() {
		List ret = new ArrayList();
		if (hasBackItem)
			ret.add(backItem);
		// The header replaces the items only when the array is empty and setEmptyText has run, and
		// hidden items are skipped.
		if (isEmpty() && header != null) {
			ret.add(header);
		} else {
			for (int i=0; i<items.length; i++)
				if (items[i].isVisible())
					ret.add(items[i]);
		}
		if (ret.size() < minVisible) {
			// Pad with blank, disabled rows up to the minimum row count
			for (int i = ret.size(); i < minVisible; i++)
				ret.add(new MenuOption(-1, null, false));
		}
		return ret;
	}

	/**
	 * Applies the same back and header offsets as getItems but indexes the full array, hidden
	 * items included. A position past the end yields a new, detached, disabled option.
	 */
	public MenuOption getItem(int position) {
		if (hasBackItem)
			if (position == 0)
				return backItem;
			else
				position -= 1;
		if (isEmpty() && header != null)
			if (position == 0)
				return header;
			else
				position -= 1;
		if (position < items.length)
			return items[position];
		else
			return new MenuOption(-1, null);
	}

	public boolean isEmpty() {
		return items != null && items.length == 0;
	}

	public void assignGroup(int group, int from, int to) {
		// Both bounds are inclusive and the end is clamped to the array; for example, from 4 to 8
		// on nine items groups indexes 4 through 8.
		for(int i=from; i<items.length && i<=to; i++) {
			items[i].setGroup(group);
		}
	}

	public void setGroupVisible(int group, boolean visible) {
		for(MenuItem item : items) {
			if(item.getGroup() == group) {
				item.setVisible(visible);
			}
		}
	}

	public void setEmptyText(String text) {
		// -98 marks the placeholder shown when the menu has no entries
		header = new MenuOption(-98, text, false);
	}

	public void setSubmenu(int index, MenuModel menu) {
		if (menu != null) {
			items[index].submenu = menu;
			items[index].hasSubmenu = true;
		} else {
			items[index].submenu = null;
			items[index].hasSubmenu = false;
		}
	}

	public void setMinVisible(int minVisible) {
		this.minVisible = minVisible;
	}

	public int getVisibleCount() {
		// An empty items array gives 0, even when a back row or minVisible would add rows.
		if (items != null && items.length != 0) {
			int visible = 0;
			for (MenuOption item : items)
				if (item.isVisible()) {
					visible++;
				}
			if (hasBackItem) {
				visible += 1;
			}
			return Math.max(minVisible, visible);
		} else {
			return 0;
		}
	}

	/**
	 * Unlike getVisibleCount, this counts hidden items too and adds the header and back rows, and
	 * it never returns less than minVisible.
	 */
	public int getSize() {
		int headerRows = 0;
		if (isEmpty() && header != null) {
			headerRows = 1;
		}
		if (!hasBackItem)
			return Math.max(minVisible, items.length + headerRows);
		else
			return Math.max(minVisible, items.length + headerRows + 1);
	}
}
