/*
 * Shows the day choices of one line timetable and opens the matching timetable view when a day is
 * tapped. fetchData looks up the TimetableReference for the intent's resource identifier on a
 * worker thread and hands over to createLoader. load0 reads the timetable from stored resources or
 * the server, updates the reference's checksum and scroll slots, builds one TableGroup per
 * direction plus a trailing command group, and posts the adapter to the UI thread. The fields
 * timeTable, table, time and timeTableRef are shared by worker threads and UI callbacks, and time
 * is 0 for the current timetable. Dialog answers return through onQuestionAnwered, onAccept and
 * onDatePickerResult.
 */
package se.obvonia.android.mobitime.timetable.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

import se.obvonia.android.dialogfragments.DatePickerDialogFragment;
import se.obvonia.android.dialogfragments.SimpleMessageDialogFragmentWithQ;
import se.obvonia.android.dialogfragments.SimpleNotificationDialogFragment;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseActivities.LoadTableActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.mobitime.res.ResourceValidity;
import se.obvonia.android.mobitime.timetable.Adapters.TimeTableAdapter;
import se.obvonia.android.mobitime.timetable.Models.DateDayType;
import se.obvonia.android.mobitime.timetable.Models.DayType;
import se.obvonia.android.mobitime.timetable.Models.Direction;
import se.obvonia.android.mobitime.timetable.Models.Stop;
import se.obvonia.android.mobitime.timetable.Models.Timetable;
import se.obvonia.android.mobitime.timetable.Models.TimetableReference;
import se.obvonia.android.mobitime.timetable.stoptimetable.Activities.StopTTActivity;
import se.obvonia.android.mobitime.timetable.stoptimetable.Models.StopDay;
import se.obvonia.android.net.HttpException;
import se.obvonia.android.util.FileCache;
import se.obvonia.android.util.Table;
import se.obvonia.android.util.TableGroup;
import se.obvonia.android.util.ui.Command;
import se.obvonia.android.util.ui.XCommand;
import se.obvonia.customui.StopTTView;
import se.obvonia.customui.listdata.DividerData;
import se.obvonia.customui.listdata.ListData;
import se.obvonia.customui.listdata.TimeTableContinentalDirectionData;
import se.obvonia.customui.listdata.UnspecifiedData;
import se.obvonia.customui.listrows.Row;
import se.obvonia.customui.listrows.RowType;
import se.obvonia.customui.listrows.TimeTableCommandRow;
import se.obvonia.customui.listrows.TimeTableContinentalDayRow;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

/**
 * Lists a timetable's directions with their day types or dated days, plus command rows, and routes
 * taps and dialog answers to the matching loaders and activities.
 */
