package app.fragments;

import app.util.DeviceUtils;
import app.util.DisplayUtils;
import app.util.FileUtils;
import app.util.StoragePermissionUtils;
import app.util.UrlUtils;
import app.menu.FavoritesMenu;

import logging.Logger;

import com.bet3.downloader.MainActivity;
import com.bet3.downloader.R;

import app.base.BaseFragment;

import download.DownloadLauncher;

import favorites.FavoritesIo;
import favorites.FavoritesManager;

import data.Favorite;

import dialogs.DialogBuilder;

import editor.FavoriteEditor;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the favorites in a list that can be reordered with up/down keys in move mode. The adapter
 * works on its own copy of the list, so a reorder reaches FavoritesManager only when onPause saves the
 * adapter's items. Manager updates reach the adapter through onFavoritesChanged while this
 * fragment is registered, from onResume until onPause.
 */
public class FavoritesFragment extends BaseFragment implements FavoritesManager.FavoritesListener {
    ListView listView;
    FavoritesAdapter adapter;

    /**
     * moveMode and movingFavorite are set together in startMove and cleared together in
     * cancelMove. savedTitle holds the title text that cancelMove puts back.
     */
    boolean moveMode = false;
    Favorite movingFavorite = null;
    String savedTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);

        listView = view.findViewById(R.id.listView_favorites);
        View emptyText = view.findViewById(R.id.textView_favorites_empty);
        listView.setEmptyView(emptyText);

        // Set up the ListView and its adapter
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        adapter = new FavoritesAdapter(getActivity());

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // On a television the click acts on the focused selection rather than on the
                // clicked position. While moving, OK only ends move mode, which keeps the new order.
                if (getContext() != null && DisplayUtils.isTelevision(getContext())) {
                    // On a television device use the OK button to open/download the favorite
                    if (moveMode) {
                        cancelMove();
                    } else {
                        openSelectedFavorite();
                    }
                } else {
                    // On non-television devices, use the click to open/download the favorite
                    openFavorite(adapter.getItem(position));
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Opens the context menu on long click
                showContextMenu();
                return true;
            }
        });
        listView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                Logger.log("onKey: " + keyCode);
                // Returning false leaves the key to the ListView, so normal focus navigation works
                // outside move mode. In move mode only ACTION_DOWN of up/down is consumed, so each
                // press moves the item exactly once.
                if (!moveMode) {
                    // Process up/down keys for reordering only if the reordering mode is active
                    return false;
                } else if (keyEvent.getAction() != KeyEvent.ACTION_DOWN || (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN)) {
                    // Ignore anything but the up/down keys
                    return false;
                } else if (moveMode) {
                    // Move the selection
                    moveSelection(keyCode);
                    return true;
                }

                return false;
            }
        });

        View menuButton = view.findViewById(R.id.button_favorites_menu);
        if (menuButton != null) {
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showContextMenu();
                }
            });
        }

        applyAmazonTexts(view);
        updateTitleVisibility(view);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Move mode is left first so the title and highlight are restored. cancelMove does not
        // undo the reorder, so the new order is still saved below.
        if (moveMode) {
            cancelMove();
        }

        // Deregister this fragment as a listener to favorites updates
        FavoritesManager.getInstance().removeListener(this);

        // Save the favorites in their visual order
        FavoritesManager.getInstance().saveFavorites(adapter.getItems());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Register this fragment as a listener to favorites updates
        FavoritesManager.getInstance().addListener(this);
    }

    @Override
    public boolean onKeyPress(int keyCode) {
        Logger.log("onKeyPress: " + keyCode);

        // While getView() is null the key is not consumed, so other handlers still receive it.
        if (getView() == null) {
            // We are not initialized yet
            return false;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
                // Up/down is not consumed outside move mode, so the list keeps its normal
                // selection movement.
                if (moveMode) {
                    // Move the selection
                    moveSelection(keyCode);
                    return true;
                }
                return false;
            case KeyEvent.KEYCODE_MENU:
                // Show context menu
                showContextMenu();
                return true;
            // Delete keys are always consumed. With nothing selected, showDeleteDialog returns
            // without showing anything.
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_FORWARD_DEL:
                // Delete the selected item
                showDeleteDialog();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onFavoritesChanged(ArrayList<Favorite> favorites) {
        // Set the adapter's content to the given list
        if (adapter != null) {
            adapter.setItems(favorites);
        }

        updateTitleVisibility(getView());
    }

    @Override
    public boolean onBackPressed() {
        // Give backbutton handling priority on cancelling move mode
        if (moveMode) {
            cancelMove();
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Shows the delete confirmation dialog for the currently selected favorite
     */
    private void showDeleteDialog() {
        Favorite favorite = getSelectedFavorite();
        if (favorite == null) {
            return;
        }

        // Use the explicit title, or the URL if no title exists
        String title = TextUtils.isEmpty(favorite.getTitle()) ? favorite.getUrl() : favorite.getTitle();

        // Create the initial dialog
        DialogBuilder.Builder builder = DialogBuilder.createConfirm(getActivity(), R.string.dialog_favorite_delete_title, R.string.dialog_favorite_delete_message);

        // Show the title in the dialog message
        builder.setMessage( String.format(getString(R.string.dialog_favorite_delete_message), title) );

        // Explicitly add the cancel button to make it the first on the right
        builder.addCancelButton(R.string.btn_cancel);

        // Add the delete button
        builder.addButton(R.string.btn_delete, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Remove the favorite
                FavoritesManager.remove(favorite);

                // Close the dialog
                builder.dismiss();
            }
        });

        // Show the dialog
        builder.show();

        // Set the focus on the "delete" button
        builder.requestButtonFocus(R.id.btn_dialog_right);
    }

    /**
     * Shows the dialog for exporting all favorites to a file
     */
    private void showExportDialog() {
        // The unique name and the file are fixed when the dialog opens, so the path shown in the
        // message is the file that exportFavorites writes.
        final String filename = FileUtils.getUniqueFileName(getActivity(), FavoritesIo.getExportFileName());
        final File file = new File(FileUtils.getDownloadDir(), filename);

        DialogBuilder.Builder builder = DialogBuilder.createConfirm(getActivity(), R.string.dialog_export_favorites_title, R.string.dialog_export_favorites_message);
        builder.setMessage( String.format(getString(R.string.dialog_export_favorites_message), FileUtils.getDisplayPath(file)) );

        // Explicitly add the cancel button to make it the first on the right
        builder.addCancelButton(R.string.btn_cancel);

        builder.addButton(R.string.btn_ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FavoritesIo.exportFavorites(file, new FavoritesIo.ExportCallback() {
                    @Override
                    public void onExportFinished(boolean success) {
                        // This callback can run after the click handler has returned, so getActivity() is
                        // checked again here.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), success ? R.string.export_favorites_finish_message_success : R.string.export_favorites_finish_message_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // Close the dialog
                builder.dismiss();
            }
        });

        builder.show();

        // Focus the ok-button (the right button if only two buttons)
        builder.requestButtonFocus(R.id.btn_dialog_right);
    }

    /**
     * Activates the move mode to reorder the selected favorite
     */
    private void startMove() {
        // If no favorite is selected, movingFavorite stays null. moveItem then finds no index and
        // moves nothing, although move mode stays on.
        moveMode = true;
        movingFavorite = getSelectedFavorite();

        if (getView() != null) {
            // Change the title
            TextView textView = getView().findViewById(R.id.textView_favorites_title);
            // The current title is saved before it is replaced, so cancelMove restores whatever
            // was shown, including the device-specific title.
            savedTitle = textView.getText().toString();
            textView.setText(R.string.favorites_title_move);
            textView.setTextColor(getResources().getColor(R.color.colorAccent));

            // Rebinding the rows lets getView apply the highlight for movingFavorite.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Cancels the move mode to reorder favorites
     */
    private void cancelMove() {
        // The state is cleared before the rebind below, so getView drops the highlight.
        moveMode = false;
        movingFavorite = null;
        if (getView() != null) {
            // Set the saved title again
            TextView textView = getView().findViewById(R.id.textView_favorites_title);
            textView.setText(savedTitle);
            textView.setTextColor(getResources().getColor(R.color.white));

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the context menu
     */
    private void showContextMenu() {
        // Every menu action starts from normal mode, so it acts on the plain selection and not on
        // a move in progress.
        if (moveMode) {
            // Finish the move mode
            cancelMove();
        }

        // The selected favorite is read once when the menu is built and may be null. onOpen,
        // onEdit and onDelete read the selection again when they run.
        FavoritesMenu menu = new FavoritesMenu(getActivity(), getSelectedFavorite(), new FavoritesMenu.FavoritesMenuListener() {
            @Override
            public void onOpen() {
                // Open the selected favorite
                openSelectedFavorite();
            }

            @Override
            public void onMove() {
                // Move the selected favorite
                startMove();
            }

            @Override
            public void onDeleteAll() {
                showDeleteAllDialog();
            }

            @Override
            public void onImportFile(File file) {
                // Import file to favorites
                if (file.length() > 1024 * 1024) {
                    // Show error if the file is too big
                    DialogBuilder.createMessage(getActivity(), R.string.dialog_favorites_file_import_error_title, R.string.error_import_filesize).show();
                } else {
                    FavoritesIo.importFavorites(file, new FavoritesIo.ImportCallback() {
                        @Override
                        public void onImportFinished(boolean success, int numAdded, int numDuplicates) {
                            if (!success) {
                                DialogBuilder.createMessage(getActivity(), R.string.dialog_favorites_file_import_error_title, R.string.error_import_parsing).show();
                                return;
                            }
                            // Show the result
                            DialogBuilder.Builder builder = DialogBuilder.createMessage(getActivity(), R.string.dialog_favorites_file_import_done_title, R.string.dialog_url_import_success);
                            builder.setMessage(UrlImportDialogFragment.buildSuccessMessage(getActivity(), numAdded, numDuplicates));
                            builder.show();
                        }
                    });
                }
            }

            @Override
            public void onDelete() {
                showDeleteDialog();
            }

            @Override
            public void onImportUrls() {
                // Import favorite as url
                if (StoragePermissionUtils.requestStoragePermissionWithCallback(getActivity(), new StoragePermissionUtils.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        UrlImportDialogFragment.showDialog(getActivity());
                    }

                    @Override
                    public void onDenied() {
                        // Show toast we can't add items
                        Toast.makeText(getActivity(), R.string.toast_favorites_storagepermission_required, Toast.LENGTH_SHORT).show();
                    }
                })) {
                    UrlImportDialogFragment.showDialog(getActivity());
                }
            }

            @Override
            public void onExport() {
                showExportDialog();
            }

            @Override
            public void onEdit() {
                // Edit the selected favorite
                openEditor(getSelectedFavorite());
            }

            @Override
            public void onAdd() {
                // Add a new favorite
                // Check permission
                if (StoragePermissionUtils.requestStoragePermissionWithCallback(getActivity(), new StoragePermissionUtils.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // Add the favorite
                        if (FavoritesManager.getInstance().isFull()) {
                            // Show the toast for too many favorites if the favorites list has too many entries
                            Toast.makeText(getActivity(), R.string.toast_maximum_favorites_reached, Toast.LENGTH_LONG).show();
                            return;
                        }

                        openEditor(null);
                    }

                    @Override
                    public void onDenied() {
                        // Show toast we can't add items
                        Toast.makeText(getActivity(), R.string.toast_favorites_storagepermission_required, Toast.LENGTH_SHORT).show();
                    }
                })) {
                    // Add the favorite
                    if (FavoritesManager.getInstance().isFull()) {
                        // Show the toast for too many favorites if the favorites list has too many entries
                        Toast.makeText(getActivity(), R.string.toast_maximum_favorites_reached, Toast.LENGTH_LONG).show();
                        return;
                    }

                    openEditor(null);
                }
            }

        });

        // The dismiss listener only logs and does not move focus.
        menu.getMenu().getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Nothing to be done here at the moment
                Logger.log("Requesting listview focus on dismiss");
            }
        });

        menu.show();
    }

    private void showDeleteAllDialog() {
        // Create the initial dialog
        DialogBuilder.Builder builder = DialogBuilder.createConfirm(getActivity(), R.string.dialog_favorites_delete_all_title, R.string.dialog_favorites_delete_all_message);

        // Explicitly add the cancel button to make it the first on the right
        builder.addCancelButton(R.string.btn_cancel);

        // Add the delete button
        builder.addButton(R.string.btn_delete, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Remove all favorites
                FavoritesManager.removeAll();

                // Close the dialog on the current activity
                builder.dismiss();
            }
        });

        // Show the dialog
        builder.show();

        // Set the focus on the "delete" button
        builder.requestButtonFocus(R.id.btn_dialog_right);

    }

    /**
     * Opens a favorite in the editor for entering its data
     * @param favorite The favorite to edit or {null} if a new entry shall be added
     */
    private void openEditor(Favorite favorite) {
        // A null favorite opens the editor for a new entry, and the third argument is true only
        // when an existing one is edited.
        FavoriteEditor.show(getActivity(), favorite, favorite != null, null);
    }

    /**
     * Opens the given {favorite} in the download dialog and resolves its URL.
     * The dialog follows the download, or opens the page when the URL is a web page.
     * @param favorite Favorite to open
     */
    private void openFavorite(final Favorite favorite) {
        if (favorite == null) {
            return;
        }

        // Open the download dialog displaying the link, as Home does with a typed URL
        final DownloadDialog dialog = DownloadDialog.showDialog(getActivity(), favorite.getUrl(), null);
        if (dialog != null) {
            DownloadLauncher.startDownload(getActivity(), favorite.getUrl(), dialog);
        }
    }

    /**
     * Starts the downloads for the currently selected favorite
     */
    private void openSelectedFavorite() {
        openFavorite(getSelectedFavorite());
    }

    /**
     * Returns the favorite referenced by the current listview selection
     * @return The favorite or {null} if there was none selected
     */
    private Favorite getSelectedFavorite() {
        // Without focus, for example after touch input, there is no meaningful selection. Menu
        // actions then receive null.
        if (!listView.hasFocus()) {
            return null;
        }

        int index = listView.getSelectedItemPosition();
        if (index == AdapterView.INVALID_POSITION) {
            return null;
        }

        return adapter.getItem(index);
    }

    private void moveSelection(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            adapter.moveDown(movingFavorite);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            adapter.moveUp(movingFavorite);
        }
    }

    private void applyAmazonTexts(View view) {
        if (DeviceUtils.isAmazonTv(getContext())) {
            ((TextView) view.findViewById(R.id.textView_favorites_title)).setText(R.string.favorites_title_amazon);
            ((TextView) view.findViewById(R.id.textView_favorites_empty)).setText(R.string.favorites_empty_amazon);
        }
    }

    private void updateTitleVisibility(View view) {
        if (view == null) {
            return;
        }

        View titleView = view.findViewById(R.id.textView_favorites_title);
        if (titleView == null) {
            return;
        }

        // INVISIBLE keeps the title's space, so the layout does not jump when the list becomes
        // empty. The check reads the manager's state, not the adapter's copy.
        titleView.setVisibility(FavoritesManager.getInstance().isEmpty() ? View.INVISIBLE : View.VISIBLE);
    }

    private class FavoritesAdapter extends BaseAdapter {
        LayoutInflater inflater;
        ArrayList<Favorite> items = new ArrayList<>();

        /**
         * The manager's favorites are copied, so moves change only this list until it is saved.
         */
        public FavoritesAdapter(Context context) {
            inflater = LayoutInflater.from(context);

            // Create a copy of all favorites
            items.addAll(FavoritesManager.getInstance().getFavorites());
        }

        /**
         * This returns the live list, not a copy. Changing it changes what the adapter shows.
         */
        public ArrayList<Favorite> getItems() {
            return items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Favorite getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so ids change whenever an item moves.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = inflater.inflate(R.layout.listitem_favorite, parent, false);
            }

            Favorite entry = items.get(position);

            String title = entry.getTitle();
            // The title falls back in order: stored title, then domain, then display URL.
            if (TextUtils.isEmpty(title)) {
                // Use the domain as a title if a domain exists
                title = UrlUtils.getDomain(entry.getUrl());
                if (TextUtils.isEmpty(title)) {
                    // Otherwise derive the title from the url
                    title = UrlUtils.getDisplayUrl(entry.getUrl());
                }
            }

            // Display the title
            TextView titleView = view.findViewById(R.id.textView_listitem_favorite_title);
            titleView.setText(title);

            // Set the url
            TextView urlView = view.findViewById(R.id.textView_listitem_favorite_url);
            urlView.setText(entry.getUrl());

            View highlightView = view.findViewById(R.id.linearLayout_listitem_favorite_sub);
            // The comparison is by identity, so the highlight follows the exact object taken in
            // startMove. A list from setItems that holds other instances shows no highlight.
            if (moveMode && entry == movingFavorite) {
                // Highlight the view, too
                highlightView.setBackgroundColor(getResources().getColor(R.color.orange_semi_transparent));
            } else {
                // The transparent background must be set explicitly because recycled row
                // views may still carry an earlier highlight.
                highlightView.setBackgroundColor(Color.TRANSPARENT);
            }

            return view;
        }

        private void moveItem(Favorite entry, int direction) {
            // indexOf and the remove below use equals, so the first equal entry is the one that
            // moves.
            int currentIndex = items.indexOf(entry);

            // Only entries of this list can be moved
            if (currentIndex < 0) {
                return;
            }

            // direction is +1 or -1. For example, moving up from index 0 gives -1 and moving down
            // from the last index gives size(); both are rejected below.
            int index = currentIndex + direction;

            // Check index boundaries
            if (index < 0 || index >= items.size()) {
                return;
            }

            // Move the entry
            items.remove(entry);
            items.add(index, entry);

            // The list is notified before scrolling, so the rows below already show the new order.
            notifyDataSetChanged();

            // Scroll to keep the same favorite focussed as it was before
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            // The position is made relative to the first visible row. For example, first visible 3
            // and selected 5 give child 2.
            int focusIndex = listView.getSelectedItemPosition() - firstVisiblePosition;
            if (focusIndex >= 0 && focusIndex < listView.getChildCount()) {
                View focusChild = listView.getChildAt(focusIndex);
                if (focusChild != null) {
                    // Use the neighbouring child in the move direction as a reference, if it exists
                    int referenceChildIndex = listView.indexOfChild(focusChild) + direction;
                    // Past the last child, the focused row itself serves as reference. Before the
                    // first child, getChildAt returns null and the plain setSelection below is
                    // used.
                    if (referenceChildIndex >= listView.getChildCount()) {
                        referenceChildIndex = listView.indexOfChild(focusChild);
                    }

                    View referenceChild = listView.getChildAt(referenceChildIndex);
                    if (referenceChildIndex < listView.getChildCount() && referenceChild != null) {
                        // Place the moved entry at the reference child's position on screen
                        int offset = referenceChild.getTop();
                        // The offset is clamped to [0, list height - row height]. For example, a
                        // top of -20 becomes 0, and a top of 750 in an 800 px list with 100 px
                        // rows becomes 700.
                        offset = Math.max(0, offset);

                        // Do not scroll too far down
                        offset = Math.min(offset, listView.getHeight() - referenceChild.getHeight());

                        // The moved entry is placed where its neighbour was, so the highlighted
                        // row stays at the same spot on screen while the list scrolls.
                        listView.setSelectionFromTop(index, offset);
                        return;
                    } else {
                        Logger.log("referenceChild");
                    }
                } else {
                    Logger.log("focusChild");
                }
            }

            // If the selected row is not on screen, plain setSelection is used as the fallback.
            listView.setSelection(index);
        }

        public void moveDown(Favorite entry) {
            moveItem(entry, 1);
        }

        public void moveUp(Favorite entry) {
            moveItem(entry, -1);
        }

        public void setItems(ArrayList<Favorite> newItems) {
            // The whole list is replaced, so an order not yet saved is overwritten by the incoming
            // one.
            items.clear();
            items.addAll(newItems);
            notifyDataSetChanged();
        }
    }
}
