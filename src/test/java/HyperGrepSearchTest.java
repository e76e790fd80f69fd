import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each job through HyperGrepSearch as the stand-in browser starts it. */
public class HyperGrepSearchTest {
    /**
     * A relative path, so it resolves against the working directory. The first test expects its
     * listings to include Beta.java and Total.java.
     */
    private static final File LISTINGS = new File("src/test/resources/listings");
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Each test assigns this before anything else, because closeWindow dereferences it after every
     * test.
     */
    private StandInBrowser browser;

    @After
    public void closeWindow() {
        browser.frame.dispose();
    }

    /**
     * The timeout makes the test fail instead of hanging if the search thread never ends.
     */
    @Test(timeout = 30000)
    public void searchShowsMatchesOfTitleAndDivLinesOnly() throws Exception {
        browser = new StandInBrowser(LISTINGS, false);
        String results = search("total");
        assertTrue(results, results.contains(">Beta.java</a>"));
        assertTrue(results, results.contains("class Beta { int sub<b>total</b>; }"));
        assertTrue(results, results.contains("Matches in <a href=\"" + new File(LISTINGS, "Total.java.html").toURI() + "\">Total.java</a>"));
        assertTrue(results, results.contains("<b>Total</b>.java"));
        assertTrue(results, results.contains("int <b>total</b> = 0; // the <b>Total</b>"));
        assertFalse("no match inside a tag or an entity", results.contains("entity"));
        assertFalse("no other lines", results.contains("outside"));
        assertTrue("an entity ends at its own ';': " + results, results.contains("i++) sub<b>total</b>++;"));
        assertTrue(results, results.contains("5 matches found."));
        results = search("count");
        assertTrue("only the kept match counts: " + results, results.contains("<b>count</b> </div> <br> 1 match found."));
        // "(sub)*" matches the empty string at every position, so this checks that only non-empty
        // matches are highlighted and counted.
        results = search("(sub)*");
        assertTrue("empty matches are skipped: " + results, results.contains("int <b>sub</b>total; }"));
        assertTrue(results, results.contains("2 matches found."));
    }

    @Test
    public void matchCaseAndWholeWordChangeWhatIsFound() throws Exception {
        browser = new StandInBrowser(LISTINGS, false);
        component(Checkbox.class, "Match Case").setState(true);
        String results = search("Total");
        assertFalse(results, results.contains("Beta.java"));
        assertTrue(results, results.contains("int total = 0; // the <b>Total</b>"));
        assertTrue(results, results.contains("2 matches found."));

        component(Checkbox.class, "Match Whole Word only").setState(true);
        results = search("total");
        assertTrue(results, results.contains("int <b>total</b> = 0; // the Total </div> <br> 1 match found."));
        component(Checkbox.class, "Match Case").setState(false);
        results = search("total");
        assertFalse(results, results.contains("Beta.java"));
        assertTrue(results, results.contains("3 matches found."));
    }

    @Test
    public void emptyFindFieldRunsNoSearch() throws Exception {
        browser = new StandInBrowser(LISTINGS, false);
        assertTrue(search("").contains("No Search String Specified."));
        // A null searchThread shows that no search thread was ever started.
        assertNull(browser.applet.searchThread);
    }

    @Test
    public void clearEmptiesResultsFieldAndMatchCase() throws Exception {
        // The large listing keeps the search running long enough for Clear to arrive while it is
        // still under way.
        browser = new StandInBrowser(manyMatches(), false);
        search("");
        component(TextField.class, null).setText("first");
        component(Checkbox.class, "Match Case").setState(true);
        press("Clear");
        assertCleared();

        component(TextField.class, null).setText("first");
        component(Checkbox.class, "Match Case").setState(true);
        // startSearch returns only once the status line reports a file being searched, so Clear
        // lands mid-search. The join lets the thread finish before the cleared state is checked.
        Thread search = startSearch();
        press("Clear");
        search.join();
        assertCleared();
    }

    @Test
    public void stopAndANewSearchEndTheRunningSearch() throws Exception {
        browser = new StandInBrowser(manyMatches(), false);
        component(TextField.class, null).setText("first");
        Thread search = startSearch();
        press("Stop");
        search.join();
        assertTrue(results().endsWith(" matches found before search stopped. </body> </html> "));

        component(TextField.class, null).setText("first");
        // This search is left running; search("second") below presses Search again while it is
        // still going. The assertions then show that only the second search's output remains.
        startSearch();
        String results = search("second");
        assertFalse(results.contains("<b>first</b>"));
        assertTrue(results, results.endsWith("<b>second</b> </div> <br> 1 match found. </body> </html> "));
    }

