/*
 * Stand-in for the browser Java Plug-in's LiveConnect class (the host's, not HyperGrep's): a
 * JavaScript object of the page. Only the members HyperGrep calls; StandInBrowser implements it.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {
    /** The window of the page that holds the applet: its host hands it in as the applet context. */
    public static JSObject getWindow(Applet applet) {
        return (JSObject) applet.getAppletContext();
    }

    public abstract Object call(String methodName, Object[] args);

    public abstract Object eval(String script);

    public abstract Object getMember(String name);
}
