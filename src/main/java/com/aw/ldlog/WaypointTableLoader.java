/*
 * Builds, off the UI thread, a table of one route's timed waypoints from the SQLite log, newest at
 * the top, and swaps it into the activity's waypoint ScrollView. The constructor fixes every
 * display option and converts sizes to pixels. doInBackground passes four integers to
 * loadWaypoints. loadWaypoints chooses a display mode, reads the id range for the requested page
 * and walks the rows once, carrying distances, references and engine state from row to row. It
 * inserts each waypoint block at index 1, just under the title line, then adds paging links and a
 * bottom line. onPostExecute replaces the earlier table, found by the shared id 20000, using the
 * databaseAvailable and hasScrollThumbnails flags that the background build leaves behind.
 */
package com.aw.ldlog;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.aw.ldlogFree.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Runs with four Integer parameters in the order route id, page size, maximum and page number, and
 * returns the finished TableLayout for onPostExecute to attach.
 */
public class WaypointTableLoader extends AsyncTask <Integer, Integer, TableLayout> {

    /**
     * Used as the Context for every view built here and cast to Amain for every callback, so the
     * task must be created with an Amain; any other Activity makes those casts throw
     * ClassCastException.
     */
    private Activity activity;
    /**
     * Stays true unless loadWaypoints gets no database; onPostExecute then leaves the current
     * table in place and only hides the progress indicator.
     */
    private boolean databaseAvailable = true;
    /**
     * Screen density taken in the constructor; the 1.0 default is only used before that.
     */
    private float density = 1.0f;
    /**
     * The padding fields below start at zero and are filled in the constructor from integer
     * resources given in dp, scaled with the density.
     */
    private int screenPaddingTotal = 0;
    private int screenPaddingBasic = 0;
    private int listRowPaddingSpecial = 0;
    private int wpDataPaddingVertical = 0;
    private int rowPaddingVerticalLbEntry = 0;
    private int borderLineHeight = 0;
    private int basicViewPaddingHorizontal = 0;
    private int moreButtonsPaddingVertical = 0;
    /**
     * These two stay in sp and are passed with COMPLEX_UNIT_SP, so the system applies the user's
     * font scale to them.
     */
    private int textStandardSp = 0;
    private int textLbEntrySp = 0;
    /**
     * Starts as a dp value and is overwritten in place with its scaled pixel size in the
     * constructor; thumbnailBorder and thumbnailMargin are not scaled and stay raw pixel counts.
     */
    private int thumbnailSize = 40;
    private int thumbnailBorder = 1;
    private int thumbnailMargin = 4;
    /**
     * The dp defaults for button sizes are replaced by scaled values in the constructor;
     * buttonWidth ignores its default and is read from a resource instead.
     */
    private int buttonHeight = 44;
    private int buttonWidth = 36;
    private int buttonPaddingTop = 12;
    private int buttonPaddingBottom = 13;
    /**
     * Height and padding for the compact buttons and camera icons used for regular waypoints when
     * details are off.
     */
    private int smallButtonHeight = 28;
    private int smallButtonPadding = 6;
    // shared preferences
    private boolean scrollToTop;
    /**
     * Relative mode: only rows with a positive wp_dedicated are shown, and separator rows measure
     * from the last dedicated waypoint instead of the previous timed one.
     */
    private boolean entryWaypointsOnly;
    /**
     * When set, regular waypoints also get descriptions, engine start or stop text, padding and
     * full-size buttons.
     */
    private boolean showDetails;
    /**
     * When set, a distance, speed and bearing row is drawn between blocks; when off, every block
     * except the oldest gets a bottom margin that acts as a border line.
     */
    private boolean showSeparators;
    /**
     * Enables the thumbnail scroller for dedicated waypoints with photos; without it such rows get
     * a camera icon.
     */
    private boolean showPhotos;
    private boolean shortTitle;
    private boolean shortDescription;
    /**
     * When off, a dedicated waypoint gets a right-hand column holding its label and buttons above
     * the description.
     */
    private boolean narrowDescription;
    private int distanceUnit;
    private int coordinateFormat;
    private int timeFormat;
    private int foresailUnit;
    private int windStrengthUnit;
    private int tempUnit;
    /**
     * Gates the engine and sail colours of separator rows, the engine start and stop text, and the
     * whole log book row of sails, wind and weather.
     */
    private boolean engineEnabled;
    private String locale;
    /**
     * Reset at the start of each build and set when any photo scroller is created; onPostExecute
     * then asks Amain for storage permission with request code 231.
     */
    boolean hasScrollThumbnails = false;


    /**
     * Reads every display option once and converts dp values to pixels with the screen density, so
     * the background work only builds views.
     */
    WaypointTableLoader(Activity act, String loc, boolean scroll, boolean entryOnly, boolean details, boolean separators,
    boolean photos, boolean shortName, boolean shortDesc, boolean narrowDesc, int distance, int format,
    int tFormat, int foresail, int windStrength, int TempUnit, boolean engine) {

        // Options are only assigned here, so they stay fixed for the whole run; a changed
        // preference takes effect only through a new loader instance.
        activity = act;
        scrollToTop = scroll;
        entryWaypointsOnly = entryOnly;
        showDetails = details;
        showSeparators = separators;
        this.showPhotos = photos;
        shortTitle = shortName;
        shortDescription = shortDesc;
        narrowDescription = narrowDesc;
        distanceUnit = distance;
        coordinateFormat = format;
        timeFormat = tFormat;
        this.foresailUnit = foresail;
        this.windStrengthUnit = windStrength;
        this.tempUnit = TempUnit;
        engineEnabled = engine;
        locale = loc;

        // get screen density
        density = act.getResources().getDisplayMetrics().density;

        // read dimen xml values and convert them to pixels according to device resolution
        screenPaddingTotal = NavFormat.roundScaled(act.getResources().getInteger(R.integer.Screen_padding_horizontal_total_dp), density);
        // Each value is an integer resource meant as dp and is scaled once here, so the background
        // loop never touches display metrics.
        screenPaddingBasic = NavFormat.roundScaled(act.getResources().getInteger(R.integer.Screen_padding_horizontal_basic_dp), density);
        wpDataPaddingVertical = NavFormat.roundScaled(act.getResources().getInteger(R.integer.ListRow_WPdata_padding_vertical_dp), density);
        listRowPaddingSpecial = NavFormat.roundScaled(act.getResources().getInteger(R.integer.ListRow_padding_vertical_special_dp), density);
        NavFormat.roundScaled(act.getResources().getInteger(R.integer.ListRow_padding_vertical_narrow_dp), density);
        // Vertical padding of the log book row.
        rowPaddingVerticalLbEntry = NavFormat.roundScaled(act.getResources().getInteger(R.integer.Row_padding_vertical_LBentryDisp_dp), density);
        // Height used as the bottom or top margin that shows the table background as a thin line
        // between rows.
        borderLineHeight = NavFormat.roundScaled(act.getResources().getInteger(R.integer.BorderLine_vertical_height_dp), density);
        basicViewPaddingHorizontal = NavFormat.roundScaled(act.getResources().getInteger(R.integer.Basic_View_padding_horizontal_dp), density);
        // Vertical padding of the paging and bottom-line links.
        moreButtonsPaddingVertical = NavFormat.roundScaled(act.getResources().getInteger(R.integer.WP_List_buttons_more_padding_vertical_dp), density);

        // read sp values
        textStandardSp = act.getResources().getInteger(R.integer.Text_Standard_sp);
        // Only used for the text size of the log book row.
        textLbEntrySp = act.getResources().getInteger(R.integer.Text_LB_Entry_sp);

        // convert size values to pixels
        thumbnailSize = NavFormat.roundScaled(thumbnailSize, density);
        // The fields on the right still hold their dp defaults here, so this conversion must
        // happen exactly once per instance.
        buttonHeight = NavFormat.roundScaled(buttonHeight, density);
        // Button width comes from the same resource used elsewhere for option buttons, not from
        // the field's default of 36.
        buttonWidth = NavFormat.roundScaled(act.getResources().getInteger(R.integer.Option_button_vertical_width_dp), density);
        buttonPaddingTop = NavFormat.roundScaled(buttonPaddingTop, density);
        buttonPaddingBottom = NavFormat.roundScaled(buttonPaddingBottom, density);
        smallButtonHeight = NavFormat.roundScaled(smallButtonHeight, density);
        smallButtonPadding = NavFormat.roundScaled(smallButtonPadding, density);
    }



    /**
     * Runs on the UI thread before the background work; the progress indicator shown here is
     * hidden in onPostExecute.
     */
    @Override
    protected void onPreExecute() {
        ((Amain) activity).setProgressVisible(true);
    }



    /**
     * Expects at least four Integers in the order route id, page size, maximum and page number;
     * fewer throw ArrayIndexOutOfBoundsException and a null element throws NullPointerException
     * when unboxed.
     */
    @Override
    protected TableLayout doInBackground (Integer... arg) {

        return loadWaypoints(arg[0], arg[1], arg[2], arg[3]);
    }



    @Override
    protected void onProgressUpdate (Integer ... progr) {
    }



