package tv.calsabex;

import static org.junit.Assert.*;

import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import tv.calsabex.model.Film;
import tv.calsabex.model.VodGenreList;

/** The rules the VOD jobs rest on: pages of a genre, the vod_list parameters, the film reply. */
@RunWith(RobolectricTestRunner.class)
public class VodRulesTest {

    private static JSONObject json(String s) throws Exception {
        return new JSONObject(s.replace('\'', '"'));
    }

    /** Pages append to the genre whose id the request named, with the server's total; unknown ids drop rows; clear empties. */
    @Test
    public void pagesAppendToTheirGenre() throws Exception {
        VodGenreList list = new VodGenreList(RuntimeEnvironment.getApplication(), json("{'genres':[{'id':'5','name':'Comedy'},{'name':null}]}"));
        assertEquals("ALL", list.genres.get(0).getUpperTitle());
        assertEquals("", list.genres.get(2).getName());
        list.parseVodPage("5", json("{'total':'3','count':2,'page':1,'rows':[{'id':'1','name':'A','poster':'/p/1.png'},{'id':'2','name':'B'}]}"));
        list.parseVodPage("5", json("{'total':3,'count':1,'page':2,'rows':[{'id':'3','name':'C','description':'d'}]}"));
        list.parseVodPage("9", json("{'total':1,'count':1,'page':1,'rows':[{'id':'4','name':'D'}]}"));
        Genre comedy = list.genres.get(1);
        assertEquals(3, comedy.getItems().size());
        assertEquals(3, comedy.total);
        assertEquals(2, comedy.page);
        assertEquals("3", comedy.getItems().get(2).getFid());
        assertEquals("/p/1.png", comedy.getItems().get(0).getPoster());
        assertEquals(0, list.genres.get(0).getItems().size());
        list.clearItems();
        assertEquals(0, comedy.getItems().size());
    }

    /** genre is left out for "all" (id 0), the query only when there is none. */
    @Test
    public void vodListParameters() {
        DataStore store = new DataStore(RuntimeEnvironment.getApplication());
        Uri all = Uri.parse(store.buildVodListUrl("sid", "last", "2", "20", "0", null));
        assertTrue(all.getPath().endsWith("/api/json/vod_list"));
        assertEquals("2", all.getQueryParameter("page"));
        assertEquals("last", all.getQueryParameter("type"));
        assertFalse(all.getQueryParameterNames().contains("genre"));
        assertFalse(all.getQueryParameterNames().contains("query"));
        Uri search = Uri.parse(store.buildVodListUrl("sid", "text", "1", "20", "3", "ewa lis"));
        assertEquals("3", search.getQueryParameter("genre"));
        assertEquals("ewa lis", search.getQueryParameter("query"));
    }

    /** vod_info: texts, poster URL, one source per video labelled by its height or format; a bad length stops the parse. */
    @Test
    public void filmParsing() throws Exception {
        Film film = new Film(json("{'film':{'id':'7','name':'N','name_orig':'O','rate_imdb':'7.8','poster':'/img/7.png','lenght':90,"
                + "'videos':[{'id':'71','id_content':7,'title':'N','height':'720'},{'id':'72','title':'N','format':'mp4'}]}}"), "", "host");
        assertEquals("O", film.originalName);
        assertEquals(7, film.getImdbRate().intValue());
        assertEquals("https://host/img/7.png", film.posterUrl);
        assertEquals("71", film.videos.get(0).fid);
        assertEquals("720p", film.videos.get(0).quality);
        assertEquals("mp4", film.videos.get(1).label);
        assertEquals("0", new Film(json("{'film':{}}"), "", "host").imdbRate);
        Film bad = new Film(json("{'film':{'name':'N','lenght':'long','videos':[]}}"), "", "host");
        assertEquals("N", bad.name);
        assertNull(bad.videos);
        assertTrue(new Film(json("{}"), "", "host").name.isEmpty());
    }
}
