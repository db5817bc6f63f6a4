/*
 * Shows one dialog for adding or editing a favorite and saves through FavoritesManager. Save
 * normalizes and checks the URL and keeps the dialog open with a toast on bad input; otherwise it
 * stores the favorite, closes the dialog and then tells the listener.
 */
package editor;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.bet3.downloader.R;

import app.util.UrlUtils;
import data.Favorite;
import favorites.FavoritesManager;

/**
 * The dialog that adds a favorite or edits one.
 */
public abstract class FavoriteEditor {

    public interface SavedListener {
        void onSaved();
    }

    /**
     * Opens the fields filled from favorite (null for an empty new one). With editExisting the
     * saved favorite takes the place of the given one, otherwise it is added.
     */
    public static void show(final FragmentActivity activity, final Favorite favorite, final boolean editExisting, final SavedListener listener) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_favorite_editor, null);
        final EditText titleInput = view.findViewById(R.id.editText_favorite_title);
        final EditText urlInput = view.findViewById(R.id.editText_favorite_url);
        // With a null favorite both fields start empty.
        if (favorite != null) {
            titleInput.setText(favorite.getTitle());
            urlInput.setText(favorite.getUrl());
        }
        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.favorite_editor_title)
                .setView(view)
                .create();
        view.findViewById(R.id.btn_favorite_editor_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.btn_favorite_editor_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = UrlUtils.normalizeUrl(urlInput.getText().toString(), true);
                if (!UrlUtils.isValidUrl(url)) {
                    Toast.makeText(activity, R.string.toast_message_valid_url, Toast.LENGTH_SHORT).show();
                    // Returning here leaves the dialog open, with the focus on the URL field for
                    // correction.
                    urlInput.requestFocus();
                    return;
                }
                // The title is trimmed and may be empty.
                Favorite saved = new Favorite(titleInput.getText().toString().trim(), url);
                // editExisting with a null favorite falls through to add, so the flag alone never
                // replaces anything.
                if (editExisting && favorite != null) {
                    FavoritesManager.getInstance().replace(favorite, saved);
                } else {
                    FavoritesManager.getInstance().add(saved);
                }
                dialog.dismiss();
                // The listener is told only after the favorite is stored and the dialog closed;
                // cancel never calls it.
                if (listener != null) {
                    listener.onSaved();
                }
            }
        });
        dialog.show();
    }
}
