/*
 * Reads and writes the favorites list as UTF-8 text through FavoritesManager, one entry a line.
 * Export writes the current list, and import merges a file into it. Both report through their
 * callback on the calling thread once the file is closed, with success false on any I/O error.
 */
package favorites;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;

import app.util.UrlUtils;
import data.Favorite;
import logging.Logger;

/**
 * Favorites as a text file: one URL a line, optionally followed by a tab and the title.
 */
public abstract class FavoritesIo {

    public interface ExportCallback {
        void onExportFinished(boolean success);
    }

    public interface ImportCallback {
        void onImportFinished(boolean success, int added, int duplicates);
    }

    public static String getExportFileName() {
        return "favorites.txt";
    }

    public static void exportFavorites(File file, ExportCallback callback) {
        boolean success = true;
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (Favorite favorite : FavoritesManager.getInstance().getFavorites()) {
                String title = favorite.getTitle();
                writer.write(favorite.getUrl() + (title == null || title.isEmpty() ? "" : "\t" + title) + "\n");
            }
        } catch (IOException e) {
            Logger.error(e);
            success = false;
        }
        callback.onExportFinished(success);
    }

    /**
     * Skips lines that are no valid URL, counts URLs already saved as duplicates and stops at the
     * favorites limit.
     */
    public static void importFavorites(File file, ImportCallback callback) {
        // Imported entries are appended to this list, which is then saved whole.
        ArrayList<Favorite> favorites = FavoritesManager.getInstance().getFavorites();
        HashSet<String> urls = new HashSet<>();
        for (Favorite favorite : favorites) {
            urls.add(favorite.getUrl());
        }
        int added = 0;
        int duplicates = 0;
        boolean success = true;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            // The limit is checked before each line, so reading stops once the list is full, and
            // later lines are neither added nor counted.
            while ((line = reader.readLine()) != null && favorites.size() < FavoritesManager.MAX_FAVORITES) {
                // Splits at the first tab only, so a title may itself contain tabs.
                String[] parts = line.trim().split("\t", 2);
                String url = UrlUtils.normalizeUrl(parts[0], true);
                if (!UrlUtils.isValidUrl(url)) {
                    continue;
                }
                // Duplicates are matched on the normalized URL, against both the saved favorites
                // and earlier lines of the same file.
                if (!urls.add(url)) {
                    duplicates++;
                } else {
                    favorites.add(new Favorite(parts.length > 1 ? parts[1].trim() : "", url));
                    added++;
                }
            }
        } catch (IOException e) {
            Logger.error(e);
            // Entries read before the error are still saved below.
            success = false;
        }
        // Saved once, so the favorites are stored and the listeners told once per import.
        if (added > 0) {
            FavoritesManager.getInstance().saveFavorites(favorites);
        }
        callback.onImportFinished(success, added, duplicates);
    }
}