    /**
     * Runs on the UI thread with the table built in the background; only here may the view
     * hierarchy of the activity be changed.
     */
    @Override
    protected void onPostExecute(TableLayout resultTable) {

        // layout loading
        if (!isCancelled()) {

            // check if database was available
            if (databaseAvailable) {

                // get the wp container scroll view and the possibly old temp table layout
                ScrollView wpContainer = activity.findViewById(R.id.WaypointsContainer);
                // The id 20000 is the one loadWaypoints gives its outer table, so a second run
                // finds the table the first one added. A ScrollView accepts a single direct child,
                // so the old table must be removed before addView.
                TableLayout oldTable = activity.findViewById(20000);

                // remove old waypoint table, add new one
                if (oldTable != null) wpContainer.removeView(oldTable);
                // resultTable is not null here, because loadWaypoints returns the table it created
                // even when a query failed partway.
                wpContainer.addView(resultTable);

                // scroll display of waypoints to top
                if (scrollToTop) wpContainer.fullScroll(View.FOCUS_UP);

                ((Amain) activity).markTabLoaded(3);

                // thumbnails are shown in a photo scroller
                if (hasScrollThumbnails) ((Amain) activity).requestStoragePermission(231);
            }

            ((Amain) activity).setProgressVisible(false);
        }
    }



    /**
     * AsyncTask calls this instead of onPostExecute after cancel, so a cancelled build is dropped
     * and never attached.
     */
    @Override
    protected void onCancelled() {
    }