    @Test
    public void debugMessagesReachTheDebugWindowOnlyWhenThereIsOne() throws Exception {
        PrintStream stderr = System.err;
        ByteArrayOutputStream debugWindow = new ByteArrayOutputStream();
        System.setErr(new PrintStream(debugWindow, true));
        try {
            browser = new StandInBrowser(LISTINGS, false);
            search("total");
            // A browser without debug answers Xroot.dbgWindow with null, so no "java: " line
            // should appear yet.
            assertFalse(debugWindow.toString(), debugWindow.toString().contains("java: "));
            browser.frame.dispose();
            browser = new StandInBrowser(LISTINGS, true);
            search("total");
        } finally {
            System.setErr(stderr);
        }
        assertTrue(debugWindow.toString(), debugWindow.toString().contains("java: init done"));
        assertTrue(debugWindow.toString(), debugWindow.toString().contains("java: finalMatches: 2"));
    }

    private void assertCleared() throws Exception {
        assertEquals("", resultsText());
        assertEquals("", component(TextField.class, null).getText());
        assertFalse(component(Checkbox.class, "Match Case").getState());
    }

    /** A listing of many matching div lines, and one line of another word at its end. */
    private File manyMatches() throws Exception {
        StringBuilder listing = new StringBuilder("<title>Source: Many.java</title>\n");
        // 50000 matching lines come before the single "second" line, so a search for "second"
        // reaches it only after scanning every one of them.
        for (int i = 0; i < 50000; i++) {
            listing.append("<div class=\"line\">first</div>\n");
        }
        listing.append("<div class=\"line\">second</div>\n");
        Files.writeString(folder.newFile("Many.java.html").toPath(), listing);
        return folder.getRoot();
    }

    /** Presses Search and returns the search thread once it is under way. */
    private Thread startSearch() throws Exception {
        // Clearing the status first stops the wait below from being satisfied by the message of an
        // earlier search.
        browser.status.setText("");
        press("Search");
        while (!browser.status.getText().startsWith("searching file")) {
            Thread.sleep(1);
        }
        return browser.applet.searchThread;
    }

    /** Types the word into the Find field, presses Search, waits for the search to end. */
    private String search(String word) throws Exception {
        component(TextField.class, null).setText(word);
        press("Search");
        // searchThread is null when no search was started, as with an empty Find field.
        if (browser.applet.searchThread != null) {
            browser.applet.searchThread.join();
        }
        return results();
    }

    /** Fires the button's action on the AWT event thread, as a click does. */
    private void press(String label) throws Exception {
        Button button = component(Button.class, label);
        // invokeAndWait blocks until the button's action handler has returned on the AWT thread.
        EventQueue.invokeAndWait(() -> button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, label)));
    }

    /** The results frame's HTML, its white space folded, once the AWT thread has updated it. */
    private String results() throws Exception {
        // The empty task runs only after every task queued before it, such as the results.setText
        // posted by closeResults, so the pane is current when read.
        EventQueue.invokeAndWait(() -> {});
        // Folding white space lets assertions match across line breaks, as in "</div> <br> 1 match
        // found.".
        return browser.results.getText().replaceAll("\\s+", " ");
    }

    private String resultsText() throws Exception {
        EventQueue.invokeAndWait(() -> {});
        // This reads the document's plain text rather than its HTML, so a cleared pane trims to
        // "".
        return browser.results.getDocument().getText(0, browser.results.getDocument().getLength()).trim();
    }

    private <T extends Component> T component(Class<T> type, String label) {
        return component(browser.applet, type, label);
    }

    /**
     * This is a depth-first search that returns the first match in component order, or null if
     * none is found. A non-null label works only for Button and Checkbox types, since any other
     * type reaching the label check is cast to Checkbox.
     */
    private static <T extends Component> T component(Container container, Class<T> type, String label) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child) && (label == null || label.equals(child instanceof Button
                    ? ((Button) child).getLabel() : ((Checkbox) child).getLabel()))) {
                return type.cast(child);
            }
            // The recursion descends into nested containers, so controls placed inside panels are
            // still found.
            T found = child instanceof Container ? component((Container) child, type, label) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
