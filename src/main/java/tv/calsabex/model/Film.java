/*
 * Holds one film's catalog details and fills them from a server JSON reply. The parsing
 * constructor reads the nested "film" object and copies each scalar key only when it is present
 * and not JSON null, so absent keys leave the field defaults in place. It then turns the images,
 * genres and videos arrays into lists of ImageInfo, KeyValue and FilmSource. Any JSONException is
 * caught and printed, so a bad value stops parsing at that point but still yields an object, and
 * getImdbRate turns the stored rating text into a number.
 */
package tv.calsabex.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * store and convert information of the film
 */
public class Film implements Serializable {

    /**
     * Set from the constructor argument rather than from the JSON, so it is filled even when the
     * reply has no film object.
     */
    public String source = "";
    /**
     * Numeric-looking fields are kept as text, with "0" kept when the JSON gives no value; callers
     * that need numbers must parse them, as getImdbRate does.
     */
    public String filmId = "0";
    public String modifyDate = "";
    public String name = "";
    public String originalName = "";
    public String viewCount = "0";
    public String description = "0";
    public String year = "0";
    public String imdbRate = "0";
    public String kinopoiskRate = "0";
    public String mpaaRate = "0";
    public String country = "";
    public String director = "";
    public String scenario = "";
    public String actors = "";
    public String studio = "0";
    public String holder = "0";
    public String awards = "0";
    public String budget = "0";
    public String bloodRate = "0";
    public String violenceRate = "0";
    public String obsceneRate = "0";
    public String obscene = "0";
    public String pornRate = "0";
    public String horrorRate = "0";
    /**
     * passProtected and favorite hold the text "false" or whatever string the server sends, not
     * booleans, so any check on them must compare strings.
     */
    public String passProtected = "false";
    public String favorite = "false";
    public String posterUrl = "";
    /**
     * The three lists stay null unless their key is present in the film object, while an empty
     * JSON array gives an empty list, so callers must tell null from empty.
     */
    public List<ImageInfo> images;
    public List<KeyValue> genres;
    public List<FilmSource> videos;
    /**
     * Stored as an int and filled by getInt from the key lenght; a value getInt cannot convert
     * throws, ends parsing in the catch, leaves this at 0 and leaves every later field unset.
     */
    public int length = 0;
    public String genreString = "";

    /**
     * Leaves every field at its default, including null lists, for building a Film by hand.
     */
    public Film() {
    }

