package com.galvedor.term;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

import java.util.ArrayList;

/**
 * The fields of a host screen, filled by the peer in refreshHostFields in position order.
 */
public class HostFields {
	private final ArrayList<HostField> fields = new ArrayList<>();
	private int width = 80;
	private int size = 80 * 24;

	void setSize(int width, int height) {
		this.width = width;
		this.size = width * height;
		reset();
	}

	public synchronized void reset() {
		fields.clear();
	}

	/** Appends a field; fields are added in position order. */
	public synchronized void add(HostField field) {
		if (!fields.isEmpty())
			fields.get(fields.size() - 1).nextField = field;
		field.nextField = null;
		fields.add(field);
	}

	/** The first field of the screen, or null when the screen has none. */
	public synchronized HostField getFirstField() {
		return fields.isEmpty() ? null : fields.get(0);
	}

	public synchronized int size() {
		return fields.size();
	}

	/** The field covering the position, which may wrap around the screen end, or null. */
	public synchronized HostField get(int pos) {
		if (pos < 0 || pos >= size)
			return null;
		for (HostField field : fields) {
			if ((pos - field.position + size) % size < field.length)
				return field;
		}
		return null;
	}

	public HostField get(int x, int y) {
		if (x < 0 || x >= width)
			return null;
		return get(x + y * width);
	}

	/** Writes the field count, then each field as HostFieldState writes it for the client. */
	public synchronized void write(HostSession session, SendTransaction transaction) {
		transaction.appendUnsigned(fields.size());
		for (HostField field : fields)
			new HostFieldState(session, field).write(transaction);
	}

	/**
	 * Reads the fields the client edited (count, then each field's position, a with-attributes
	 * flag and the input HostFieldState reads) into the host fields; a position that holds no
	 * field any more ends the reading.
	 */
	public void readClientInput(HostSession session, ReadTransaction transaction) {
		for (int count = transaction.readUnsigned(); count > 0; count--) {
			HostField field = get(transaction.readUShort());
			boolean withAttributes = transaction.readBoolean();
			if (field == null)
				return;
			new HostFieldState(session, field).read(transaction, withAttributes);
		}
	}
}
