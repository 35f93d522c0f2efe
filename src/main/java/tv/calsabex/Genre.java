/*
 * Serializable named group of FilmItem entries with a display title plus paging and state
 * counters; the adapters read its items and upper-cased title.
 */
package tv.calsabex;

import java.io.Serializable;
import java.util.ArrayList;

public class Genre implements Serializable {

    private String title = "";
    private String name = "";

    public ArrayList<FilmItem> items = new ArrayList<FilmItem>();

    public int lastPlayed = 0;
    public int watched = 0;
    public int sortOrder = 1;
    public int state = 0;
    public int page, total, pages, count;

    public Genre(){

    }

    public Genre(String name, String title) {

        this.name = name;
        this.title = title;
    }

    /**
     * A null items yields a new empty list that is not stored, so adding to it leaves the genre
     * unchanged.
     */
    public ArrayList<FilmItem> getItems() {
        if (items != null){
            return items;
        }
        return new ArrayList<FilmItem>();
    }

    public String getName() {
        return name;
    }

    public String getUpperTitle() { return title.toUpperCase(); }
}
