/*
 * Callback contract for adding and removing channels and for tracking the current one.
 */
package tv.calsabex;

public interface ChannelChangeListener {
    void addChannel(Channel channel);
    void removeChannel(Channel channel);
    Channel getCurrent();
    void setCurrent(Channel current);
}
