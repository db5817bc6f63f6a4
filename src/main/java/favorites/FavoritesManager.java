/*
 * Keeps one process-wide list of favorites, capped at MAX_FAVORITES by add(), and writes every
 * change into the "favorites" shared preferences as a JSON string before handing each listener a
 * fresh copy. init() binds the preferences and reloads the list, so changes are persisted only
 * after it has run; before that, changed() skips the write but still notifies. The static remove()
 * and removeAll() and the instance methods all work on the same singleton.
 */
package favorites;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import data.Favorite;
import logging.Logger;

/**
 * Holds the favorites, keeps them in the app's shared preferences and tells the listeners of
 * every change. MainActivity loads them with init() at start.
 */
public class FavoritesManager {
    public static final int MAX_FAVORITES = 100;

    public interface FavoritesListener {
        void onFavoritesChanged(ArrayList<Favorite> favorites);
    }

    /**
     * Created eagerly when the class loads, so getInstance() never returns null and the list
     * outlives any activity.
     */
    private static final FavoritesManager instance = new FavoritesManager();

    private final ArrayList<Favorite> favorites = new ArrayList<>();
    private final ArrayList<FavoritesListener> listeners = new ArrayList<>();
    private SharedPreferences preferences;

    public static FavoritesManager getInstance() {
        return instance;
    }

    public static void init(Context context) {
        // Uses the application context so the stored preferences do not hold on to an activity.
        instance.preferences = context.getApplicationContext().getSharedPreferences("favorites", Context.MODE_PRIVATE);
        // Clearing first makes a second init() reload the list instead of appending duplicates.
        instance.favorites.clear();
        try {
            // With nothing stored, the default "[]" yields an empty list. An entry without "url"
            // throws and stops the loop there, so entries before it stay loaded and later ones are
            // dropped. A missing title does not throw because optString is used.
            JSONArray array = new JSONArray(instance.preferences.getString("favorites", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                instance.favorites.add(new Favorite(entry.optString("title"), entry.getString("url")));
            }
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

    public static void remove(Favorite favorite) {
        // Removes the first element equal to the argument; if none matches, the unchanged list is
        // still persisted and listeners are still notified.
        instance.favorites.remove(favorite);
        instance.changed();
    }

    public static void removeAll() {
        instance.favorites.clear();
        instance.changed();
    }

    public ArrayList<Favorite> getFavorites() {
        // Returns a copy so callers can reorder or edit it without touching the stored list;
        // saveFavorites() is how an edited order comes back.
        return new ArrayList<>(favorites);
    }

    public boolean isEmpty() {
        return favorites.isEmpty();
    }

    public boolean isFull() {
        // Uses >= so the list is full at exactly MAX_FAVORITES: with 99 stored the next add
        // succeeds, and with 100 stored add returns false.
        return favorites.size() >= MAX_FAVORITES;
    }

    public boolean isLimitReached() {
        return isFull();
    }

    /**
     * False when the list is full.
     */
    public boolean add(Favorite favorite) {
        if (isFull()) {
            return false;
        }
        favorites.add(favorite);
        changed();
        return true;
    }

    /**
     * Puts the edited favorite in the place of the old one.
     */
    public void replace(Favorite old, Favorite edited) {
        // indexOf matches with equals(); if old is not in the list, nothing is stored and no
        // listener is called.
        int index = favorites.indexOf(old);
        if (index < 0) {
            return;
        }
        favorites.set(index, edited);
        changed();
    }

    /**
     * Keeps the favorites in the given order.
     */
    public void saveFavorites(ArrayList<Favorite> ordered) {
        favorites.clear();
        favorites.addAll(ordered);
        changed();
    }

    public void addListener(FavoritesListener listener) {
        // A repeated registration is ignored, so each listener is called once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(FavoritesListener listener) {
        listeners.remove(listener);
    }

    private void changed() {
        if (preferences != null) {
            // Rebuilds the whole JSON array on each change, in list order, which is the order
            // init() reads back.
            JSONArray array = new JSONArray();
            try {
                for (Favorite favorite : favorites) {
                    array.put(new JSONObject().put("title", favorite.getTitle()).put("url", favorite.getUrl()));
                }
            } catch (JSONException e) {
                Logger.error(e);
            }
            // apply() writes asynchronously, but the in-memory list already holds the change, so
            // readers of this manager see it at once.
            preferences.edit().putString("favorites", array.toString()).apply();
        }
        // Iterates over a copy so a listener may add or remove listeners during its callback; each
        // listener gets its own copy of the favorites.
        for (FavoritesListener listener : new ArrayList<>(listeners)) {
            listener.onFavoritesChanged(getFavorites());
        }
    }
}
