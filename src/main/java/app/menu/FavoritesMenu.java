/*
 * Builds the favorites options dialog from a nine-entry string array and reports each pick to a
 * FavoritesMenuListener. Rows that need a selected favorite, the move row, and the export and
 * delete-all rows are hidden when they cannot apply. Entry 5 carries a submenu listing the .txt
 * files in the download directory. The files list holds the File objects in the same order as the
 * labels, so a submenu row's id, which is its index, picks the file passed to onImportFile.
 */
package app.menu;

import androidx.fragment.app.FragmentActivity;

import com.bet3.downloader.R;

import data.Favorite;
import settings.SettingsUtils;
import favorites.FavoritesManager;
import app.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class FavoritesMenu {
    public interface FavoritesMenuListener {
        void onOpen();
        void onEdit();
        void onMove();
        void onDelete();
        void onAdd();
        void onImportFile(File file);
        void onImportUrls();
        void onExport();
        void onDeleteAll();
    }

    private static final int[] itemIds = {
            0, 1, 2, 3, 4, 5, 6, 7, 8
    };

    FavoritesMenuListener listener;
    MenuDialog.MenuDialogView menu;
    ArrayList files;

    public FavoritesMenu(FragmentActivity activity, Favorite selected, FavoritesMenuListener listener) {
        this.listener = listener;
        String[] options = activity.getResources().getStringArray(R.array.menu_options_favorites);
        File downloadDir = FileUtils.getDownloadDir();
        // A missing download directory and a failed listing, where listFiles returns null, both
        // give an empty array, so the submenu shows its empty text.
        File[] filesArray = downloadDir != null && downloadDir.listFiles() != null ? downloadDir.listFiles() : new File[0];
        ArrayList fileNames = new ArrayList();
        files = new ArrayList();
        for (File file : filesArray) {
            String ext = FileUtils.getFileExtension(file);
            // Only files whose extension equals "txt" are kept, and files and fileNames grow
            // together so their indexes stay aligned.
            if (ext != null && ext.equals("txt")) {
                files.add(file);
                fileNames.add(file.getName());
            }
        }
        String[] fileNamesArray = (String[]) fileNames.toArray(new String[0]);
        MenuModel mainMenu = new MenuModel(itemIds, options);
        mainMenu.assignGroup(1, 0, 3);
        mainMenu.assignGroup(2, 4, 8);
        // Group 1 is ids 0-3. Without a selected favorite, those rows are hidden.
        mainMenu.setGroupVisible(1, selected != null);
        // Moving needs at least two favorites, so with zero or one the row at index 2 is hidden.
        if(FavoritesManager.getInstance().getFavorites().size() <= 1)
            mainMenu.getItem(2).setVisible(false);
        // The export and delete-all rows, at indexes 7 and 8, are hidden when the manager reports
        // no favorites.
        if(FavoritesManager.getInstance().isEmpty()) {
            mainMenu.getItem(7).setVisible(false);
            mainMenu.getItem(8).setVisible(false);
        }
        // Null ids make each file row's id its index in fileNamesArray, and passing a parent adds
        // a back row in front.
        MenuModel fileMenu = new MenuModel(null, fileNamesArray, activity, mainMenu);
        // This is read after the visibility changes above, so the file list is padded to the
        // number of main rows still shown. For example, with no selection and rows 7 and 8 shown,
        // five main rows remain.
        fileMenu.setMinVisible(mainMenu.getVisibleCount());
        // Once row 5 holds a submenu, clicking it makes the dialog switch to the file list itself
        // instead of calling onItemSelected.
        mainMenu.setSubmenu(5, fileMenu);
        fileMenu.setEmptyText(String.format(activity.getString(R.string.menu_favorites_files_empty), "/sdcard/" + SettingsUtils.getStorageRoot(activity)));
        menu = MenuDialog.show(activity, mainMenu,
                new MenuDialog.MenuDialogListener() {

                    @Override
                    public boolean onMenuKey(int keyCode) {
                        // The key is not consumed here, and the dialog still schedules its own
                        // dismissal after calling this.
                        return false;
                    }

                    @Override
                    public void onItemSelected(MenuDialog.MenuDialogView menuView, MenuModel model, int id) {
                        if (model == mainMenu) {
                            switch(id) {
                                case 0:
                                    listener.onOpen();
                                    break;
                                case 1:
                                    listener.onEdit();
                                    break;
                                case 2:
                                    listener.onMove();
                                    break;
                                case 3:
                                    listener.onDelete();
                                    break;
                                case 4:
                                    listener.onAdd();
                                    break;
                                case 5:
                                    return;
                                case 6:
                                    listener.onImportUrls();
                                    break;
                                case 7:
                                    listener.onExport();
                                    break;
                                case 8:
                                    listener.onDeleteAll();
                                    break;
                            }
                        } else {
                            // Back, empty-text and padding rows never reach here, because the back
                            // row opens its parent and the others are disabled, so id is a valid
                            // index into files.
                            listener.onImportFile((File) files.get(id));
                        }
                        menuView.dismiss();
                    }

                });
    }

    public MenuDialog.MenuDialogView getMenu() {
        return menu;
    }

    public void show() {
        menu.show();
    }
}
