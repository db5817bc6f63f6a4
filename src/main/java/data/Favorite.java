/*
 * An immutable pair of title and URL; the editor and the importer store an empty title rather than
 * null.
 */
package data;

/**
 * A saved URL with an optional title.
 */
public class Favorite {
    private final String title;
    private final String url;

    public Favorite(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
