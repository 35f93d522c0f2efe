/*
 * Draws a scrollable programme guide: a pinned time header, one row per visible channel with its
 * programmes laid out along a time axis, a pinned channel column with logos, and a vertical line
 * at the current time. Time maps to x as (seconds - startTime) * pixelsPerHour / 3600, with
 * startTime fourteen days before construction and a 28-day span, and rows map to y as headerHeight
 * + row * rowHeight. setGridViewData merges data into allChannels, and setFilter copies the
 * matching channels into visibleChannels, which drawing, hit tests and eviction all read. When
 * refresh is enabled, onDraw asks the listener for missing 12-hour chunks around the visible span
 * and drops chunks outside it. Taps resolve to a programme that is passed to the listener.
 */
package tv.calsabex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimeZone;
import java.util.TimerTask;

import calsabex.tv.R;
import tv.calsabex.model.Channel;
import tv.calsabex.res.Styleable;

public class EpgGridView extends View {

    /**
     * Callbacks from the grid. Every one is called without a null check, so a listener must be set
     * before the view is touched or drawn.
     */
    interface GridListener {
        void onLoadRequested(long startTime, int chunkHours);

        void onProgrammeClick(tv.calsabex.Channel programme);

        void onScrollingChanged(final boolean isScrolling);

        void onDateChanged(String date);
    }

    /**
     * Sizes are converted from dp at construction, so on a density-2 screen one hour spans 400 px
     * and a row is 140 px tall.
     */
    private int pixelsPerHour = dpToPx(200);
    private int rowHeight = dpToPx(70);
    private int channelColumnWidth = dpToPx(70);
    private int headerHeight = dpToPx(50);
    private int hourTickHeight = dpToPx(15);
    private int halfHourTickHeight = dpToPx(10);
    private float textSize = dpToPx(14);
    private Paint scalePaint ;
    private Paint strokePaint ;
    private Paint scaleBackgroundPaint;
    private Paint descriptionPaint ;
    private Paint titlePaint;
    private Paint itemPaint;
    private Paint whitePaint;
    private Paint channelBarPaint;
    private int evenRowColor ;
    private int oddRowColor ;
    private Paint rightTextPaint ;
    private Paint nowIndicatorPaint;
    private Rect itemBounds;
    private RectF itemRect;
    /**
     * Fires every two seconds from a background Timer thread, which is why it only calls
     * postInvalidate.
     */
    private RefreshTask refreshTask = new RefreshTask();
    /**
     * allChannels holds every merged channel, and visibleChannels holds the same Channel objects
     * that pass the filter, so a change to a programme list through one list is seen through the
     * other.
     */
    private ArrayList<Channel> allChannels = new ArrayList<>();
    private ArrayList<Channel> visibleChannels = new ArrayList<>();
    protected String currentDate;
    private long startTime;
    private long endTime;
    /**
     * Twelve hours in seconds, so each load request covers one half day.
     */
    private final int chunkSeconds = 43200;
    /**
     * Start seconds of chunks already requested from the listener, stored as int.
     */
    private ArrayList<Integer> loadedChunks = new ArrayList<>();
    /**
     * Makes the first size change centre the grid on now, and later size changes leave the scroll
     * alone.
     */
    private boolean scrolledToNow = false;
    private String filter = "";
    int layoutMode = 1;
    private   Channel currentChannel;
    /**
     * Points to the most recently built grid and is cleared on detach only if it still points to
     * this one.
     */
    private static EpgGridView instance ;
    private Bitmap channelLogo,shadowBitmap;
    /**
     * Gates both the timed redraws and the chunk loading done in onDraw.
     */
    private boolean refreshEnabled = false;
    private Context context;

    private GridListener listener;
    private long lastTouchTime;
    private float touchDownX;
    private float touchDownY;
    private GestureDetector gestureDetector;
    private Scroller scroller;
    private Timer refreshTimer;
    /**
     * The last aligned range given to loadRange, so that an unchanged range is skipped.
     */
    private long lastLoadStart = 0;
    private long lastLoadEnd = 0;

