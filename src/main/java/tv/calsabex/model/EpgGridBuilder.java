package tv.calsabex.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

import org.json.JSONObject;

import tv.calsabex.presenter.IpTvPresenter;

/**
 * Builds one model Channel per epg3 entry, each holding its programmes as tv.calsabex.Channel items.
 */
public class EpgGridBuilder {

    private GsonBuilder gsonBuilder = null;
    private Gson gson = null;

    private ArrayList<Channel> channels = new ArrayList<>();

    private EpgResponse response;

    /**
     * offset is in milliseconds and is added in whole seconds to the start and end times: 3600000
     * adds 3600 and 1500 adds 1.
     */
    public EpgGridBuilder(JSONObject json, long offset){

        gsonBuilder = new GsonBuilder();
        gson = gsonBuilder.create();

        response = gson.fromJson(json.toString(), EpgResponse.class);

        // No epg3 gives no channels and a channel without epg no programmes; a missing id throws.
        for (EpgChannel epgChannel : response.getEpgChannels()){

            Channel channel = new Channel(tv.calsabex.presenter.IpTvPlayer.getAppContext(), null, null);
            ArrayList<tv.calsabex.Channel> programs = new ArrayList<>();

            for (int i = 0; i < epgChannel.getEpgList().size(); i++) {

                tv.calsabex.Channel program = new tv.calsabex.Channel();
                program.setCid(epgChannel.getChannelId().toString());
                program.setTitle(epgChannel.getChannelName());
                program.setStartTime(epgChannel.getEpgList().get(i).getUtStart() + offset / 1000L);
                // The last programme ends at its own start time; the grid takes its end from the next chunk
                program.setEndTime(epgChannel.getEpgList().get( i < epgChannel.getEpgList().size() - 1 ? i + 1 : i ).getUtStart() + offset / 1000L);
                program.setEpgText(epgChannel.getEpgList().get(i).getProgName());
                // The displayed start time uses the raw ut_start, without the offset.
                program.setStartLabel(IpTvPresenter.formatTime(epgChannel.getEpgList().get(i).getUtStart()));

                programs.add(program);
            }

            channel.setId(epgChannel.getChannelId().toString());
            channel.setName(epgChannel.getChannelName());
            channel.setPrograms(programs);
            channels.add(channel);
        }
    }

    public ArrayList<Channel> getChannels(){

        if (gsonBuilder == null){
            return channels;
        }
        if (response == null){
            return channels;
        }
        return channels;
    }
}
