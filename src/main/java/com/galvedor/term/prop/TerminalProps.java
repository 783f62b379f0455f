package com.galvedor.term.prop;

import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropBinder;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.term.KeyboardRemapper;
import com.galvedor.term.server.TerminalHost;

import java.util.StringTokenizer;

public class TerminalProps extends TelnetCommProps {

	public static enum Type {
		T3270,
		T5250,
		EE
	};

	/** The Host instance assigned to the host. */
	private volatile TerminalHost host;

	/**
	 * Constructs a TerminalProps.
	 */
	public TerminalProps() {
		// Nothing to do.
	}

	/**
	 * Constructs a TerminalProps with the given Atom.
	 *
	 * @param name
	 *            Atom to use as prop name.
	 */
	public TerminalProps(final Atom name) {
		super(name);
	}

	/**
	 * Returns a clone of this GProp without the assigned TerminalHost.
	 *
	 * @see com.galvedor.prop.PropCnr#clone()
	 */
	@Override
	public TerminalProps clone() {
		TerminalProps clone = (TerminalProps) super.clone();

		// A clone must not share the live host; otherwise disposing either copy would dispose the
		// other's host.
		clone.host = null;

		return clone;
	}

	/*
	 * PropCnr methods:
	 */
	// ---------------------------------------------------------------------

	@Override
	protected void onPropDispose() {

		// The host is disposed before the superclass disposal runs.
		disposeTerminalHost();
		super.onPropDispose();

	}

	/**
	 * Disposes the assigned TerminalHost, if any.
	 */
	protected void disposeTerminalHost() {

		TerminalHost host;
		synchronized (this) {
			// Swapped out under the lock so the host is disposed at most once, even with
			// concurrent calls. dispose runs outside the lock.
			host = this.host;
			this.host = null;
		}
		if (host != null) {
			host.dispose();
		}
	}

	/**
	 * When TRUE, the host is pre-started.
	 */
	public boolean isPreStarted() {
		return getBool("preStart");
	}

	/*
	 * Description
	 */
	// ---------------------------------------------------------------------

	public String getDescription() {
		return getString(Atom.DESCR);
	}

	/**
	 * Sets the description, or removes it when null.
	 *
	 * @return The result of setting or removing the property.
	 */
	public boolean setDescription(String value) {
		return value != null ? setString(Atom.DESCR, value) :
				removeProp2(Atom.DESCR);
	}

	/*
	 * Terminal type
	 */
	// ---------------------------------------------------------------------

	public Type getTerminalType() {
		String str = getString("terminalType");

		// "5250" must match exactly, while "EE" matches in any case. Anything else, including a
		// missing value, means 3270.
		if ("5250".equals(str)) {
			return Type.T5250;
		}

		if ("EE".equalsIgnoreCase(str)) {
			return Type.EE;
		}

		return Type.T3270;
	}

	public void setTerminalType(Type terminalType) {

		final String str;
		switch (terminalType) {
		case T5250:
			str = "5250";
			break;
		case EE:
			str = "EE";
			break;
		case T3270:
		default:
			str = "3270";
			break;
		}
		setString("terminalType", str);
	}

	/**
	 * @return The EEM file name, or null if not set or empty.
	 */
	public String getEEMFileName() {
		final String path = getString(Atom.FILENAME);

		// An empty file name counts as not set.
		if (path != null && path.isEmpty()) {
			return null;
		}

		return path;
	}

	public void setEEMFileName(final String fileName) {
		setString(Atom.FILENAME, fileName);
	}

	/*
	 * Capture
	 */
	// ---------------------------------------------------------------------

	/**
	 * @return Name of the file to write capture to, if any.
	 */
	public String getCaptureFileName() {
		String captureFileName = getString("captureFileName");

		// An empty capture file name counts as not set.
		if (captureFileName != null && captureFileName.isEmpty()) {
			return null;
		}

		return captureFileName;
	}

	public void setCaptureFileName(final String fileName) {
		setString("captureFileName", fileName);
	}

	/*
	 * Initial interactive options
	 */
	// ---------------------------------------------------------------------

	public boolean isUserSmartInsertModeEnabled() {
		// These interactive options default to true when the property is absent.
		return getBool("smartInsert", true);
	}

	public void setUserSmartInsertMode(boolean on) {
		setBool("smartInsert", on);
	}

	public boolean isUser3270BoxDrawingEnabled() {
		return getBool("boxDrawing", true);
	}

	public void setUser3270BoxDrawingEnabled(boolean on) {
		setBool("boxDrawing", on);
	}

	public boolean isUserPCInsertModeEnabled() {
		return getBool("insertModePC", true);
	}

	public void setUserPCInsertModeEnabled(boolean on) {
		setBool("insertModePC", on);
	}

	/**
	 * Whether type-ahead is enabled.
	 *
	 * @see #setTypeAheadEnabled(boolean)
	 */
	public boolean isTypeAheadEnabled() {
		return getBool("typeAhead", true);
	}

	public void setTypeAheadEnabled(boolean on) {
		setBool("typeAhead", on);
	}

