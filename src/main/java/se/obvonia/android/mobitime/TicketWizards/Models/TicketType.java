package se.obvonia.android.mobitime.TicketWizards.Models;

import java.io.Serializable;

import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.util.Interval;
import se.obvonia.util.ProtocolBufferInput;

/**
 * Ticket type node parsed from a protocol buffer message; its children under KEY_CHILDS form a
 * tree of the same type.
 */
public class TicketType implements Serializable {

    public String					ticketTypeId;
    public String					child_list_name;
    public String					name;
    public TicketType[]				childs;
    public Image					image;
    public String					desc;
    public String					note;
    public String					number;
    public String					code;
    public Interval					period;
    public BuySettings				buySettings;
    public int[]					link_types;
    public JourneyPrice[]			prices;
    public int						viewType;
    public Count					count;

    public String					shortInfo;
    public String					longInfo;

    /**
     * Field tags of the incoming message. The constructor reads by these numbers, so changing one
     * stops that field from decoding.
     */
    private static final int		KEY_TICKET_TYPE_ID		= 1;
    private static final int		KEY_CHILD_LIST_NAME		= 2;
    private static final int		KEY_CHILDS				= 3;
    private static final int		KEY_NAME				= 4;
    private static final int		KEY_IMAGE				= 5;
    private static final int		KEY_DESC				= 6;
    private static final int		KEY_NOTE				= 7;
    private static final int		KEY_PERIOD				= 8;
    private static final int		KEY_NUMBER				= 9;
    private static final int		KEY_CODE				= 10;
    private static final int		KEY_PRICES				= 11;
    private static final int		KEY_BUY_SETTINGS		= 12;
    private static final int		KEY_VIEWTYPE			= 13;
    private static final int		KEY_LINK_TYPES			= 14;
    private static final int		KEY_SHORT_INFO			= 15;
    private static final int		KEY_LONG_INFO			= 16;
    private static final int		KEY_COUNT				= 17;

    /**
     * Value 3 is not defined here. Only VIEWTYPE_CHECKBOX makes isMultiSelection true.
     */
    public static final int			VIEWTYPE_RADIOBUTTONS	= 0;
    public static final int			VIEWTYPE_STACKED		= 1;
    public static final int			VIEWTYPE_CHECKBOX		= 2;
    public static final int			VIEWTYPE_SPINNER		= 4;
    public static final int 		LINK_TYPE_JOURNEYPLANNER = 0;

    /**
     * As a non-static inner class, each Image keeps a reference to its enclosing TicketType, which
     * is serialized along with it.
     */
    public class Image implements Serializable {
	public static final int		ALIGN_TOP	= 0;
	public static final int		ALIGN_CENTER	= 1;
	public static final int		ALIGN_BOTTOM	= 2;
	public String				path;
	public int					width;
	public int					height;
	public int					alignment;

	private static final int	KEY_PATH	= 1;
	private static final int	KEY_WIDTH	= 2;
	private static final int	KEY_HEIGHT	= 3;

	public static final int		KEY_VERTICAL_ALIGN = 4;

	public Image(final ProtocolBufferInput pbi) {
	    path = pbi.getString(KEY_PATH);
	    width = pbi.getInt32(KEY_WIDTH, 0);
	    height = pbi.getInt32(KEY_HEIGHT, 0);
	    // The alignment is read from KEY_VERTICAL_ALIGN and defaults to 0, which is ALIGN_TOP.
	    alignment = pbi.getInt32(KEY_VERTICAL_ALIGN, 0);
	}
    }

    /**
     * Also a non-static inner class, so serializing a Count includes its enclosing TicketType.
     */
    public class Count implements Serializable {
	public String					format;
	public String					name;
	public int[]					list;
	public boolean					hidden;

	private static final int KEY_NAME = 1;
	private static final int KEY_FORMAT = 2;
	private static final int KEY_LIST = 3;
	private static final int KEY_HIDDEN = 4;

	public Count(final ProtocolBufferInput pbi) {
	    name = pbi.getString(KEY_NAME, null);
	    format = pbi.getString(KEY_FORMAT, null);
	    list = pbi.getInt32Array(KEY_LIST);
	    hidden = pbi.getBoolean(KEY_HIDDEN, false);
	}

    }

    public TicketType() {
    }

