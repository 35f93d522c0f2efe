package tv.calsabex;

/**
 * Tracks which channel is current and receives channels being added or removed.
 */
public interface ChannelChangeListener {
    void addChannel(Channel mChannel);
    void removeChannel(Channel mChannel);
    Channel getCurrent();
    void setCurrent(Channel current);
}
