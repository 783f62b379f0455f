package com.galvedor.term.prop;

import com.galvedor.Rect;
import com.galvedor.Utilities;
import com.galvedor.event.GEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.FileURIPropCnr;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.vs.IVSParticipant;
import com.galvedor.prop.vs.VSParticipant;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.term.HostScreen;

public class ScreenProp extends PropCnr implements IVSParticipant, Comparable<ScreenProp>
{
    public static final ScreenProp[] EMPTY_ARRAY = new ScreenProp[0];

    protected ScreenIdentificationsProp _identificationsProp;
    protected ScreenFieldsProp _fieldsProp;
    protected ScreenActionsProp _actionsProp;

    /* cached */
    private boolean _cacheValid;
    private boolean _popup;
    private int _cx;
    private int _cy;

    public ScreenProp()
    {
    }

    public ScreenProp(Atom propAtom)
    {
        super(propAtom);
    }

    /* (non-Javadoc)
     * @see com.galvedor.prop.PropCnr#addPredefinedProps()
     */
    @Override
    protected void addPredefinedProps() throws PropException
    {
        super.addPredefinedProps();
        addPredefinedPropsImpl();
    }

    protected void addPredefinedPropsImpl() throws PropException
    {
        _identificationsProp = (ScreenIdentificationsProp) maybeAddProp(new ScreenIdentificationsProp(Atom.IDS));
        _fieldsProp = (ScreenFieldsProp) maybeAddProp(new ScreenFieldsProp(Atom.FIELDS));
        _actionsProp = (ScreenActionsProp) maybeAddProp(new ScreenActionsProp(Atom.ACTIONS));
    }

    /* (non-Javadoc)
     * @see com.galvedor.prop.PropCnr#getPredefinedProps()
     */
    @Override
    protected void getPredefinedProps()
    {
        super.getPredefinedProps();
        // Only looks up the child containers that already exist; unlike addPredefinedPropsImpl,
        // nothing is created here.
        _identificationsProp = getProp(Atom.IDS, ScreenIdentificationsProp.class);
        _fieldsProp = getProp(Atom.FIELDS, ScreenFieldsProp.class);
        _actionsProp = getProp(Atom.ACTIONS, ScreenActionsProp.class);
    }

    /**
     * Get Screen name. This is the name of the Screen within the Session
     * terminal.
     * 
     * @return name of PropCnr
     */
    public String getScreenName()
    {
        // A screen stored as its own file takes the name of the parent file container instead of
        // its own property name.
        PropCnr cnr = getParent();

        if (cnr instanceof FileURIPropCnr)
            return cnr.getPropName();

        return getPropName();
    }