public class TimeTableContinentalDaySelectionActivity extends LoadTableActivityX
    implements
    AdapterView.OnItemClickListener,
    SimpleMessageDialogFragmentWithQ.IOnQuestionAnwered,
    SimpleNotificationDialogFragment.IOnNotificationAccept,
    DatePickerDialogFragment.IOnDatePickerResult
{

    /**
     * Key for the time value in the saved-instance bundle and in the extras of every activity this
     * one starts.
     */
    public static final String KEY_TIME = "key_time";

    public static final int VERSION = 1;

    /**
     * Base name of the FileCache that onRemove clears entries from.
     */
    public static final String STORE_BASENAME = "ct";

    /**
     * Suffix appended to the resource id for the second cache entry that onRemove clears next to
     * the plain id.
     */
    public static final String COMMING_KEY = ".0";

    /**
     * Request code of the load-failure notification; onAccept finishes the activity when it comes
     * back with this code.
     */
    public static final int REQUEST_TIMETABLE_NOT_FOUND = 65432;

    /**
     * When true, load0 appends SET_DAY to every direction group that has dated day types.
     */
    public static final boolean USE_SET_DAY = true;

    /**
     * Command row that opens the date picker for its direction group.
     */
    public static final Command SET_DAY = new XCommand(R.string.tr_16_344, 1, 12);

    /**
     * checkCommand swaps a command row's data between CONTINENTAL and REGULAR, so the row label
     * toggles on each tap.
     */
    public static final Command CONTINENTAL = new Command("Switch to continental view", 1, 12);
    public static final Command REGULAR = new Command("Switch to regular view", 1, 12);
    /**
     * Added to the command group only when no direction has dated day types.
     */
    public static final Command WEEKEND_DEVIATIONS = new XCommand(R.string.tr_16_171, 1, 12);

    /**
     * Key name passed to rid.getKey when a later timetable (time > 0) is loaded.
     */
    public static final String NEXT_TIMETABLE = "next_timetable";

    public static final Command INFO = new XCommand(R.string.tr_16_136, 1, 13);

    /**
     * Added to the command group only when the region has flag bit 2 set.
     */
    public static final Command TRAFFIC_INFO = new XCommand(R.string.tr_16_172, 1, 14);

    /**
     * Added to the command group only when canVerify holds in load0.
     */
    public static final Command VERIFY = new XCommand(R.string.tr_16_173, 1, 15);

    /**
     * Used both as the type parameter of the special-information query and as the type argument to
     * loadTable.
     */
    public static final int TYPE_FOR_SPECIAL_INFORMATION = 7;

    /**
     * Request codes matched in onQuestionAnwered to decide what a dialog answer does.
     */
    public static final int DIALOG_REQUEST_REMOVE = 253;

    public static final int DIALOG_REQUEST_VERIFY = 254;

    public static final int DIALOG_REQUEST_CURRENT = 255;

    /**
     * Loaded timetable, set by load0 on a worker thread; null before loading and while reloading,
     * and most readers return early on null.
     */
    private Timetable timeTable;

    /**
     * 0 selects the current timetable; any positive value makes load0 fetch the following
     * timetable through the NEXT_TIMETABLE key.
     */
    private long time;

    private ResourceIdentifier rid;

    /**
     * True when the activity was recreated from saved state, which stops load0 from showing the
     * validity prompts again.
     */
    private boolean oriented;

    @BindView(android.R.id.list)
    protected ListView list;

    /**
     * Direction index remembered by onSetDay for onDatePickerResult, because the date picker only
     * returns a date.
     */
    private int direction;

    /**
     * Found in fetchData; holds the saved preferences (checksum, scroll slots) and the searched
     * stop area used by showDay and load0.
     */
    private TimetableReference timeTableRef;

    /**
     * Binds the list, restores time after recreation, reads the resource id and title from the
     * intent and starts loading; the intent must carry extras, since they are read without a null
     * check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_layout_tt);
        ButterKnife.bind(this);

        setToolbarTitle(getString(R.string.tr_16_105));
        final Bundle extras = getIntent().getExtras();

        // Restores time so a recreated activity reloads the same current or following timetable,
        // and marks it oriented so load0 skips the validity prompts.
        if ( savedInstanceState != null ) {
            time = savedInstanceState.getLong(KEY_TIME);
            oriented = true;
        }

        rid = (ResourceIdentifier) extras.getSerializable("key_resource_id");
        // The title from the extras replaces the generic one set just above.
        setToolbarTitle(extras.getString("key_title"));

        startLoadingAnimation();

        list.setOnItemClickListener(this);
        fetchData();
    }

    /**
     * Clears the list, then on a worker thread looks up the TimetableReference for rid; when none
     * is found only the animation is stopped and the list stays empty.
     */
    private void fetchData(){
        list.setAdapter(null);
        startThreadWithRunnable(new Runnable() {
            @Override
            public void run() {
                MobiTimeDBOpenHelper dbHelper = MobiTimeDBOpenHelper.getInstance();

                timeTableRef = TimetableReference.Find(dbHelper, rid);
                if(timeTableRef != null) {
                    createLoader();
                } else {
                    stopLoadingAnimation();
                }
            }
        }, true );
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Shows the adapter and, once per list, a header with the timetable's validity text when a
     * later timetable is shown or today lies outside validfrom..validto.
     */
    public void setListAdapter(final ListAdapter adapter) {
        final Timetable tt = timeTable;
        if ( tt != null ) {
            /*
             * If a later timetable is shown or the timetable is not valid now then add a text
             * box describing its validity.
             */
            long now = System.currentTimeMillis();
            // Example: with time 0 and now between validfrom and validto no header is added; after
            // the user chose the following timetable time is nonzero, so the header appears. The
            // header-count check keeps reloads from adding a second header.
            if ( (time != 0 || now < tt.validfrom || now > tt.validto) && list.getHeaderViewsCount() == 0 ) {
                // The adapter is cleared before addHeaderView because older Android versions
                // accept header views only while no adapter is set.
                list.setAdapter(null);

                View mInflatedView = getLayoutInflater().inflate(R.layout.error_text_header, null);
                TextView error = ((TextView) mInflatedView.findViewById(R.id.error_text_header_textView1));
                error.setText(tt.getValidText());
                list.setHeaderDividersEnabled(false);
                list.addHeaderView(mInflatedView);
            }
        }
        list.setAdapter(adapter);

        stopLoadingAnimation();
    }

    /**
     * Flattens the groups into list rows: a divider for each labelled group, a day row for each
     * DayType or DateDayType, and a command row for each Command; with no timetable a one-row
     * placeholder adapter is returned.
     */
    protected ListAdapter createListAdapter(Object[] groups) {
        Timetable tt = timeTable;
        if ( tt == null ) {
            return new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, new String[]{""});
        }

        ArrayList<ListData> list = new ArrayList<>();

        int regionID = getIntent().getIntExtra("key_region_id", -1);
        // tt.colors is read at indices 3 and 9, so it must hold at least ten entries.
        int colorText = tt.colors[3];
        int colorHeader = tt.colors[9];

        boolean firstLetter = true;
        boolean sub = true;
        // Counts day rows across all groups; commands and dividers do not advance it.
        int idx = 0;
        // Runs until groups[i] throws ArrayIndexOutOfBoundsException past the array end, which
        // breaks out of the outer loop.
        loop_groups: for ( int i = 0; ; ++i) {
            try {
                // One array per group, shared by every command row of that group: element 0 is the
                // text colour and element 1 the group index.
                int[] dataindex = new int[2];
                TableGroup group = (TableGroup) groups[i];
                String head = group.label;
                // Reset per group so each labelled group gets exactly one divider, added before
                // its first child and even when the group has no children.
                sub = true;

                // Ends when Vector.elementAt throws ArrayIndexOutOfBoundsException past the last
                // child.
                loop_directions: for ( int j = 0; ; ++j ) {
                    Object child = null;
                    try {
                        if ( head != null && head.length() > 0 && sub ) {
                            list.add(
                                    new DividerData(
                                            RowType.ROW_DIVIDER_HEADER_3,
                                            new String[] { head },
                                            firstLetter,
                                            colorText,
                                            colorHeader
                                    )
                            );
                            sub = false;
                            firstLetter = false;
                        }
                        child = group.children.elementAt(j);
                        if ( child instanceof DateDayType ) {
                            // A dated row passes the day type index it maps to as its day, and the
                            // group index i as its direction; direction groups come first in
                            // load0, so i indexes timeTable.directions.
                            list.add(
                                    new TimeTableContinentalDirectionData(
                                            RowType.ROW_TIMETABLE_DAY,
                                            idx++,
                                            ((DateDayType) child).daytype,
                                            i,
                                            null,
                                            (DateDayType) child,
                                            colorText
                                    )
                            );
                        }
                        else if ( child instanceof DayType ) {
                            // A plain day type passes its position j in the group as its day index
                            // and carries the DayType itself.
                            list.add(
                                    new TimeTableContinentalDirectionData(
                                            RowType.ROW_TIMETABLE_DAY,
                                            idx++,
                                            j,
                                            i,
                                            (DayType) child,
                                            null,
                                            colorText
                                    )
                            );
                        }
                        else if ( child instanceof Command ) {
                            dataindex[0] = colorText;
                            dataindex[1] = i;
                            Command command = (Command) child;
                            list.add(
                                    new UnspecifiedData(
                                            RowType.ROW_COMMAND,
                                            command,
                                            dataindex
                                    )
                            );
                        }
                    }
                    catch(ArrayIndexOutOfBoundsException iae ) {
                        break loop_directions;
                    }
                }
            }
            catch(ArrayIndexOutOfBoundsException iae ) {
                break loop_groups;
            }
        }

        ListAdapter adapter = new TimeTableAdapter(this, list, regionID);
        return adapter;
    }


    /**
     * Routes a tap: day rows open the timetable for that day, command rows go to checkCommand with
     * the raw position, which counts the validity header when one is present.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object child = parent.getItemAtPosition(position);
        if ( child instanceof TimeTableContinentalDayRow ) {
            TimeTableContinentalDaySelectionActivity.this.showDayTimeTable(((TimeTableContinentalDirectionData) ((TimeTableContinentalDayRow) child).getData()));
            return;
        }

        if ( child instanceof TimeTableCommandRow ) {
            checkCommand((Command)((TimeTableCommandRow) child).getData().data, position);
        }
    }

    /**
     * Returns the timetable's information text, or an empty string before loading.
     */
    private String getDefaultInfo() {
        Timetable data = timeTable;
        return data != null ? data.getInformationText() : "";
    }

    /**
     * Builds the query for the special information request, e.g. region 5 with lines {"1","2"}
     * gives "?type=7&region=5&linenos=1,2". Each line number is URL-encoded, and the name is used
     * when there are no line numbers.
     */
    private String getURI() {
        // Returns null while no timetable is loaded.
        Timetable data = timeTable;
        if ( data == null ) {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        sb.append("?type=");
        sb.append(TYPE_FOR_SPECIAL_INFORMATION);
        sb.append("&region=");
        sb.append(data.region);
        sb.append("&linenos=");
        String[] linenos = data.linenos;
        if ( linenos != null ) {
            for ( int i = 0; i < linenos.length; ++i ) {
                if ( i > 0 ) {
                    sb.append(',');
                }
                sb.append(StringUtils.urlEncode(linenos[i]));
            }
        }
        else {
            sb.append(StringUtils.urlEncode(data.name));
        }
        return sb.toString();
    }

    /**
     * Shows the timetable's information text in a plain dialog.
     */
    private void handleInfo() {
        ActivityX.showDialog(this, getString(R.string.tr_16_136), getDefaultInfo());
    }

    /**
     * Fetches special information for the timetable's region and lines on a new thread, joins the
     * returned lines with newlines and shows them in a dialog on the UI thread; on any failure the
     * animation just stops with no message.
     */
    private void handleTraficInfo() {
        startLoadingAnimation();
        (new Thread(new Runnable() {
            public void run() {
                try {
                    String path = "/cgi/point" + getURI();
                    final Table pointInfo = loadTable(path, 1, TYPE_FOR_SPECIAL_INFORMATION);
                    final StringBuffer info = new StringBuffer();
                    // Each line is a String, because readTableLine reads every table line as one
                    // string.
                    for ( Object line : pointInfo.lines ) {
                        info.append(line);
                        info.append("\n");
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {
                            stopLoadingAnimation();
                            TimeTableContinentalDaySelectionActivity.showDialog(TimeTableContinentalDaySelectionActivity.this, getString(R.string.tr_16_172), info.toString());
                        }
                    });
                }
                catch(Exception e) {
                    stopLoadingAnimation();
                }
            }
        })).start();
    }

    /**
     * Reads every table line loaded by this activity as a single string.
     */
    @Override
    protected Object  readTableLine(ByteArrayInput input) {
        return input.readString();
    }

    /**
     * On a new thread reads the region's wed.txt resource through ResourceValidity, falls back to
     * a built-in text when the resource is null, and shows it on the UI thread; failures only stop
     * the animation.
     */
    private void handleWeekendDeviations() {
        startLoadingAnimation();
        (new Thread(new Runnable() {
            public void run() {
                try {
                    byte[] resource = ResourceValidity.getResource(getRegionID(), 0, "wed.txt");
                    String defaultText = getString(R.string.tr_16_295);
                    final String showText = resource != null ? ByteArrayInput.getString(resource) : defaultText;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            stopLoadingAnimation();
                            showDialog(TimeTableContinentalDaySelectionActivity.this, getString(R.string.tr_16_171), showText);
                        }
                    });
                }
                catch(Exception e) {
                    stopLoadingAnimation();
                }
            }
        })).start();
    }

    /**
     * Dispatches by identity against the static Command instances, so only these exact objects
     * match. The position is the list position, header included.
     */
    private void checkCommand(Command cmd, int position) {
        if ( cmd == INFO ) {
            handleInfo();
        }
        else if ( cmd == TRAFFIC_INFO ) {
            handleTraficInfo();
        }
        else if ( cmd == WEEKEND_DEVIATIONS ) {
            handleWeekendDeviations();
        }
        else if ( cmd ==  VERIFY ) {
            createVerifyAlert();
        }
        else if ( cmd == CONTINENTAL ) {
            // With the validity header the list's adapter wraps the table's, and positions count
            // the header, so the row is read through the list.
            ListAdapter adapter = list.getAdapter() instanceof WrapperListAdapter ? ((WrapperListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
            if ( adapter instanceof TimeTableAdapter ) {
                Row row = (Row) list.getItemAtPosition(position);
                UnspecifiedData data = (UnspecifiedData) row.getData();
                data.data = REGULAR;
                ((TimeTableAdapter) adapter).notifyDataSetChanged();
            }
        }
        else if ( cmd == REGULAR ) {
            ListAdapter adapter = list.getAdapter() instanceof WrapperListAdapter ? ((WrapperListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
            if ( adapter instanceof TimeTableAdapter ) {
                Row row = (Row) list.getItemAtPosition(position);
                UnspecifiedData data = (UnspecifiedData) row.getData();
                data.data = CONTINENTAL;
                ((TimeTableAdapter) adapter).notifyDataSetChanged();
            }
        }
        else if ( cmd == SET_DAY ) {
            // Element 1 of the command row's int[] tag is taken as the direction index for the
            // date picker.
            UnspecifiedData data = getData(position);
            if ( data != null && data.tag != null ) {
                onSetDay(((int[]) data.tag)[1]);
            }
        }
    }

    /**
     * Returns the row's data, or null when the item at that position is not a Row, such as the
     * validity header.
     */
    private UnspecifiedData getData(int position) {
        Object item = list.getItemAtPosition(position);
        if ( item instanceof Row ) {
            Row row = (Row) item;
            UnspecifiedData data = (UnspecifiedData) row.getData();
            return data;
        }
        return null;
    }

    /**
     * Ignores taps that arrive before a timetable has been loaded.
     */
    private void showDayTimeTable(TimeTableContinentalDirectionData data) {
        Timetable tt = timeTable;
        if ( tt == null ) {
            return;
        }

        showDay(data);
    }

    /**
     * Chooses where a day opens: with no searched stop area the line timetable; when the area is
     * one of the direction's stops and has times there, the stop timetable; otherwise the line
     * timetable. Example: if the area id matches stops[3] and that stop has rows, StopTTActivity
     * opens with stop area index 3.
     */
    private void showDay(TimeTableContinentalDirectionData data) {
        try {
            TimetableReference ref = timeTableRef;
            Direction direction = timeTable.directions[data.mDirection];
            if(ref == null || direction == null) {
                return;
            } else {
                LayerPoint sa = ref.searchStopArea;
                if(sa == null || sa.layerpointId == null) {
                    createTimeTable(data);
                    return;
                } else {
                    Stop[] stops = direction.stops;
                    int sai = 0;
                    try {
                        // Ends by ArrayIndexOutOfBoundsException when no stop matches, which the
                        // catch below turns into the line timetable.
                        for(; ; ++sai) {
                            Stop stop = stops[sai];
                            if(sa.layerpointId.equals(stop.id)) {
                                if(stopHasTimes(sai, data)) {
                                    //Stop area has timetables, create timetable
                                    createTimeTableStopArea(sai, data);
                                    return;
                                } else {
                                    //Stop area has no times, show the line timetable
                                    createTimeTable(data);
                                    return;
                                }
                            }
                        }
                    }
                    catch(ArrayIndexOutOfBoundsException iae) {
                        //Stop not found, show the line timetable
                        createTimeTable(data);
                        return;
                    }
                }
            }
        }
        catch(Exception e) {
            // Any other exception while choosing the view is shown as an error dialog.
            ActivityX.showDialog(this, getString(R.string.tr_16_3), DialogMessages.getErrorMessage(e));
            return;
        }
    }

    /**
     * Timetables whose view is 0 (or not yet loaded) open in TTMatixActivity, the others in
     * TTContinentalActivity.
     */
    private void createTimeTable(TimeTableContinentalDirectionData data) {
        Intent intent = null;

        if ( showAsRegular() ) {
            intent = new Intent(this, TTMatixActivity.class);
        }
        else {
            intent = new Intent(this, TTContinentalActivity.class);
        }

        putExtrasAndStartActivity(data, intent);
    }

    /**
     * Passes region, line, direction, resource id, time, day and the day name as title to the
     * started timetable activity.
     */
    private void putExtrasAndStartActivity(TimeTableContinentalDirectionData data, Intent intent) {
        intent.putExtra("key_region_id", getRegionID());
        intent.putExtra("key_region", getRegion());
        intent.putExtra("key_selected_line", data.mSelectedID);
        intent.putExtra("key_direction", data.mDirection);
        intent.putExtra("key_resource_id", rid);
        intent.putExtra(KEY_TIME, time);
        intent.putExtra("key_day", data.mDay);
        intent.putExtra("key_title", getDayname(timeTable, data.mDirection, data.mDay, data.mDateDay));
        startActivityOverride(intent);
    }

    /**
     * Picks a title: the dated day's toString when a date row gives a non-null one, else the day
     * type's name, else a name derived from its day mask. Example: a DayType with a null name and
     * no date falls through to Timetable.getDayName(daymask). direction and day must be valid
     * indices.
     */
    public static String getDayname(Timetable timeTable, int direction, int day, DateDayType dateDay) {
        DayType dayType = timeTable.directions[direction].daytypes[day];
        String dname = dayType.name;
        if ( dateDay != null ) {
            String dateName = dateDay.toString();
            if ( dateName != null ) {
                dname = dateName;
            }
        }
        return dname != null ? dname : Timetable.getDayName(dayType.daymask);
    }

    /**
     * Reports whether the stop at this index has any departures for the row's day type; any
     * exception from building the stop day counts as no times, so the caller falls back to the
     * line timetable.
     */
    private boolean stopHasTimes(int stopArea, TimeTableContinentalDirectionData data) {
        DayType dayType = data.mDayType;
        // Dated rows carry no DayType, so it is looked up through mDay, which for those rows holds
        // the mapped day type index.
        if ( dayType == null && data.mDateDay != null ) {
            dayType = timeTable.directions[data.mDirection].daytypes[data.mDay];
        }
        boolean hasTimetables = false;
        try {
            StopDay stopDay = StopTTView.createStopDay(timeTable, stopArea, dayType);
            hasTimetables = stopDay.rows != null && stopDay.rows.length > 0;
        }
        catch(Exception e) {}
        return hasTimetables;
    }

    /**
     * Opens the stop timetable, passing whether it should use the continental layout, the inverse
     * of showAsRegular.
     */
    private void createTimeTableStopArea(int stopArea, TimeTableContinentalDirectionData data) {
        Intent intent = new Intent(this, StopTTActivity.class);
        if ( showAsRegular() ) {
            intent.putExtra("key_use_continental", false);
        }
        else {
            intent.putExtra("key_use_continental", true);
        }
        putExtrasAndStartActivity(stopArea, data, intent);
    }

    /**
     * Unlike the line-timetable overload, this sends the stop area index and takes the region id
     * from the timetable itself.
     */
    private void putExtrasAndStartActivity(int stopArea, TimeTableContinentalDirectionData data, Intent intent) {
        String dayname = getDayname(timeTable, data.mDirection, data.mDay, data.mDateDay);
        intent.putExtra("key_stop_area_id", stopArea);
        intent.putExtra("key_title", dayname);
        intent.putExtra("key_resource_id", rid);
        intent.putExtra(KEY_TIME, time);
        intent.putExtra("key_day", data.mDay);
        intent.putExtra("key_selected_line", data.mSelectedID);
        intent.putExtra("key_direction", data.mDirection);
        intent.putExtra("key_region_id", timeTable.region);

        startActivityOverride(intent);
    }

    /**
     * Remembers the direction and opens the date picker; the chosen date comes back through
     * onDatePickerResult.
     */
    private void onSetDay(int direction) {
        if ( timeTable == null ) {
            return;
        }

        this.direction = direction;

        DatePickerDialogFragment datePickerDialog = new DatePickerDialogFragment(
                getString(R.string.tr_0_0),
                null,
                getString(R.string.tr_0_5),
                false,
                null);

        datePickerDialog.show(getSupportFragmentManager(), "date_picker_dialog");
    }

    /**
     * Deletes the stored timetable: for type 1 resources the two FileCache entries and both
     * validity records, for other types through ResourceIdentifier. It then drops the reference
     * from the browse list and finishes.
     */
    private void onRemove() {
        try {
            String id;
            if ( rid.type == 1) {
                id = rid.id;
                FileCache cache = new FileCache(STORE_BASENAME);
                      cache.set(id, null);
                      cache.set(id + COMMING_KEY, null);
                ResourceValidity.removeResourceValidity(-1, 1, id);
                ResourceValidity.removeResourceValidity(-1, 3, id);
            }
            else {
                // A failure here is shown but does not stop the reference removal and finish
                // below.
                try {
                    ResourceIdentifier.removeResource(rid);
                } catch(Exception e) {
                    ActivityX.showDialog(
                        TimeTableContinentalDaySelectionActivity.this,
                        getString(R.string.tr_16_3),
                        DialogMessages.getErrorMessage(e)
                    );
                }
            }

            TimetableReference ref = timeTableRef;
            if ( ref != null ) {
                TimeTableBrowseActivity.removeTimeTableReference(this, ref);
            }

            finish();
        }
        catch(IOException ioe) {
            ActivityX.showDialog(
                TimeTableContinentalDaySelectionActivity.this,
                getString(R.string.tr_16_3),
                DialogMessages.getErrorMessage(ioe)
            );
        }
        catch(NullPointerException npe) {
            finish();
        }
    }

    /**
     * Saves time so a recreated activity loads the same timetable.
     */
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putLong(KEY_TIME, time);
    }

    /**
     * Finds the first dated day whose date string equals the picked one and opens it; with no
     * match the index runs past the array and the catch shows a message that includes the date.
     */
    private void startTimeTableWith(String date, int directionIndex) {
        Timetable tt = this.timeTable;
        if ( tt == null ) {
            return;
        }

        Direction direction = tt.directions[directionIndex];
        DateDayType[] dateDayTypes = direction.datedaytypes;
        try {
            for ( int i = 0; ; ++i) {
                DateDayType datedaytype = dateDayTypes[i];
                if ( datedaytype.date.equals(date) ) {
                    DayType daytype = direction.daytypes[datedaytype.daytype];
                    // The row is built ad hoc: index 0, the mapped day type index as day, and grey
                    // as the text colour.
                    showDayTimeTable(new TimeTableContinentalDirectionData(RowType.ROW_TIMETABLE_DAY, 0, datedaytype.daytype, directionIndex, daytype, datedaytype, Color.GRAY));
                    return;
                }
            }
        }
        catch(Exception e) {
            ActivityX.showDialog(
                this,
                getString(R.string.tr_16_3),
                String.format(getString(R.string.tr_16_345), date)
            );
            return;
        }
    }

    /**
     * Last table built by load0; startValidation snapshots and restores it.
     */
    private Table table;

    /**
     * Keeps the loaded table in the field as well as returning it.
     */
    protected Table load() throws Exception {
        table = load0();
        return table;
    }

    /**
     * Any load error closes the activity.
     */
    public void onErrorLoadHandling() {
        finish();
    }

    /**
     * Loads the timetable, updates the stored reference, shows validity prompts, builds the groups
     * and posts the adapter to the UI thread. It returns null after a failed load.
     */
    private Table load0() throws Exception {
        Table table = new Table();

        /*
         * Load the next timetable if a time is set, otherwise the current one. If that fails
         * the timetable is fetched from the server.
         */
        Timetable data = null;
        try {
            if (time > 0) {
                String key = rid.getKey(NEXT_TIMETABLE);
                data = new Timetable(rid.getResourceForKey(key, time));
            } else {
                data = new Timetable(rid.getResource(time));
            }
        }
        catch(Exception e) {
            // The local failure is only logged, because the server copy is tried next.
            logger.log(e);

            try {
                data = new Timetable(rid.getResourceFromServer(time));
            }
            catch(Exception he) {
                // Stays 0 unless the failure is an HttpException, in which case its status code is
                // used.
                int httpcode = 0;
                try {
                    httpcode = ((HttpException) he).code;
                }
                catch(ClassCastException cce) { }

                final String errorMessage0 = DialogMessages.getErrorMessage(he);
                // A 404 gets its own message; every other failure uses the generic error text.
                final String errorMessage = httpcode == 404 ? getString(R.string.tr_34_18) : errorMessage0;

                // The notification carries REQUEST_TIMETABLE_NOT_FOUND, so accepting it finishes
                // the activity through onAccept.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!isActivityDestoyedOrFinishing()) {
                            SimpleNotificationDialogFragment snd = new SimpleNotificationDialogFragment(
                                getString(R.string.tr_16_3),
                                errorMessage,
                                getString(R.string.tr_0_0),
                                REQUEST_TIMETABLE_NOT_FOUND
                            );

                            getSupportFragmentManager().beginTransaction()
                                .add(snd, "timetable_not_found_dialog")
                                .commitAllowingStateLoss();
                        }
                    }
                });

                return null;
            }
        }

        // Only the current timetable records its validity checksum; startValidation later compares
        // against this value.
        if ( time == 0 ) {
            timeTableRef.timeTablePreferences.checksum = rid.getValidityChecksum(time);
        }

        // Set before the groups are built, because createListAdapter and the scroll setup read it.
        timeTable = data;

        /*
         * Init scroll preferences. This version of TTable Activity has an array for the scroll
         * preference.
         */
        int dayTypeCount = 0;
        // The total number of day types over all directions sizes the scroll array. With
        // directions of 3 and 2 day types, dayTypeCount is 5. The loop ends when the index runs
        // past the array.
        Direction[] directions = data.directions;
        try {
            for ( int d = 0; ; ++d) {
                Direction direction = directions[d];
                dayTypeCount += direction.daytypes.length;
            }
        }
        catch (Exception e) { }

        // The scroll slots are rebuilt only when missing or when the day type count changed, so
        // saved positions survive reloads of the same shape.
        if ( timeTableRef.timeTablePreferences.scroll == null || timeTableRef.timeTablePreferences.scroll.length != dayTypeCount ) {
            timeTableRef.timeTablePreferences.scroll = new byte[dayTypeCount];

            // Each slot gets the index of the searched stop within its direction. Example: with 3
            // and 2 day types and the stop at index 4 only in the first direction, scroll becomes
            // {4,4,4,0,0}.
            try {
                LayerPoint sa = timeTableRef.searchStopArea;
                if( sa != null && sa.layerpointId != null) {
                    int scrollIndex = 0;
                    for ( int d = 0; d < directions.length; ++d ) {
                        Direction direction = directions[d];
                        Stop[] stops = direction.stops;
                        try {
                            for ( int ix = 0; ; ++ix ) {
                                Stop stop = stops[ix];
                                if ( sa.layerpointId.equals(stop.id) ) {
                                    for ( int dt = 0; dt < direction.daytypes.length; ++dt, ++scrollIndex ) {
                                        timeTableRef.timeTablePreferences.scroll[scrollIndex] = (byte)ix;
                                    }
                                    // After the stop is found, the inner loop has already advanced
                                    // scrollIndex past this direction's slots.
                                    break;
                                }
                            }
                        }
                        // A direction without the stop keeps its day types' slots unset.
                        catch(ArrayIndexOutOfBoundsException ioobe) { scrollIndex += direction.daytypes.length; }
                    }
                }
            }
            catch(Exception e) { }
        }

        // Saves the reference with its updated checksum and scroll slots.
        TimeTableBrowseActivity.addOrUpdateTimeTableReference(this, timeTableRef);

        Region region = getRegion();


        /*
         * Regions with the verify flag offer verification of the current timetable.
         */
        final boolean canVerify = time == 0 && region != null && (region.flags & 4) != 0;
        // When the stored checksum equals the empty-validity marker, only the removal question is
        // offered and the validity prompts below are skipped.
        boolean removeShown = false;
        if ( canVerify ) {
            byte[] checksum = rid.getValidityChecksum(0);
            if ( XUtils.equals(ResourceValidity.EMPTY_VALIDITY, checksum) ) {
                createRemoveAlertDialog();
                removeShown = true;
            }
        }

        // The validity prompts appear only for the current timetable, on first creation, and when
        // no removal question is pending.
        if ( time == 0 && !oriented && !removeShown ) {
            long now = XUtils.getTime();
            if ( now >= data.validfrom && now <= data.validto ) {
                long timeTillValidTo = data.validto - now;
                // Example: if the timetable expires in 2 days and region.valids[3] is 3 days in
                // the same units as validto, the user is asked whether to keep it or load the next
                // one. Open-ended validities with endtime Long.MAX_VALUE are never asked about.
                if ( region!=null && (timeTillValidTo < region.valids[3] )){
                    if ( rid.getValidity(time).endtime != Long.MAX_VALUE) {
                        StringBuffer msg = new StringBuffer(data.getValidText());
                        msg.append('\n');
                        msg.append(getString(R.string.tr_16_189));
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if(!isActivityDestoyedOrFinishing()) {
                                    // The answer returns as DIALOG_REQUEST_CURRENT in
                                    // onQuestionAnwered.
                                    SimpleMessageDialogFragmentWithQ msgDialog = new SimpleMessageDialogFragmentWithQ(
                                        getString(R.string.tr_16_190),
                                        msg.toString(),
                                        getString(R.string.tr_16_169),
                                        getString(R.string.tr_16_170),
                                        DIALOG_REQUEST_CURRENT);

                                    getSupportFragmentManager().beginTransaction()
                                        .add(msgDialog, "next_or_current_dialog")
                                        .commitAllowingStateLoss();
                                }
                            }
                        });
                    }
                }
            }
            else {
                // Today lies outside the timetable's validity; the second sentence depends on
                // whether verification is available.
                StringBuffer buffer = new StringBuffer(getString(R.string.tr_16_185));
                buffer.append('\n');
                if ( canVerify ) {
                    buffer.append(getString(R.string.tr_16_186));
                }
                else {
                    buffer.append(getString(R.string.tr_16_187));
                }
                ActivityX.showDialog(this, getString(R.string.tr_16_188), buffer.toString() );
            }
        }

        /*
         * Build the table structure from the loaded timetable
         */
        String today = StringUtils.dateToText(Calendar.getInstance(), StringUtils.YEAR | StringUtils.MONTH | StringUtils.DAY);
        Vector groups = new Vector();
        boolean hasDateTimetables = false;
        // One group per direction, ending when data.directions[d] runs past the array.
        loop_direction: for ( int d = 0; ; ++d) {
            try {
                Direction direction = data.directions[d];
                TableGroup group = new TableGroup();
                group.label = getString(R.string.tr_16_215) + " " + direction.head;
                group.children = new Vector();
                // Without dated day types all plain day types become the group's children.
                if ( direction.datedaytypes == null ) {
                    try {
                        XUtils.addAll(group.children, direction.daytypes);
                    }
                    catch(Exception e) {}
                }
                else {
                    DateDayType[] datedaytypes = direction.datedaytypes;
                    DateDayType last = null;
                    try {
                        // Keeps the date in effect today and the next one. Example: dates
                        // d1<d2<=today<d3<d4 give [d2, d3]; if all are past, only the last; if the
                        // first is already later, only d1. Dates are compared as strings against
                        // today's text, and the array is walked as if ascending.
                        loop_tt_dates: for ( int j = 0; ; ++j) {
                            DateDayType ddt = datedaytypes[j];
                            if ( ddt.date.compareTo(today) > 0 ) {
                                if ( last != null ) {
                                    group.children.addElement(last);
                                    // Cleared so the check after the loop does not add it a second
                                    // time.
                                    last = null;
                                }
                                group.children.addElement(ddt);
                                break loop_tt_dates;
                            }
                            last = ddt;
                        }
                    } catch(ArrayIndexOutOfBoundsException iae) { }
                    // Set for any direction with a dated array, even an empty one, which removes
                    // WEEKEND_DEVIATIONS from the command group.
                    hasDateTimetables = true;
                    if ( last != null ) {
                        group.children.addElement(last);
                    }
                    if(USE_SET_DAY) {
                        group.children.addElement(SET_DAY);
                    }
                }
                groups.addElement(group);
            }
            catch(ArrayIndexOutOfBoundsException iae ) {
                break loop_direction;
            }
        }

        // Trailing command group: weekend deviations only without dated timetables, info always,
        // traffic info when region flag 2 is set, verify when canVerify holds.
        TableGroup group = new TableGroup();
        group.label = getString(R.string.tr_16_612);
        group.children = new Vector();
        if ( !hasDateTimetables ) {
            group.children.addElement(WEEKEND_DEVIATIONS);
        }
        group.children.addElement(INFO);
        if ( region != null && (region.flags & 2) != 0 ) {
            group.children.addElement(TRAFFIC_INFO);
        }
        if ( canVerify ) {
            group.children.addElement(VERIFY);
        }
        groups.addElement(group);

        table.lines = groups;
        // The adapter is built on the loading thread; setting it and restoring the scroll position
        // happen on the UI thread.
        final ListAdapter adapter = createListAdapter(groups.toArray());
        runOnUiThread(new Runnable() {
            public void run() {
                setListAdapter(adapter);
                restoreScrollPosition(list);
            }
        });

        return table;
    }


    /**
     * Defaults to the regular (matrix) view while no timetable is loaded.
     */
    protected boolean showAsRegular() {
        Timetable timetable = timeTable;
        if ( timetable == null ) {
            return true;
        }
        return timetable.view == 0;
    }

    /**
     * Posts the removal question to the UI thread; a positive answer reaches onRemove through
     * DIALOG_REQUEST_REMOVE.
     */
    private void createRemoveAlertDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!isActivityDestoyedOrFinishing()) {
                    SimpleMessageDialogFragmentWithQ removeDialog = new SimpleMessageDialogFragmentWithQ(
                            null,
                            getString(R.string.tr_16_177),
                            getString(R.string.tr_0_2),
                            getString(R.string.tr_0_3),
                            DIALOG_REQUEST_REMOVE);

                    getSupportFragmentManager().beginTransaction()
                            .add(removeDialog, "remove_dialog")
                            .commitAllowingStateLoss();
                }
            }
        });
    }

    /**
     * Starts validation directly, without asking first.
     */
    private void createVerifyAlert(){
        startValidation();
    }

    /**
     * On a new thread, refreshes program info and compares the current validity checksum with the
     * stored one. The empty marker offers removal, a null or different checksum reloads through
     * load0, and an equal one reports the timetable as current, noting when today is outside its
     * validity.
     */
    private void startValidation() {
        // Snapshots of the current data are taken here so they can be put back after validation.
        final Table data = table;
        final Timetable timetable = timeTable;
        if ( timetable == null ) {
            return;
        }
        startLoadingAnimation();
        (new Thread() {
            public void run() {
                try {
                    AppProperties.instance().loadProgramInfo();
                    stopLoadingAnimation();
                    byte[] otherChecksum = rid.getValidityChecksum(0);
                    if ( XUtils.equals(ResourceValidity.EMPTY_VALIDITY, otherChecksum) ) {
                        createRemoveAlertDialog();
                    }
                    else if ( otherChecksum == null || !XUtils.equals(otherChecksum, timeTableRef.timeTablePreferences.checksum) ) {
                        /*
                         * The checksum differs, get the new data.
                         */
                        if ( otherChecksum != null ) {
                            ActivityX.showDialog(
                                TimeTableContinentalDaySelectionActivity.this,
                                getString(R.string.tr_16_136),
                                getString(R.string.tr_16_181)
                            );
                        }

                        table = load0();

                        ActivityX.showDialog(
                                TimeTableContinentalDaySelectionActivity.this,
                                getString(R.string.tr_16_183),
                                getString(R.string.tr_16_184)
                        );
                        // Returning here skips the restore below, so the freshly loaded table and
                        // timetable stay in place.
                        return;
                    }
                    else {
                        StringBuffer buffer = new StringBuffer(getString(R.string.tr_16_178));
                        long now = System.currentTimeMillis();
                        if ( now < timetable.validfrom || now > timetable.validto ) {
                            buffer.append('\n');
                            buffer.append(getString(R.string.tr_16_179));
                        }
                        ActivityX.showDialog(
                                TimeTableContinentalDaySelectionActivity.this,
                                getString(R.string.tr_16_180),
                                buffer.toString()
                        );
                    }
                }
                catch(Exception e) {
                    logger.log(e);
                    ActivityX.showDialog(
                        TimeTableContinentalDaySelectionActivity.this,
                        getString(R.string.tr_16_3),
                        DialogMessages.getErrorMessage(e)
                    );
                }
                // On every path except the reload, including errors, the snapshots are put back,
                // undoing any partial change a failed load0 left.
                table = data;
                timeTable = timetable;
            }
        }).start();
    }

    /**
     * Handles the answers of the keep-or-next, verify and removal questions by their request
     * codes.
     */
    @Override
    public void onQuestionAnwered(int dialogId, byte button, Intent extras) {
        switch(dialogId) {
            case DIALOG_REQUEST_CURRENT:
                // Any button but the positive one loads the following timetable. Example: with the
                // current validity ending at T, time becomes T+1, so load0 takes the
                // NEXT_TIMETABLE branch.
                if (button != DialogInterface.BUTTON_POSITIVE) {
                    //Load the timetable that follows the current one
                    time = rid.getValidity(time).endtime + 1;
                    // Cleared before reloading so that taps during the reload are ignored.
                    timeTable = null;
                    table = null;
                    startLoadingAnimation();
                    reload();
                }
                break;

            case DIALOG_REQUEST_VERIFY:
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    startValidation();
                }
                break;

            case DIALOG_REQUEST_REMOVE:
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    onRemove();
                }
                break;
        }
    }

    @Override
    public void onAccept(int i) {
        if(i == REQUEST_TIMETABLE_NOT_FOUND) {
            onErrorLoadHandling();
        }
    }

    /**
     * Only a RESULT_OK pick opens a day; the date string is matched against the direction stored
     * by onSetDay.
     */
    @Override
    public void onDatePickerResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == RESULT_OK) {
            String dateString = data.getStringExtra("result_date");
            startTimeTableWith(dateString, direction);
        }
    }
}
