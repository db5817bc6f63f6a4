/*
 * Shows a MenuModel as a list dialog and handles moving between a menu and its submenus. show
 * inflates the layout, builds the AlertDialog and wraps both in a MenuDialogView. That view keeps
 * the current model, swaps the adapter's rows when a submenu or parent is opened, and restores
 * focus to the row remembered for that model. Clicks on leaf rows go to onItemSelected along with
 * the model they came from, so callers tell levels apart by model identity, while remote keys give
 * back navigation and wrap-around focus.
 */
package app.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bet3.downloader.R;

import dialogs.DialogBuilder;
import logging.Logger;

public abstract class MenuDialog {
    public interface MenuDialogListener {
        void onItemSelected(MenuDialogView dialog, MenuModel menu, int id);
        boolean onMenuKey(int keyCode);
    }

    public static MenuDialogView show(Context context, MenuModel model, MenuDialogListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.menu, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle).setView(view);
        AlertDialog alertDialog = builder.create();
        ((RecyclerView) view.findViewById(R.id.recyclerView_menu)).setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        return new MenuDialogView(context, view, alertDialog, model, listener);
    }

    public static class MenuDialogView extends DialogBuilder.ViewDialog {
        Context context;
        RecyclerView recyclerView;
        MenuAdapter adapter;
        LayoutInflater inflater;
        MenuDialogListener listener;
        MenuModel currentMenu;

        public MenuDialogView(final Context context, final View view, AlertDialog alertDialog, MenuModel model, final MenuDialogListener listener) {
            super(view, alertDialog);
            this.recyclerView = (RecyclerView) view;
            this.context = context;
            this.listener = listener;
            this.inflater = LayoutInflater.from(context);
            currentMenu = model;
            alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    // adapter is assigned later in the constructor, but key events arrive only
                    // after the constructor returns.
                    Logger.log("Menu key. selected item: " + adapter.getFocusedPosition());
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        // Back inside a submenu returns to the parent; at the top level it falls
                        // through, so the dialog handles back itself.
                        if (currentMenu.parent != null && keyCode == KeyEvent.KEYCODE_BACK) {
                            openMenu(currentMenu.parent);
                            return true;
                        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                            // The listener's result is returned, but the dialog is dismissed 300
                            // ms later either way.
                            boolean ret = listener.onMenuKey(keyCode);
                            view.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dismiss();
                                }
                            }, 300L);
                            Logger.log("Dismissing dialog after menu button press " + ret);
                            return ret;
                        } else if ((keyCode == KeyEvent.KEYCODE_DPAD_UP && isAtFirst()) || keyCode == KeyEvent.KEYCODE_PAGE_DOWN || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                            Logger.log("Jump to last menu item");
                            focusItem(adapter.getItemCount() - 1);
                            return true;
                        } else if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN && isAtLast()) || keyCode == KeyEvent.KEYCODE_PAGE_UP || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                            Logger.log("Jump to first menu item");
                            focusItem(0);
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                        return true;
                    }
                    return false;
                }
            });
            adapter = new MenuAdapter(context, model, new MenuAdapter.MenuAdapterListener() {

                @Override
                public void onItemClick(MenuOption item, int id, int pos) {
                    if (item.hasSubmenu()) {
                        // Saving the clicked position in the model being left lets openMenu focus
                        // that row again on return. The back row also has a submenu, its parent,
                        // so it goes through here.
                        currentMenu.selectedPosition = pos;
                        openMenu(item.getSubmenu());
                        return;
                    } else {
                        if (listener != null)
                            listener.onItemSelected(MenuDialogView.this, currentMenu, id);
                    }
                    // Leaf selections close the dialog after the listener runs, while submenu
                    // clicks return above and keep it open.
                    dismiss();
                }

            });
            recyclerView.setAdapter(adapter);
            focusItem(0);
        }

        private boolean isAtLast() {
            return adapter.getFocusedPosition() == adapter.getItemCount() - 1;
        }

        private boolean isAtFirst() {
            return adapter.getFocusedPosition() == 0;
        }

        public void openMenu(MenuModel menu) {
            currentMenu = menu;
            adapter.setMenu(currentMenu);
            // Each model keeps its own selectedPosition, which starts at 0.
            focusItem(currentMenu.selectedPosition);
        }

        public void focusItem(final int position) {
            if (position >= currentMenu.getSize())
                return;
            recyclerView.scrollToPosition(position);
            // The lookup is posted so it runs after the scroll has laid the row out, and a row
            // without a bound holder gets no focus.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    MenuAdapter.MenuViewHolder cur = (MenuAdapter.MenuViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                    if(cur != null)
                        cur.itemView.requestFocus();
                }
            });
        }

    }
}
