package com.galvedor.term.remote;

import com.galvedor.Position;
import com.galvedor.ReadTransaction;
import com.galvedor.Rect;
import com.galvedor.SendTransaction;
import com.galvedor.Worker;
import com.galvedor.term.HostScreen;
import com.galvedor.term.HostSession;
import com.galvedor.term.HostSessionPeer;
import com.galvedor.term.prop.HostSessionProps;
import com.galvedor.term.prop.IPreSendHostSessionProps;

/**
 * Mirrors a host session to a remote client through a HostSessionProps. Each message is one
 * transaction that begins with its type (a HostSessionProps T_ code as a byte); numbers are
 * unsigned shorts, counts unsigned. The client's messages are taken from the props right before
 * each send and applied to the host session on the worker.
 */
public class RemoteHostSession implements RemoteHostSessionListener, IPreSendHostSessionProps {
	private final Worker worker;
	private final HostSessionProps props;
	private volatile HostSession session;
	private Runnable onStateChange;

	/** The two flags are not used: their one caller passes false for both. */
	public RemoteHostSession(Worker worker, HostSessionProps props, boolean flag1, boolean flag2) {
		this.worker = worker;
		this.props = props;
	}

	/** Starts mirroring the session, sending the whole screen once; onStateChange runs on each connection and state change. */
	public void attachHostSession(HostSession session, Runnable onStateChange) {
		synchronized (session) {
			this.session = session;
			this.onStateChange = onStateChange;
			session.addListener(this);
			props.addPreSendListener(this);
			HostScreen screen = session.getScreen();
			sendPair(HostSessionProps.T_SIZE, screen.getWidth(), screen.getHeight());
			session.onScreenChange(this, session.getPeer(), 0, screen.getCharacters().length - 1);
			Position cursor = screen.getCursor();
			sendPair(HostSessionProps.T_CURSOR2, cursor.x, cursor.y);
			sendState(session);
			sendFieldsAndPopups(session);
			SendTransaction t = message(HostSessionProps.T_ALLOWEDCHARS);
			t.appendString(session.getAllowedCharacters());
			props.add(t);
		}
	}

	/** Stops mirroring; no message is sent afterwards. */
	public void detachHostSession() {
		HostSession session = this.session;
		if (session == null)
			return;
		synchronized (session) {
			session.removeListener(this);
			props.removePreSendListener(this);
			this.session = null;
			onStateChange = null;
		}
	}

	public HostSession getHostSession() {
		return session;
	}

	private static SendTransaction message(int type) {
		SendTransaction t = new SendTransaction();
		t.appendByte(type);
		return t;
	}

	private void sendPair(int type, int a, int b) {
		SendTransaction t = message(type);
		t.appendUShort(a);
		t.appendUShort(b);
		props.add(t);
	}

	private void sendState(HostSession session) {
		SendTransaction t = message(HostSessionProps.T_STATE);
		t.appendUnsigned(session.getSessionState());
		props.add(t);
	}

	private void sendFieldsAndPopups(HostSession session) {
		HostScreen screen = session.getScreen();
		SendTransaction t = message(HostSessionProps.T_FIELDS_POPUPS);
		screen.getFields().write(session, t);
		Rect[] popups = screen.getPopupWindows();
		t.appendUnsigned(popups.length);
		for (Rect r : popups) {
			t.appendUShort(r.x);
			t.appendUShort(r.y);
			t.appendUShort(r.cx);
			t.appendUShort(r.cy);
		}
		props.add(t);
	}

	private void stateChanged() {
		Runnable r = onStateChange;
		if (r != null)
			r.run();
	}

	@Override
	public void onPreSend(HostSessionProps props) {
		for (ReadTransaction t; (t = props.get()) != null; ) {
			ReadTransaction in = t;
			worker.post(() -> onClientMessage(in));
		}
	}

	private void onClientMessage(ReadTransaction in) {
		HostSession session = this.session;
		if (session == null)
			return;
		synchronized (session) {
			switch (in.readByte()) {
				case HostSessionProps.T_CHAR:
					session.sendString(in.readString(), true);
					break;
				case HostSessionProps.T_KEY:
					session.sendKey(in.readUShort());
					break;
				case HostSessionProps.T_CURSOR:
					session.setCursor(in.readUShort(), in.readUShort());
					break;
				case HostSessionProps.T_CLIENTINPUT:
					if (session.getProperties().isClientLocalFieldEditing())
						session.getScreen().getFields().readClientInput(session, in);
					break;
				case HostSessionProps.T_CLEARTYPEAH:
					session.clearTypeAhead();
					break;
			}
		}
	}

	@Override
	public void onScreenChange(HostSessionPeer peer, int start, int end, char[] chars, byte[] attrLow, byte[] attrHigh) {
		SendTransaction t = message(HostSessionProps.T_SCREEN);
		t.appendUShort(start);
		t.appendUShort(end);
		t.appendUnsigned(chars.length);
		for (char c : chars)
			t.appendUShort(c);
		t.appendBytes(attrLow);
		t.appendBytes(attrHigh);
		props.add(t);
	}

	@Override
	public void onScreenChange(HostSessionPeer peer, int start, int end) {
	}

	@Override
	public void onFieldChange(HostSessionPeer peer) {
		// Inside a record the fields are refreshed at its end, see onHostDataStreamProcessing.
		if (!peer.isProcessingDataStream())
			sendFieldsAndPopups(peer.getHostSession());
	}

	@Override
	public void onScreenSizeChange(HostSessionPeer peer, int width, int height) {
		sendPair(HostSessionProps.T_SIZE, width, height);
	}

	@Override
	public void onCursorPositionChange(HostSessionPeer peer, int x, int y) {
		sendPair(HostSessionProps.T_CURSOR2, x, y);
	}

	@Override
	public void onConnectChange(HostSessionPeer peer, boolean connected) {
		stateChanged();
	}

	@Override
	public void onStateChange(HostSessionPeer peer) {
		sendState(peer.getHostSession());
		stateChanged();
	}

	@Override
	public void soundAlarm(HostSessionPeer peer) {
		props.add(message(HostSessionProps.T_ALARM));
	}

	@Override
	public void onSessionFailure(HostSessionPeer peer, Throwable th) {
	}

	@Override
	public void onHostDataStreamProcessing(HostSessionPeer peer, boolean processing, int pending) {
		// At the end of a record the owner has refreshed the fields and popups; pending tells
		// whether the screen or the fields changed.
		if (!processing && pending != 0)
			sendFieldsAndPopups(peer.getHostSession());
	}
}
