/*
 * Model channel with a name, id, group, icon bitmap and programme list. EpgGridBuilder builds one
 * per epg3 entry with the three-argument constructor, then fills id, name and programs. loadIcon
 * fetches the icon off the main thread with Picasso and scales it through scaleBitmap, using the
 * context given to that constructor.
 */
package tv.calsabex.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.TypedValue;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Channel with a group, a lazily loaded icon and a programme list made of tv.calsabex.Channel
 * entries.
 */
public class Channel {

    private String name;
    private String id;
    private Bitmap icon = null;
    private String iconUrl;
    private String group;

    private boolean hidden;
    private boolean selected = false;
    private int index;

    private ArrayList<tv.calsabex.Channel> programs;
    private String epgText = "";

    private HashMap<Integer, ArrayList<tv.calsabex.Channel>> programMap = new HashMap<>();

    private String url;
    private Context context;

    public Channel() {
    }

    /**
     * The name argument is stored as group, not name; programs starts as an empty list.
     */
    public Channel(Context context, String name, String url){
        this.url = url;
        this.group = name;
        this.programs = new ArrayList<>();
        this.context = context;
    }

    public void setSelected(boolean selected){
        this.selected = selected;
    }

    public boolean isSelected(){
        return selected;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * Records iconUrl at once, but the bitmap arrives later on the background thread, so getIcon
     * returns null until then. When an icon is already set the download is skipped while iconUrl
     * still changes.
     */
    public void loadIcon(final String iconUrl) {
        this.iconUrl = iconUrl;

        // The icon is downloaded on a background thread
        HandlerThread thread = new HandlerThread("");
        thread.start();

        Handler handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {

                    if (icon == null){
                        // The longer side is scaled to dpToPx(70) - 20 pixels; at density 2.0 that
                        // is 140 - 20 = 120 px.
                        icon = Channel.this.scaleBitmap(Picasso.with(context).load(iconUrl).get(), dpToPx(70) - 20, true);
                    }
                    setIcon(icon);

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NullPointerException e){
                    e.printStackTrace();
                }
            }
        });
        // quitSafely lets the already posted download finish before the looper stops, so quitting
        // right after post does not cancel it.
        thread.quitSafely();
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public ArrayList<tv.calsabex.Channel> getPrograms() {
        return programs;
    }

    public void setPrograms(ArrayList<tv.calsabex.Channel> programs) {
        this.programs = programs;
    }

    /**
     * Keeps the aspect ratio and makes the longer side equal maxImageSize, enlarging small images
     * too: 200 x 100 with max 120 gives ratio min(0.6, 1.2) = 0.6 and 120 x 60. A null image
     * returns null.
     */
    public Bitmap scaleBitmap(Bitmap originalImage, float maxImageSize, boolean filter) {
        if (originalImage != null){
            float ratio = Math.min(
                    maxImageSize / originalImage.getWidth(),
                    maxImageSize / originalImage.getHeight());
            int width = Math.round(ratio * originalImage.getWidth());
            int height = Math.round(ratio * originalImage.getHeight());

            return Bitmap.createScaledBitmap(originalImage, width, height, filter);
        } else {
            return null;
        }
    }

    /**
     * Reads the stored context, so it needs the three-argument constructor.
     */
    private int dpToPx(int dp) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }
}
