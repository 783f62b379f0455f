// Stand-in for the platform's start of the plug-in: the example start; it is not part of the plug-in.
// Arguments: [-o capture.ee] terminalType host port [text ...], e.g. 3270 127.0.0.1 3270 'ALICE@Tsecret@T42@E'.
package com.galvedor.standin;

import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ByteArrayProp;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.monitor.EndPointPropCnr;
import com.galvedor.term.HostSession;
import com.galvedor.term.prop.SessionsProp;
import com.galvedor.term.prop.TerminalProps;
import com.galvedor.term.server.ActiveTerminalSession;
import com.galvedor.term.server.ActiveTerminalSessions;
import com.galvedor.term.server.Descriptor;
import com.galvedor.term.server.TerminalHost;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExampleStart {
    public static void main(String[] args) throws Exception {
        int first = args.length > 1 && args[0].equals("-o") ? 2 : 0;
        Path capture = first > 0 ? Path.of(args[1]) : Path.of(System.getProperty("java.io.tmpdir"), "example-capture.ee");
        if (args.length < first + 3) {
            System.err.println("usage: ExampleStart [-o capture.ee] 3270|5250 host port [text ...]");
            System.exit(2);
        }
        // the platform loads the plug-in: its descriptor and the classes its schema names
        Descriptor descriptor = new Descriptor();
        try (InputStream in = descriptor.getPropertiesURL().openStream()) {
            NodeList classes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("class");
            for (int i = 0; i < classes.getLength(); i++) {
                Class.forName(((Element) classes.item(i)).getAttribute("name"), true, descriptor.getClassLoader());
            }
            System.out.println("Loaded " + descriptor.getDescription() + ": " + classes.getLength() + " classes");
        }
        // the application's sessions: one pre-started terminal
        SessionsProp sessions = new SessionsProp(Atom.get("sessions"));
        TerminalProps terminal = new TerminalProps(Atom.get("terminal"));
        terminal.setString("terminalType", args[first]);
        terminal.setString("host", args[first + 1]);
        terminal.setInt("port", Integer.parseInt(args[first + 2]));
        terminal.setBool("preStart", true);
        sessions.addProp2(terminal);
        AppFactory app = new AppFactory();
        AppSessionGyro gyro = new AppSessionGyro("example");
        sessions.onApplicationLoad(app);
        sessions.onApplicationSessionStarted(gyro);

        // the example's own look at the session the terminal started
        Field field = ActiveTerminalSession.class.getDeclaredField("terminalHost");
        field.setAccessible(true);
        // the monitor end point lists the terminal once its host is created, before its host session is
        EndPointPropCnr endPoint = new EndPointPropCnr(Atom.get("monitor"));
        ActiveTerminalSession[] active = {};
        HostSession session = null;
        for (long end = System.currentTimeMillis() + 10000; session == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            endPoint = new EndPointPropCnr(Atom.get("monitor"));
            sessions.onAppSessionEndPoint(endPoint, gyro);
            ActiveTerminalSessions[] found = endPoint.getProps(ActiveTerminalSessions.class);
            active = found.length == 1 ? found[0].getProps(ActiveTerminalSession.class) : active;
            session = active.length > 0 ? ((TerminalHost) field.get(active[0])).getHostSession() : null;
        }
        if (session == null) {
            throw new IllegalStateException("The terminal was not started");
        }

        if (waitForHost(session)) {
            print(session, "Screen");
            for (int i = first + 3; i < args.length && session.isConnected(); i++) {
                System.out.println("Sending " + args[i] + ": " + session.sendString(args[i], true));
                if (waitForHost(session)) {
                    print(session, "Screen after " + args[i]);
                }
            }
            // capture through the monitor end point: the EE bytes come back as a remote event
            active[0].onRemoteEvent(new RemoteEvent(5, null));
            for (EndPointPropCnr.SentRemoteEvent e : endPoint.getSentRemoteEvents()) {
                if (e.getID() == 5) {
                    byte[] ee = ((ByteArrayProp) e.getData().getProp(Atom.VALUE)).getPropValue();
                    Files.write(capture, ee);
                    System.out.println("Captured the screen as EE to " + capture + " (" + ee.length + " bytes)");
                } else {
                    System.out.println("Remote event " + e.getID() + ": " + e.getData().getString("error"));
                }
            }
        } else {
            System.out.println("No screen from the host: " + session.getLastException());
        }
        // the platform stops: session stopped, application unloaded
        endPoint.dispose();
        sessions.onApplicationSessionStopped(gyro);
        sessions.onApplicationUnload(app);
        gyro.dispose();
        System.exit(0);
    }

    /** Waits until the host has answered: connected, keyboard unlocked, no record being applied. */
    private static boolean waitForHost(HostSession session) throws InterruptedException {
        BooleanSupplier ready = () -> session.isConnected() && !session.isLocked() && !session.isProcessingDataStream();
        for (long end = System.currentTimeMillis() + 10000; !ready.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end || session.isDisconnected() && session.getLastException() != null) {
                return false;
            }
        }
        return true;
    }

    private static void print(HostSession session, String title) {
        int width = session.getScreen().getWidth(), height = session.getScreen().getHeight();
        System.out.println("---- " + title + " " + "-".repeat(Math.max(0, width - title.length() - 6)));
        for (int y = 0; y < height; y++) {
            System.out.println(session.getScreen().getStringAbsolute(0, y, width, false).stripTrailing());
        }
        System.out.println("-".repeat(width));
    }
}