    /**
     * Check if this Screen is assigned to a Virtual Space connection.
     * 
     * @return true if a Virtual Space connection has been assigned
     */
    public boolean hasVirtualSpaceConnection()
    {
        if (getVSParticipant() != null)
            return true;

        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galvedor.prop.vs.IVSParticipant#getVSReference(com.galvedor.prop.Atom)
     */
    @Override
    public VSParticipant getVSReference(Atom refAtom)
    {
        return getVSParticipant();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.galvedor.prop.vs.IVSParticipant#createVSReference(com.galvedor.prop.Atom,
     * com.galvedor.prop.PropCnr[])
     */
    @Override
    public VSParticipant createVSReference(Atom referencePropAtom, PropCnr[] targetPropCnr)
    {
        // The caller gets this screen through the first array slot, so the array must have at
        // least one element. The returned participant is new and is not added here.
        targetPropCnr[0] = this;
        return new VSParticipant(Atom.VIRTUALSPACE);
    }

    /**
     * Get Virtual Space sub-property reference of this screen.
     * 
     * @return VirtualSpaceParticipant
     */
    public VSParticipant getVSParticipant()
    {
        return (VSParticipant) getProp(Atom.VIRTUALSPACE);
    }

    /**
     * Get Virtual Space of connected Virtual Space connection.
     * 
     * @return VirtualSpace or null if not given.
     */
    public VirtualSpace getVirtualSpace()
    {
        VSParticipant vsParticipant = getVSParticipant();
        return vsParticipant != null ? vsParticipant.getVirtualSpace() : null;
    }

    /* (non-Javadoc)
     * @see com.galvedor.prop.vs.IVSParticipant#getParticipantDescription()
     */
    @Override
    public String getParticipantDescription()
    {
        return getString(Atom.DESCR, "n/a");
    }

    /* (non-Javadoc)
     * @see com.galvedor.prop.vs.IVSParticipant#getParticipantType()
     */
    @Override
    public String getParticipantType()
    {
        return "Screen";
    }

    /* (non-Javadoc)
     * @see com.galvedor.prop.vs.IVSParticipant#isPrimaryParticipant()
     */
    @Override
    public boolean isPrimaryParticipant()
    {
        // Screens count as primary participants unless PRIMARY is set to false.
        return getBool(Atom.PRIMARY, true);
    }

    /**
     * Get optional screen description explaining this screen.
     * 
     * @return Screen description or null if not given
     */
    public String getDescription()
    {
        return getString(Atom.DESCR);
    }

    public PropCnr getPropBaseReference()
    {
        return getFields();
    }

    /**
     * Get Screen Identifications property.
     * 
     * @return identifications property
     */
    public ScreenIdentificationsProp getIdentifications()
    {

        updateCachedValues();
        return _identificationsProp;
    }

    /**
     * Get Screen Fields property.
     * 
     * @return fields property
     */
    public ScreenFieldsProp getFields()
    {

        updateCachedValues();
        return _fieldsProp;
    }

    /**
     * Get Screen Action property.
     * 
     * @return actions property
     */
    public ScreenActionsProp getActions()
    {

        updateCachedValues();
        return _actionsProp;
    }

    /* (non-Javadoc)
     * @see com.galvedor.prop.PropCnr#onEventSelf(com.galvedor.event.GEvent)
     */
    @Override
    public void onEventSelf(GEvent e)
    {
        super.onEventSelf(e);

        if (e.isClearCacheEvent())
        {
            // A clear-cache event drops the cached popup flag and size and reloads them at once,
            // together with the child caches.
            _cacheValid = false;

            updateCachedValues();
        }
    }

    protected void updateCachedValues()
    {
        // Popup flag, width and height are read only once per cache cycle. Later property changes
        // are seen only after a clear-cache event.
        if (_cacheValid)
            return;

        _popup = getBool(Atom.POPUP);
        _cx = getInt(Atom.WIDTH);
        _cy = getInt(Atom.HEIGHT);

        // The flag must be set before the child lookups because getIdentifications, getFields and
        // getActions call back into this method. Setting it after them would recurse without end.
        _cacheValid = true;

        // Child containers refresh their own caches here, so one call updates the whole screen
        // definition. Any of them may be absent, hence the null checks.
        ScreenIdentificationsProp idProp = getIdentifications();

        if (idProp != null)
            idProp.updateCachedValues();

        ScreenFieldsProp fieldsProp = getFields();

        if (fieldsProp != null)
            fieldsProp.updateCachedValues();

        ScreenActionsProp actionsProp = getActions();

        if (actionsProp != null)
            actionsProp.updateCachedValues();
    }

    /**
     * Returns reference to ScreenFieldProp by name.
     * 
     * @param fieldName
     *            logical name of field
     * @return Field object or null if no field by this name could be found
     */
    public ScreenFieldProp getField(String fieldName)
    {
        return getFields().getField(fieldName);
    }

    /**
     * True if this screen is matched to a popup screen.
     * 
     * @return true if the screen is matching to a popup
     */
    public boolean isPopup()
    {
        updateCachedValues();
        return _popup;
    }

    /**
     * Returns the width of the screen.
     * 
     * @return screen width (columns)
     */
    public int getWidth()
    {
        updateCachedValues();
        return _cx;
    }

    /**
     * Returns the height of the screen.
     * 
     * @return screen height (rows)
     */
    public int getHeight()
    {
        updateCachedValues();
        return _cy;
    }

    public boolean isMatching(HostScreen hostScreen)
    {
        updateCachedValues();

        // A popup screen is tested against every popup window of the same width and height.
        // Identifications are checked relative to the window's origin, and it never matches the
        // full host screen.
        if (_popup)
        {
            for (Rect r : hostScreen.getPopupWindows())
            {
                if (r.cx == _cx && r.cy == _cy
                    && getIdentifications().areMatching(hostScreen, r.x, r.y))
                    return true;
            }

            return false;
        }

        // A non-popup screen must have exactly the host screen's width and height. Identifications
        // are then checked from the top-left corner.
        if ((_cx == hostScreen.getWidth()) && (_cy == hostScreen.getHeight()))
            return getIdentifications().areMatching(hostScreen, 0, 0);

        return false;
    }

    public int getMatchingPopup(HostScreen hostScreen)
    {
        updateCachedValues();

        if (_popup)
        {
            // The index counts every popup window in host order, including those of another size,
            // so it indexes getPopupWindows() directly. -1 means no match or not a popup screen.
            int idx=0;
            for (Rect r : hostScreen.getPopupWindows())
            {
                if (r.cx == _cx && r.cy == _cy)
                    if (getIdentifications().areMatching(hostScreen, r.x, r.y))
                        return idx;
                idx++;
            }

            return -1;
        }

        return -1;
    }

    public boolean isMatching(HostScreen hostScreen, Rect r)
    {
        updateCachedValues();

        // With a window given, only a popup screen can match, and only that window. Without one,
        // only a non-popup screen of the full host size can match.
        if (r != null)
        {
            if (_popup && r.cx == _cx && r.cy == _cy && getIdentifications().areMatching(hostScreen, r.x, r.y))
                return true;

            return false;
        }

        if (!_popup && (_cx == hostScreen.getWidth()) && (_cy == hostScreen.getHeight()))
            return getIdentifications().areMatching(hostScreen, 0, 0);

        return false;
    }

    /**
     * Checks identifications at the given offset only, with no size or popup test.
     */
    boolean matchesAt(HostScreen hostScreen, int x, int y)
    {
        updateCachedValues();
        return getIdentifications().areMatching(hostScreen, x, y);
    }

    /**
     * perform a full compare of this ScreenProp with the given one. This
     * requires that the underlying screen definitions are exactly equal
     * (Screen definitions may be identical if two screens only differ in
     * their available Actions).
     * 
     * @param other
     *            screen to compare with
     * @return comparison result
     */
    @Override
    public int compareTo(ScreenProp other)
    {
        // The name only breaks ties, so two screens compare equal only when both definitions and
        // reference names are equal.
        int diff = compareProps(other);

        if (diff == 0)
            diff = Utilities.COLLATOR.compare(this.getReferencePropName(), other.getReferencePropName());

        return diff;
    }

    /**
     * Like compareTo but does not compare the prop name, only other properties
     * of these two objects.
     * 
     * @param other
     *            screen to compare with
     * @return comparison result
     */
    int compareProps(ScreenProp other)
    {
        updateCachedValues();
        other.updateCachedValues();

        // Order is non-popup before popup, then width, height, number of identifications, then
        // identifications pairwise. For example, an 80x24 screen sorts before a 132x27 one.
        if (_popup != other._popup)
            return _popup ? 1 : -1;

        int diff = _cx - other._cx;

        if (diff == 0)
        {
            diff = _cy - other._cy;

            if (diff == 0)
            {
                ScreenIdentificationProp[] identifications = getIdentifications().getIdentifications();
                ScreenIdentificationProp[] otherIdentifications = other.getIdentifications().getIdentifications();

                int max = identifications.length;
                diff = max - otherIdentifications.length;
                // The loop only runs when both arrays have the same length, so indexing the other
                // array stays in bounds.
                for (int i = 0; i < max && diff == 0; i++)
                {
                    diff = identifications[i].compareTo(otherIdentifications[i]);
                }
            }
        }

        return diff;
    }

    /**
     * Like compareProps, but compares only the rectangle (x, y, cx, cy) of each identification,
     * never its text: screens that compare 0 form one hash group.
     */
    int compareHashIdentification(ScreenProp other)
    {
        updateCachedValues();
        other.updateCachedValues();

        ScreenIdentificationProp[] identifications = getIdentifications().getIdentifications();
        ScreenIdentificationProp[] otherIdentifications = other.getIdentifications().getIdentifications();

        int diff = _popup == other._popup ? 0 : _popup ? 1 : -1;

        if (diff == 0)
            diff = _cx - other._cx;
        if (diff == 0)
            diff = _cy - other._cy;
        if (diff == 0)
            diff = identifications.length - otherIdentifications.length;

        for (int i = 0; i < identifications.length && diff == 0; i++)
            diff = identifications[i].compareRectangle(otherIdentifications[i]);

        return diff;
    }

    /**
     * Check if this screen equals identifications of given other screen.
     * 
     * @param other
     *            screen to compare with
     * @return true if all identifications are equal
     */
    public boolean equalsIdentification(ScreenProp other)
    {
        // Names are ignored, so screens that differ only in name or in actions count as equal
        // here.
        if (compareProps(other) == 0)
            return true;

        return false;
    }

    /**
     * check that the screen identifications set is valid (enough ids present
     * etc.).
     * 
     * @return true if valid
     */
    boolean isIdentificationsValid()
    {
        return getIdentifications().isValid();
    }

    void appendSummary(StringBuilder sb)
    {
        updateCachedValues();
        if (_popup)
            sb.append("popup ");

        sb.append("size ").append(_cx).append(',').append(_cy).append(" X,Y-width,height");

        for (ScreenIdentificationProp ident : getIdentifications().getIdentifications())
        {
            // X and Y are printed 1-based, while width and height are not. An identification at
            // 0,4 sized 10x1 prints as " [001,05-010,01]".
            sb.append(String.format(" [%03d,%02d-%03d,%02d]", ident.getX() + 1, ident.getY() + 1,
                ident.getCX(), ident.getCY()));
        }
    }

    String getMatchKey(StringBuilder sb)
    {
        // The builder is cleared and reused. The key is the match strings of all identifications
        // in order, so screens with the same identifications get the same key.
        sb.setLength(0);

        for (ScreenIdentificationProp ident : getIdentifications().getIdentifications())
            sb.append(ident.getMatchString());

        return sb.toString();
    }

    public int populateVirtualSpace(HostScreen hostScreen, boolean populateNosim)
    {
        int result = 0;
        // Returns the sum of the values returned for each field.
        for (ScreenFieldProp field : getFields().getFields())
        {
            result += field.pushToVirtualSpace(hostScreen, populateNosim);
        }

        return result;
    }

    public void onVirtualSpaceVirtualized(IAppSessionGyro gyro, VirtualSpace vspace)
    {
    }
}