    /**
     * Any message object or array that is absent leaves its field null. Children are built
     * recursively, so nesting depth follows the input.
     */
    public TicketType(final ProtocolBufferInput pbi) {
	ticketTypeId = pbi.getString(KEY_TICKET_TYPE_ID);
	child_list_name = pbi.getString(KEY_CHILD_LIST_NAME);
	name = pbi.getString(KEY_NAME);
	final ProtocolBufferInput[] pbiChilds = pbi.getProtocolBufferInputArray(KEY_CHILDS);
	if ( pbiChilds != null ) {
	    childs = new TicketType[pbiChilds.length];
	    for ( int i = 0; i < pbiChilds.length; i++ ) childs[i] = new TicketType(pbiChilds[i]);
	}
	ProtocolBufferInput pbiImage = pbi.getProtocolBufferInput(KEY_IMAGE);
	if ( pbiImage != null ) this.image = new Image(pbiImage);
	this.desc = pbi.getString(KEY_DESC);
	this.note = pbi.getString(KEY_NOTE);
	this.link_types = pbi.getInt32Array(KEY_LINK_TYPES);

	ProtocolBufferInput pbiPeriod = pbi.getProtocolBufferInput(KEY_PERIOD);
	if ( pbiPeriod != null ) this.period = new Interval(pbiPeriod);

	ProtocolBufferInput pbiBuySettings = pbi.getProtocolBufferInput(KEY_BUY_SETTINGS);
	if ( pbiBuySettings != null ) buySettings = new BuySettings(pbiBuySettings);
	number = pbi.getString(KEY_NUMBER);
	code = pbi.getString(KEY_CODE);
	// Defaults to radio buttons, so a missing view type means single selection.
	viewType = pbi.getInt32(KEY_VIEWTYPE, VIEWTYPE_RADIOBUTTONS);
	ProtocolBufferInput[] pbiPrices = pbi.getProtocolBufferInputArray(KEY_PRICES);
	if ( pbiPrices != null ) {
	    prices = new JourneyPrice[pbiPrices.length];
	    for ( int i = 0; i < prices.length; i++ ) prices[i] = new JourneyPrice(pbiPrices[i]);
	}

	shortInfo = pbi.getString(KEY_SHORT_INFO);
	longInfo = pbi.getString(KEY_LONG_INFO);

	ProtocolBufferInput pbiCount = pbi.getProtocolBufferInput(KEY_COUNT);
	if ( pbiCount != null ) count = new Count(pbiCount);
    }

    public boolean isMultiSelection() {
	return viewType == VIEWTYPE_CHECKBOX;
    }

    /**
     * False for both a null and an empty array.
     */
    private boolean hasLinkTypes() {
	if ( link_types != null ) if ( link_types.length > 0 ) return true;
	return false;
    }

    private boolean linkTypesContainsId(int linkTypeId) {
	if ( hasLinkTypes() ) {
	    for ( int id : link_types ) {
		if ( linkTypeId == id ) return true;
	    }
	}
	return false;
    }

    public boolean linkToJourneyPlanner() {
	return linkTypesContainsId(LINK_TYPE_JOURNEYPLANNER);
    }

    @Override
    public String toString() {
	StringBuilder sb = new StringBuilder();
	sb.append("TicketTypeId = ").append(ticketTypeId).append(" \n");
	sb.append("ChildListName = ").append(child_list_name).append(" \n");
	sb.append("Name = ").append(name).append(" \n");
	if ( image != null ) {
	    sb.append("Image = ").append(image.toString()).append("\n");
	} else
	    sb.append("Image = null");
	sb.append("Desc = ").append(desc).append(" \n");
	sb.append("Note = ").append(note).append(" \n");
	sb.append("Number = ").append(number).append(" \n");
	sb.append("Code = ").append(code).append(" \n");
	if ( childs != null ) for ( int i = 0; i < childs.length; i++ ) sb.append(childs[i].toString());
	return sb.toString();
    }

    /**
     * Joins the names picked by index with commas. Indices outside names, including negative ones,
     * are skipped silently, and so are null entries. For example, names {"A","B","C"} with
     * selections {0,2,7} gives "A,C". A null or empty selection returns defaultName.
     */
    public static String getNameForSelections(String[] names, int[] selections, String defaultName) {
        if (selections == null || selections.length <= 0)
	    return defaultName;
	StringBuilder sb = new StringBuilder();
	for ( int i = 0; i < selections.length - 1; i++ ) {
	    try {
		String s = names[selections[i]];
		if ( s != null ) sb.append(s).append(',');
	    } catch ( ArrayIndexOutOfBoundsException e ) {
	    }
	}
	// The last selection is handled apart so that no comma follows it. When it adds no name, the
	// comma after the name before it is dropped.
	int end = sb.length();
	try {
	    String s = names[selections[selections.length - 1]];
	    if ( s != null ) {
		sb.append(s);
		end = 0;
	    }
	} catch ( ArrayIndexOutOfBoundsException e ) {
	}
	if ( end > 0 ) sb.setLength(end - 1);
	return sb.toString();
    }
}
