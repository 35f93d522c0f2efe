/*
 * Callback that receives the loaded channel groups together with a nested list of Channel lists in
 * one call.
 */
package tv.calsabex.view;

import java.util.ArrayList;

import tv.calsabex.Channel;
import tv.calsabex.ChannelGroup;

public interface ChannelsCallback {
    void onChannelsLoaded(ArrayList<ChannelGroup> groups, ArrayList<ArrayList<Channel>> channels);
}
