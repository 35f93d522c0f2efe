/*
 * Holds the VOD genre list from a JSON response and collects film pages into those genres. The
 * constructor puts a fixed "all" entry with id "0" first, then one Genre per "genres" element in
 * order. parseVodPage reads the paging counters into this object's fields first, then builds one
 * FilmItem per "rows" element and hands each to addItem, which files it under every genre whose
 * getName() equals the given genreId and copies the current counters onto that genre. The counters
 * are shared across calls, so each page overwrites the previous page's values.
 */
package tv.calsabex.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calsabex.tv.R;

import tv.calsabex.FilmItem;
import tv.calsabex.Genre;

public class VodGenreList implements Serializable {
    /**
     * Transient fields are skipped by Java serialization and come back null after deserialization;
     * only the genres and counters are kept.
     */
    private transient Context context;
    public ArrayList<Genre> genres = new ArrayList<>();
    private transient JSONArray genresJson;
    private transient JSONArray rows = null;
    private int count = 0;
    private int page = 0;
    /**
     * Starts at 1 and changes only when a page reports a positive total and count.
     */
    private int pages = 1;
    private int total = 0;

    public VodGenreList(Context context, JSONObject jsonObject) {
        this.context = context;
        this.genres.add(new Genre("0", context.getString(R.string.title_vodlist_all)));

        try {
            if (jsonObject.has("genres")) {
                if (!jsonObject.isNull("genres")) {
                    this.genresJson = jsonObject.getJSONArray("genres");

                    for (int j = 0; j < this.genresJson.length(); j++) {
                        JSONObject jsonObj = this.genresJson.getJSONObject(j);

                        // A missing or null name or id becomes an empty string; the genre is still
                        // added.
                        String name = "";
                        String id = "";

                        if (jsonObj.has("name")) {
                            if (!jsonObj.isNull("name")) {
                                name = jsonObj.getString("name");
                            }
                        }

                        if (jsonObj.has("id")) {
                            if (!jsonObj.isNull("id")) {
                                id = jsonObj.getString("id");
                            }
                        }

                        this.genres.add(new Genre(id, name));
                    }
                }
            }
        } catch (JSONException jsonException) {
            // A malformed element stops the loop; genres parsed before it stay in the list.
            jsonException.printStackTrace();
        }
    }

    public void parseVodPage(String genreId, JSONObject jsonObject) {
        FilmItem row = new FilmItem();

        try {
            FilmItem item;
            if (jsonObject.has("type"))
                if (!jsonObject.isNull("type"))
                    row.type = jsonObject.getString("type");
            // An absent or null counter key keeps the value from the previous page, both here and
            // in later addItem copies.
            if (jsonObject.has("total")) {
                if (!jsonObject.isNull("total")) {
                    this.total = jsonObject.getInt("total");
                    row.total = jsonObject.getInt("total");
                }
            }
            if (jsonObject.has("count")) {
                if (!jsonObject.isNull("count")) {
                    this.count = jsonObject.getInt("count");
                    row.count = jsonObject.getInt("count");
                }
            }
            if (jsonObject.has("page")) {
                if (!jsonObject.isNull("page")) {
                    this.page = jsonObject.getInt("page");
                    row.page = jsonObject.getInt("page");
                }
            }
            // Rounded up, e.g. total 45 and count 20 gives 3 pages and 40 gives 2.
            if (this.total > 0 && this.count > 0) {
                this.pages = (this.total + this.count - 1) / this.count;
                row.pages = this.pages;
            }
            if (jsonObject.has("rows")) {
                if (!jsonObject.isNull("rows")) {

                    this.rows = jsonObject.getJSONArray("rows");

                    for (int j = 0; j < this.rows.length(); j++) {

                        JSONObject jsonObj = this.rows.getJSONObject(j);

                        // A new item per row; fields absent from the row keep FilmItem's own
                        // defaults.
                        item = new FilmItem();

                        if (jsonObj.has("name")) {
                            if (!jsonObj.isNull("name")) {
                                item.setName(jsonObj.getString("name"));
                            }
                        }
                        if (jsonObj.has("id")) {
                            if (!jsonObj.isNull("id")) {
                                item.setId(jsonObj.getString("id"));
                            }
                        }
                        if (jsonObj.has("poster")) {
                            if (!jsonObj.isNull("poster")) {
                                item.setPoster(jsonObj.getString("poster"));
                            }
                        }
                        if (jsonObj.has("actors")) {
                            if (!jsonObj.isNull("actors")) {
                                item.setActors(jsonObj.getString("actors"));
                            }
                        }
                        if (jsonObj.has("description")) {
                            if (!jsonObj.isNull("description")) {
                                item.setDescription(jsonObj.getString("description"));
                            }
                        }
                        // Items whose genreId matches no genre name are not stored anywhere.
                        addItem(genreId, item);
                    }
                }
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    public void addItem(String genreId, FilmItem filmItem) {
        for (Genre genre : this.genres) {
            // Compares with the genre's name, not its id; every matching genre receives the item
            // and the current counters.
            if (genre.getName().equals(genreId)) {
                genre.items.add(filmItem);
                genre.page = this.page;
                genre.total = this.total;
                genre.pages = this.pages;
                genre.count = this.count;
            }
        }
    }

    public void clearItems() {
        // genres is public and could have been set to null from outside; then there is nothing to
        // clear.
        if (this.genres == null)
            return;

        // Only film lists are emptied; the genres and the counters stay as they were.
        for (Genre genre : this.genres) {
            genre.items.clear();
        }
    }
}
