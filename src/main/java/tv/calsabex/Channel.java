/*
 * Holds one TV channel or programme entry, serializable so it can be passed between screens, with
 * its EPG text, catch-up flags and a nested list of child entries. Times are kept both as numbers
 * and as text. When the numeric field is still 0, the start and end getters parse the text
 * instead, so text set through setEndTimeText, which leaves endTime alone, is still reported by
 * getEndTime. Several setters take "1"-or-other strings or ints from server data and reduce them
 * to booleans. The bitmap is transient, so it is null after deserialization and must be set again.
 */
package tv.calsabex;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

import tv.calsabex.presenter.IpTvPresenter;

public class Channel implements Serializable {

    private String key;
    private String cid = "";
    private String title = "";
    private String iconUrl = "";
    private String epgText = "";
    private String catchup = "0";
    private boolean archive;
    private boolean reminder;
    private boolean shown = true;

    private String description = "";
    private boolean starred = false;
    private String startTimeText = "0";
    private String endTimeText = "0";
    private long startTime = 0;
    private long endTime = 0;
    private String startLabel = "0";
    private int index = 0;
    private transient Bitmap bitmap;

    public String getStartLabel() {
        return startLabel;
    }

    public void setStartLabel(String startLabel) {
        this.startLabel = startLabel;
    }

    public boolean isPlayable() {
        return playable;
    }

    public void setPlayable(boolean playable) {
        this.playable = playable;
    }

    private boolean playable = true;
    private String streamUrl = "";
    private long timeKey = 0;
    private String extraText = "";
    private String extraInfo = "";
    private boolean selected;
    private boolean pinned;
    private boolean locked;
    /**
     * Starts as an empty list, so getChildren returns null only if setChildren was given null.
     */
    private ArrayList<Channel> children = new ArrayList<>();

    private long lastUpdate = 0;
    private String password;
    private boolean fromGrid;
    private boolean last;

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    /**
     * Returns timeKey as text when it is non-zero, otherwise the startTime field; e.g. timeKey 0
     * and startTime 3600 give "3600".
     */
    public String getTimeKey() {
        if (timeKey ==0)
            return String.valueOf(startTime);
        else
            return String.valueOf(timeKey);
    }

    public void setTimeKey(long timeKey) {
        this.timeKey = timeKey;
    }

    /**
     * When startTime is 0, parses startTimeText, skipping empty text and the literal "null"; e.g.
     * startTime 0 and text "3600" give 3600, and the default text "0" gives 0. Parsing uses
     * Integer.parseInt, so text outside the int range throws NumberFormatException.
     */
    public long getStartTime() {
        if (startTime==0 && !startTimeText.isEmpty() && !startTimeText.equals("null"))
            return Integer.parseInt(startTimeText);
        else
            return startTime;
    }


    /**
     * Keeps startTimeText in step, so both forms agree.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
        startTimeText = String.valueOf(startTime);
    }

    public long getEndTime() {
        if (endTime==0 && !endTimeText.isEmpty() && !endTimeText.equals("null"))
            return Integer.parseInt(endTimeText);
        else
            return endTime;
    }

    /**
     * Unlike setStartTime, this leaves endTimeText unchanged; getEndTime returns this value
     * whenever it is non-zero.
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;

    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getCatchup() {
        return catchup;
    }

    public void setCatchup(String catchup) {
        this.catchup = catchup;
    }





    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns 0 unless both start and end are known (non-zero); otherwise both second-based times
     * are scaled by 1000 and subtracted.
     */
    public int getDuration() {
        if (getStartTime() != 0 && getEndTime() != 0) {
            int start = (int) getStartTime() * 1000;
            int end = (int) getEndTime() * 1000;
            return end -start;
        }
        else
            return 0;

    }

    /**
     * Uses the same zero guard as getDuration, then subtracts the start, scaled by 1000, from the
     * current clock in milliseconds.
     */
    public int getElapsedTime() {
        if (getStartTime() != 0 && getEndTime() != 0) {
            int now = (int)  System.currentTimeMillis();
            int start = (int) getStartTime() * 1000;
            return now-start;
        }
        else
            return 0;
    }


    public void setReminder(boolean reminder) {
        this.reminder = reminder;
    }

    /**
     * Only 1 sets the flag; every other value clears it.
     */
    public void setReminder(int reminder) {
        if (reminder == 1)
            this.reminder = true;
        else
            this.reminder = false;
    }
    /**
     * Only the exact string "1" sets the flag, so "true" clears it; a null argument throws
     * NullPointerException.
     */
    public void setReminder(String reminder) {
        if (reminder.equals("1"))
            this.reminder = true;
        else
            this.reminder = false;
    }

    public boolean isReminder() {
        return reminder;
    }



    /**
     * Follows the same "1" rule as setReminder(String); the field stays true until this is called.
     */
    public void setShown(String shown) {
        if (shown.equals("1"))
            this.shown = true;
        else
            this.shown = false;
    }



    public ArrayList<Channel> getChildren() {
        return children;
    }

    public void setChildren(ArrayList<Channel> children) {
        this.children = children;
    }



    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }



    public boolean isStarred() {
        return starred;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public boolean isArchive() {
        return archive;
    }
    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    public void setArchive(String archive) {
        if (archive.equals("1"))
            this.archive = true;
        else
            this.archive = false;
    }


    public String getStartTimeText() {
        return startTimeText;
    }

    /**
     * Also sets startTime when the text is non-empty, so that text must be a decimal number or
     * Long.parseLong throws NumberFormatException; empty text leaves startTime as it was.
     */
    public void setStartTimeText(String startTimeText) {
        this.startTimeText = startTimeText;
        if (!startTimeText.isEmpty()) {
            this.startTime = Long.parseLong(startTimeText);
        }
    }

    public String getEndTimeText() {
        return endTimeText;
    }

    public void setEndTimeText(String endTimeText) {
        this.endTimeText = endTimeText;
    }

    /**
     * The first line of epgText is the programme title; e.g. "News\nDaily report" gives "News",
     * and text with no newline is returned whole.
     */
    public String getEpgTitle() {
        if(epgText == null)
            return "";

        String[] lines = epgText.split("\n");
        return lines[0];
    }

    public void setEpgText(String text) {
        this.epgText = text;
    }

    public String getEpgText() {
        if(epgText == null)
            return "";

        return epgText;
    }

    /**
     * The second line is the description: "News\nDaily report\nMore" gives "Daily report", later
     * lines are ignored, and single-line text gives "".
     */
    public String getEpgDescription() {
        if(epgText == null)
            return "";

        String[] lines = epgText.split("\n");
        if (lines.length > 1)
            return lines[1];
        else
            return "";
    }



    public String getCid() {
        return cid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Formats start and end through the presenter and joins them as "start - end".
     */
    public String getTimeText() {
        return IpTvPresenter.formatTime(getStartTime()) + " - " + IpTvPresenter.formatTime(getEndTime());
    }

    public void setFromGrid(boolean fromGrid) {
        this.fromGrid = fromGrid;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }
}