    // builds the complete waypoint table of a route, runs in the background thread
    private TableLayout loadWaypoints(int routeId, int perPage, int max, int page) {

        // for photos
        ArrayList<String> photoArrayList = new ArrayList<>();
        // Cleared so the flag only reports scrollers from this build. photoArrayList is replaced
        // for each waypoint that has photos and is only read when that waypoint's showThumbnails
        // is true.
        hasScrollThumbnails = false;

        // just basic table definitions here, rows are added in the waypoint loop
        TableLayout WPtable = new TableLayout(activity);  // the container for all waypoint data
        // FrameLayout parameters because the parent is a ScrollView, which is a FrameLayout.
        WPtable.setLayoutParams (new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // Fixed id that onPostExecute uses to find and remove this table on the next run.
        WPtable.setId(20000);
        // Stretching and shrinking all columns lets the 0-width cells share the width by their
        // weights.
        WPtable.setStretchAllColumns(true);
        WPtable.setShrinkAllColumns(true);
        WPtable.setBackgroundColor(ApiCompat.getColorCompat(activity, R.color.c_table_background));

        // database
        SQLiteDatabase db = ((App) activity.getApplication()).getDatabase().getReadableDatabase();

        // Without a database the table stays empty and databaseAvailable tells onPostExecute not
        // to use it.
        if (db != null) {
            // get trip id for image folder path
            String dbTripId = TripDatabase.getTripId(db);

            // open db
            db.beginTransaction();
            // Declared outside the try so the finally block can close whichever cursor is open
            // when an exception is thrown.
            Cursor wpCur = null;
            // The transaction started above is ended in finally and is only marked successful when
            // the whole build, footer included, ran without an exception.
            try {
                // get name for route title
                wpCur = db.rawQuery("SELECT name, ext_s_state_engine FROM routes WHERE id=" + String.valueOf(routeId) + " LIMIT 1", null);
                // An unknown route id yields an empty title instead of failing.
                String routeName;
                if (wpCur.moveToFirst()) routeName = wpCur.getString(wpCur.getColumnIndex("name"));
                else routeName = "";
                wpCur.close();

                // get total count of waypoints with time > 0
                wpCur = db.rawQuery("SELECT COUNT(*) FROM " + LogDbHelper.tableNameForId(routeId) + " WHERE time > 0", null);
                // Only rows with time > 0 count; rows with time 0 never get a block, and are only
                // read for distance sums between the page's first and last timed rows.
                int waypointCount;
                if (wpCur.moveToFirst()) {
                    // The total timed count is stored in the activity's timedWaypointCount field, written
                    // from the worker thread.
                    waypointCount = wpCur.getInt(0);
                    // remember the total number of waypoints
                    ((Amain) activity).timedWaypointCount = waypointCount;
                } else {
                    waypointCount = 0;
                }
                wpCur.close();

                // display mode: 0 = all waypoints, 1 = relative mode or no waypoints,
                // 2 = truncated to one page, 3 = truncated without page size
                int DisplayMode;
                // An empty dbLimit means the id query below reads every timed row.
                String dbLimit;
                // Engine state at the start of the first row read. Non-paged modes start at the
                // oldest waypoint and treat the engine as stopped; paged mode fills this in from
                // the rows before the page.
                boolean engineStateKnown;
                boolean engineRunning;
                // Relative mode and a route with no timed rows both give mode 1 and read the whole
                // route; relative mode then filters in the loop.
                if (!entryWaypointsOnly && waypointCount > 0) {
                    // Paging applies only with a positive maximum and more timed rows than fit on
                    // one page.
                    if (max > 0 && waypointCount > perPage) {
                        if (perPage > 0) {
                            // calculate page
                            int offset = waypointCount - perPage * page;
                            int limit;
                            if (offset < 0) {
                                // last page holds fewer waypoints
                                limit = offset + perPage;
                                offset = 0;
                            } else {
                                limit = perPage;
                            }
                            dbLimit = " LIMIT " + limit + " OFFSET " + offset;

                            engineStateKnown = false;
                            engineRunning = false;
                            // find the last engine switch before the current page
                            if (engineEnabled && offset > 0) {
                                // Rows before the page are not read, so the engine state at the
                                // start of the page comes from the last nonzero switch among
                                // earlier timed rows. A 1 means running and any other nonzero
                                // value means stopped. If no such row exists, engineStateKnown
                                // stays false. At offset 0 the page starts at the first waypoint,
                                // so this query is skipped and the state also stays unknown.
                                Cursor engineCur = db.rawQuery("SELECT ext_s_switch_engine FROM "
                                        + LogDbHelper.tableNameForId(routeId)
                                        + " WHERE time > 0 AND ext_s_switch_engine <> 0 AND id < (SELECT id FROM "
                                        + LogDbHelper.tableNameForId(routeId) + " WHERE time > 0 LIMIT 1 OFFSET " + offset
                                        + ") ORDER BY id DESC LIMIT 1", null);
                                if (engineCur.moveToFirst()
                                        && engineCur.getInt(engineCur.getColumnIndex("ext_s_switch_engine")) != 0) {
                                    int engineSwitch = engineCur.getInt(engineCur.getColumnIndex("ext_s_switch_engine"));
                                    if (engineSwitch != 0) {
                                        engineRunning = (engineSwitch == 1);
                                        engineStateKnown = true;
                                    }
                                }
                                engineCur.close();
                            }

                            // Mode 2: one page of a longer route.
                            DisplayMode = 2;

                        } else {
                            // Mode 3: paging is wanted but the page size is not positive, so all
                            // rows are read and the footer offers the limited view.
                            dbLimit = "";
                            DisplayMode = 3;
                            engineStateKnown = true;
                            engineRunning = false;
                        }

                    } else {
                        // Mode 0: everything fits on one page, so no paging links or footer are
                        // added.
                        dbLimit = "";
                        DisplayMode = 0;
                        engineStateKnown = true;
                        engineRunning = false;
                    }
                } else {
                    // Mode 1 for relative mode or an empty route; the footer shows its
                    // no-waypoints text only when the route has no timed rows.
                    dbLimit = "";
                    DisplayMode = 1;
                    engineStateKnown = true;
                    engineRunning = false;
                }

                // SELECT the first and last 'real' wp's for current page
                Cursor idCur = db.rawQuery("SELECT id FROM " + LogDbHelper.tableNameForId(routeId)
                        + " WHERE time > 0 ORDER BY id ASC" + dbLimit, null);
                // Ids are ascending, so the first row is the oldest timed waypoint of the page and
                // the last row the newest; 0 marks an empty result.
                int firstId;
                if (idCur.moveToFirst()) firstId = idCur.getInt(idCur.getColumnIndex("id"));
                else firstId = 0;
                int lastId;
                // moveToLast works because rawQuery returns a cursor that can move in both
                // directions.
                if (idCur.moveToLast()) lastId = idCur.getInt(idCur.getColumnIndex("id"));
                else lastId = 0;
                idCur.close();

                // now build final where clause
                String dbWhere;
                // The id range also takes in the untimed rows lying between the first and last
                // timed rows, which feed distance sums only. Untimed rows before the page's first
                // timed row are left out, so distances restart at that row. With no timed rows the
                // clause is empty and every row is read, none of which produces a block.
                if (firstId > 0 && lastId > 0) dbWhere = " WHERE id>=" + firstId + " AND id<=" + lastId;
                else dbWhere = "";

                // waypoint lookup query
                wpCur = db.rawQuery("SELECT * FROM " + LogDbHelper.tableNameForId(routeId) + dbWhere + " ORDER BY id ASC", null);
                wpCur.getCount();

                // The LayoutParams objects below are shared by all rows of this build; changing
                // one changes every view that uses it.
                TableLayout.LayoutParams dataTableParams_normal = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                TableLayout.LayoutParams dataTableParams_bottomLine = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                // The bottom margin leaves a strip of the outer table's background visible as a
                // border line under the block.
                dataTableParams_bottomLine.setMargins(0, 0, 0, borderLineHeight);
                TableLayout.LayoutParams titleLineParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                titleLineParams.setMargins(0, 0, 0, borderLineHeight);
                // Zero width with weight 1 makes the route name take all space left beside the
                // fixed-size entry button.
                LinearLayout.LayoutParams LLparamsRouteName = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

                // ----------------------------------------------------------------------------------------
                // add route title and entry button on top
                // ----------------------------------------------------------------------------------------

                // name of route
                TextView hzRouteName = new TextView(activity);
                // The title row is child 0 of the outer table; every later insert at index 1 lands
                // directly below it.
                hzRouteName.setLayoutParams(LLparamsRouteName);
                hzRouteName.setText(routeName);
                // Five dp above and below, scaled inline like the other sizes.
                hzRouteName.setPadding(screenPaddingTotal, NavFormat.roundScaled(5.0f, density), screenPaddingTotal, NavFormat.roundScaled(5.0f, density));
                // A long route name is cut to one line rather than pushing the entry button off
                // the row.
                hzRouteName.setSingleLine(true);
                hzRouteName.setTypeface(null, Typeface.BOLD);
                hzRouteName.setTextColor(Color.BLACK);
                hzRouteName.setBackgroundColor(Color.WHITE);
                hzRouteName.setTextSize(TypedValue.COMPLEX_UNIT_SP, textStandardSp);

                // Horizontal line holding the route name and entry button; its bottom margin draws
                // the border under the title.
                LinearLayout hzLine = new LinearLayout(activity);
                hzLine.setLayoutParams(titleLineParams);
                hzLine.setOrientation(LinearLayout.HORIZONTAL);
                hzLine.setBackgroundColor(Color.WHITE);
                hzLine.addView(hzRouteName);

                // entry button
                LinearLayout.LayoutParams LLparamsRouteButton = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
                // Button on the title line that opens the view options; the clicked view is passed
                // to Amain.
                ImageButton hzRouteCall = new ImageButton(activity);
                hzRouteCall.setLayoutParams(LLparamsRouteButton);
                hzRouteCall.setPadding(0, buttonPaddingTop, 0, buttonPaddingBottom);
                hzRouteCall.setImageResource(R.drawable.view_icon);
                hzRouteCall.setContentDescription(activity.getString(R.string.IB_route_options));
                hzRouteCall.setBackgroundResource(R.drawable.sel_bcontent);
                hzRouteCall.setAdjustViewBounds(true);
                hzRouteCall.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // The listener runs later on the UI thread, long after this background method
                // returned.
                hzRouteCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Amain) activity).waypoints_show_view_options(v);
                    }
                });
                hzLine.addView(hzRouteCall);

                // Added first, so it is index 0 and stays at the top.
                WPtable.addView(hzLine);

                // Column weights in the rows below are fractions of one width: notes 0.40 plus wwp
                // 0.60 is one layout, and notes 0.40 plus wp 0.30 plus bearing 0.30 is the other.
                // Both sum to 1.0, so the columns line up across rows.
                LinearLayout.LayoutParams LLparamsText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams LLparamsContentHZ = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                // Thumbnail cell size includes the one-pixel black border on each side; a scaled
                // size of 80 gives an 82-pixel cell.
                LinearLayout.LayoutParams LLparamsThumb = new LinearLayout.LayoutParams(thumbnailSize + (thumbnailBorder * 2), thumbnailSize + (thumbnailBorder * 2));
                LinearLayout.LayoutParams LLparamsOptionScroll = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
                LinearLayout.LayoutParams LLparamsOptionScroll_small = new LinearLayout.LayoutParams(buttonWidth, smallButtonHeight);
                TableRow.LayoutParams TRParams_notes = new TableRow.LayoutParams (0, TableRow.LayoutParams.WRAP_CONTENT, 0.40f);
                TableRow.LayoutParams TRParams_details = new TableRow.LayoutParams (0, TableRow.LayoutParams.WRAP_CONTENT, 1.00f);
                TableRow.LayoutParams TRParams_wp = new TableRow.LayoutParams (0, TableRow.LayoutParams.WRAP_CONTENT, 0.30f);
                TableRow.LayoutParams TRParams_wwp = new TableRow.LayoutParams (0, TableRow.LayoutParams.WRAP_CONTENT, 0.60f);
                TableRow.LayoutParams TRParams_bearing = new TableRow.LayoutParams (0, TableRow.LayoutParams.WRAP_CONTENT, 0.30f);

                // --------------------------------------------------------------------------------
                // ACTUAL LOOKUP LOOP
                // --------------------------------------------------------------------------------
                if (wpCur.moveToFirst()) {
                    // Column indexes are resolved once for the loop; getColumnIndex returns -1 for
                    // a missing column.
                    int timeColumn = wpCur.getColumnIndex("time");
                    int tzColumn = wpCur.getColumnIndex("tzone");
                    int lonColumn = wpCur.getColumnIndex("lng");
                    int latColumn = wpCur.getColumnIndex("lat");
                    int labelColumn = wpCur.getColumnIndex("name");
                    int descColumn = wpCur.getColumnIndex("desc");
                    int IdColumn = wpCur.getColumnIndex("id");
                    int wpDedicatedColumn = wpCur.getColumnIndex("wp_dedicated");
                    int engineSwitchColumn = wpCur.getColumnIndex("ext_s_switch_engine");
                    int photosColumn = wpCur.getColumnIndex("photos");
                    // Time of the last dedicated waypoint; 0 means none seen yet, which suppresses
                    // separator rows in relative mode.
                    long refTime = 0;
                    // Time of the previous timed row; normal-mode speed divides the leg distance
                    // by the time since it.
                    long intervalStartTime = 0;
                    // Last position accepted into the distance sums.
                    double nextRefLat = 0.0;
                    double nextRefLon = 0.0;
                    // Kilometres since the last dedicated waypoint, shown in its position row and
                    // reset there.
                    double distanceSinceWP = 0.0;
                    // Kilometres since the previous timed row, the leg length in normal-mode
                    // separators.
                    double distanceSinceEW = 0.0;
                    // Previous timed row's position, the start point of normal-mode bearings.
                    double refLat = 0.0;
                    double refLon = 0.0;
                    // Last dedicated waypoint's position, the start point of relative-mode
                    // bearings.
                    double refLatSamePerson = 0.0;
                    double refLonSamePerson = 0.0;
                    // Running total of relative-mode legs, shown with a "+= " prefix.
                    double distanceSinceSP = 0.0;
                    // currentWpNum counts every row read, timed or not; realWpNum counts only
                    // timed rows, including those hidden in relative mode. The loop checks
                    // isCancelled once per row and returns the partial table when it breaks.
                    int currentWpNum = 0;
                    int realWpNum = 0;
                    // loop through all wp's
                    do {
                        // cancel task if activity was left or finished
                        if (isCancelled()) break;

                        // read data from db
                        double wpLat = wpCur.getDouble(latColumn);
                        double wpLon = wpCur.getDouble(lonColumn);
                        long wpTime = wpCur.getLong(timeColumn);

                        // skip very first point for distance calculation
                        if (currentWpNum > 0) {

                            // Rows without time only add distance when they lie more than 0.025 km
                            // from the last accepted position; timed rows always add. Because the
                            // reference does not move on a skipped row, small moves are not lost:
                            // two untimed points 20 m and then 30 m from the reference add nothing
                            // and then 0.030 km.
                            double distanceToCur = NavFormat.distanceKm(nextRefLat, nextRefLon, wpLat, wpLon);

                            // ignore position changes up to 0.025 km of points without time
                            if (distanceToCur > 0.025 || wpTime > 0) {
                                distanceSinceEW += distanceToCur;
                                distanceSinceWP += distanceToCur;
                                // The reference moves only when a distance was added, keeping
                                // later measurements tied to the last accepted point.
                                nextRefLat = wpLat;
                                nextRefLon = wpLon;
                            }

                        } else {
                            // first wp position is reference for distance calculations
                            nextRefLat = wpLat;
                            // The first row read only sets the reference, since there is nothing
                            // to measure from.
                            nextRefLon = wpLon;
                        }

                        // skip waypoints without time
                        if (wpTime > 0) {

                            // Values above 0 mark dedicated waypoints and 0 a regular one. Values
                            // 1 to 4 select row backgrounds, and negative values are treated like
                            // regular rows except where the code tests for non-zero.
                            int wpAttrib = wpCur.getInt(wpDedicatedColumn);

                            // skip all regular waypoints in relative mode
                            if (!entryWaypointsOnly || wpAttrib > 0) {

                                // Each waypoint becomes its own nested table, so the whole block
                                // is one click target and one unit to insert.
                                TableLayout wpTable = new TableLayout(activity);
                                // Without separator rows, blocks after the oldest shown one get a
                                // bottom border line.
                                if (!showSeparators && realWpNum != 0) {
                                    wpTable.setLayoutParams(dataTableParams_bottomLine);
                                } else {
                                    wpTable.setLayoutParams(dataTableParams_normal);
                                }
                                wpTable.setStretchAllColumns(true);
                                wpTable.setShrinkAllColumns(true);
                                // The block's id is the row's database id, so the view passed to
                                // the click handler identifies the waypoint.
                                wpTable.setId(wpCur.getInt(IdColumn));
                                // Background selector chosen from the wp_dedicated value by
                                // getRowBackground.
                                wpTable.setBackgroundResource(getRowBackground(wpAttrib));
                                wpTable.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ((Amain) activity).waypoints_edit_info(v);
                                    }
                                });

                                // ————————————————————————————————————————————————————————————————————————————————————
                                // add the in between row with distance, speed and bearing if enabled
                                // ————————————————————————————————————————————————————————————————————————————————————
                                if (showSeparators && realWpNum > 0 && (!entryWaypointsOnly || refTime > 0)) {

                                    // The separator describes the leg ending at this waypoint. It
                                    // is inserted at index 1 first, and the block is inserted at
                                    // index 1 later, so the block sits above it. That leaves the
                                    // separator between this waypoint and the older one below. The
                                    // oldest shown row gets none because realWpNum is still 0.
                                    TableRow trPureInbetweenDistance = new TableRow(activity);
                                    // Default colour, replaced below whenever the engine option is
                                    // on.
                                    trPureInbetweenDistance.setBackgroundColor(ApiCompat.getColorCompat(activity, R.color.c_wpt_row_inbetween));
                                    // colors engine/sail
                                    if (engineEnabled && (DisplayMode != 2 || engineStateKnown)) {
                                        // engineRunning still holds the state from before this
                                        // row, so the colour shows how the leg into this waypoint
                                        // was covered. With the engine option on, every separator
                                        // gets either the engine or the sail colour, and an
                                        // unknown state in paged mode shows as sail.
                                        if (engineRunning) {
                                            trPureInbetweenDistance.setBackgroundColor(ApiCompat.getColorCompat(activity, R.color.c_wpt_row_inbetween_engine));
                                        } else {
                                            trPureInbetweenDistance.setBackgroundColor(ApiCompat.getColorCompat(activity, R.color.c_wpt_row_inbetween_sail));
                                        }
                                    } else if (engineEnabled && !engineStateKnown && DisplayMode == 2) {
                                        trPureInbetweenDistance.setBackgroundColor(ApiCompat.getColorCompat(activity, R.color.c_wpt_row_inbetween_sail));
                                    }

                                    // Vertical padding uses the waypoint-data spacing so separator
                                    // rows read as thinner than waypoint blocks.
                                    trPureInbetweenDistance.setPadding(screenPaddingBasic, wpDataPaddingVertical, screenPaddingBasic, wpDataPaddingVertical);
                                    // Elapsed time in the units of the time column; normal mode
                                    // measures from the previous timed row, relative mode from the
                                    // last dedicated waypoint.
                                    long inBetTime;
                                    if (!entryWaypointsOnly) {
                                        inBetTime = wpTime - intervalStartTime;
                                    } else {
                                        inBetTime = wpTime - refTime;
                                    }

                                    // Normal mode shows the bearing from the previous timed row;
                                    // relative mode shows it in brackets from the last dedicated
                                    // waypoint.
                                    String bearing;
                                    if (!entryWaypointsOnly) {
                                        bearing = NavFormat.formatBearing(refLat, refLon, wpLat, wpLon);
                                    } else {
                                        // relative mode
                                        bearing = "[" + NavFormat.formatBearing(refLatSamePerson, refLonSamePerson, wpLat, wpLon) + "]";
                                    }

                                    // Normal mode shows this leg's length. Relative mode first
                                    // adds the distance since the last dedicated waypoint to the
                                    // running total and shows that total, so legs of 3.2 and 1.5
                                    // show 3.2 and then 4.7.
                                    TextView txInbetTotalDistance = createTextView(true, false);
                                    txInbetTotalDistance.setLayoutParams (TRParams_notes);
                                    if (!entryWaypointsOnly) {
                                        txInbetTotalDistance.setText(NavFormat.formatDistance(distanceSinceEW, distanceUnit, locale));
                                    } else {
                                        // distanceSinceWP is read here before the position row
                                        // resets it further down in the same pass.
                                        distanceSinceSP += distanceSinceWP;
                                        txInbetTotalDistance.setText("+= " + NavFormat.formatDistance(distanceSinceSP, distanceUnit, locale));
                                    }
                                    trPureInbetweenDistance.addView(txInbetTotalDistance);

                                    // Average speed over the same distance and time as the other
                                    // cells; the relative-mode value is prefixed with a symbol.
                                    TextView txInbetSpeed = createTextView(true, false);
                                    txInbetSpeed.setLayoutParams(TRParams_wp);
                                    if (!entryWaypointsOnly) {
                                        txInbetSpeed.setText(NavFormat.formatSpeedAvg(distanceSinceEW, inBetTime, distanceUnit));
                                    } else {
                                        txInbetSpeed.setText("\u00D8 " + NavFormat.formatSpeedAvg(distanceSinceWP, inBetTime, distanceUnit));
                                    }
                                    trPureInbetweenDistance.addView(txInbetSpeed);

                                    TextView txInbetTotalBearing = createTextView(true, false);
                                    txInbetTotalBearing.setLayoutParams(TRParams_bearing);
                                    txInbetTotalBearing.setText(bearing);
                                    trPureInbetweenDistance.addView(txInbetTotalBearing);

                                    // Index 1 places the separator under the title line, above all
                                    // blocks added before it.
                                    WPtable.addView(trPureInbetweenDistance, 1);
                                }

                                // comma-separated list of photos saved in DB field 'photos'
                                String photos = wpCur.getString(photosColumn);
                                boolean showThumbnails;
                                if (!photos.equals("")) {
                                    // The pattern also drops spaces around commas, so "a.jpg ,
                                    // b.jpg" becomes the two names "a.jpg" and "b.jpg".
                                    photoArrayList = new ArrayList<>(Arrays.asList(photos.split("\\s*,\\s*")));
                                    showThumbnails = true;
                                } else {
                                    showThumbnails = false;
                                }

                                // ————————————————————————————————————————————————————————————————————————————————————
                                // time, label and description row
                                // ————————————————————————————————————————————————————————————————————————————————————
                                TableRow trModuleSet = new TableRow(activity);
                                // Compact regular rows are centred vertically; dedicated rows and
                                // rows with details get extra vertical padding instead.
                                if (!showDetails && wpAttrib <= 0) {
                                    trModuleSet.setGravity(Gravity.CENTER_VERTICAL);
                                } else {
                                    trModuleSet.setPadding(0, listRowPaddingSpecial, 0, listRowPaddingSpecial);
                                }

                                // time-module column: format date & time to human readable
                                LinearLayout LLparamsTimemodule = new LinearLayout(activity);
                                // Left column holding the time and, below it, any engine start or
                                // stop text.
                                LLparamsTimemodule.setPadding(screenPaddingBasic, 0, 0, 0);
                                LLparamsTimemodule.setLayoutParams(TRParams_notes);
                                LLparamsTimemodule.setOrientation(LinearLayout.VERTICAL);

                                TextView txTime = createTextView(true, false);
                                txTime.setLayoutParams(LLparamsText);
                                // The time is formatted with the row's own time zone column, so
                                // each waypoint shows its local time.
                                txTime.setText(NavFormat.formatDateTime(wpTime, wpCur.getString(tzColumn), timeFormat, false, false, false));
                                LLparamsTimemodule.addView(txTime);

                                // engine start / stop below the time
                                if ((showDetails || wpAttrib > 0) && engineEnabled && (wpCur.getInt(engineSwitchColumn) == 1
                                        || wpCur.getInt(engineSwitchColumn) == -1)) {
                                    // Only switch values 1 and -1 get text here; other non-zero
                                    // values still change the tracked engine state further down,
                                    // without a label.
                                    TextView txEngineState = createTextView(true, false);
                                    txEngineState.setPadding(basicViewPaddingHorizontal, listRowPaddingSpecial, basicViewPaddingHorizontal, 0);
                                    txEngineState.setTextColor(ApiCompat.getColorCompat(activity, R.color.c_text_wpt_engine_state));
                                    txEngineState.setLayoutParams(LLparamsText);
                                    if (wpCur.getInt(engineSwitchColumn) == 1) {
                                        txEngineState.setText(activity.getString(R.string.ENGINE_START));
                                    } else if (wpCur.getInt(engineSwitchColumn) == -1) {
                                        txEngineState.setText(activity.getString(R.string.ENGINE_STOP));
                                    }
                                    txEngineState.setLineSpacing(1.0f, 1.1f);
                                    LLparamsTimemodule.addView(txEngineState);
                                }
                                // The time column is the row's first cell.
                                trModuleSet.addView(LLparamsTimemodule);

                                // label-module
                                LinearLayout LLparamsLabelmodule = new LinearLayout(activity);
                                // A scroller only appears for dedicated waypoints that have photos
                                // while the photo option is on.
                                boolean showPhotoScroller = showPhotos && showThumbnails && wpAttrib > 0;
                                if (showPhotoScroller) {
                                    // With a scroller the label column shrinks to weight 0.30,
                                    // leaving 0.30 for the scroller beside the 0.40 time column.
                                    LLparamsLabelmodule.setLayoutParams(TRParams_wp);
                                } else {
                                    LLparamsLabelmodule.setLayoutParams(LLparamsContentHZ);
                                }
                                LLparamsLabelmodule.setOrientation(LinearLayout.VERTICAL);

                                LinearLayout pictureScrollAndOptionScroll;
                                LinearLayout rightSideWP;
                                // Wide layout for dedicated rows: a 0.60 column stacks label and
                                // buttons (or label and scroller) above the description.
                                if (!narrowDescription && wpAttrib > 0) {
                                    rightSideWP = new LinearLayout(activity);
                                    rightSideWP.setLayoutParams(TRParams_wwp);
                                    rightSideWP.setOrientation(LinearLayout.VERTICAL);
                                    if (showPhotoScroller) {
                                        // Horizontal strip holding the label and the photo
                                        // scroller at the top of the right column.
                                        pictureScrollAndOptionScroll = new LinearLayout(activity);
                                        pictureScrollAndOptionScroll.setLayoutParams(LLparamsContentHZ);
                                        pictureScrollAndOptionScroll.setOrientation(LinearLayout.HORIZONTAL);
                                    } else {
                                        pictureScrollAndOptionScroll = null;
                                    }
                                } else {
                                    rightSideWP = null;
                                    pictureScrollAndOptionScroll = null;
                                }

                                TextView txLabel;
                                // A dedicated waypoint's label wraps freely unless shortTitle
                                // is set; all other labels stay on one line.
                                if (!shortTitle && wpAttrib != 0) {
                                    // Wrapping with no line limit for dedicated labels; the other
                                    // branch gives a single line.
                                    txLabel = createTextView(false, true);
                                } else {
                                    txLabel = createTextView(true, false);
                                }

                                if (showPhotoScroller) {
                                    // Keeps the label's right edge clear of the scroller beside
                                    // it.
                                    txLabel.setPadding(basicViewPaddingHorizontal, 0, screenPaddingBasic, 0);
                                }

                                txLabel.setLayoutParams(LLparamsText);
                                txLabel.setTypeface(null, Typeface.BOLD);
                                txLabel.setText(wpCur.getString(labelColumn));
                                // Label text comes straight from the row's name column.
                                LLparamsLabelmodule.addView(txLabel);

                                // description if details are shown or the wp is dedicated
                                if (showDetails || wpAttrib > 0) {
                                    // Dedicated rows without shortDescription wrap freely;
                                    // otherwise regular rows get one line and dedicated rows up to
                                    // two, through createTextView with singleLine set only when
                                    // wpAttrib <= 0.
                                    TextView txDescription;
                                    if (!shortDescription && wpAttrib != 0) {
                                        txDescription = createTextView(false, true);
                                    } else {
                                        txDescription = createTextView(wpAttrib <= 0, false);
                                    }
                                    txDescription.setLayoutParams(LLparamsText);
                                    if (showPhotoScroller) {
                                        txDescription.setPadding(basicViewPaddingHorizontal, listRowPaddingSpecial, screenPaddingBasic, 0);
                                    } else {
                                        txDescription.setPadding(basicViewPaddingHorizontal, listRowPaddingSpecial, basicViewPaddingHorizontal, 0);
                                    }

                                    txDescription.setLineSpacing(1.0f, 1.1f);
                                    String tempStr = wpCur.getString(descColumn);
                                    tempStr.length();
                                    // When shortDescription is set or the waypoint is regular, the
                                    // description is limited to one or two lines, so line breaks
                                    // become " | ". Example: "a\nb" reads "a | b".
                                    if (shortDescription || wpAttrib == 0) tempStr = tempStr.replace("\n", " | ");
                                    // Text set after the line-break replacement above, so short
                                    // descriptions fit their line limit.
                                    txDescription.setText(tempStr);
                                    // In the wide layout the description goes to the right column;
                                    // otherwise it sits under the label.
                                    if (rightSideWP == null) {
                                        LLparamsLabelmodule.addView(txDescription);
                                    } else {
                                        rightSideWP.addView(txDescription);
                                    }
                                }

                                // Without a scroller the label shares a horizontal module with an
                                // optional camera icon and the option button.
                                if (!showPhotoScroller) {
                                    // label with photo icon and option button
                                    LinearLayout buttonModule = new LinearLayout(activity);
                                    // As a direct row cell the module takes weight 0.60; inside
                                    // the right column it fills the width.
                                    if (rightSideWP == null) {
                                        buttonModule.setLayoutParams(TRParams_wwp);
                                    } else {
                                        buttonModule.setLayoutParams(LLparamsContentHZ);
                                    }
                                    buttonModule.setOrientation(LinearLayout.HORIZONTAL);
                                    // Matches the compact centring of the row for regular
                                    // waypoints without details.
                                    if (!showDetails && wpAttrib <= 0) {
                                        buttonModule.setGravity(Gravity.CENTER_VERTICAL);
                                    }
                                    buttonModule.addView(LLparamsLabelmodule);

                                    // The camera icon marks photos not shown as thumbnails:
                                    // regular rows with photos, or dedicated rows with photos
                                    // while the photo option is off. Rows with a negative
                                    // attribute get no icon.
                                    if (showThumbnails && (!showPhotos && wpAttrib > 0 || wpAttrib == 0)) {
                                        ImageView photoIcon = new ImageView(activity);
                                        // Compact rows use the smaller button height and padding
                                        // for the icon.
                                        if (!showDetails && wpAttrib <= 0) {
                                            photoIcon.setLayoutParams(LLparamsOptionScroll_small);
                                            photoIcon.setPadding(0, smallButtonPadding, 0, smallButtonPadding);
                                            photoIcon.setImageResource(R.drawable.camera_icon);
                                        } else {
                                            photoIcon.setLayoutParams(LLparamsOptionScroll);
                                            photoIcon.setPadding(0, buttonPaddingTop, 0, buttonPaddingBottom);
                                            photoIcon.setImageResource(R.drawable.camera_icon);
                                        }
                                        photoIcon.setAdjustViewBounds(true);
                                        photoIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                        buttonModule.addView(photoIcon);
                                    }

                                    // Options button of the waypoint, sized like the camera icon
                                    // for the same row.
                                    ImageButton optionButton = new ImageButton(activity);
                                    if (!showDetails && wpAttrib <= 0) {
                                        optionButton.setLayoutParams(LLparamsOptionScroll_small);
                                        optionButton.setPadding(0, smallButtonPadding, 0, smallButtonPadding);
                                        optionButton.setImageResource(R.drawable.options_icon);
                                    } else {
                                        optionButton.setLayoutParams(LLparamsOptionScroll);
                                        optionButton.setPadding(0, buttonPaddingTop, 0, buttonPaddingBottom);
                                        optionButton.setImageResource(R.drawable.options_icon);
                                    }
                                    optionButton.setContentDescription(activity.getString(R.string.IB_waypoint_options));
                                    optionButton.setBackgroundResource(R.drawable.sel_bcontent);
                                    optionButton.setAdjustViewBounds(true);
                                    optionButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                    // The database id on the button lets the options handler tell
                                    // which waypoint was pressed.
                                    optionButton.setId(wpCur.getInt(IdColumn));
                                    // opens waypoint option menu
                                    optionButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ((Amain) activity).waypoints_show_options(v);
                                        }
                                    });
                                    buttonModule.addView(optionButton);

                                    // Index 0 puts the label and buttons above the description
                                    // already in the right column.
                                    if (rightSideWP == null) {
                                        trModuleSet.addView(buttonModule);
                                    } else {
                                        rightSideWP.addView(buttonModule, 0);
                                    }
                                } else if (pictureScrollAndOptionScroll == null) {
                                    // With a scroller but no right column, the label is its own
                                    // cell and the scroller follows as the next one.
                                    trModuleSet.addView(LLparamsLabelmodule);
                                } else {
                                    // In the wide layout the label goes into the strip that the
                                    // scroller joins next.
                                    pictureScrollAndOptionScroll.addView(LLparamsLabelmodule);
                                }

                                // photo scroller with thumbnails
                                if (showPhotoScroller) {
                                    // Tells onPostExecute to request storage permission.
                                    hasScrollThumbnails = true;
                                    HorizontalScrollView photoScrollWrap = new HorizontalScrollView(activity);
                                    photoScrollWrap.setLayoutParams(LLparamsContentHZ);
                                    // Fill viewport lets few thumbnails still stretch the scroll
                                    // area to the column width.
                                    photoScrollWrap.setFillViewport(true);
                                    photoScrollWrap.setPadding(basicViewPaddingHorizontal, listRowPaddingSpecial, basicViewPaddingHorizontal, 0);

                                    LinearLayout photoContainer = new LinearLayout(activity);
                                    // FrameLayout parameters because HorizontalScrollView is a
                                    // FrameLayout.
                                    photoContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

                                    // Captured as final for the click listeners of this row's
                                    // thumbnails.
                                    final int wId = wpCur.getInt(IdColumn);
                                    // The list is walked backwards, so the last name in the field
                                    // shows first, at the left.
                                    for (int i = photoArrayList.size() - 1; i >= 0; i--) {
                                        CcustomViews.RefImageView currentThumb = new CcustomViews.RefImageView(activity);
                                        // Sets the same right margin each time on the shared
                                        // params, spacing thumbnails apart.
                                        LLparamsThumb.setMargins(0, 0, thumbnailMargin, 0);
                                        currentThumb.setLayoutParams(LLparamsThumb);
                                        currentThumb.setBackgroundColor(Color.BLACK);
                                        currentThumb.setPadding(thumbnailBorder, thumbnailBorder, thumbnailBorder, thumbnailBorder);
                                        // load files to bitmap
                                        Drawable thumbDrawable = BitmapLoader.loadThumbnailDrawable(dbTripId, photoArrayList.get(i));
                                        if (thumbDrawable == null) currentThumb.setImageResource(R.drawable.img_no_thumb);
                                        else currentThumb.setImageDrawable(thumbDrawable);
                                        // The file name travels with the view so the click handler
                                        // can open the matching photo.
                                        currentThumb.setRefName(photoArrayList.get(i));
                                        // The id is the photo's index in this waypoint's list.
                                        currentThumb.setId(i);
                                        // color filter while the thumbnail is pressed
                                        currentThumb.setOnTouchListener(new View.OnTouchListener() {
                                            @Override
                                            public boolean onTouch(View view, MotionEvent event) {
                                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                                    ((CcustomViews.RefImageView) view).setColorFilter(0x44E79B0E, PorterDuff.Mode.SRC_ATOP);
                                                }
                                                if (event.getAction() == MotionEvent.ACTION_UP
                                                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                                    ((CcustomViews.RefImageView) view).setColorFilter(null);
                                                }
                                                return false;
                                            }
                                        });

                                        // Opens the photo with the trip id, file name, route id
                                        // and waypoint id.
                                        currentThumb.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ((Amain) activity).openPhoto(dbTripId, ((CcustomViews.RefImageView) v).getRefName(), routeId, wId);
                                            }
                                        });

                                        photoContainer.addView(currentThumb);
                                    }
                                    photoScrollWrap.addView(photoContainer);

                                    // Scroller and button share one cell of weight 0.30 in the row
                                    // or in the strip.
                                    LinearLayout photoContainerWrap = new LinearLayout(activity);
                                    photoContainerWrap.setLayoutParams(TRParams_bearing);
                                    photoContainerWrap.setOrientation(LinearLayout.HORIZONTAL);
                                    photoContainerWrap.addView(photoScrollWrap);

                                    // Options button placed after the scroller, built like the one
                                    // in the button module.
                                    ImageButton photoScrollWrapOptionButton = new ImageButton(activity);
                                    photoScrollWrapOptionButton.setLayoutParams(LLparamsOptionScroll);
                                    photoScrollWrapOptionButton.setPadding(0, buttonPaddingTop, 0, buttonPaddingBottom);
                                    photoScrollWrapOptionButton.setImageResource(R.drawable.options_icon);
                                    photoScrollWrapOptionButton.setContentDescription(activity.getString(R.string.IB_waypoint_options));
                                    photoScrollWrapOptionButton.setBackgroundResource(R.drawable.sel_bcontent);
                                    photoScrollWrapOptionButton.setAdjustViewBounds(true);
                                    photoScrollWrapOptionButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                    photoScrollWrapOptionButton.setId(wpCur.getInt(IdColumn));
                                    // opens waypoint option menu
                                    photoScrollWrapOptionButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ((Amain) activity).waypoints_show_options(v);
                                        }
                                    });
                                    photoContainerWrap.addView(photoScrollWrapOptionButton);

                                    // Without a right column the scroller is a row cell; otherwise
                                    // the label-and-scroller strip goes to the top of the right
                                    // column.
                                    if (pictureScrollAndOptionScroll == null) {
                                        trModuleSet.addView(photoContainerWrap);
                                    } else {
                                        pictureScrollAndOptionScroll.addView(photoContainerWrap);
                                        rightSideWP.addView(pictureScrollAndOptionScroll, 0);
                                    }
                                }

                                // The right column is the last cell after the time column.
                                if (rightSideWP != null) {
                                    trModuleSet.addView(rightSideWP);
                                }
                                // The time, label and description row is the block's first row.
                                wpTable.addView(trModuleSet);

                                // ————————————————————————————————————————————————————————————————————————————————————
                                // distance and position row of dedicated waypoints
                                // ————————————————————————————————————————————————————————————————————————————————————
                                if (wpAttrib > 0) {

                                    // Position row shown only for dedicated waypoints.
                                    TableRow tr1Data = new TableRow(activity);
                                    tr1Data.setPadding(screenPaddingBasic, 0, screenPaddingBasic, listRowPaddingSpecial);

                                    TextView txDistance = createTextView(true, false);
                                    txDistance.setLayoutParams(TRParams_notes);
                                    txDistance.setTextColor(ApiCompat.getColorCompat(activity, R.color.c_text_wpt_position));
                                    // Distance since the previous dedicated waypoint, including
                                    // untimed and regular rows in between.
                                    txDistance.setText(NavFormat.formatDistance(distanceSinceWP, distanceUnit, locale));
                                    tr1Data.addView(txDistance);

                                    // The coordinate formatter returns two strings; an empty
                                    // second string means the format fits the whole position in
                                    // the first.
                                    String[] cooStrings = NavFormat.formatCoordinates(wpLat, wpLon, coordinateFormat, locale, false);

                                    // One position string fills the 0.60 column; two strings split
                                    // it into 0.30 and 0.30.
                                    if (cooStrings[1].equals("")) {
                                        // one column for the whole position
                                        TextView txPosition = createTextView(true, false);
                                        txPosition.setLayoutParams(TRParams_wwp);
                                        txPosition.setTextColor(ApiCompat.getColorCompat(activity, R.color.c_text_wpt_position));
                                        txPosition.setText(cooStrings[0]);
                                        tr1Data.addView(txPosition);
                                    } else {
                                        // two columns for the component pairs
                                        TextView txLatitude = createTextView(true, false);
                                        txLatitude.setLayoutParams(TRParams_wp);
                                        txLatitude.setTextColor(ApiCompat.getColorCompat(activity, R.color.c_text_wpt_position));
                                        txLatitude.setText(cooStrings[0]);
                                        tr1Data.addView(txLatitude);

                                        TextView txLOngitude = createTextView(true, false);
                                        txLOngitude.setLayoutParams(TRParams_bearing);
                                        txLOngitude.setTextColor(ApiCompat.getColorCompat(activity, R.color.c_text_wpt_position));
                                        txLOngitude.setText(cooStrings[1]);
                                        tr1Data.addView(txLOngitude);
                                    }

                                    wpTable.addView(tr1Data);
                                    // Reset only after a dedicated waypoint, so the next one shows
                                    // the distance covered since this one.
                                    distanceSinceWP = 0.0;
                                }

                                // ————————————————————————————————————————————————————————————————————————————————————
                                // log book row: sails, wind, sea state and weather
                                // ————————————————————————————————————————————————————————————————————————————————————
                                if (engineEnabled) {

                                    // Log book line built from three groups, sails, then wind and
                                    // sea, then weather, joined with " | ", with empty groups left
                                    // out. Each stored field uses an empty string for "not
                                    // recorded".
                                    StringBuilder sailingRowText = new StringBuilder();
                                    StringBuilder sailsText = new StringBuilder();
                                    StringBuilder windSeaText = new StringBuilder();
                                    StringBuilder weatherText = new StringBuilder();
                                    String sForeSailButton = wpCur.getString(wpCur.getColumnIndex("s_foresail"));
                                    String sMainSailButton = wpCur.getString(wpCur.getColumnIndex("s_mainsail"));
                                    String sWindDirButton = wpCur.getString(wpCur.getColumnIndex("s_winddir"));
                                    String sWindStrButton = wpCur.getString(wpCur.getColumnIndex("s_windstr"));
                                    String sWindStrBButton = wpCur.getString(wpCur.getColumnIndex("s_windstrb"));
                                    String sSeaStateButton = wpCur.getString(wpCur.getColumnIndex("s_seastate"));
                                    String sCloudageButton = wpCur.getString(wpCur.getColumnIndex("s_cloudage"));
                                    String sWeatherButton = wpCur.getString(wpCur.getColumnIndex("s_weather"));
                                    String sTemperatureButton = wpCur.getString(wpCur.getColumnIndex("s_temp"));
                                    String sPressureButton = wpCur.getString(wpCur.getColumnIndex("s_pres"));

                                    // sails
                                    if (!sForeSailButton.equals("")) {
                                        // Stored codes are translated through two parallel arrays,
                                        // codes and display names; foresail names depend on the
                                        // foresail unit option.
                                        sailsText.append(activity.getString(R.string.WP_s_fore_sail_short)).append(" ");
                                        String[] foreSailNames = NavFormat.getForeSailNames(activity, foresailUnit);
                                        sailsText.append(NavFormat.translateList(sForeSailButton, activity.getResources().getStringArray(R.array.wp_s_DB_ForeSail), foreSailNames));
                                    }

                                    if (!sMainSailButton.equals("")) {
                                        // Two sails are joined with " / " inside the sails group.
                                        if (sailsText.length() != 0) sailsText.append(" / ");
                                        sailsText.append(activity.getString(R.string.WP_s_mainsail_short)).append(" ");
                                        String[] mainSailNames = activity.getResources().getStringArray(R.array.wp_s_R_MainSail);
                                        sailsText.append(NavFormat.translateList(sMainSailButton, activity.getResources().getStringArray(R.array.wp_s_DB_MainSail), mainSailNames));
                                    }

                                    // The sails group opens the line when present.
                                    if (sailsText.length() != 0) sailingRowText.append(sailsText);

                                    // wind direction
                                    if (!sWindDirButton.equals(""))
                                        windSeaText.append(activity.getResources().getStringArray(R.array.wp_s_R_WindDir)[NavFormat.indexOfString(activity.getResources().getStringArray(R.array.wp_s_DB_WindDir), sWindDirButton)]);

                                    // wind strength
                                    if (!sWindStrButton.equals("")) {
                                        // Parts of the wind and sea group are separated by a
                                        // space, an en dash or a comma, depending on the part.
                                        if (windSeaText.length() != 0)
                                            windSeaText.append(" ");
                                        // The flag selects the name list: false for the lower wind
                                        // strength, true for the upper value of a range, which is
                                        // joined after an en dash.
                                        String[] windNames = NavFormat.getWindStrings(activity, windStrengthUnit, false);
                                        windSeaText.append(windNames[NavFormat.indexOfString(activity.getResources().getStringArray(R.array.wp_s_DB_WindStr), sWindStrButton)]);
                                    }

                                    // wind strength: upper value of a range
                                    if (!sWindStrBButton.equals("")) {
                                        if (windSeaText.length() != 0)
                                            windSeaText.append(" \u2013 ");
                                        String[] windNames = NavFormat.getWindStrings(activity, windStrengthUnit, true);
                                        windSeaText.append(windNames[NavFormat.indexOfString(activity.getResources().getStringArray(R.array.wp_s_DB_WindStrB), sWindStrBButton)]);
                                    }

                                    // sea state
                                    if (!sSeaStateButton.equals("")) {
                                        if (windSeaText.length() != 0)
                                            windSeaText.append(", ");
                                        // Sea state is prefixed with its own label so it reads
                                        // apart from the wind values.
                                        windSeaText.append(activity.getString(R.string.WP_s_sea)).append(" ").append(activity.getResources().getStringArray(R.array.wp_s_R_SeaState)[NavFormat.indexOfString(activity.getResources().getStringArray(R.array.wp_s_DB_SeaState), sSeaStateButton)]);
                                    }

                                    // see any wind Infos ?
                                    if (windSeaText.length() != 0) {
                                        // The wind and sea group is added after the sails,
                                        // separated by " | " when anything came before.
                                        if (sailingRowText.length() != 0) sailingRowText.append(" | ");
                                        sailingRowText.append(windSeaText);
                                    }

                                    // get cloudage string
                                    if (!sCloudageButton.equals("")) {
                                        // Cloudage opens the weather group; weather, temperature
                                        // and pressure follow with commas.
                                        weatherText.append(activity.getResources().getStringArray(R.array.wp_s_R_Cloudage)[NavFormat.indexOfString(activity.getResources().getStringArray(R.array.wp_s_DB_Cloudage), sCloudageButton)]);
                                    }

                                    // get weather condition string
                                    if (!sWeatherButton.equals("")) {
                                        if (weatherText.length() != 0) weatherText.append(", ");
                                        weatherText.append(activity.getResources().getStringArray(R.array.wp_s_R_Weather)[NavFormat.indexOfString(activity.getResources().getStringArray(R.array.wp_s_DB_Weather), sWeatherButton)]);
                                    }

                                    // temperature
                                    if (!sTemperatureButton.equals("")) {
                                        if (weatherText.length() != 0) weatherText.append(", ");

                                        // A temperature unit of 1 converts the stored value to
                                        // Fahrenheit; any other value shows the stored number
                                        // rounded, in Celsius.
                                        if (tempUnit == 1) {
                                            weatherText.append(NavFormat.toFahrenheit(sTemperatureButton)).append(" \u00b0F");
                                        } else {
                                            weatherText.append(NavFormat.roundNumericString(sTemperatureButton)).append(" \u00b0C");
                                        }
                                    }

                                    // pressure
                                    if (!sPressureButton.equals("")) {
                                        if (weatherText.length() != 0) weatherText.append(", ");
                                        // Pressure is shown as stored, followed by hPa.
                                        weatherText.append(sPressureButton).append(" hPa");
                                    }

                                    // see any weather infos?
                                    if (weatherText.length() != 0) {
                                        // The weather group comes last in the line.
                                        if (sailingRowText.length() != 0) sailingRowText.append(" | ");
                                        sailingRowText.append(weatherText);
                                    }

                                    // No row is added when every field of the waypoint was empty.
                                    if (sailingRowText.length() != 0) {
                                        TableRow engineDataRow = new TableRow(activity);
                                        engineDataRow.setPadding(screenPaddingBasic, rowPaddingVerticalLbEntry, screenPaddingBasic, rowPaddingVerticalLbEntry);
                                        engineDataRow.setBackgroundColor(ApiCompat.getColorCompat(activity, R.color.c_wpt_row_logbook));

                                        // A plain TextView rather than createTextView, so it gets
                                        // the log book colour and text size and up to two lines.
                                        TextView txEngineData = new TextView(activity);
                                        txEngineData.setLayoutParams(TRParams_details);
                                        txEngineData.setPadding(basicViewPaddingHorizontal, 0, basicViewPaddingHorizontal, 0);
                                        txEngineData.setTextColor(ApiCompat.getColorCompat(activity, R.color.c_txt_logbook_display));
                                        txEngineData.setMaxLines(2);
                                        txEngineData.setTextSize(TypedValue.COMPLEX_UNIT_SP, textLbEntrySp);
                                        txEngineData.setText(sailingRowText.toString());
                                        engineDataRow.addView(txEngineData);
                                        // The log book row is the last row of the block.
                                        wpTable.addView(engineDataRow);
                                    }
                                }

                                // newest waypoints are shown on top, below the title line
                                WPtable.addView(wpTable, 1);
                            }

                            // Counts every timed row, also those hidden in relative mode; in
                            // relative mode the refTime check keeps separators away until a
                            // dedicated waypoint has been seen.
                            realWpNum++;

                            // reference for the relative mode is the last dedicated waypoint
                            if (wpAttrib > 0) {
                                // The reference is updated after the block was built, so this
                                // waypoint's own separator still measured from the previous
                                // dedicated one.
                                refLatSamePerson = wpLat;
                                refLonSamePerson = wpLon;
                                refTime = wpTime;
                            }

                            // remember engine state switched at this waypoint
                            if (engineEnabled && wpCur.getInt(engineSwitchColumn) != 0) {
                                // Updated after the block, so the separator above showed the state
                                // before this switch; 1 means running and any other non-zero value
                                // stopped.
                                engineRunning = (wpCur.getInt(engineSwitchColumn) == 1);
                                engineStateKnown = true;
                            }

                            // current waypoint starts the next interval
                            distanceSinceEW = 0.0;
                            // Every timed row, shown or not, starts the next normal-mode leg.
                            refLat = wpLat;
                            refLon = wpLon;
                            intervalStartTime = wpTime;
                        }

                        // Counts untimed rows too, so only the very first row read is skipped for
                        // distance.
                        currentWpNum++;
                    }
                    while (wpCur.moveToNext());
                }

                // close the cursor
                wpCur.close();

                // ————————————————————————————————————————————————————————————————————————————————————
                // links to other pages and bottom line
                // ————————————————————————————————————————————————————————————————————————————————————
                if (!entryWaypointsOnly && DisplayMode > 0 || waypointCount == 0) {

                    // The footer is added in normal mode for modes 1 to 3, and for a route without
                    // timed rows even in relative mode.
                    TableLayout.LayoutParams linkParamsBottomLine = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                    // Links inserted near the top get a bottom border, and links appended at the
                    // bottom a top border.
                    linkParamsBottomLine.setMargins(0, 0, 0, borderLineHeight);
                    TableLayout.LayoutParams linkParamsTopLine = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                    linkParamsTopLine.setMargins(0, borderLineHeight, 0, 0);

                    // Page links exist only in paged mode.
                    if (DisplayMode == 2) {
                        // number of pages, rounded up
                        float pageRatio = (float) waypointCount / perPage;
                        // Page count rounded up: 45 rows at 20 per page give 2.25, truncated to 2
                        // and raised to 3.
                        int pageCount = (int) pageRatio;
                        if (pageRatio - pageCount > 0.0f) pageCount++;

                        // A link to the next newer page appears only from page 3 on, since page
                        // 2's newer page is the latest page with its own link. With 45 rows, 20
                        // per page and page 3: newerPage 2, newerStart 45-40+1=6, range "6-25".
                        if (page > 2) {
                            final int newerPage = page - 1;
                            // Rows are numbered from the oldest as 1, matching the offset
                            // arithmetic above.
                            int newerStart = waypointCount - perPage * newerPage + 1;
                            TextView txLastWaypoints = createTextView(true, false);
                            txLastWaypoints.setPadding(screenPaddingTotal, moreButtonsPaddingVertical, screenPaddingTotal, moreButtonsPaddingVertical);
                            txLastWaypoints.setBackgroundResource(R.drawable.sel_bsimple);
                            txLastWaypoints.setLayoutParams(linkParamsBottomLine);
                            txLastWaypoints.setText(String.format(activity.getString(R.string.WP_show_newer_waypoints),
                                    String.valueOf(perPage),
                                    String.valueOf(newerStart) + "-" + String.valueOf(newerStart + perPage - 1)));
                            txLastWaypoints.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((Amain) activity).showWaypointPage(newerPage);
                                }
                            });
                            // Inserted at index 1 before the latest link, which is then inserted
                            // at index 1 too and ends up above it.
                            WPtable.addView(txLastWaypoints, 1);
                        }

                        // Link back to page 1; with 45 rows and 20 per page its range is 26 to 45.
                        if (page > 1) {
                            TextView txLatestWaypoints = createTextView(true, false);
                            txLatestWaypoints.setPadding(screenPaddingTotal, moreButtonsPaddingVertical, screenPaddingTotal, moreButtonsPaddingVertical);
                            txLatestWaypoints.setBackgroundResource(R.drawable.sel_bsimple);
                            txLatestWaypoints.setLayoutParams(linkParamsBottomLine);
                            txLatestWaypoints.setText(String.format(activity.getString(R.string.WP_show_latest_waypoints),
                                    String.valueOf(perPage),
                                    String.valueOf(waypointCount - perPage + 1) + "-" + String.valueOf(waypointCount)));
                            txLatestWaypoints.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((Amain) activity).showWaypointPage(1);
                                }
                            });
                            WPtable.addView(txLatestWaypoints, 1);
                        }

                        // lastPage is the second oldest page; the oldest page has its own link
                        // below.
                        int lastPage = pageCount - 1;
                        // An older-page link appears only when the next older page is not the
                        // oldest. With 45 rows, 20 per page, page 1: olderEnd 25, olderStart 6,
                        // count 20, "6-25"; page 2 gets none, since page 3 is the oldest.
                        if (page < lastPage && pageCount > 2) {
                            int olderEnd = waypointCount - perPage * page;
                            int olderStart = olderEnd - perPage + 1;
                            int olderCount;
                            // A start below 1 is clamped to 1 and the count becomes olderEnd;
                            // olderEnd 5 with 20 per page gives start -14, then count 5 from 1.
                            if (olderStart <= 0) {
                                olderCount = olderStart + perPage - 1;
                                olderStart = 1;
                            } else {
                                olderCount = perPage;
                            }
                            TextView txMoreWaypoints = createTextView(true, false);
                            txMoreWaypoints.setPadding(screenPaddingTotal, moreButtonsPaddingVertical, screenPaddingTotal, moreButtonsPaddingVertical);
                            txMoreWaypoints.setBackgroundResource(R.drawable.sel_bsimple);
                            txMoreWaypoints.setLayoutParams(linkParamsTopLine);
                            txMoreWaypoints.setText(String.format(activity.getString(R.string.WP_show_older_waypoints),
                                    String.valueOf(olderCount),
                                    String.valueOf(olderStart) + "-" + String.valueOf(olderEnd)));
                            final int olderPage = page + 1;
                            txMoreWaypoints.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((Amain) activity).showWaypointPage(olderPage);
                                }
                            });
                            // Appended after the blocks, at the bottom.
                            WPtable.addView(txMoreWaypoints);
                        }

                        // Link to the oldest page, shown unless it is the current one. With 45
                        // rows and 20 per page, firstCount is 45-2*20=5 and the link leads to page
                        // 3.
                        if (page < pageCount && pageCount > 1) {
                            int firstCount = waypointCount - lastPage * perPage;
                            if (firstCount > 0) {
                                TextView txFirstWaypoints = createTextView(true, false);
                                txFirstWaypoints.setPadding(screenPaddingTotal, moreButtonsPaddingVertical, screenPaddingTotal, moreButtonsPaddingVertical);
                                txFirstWaypoints.setBackgroundResource(R.drawable.sel_bsimple);
                                txFirstWaypoints.setLayoutParams(linkParamsTopLine);
                                txFirstWaypoints.setText(String.format(activity.getString(R.string.WP_show_first_waypoints),
                                        String.valueOf(firstCount)));
                                // The oldest page number equals the page count.
                                final int firstPage = pageCount;
                                txFirstWaypoints.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ((Amain) activity).showWaypointPage(firstPage);
                                    }
                                });
                                // Appended after the older-page link.
                                WPtable.addView(txFirstWaypoints);
                            }
                        }
                    }

                    // bottom line: no waypoints, see all or see only
                    TextView txMoreWaypoints = createTextView(true, false);
                    // The bottom line is built for every mode that reaches the footer, after any
                    // page links.
                    txMoreWaypoints.setPadding(screenPaddingTotal, moreButtonsPaddingVertical, screenPaddingTotal, moreButtonsPaddingVertical);
                    // Final copy so the click listener can read the mode.
                    final int displayMode = DisplayMode;
                    // Modes 2 and 3 make the line a link: mode 2 switches to showing all
                    // waypoints, mode 3 back to the limited view. Mode 1 is plain white text.
                    if (displayMode > 1) {
                        txMoreWaypoints.setBackgroundResource(R.drawable.sel_bsimple);
                        txMoreWaypoints.setLayoutParams(linkParamsTopLine);
                        txMoreWaypoints.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (displayMode == 2) {
                                    ((Amain) activity).showAllWaypoints();
                                } else {
                                    ((Amain) activity).showLimitedWaypoints();
                                }
                            }
                        });
                    } else {
                        txMoreWaypoints.setBackgroundColor(Color.WHITE);
                    }
                    // Mode 1 text, reached only by routes without timed rows.
                    if (displayMode == 1) {
                        txMoreWaypoints.setText(R.string.WP_no_wp_available);
                    }
                    if (displayMode == 2) {
                        // Mode 2 shows the total timed count in its "see all" text.
                        txMoreWaypoints.setText(String.format(activity.getString(R.string.WP_see_all), String.valueOf(waypointCount)));
                    }
                    if (displayMode == 3) {
                        // Mode 3 shows the configured maximum in its "see only" text.
                        txMoreWaypoints.setText(String.format(activity.getString(R.string.WP_see_only), String.valueOf(max)));
                    }
                    // Last child of the outer table.
                    WPtable.addView(txMoreWaypoints);
                }

                // Reached only when every step above ran without an exception.
                db.setTransactionSuccessful();

            } catch (Exception e) {
                // a failed query leaves the table as built so far
            } finally {
                // Closes the cursor held when the try ended; one already closed above may be
                // closed again here.
                if (wpCur != null) wpCur.close();
                // Ends the transaction on every path, whether or not it was marked successful.
                db.endTransaction();
            }

        } else {

            // Read by onPostExecute, which then keeps the current table.
            databaseAvailable = false;
        }

        // Holds at least the background and id set above, plus whatever was built before a cancel
        // or an exception.
        return WPtable;
    }


    /**
     * Three shapes: singleLine true gives one line; singleLine false with wrapText false wraps to
     * at most two lines; both false and true wraps without a limit. All get black standard-size
     * text and the basic horizontal padding.
     */
    private TextView createTextView(boolean singleLine, boolean wrapText) {

        TextView textView = new TextView(activity);
        textView.setPadding(basicViewPaddingHorizontal, 0, basicViewPaddingHorizontal, 0);
        textView.setTextColor(Color.BLACK);
        textView.setSingleLine(singleLine);
        if (!singleLine && !wrapText) textView.setMaxLines(2);
        textView.setTextSize (TypedValue.COMPLEX_UNIT_SP, textStandardSp);
        return textView;
    }


    /**
     * Maps the wp_dedicated value to a row background selector: 1 and 2 dedicated, 3 pending, 4
     * pending and missed, and every other value, including 0 and negatives, the normal row.
     */
    private int getRowBackground(int wpAttribute) {

        switch (wpAttribute) {

            case 1:
            case 2:
                return R.drawable.sel_wp_row_dedicated;

            case 3:
                return R.drawable.sel_wp_row_pending;

            case 4:
                return R.drawable.sel_wp_row_pending_missed;

            default:
                return R.drawable.sel_wp_row_normal;
        }
    }
}
