package com.galvedor.term.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.vs.VSComponentReference;
import com.galvedor.prop.vs.VSParticipant;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.term.HostScreen;
import com.galvedor.term.HostSession;
import com.galvedor.term.TerminalPlugin;
import com.galvedor.term.server.TerminalHost;
import com.galvedor.util.XOutputFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Screen definitions built by the tests. */
public final class TestScreens {
	private TestScreens() {
	}

	public static ScreenProp screen(String name, int width, int height, boolean popup) {
		ScreenProp s = PropMgr.create(ScreenProp.class, name);
		s.setInt(Atom.WIDTH, width);
		s.setInt(Atom.HEIGHT, height);
		s.setBool(Atom.POPUP, popup);
		return s;
	}

	/** Adds an identification: the text shown in the rectangle x, y, cx, cy (rows joined). */
	public static ScreenProp id(ScreenProp s, int x, int y, int cx, int cy, String text) {
		PropCnr ids = s.getIdentifications();
		ScreenIdentificationProp id = new ScreenIdentificationProp(Atom.get("id" + ids.getPropCount()));
		set(id, "x", x, "y", y, "cx", cx, "cy", cy, "text", text);
		ids.addProp2(id);
		return s;
	}

	/** Adds a field under the parent (the screen's fields, or a field it continues). */
	public static ScreenFieldProp field(PropCnr parent, String name, int x, int y, int cx, int cy, Object... more) {
		if (parent instanceof ScreenProp)
			parent = ((ScreenProp) parent).getFields();
		ScreenFieldProp f = new ScreenFieldProp(Atom.get(name));
		set(f, "x", x, "y", y, "cx", cx, "cy", cy);
		set(f, more);
		parent.addProp2(f);
		return f;
	}

	/** Sets the values given as name, value pairs (a prop value is added as child). */
	public static <T extends PropCnr> T set(T cnr, Object... pairs) {
		for (int i = 0; i < pairs.length; i += 2) {
			String name = (String) pairs[i];
			Object v = pairs[i + 1];
			if (v instanceof Integer)
				cnr.setInt(name, (Integer) v);
			else if (v instanceof Boolean)
				cnr.setBool(name, (Boolean) v);
			else if (v instanceof GProp)
				cnr.addProp2((GProp<?>) v);
			else
				cnr.setString(name, (String) v);
		}
		return cnr;
	}

	/** The `vs` reference of a field to the VirtualSpace component of that name. */
	public static VSComponentReference vsRef(String component) {
		return new VSComponentReference(Atom.get(ScreenFieldProp.RELATIVE_VIRTUALSPACE), component);
	}

	/** Makes the screen take part in the VirtualSpace, as the platform does when it virtualizes. */
	public static void join(ScreenProp s, VirtualSpace vs) {
		PropCnr[] target = new PropCnr[1];
		VSParticipant participant = s.createVSReference(Atom.VIRTUALSPACE, target);
		target[0].addProp2(participant);
		participant.setVirtualSpace(vs);
	}

	/** One 80x24 3270 screen of an EE recording. */
	public static final class Rec {
		final String name;
		final char[] chars = new char[80 * 24];
		final int[] attrs = new int[80 * 24];
		final ArrayList<int[]> fields = new ArrayList<>();

		public Rec(String name) {
			this.name = name;
			Arrays.fill(chars, ' ');
			Arrays.fill(attrs, HostScreen.DEFAULT_ATTRIBUTE);
		}

		/** Text at x, y with the HostScreen attribute attr. */
		public Rec text(int x, int y, String text, int attr) {
			for (int i = 0; i < text.length(); i++) {
				chars[x + i + y * 80] = text.charAt(i);
				attrs[x + i + y * 80] = attr;
			}
			return this;
		}

