/*
 * Named channel group built from server data, with its lock and visibility flags kept in raw form.
 */
package tv.calsabex;

import java.io.Serializable;
import java.util.ArrayList;

public class ChannelGroup implements Serializable {
    private String name;
    private String groupId;
    private int visible = 1;
    private String lockFlag;
    private boolean unlocked;
    private ArrayList<Channel> channels = new ArrayList<>();


    /**
     * Locked unless the flag is exactly "0"; a null flag counts as locked.
     */
    public boolean isLocked() {
        return lockFlag==null || !lockFlag.equals("0");
    }

    public void setLockFlag(String lockFlag) {
        this.lockFlag = lockFlag;
    }



    public boolean isUnlocked() {
        return unlocked;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    public boolean isVisible() {
        // Any non-zero value counts as visible; the default is 1.
        return visible!=0;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Stores the name upper-cased, e.g. "news" becomes "NEWS"; a null name throws
     * NullPointerException.
     */
    public void setName(String name) {

        this.name = name.toUpperCase();
    }
    public String getName() {

        return name;
    }

}