    public EpgGridView(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public EpgGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public EpgGridView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    public void setEpgGridViewListener(GridListener listener) {
        this.listener = listener;
    }

    /**
     * The linear scan returns the first visible row whose id matches. An id that no visible
     * channel has also gives 0.
     */
    public int indexOfChannel(String channelId) {
        int visibleChannelsSize = visibleChannels.size();
        for (int counter = 0; counter < visibleChannelsSize; counter++) {
            if (channelId.equals(visibleChannels.get(counter).getId())) {
                return counter;
            }
        }
        return 0;
    }

    /**
     * Rebuilds visibleChannels from allChannels and resets the vertical scroll to the top, since
     * the old row offset may not exist in the new list. An empty group name shows every channel,
     * and any other name keeps only exact group matches.
     */
    public void setFilter(String groupName) {
        filter = groupName;
        setScrollY(0);

        visibleChannels.clear();

        if (filter.isEmpty()) {
            visibleChannels.addAll(allChannels);
            postInvalidate();
            return;
        }

        for (Channel channel : allChannels) {
            if (channel.getGroup().equals(filter)) {
                visibleChannels.add(channel);
            }
        }

        postInvalidate();
    }

    /**
     * Each chunk is merged into allChannels by channel id: new channels are added, and a known
     * channel gets the programmes it lacks; a chunk's last programme, which ends at its own start,
     * then ends where the next one starts. The filter is then applied again so visibleChannels
     * stays in step with the new data.
     */
    public void setGridViewData(ArrayList<Channel> data) {
        // The inner scan keeps the last channel whose id matches, and a channel seen for the first
        // time is added unchanged, so its end times are not adjusted here.
        for (int counter = 0; counter < data.size(); counter++) {
            Channel known = null;
            for (Channel channel : allChannels)
                if (channel.getId().equals(data.get(counter).getId()))
                    known = channel;
            if (known == null) {
                allChannels.add(data.get(counter));
                continue;
            }
            ArrayList<tv.calsabex.Channel> newPrograms = data.get(counter).getPrograms();
            int newProgramsSize = newPrograms.size();
            // A programme whose start time is already present is treated as a duplicate and is
            // dropped.
            for (int programIndex = 0; programIndex < newProgramsSize; programIndex++) {
                boolean had = false;
                for (tv.calsabex.Channel old : known.getPrograms())
                    had |= old.getStartTime() == newPrograms.get(programIndex).getStartTime();
                if (!had)
                    known.getPrograms().add(newPrograms.get(programIndex));
            }
            // For each pair, a later programme pulls this one's end back to its own start when
            // this one has zero length or overlaps it. With starts 10, 30 and 20 and a first end
            // of 10, the end becomes 30 and then 20, so it settles on the earliest later start.
            for (tv.calsabex.Channel programme : known.getPrograms())
                for (tv.calsabex.Channel next : known.getPrograms())
                    if (next.getStartTime() > programme.getStartTime() && (programme.getEndTime() == programme.getStartTime()
                            || next.getStartTime() < programme.getEndTime()))
                        programme.setEndTime(next.getStartTime());
        }
        setFilter(this.filter);
    }
    public void setStripeToCurTime(){
        // Centres the current time in the view. At 200 px per hour and 1000 px width, a time 336
        // hours after startTime gives x 67200, and the scroll becomes 66700.
        int timex = (int) (System.currentTimeMillis() / 1000);
        timex = (int) ((timex - startTime) * pixelsPerHour / 3600);
        int width = getWidth();
        timex -= (width / 2);
        this.setScrollX(timex);
        postInvalidate();
    }
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Runs the initial scroll only once. This version also subtracts the channel column, so
        // now sits in the middle of the area to the right of it.
        if (scrolledToNow) {
            return;
        }

        int timex = (int) (System.currentTimeMillis() / 1000);
        timex = (int) ((timex - startTime) * pixelsPerHour / 3600);
        timex -= channelColumnWidth;
        timex -= (w - channelColumnWidth) / 2;
        this.scrollTo(timex, 0);

        scrolledToNow = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector sees the event first, so scrolls and flings move the view before
        // the scrolling flags below are reported.
        gestureDetector.onTouchEvent(event);

        if ((event.getAction() & MotionEvent.ACTION_MASK)
                == MotionEvent.ACTION_MOVE) {
            listener.onScrollingChanged(true);
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            listener.onScrollingChanged(false);
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // A new touch stops any running fling, so the finger takes over from where the view
            // has come to rest.
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                lastTouchTime = System.currentTimeMillis();
                touchDownX = event.getX();
                touchDownY = event.getY();

                break;

        }

        if (gestureDetector.onTouchEvent(event)) {
            return true;
        } else {
            if (event.getPointerCount() == 1) {
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    listener.onScrollingChanged(false);
                }
            }
        }
        return true;
    }

    public void setRefreshEnabled(boolean refreshEnabled) {
        this.refreshEnabled = refreshEnabled;
    }

    private tv.calsabex.Channel programmeAt(final int x, final int y) {
        // Coordinates arrive already offset by scroll. With a 50 px header and 70 px rows, y 200
        // gives (200 - 50) / 70 = row 2.
        int selectedChannel = (y - headerHeight) / rowHeight;
        if (selectedChannel > visibleChannels.size() - 1)
            return null;

        // Taps on the pinned header or on the pinned channel column, both measured against the
        // current scroll, select nothing.
        if (y < headerHeight + this.getScrollY())
            return null;

        if (x < channelColumnWidth + this.getScrollX())
            return null;

        Channel channel = visibleChannels.get(selectedChannel);
        for (int counter = 0; counter < channel.getPrograms().size(); counter++) {
            tv.calsabex.Channel programme = channel.getPrograms().get(counter);
            // The programme's span is found from the same time-to-pixel mapping that onDraw uses,
            // with its start included and its end excluded.
            int startPos = (int) ((programme.getStartTime() - startTime) * pixelsPerHour / 3600L);
            int stopPos = (int) ((programme.getEndTime() - startTime) * pixelsPerHour / 3600L);
            if (x >= startPos && x < stopPos) {
                // A hit marks the programme as selected and from the grid, and stores its start
                // day as a ddMMyy string before it is returned.
                SimpleDateFormat formatter = new SimpleDateFormat("ddMMyy");
                Date date = new Date(programme.getStartTime() * 1000);
                programme.setCatchup(formatter.format(date));
                programme.setSelected(true);
                programme.setFromGrid(true);

                return programme;
            }
        }
        return null;
    }

    private void initView(Context context, final AttributeSet attrs, int defStyle) {
        // The static instance is set on every construction, so it always refers to the most
        // recently built view.
        instance = this;
        this.context = context;
        refreshTimer = new Timer();
        // Starts a timer that fires every two seconds. It keeps running until the view is
        // detached.
        refreshTimer.schedule(refreshTask, 2000, 2000);

        scaleBackgroundPaint = new Paint();
        scaleBackgroundPaint.setColor(getResources().getColor(R.color.grid_scale_background_color));

        scalePaint = new Paint();
        scalePaint.setColor(getResources().getColor(R.color.colorWhite));
        scalePaint.setAntiAlias(true);
        scalePaint.setTextAlign(Paint.Align.CENTER);


        scalePaint.setTextSize(dpToPx(14));
        rightTextPaint = new Paint();
        rightTextPaint.setTextAlign(Paint.Align.RIGHT);

        Paint.FontMetrics fm = new Paint.FontMetrics();
        rightTextPaint.getFontMetrics(fm);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);

        descriptionPaint = new Paint();
        descriptionPaint.setAntiAlias(true);

        descriptionPaint.setTextSize(dpToPx(16));
        descriptionPaint.setColor(getResources().getColor(R.color.font_color_items));

        titlePaint = new Paint();
        titlePaint.setAntiAlias(true);
        titlePaint.setTextSize(dpToPx(18));
        titlePaint.setColor(getResources().getColor(R.color.font_color_items));

        itemPaint = new Paint();
        evenRowColor = getResources().getColor(R.color.grid_channel_items_background_color);
        oddRowColor = getResources().getColor(R.color.grid_channel_items_background_color_1);

        whitePaint = new Paint();
        int whiteTextColor = getResources().getColor(R.color.font_color_white);
        whitePaint.setColor(whiteTextColor);

        channelBarPaint = new Paint();
        channelBarPaint.setColor(getResources().getColor(R.color.grid_channel_bar_background_color));

        nowIndicatorPaint = new Paint();
        nowIndicatorPaint.setColor(getResources().getColor(R.color.grid_currenttime_vertical_indicator));

        shadowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shadow_bitmap);
        // The shadow strip is 23 px wide and one row tall, and it is drawn at the right edge of
        // the channel column.
        shadowBitmap = Bitmap.createScaledBitmap(shadowBitmap, 23, rowHeight, false);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleable.EpgGridView, defStyle, 0);

        // The scrollable span runs from fourteen days before now to fourteen days after it, in
        // epoch seconds.
        this.startTime = ((int) (System.currentTimeMillis() / 1000)) - (86400 * 14);
        this.endTime = startTime + (86400 * 28);
        this.setHorizontalScrollBarEnabled(true);
        this.setVerticalScrollBarEnabled(true);
        try {
            // scrollbars of a custom view are only set up through this hidden View method
            Method m = View.class.getDeclaredMethod("initializeScrollbars", new Class[]{TypedArray.class});
            m.invoke(this, new Object[]{typedArray});
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Gesture handling needs the scroller, and onDraw checks it to hold back loading while a
        // fling runs.
        gestureDetector = new GestureDetector(context, new GridGestureListener());
        scroller = new Scroller(context);

        // The attributes are recycled only after the reflective call has read them for scrollbar
        // setup.
        typedArray.recycle();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the periodic redraws, so no redraw is posted to a view that has left the window.
        refreshTimer.cancel();
        if (instance == this) instance = null;
    }

    @Override
    public void computeScroll() {
        // Each frame of a fling moves the view to the scroller's current point, and a change is
        // reported so the scrollbars follow.
        if (scroller.computeScrollOffset()) {
            int oldX = getScrollX();
            int oldY = getScrollY();
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();

            scrollTo(x, y);
            if (oldX != getScrollX() || oldY != getScrollY()) {
                onScrollChanged(getScrollX(), getScrollY(), oldX, oldY);
            }
        }

    }

    class RefreshTask extends TimerTask {
        @Override
        public void run() {
            if (refreshEnabled) {
                postInvalidate();
            }
        }
    }

    private class GridGestureListener extends GestureDetector.SimpleOnGestureListener {
        boolean verticalScrollable = true;
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // Screen coordinates are turned into content coordinates before the hit test, which
            // works in scrolled space.
            int x = (int) event.getX() + getScrollX();
            int y = (int) event.getY() + getScrollY();

            tv.calsabex.Channel programme = programmeAt(x, y);
            if (programme != null) {
                listener.onProgrammeClick(programme);

            }

            return super.onSingleTapConfirmed(event);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Vertical movement is allowed only when the channel rows are taller than the view.
            // This is decided again on each touch down.
            if (visibleChannels.size() * rowHeight > getHeight()) {
                verticalScrollable = true;
            } else {
                verticalScrollable = false;
            }

            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceY is clamped so the scroll stays between 0 and the point where the last row
            // meets the bottom edge. With 10 rows of 70 px, a 50 px header and a 500 px view, the
            // maximum is 250.
            if (getScrollY() + distanceY < 0) {
                distanceY = -getScrollY();
            }

            int maxScrollY = (visibleChannels.size() * rowHeight + headerHeight) - getHeight();

            if (getScrollY() + distanceY > maxScrollY) {
                distanceY = -getScrollY() + maxScrollY;
            }

            if (verticalScrollable) {
                scrollBy((int) distanceX, (int) distanceY);
            } else {
                scrollBy((int) distanceX, 0);
            }

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings use the same ranges that the scrollbars report, and minimum x and y are 0.
            final int maxX = computeHorizontalScrollRange();
            final int maxY = computeVerticalScrollRange();

            if (verticalScrollable) {
                scroller.fling(getScrollX(), getScrollY(), -(int) velocityX, -(int) velocityY, 0, maxX, 0, maxY);
            } else {
                // When vertical movement is off, the fling starts from y 0 so only the horizontal
                // part has any effect.
                scroller.fling(getScrollX(), 0, -(int) velocityX, -(int) velocityY, 0, maxX, 0, maxY);
            }
            awakenScrollBars(scroller.getDuration());
            return true;
        }
    }

    void evictOutsideRange(long start, long end) {
        // Programmes are removed in place, and the index only advances when the item is kept. A
        // programme is kept only if its start lies in [start, end), so one that began before start
        // is dropped even when it runs into the range.
        for (int channelCounter = 0; channelCounter < visibleChannels.size(); channelCounter++) {
            Channel channel = visibleChannels.get(channelCounter);
            for (int programmeCounter = 0; programmeCounter < channel.getPrograms().size(); ) {
                tv.calsabex.Channel programme = channel.getPrograms().get(programmeCounter);
                if (programme.getStartTime() >= start && programme.getStartTime() < end) {
                } else {
                    channel.getPrograms().remove(programmeCounter);
                    continue;
                }
                programmeCounter++;
            }
        }

        // Chunk records outside the range are forgotten too, so scrolling back later requests them
        // again.
        for (int counter = 0; counter < loadedChunks.size(); ) {
            int chunkStartSec = loadedChunks.get(counter);
            if (chunkStartSec >= start && chunkStartSec < end) {
            } else {
                loadedChunks.remove(counter);
                continue;
            }
            counter++;
        }
    }


    void loadRange(long start, long end) {
        // Skips the whole pass when the aligned range has not moved since the last call. onDraw
        // can call this on every frame, and this keeps listener requests from repeating.
        if (lastLoadStart == start && lastLoadEnd == end) {
            return;
        }
        lastLoadStart = start;
        lastLoadEnd = end;
        // Each 12-hour step not yet recorded is requested once and recorded at once, before any
        // data comes back, so a pending chunk is never requested twice.
        for (long chunkStart = start; chunkStart < end; chunkStart+=chunkSeconds) {
            if (!loadedChunks.contains((int) chunkStart)) {
                listener.onLoadRequested(chunkStart, 12);
                loadedChunks.add((int) chunkStart);
            }
        }

        // Eviction runs only when at least one recorded chunk lies outside the new range.
        boolean chunksOutOfRange = false;
        for (int chunkStartTime : loadedChunks) {
            if (chunkStartTime >= start && chunkStartTime < end) {
                continue;
            }
            chunksOutOfRange = true;
            break;
        }

        if (chunksOutOfRange) {
            evictOutsideRange(start, end);
        }
    }

    public void loadVisibleRange() {
        // The scroll rectangle gives the visible area in content pixels.
        Rect scrollBounds = new Rect();
        scrollBounds.left = getScrollX();
        scrollBounds.top = getScrollY();
        scrollBounds.right = scrollBounds.left + getWidth();
        scrollBounds.bottom = scrollBounds.top + getHeight();

        // Load the visible time span plus one span on each side, aligned to whole chunks
        long startSec = (scrollBounds.left * 3600L / pixelsPerHour + startTime);
        long finishSec = (scrollBounds.right * 3600L / pixelsPerHour + startTime);
        long visibleSeconds = finishSec - startSec;
        // Example: a visible span of 100000 to 118000 s is 18000 s wide. The floor of 82000 /
        // 43200 is 1, giving 43200, and the ceiling of 136000 / 43200 is 4, giving 172800, so
        // three chunks are covered.
        long startLoadSec = (long) Math.floor((startSec - visibleSeconds) / (float) chunkSeconds) * chunkSeconds;
        long finishLoadSec = (long) Math.ceil((finishSec + visibleSeconds) / (float) chunkSeconds) * chunkSeconds;

        loadRange(startLoadSec, finishLoadSec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The clip bounds follow the scroll, so the time at both edges comes straight from them.
        Rect clipBounds = canvas.getClipBounds();
        long leftSec = (long) clipBounds.left * 3600 / pixelsPerHour + startTime;
        long rightSec = (long) clipBounds.right * 3600 / pixelsPerHour + startTime;

        // Loading waits until a fling has stopped and refresh is on.
        if (scroller.isFinished() && refreshEnabled) {
            loadVisibleRange();
        }

        // Rows run from the one at the clip top to one past the row at the clip bottom, limited to
        // the last channel. With no channels lastRow becomes -1 and drawing stops after the
        // header.
        int firstRow = clipBounds.top / rowHeight;

        long lastRow = (long) (clipBounds.bottom - headerHeight) / rowHeight + 1;
        lastRow = lastRow > visibleChannels.size() - 1 ? visibleChannels.size() - 1 : lastRow;
        firstRow = firstRow < 0 ? 0 : firstRow;

        // The header is drawn at the clip top, so it stays pinned while rows scroll under it.
        canvas.drawRect(clipBounds.left, clipBounds.top, clipBounds.right, headerHeight + clipBounds.top, scaleBackgroundPaint);

        // Ticks fall every 15 minutes, aligned down from the left edge. Whole hours of local time
        // get the tall tick and a label, and other quarters get the short tick.
        for (long tickTime = (int) leftSec / (60 * 15) * (60 * 15); tickTime < rightSec; tickTime += 60 * 15) {
            int positionX = (int) ((tickTime - startTime) * pixelsPerHour / 3600);
            int textUp = 0;

            // Adding the local zone offset tests for whole local hours. In a zone one hour ahead,
            // a tick at 7200 s UTC is at local 10800, a whole hour, and it gets a label.
            if ((tickTime + TimeZone.getDefault().getOffset(tickTime * 1000) / 1000) % 3600 == 0) {
                textUp = hourTickHeight;

                Date time = new Date();
                time.setTime(tickTime * 1000);
                String text = time.getHours() + ":00";
                canvas.drawText(text, positionX, headerHeight - textUp - (headerHeight - textUp - textSize) / 2 + clipBounds.top, scalePaint);
            } else {
                textUp = halfHourTickHeight;
            }

            canvas.drawLine(positionX, headerHeight - textUp + clipBounds.top, positionX, headerHeight + clipBounds.top, scalePaint);
        }

        // The date of the left edge is built as day, then a two-digit month, then the four-digit
        // year, joined with dots. The listener hears only when that text changes.
        Date time = new Date();
        time.setTime(leftSec * 1000);
        String text = time.getDate() + ".";
        if ((time.getMonth() + 1) < 10) {
            text += "0";
        }
        text += (time.getMonth() + 1) + ".";
        text += time.getYear() + 1900;
        if (currentDate == null) {
            currentDate = text;
            listener.onDateChanged(currentDate);
        } else if (!currentDate.equals(text)) {
            currentDate = text;
            listener.onDateChanged(currentDate);
        }

        if (firstRow > lastRow || lastRow == -1)
            return;

        // The clip is replaced with the area below the header, and it is saved so that it can be
        // restored after the per-programme clips.
        canvas.clipRect(clipBounds.left, clipBounds.top + headerHeight, clipBounds.right, clipBounds.bottom, Region.Op.REPLACE);
        Rect gridClipBounds = canvas.getClipBounds();

        for (long counter = firstRow; counter <= lastRow; counter++) {
            int rowTop = (int) (headerHeight + (rowHeight * counter));
            currentChannel = visibleChannels.get((int) counter);
            itemPaint.setColor(counter % 2 == 0 ? evenRowColor : oddRowColor);

            // Only programmes that overlap the visible time span are drawn, and each one is tagged
            // with its channel's icon and name on the way.
            for (tv.calsabex.Channel programme : currentChannel.getPrograms()) {
                if (programme.getEndTime() >= leftSec && programme.getStartTime() <= rightSec) {
                    programme.setBitmap(currentChannel.getIcon());
                    programme.setTitle(currentChannel.getName());
                    int start = (int) ((programme.getStartTime() - startTime) * pixelsPerHour / 3600);
                    int stop = (int) ((programme.getEndTime() - startTime) * pixelsPerHour / 3600);
                    // The drawing box is limited to the visible area below the header, and the
                    // clip is set to it so that long titles do not spill into the next programme.
                    itemBounds = new Rect(start, rowTop, stop, rowTop + rowHeight);
                    if (itemBounds.left < clipBounds.left)
                        itemBounds.left = clipBounds.left;
                    if (itemBounds.top < clipBounds.top + headerHeight)
                        itemBounds.top = clipBounds.top + headerHeight;
                    if (itemBounds.bottom > clipBounds.bottom)
                        itemBounds.bottom = clipBounds.bottom;
                    if (itemBounds.right > clipBounds.right) {
                        itemBounds.right = clipBounds.right;
                    }

                    canvas.clipRect(itemBounds, Region.Op.REPLACE);

                    // The rectangle is one pixel short on the right and bottom, which leaves a
                    // thin gap between neighbouring boxes.
                    itemRect = new RectF(start, rowTop, stop - 1, rowTop + rowHeight - 1);
                    canvas.drawRoundRect(itemRect, 1, 1, itemPaint);

                    canvas.drawText(programme.getEpgTitle(), start + dpToPx(5), rowTop + textSize + dpToPx(10), titlePaint);
                    canvas.drawText(programme.getEpgDescription(), start + dpToPx(5), rowTop + textSize + dpToPx(10) + textSize + dpToPx(10), descriptionPaint);
                }
            }
        }

        // The channel column is drawn after all programmes, so it covers any box scrolled under
        // it.
        canvas.clipRect(gridClipBounds, Region.Op.REPLACE);
        for (long counter = firstRow; counter <= lastRow; counter++) {
            int rowTop = (int) (headerHeight + (rowHeight * counter));

            currentChannel = visibleChannels.get((int) counter);
            canvas.drawBitmap(shadowBitmap, channelColumnWidth + clipBounds.left, rowTop, channelBarPaint);
            canvas.drawRect(clipBounds.left, rowTop, channelColumnWidth + clipBounds.left, rowTop + rowHeight, channelBarPaint);

            channelLogo = currentChannel.getIcon();
            if (channelLogo != null) {
                canvas.drawBitmap(channelLogo, clipBounds.left + 10, rowTop + (rowHeight / 4), strokePaint);
            }

        }

        // currentTime indicator
        long nowSec = (int) (System.currentTimeMillis() / 1000);
        // The now line is drawn only when it lies right of the channel column in the view, and it
        // runs from the header to the last row.
        int left = (int) ((nowSec - startTime) * pixelsPerHour / 3600);
        int offset = left - clipBounds.left;
        if (offset > channelColumnWidth)
            canvas.drawRect(left - 2, headerHeight, left + 2, visibleChannels.size() * rowHeight + headerHeight, nowIndicatorPaint);
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // Amounts to the 28-day span in pixels, less the view width, plus the channel column. At
        // 200 px per hour that span is 134400 px.
        int firstBoxStart = (int) ((startTime) * pixelsPerHour / 3600);
        int lastBoxEnd = (int) ((endTime) * pixelsPerHour / 3600);
        return lastBoxEnd - firstBoxStart - this.getWidth() + channelColumnWidth;
    }

    @Override
    protected int computeVerticalScrollRange() {
        // The rows plus the header, less the view height. This is negative when every row fits.
        return (visibleChannels.size() * rowHeight + headerHeight) - this.getHeight();
    }
}
