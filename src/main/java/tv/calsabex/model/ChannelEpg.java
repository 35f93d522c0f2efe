/*
 * Turns the "epg" array of one channel's JSON into a list of Channel entries, one per element and
 * in array order, each tagged with the channel id and name. An entry ends where the next one
 * starts; the final entry is marked last and not playable and ends at the close of its start day.
 * A JSON error stops the loop but keeps the entries already added.
 */
package tv.calsabex.model;

import android.content.Context;

import java.io.Serializable;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.calsabex.Channel;
import tv.calsabex.presenter.IpTvPresenter;

public class ChannelEpg implements Serializable {
    private ArrayList<Channel> programs = new ArrayList<>();
    private String channelId;

    public ChannelEpg(Context context, JSONObject jsonObject, String channelName, String channelId, long timeOffset, long endTime) {
        this.channelId = channelId;

        try {
            // A missing or null "epg" key leaves the list empty.
            if (!jsonObject.has("epg"))
                return;

            if (jsonObject.isNull("epg"))
                return;

            JSONArray jsonArray = jsonObject.getJSONArray("epg");

            //add all programs to channel
            for (int count = 0; count < jsonArray.length(); count++) {
                // Reset for each element, so an element without "ut_start" starts at 0 rather than
                // inheriting the previous start.
                long time = 0L;
                JSONObject jsonItem = jsonArray.getJSONObject(count);

                Channel prog = new Channel();
                prog.setCid(channelId);
                prog.setTitle(channelName);

                if (jsonItem.has("progname"))
                    if (!jsonItem.isNull("progname"))
                        prog.setEpgText(jsonItem.getString("progname"));

                if (jsonItem.has("ut_start"))
                    if (!jsonItem.isNull("ut_start"))
                        time = jsonItem.getLong("ut_start");

                // Start times are seconds while timeOffset is milliseconds, and only the label is
                // shifted; e.g. ut_start 1000 with timeOffset 3600000 is labelled from 4600, but
                // 1000 is stored.
                prog.setStartLabel(IpTvPresenter.formatTime(time + timeOffset / 1000L));
                prog.setStartTimeText(String.valueOf(time));
                prog.setStartTime(time);

                // If the next element lacks "ut_start", this entry's end time is left unset.
                if (count < jsonArray.length() - 1) {
                    jsonItem = jsonArray.getJSONObject(count + 1);

                    if (jsonItem.has("ut_start"))
                        if (!jsonItem.isNull("ut_start")) {
                            long nextStart = jsonItem.getLong("ut_start");
                            prog.setEndTimeText(String.valueOf(nextStart));
                            prog.setEndTime(nextStart);
                        }
                }

                // the last program of the list runs until the end of its day
                if (count == jsonArray.length() - 1) {
                    Calendar calendar = Calendar.getInstance();
                    // Seconds become milliseconds for Calendar; the end is converted back to
                    // seconds when stored below.
                    calendar.setTimeInMillis(time * 1000L);

                    Calendar calendarEnd = Calendar.getInstance();
                    // Copying the start's year, month and day gives 23:59:59 local time on the
                    // start day.
                    calendarEnd.setTime(Time.valueOf("23:59:59"));
                    calendarEnd.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
                    calendarEnd.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
                    calendarEnd.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));

                    prog.setEndTime(calendarEnd.getTimeInMillis() / 1000L);
                    prog.setLast(true);
                    prog.setPlayable(false);
                }

                this.programs.add(prog);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException nullPointerException) {
            nullPointerException.printStackTrace();
        }
    }

    public ArrayList<Channel> getPrograms() {
        return this.programs;
    }
}
