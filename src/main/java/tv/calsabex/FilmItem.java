/*
 * Serializable record for one film entry: name, description, poster, id, rank and paging counters,
 * filled through setters and public fields. A new item's name is the search-no-result text, which
 * is what FilmAdapter.getItem hands back for an empty list.
 */
package tv.calsabex;

import java.io.Serializable;

import org.json.JSONArray;

import calsabex.tv.R;

import tv.calsabex.presenter.IpTvPlayer;

public class FilmItem implements Serializable {

    public String label = "";

    public int year = 0;
    public int viewCount = 0;
    public int duration = 0;
    public int season = 0;

    String name, description, url, poster, fid, actors;
    public String type;
    public int total, count, page, pages;

    String genre = "";
    String rank = "0";

    private JSONArray jsonCache = null;

    /**
     * Needs IpTvPlayer's application context at construction, because the name comes from string
     * resources.
     */
    public FilmItem() {
        this.name = IpTvPlayer.getAppContext().getString(R.string.search_no_result);
    }

    /**
     * Gives "" only after rank was set to null; an untouched item reports "0".
     */
    public String getRank() {
        if (rank != null) {
            return rank;
        }
        return "";
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFid() {
        return fid;
    }

    /**
     * Writes fid, the field getFid returns.
     */
    public void setId(String id) {
        this.fid = id;
    }

    public void setActors(String actors) {
        this.actors = actors;
    }

    public void setUrl(String url){
        this.url = url;
    }

    public String getPoster() {
        return poster;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }
}
