package com.galvedor.term.prop;

import com.galvedor.ILog;
import com.galvedor.RunMode;
import com.galvedor.Value;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropReference;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.IVSColumnListener;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.IVSComponentReferenceProvider;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.IVSFieldListener;
import com.galvedor.prop.vs.VSCellData;
import com.galvedor.prop.vs.VSColumnHeader;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSComponentReference;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRelativeReference;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.term.HostField;
import com.galvedor.term.HostScreen;
import com.galvedor.term.HostSession;
import com.galvedor.term.api.IHostFieldData;

/**
    Host field property of a terminal screen.  A field covers one or more
    lines and may be continued by further ScreenFieldProp instances.
*/
public class ScreenFieldProp extends PropCnr
    implements IVSColumnListener, IVSComponentReferenceProvider, IVSFieldListener {

    /**
        Name of the property holding the VirtualSpace reference.
    */
    public static final String RELATIVE_VIRTUALSPACE = "vs";

    public static final int ADJ_LEFT    = 0;         // left justified
    public static final int ADJ_RIGHT   = 1;         // right justified
    public static final int ADJ_NONE    = 2;         // no justification

    public static final int FT_Marked            = 0x00;
    public static final int FT_AnyCharacter      = 0x01;
    public static final int FT_AlphaOnly         = 0x02;
    public static final int FT_Alphanumeric      = 0x03;
    public static final int FT_UpperOnly         = 0x04;
    public static final int FT_NumericOnly       = 0x05;
    public static final int FT_DigitsOnly        = 0x06;
    public static final int FT_SignedNumeric     = 0x07;
    public static final int FT_ImpliedDecimal    = 0x08;
    public static final int FT_NumericShift      = 0x09;
    public static final int FT_KatakanaShift     = 0x0a;

    // display names of the FT_* types, indexed by type
    private static final String[] TYPE_NAMES = {
        "Marked field",
        "Any character",
        "Alpha only",
        "Alphanumeric",
        "Upper case alphanumeric",
        "Numeric only",
        "Digits only",
        "Signed numeric",
        "Implied decimal number",
        "Numeric shift",
        "Katakana shift"
    };

    /**
        Retrieves the type string for types defined in this object.  If the
        given type is invalid, the string will be 'Unknown [0x...]' with the
        type in hexadecimal.
    */
    public static String getTypeString(int type) {
        // Out-of-range types are shown in hex; for example 11 gives "Unknown [0xb]" and -1 gives
        // "Unknown [0xffffffff]".
        return (type < 0 || type >= TYPE_NAMES.length) ?
                ("Unknown [0x" + Integer.toHexString(type) + "]") : TYPE_NAMES[type];
    }


    /** The column of this host field. */
    private int column;
    /** The row of this host field. */
    private int row;
    /** The width of each line of this host field. */
    private int cellWidth;
    /** The height of this host field. */
    private int cellHeight;
    /** The type of this host field. */
    private int type;
    /** The way in which this host field is justified. */
    private int justification;
    /** Whether to strip leading spaces from the host field. */
    private boolean stripLeading;
    /** Whether to strip trailing spaces from the host field. */
    private boolean stripTrailing;
    /** Whether the field is always set as keys. */
    private boolean fieldExit;
    /** Whether the field snaps to the host field found at its location. */
    private boolean dynamic;
    /** Whether wrapping is allowed. */
    private boolean wrapping;
    /** Character used to fill the field */
    private char filler;
    /** The next continued field. */
    private ScreenFieldProp nextContinued;

    /** The cached line count. */
    private int cachedLineCount;
    /** The cached total width. */
    private int cachedTotalWidth;

    /** Whether any IHostFieldData data has been loaded */
    private boolean hostFieldLoaded;
    /** The implementation of IHostFieldData for this instance */
    private IHostFieldData hostFieldData;

    /**
     * The VirtualSpace column header to which this host field is
     * linked. The column is filled with the host field lines when
     * the field is pushed to VirtualSpace.
     */ 
    private VSColumnHeader vsColumnHeader;
    /**
     * The VirtualSpace field to which this host field is linked. The
     * field is set to the host string when the field is pushed to
     * VirtualSpace.
     */ 
    private VSField vsField;

    // error strings
    public static final String SCREEN_NULL = "HostScreen==null";
    public static final String NO_MATCH = "Screen does not match current terminal screen";

    /** The classes of VS components managed by this terminal component. */
    private static final Class<?>[] VS_COMPONENT_CLASSES =
        { VSField.class, VSColumnHeader.class };

    /**
        Default constructor.
    */
    public ScreenFieldProp() {
        cachedLineCount = -1;
        cachedTotalWidth = -1;
    }

    /**
        Constructs the property with the given atom.
        @param atom the atom
    */
    public ScreenFieldProp(Atom atom) {
        super(atom);
        cachedLineCount = -1;
        cachedTotalWidth = -1;
    }

    /**
     * findNextContinued relies on getPropIndex() to find where its search starts.
     */
    public final boolean usesPropIndex() {
        return true;
    }

    /**
        Overridden to clear the host field data and the VirtualSpace links.
        @return new cloned object
        @throws CloneNotSupportedException problem cloning object
    */
    @Override
    public ScreenFieldProp clone() throws CloneNotSupportedException {
        // The clone drops the cached IHostFieldData and the VirtualSpace links, so it does not
        // share them with the source. The links come back only through onResolved, and the field
        // data is looked up again on first use.
        ScreenFieldProp ret = (ScreenFieldProp)super.clone();
        // clean host field data
        ret.hostFieldData = null;
        ret.hostFieldLoaded = false;
        ret.vsField = null;
        ret.vsColumnHeader = null;
        return ret;
    }

    /**
        Updates all local vars.  Triggers children to update.
    */
    protected void updateCachedValues() {
        type = getInt("type");
        justification = getInt("justification");
        stripLeading = getBool("stripLead");
        stripTrailing = getBool("stripTrail");
        fieldExit = getBool("fieldExit");
        dynamic = getBool("snap");
        wrapping = getBool("wrap");
        column = getInt("x");
        row = getInt("y");
        cellWidth = getInt("cx");
        cellHeight = getInt("cy");
        String filString = getString("filler");
        // Only a filler property of exactly one character is used. null, empty, or longer strings
        // give (char)0, which readers and writers treat as a space.
        filler = filString != null && filString.length() == 1 ? filString.charAt(0) : (char)0;
        // -1 marks both caches as not computed. They are reset here because cx, cy and the
        // continuation chain may just have changed.
        cachedLineCount = -1;
        cachedTotalWidth = -1;
        // The chain is rebuilt before the child fields update themselves, and each child then
        // resolves its own nextContinued.
        nextContinued = findNextContinued();
        for ( GProp prop : getProps() ) {
            if ( prop instanceof ScreenFieldProp )
                ((ScreenFieldProp)prop).updateCachedValues();
        }
    }

    /**
        Host field type - one of the FT_* constants.
    */
    public int getType() {
        return type;
    }

    /**
        Host field type name
    */
    public String getTypeString() {
        return getTypeString(getType());
    }

    /**
        Whether the field is dynamic.  If true, the host field found at the
        field's location is used.
    */
    public boolean isDynamic() {
        return dynamic;
    }

    /**
        Whether wrapping is allowed.
    */
    public boolean isWrappingAllowed() {
        return wrapping;
    }

    /**
        Whether another field is continued after this field.
    */
    public boolean isContinued() {
        return (nextContinued != null);
    }

    /**
        Retrieves the next continued field or null if no ScreenFieldProp
        instance is continued after this instance.
    */
    public ScreenFieldProp getNextContinued() {
        return nextContinued;
    }

    /**
        Whether this field is a continuation of another field, i.e. its
        parent is a ScreenFieldProp.
    */
    public boolean isContinuation() {
        return getParent() instanceof ScreenFieldProp;
    }

    /**
        Checks to see if another ScreenFieldProp object is continued from this one.
        If so, return it.
    */
    private ScreenFieldProp findNextContinued() {
        // A field that is no continuation (a top-level field, whose parent is a ScreenFieldsProp)
        // is continued by its first ScreenFieldProp child. A continuation searches its parent's
        // children from the position after its own getPropIndex() and takes the first
        // ScreenFieldProp found.
        if ( !isContinuation() ) {
            // only the first field will have sub-fields
            GProp<?>[] props = getProps();
            for ( GProp prop : props ) {
                if ( prop instanceof ScreenFieldProp )
                    return (ScreenFieldProp)prop;
            }
            return null;
        }

        // start search at next property index
        int index = getPropIndex()+ 1;

        // and search properties in order
        GProp<?>[] props = getParent().getProps();
        for ( ; index < props.length; index++ ) {
            if ( !(props[index] instanceof ScreenFieldProp) )
                continue;
            return (ScreenFieldProp)props[index];
        }

        // didn't find any
        return null;
    }

    /**
        Retrieves the ScreenProp that contains this instance.
    */
    public ScreenProp getScreen() {
        PropCnr scan = getParent();
        while ( scan != null ) {
            if ( scan instanceof ScreenProp )
                return (ScreenProp)scan;
            scan = scan.getParent();
        }
        return null;
    }

    /**
        Whether the given screen matches the screen on which this field is defined.
    */
    public boolean doesScreenMatch(HostScreen screen) {
        // This requires the field to sit under a ScreenProp and a non-null screen. getScreen()
        // returns null when there is no such ancestor.
        return getScreen().isMatching(screen, screen.getCurrentPopupWindow());
    }

    /**
        Whether the screen associated with the given session matches the screen on
        which this field is defined.
    */
    public boolean doesScreenMatch(HostSession sess_in) {
        HostScreen screen;
        // A session without a current screen never matches.
        return (screen = sess_in.getScreen()) == null ? false : doesScreenMatch(screen);
    }

    /**
        Retrieves the screen-relative X location of this field.
    */
    public int getX() {
        return column;
    }

    /**
        Retrieves the screen-relative Y location that begins this field.
    */
    public int getY() {
        return row;
    }

    /**
        Retrieves the width of each line of this field.
    */
    public int getCX() {
        return cellWidth;
    }

    /**
        Retrieves this field's height.
    */
    public int getCY() {
        return cellHeight;
    }

    /**
        Retrieves the width of the given line, including lines of continued
        fields.  A negative line returns the total width; a line out of
        bounds returns -1.
    */
    public int getWidth(int line) {
        if ( line < 0 )
            return getTotalWidth();

        // check this field and try continued
        ScreenFieldProp field = this;
        // Each continued field uses up its own cy lines. In a 10x2 field continued by a 5x3 field,
        // line 3 becomes line 1 of the second field, so the width is 5. Line 5 and beyond gives
        // -1.
        do {
            if ( line < field.cellHeight )
                return field.cellWidth;
            line-= field.cellHeight;
            field = field.nextContinued;
        } while ( field != null );

        // if the line index was out of bounds, return -1
        return -1;
    }

    /**
        Retrieves the width of the entire field, accounting for all lines and
        continued fields.
    */
    public int getTotalWidth() {
        // The result is the sum of cx*cy over the chain; for 10x2 plus 5x3 that is 35. It is
        // cached until updateCachedValues resets it.
        if ( cachedTotalWidth < 0 ) {
            // same code as getLineCount()
            int tw = 0;
            ScreenFieldProp field = this;
            do {
                tw+= field.cellWidth * field.cellHeight;
                field = field.nextContinued;
            } while ( field != null );
            cachedTotalWidth = tw;
        }
        return cachedTotalWidth;
    }

    /**
        Calls getTotalWidth(host_in, current, false).  Note that if current is "false",
        this method is functionally equivalent to getTotalWidth().
        @see #getTotalWidth(HostScreen,boolean,boolean)
    */
    public int getTotalWidth(HostScreen host_in, boolean current) {
        return getTotalWidth(host_in, current, false);
    }

    /**
        Retrieves the total width of the field.  If "current" is false, this
        method is functionally equivalent to getTotalWidth().  If "current" is
        set, the width is the length of the host field found at the field's
        location, or 0 if the screen doesn't match or no field is found.
        @param current Whether to use the host field at the field's location;
            if false, this method is functionally equivalent to getTotalWidth()
        @param limitCurrentToScreen If current is set and this is too, the host
            field length is limited by the width of the screen.
    */
    public int getTotalWidth(HostScreen host_in, boolean current, boolean limitCurrentToScreen) {
        if ( !current )
            return getTotalWidth();
        // A null screen, or one that does not match, gives 0 rather than the configured width.
        if ( host_in == null || !doesScreenMatch(host_in) )
            return 0;
        HostField hosfld = isScreenNonCurrentPopup() ?
            host_in.getFirstFieldAbsolute(column, row) : host_in.getFirstFieldRelative(column, row);
        if ( hosfld == null )
            return 0;
        if ( !limitCurrentToScreen )
            return hosfld.length;
        // When limited to the screen, the length is cut at the right edge. A host field 100 long
        // starting at x=70 on an 80-wide screen counts as 10.
        return Math.min(hosfld.length, host_in.getWidth()-hosfld.x);
    }

    /**
        Whether the screen containing this field is not a popup screen.
    */
    public boolean isScreenNonCurrentPopup() {
        return !getScreen().isPopup();
    }

    /**
        Retrieves the number of lines this field covers, including the
        lines of continued fields.
    */
    public int getLineCount() {
        // The result is the sum of cy over the chain; for 10x2 plus 5x3 that is 5. It is cached
        // until updateCachedValues resets it.
        if ( cachedLineCount < 0 ) {
            // same code as getTotalWidth()
            int lc = 0;
            ScreenFieldProp field = this;
            do {
                lc+= field.cellHeight;
                field = field.nextContinued;
            } while (field != null);
            cachedLineCount = lc;
        }
        return cachedLineCount;
    }

    /**
        Calls getHostString(host_in, false, false, false, true).
    */
    public String getHostString(HostScreen host_in) {
        return getHostString(host_in, false, false, false, true);
    }

    /**
        Calls getHostString(host_in, false, line, true), extracting a single
        line.
    */
    public String getHostString(HostScreen host_in, int line) {
        return getHostString(host_in, false, line, true);
    }

    /**
        Calls getHostString(host_in, sh, false, false, true).
    */
    public String getHostString(HostScreen host_in, boolean sh) {
        return getHostString(host_in, sh, false, false, true);
    }

    /**
        Calls getHostString(host_in, sh, single_field, false, true).
    */
    public String getHostString(
        HostScreen host_in,
        boolean sh,
        boolean single_field
    ) {
        return getHostString(host_in, sh, single_field, false, true);
    }

    /**
        Retrieves the string for this host field, with stripping and
        justification applied.  If single_field is set, the string is the
        host field found at the field's location; otherwise all lines of
        this field and its continued fields are combined.
        @param sh Whether to show hidden values
        @param single_field Whether to extract the single host field
        @param useSingleFieldLength Whether to limit the single host field
            length to the width of the screen
        @param checkScreen Whether to check that the screen matches; if it
            doesn't, "" is returned
    */
    public String getHostString(
        HostScreen host_in,
        boolean sh,
        boolean single_field,
        boolean useSingleFieldLength,
        boolean checkScreen
    ) {
        // if they don't match, we can't give any text at all
        if ( checkScreen && !doesScreenMatch(host_in) )
            return "";

        boolean nonCurrPop = isScreenNonCurrentPopup();
        if ( !single_field ) {
            StringBuilder sb = new StringBuilder();
            int y_ind;
            ScreenFieldProp fs = this;

            // for each sub-field, use location; then try to continue
            do {
                // get all lines
                for ( y_ind = 0; y_ind < fs.cellHeight; ++y_ind ) {
                    // Lines of all sub-fields are joined without separators, and justification is
                    // applied once to the whole text, not line by line.
                    sb.append(nonCurrPop ?
                        host_in.getStringAbsolute(fs.column, fs.row+y_ind, fs.cellWidth, sh) :
                        host_in.getStringRelative(fs.column, fs.row+y_ind, fs.cellWidth, sh));
                }
            } while ( (fs = fs.nextContinued) != null );

            return applyJustification(sb.toString());
        } else {
            // return the single host field at the location
            HostField hosfld = nonCurrPop ?
                host_in.getFirstFieldAbsolute(column, row) : host_in.getFirstFieldRelative(column, row);
            if ( hosfld == null )
                return "";
            // When limited, the string length is min(screen width - host field x, host field
            // length).
            return nonCurrPop ?
                applyJustification(host_in.getStringAbsolute(hosfld.x, hosfld.y,
                        useSingleFieldLength ? Math.min(host_in.getWidth()-hosfld.x, hosfld.length) : hosfld.length,
                        sh)) :
                applyJustification(host_in.getStringRelative(hosfld.x, hosfld.y,
                        useSingleFieldLength ? Math.min(host_in.getWidth()-hosfld.x, hosfld.length) : hosfld.length,
                        sh));
        }
    }

    /**
        Calls getHostString(host_in, sh, line, true).
    */
    public String getHostString(
        HostScreen host_in, boolean sh, int line
    ) {
        return getHostString(host_in, sh, line, true);
    }

    /**
        Retrieves the string for a single line of this field.  A negative line
        returns the whole field; a line beyond getLineCount() returns null.
        @param checkScreen Whether to check the given host screen against the
            screen associated with this field.
    */
    public String getHostString(
        HostScreen host_in,
        boolean sh,
        int line,
        boolean checkScreen
    ) {
        // A negative line gives the whole field. A line past the chain gives null, while a screen
        // mismatch gives "", so callers can tell the two cases apart.
        if ( line < 0 )
            return getHostString(host_in, sh, false, false, checkScreen);
        if ( checkScreen && !doesScreenMatch(host_in) )
            return "";

        ScreenFieldProp fs = this;
        do {
            if ( line < fs.cellHeight ) {
                // this one will be it
                return applyJustification(isScreenNonCurrentPopup() ?
                        host_in.getStringAbsolute(fs.column, fs.row+line, fs.cellWidth, sh) :
                        host_in.getStringRelative(fs.column, fs.row+line, fs.cellWidth, sh));
            }

            // didn't find the line, keep going and reduce by the height
            line-= fs.cellHeight;
            fs = fs.nextContinued;
        } while ( fs != null );

        // nope, didn't find any line
        return null;
    }

    /**
        Retrieves the host string including hidden values.
    */
    public String getHiddenHostString(HostScreen host_in) {
        return getHostString(host_in, true, false, false, true);
    }

    /**
        Retrieves the host string including hidden values.
        @see #getHostString(HostScreen,boolean,boolean,boolean,boolean)
    */
    public String getHiddenHostString(
        HostScreen host_in, boolean singleField
    ) {
        return getHostString(host_in, true, singleField, false, true);
    }

    /**
        Retrieves the host string including hidden values.
        @see #getHostString(HostScreen,boolean,boolean,boolean,boolean)
    */
    public String getHiddenHostString(
        HostScreen host_in, boolean singleField, boolean useSingleFieldLength
    ) {
        return getHostString(host_in, true, singleField, useSingleFieldLength, true);
    }

    /**
        Retrieves a single line of the host string including hidden values.
        @see #getHostString(HostScreen,boolean,int,boolean)
    */
    public String getHiddenHostString(HostScreen host_in, int line) {
        return getHostString(host_in, true, line, true);
    }

    /**
        Retrieves the color at the field's location.
        @return the color, or 7 if the screen doesn't match.
    */
    public int getColor(HostScreen host_in) {
        // 7 is the value returned when the screen does not match.
        if ( !doesScreenMatch(host_in) )
            return 7;
        return isScreenNonCurrentPopup() ?
            host_in.getColorAbsolute(column, row) : host_in.getColorRelative(column, row);
    }

    /**
        Retrieves the color at the field's location.
        @return the color, or 7 if checked and the screen doesn't match.
    */
    public int getColor2(HostScreen host_in, boolean doesMatchCheck) {
        if ( doesMatchCheck && !doesScreenMatch(host_in) )
            return 7;
        return isScreenNonCurrentPopup() ?
            host_in.getColorAbsolute(column, row) : host_in.getColorRelative(column, row);
    }

    /**
        Retrieves the color at the field's location, or at the start of the
        host field found there if use_line is set.
        @return the color, or 7 if the screen doesn't match or no host field is found.
    */
    public int getColor(HostScreen host_in, boolean use_line) {
        if ( !doesScreenMatch(host_in) )
            return 7;
        boolean nonCurrPop = isScreenNonCurrentPopup();
        if ( use_line == false )
            return nonCurrPop ? host_in.getColorAbsolute(column, row) :
                    host_in.getColorRelative(column, row);
        HostField hf = nonCurrPop ? host_in.getFieldAbsolute(column, row) :
            host_in.getFieldRelative(column, row);
        // When use_line is set and no host field covers the location, the result is 7.
        return hf == null ? 7 : host_in.getColorAbsolute(hf.x, hf.y);
    }

    /**
        Calls getColor(host_in, line, true).
    */
    public int getColor(HostScreen host_in, int line) {
        return getColor(host_in, line, true);
    }

    /**
        Retrieves the color for a single line of this field.  A line beyond
        getLineCount() returns 7.
        @param checkScreen Whether to check that the given host screen
            matches the screen associated with this field.
    */
    public int getColor(HostScreen host_in, int line, boolean checkScreen) {
        // A negative line reads the color at the field origin, and the screen check is applied
        // only when checkScreen is set.
        if ( line < 0 )
            return getColor2(host_in, checkScreen);
        if ( checkScreen && !doesScreenMatch(host_in) )
            return 7;

        ScreenFieldProp fs = this;
        do {
            if ( line < fs.cellHeight ) {
                // this one will be it
                return isScreenNonCurrentPopup() ?
                    host_in.getColorAbsolute(fs.column, fs.row+line) :
                    host_in.getColorRelative(fs.column, fs.row+line);
            }

            // didn't find the line, keep going and reduce by the height
            line-= fs.cellHeight;
            fs = fs.nextContinued;
        } while ( fs != null );

        // nope, didn't find any line
        return 7;
    }

    /**
        Retrieves the host field at the field's location.
        @return null if the screen does not match, or the host field at the
        field's location.
    */
    public HostField getHostField(HostScreen host_in) {
        if ( !doesScreenMatch(host_in) )
            return null;
        return isScreenNonCurrentPopup() ?
            host_in.getFieldAbsolute(column, row) :
            host_in.getFieldRelative(column, row);
    }

    /**
        Works like getHostField(HostScreen) but calls either
        getFirstFieldAbsolute/Relative or getFieldAbsolute/Relative.
        @see #getHostField(HostScreen)
        @param semi_static Whether to use the getFirstField methods
    */
    public HostField getHostField(HostScreen host_in, boolean semi_static) {
        if ( !doesScreenMatch(host_in) )
            return null;
        return isScreenNonCurrentPopup() ?
            semi_static ?
                host_in.getFirstFieldAbsolute(column, row) :
                host_in.getFieldAbsolute(column, row) :
            semi_static ?
                host_in.getFirstFieldRelative(column, row) :
                host_in.getFieldRelative(column, row);
    }

    /**
        Retrieves the host field on the specified line of this field,
        continuing into continued fields.
    */
    public HostField getHostField(HostScreen host_in, int line) {
        // A negative line falls back to the host field at the field origin.
        if ( line < 0 )
            return getHostField(host_in);
        if ( !doesScreenMatch(host_in) )
            return null;

        ScreenFieldProp fs = this;
        do {
            if ( line < fs.cellHeight ) {
                // this one will be it
                return isScreenNonCurrentPopup() ?
                    host_in.getFieldAbsolute(fs.column, fs.row + line) :
                    host_in.getFieldRelative(fs.column, fs.row + line);
            }

            // didn't find the line, keep going and reduce by the height
            line-= fs.cellHeight;
            fs = fs.nextContinued;
        } while ( fs != null );

        // nope, didn't find any line
        return null;
    }

    /**
        Calls setCursor(host_in, line, 0)
        @see #setCursor(HostSession,int,int)
    */
    public boolean setCursor(HostSession host_in, int line) {
        return setCursor(host_in, line, 0);
    }

    /**
        Places the cursor on the given line of the field at the given offset.
        A negative offset is treated as 0.
        @see #setCursor(HostSession)
    @return false if setting failed, offset is beyond the field width, or line is beyond the lines of the field
    */
    public boolean setCursor(HostSession host_in, int line, int offset) {
        if ( line < 0 )
            return setCursor(host_in);

        ScreenFieldProp fs = this;
        do {
            // The offset is checked before the screen is read. With cx 10, an offset of 10 or more
            // returns false, and a negative offset is clamped to 0.
            if ( line < fs.cellHeight ) {
                // ensure offset is within valid range
                if (offset < 0) {
                    offset = 0;
                } else if (offset >= fs.cellWidth) {
                    return false;
                }

                // this one will be it
                HostScreen screen = host_in.getScreen();
                if ( screen == null )
                    return false;
                if ( !doesScreenMatch(screen) )
                    return false;
                int curpop_x = screen.getCurrentPopupWindowXOffset();
                int curpop_y = screen.getCurrentPopupWindowYOffset();
                // The cursor position adds the current popup offsets to the field position, the
                // line, and the offset within the line.
                if ( !host_in.setCursor(
                    fs.column + curpop_x + offset, fs.row + line + curpop_y
                ) ) {
                    return false;
                }
                return true;
            }

            // didn't find the line, keep going and reduce by the height
            line-= fs.cellHeight;
            fs = fs.nextContinued;
        } while ( fs != null );

        // nope, didn't find any line
        return false;
    }

    /**
        Places the cursor at the field's location plus the current popup
        window offset.
        @return false if setting failed
    */
    public boolean setCursor(HostSession host_in) {
        HostScreen screen;
        if ( (screen = host_in.getScreen()) == null )
            return false;
        if ( !doesScreenMatch(screen) )
            return false;
        int curpop_x = screen.getCurrentPopupWindowXOffset();
        int curpop_y = screen.getCurrentPopupWindowYOffset();

        return host_in.setCursor(column + curpop_x, row + curpop_y);
    }

    /**
        Places the cursor at either the first field at the field's location
        if compute_len is set or at the field's location if compute_len is
        false.
    @return false if setting failed
        @see #setCursor(HostSession)
    */
    public boolean setCursor(HostSession host_in, boolean compute_len) {
        HostScreen screen;
        if ( (screen = host_in.getScreen()) == null )
            return false;
        if ( !doesScreenMatch(screen) )
            return false;
        int curpop_x = screen.getCurrentPopupWindowXOffset();
        int curpop_y = screen.getCurrentPopupWindowYOffset();

        if ( !compute_len )
            return host_in.setCursor(column + curpop_x, row + curpop_y);

        // The lookup uses absolute coordinates that already include the popup offsets, so the host
        // field x/y are used for the cursor as they are.
        HostField hosfld = screen.getFirstFieldAbsolute(column + curpop_x, row + curpop_y);
        if ( hosfld == null )
            return false;
        return host_in.setCursor(hosfld.x, hosfld.y);
    }

    /**
        Takes the given String and applies the space stripping and the
        justification (removing filler characters) to it.
        @return the adjusted string.
    */
    private String applyJustification(String orig_in) {
        // strip leading/trailing spaces
        int i, len;

        // Trailing spaces are stripped first, then leading ones. For example, "  AB  " becomes "
        // AB" and then "AB". An all-space string becomes "".
        if ( stripTrailing ) {
            i = (len = orig_in.length()) - 1;
            for ( ; i >= 0 ; --i ) {
                if ( orig_in.charAt(i) == ' ' )
                    continue;
                // found a non-space char, so cut off here
                break;
            }
            if ( i < len-1 )
                orig_in = orig_in.substring(0, i+1);
        }
        if ( stripLeading ) {
            for ( i = 0, len = orig_in.length(); i < len; ++i ) {
                if ( orig_in.charAt(i) == ' ' )
                    continue;
                // found a non-space char, so cut off here
                break;
            }
            if ( i > 0 )
                orig_in = orig_in.substring(i);
        }

        // the filler character removed by the justification
        char fillChar = filler == 0 ? ' ' : filler;

        // let's adjust
        switch ( justification ) {
            // ADJ_LEFT removes filler characters from the right end. With filler '_', "AB__"
            // becomes "AB". A string made only of filler becomes "".
            case ADJ_LEFT:
                // ADJ_LEFT means all filler to right, all data to left
                i = (len = orig_in.length()) - 1;
                for ( ; i >= 0 ; --i ) {
                    if ( orig_in.charAt(i) == fillChar )
                        continue;
                    // found a non-filler char, so cut off here
                    break;
                }
                if ( i < len-1 )
                    orig_in = orig_in.substring(0, i+1);
                return orig_in;

            // ADJ_RIGHT removes filler characters from the left end. With filler '_', "__AB"
            // becomes "AB".
            case ADJ_RIGHT:
                // ADJ_RIGHT means all data to right, filler to left
                i = 0;
                len = orig_in.length();
                for ( ; i < len; ++i ) {
                    if ( orig_in.charAt(i) == fillChar )
                        continue;
                    // found a non-filler char, so cut off here
                    break;
                }
                if ( i > 0 ) {
                    orig_in = orig_in.substring(i);
                }
                return orig_in;

            case ADJ_NONE:
                // no justification
                return orig_in;

            // The justification comes from the "justification" property. Any value other than
            // ADJ_LEFT, ADJ_RIGHT or ADJ_NONE throws InternalError on every read or write.
            default:
                throw new InternalError("Invalid host field justification "
                        +justification);
        }
    }

    /**
        Sets the string into all lines of this field and its continued
        fields, padded with the filler character according to the
        justification.
        @return null if the operation was a success, or some error string.
    */
    public String setHostField(HostSession host_in, String text) {
        HostScreen screen;
        if ( (screen = host_in.getScreen()) == null )
            return SCREEN_NULL;
        if ( !doesScreenMatch(screen) )
            return NO_MATCH;

        // padWidth is the free room across every line of this field and its continued fields. For
        // example, a 10x2 field continued by a 5x3 field has a total width of 35, so "ABC" gets 32
        // filler characters. A string longer than the total width gets no padding, and the write
        // loop cuts it at the last line.
        int padWidth = getTotalWidth() - text.length(),
            curpop_x,
            curpop_y,
            len,
            g,
            totalLength;

        // apply any padding on the proper side of the String
        if ( ! fieldExit && padWidth > 0 ) {
            char[] filArr = new char[padWidth];
            char fillChar = filler == 0 ? ' ' : filler;
            for ( int k = 0; k < padWidth; ++k ) {
                filArr[k] = fillChar;
            }

            // push fill string on this side of the String
            switch ( justification ) {
                case ADJ_LEFT:
                case ADJ_NONE:
                    // ADJ_LEFT means all filler to right, all data to left
                    text = text+ new String(filArr);
                    break;

                case ADJ_RIGHT:
                    // ADJ_RIGHT means all data to right, filler to left
                    text = new String(filArr) + text;
                    break;

                default:
                    // unknown justification type
                    throw new InternalError("Invalid host field justification "
                        +justification);
            }
        }

        curpop_x = screen.getCurrentPopupWindowXOffset();
        curpop_y = screen.getCurrentPopupWindowYOffset();
        // For a screen that is not a popup, coordinates are already absolute, so the popup offsets
        // are forced to 0 here.
        if ( isScreenNonCurrentPopup() ) {
            curpop_y = curpop_x = 0;
        }

        ScreenFieldProp fs = this;
        // g is the start index in text for the current line; it carries over from one continued
        // field to the next.
        g = 0;  // character index of the string
        totalLength = text.length();
        do {
            for ( int y_ind = 0; y_ind < fs.cellHeight; ++y_ind ) {
                // set this row only....but only the max allowed length!
                len = Math.min(fs.cellWidth, totalLength-g);

                // check for field exit
                if (
                    fieldExit || host_in.doesHostNeedFieldExit(
                        fs.column + curpop_x, fs.row + curpop_y + y_ind,
                        g, len, text
                    )
                ) {
                    // field exit, set as keys
                    if ( !host_in.setHostStringAsKeys(
                        fs.column + curpop_x, fs.row + y_ind+ curpop_y,
                        g, len, text
                    ) ) {
                        return "setHostStringAsKeys failed";
                    }
                } else {
                    if ( !host_in.setHostString(
                        fs.column + curpop_x, fs.row + y_ind+ curpop_y,
                        g, len, text
                    ) ) {
                        return "setHostString failed";
                    }
                }
                g+= len;
            }
        } while ( (fs = fs.nextContinued) != null );
        return null;
    }

    /**
        If snap is false, calls setHostField(host_in, text); otherwise sets
        the string into the host field found at the field's location.
        @return null if the operation was a success, or some error string.
        @see #setHostField(HostSession,String)
    */
    public String setHostField(HostSession host_in, String text, boolean snap) {
        // With snap off, this is the same as the whole-field write based on cx/cy.
        if ( !snap )
            return setHostField(host_in, text);

        int padWidth, length;
        HostScreen screen;
        HostField base_field;

        if ( (screen = host_in.getScreen()) == null )
            return SCREEN_NULL;
        if ( !doesScreenMatch(screen) )
            return NO_MATCH;

        // With snap on, the host field found at the field's location decides both the position and
        // the length; when none is found, an error string is returned and nothing is written.
        base_field = isScreenNonCurrentPopup() ?
            screen.getFirstFieldAbsolute(column, row) : screen.getFirstFieldRelative(column, row);
        if ( base_field == null )
            return "Dynamic host field not found";
        // The padding is measured against the host field actually found on the screen, not against
        // cx/cy. A 20-character host field given "AB" gets 18 filler characters.
        padWidth = base_field.length-text.length();

        // apply any padding on the proper side of the String
        if ( ! fieldExit && padWidth > 0 ) {
            char[] filArr = new char[padWidth];
            char fillChar = filler == 0 ? ' ' : filler;
            for ( int k = 0; k < padWidth; ++k ) {
                filArr[k] = fillChar;
            }

            // push fill string on this side of the String
            switch ( justification ) {
                case ADJ_LEFT:
                case ADJ_NONE:
                    // ADJ_LEFT means all filler to right, all data to left
                    text = text+new String(filArr);
                    break;

                case ADJ_RIGHT:
                    // ADJ_RIGHT means all data to right, filler to left
                    text = new String(filArr) + text;
                    break;

                default:
                    // unknown justification type
                    throw new InternalError("Invalid host field justification "
                        +justification);
            }
        }

        // The written length is capped at the host field length, so a string longer than the host
        // field is truncated rather than spilling into the next field.
        length = Math.min(base_field.length, text.length());
        if ( fieldExit || host_in.doesHostNeedFieldExit(base_field.x, base_field.y, 0, length, text) ) {
            // field exit, set as keys
            return host_in.setHostStringAsKeys(base_field.x, base_field.y, 0, length, text) ?
                null : "setHostStringAsKeys failed";
        } else {
            return host_in.setHostString(base_field.x, base_field.y, 0, length, text) ?
                null : "setHostString failed";
        }
    }

    /**
        Sets a single line of this field, continuing into continued fields.
        A negative line sets the whole field.
        @return null if there is no error, or some error string.
    */
    public String setHostField(HostSession host_in, String text, int line) {
        if ( line < 0 )
            return setHostField(host_in, text);
        HostScreen screen;
        if ( (screen = host_in.getScreen()) == null )
            return SCREEN_NULL;
        if ( !doesScreenMatch(screen) )
            return NO_MATCH;


        int requestedLine = line,
            padWidth,
            curpop_x,
            curpop_y,
            len,
            g;
        HostField hosfld;
        ScreenFieldProp fs = this;
        // g adds up the heights skipped while looking for the line. If the line is not found, g is
        // the full line count, which produces an error such as "Line index out of bounds: 7>5".
        for ( g = 0; fs != null; ) {
            if ( line < fs.cellHeight ) {
                curpop_x = screen.getCurrentPopupWindowXOffset();
                curpop_y = screen.getCurrentPopupWindowYOffset();
                if ( isScreenNonCurrentPopup() ) {
                    curpop_y = curpop_x = 0;
                }
                int dynLoc_ScreenField_x = fs.column + curpop_x;
                int dynLoc_ScreenField_y = fs.row + line + curpop_y;

                // a dynamic field uses the host field found at the location
                if ( dynamic ) {
                    hosfld = screen.getFieldAbsolute(dynLoc_ScreenField_x, dynLoc_ScreenField_y);
                    if ( hosfld != null ) {
                        dynLoc_ScreenField_x = hosfld.x+curpop_x;
                        dynLoc_ScreenField_y = hosfld.y+curpop_y + line;
                    }
                }


                // check for field exit
                if (
                    fieldExit || host_in.doesHostNeedFieldExit(
                        dynLoc_ScreenField_x, dynLoc_ScreenField_y,
                        0, text.length(), text
                    )
                ) {
                    // field exit, set as keys
                    len = text.length();
                    return host_in.setHostStringAsKeys(
                        dynLoc_ScreenField_x, dynLoc_ScreenField_y,
                        0, len, text
                    ) ? null : "setHostStringAsKeys failed";
                } else {
                    // check for proper line length
                    if ( fs.cellWidth < text.length() )
                        text = text.substring(0, fs.cellWidth);
                    padWidth = fs.cellWidth - text.length();
                    if ( padWidth > 0 ) {
                        char[] filArr = new char[padWidth];
                        char fillChar = filler == 0 ? ' ' : filler;
                        for ( int k = 0; k < padWidth; ++k ) {
                            filArr[k] = fillChar;
                        }

                        // push fill string on this side of the String
                        switch ( justification ) {
                            case ADJ_LEFT:
                            case ADJ_NONE:
                                // ADJ_LEFT means all filler to right, all data to left
                                text = text+new String(filArr);
                                break;

                            case ADJ_RIGHT:
                                // ADJ_RIGHT means all data to right, filler to left
                                text = new String(filArr) + text;
                                break;

                            default:
                                // unknown justification type
                                throw new InternalError(
                                    "Invalid host field justification "+justification
                                );
                        }
                    }

                    // set this row only
                    len = text.length();
                    return host_in.setHostString(
                        dynLoc_ScreenField_x, dynLoc_ScreenField_y, 0, len, text
                    ) ? null : "setHostString failed";
                }
            }
            g+= fs.cellHeight;
            line-= fs.cellHeight;
            fs = fs.nextContinued;
        }

        // nope, didn't find any line
        return "Line index out of bounds: "+requestedLine+">"+g;
    }

    /**
        Convenience method that calls getHostFieldColumn(host_in, true).
        @param host_in HostScreen reference -- may not be null.
    */
    public HostFieldColumnCell[] getHiddenHostFieldColumn(HostScreen host_in) {
        return getHostFieldColumn(host_in, true);
    }

    /**
        Convenience method that calls getHostFieldColumn(host_in, false).
        @param host_in HostScreen reference -- may not be null.
    */
    public HostFieldColumnCell[] getHostFieldColumn(HostScreen host_in) {
        return getHostFieldColumn(host_in, false);
    }

    /**
        Extracts one cell per line of this field (including continued fields)
        with the text, color and host field attributes found at each line.
        If the screen doesn't match, the cells are left empty.
        @param host_in HostScreen reference -- may not be null.
        @param sh Whether to show hidden values
    */
    public HostFieldColumnCell[] getHostFieldColumn(
        HostScreen host_in, boolean sh
    ) {
        // The whole extraction runs while holding host_in's monitor, so all lines are read under
        // one lock on the screen object.
        synchronized (host_in) {
            // When the screen does not match, every cell is still created but left with its
            // defaults, so the array always has getLineCount() entries.
            boolean screenMatches = doesScreenMatch(host_in);
            int curpop_x = host_in.getCurrentPopupWindowXOffset();
            int curpop_y = host_in.getCurrentPopupWindowYOffset();
            if ( isScreenNonCurrentPopup() ) {
                curpop_y = curpop_x = 0;
            }

            int lineCount = getLineCount();
            // There is one cell per line across the whole continuation chain. A 10x2 field
            // continued by a 5x3 field gives 5 cells.
            HostFieldColumnCell[] cells = new HostFieldColumnCell[lineCount];
            HostFieldColumnCell col_cel;
            ScreenFieldProp fs = this;
            int y_ind = 0;  // line within the current sub-field

            for ( int lc = 0; lc < lineCount; ++lc ) {
                col_cel = cells[lc] = new HostFieldColumnCell();

                if ( screenMatches ) {
                    int loc_x = fs.column + curpop_x;
                    int loc_y = fs.row + curpop_y + y_ind;
                    HostField hosfld = host_in.getFieldAbsolute(loc_x, loc_y);
                    if ( hosfld != null ) {
                        col_cel.isHidden = hosfld.isHidden;
                        col_cel.isProtected = hosfld.isProtected;
                        // A dynamic field takes the full host field length. Otherwise the length
                        // is capped at the line width, for example min(10, 25) = 10.
                        col_cel.length = dynamic ?
                            hosfld.length : Math.min(fs.cellWidth, hosfld.length);

                        if ( dynamic ) {
                            loc_x = hosfld.x + curpop_x;
                            loc_y = hosfld.y + curpop_y + y_ind;
                        }
                    }
                    col_cel.vioColor = host_in.getColorAbsolute(loc_x, loc_y);
                    String raw = host_in.getStringAbsolute(
                        loc_x, loc_y,
                        dynamic && hosfld != null ? hosfld.length : fs.cellWidth,
                        sh
                    );
                    col_cel.text = applyJustification(raw);
                    if ( dynamic ) {
                        // For a dynamic field with no host field found, the length falls back to
                        // the length of the raw string that was read.
                        col_cel.length = hosfld != null ? hosfld.length : raw.length();
                    }
                }

                // advance to the next line, continuing into the next field
                ++y_ind;
                // y_ind counts lines within the current sub-field. When it reaches that field's
                // cy, the walk moves to the next continued field and starts again at line 0.
                if ( y_ind == fs.cellHeight ) {
                    fs = fs.nextContinued;
                    y_ind = 0;
                }
            }
            return cells;
        }
    }

    /**
        Whether this field has a relative reference to a VirtualSpace component.
    */
    public boolean hasRelateVirtualSpaceConnection() {
        return getVSRelativeReference() != null;
    }

    /**
        Gets the relative reference of the associated VirtualSpace field.
    @see #hasRelateVirtualSpaceConnection()
    @return null or the relative reference
    */
    public VSRelativeReference<?> getVSRelativeReference() {
        return getProp(RELATIVE_VIRTUALSPACE, VSRelativeReference.class);
    }

    public ClassReference getFieldClassReference() {
        return getProp(Atom.CLASS, ClassReference.class);
    }

    /**
        Retrieves the IHostFieldData runtime instance of the field class
        reference.  The reference is only checked on the first call; later
        calls return the same instance, or null if the first try failed.
    */
    public synchronized IHostFieldData getIHostFieldData() {
        // The flag is set before the lookup, so a missing class reference, or an instance that is
        // not an IHostFieldData, is not retried. Later calls keep returning null.
        if ( hostFieldLoaded == false ) {
            // the very first try
            hostFieldLoaded = true;

            ClassReference cr = getFieldClassReference();
            if ( cr != null ) {
                Object instance = cr.getRuntimeInstance();
                if ( instance instanceof IHostFieldData )
                    hostFieldData = (IHostFieldData)instance;
            }
        }
        return hostFieldData;
    }

    /**
        Retrieves the current host session; currently always null.
    */
    public HostSession getCurrentHostSession(String use_reason) {
        HostSession current_session = null;

        // The RunMode result is not used, and current_session is never assigned, so this method
        // returns null on every path.
        if ( !RunMode.isServerRunDevelopmentMode() ) {
            RunMode.isServerRunMode();
        }
        return current_session;
    }

    /** Implemented from IVSComponentReferenceProvider */
    public Class<?>[] getVSComponentReferenceClasses(VSComponentReference ref) {
        return VS_COMPONENT_CLASSES;
    }

    /**
        Implemented from IVSComponentReferenceProvider.  A VSField is always
        valid; a VSColumnHeader only for fields with more than one line or
        continued fields.
    */
    public boolean isVSComponentReferenceValid(Atom name, VSComponent comp) {
        // A column header is accepted only when the field has several lines or is continued, which
        // matches the RefType chosen in getReferenceType. A VSField is accepted in every case.
        if ( (getCY() > 1 || isContinued()) && comp instanceof VSColumnHeader ) {
            return true;
        }
        return comp instanceof VSField;
    }

    /**
        Implemented from IVSComponentReferenceProvider.
    */
    public IPropReference.RefType getReferenceType(VSComponentReference ref) {
        return getCY() > 1 || isContinued() ?
            IPropReference.RefType.VSField_VSTableColumnHeader : IPropReference.RefType.VSField;
    }

    public VSComponentReference getVSComponentReference() {
        return getProp(RELATIVE_VIRTUALSPACE, VSComponentReference.class);
    }


    //
    // Implemented from IVSFieldListener
    //

    public Value.Type getBestVSFieldValueType(VSRelativeReference<?> relativeReference) {
        return Value.Type.String;
    }
    
    public VSField getVSField() {
        return vsField;
    }

    /**
     * The link set here is what pushToVirtualSpace writes to. onBroken clears it, and after that
     * nothing is pushed to this field.
     */
    public void onResolved(VSRelativeReference<?> relativeReference, VSField vsField) {
        this.vsField = vsField;
    }

    public void onBroken(VSRelativeReference<?> relativeReference, VSField vsField) {
        this.vsField = null;
    }

    public void onStateChanged(
        VSField vsField, IVSComponentState.State oldState, boolean newState
    ) {
    }

    public void onValueChanged(VSField vsField, Value value, GProp<?> authority, IPostEventProcessing postNotify) {
        // attempt to get a host session
        HostSession session = getCurrentHostSession("Set Screen Field from VirtualSpace Field");
        // getCurrentHostSession returns null on every path, so this early return is always taken
        // and nothing below it runs.
        if ( session == null ) {
            return;
        }
        String setText;

        // If convertFromVSField throws, the failure is only logged and setText keeps the plain
        // string from get_String, so the unconverted value is still written to the host. A
        // converter that returns null skips the write entirely.
        try {
            setText = vsField.get_String(authority);
        }
        catch ( ValueConversionException vcex ) {
            // can't make a string for the value
            vsField.setErrorMessage("Set screen field failed: "+vcex.getMessage());
            return;
        }
        IHostFieldData fieldData;
        if ( (fieldData = getIHostFieldData()) != null ) {
            try {
                // determine final set text (can be null)
                setText = fieldData.convertFromVSField(session, this, vsField, setText);
            }
            catch ( Throwable thr ) {
                ScreenProp rscr = getScreen();
                ILog.SEVERE(this.getClass(), "Failed convertFromVSField",
                    new Object[] {
                        "Screen "+rscr.getReferencePropName()+": "+rscr,
                        "Screen field "+getReferencePropName()+": "+this,
                        "VSField "+vsField.getReferencePropName()+": "+vsField,
                        "Value: "+value,
                        thr
                    }
                );
            }
        }

        if ( setText != null ) {
            // attempt to set
            String setErr = setHostField(session, setText, dynamic);

            // a non-null result is an error message
            if ( setErr != null ) {
                String merr = "Set screen field failed: "+setErr;
                ScreenProp rscr = getScreen();
                ILog.WARNING(
                    this.getClass(), merr,
                    new Object[] {
                        "Screen "+rscr.getReferencePropName()+": "+rscr,
                        "Screen field "+getReferencePropName()+": "+this,
                        "VSField "+vsField.getReferencePropName()+": "+vsField,
                        "Value: "+value
                    }
                );
                vsField.setErrorMessage(merr);
            }
        }
    }

    //
    // Implemented from IVSColumnListener
    //

    /**
        Returns String for type.
    */
    public Value.Type getBestVSColumnHeaderValueType(VSRelativeReference<?> relativeReference) {
        return Value.Type.String;
    }

    public VSColumnHeader getVSColumnHeader() {
        return vsColumnHeader;
    }

    /**
     * The column header is used by pushToVirtualSpace only when no VSField is linked.
     */
    public void onResolved(VSRelativeReference<?> relativeReference, VSColumnHeader vsColumnHeader) {
        this.vsColumnHeader = vsColumnHeader;
    }

    public void onBroken(VSRelativeReference<?> relativeReference, VSColumnHeader vsColumnHeader) {
        this.vsColumnHeader = null;
    }

    public void onStateChanged(
        VSColumnHeader vsColumnHeader, IVSComponentState.State oldState, boolean newState
    ) {
    }

    public void onParentStateChanged(
        IVSComponent vsComponent, IVSComponentState.State oldState, boolean newState
    ) {
    }

    public void onSingleSelectionChanged(
        VSColumnHeader vsColumnHeader, int oldRowIndex
    ) {
    }

    public void onSelectionChanged(
        VSColumnHeader vsColumnHeader, VSRow vsRow, int position, boolean selected
    ) {
    }

    public void onRowAdded(VSColumnHeader vsColumnHeader, VSRow vsRow, int position) {
    }

    public void onRowRemoved(VSColumnHeader vsColumnHeader, VSRow vsRow, int position) {
    }

    public void onStateChanged(
        VSColumnHeader vsColumnHeader, VSField vsField,
        IVSComponentState.State oldState, boolean newState
    ) {
    }

    public void onCellValueChanged(
        VSColumnHeader vsColumnHeader, VSField vsField,
        Value value, GProp<?> authority, IPostEventProcessing postNotify
    ) {
    }

    /**
        Pushes the host text of this field to the associated VirtualSpace
        field, or the lines of this field to the associated column header.
        @param fastCheck not used
        @return 1 if a VirtualSpace field was set, otherwise 0
    */
    int pushToVirtualSpace(HostScreen screen, boolean fastCheck) {
        VSField field;
        VSColumnHeader columnHeader;
        // A linked VSField takes precedence: when one is set, the column header is not filled in
        // this call.
        if ( (field = vsField) != null ) {
            // push host text to VirtualSpace field
            updateCachedValues();
            // dynamic selects single host field mode. When wrapping is off, that host field is cut
            // at the right screen edge.
            String host_str = getHiddenHostString(screen, dynamic, ! wrapping);

            try {
                field.set_String(host_str);
                return 1;
            }
            catch ( ValueConversionException vcex ) {
                ILog.WARNING(this.getClass(),
                    "Failed setting host field to VirtualSpace field: "+vcex.getMessage(),
                    new Object[] {
                        "Host field: "+getReferencePropName()+": "+this,
                        "VSField: "+field.getReferencePropName()+": "+field
                    }
                );
                return 0;
            }
        }
        if ( (columnHeader = vsColumnHeader) != null) {
            // push host text to column
            HostFieldColumnCell[] columnCells = getHiddenHostFieldColumn(screen);
            int count;
            // skip trailing lines with empty text
            for ( count = columnCells.length; count > 0; --count ) {
                if ( columnCells[count-1].text.isEmpty() )
                    continue;

                // use count, as it is the array length (non array index)
                break;
            }
            VSCellData[] setData = new VSCellData[count];
            while ( --count >= 0 ) {
                setData[count] = columnCells[count].createVSCellData();
            }
            columnHeader.setCells(setData);
            // Filling the column header always returns 0; only a VSField that is set successfully
            // counts as 1.
            return 0;
        }
        return 0;
    }
}