    /**
     * object must not be null, since has is called on it directly; without a film key only source
     * is set, and imgSubdomain is used only to build posterUrl.
     */
    public Film(JSONObject object, String source, String imgSubdomain) {

        this.source = source;

        JSONObject filmInfo;
        try {
            if (object.has("film")) {
                filmInfo = object.getJSONObject("film");

                // Each guard skips keys that are missing or JSON null, so the field keeps its
                // default instead of the getter throwing for a missing key.
                if (filmInfo.has("id") && !filmInfo.isNull("id"))
                    this.filmId = filmInfo.getString("id");

                if (filmInfo.has("dt_modify") && !filmInfo.isNull("dt_modify"))
                    this.modifyDate = filmInfo.getString("dt_modify");

                if (filmInfo.has("name") && !filmInfo.isNull("name"))
                    this.name = filmInfo.getString("name");

                if (filmInfo.has("name_orig") && !filmInfo.isNull("name_orig"))
                    this.originalName = filmInfo.getString("name_orig");

                if (filmInfo.has("viewed") && !filmInfo.isNull("viewed"))
                    this.viewCount = filmInfo.getString("viewed");

                if (filmInfo.has("description") && !filmInfo.isNull("description"))
                    this.description = filmInfo.getString("description");

                if (filmInfo.has("year") && !filmInfo.isNull("year"))
                    this.year = filmInfo.getString("year");

                if (filmInfo.has("rate_imdb") && !filmInfo.isNull("rate_imdb"))
                    this.imdbRate = filmInfo.getString("rate_imdb");

                if (filmInfo.has("rate_kinopoisk") && !filmInfo.isNull("rate_kinopoisk"))
                    this.kinopoiskRate = filmInfo.getString("rate_kinopoisk");

                if (filmInfo.has("rate_mpaa") && !filmInfo.isNull("rate_mpaa"))
                    this.mpaaRate = filmInfo.getString("rate_mpaa");

                if (filmInfo.has("country") && !filmInfo.isNull("country"))
                    this.country = filmInfo.getString("country");

                if (filmInfo.has("director") && !filmInfo.isNull("director"))
                    this.director = filmInfo.getString("director");

                if (filmInfo.has("scenario") && !filmInfo.isNull("scenario"))
                    this.scenario = filmInfo.getString("scenario");

                if (filmInfo.has("actors") && !filmInfo.isNull("actors"))
                    this.actors = filmInfo.getString("actors");

                if (filmInfo.has("studio") && !filmInfo.isNull("studio"))
                    this.studio = filmInfo.getString("studio");

                if (filmInfo.has("holder") && !filmInfo.isNull("holder"))
                    this.holder = filmInfo.getString("holder");

                if (filmInfo.has("awards") && !filmInfo.isNull("awards"))
                    this.awards = filmInfo.getString("awards");

                if (filmInfo.has("budget") && !filmInfo.isNull("budget"))
                    this.budget = filmInfo.getString("budget");

                if (filmInfo.has("rate_blood") && !filmInfo.isNull("rate_blood"))
                    this.bloodRate = filmInfo.getString("rate_blood");

                if (filmInfo.has("rate_violence") && !filmInfo.isNull("rate_violence"))
                    this.violenceRate = filmInfo.getString("rate_violence");

                // Two distinct keys feed two fields here: rate_obsence fills obsceneRate and
                // rate_obscene fills obscene.
                if (filmInfo.has("rate_obsence") && !filmInfo.isNull("rate_obsence"))
                    this.obsceneRate = filmInfo.getString("rate_obsence");

                if (filmInfo.has("rate_obscene") && !filmInfo.isNull("rate_obscene"))
                    this.obscene = filmInfo.getString("rate_obscene");

                if (filmInfo.has("rate_porn") && !filmInfo.isNull("rate_porn"))
                    this.pornRate = filmInfo.getString("rate_porn");

                if (filmInfo.has("rate_horror") && !filmInfo.isNull("rate_horror"))
                    this.horrorRate = filmInfo.getString("rate_horror");

                if (filmInfo.has("pass_protect") && !filmInfo.isNull("pass_protect"))
                    this.passProtected = filmInfo.getString("pass_protect");

                if (filmInfo.has("favorite") && !filmInfo.isNull("favorite"))
                    this.favorite = filmInfo.getString("favorite");

                // The poster path is appended straight after the subdomain with no separator
                // added, so either the server path or imgSubdomain has to carry the slash between
                // them.
                if (filmInfo.has("poster") && !filmInfo.isNull("poster"))
                    this.posterUrl = "https://" + imgSubdomain + filmInfo.getString("poster");

                if (filmInfo.has("lenght") && !filmInfo.isNull("lenght"))
                    this.length = filmInfo.getInt("lenght");

                if (filmInfo.has("genre_str") && !filmInfo.isNull("genre_str"))
                    this.genreString = filmInfo.getString("genre_str");

                // Unlike the scalar keys, only presence is checked here; a JSON null or other
                // non-array value makes getJSONArray throw, which ends parsing in the catch with
                // images still null.
                if (filmInfo.has("images")) {
                    JSONArray images = filmInfo.getJSONArray("images");
                    this.images = new ArrayList<>();
                    for (int i = 0; i < images.length(); i++) {
                        // Each entry must be an object; every photo attribute starts at its
                        // default below and is overwritten only when present and not null.
                        JSONObject photo = images.getJSONObject(i);
                        String photoId = "0";
                        String photoSize = "0";
                        String photoWidth = "0";
                        String photoHeight = "0";
                        String photoUrl = "";
                        String photoType = "0";
                        String photoFormat = "0";

                        if (photo.has("id") && !photo.isNull("id")) {
                            photoId = photo.getString("id");
                        }

                        if (photo.has("size") && !photo.isNull("size")) {
                            photoSize = photo.getString("size");
                        }

                        if (photo.has("width") && !photo.isNull("width")) {
                            photoWidth = photo.getString("width");
                        }

                        if (photo.has("height") && !photo.isNull("height")) {
                            photoHeight = photo.getString("height");
                        }

                        if (photo.has("url") && !photo.isNull("url")) {
                            photoUrl = photo.getString("url");
                        }

                        if (photo.has("type") && !photo.isNull("type")) {
                            photoType = photo.getString("type");
                        }

                        if (photo.has("format") && !photo.isNull("format")) {
                            photoFormat = photo.getString("format");
                        }
                        // All seven values are strings, so argument order alone ties each one to
                        // its ImageInfo parameter, and a swap would still compile.
                        ImageInfo img = new ImageInfo(photoId, photoSize, photoWidth, photoHeight, photoUrl, photoType, photoFormat);
                        this.images.add(img);
                    }
                }

                // Each genre becomes a KeyValue of its id and name, both defaulting to "0", kept
                // in the order of the JSON array.
                if (filmInfo.has("genres")) {
                    JSONArray genres = filmInfo.getJSONArray("genres");
                    this.genres = new ArrayList<>();
                    for (int i = 0; i < genres.length(); i++) {
                        JSONObject gen = genres.getJSONObject(i);
                        String genId = "0";
                        String genreName = "0";

                        if (gen.has("id") && !gen.isNull("id")) {
                            genId = gen.getString("id");
                        }

                        if (gen.has("name") && !gen.isNull("name")) {
                            genreName = gen.getString("name");
                        }

                        KeyValue keyValue = new KeyValue(genId, genreName);
                        this.genres.add(keyValue);
                    }
                }

                if (filmInfo.has("videos")) {
                    JSONArray videos = filmInfo.getJSONArray("videos");
                    this.videos = new ArrayList<>();
                    for (int i = 0; i < videos.length(); i++) {
                        JSONObject objv = videos.getJSONObject(i);
                        String videoId = "0";
                        // contentId is the one video attribute read as an int, so it defaults to 0
                        // and a non-numeric value throws into the catch.
                        int contentId = 0;
                        String numStr = "0";
                        String title = "";
                        String size = "0";
                        String width = "";
                        String height = "";
                        String url = "";
                        String format = "0";
                        String codec = "0";

                        if (objv.has("id") && !objv.isNull("id")) {
                            videoId = objv.getString("id");
                        }

                        if (objv.has("id_content") && !objv.isNull("id_content")) {
                            contentId = objv.getInt("id_content");
                        }

                        if (objv.has("num") && !objv.isNull("num")) {
                            numStr = objv.getString("num");
                        }

                        if (objv.has("title") && !objv.isNull("title")) {
                            title = objv.getString("title");
                        }

                        if (objv.has("size") && !objv.isNull("size")) {
                            size = objv.getString("size");
                        }

                        if (objv.has("width") && !objv.isNull("width")) {
                            width = objv.getString("width");
                        }

                        if (objv.has("height") && !objv.isNull("height")) {
                            height = objv.getString("height");
                        }

                        if (objv.has("url") && !objv.isNull("url")) {
                            url = objv.getString("url");
                        }

                        if (objv.has("format") && !objv.isNull("format")) {
                            format = objv.getString("format");
                        }

                        if (objv.has("codec") && !objv.isNull("codec")) {
                            codec = objv.getString("codec");
                        }
                        // Ten values go in by position and nine are strings, so as with ImageInfo
                        // a misordered argument is not caught by the compiler.
                        FilmSource filmSource = new FilmSource(videoId, contentId, numStr, title, size, width, height, url, format, codec);
                        this.videos.add(filmSource);
                    }
                }
            }

        } catch (JSONException e) {
            // Fields assigned before the failing key keep their values and the rest stay at
            // defaults; a list being filled when the error hits keeps the entries added so far.
            e.printStackTrace();
        }
    }

    /**
     * Float.valueOf parses the stored text: the default "0" gives 0.0 and "7.5" gives 7.5, but an
     * empty or non-numeric string throws NumberFormatException to the caller.
     */
    public Float getImdbRate() {
        return Float.valueOf(this.imdbRate);
    }
}
