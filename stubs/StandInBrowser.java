/*
 * Stand-in for the host: the browser with its Java Plug-in and the page that holds the HyperGrep
 * applet, which do not exist here. It starts the applet as a browser does, in a window with the
 * results frame and a status line below it, and its page window answers the LiveConnect calls that
 * HyperGrep makes; any other call throws, so that none is silently ignored.
 *
 * Usage: StandInBrowser [-debug] listings-directory (the *.html files in it, sorted by name)
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

import netscape.javascript.JSObject;

public class StandInBrowser extends JSObject implements AppletStub, AppletContext {
    final HyperGrepSearch applet = new HyperGrepSearch();
    final Frame frame = new Frame("HyperGrep");
    /** The results frame (HyperGrepResults), showing its document once it is closed. */
    final JEditorPane results = new JEditorPane("text/html", "");
    final Label status = new Label();

    private final File[] files;
    private final boolean debug;
    private final JSObject xroot, document;
    /** The results frame's document: written while open; a write after close starts a new one. */
    private StringBuilder resultsDocument = new StringBuilder();
    private boolean resultsOpen = false;
    private String fileJs, filePath;

    public static void main(String[] args) {
        boolean debug = args.length > 0 && args[0].equals("-debug");
        if (args.length != (debug ? 2 : 1)) {
            System.err.println("usage: StandInBrowser [-debug] listings-directory");
            System.exit(2);
        }
        new StandInBrowser(new File(args[args.length - 1]), debug);
    }

    public StandInBrowser(File listings, boolean debug) {
        this.debug = debug;
        files = listings.listFiles((dir, name) -> name.endsWith(".html"));
        Arrays.sort(files);
        xroot = new Xroot(listings.getPath());
        document = new JSObject() {
            public Object call(String name, Object[] args) { throw unknown("document." + name + "()"); }
            public Object eval(String script) { throw unknown("document: " + script); }
            public Object getMember(String name) { throw unknown("document." + name); }
        };

        results.setEditable(false);
        frame.add(applet, BorderLayout.NORTH);
        frame.add(new JScrollPane(results), BorderLayout.CENTER);
        frame.add(status, BorderLayout.SOUTH);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                System.exit(0);
            }
        });
        applet.setStub(this);
        applet.init();
        applet.start();
        frame.setSize(640, 480);
        frame.setVisible(true);
    }

    static UnsupportedOperationException unknown(String what) {
        return new UnsupportedOperationException("the stand-in page has no " + what);
    }

    // The page window, as LiveConnect shows it to the applet. The search thread calls it while the
    // AWT thread may be waiting for that search, so the window is only updated with invokeLater.

    public Object getMember(String name) {
        switch (name) {
            case "Xroot": return xroot;
            case "document": return document;
            case "fileJs": return fileJs;
            case "filePath": return filePath;
            default: throw unknown("window." + name);
        }
    }

    public synchronized Object call(String name, Object[] args) {
        switch (name) {
            case "j2jsGetFilesList":
                StringBuilder list = new StringBuilder();
                for (int i = 0; i < files.length; i++) {
                    list.append(i == 0 ? "" : ":").append(i);
                }
                return list.toString();
            case "openResults":
                resultsDocument = new StringBuilder();
                resultsOpen = true;
                return null;
            case "showResults":
                if (!resultsOpen) {
                    call("openResults", null);
                }
                resultsDocument.append(args[0]);
                return null;
            case "closeResults":
                closeResults();
                return null;
            default: throw unknown("window." + name + "()");
        }
    }

    public synchronized Object eval(String script) {
        if (script.equals("Xroot.dbgWindow")) {
            return debug ? System.err : null;
        } else if (script.equals("parent.HyperGrepResults.document.close()")) {
            closeResults();
        } else if (script.startsWith("fileInfo(")) {
            File file = files[Integer.parseInt(script.substring(9, script.length() - 1))];
            fileJs = file.toURI().toString();
            filePath = file.getPath();
        } else if (script.startsWith("updateStatus('") && script.endsWith("')")) {
            String message = script.substring(14, script.length() - 2).replaceAll("\\\\(.)", "$1");
            EventQueue.invokeLater(() -> status.setText(message));
        } else {
            throw unknown("script " + script);
        }
        return null;
    }

    private void closeResults() {
        if (resultsOpen) {
            resultsOpen = false;
            String html = resultsDocument.toString();
            System.out.println(html);
            EventQueue.invokeLater(() -> results.setText(html));
        }
    }

    /** Xroot, the page's object for the applet: the listings directory and the debug window. */
    private class Xroot extends JSObject {
        private final String documentRoot;

        Xroot(String documentRoot) {
            this.documentRoot = documentRoot;
        }

        public Object getMember(String name) {
            if (!name.equals("documentRoot")) {
                throw unknown("Xroot." + name);
            }
            return documentRoot;
        }

        public Object call(String name, Object[] args) {
            if (!name.equals("dbg")) {
                throw unknown("Xroot." + name + "()");
            }
            System.err.println(args[0]);
            return null;
        }

        public Object eval(String script) {
            throw unknown("Xroot: " + script);
        }
    }

    // The applet's stub and context: the page fixes the applet's size, and the applet asks for
    // nothing else.

    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) {}
    public boolean isActive() { throw unknown("isActive"); }
    public URL getDocumentBase() { throw unknown("document base"); }
    public URL getCodeBase() { throw unknown("code base"); }
    public String getParameter(String name) { throw unknown("parameter " + name); }
    public AudioClip getAudioClip(URL url) { throw unknown("audio"); }
    public Image getImage(URL url) { throw unknown("images"); }
    public Applet getApplet(String name) { throw unknown("applet " + name); }
    public Enumeration<Applet> getApplets() { throw unknown("applets"); }
    public void showDocument(URL url) { throw unknown("showDocument"); }
    public void showDocument(URL url, String target) { throw unknown("showDocument"); }
    public void showStatus(String status) { throw unknown("showStatus"); }
    public void setStream(String key, InputStream stream) { throw unknown("streams"); }
    public InputStream getStream(String key) { throw unknown("streams"); }
    public Iterator<String> getStreamKeys() { throw unknown("streams"); }
}