		/** A field of EE attribute bits (128, 64 shown, 32 protected) whose data starts at x, y. */
		public Rec field(int x, int y, int length, int eeAttr, String text, int attr) {
			int pos = x + y * 80;
			attr |= ((eeAttr & 32) != 0 ? HostScreen.ATTR_PROTECTED : 0) | ((eeAttr & 64) == 0 ? HostScreen.ATTR_HIDDEN : 0);
			chars[pos - 1] = ' ';
			attrs[pos - 1] = attr | HostScreen.ATTR_FIELD_START;
			fields.add(new int[] { pos, length, eeAttr });
			Arrays.fill(attrs, pos, pos + length, attr);
			return text(x, y, text, attr);
		}
	}

	/** Writes the screens as an EE recording (version 4) and returns its file name. */
	public static String record(Path dir, Rec... screens) throws IOException {
		Path file = dir.resolve("rec.ee");
		XOutputFile out = new XOutputFile(Files.newOutputStream(file));
		out.writeOEMString("ee!");
		out.writeByte(4);
		out.writeByte(screens.length);
		out.writeByte(0);
		ArrayList<byte[]> data = new ArrayList<>();
		int offset = 6 + 44 * screens.length;
		for (Rec r : screens) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			XOutputFile o = new XOutputFile(bytes);
			r.fields.sort((a, b) -> a[0] - b[0]);
			for (int v : new int[] { 80, 24, 1, 1, r.fields.size() })
				o.writeIntelUShort(v);
			for (int[] f : r.fields) {
				o.writeIntelUShort(f[0] + 1);
				o.writeIntelUShort(f[1]);
				o.writeIntelUShort(f[2]);
			}
			o.writeUnicodeString(new String(r.chars), r.chars.length, ' ');
			for (int a : r.attrs)
				o.writeIntelUShort(a);
			data.add(bytes.toByteArray());
			out.writeIntelLong(offset);
			out.writeUnicodeString(r.name, 20, ' ');
			offset += bytes.size();
		}
		for (byte[] b : data)
			out.writeBytes(b);
		out.close();
		return file.toString();
	}

	/**
	 * The recording of the tests: MAIN (a title in colour 2, a user field, a hidden password, an
	 * amount with filler, three list lines), then POPUP: MAIN with the framed window CONFIRM, whose
	 * inner area is 21,6 19x3, holding an answer field at 30,7.
	 */
	public static String recording(Path dir) throws IOException {
		Rec popup = main(new Rec("POPUP")).text(20, 5, "+-------------------+", 7)
				.text(20, 6, "|CONFIRM            |", 7).text(20, 7, "|Answer:            |", 7)
				.text(20, 8, "|                   |", 7).text(20, 9, "+-------------------+", 7)
				.field(30, 7, 3, 192, "N", 4);
		return record(dir, main(new Rec("MAIN")), popup);
	}

	private static Rec main(Rec r) {
		return r.field(1, 0, 20, 224, "MAIN MENU", 2).field(7, 2, 10, 192, "  JOHN", 7)
				.field(7, 3, 8, 128, "SECRET", 7).field(7, 4, 8, 224, "___00042", 7)
				.field(2, 6, 10, 192, "ITEM A", 7).field(2, 7, 10, 192, "ITEM B", 7)
				.field(2, 8, 10, 192, "", 7);
	}

	/**
	 * A TerminalHost over an EE session of the recording, connected, showing MAIN; the settings
	 * (or none) are the terminal's modelSettings, the screens the application's modules.
	 */
	public static TerminalHost connect(String recording, TerminalModelSettings settings, ScreenProp... modules) throws IOException {
		TerminalProps props = new TerminalProps(Atom.get("T"));
		if (settings != null)
			props.addProp2(settings);
		props.setTerminalType(TerminalProps.Type.EE);
		props.setEEMFileName(recording);
		AppSessionGyro gyro = new AppSessionGyro("t");
		for (ScreenProp s : modules)
			gyro.addModule(TerminalPlugin.PLUGIN_ID, s);
		TerminalHost host = new TerminalHost(props, gyro);
		HostSession session = host.createHostSession();
		assertTrue(session.connect());
		waitFor(() -> session.isConnected() && session.getScreen().getStringAbsolute(1, 0, 9, false).equals("MAIN MENU"));
		return host;
	}

	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			java.util.concurrent.locks.LockSupport.parkNanos(10_000_000);
		}
	}
}
