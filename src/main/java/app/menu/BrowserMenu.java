package app.menu;

import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;

import com.bet3.downloader.MainActivity;
import com.bet3.downloader.R;

import data.Favorite;
import settings.SettingsUtils;
import dialogs.DialogBuilder;
import favorites.FavoritesManager;
import app.util.DeviceUtils;

import java.util.ArrayList;

/**
 * Builds the browser's options dialog. The first entry opens a favorites submenu, and every pick is
 * passed to a BrowserMenuListener.
 */
public class BrowserMenu {
    public interface BrowserMenuListener {
        void onZoomOut();
        void onAddFavorite();
        void onHelp();
        void onFavoriteSelected(Favorite favorite);
        void onToggleFullscreen();
        void onToggleJavascript();
        void onZoomIn();
    }

    private static final int[] itemIds = {
            0, 1, 2, 3, 4, 5, 6
    };

    BrowserMenuListener listener;
    DialogBuilder.ViewDialog menu;
    ArrayList favorites;

    public BrowserMenu(FragmentActivity activity, BrowserMenuListener listener) {
        this.listener = listener;
        boolean javascriptEnabled = SettingsUtils.isJavascriptEnabled(activity);
        boolean isFullscreen = ((MainActivity) activity).isFullscreen();
        String[] options = activity.getResources().getStringArray(R.array.menu_options_browser);
        favorites = FavoritesManager.getInstance().getFavorites();
        String[] labels = new String[favorites.size()];
        for (int i=0; i < favorites.size(); i++) {
            String label = ((Favorite) favorites.get(i)).getTitle();
            // A named entry shows as "name (url)" and an unnamed one as the bare URL. For example,
            // name "News" with url "a.b" gives "News (a.b)".
            if (label == null || label.length() <= 0)
                label = ((Favorite) favorites.get(i)).getUrl();
            else {
                label = label + " (" + ((Favorite) favorites.get(i)).getUrl() + ")";
            }
            labels[i] = label;
        }
        MenuModel mainMenu = new MenuModel(itemIds, options);
        // mainMenu has no back row or header, so positions 2 and 5 here are the items with ids 2
        // and 5.
        if (javascriptEnabled)
            mainMenu.getItem(5).setTitle(activity.getString(R.string.menu_browser_js_enabled));
        if(isFullscreen) {
            if(DeviceUtils.isAmazonTv(activity))
                mainMenu.getItem(2).setTitle(activity.getString(R.string.menu_browser_fullscreen_enabled_amazon));
            else
                mainMenu.getItem(2).setTitle(activity.getString(R.string.menu_browser_fullscreen_enabled));
        } else {
            if(DeviceUtils.isAmazonTv(activity))
                mainMenu.getItem(2).setTitle(activity.getString(R.string.menu_browser_fullscreen_disabled_amazon));
            else
                mainMenu.getItem(2).setTitle(activity.getString(R.string.menu_browser_fullscreen_disabled));
        }

        // Always create the favorites submenu
        MenuModel favoritesMenu = new MenuModel(null, labels, activity, mainMenu);
        mainMenu.setSubmenu(0, favoritesMenu);
        // Ids 0-1 form group 1 and ids 2-6 form group 2. The adapter draws a divider where the
        // group changes.
        mainMenu.assignGroup(1, 0, 1);
        mainMenu.assignGroup(2, 2, 6);
        favoritesMenu.setEmptyText(activity.getString(R.string.menu_browser_favorites_empty));
        // Pads the favorites list to at least the main menu's row count, so switching levels keeps
        // the list height.
        favoritesMenu.setMinVisible(mainMenu.getVisibleCount());
        // With no favorites, position 0 is the back row and position 1 is the empty-text header.
        // This relies on setEmptyText having run first; otherwise a detached option would be
        // disabled.
        if (favorites.size() == 0)
            favoritesMenu.getItem(1).setEnabled(false);
        menu = MenuDialog.show(activity, mainMenu,
                new MenuDialog.MenuDialogListener() {

            @Override
            public void onItemSelected(MenuDialog.MenuDialogView menuView, MenuModel model, int id) {
                if (model == mainMenu) {
                    switch(id) {
                        // Id 0 only opens the favorites submenu, so return keeps the dialog open.
                        case 0:
                            return;
                        case 1:
                            listener.onAddFavorite();
                            break;
                        case 2:
                            listener.onToggleFullscreen();
                            break;
                        case 3:
                            listener.onZoomIn();
                            break;
                        case 4:
                            listener.onZoomOut();
                            break;
                        case 5:
                            listener.onToggleJavascript();
                            break;
                        case 6:
                            listener.onHelp();
                            break;
                    }
                } else {
                    // Favorites rows have ids equal to their index in favorites. Any id past the
                    // end is passed as null.
                    listener.onFavoriteSelected(id < favorites.size() ? (Favorite) favorites.get(id) : null);
                }
                menuView.dismiss();
            }

            @Override
            public boolean onMenuKey(int code) {
                // The MENU key toggles fullscreen. MenuDialog dismisses itself shortly afterwards.
                if (code == KeyEvent.KEYCODE_MENU) {
                    listener.onToggleFullscreen();
                    return true;
                }
                return false;
            }
        });
    }

    public void show() {
        menu.show();
    }

}
