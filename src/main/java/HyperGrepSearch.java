import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;

import netscape.javascript.JSObject;

/**
 * Applet holding the search field, the options and the Search, Stop and Clear buttons. It runs at
 * most one ReadHtml search on its own thread and hands all result HTML to the page's JavaScript
 * through showResults.
 */
public class HyperGrepSearch extends java.applet.Applet 
implements java.awt.event.ActionListener
{
    public static boolean isNavigator = false;
    /**
     * These are static so ReadHtml can reach the page window and debug output through the class
     * without holding the applet.
     */
    public static JSObject jsWin, jsDoc, jsXroot;
    public static String jsDocumentRoot;
    public static Object jsDbgWindow;
    public Thread searchThread = null;
    //Components:
    private static TextField searchString;
    private static Checkbox matchCaseBox, matchWholeWordsBox;
    private static Button searchButton, stopButton, clearButton;
    private static String fList;

    private ReadHtml rf = null;

    /** Initialize the applet */
    public synchronized void init()
    {
        invalidate();
        this.setBackground(java.awt.Color.white);

		//***Initialize and layout gui components.
		Label searchLabel = new java.awt.Label("Find:   ");
		Label searchOpts = new java.awt.Label("Options:");
		
		Panel top = new Panel();
		Panel middle = new Panel();
		Panel bottom = new Panel();
		
		// searchString
		searchString = new TextField(20);
		searchString.setEditable(true);
		searchString.addActionListener(this);
		middle.setLayout(new FlowLayout());
		middle.add(searchLabel);
		middle.add(searchString);

		// options
		matchCaseBox = new Checkbox("Match Case");
		matchWholeWordsBox = new Checkbox("Match Whole Word only");
		bottom.setLayout(new FlowLayout());
		bottom.add(searchOpts);
		bottom.add(matchCaseBox);
		bottom.add(matchWholeWordsBox);
		
		// buttons
		searchButton = new Button("Search");
		searchButton.addActionListener(this);
		
		stopButton = new Button("Stop");
		stopButton.addActionListener(this);
		
		clearButton = new Button("Clear");
		clearButton.addActionListener(this);
		
		top.setLayout(new FlowLayout());
		top.add(searchButton);
		top.add(stopButton);
		top.add(clearButton);

		setLayout(new BorderLayout());
		this.add(middle, BorderLayout.NORTH);
		this.add(bottom, BorderLayout.CENTER);
		this.add(top, BorderLayout.SOUTH);
		
		this.validate();		
		
		//***Get the JS-window.
		this.jsWin = JSObject.getWindow(this);

		// The page must define Xroot before init runs, because documentRoot and the debug calls
		// are read from it.
		this.jsXroot = (JSObject) jsWin.getMember("Xroot"); 

		// get the debug window if it exists
		this.jsDbgWindow = jsWin.eval("Xroot.dbgWindow");

		// get the document root for source links
		this.jsDocumentRoot = (String) jsXroot.getMember("documentRoot");

		this.jsDoc = (JSObject) jsWin.getMember("document"); 
	
	this.debugMsg("jsDocumentRoot=" + jsDocumentRoot);
	this.notifyAll();

	this.debugMsg("init done");

    }
    
    /** wake up any waiting threads */
    public synchronized void start() { 
		this.notifyAll();
	}
    /** stop the search thread */
    public synchronized void stop(){ 
	searchThread = null;
	this.notifyAll();
    }
    /** end a running search when the browser unloads the applet */
    public void destroy(){
	if(rf != null){
	    rf.userAbortedSearch();
	}
    }

    /** handle the search, stop and clear actions */
    public void actionPerformed(ActionEvent evt){
	Object source = evt.getSource();
    String s = "";
    String[] js_result = {s};

	if(source == searchButton || source == searchString) {
	    doSearch();
	} else if(source == clearButton) {
	    if(rf != null){
		rf.userAbortedSearch();
		this.debugMsg("rf not null...entering sync code in CLEAR");
		try{
		    synchronized(this){
                this.debugMsg("waiting on abort sync in STOP");
			// Waits for the search thread to end: on the abort it writes the totals and closes
			// the results itself.
			if(searchThread != null){
			    searchThread.join();
			}
			this.notifyAll();
            this.debugMsg("done waiting");
		}
	    } catch(InterruptedException e) {}

	    }
	    s = new String("<HTML><BODY></BODY></HTML>");
	    js_result[0] = s;
	    this.jsWin.call("showResults", js_result);
	    // Closing the results frame's document ends its write stream so the frame shows the
	    // written HTML.
	    this.jsWin.eval("parent.HyperGrepResults.document.close()");

	    // Clear also resets the field and the case option, whether or not a search has run.
	    searchString.setText("");
	    matchCaseBox.setState(false);
	    // stop the thread
	    this.debugMsg("stop the thread");       
	    searchThread = null;       
	} else if(source == stopButton) {
	    if(rf != null){
		rf.userAbortedSearch();
		this.debugMsg("rf not null...entering sync code in STOP");
		try{
		    synchronized(this){
                this.debugMsg("waiting on abort sync in STOP");
			    if(searchThread != null){
			        searchThread.join();
			    }

			    this.notifyAll();
                this.debugMsg("done waiting");
			}

	    } catch(InterruptedException e) {}

	    }
	    // stop the thread
	    this.debugMsg("stop the thread");       
	    searchThread = null;

	}
    } // End actionPerformed

    public static void debugMsg(String s) {
	// Debug output is produced only when the page supplies Xroot.dbgWindow. Each message goes to
	// the console and to Xroot.dbg with a "java: " prefix.
	if (HyperGrepSearch.jsDbgWindow != null) {
        System.out.println(s);
        String [] js_result = new String[1];
        js_result[0] = new String("java: " + s);
        HyperGrepSearch.jsXroot.call("dbg", js_result);
    }
    }

    private void doSearch() {
	String s = "";
	String[] js_result = {s};
    // if a thread is currently running then terminate it first 
    if(rf != null){
        rf.userAbortedSearch();
        this.debugMsg("rf not null...entering sync code in SEARCH");
        try{
        synchronized(this){
            this.debugMsg("waiting on abort sync in SEARCH");
            // Any earlier search is ended before the results frame is overwritten, so its output
            // cannot mix with the new run.
            if(searchThread != null){
                searchThread.join();
            }
            this.notifyAll();
            this.debugMsg("done waiting, other thread notified");
        }
        } catch(InterruptedException e) {}
    }
    // stop the thread
    this.debugMsg("stop the thread before starting new search thread");       
    searchThread = null;

    // erase previous results, if any
    s = new String("<HTML><BODY>Searching...</BODY></HTML>");
    js_result[0] = s;
    this.jsWin.call("showResults", js_result);
    this.jsWin.eval("parent.HyperGrepResults.document.close()");

    rf = null;
    System.gc();
    
    String target = searchString.getText();
    // With an empty search string no thread starts and rf stays null, so Stop then does nothing.
    if(target.length() == 0){
        s = new String("<HTML><BODY>No Search String Specified.</BODY></HTML>");
        js_result[0] = s;
        this.jsWin.call("showResults", js_result);
        this.jsWin.eval("parent.HyperGrepResults.document.close()");
        this.debugMsg("no search string specified");
        return;
    }

    // start up the read file thread 
    rf = new ReadHtml();
    rf.setSearchOptions(target, matchCaseBox.getState(), matchWholeWordsBox.getState());
    // The flag stays false until run() sets it on the new thread.
    rf.searchFlag = false;
    this.debugMsg("start the search thread ");
    searchThread = new Thread(rf);
    searchThread.start();
    } // end doSearch()
}