	/*
	 * Client local field editing
	 */
	// ---------------------------------------------------------------------

	public boolean isClientLocalFieldEditing() {
		return getBool("clientLocalFieldEdit", true);
	}

	public void setClientLocalFieldEditing(boolean on) {
		setBool("clientLocalFieldEdit", on);
	}

	/*
	 * Printers
	 */
	// ---------------------------------------------------------------------

	public boolean isPrinterAssociated() {
		return getBool("associatePrinter");
	}

	public void setPrinterAssociated(boolean on) {
		setBool("associatePrinter", on);
	}

	/**
	 * @see com.galvedor.prop.PropBinder
	 */
	public boolean getPrinterSettings(
			final TerminalPrinterSettings printerSettings) {
		final GProp prop = getProp("printerSettings");

		if (prop != null && prop instanceof PropCnr) {

			try {
				// Anything but exactly 9 successful bindings gives false. An exception also gives
				// false and is logged.
				if (PropBinder.populatePOJO(printerSettings, (PropCnr) prop)
						.getSuccessCount() == 9) {
					return true;
				}

			} catch (Exception e) {
				ILog.SEVERE(TerminalProps.class, "getPrinterSettings failed",
						e);
			}
		}

		return false;
	}

	/**
	 * @see com.galvedor.prop.PropBinder
	 */
	public boolean setPrinterSettings(
			final TerminalPrinterSettings printerSettings) {

		try {
			GProp prop = getProp("printerSettings");

			// The container is created when missing. A property of another type aborts with a
			// logged exception and false.
			if (prop == null) {
				prop = new PropCnr(Atom.get("printerSettings"));
				setProp(prop);
			} else if (!(prop instanceof PropCnr)) {
				throw new PropException(prop,
						"\"printerSettings\" Property not" +
								" of PropCnr type");
			}

			if (PropBinder.populateProp(printerSettings, (PropCnr) prop)
					.getSuccessCount() == 9) {
				return true;
			}

		} catch (Exception e) {
			ILog.SEVERE(TerminalProps.class, "setPrinterSettings failed", e);
		}

		return false;
	}

	/*
	 * Keyboard
	 */
	// ---------------------------------------------------------------------

	private static int hexDigitValue(char c) {

		final String hex = "0123456789abcdef";

		// Gives -1 for any character that is not a hex digit.
		return hex.indexOf(Character.toLowerCase(c));
	}

	/**
	 * @return New instance, loaded from the properties, or default.
	 */
	public KeyboardRemapper getKeyboardRemapper() {

		final String rs = getString("keyboardRemapper");

		// An absent property gives a clone of the current remapper. An empty string gives a
		// remapper with no keys.
		if (rs != null) {

			final KeyboardRemapper keyb = new KeyboardRemapper();

			final int[] keyMap = new int[8];

			StringTokenizer tok = new StringTokenizer(rs, ",", false);

			while (tok.hasMoreTokens()) {

				final String s = tok.nextToken();

				final int colon = s.indexOf(':');

				// Entries are "keyNo:" followed by 16 hex digits, i.e. 8 two-digit values, and the
				// colon must not come first. Example: "65:0102ffffffffffff" maps key 65 to 1, 2
				// and six unmapped (-1) slots. Entries of other lengths are skipped silently.
				if (colon > 0 && s.length() - colon == 17) {

					try {

						// A non-numeric key number throws, and only that entry is skipped.
						final int keyNo = Integer.parseInt(s.substring(0,
								colon));

						int p = colon;

						for (int i = 0; i < 8; i++) {

							final int hi = hexDigitValue(s.charAt(++p));
							final int lo = hexDigitValue(s.charAt(++p));
							final int nx = hi << 4 | lo;

							// 0xff marks an unmapped key
							keyMap[i] = nx == 255 ? -1 : nx;
						}

						keyb.addKey(keyNo, keyMap);

					} catch (NumberFormatException e) {
						// Skip
					}
				}
			}

			return keyb;

		} else { // if (rs == null)

			return KeyboardRemapper.cloneCurrentKeyboardRemapper();
		}
	}

	/*
	 * Hosts
	 */
	// ---------------------------------------------------------------------

	/**
	 * Returns the TerminalHost instance assigned to the host, creating it if
	 * not yet created.
	 *
	 * @see #getCreatedTerminalHost()
	 * @param appSession
	 *            The application session's gyro that starts the host, otherwise
	 *            null.
	 */
	public TerminalHost createTerminalHost(AppSessionGyro appSession) {
		// The host is created lazily under the lock, so concurrent callers get the same host.
		// appSession only matters for the call that creates it.
		synchronized (this) {
			TerminalHost host = this.host;

			if (host == null) {
				this.host = host = new TerminalHost(this, appSession);
			}

			return host;
		}
	}

	/*
	 * Host
	 */
	// ---------------------------------------------------------------------

	/**
	 * @return The TerminalHost instance if created, otherwise null.
	 * @see #createTerminalHost(AppSessionGyro)
	 */
	public TerminalHost getCreatedTerminalHost() {
		return host; // main memory ok
	}

}
