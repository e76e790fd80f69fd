import com.stevesoft.pat.Regex;
import com.stevesoft.pat.Transformer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Read the html, find matches, display context and results of the search.
 */
public class ReadHtml implements Runnable
{
    private int matchCount = 0;
    /**
     * Set from the UI thread and polled after every file and every 100 lines.
     */
    private volatile boolean abortSearch = false;
	/**
	 * True from the start of run() until the first terminateSearch.
	 */
	public volatile boolean searchFlag = false;
	
	private Thread t = null;
	private StringBuffer buf, resultsBuf;

	// regular expressions and transformers
	private Regex titleRegex, divRegex, searchRegex, htmlRegex; 
    private Transformer intXformer;
    private static final String linebreak = System.getProperty("line.separator");

	/**
     * Set all the options selected by the user to perform the search.
     */
    public void setSearchOptions(String searchString, boolean matchCaseOption, 
	boolean matchWholeWordOption) {
		
		abortSearch = false;

		resultsBuf = new StringBuffer();

		if(matchWholeWordOption){
			searchString = "\\b(?:" + searchString + ")\\b";
		}

		// create regular expressions
        divRegex = new Regex("^<div class.*div>");
		titleRegex = new Regex("^<title>Source:.*title>");

		if(matchCaseOption){
			searchRegex = new Regex(searchString);
		} else {
			// The search string is used as a regex, so its metacharacters keep their meaning. The
			// (?i) prefix makes the match case-insensitive.
			searchRegex = new Regex("(?i)" + searchString);
		}

		// Matches either an HTML tag or an entity such as &amp;, which ends at its first ';'. Search
		// matches that begin or end inside one of these are rejected.
		htmlRegex = new Regex("<[^<]*>|&[^&;]*;");
        intXformer = new Transformer(true);
        intXformer.add(new String[] { "s/_//" });
	}

    String j2jsGetFilesList() {
        String init = HyperGrepSearch.jsWin.call("j2jsGetFilesList", null).toString();
        System.out.println("getFilesList returned = " + init);
        return init;
    }

	/**
     * Read in all the files listed in fileList and search for the
     * matching text
     */
    private void searchAllFiles() {
        int tokensLeft;
        String nextToken;
        String fileList, fileJs, filePath;

        String[] js_result = new String[1];
		
		matchCount = 0;

		js_result[0] = new String("");
        HyperGrepSearch.jsWin.call("openResults", js_result);

        fileList = j2jsGetFilesList(); 
    
	// Each colon-separated token is pasted unquoted into fileInfo(...), so it must already be
	// valid JavaScript. fileJs and filePath are read from the window right after that call.
	StringTokenizer fileTokens = new StringTokenizer(fileList, ":");
	tokensLeft = fileTokens.countTokens();
    HyperGrepSearch.debugMsg("searching " + tokensLeft + " files");

	// loop for each file entry
	while(fileTokens.hasMoreTokens()) {
	    nextToken = fileTokens.nextToken();
        HyperGrepSearch.jsWin.eval("fileInfo(" + nextToken + ")");
        fileJs = (String)HyperGrepSearch.jsWin.getMember("fileJs");
        filePath = (String)HyperGrepSearch.jsWin.getMember("filePath");
        HyperGrepSearch.debugMsg("fileJs: " + fileJs + ", " + "filePath: " + filePath);
        searchThisFile(fileJs, filePath);

	    //let other threads (eg:the abort button) have a chance to run
		t.yield();	
		
		if(abortSearch){
		    terminateSearch();
		    break;
		}
	}
    }

	/**
     * Read in a single file and search for the matching text
     */
    private void searchThisFile(String fileJs, String filePath)
	{
        int lineCntr = 0;
        int i,v,tagFirst,matchFirst,matchLast,finalCount,tagLast;
        Object temp[];
        boolean notInTag;
        Vector results, tags;
        String s, fileName, matchText;

        fileName = "";
        boolean resultsExist = true;

        String searchMessage = new String("searching file: " + filePath);
        HyperGrepSearch.debugMsg(searchMessage);
        // escape the message for use inside a quoted JavaScript string
        HyperGrepSearch.jsWin.eval("updateStatus('" + searchMessage.replace("\\", "\\\\").replace("'", "\\'") + "')");

        // the reader is closed however the loop ends: at the file's end, on an abort or an error
        try (BufferedReader d =
		new BufferedReader(new FileReader(filePath))) {
			 s = d.readLine();
			while(s != null){
				lineCntr++;
				// Yields and checks for an abort every 100 lines, counting empty lines too.
				if(lineCntr%100 == 0){
					//let other threads have a chance to run
					t.yield();
					if(abortSearch){
						terminateSearch();
						return;
					}
				}
		      if(s.length()==0){
		      	s = d.readLine();
		      } else {
                // only the title line and div lines are searched
                if (titleRegex.search(s)) {
                    // Skips the 15 characters of "<title>Source: ". For example, "<title>Source:
                    // A.java</title>" gives "A.java". The title line is then searched like a div
                    // line.
                    fileName = s.substring(15, s.indexOf("</title>"));
                } else if (!(divRegex.search(s))) {
                    s = d.readLine();
                    continue;
                }
                    
                // get a list of patterns found in s
                results = new Vector();
                // Collects non-empty, non-overlapping matches as {text, first index, last index
                // inclusive}. For example, "ab" found at index 4 is stored as {"ab", 4, 5}. After an
                // empty match the search goes on one character further.
                for(i=0; searchRegex.searchFrom(s, i); ) {
                    if (searchRegex.matchedTo() > searchRegex.matchedFrom()) {
                        results.addElement(new Object[] {searchRegex.stringMatched(), new Integer(searchRegex.matchedFrom()), new Integer(searchRegex.matchedTo() - 1)});
                    }
                    i = Math.max(searchRegex.matchedTo(), searchRegex.matchedFrom() + 1);
                }
                if (!results.isEmpty()) { // possible match, need to check
                HyperGrepSearch.debugMsg("matches: " + results.size());

                    // get a list of tags in s
                    tags = new Vector();
                    for(i=0; htmlRegex.searchFrom(s, i); ) {
                        tags.addElement(new Object[] {htmlRegex.stringMatched(), new Integer(htmlRegex.matchedFrom()), new Integer(htmlRegex.matchedTo() - 1)});
                        i = htmlRegex.matchedTo();
                    }
                HyperGrepSearch.debugMsg("htmls: " + tags.size());

                    // if the beginning or the end of a match is inside a tag
                    // then it is a false match; keep only the others, moved
                    // to the front of results
                    finalCount = 0;
                    for(i=0; i<results.size(); i++){
                        temp = (Object[])results.elementAt(i);
                        matchFirst = ((Integer)temp[1]).intValue();
                        matchLast = ((Integer)temp[2]).intValue();
                        for(v=0, notInTag = true; v<tags.size(); v++){
                            temp = (Object[])tags.elementAt(v);
                            tagFirst = ((Integer)temp[1]).intValue();
                            tagLast = ((Integer)temp[2]).intValue();
                            // A match is dropped if either end lies within a tag's inclusive span.
                            // A match that encloses a whole tag but starts and ends outside it is
                            // kept.
                            if ((matchFirst >= tagFirst && matchFirst <= tagLast) || (matchLast >= tagFirst && matchLast <= tagLast)) {
                        	notInTag = false;
                        }
                        }
                        if (notInTag == true) {
                        	// Compacts the list in place. Entries at finalCount and beyond are
                        	// stale.
                        	results.setElementAt(results.elementAt(i), finalCount);
                        	finalCount++;
                        }
                    }
                HyperGrepSearch.debugMsg("finalMatches: " + finalCount);

                if (finalCount > 0) {
                    if (resultsExist) {
                        resultsExist = false;
                        // The file header is written once, before the file's first kept line.
                        writeResults("<br>Matches in <A HREF='" + fileJs + "'>" + fileName + "</a><br>\n");
                    }

                    // bold from the last match back so earlier positions don't change
                    for(i=finalCount-1; i >= 0; i--){
                        temp = (Object[])results.elementAt(i);
                        matchText = (String)temp[0];
                        matchFirst = ((Integer)temp[1]).intValue();
                        matchLast = ((Integer)temp[2]).intValue();

                        HyperGrepSearch.debugMsg("adding bold");
                        // With matchFirst=4 and matchLast=5, characters 4..5 are replaced by
                        // "<b>ab</b>" and the rest of the line from index 6 is kept.
                        s = s.substring(0, matchFirst) +  "<b>" + matchText + "</b>" + s.substring(matchLast + 1);
                    }

                    writeResults(s + "\n");
					matchCount += finalCount;

				}
				}
		      	s = d.readLine();
		      }
			}
		HyperGrepSearch.jsWin.eval("updateStatus('')");
        } catch (IOException e) {
            System.out.println("IO error:" + e + "\n");
            writeResults("IO error:" + e + "\n");
        }
    }

	/**
     * Main method for the thread.
     */
    public void run()
    {
		// identify this thread
		t = Thread.currentThread();
		
		// A Stop pressed before this point finds the flag still false.
		searchFlag = true;
		
		 try{
         	searchAllFiles();
		 }
		 catch (SecurityException e) {
            String sec_error_msg = new String("Security error:" + e + "\n");
		    writeResults("Security error:" + e + "\n");
            System.out.println(sec_error_msg);
		 	terminateSearch();
		 }
         
		 // On the security-error path this second call finds searchFlag false and only notifies
		 // waiters.
		 terminateSearch();
    }

	/**
     * If the user presses abort midway through set this to true.
     */
    public void userAbortedSearch(){
		abortSearch = true;
        HyperGrepSearch.debugMsg("Search aborted by user.");
	}
	
	/**
     * Print out summary statistics.
     */
    public void reportTotals(){
    	StringBuffer report = new StringBuffer("<br>\n" + matchCount);
	    if(matchCount == 1)
    		report.append(" match found");
    	else
    		report.append(" matches found");
    			
		if(abortSearch)
			report.append(" before search stopped.");
		else
			report.append(".");

        writeResults(report.toString());
	}
	
	/**
     * Clean up after the search.
     */
    public synchronized void terminateSearch()
	{
        String[] js_result = {""};
		// This makes the method idempotent. Only the first call after run() starts reports the
		// totals and closes the results, and later calls just wake waiters.
		if(!searchFlag){
			notifyAll();
			return;
		}
		searchFlag = false;
		reportTotals();
		//write the last part of the results
        HyperGrepSearch.jsWin.call("closeResults", js_result);
		notifyAll();
	}

	private void writeResults(String html){
        String[] js_result = new String[1];
		js_result[0] = html;
        HyperGrepSearch.jsWin.call("showResults", js_result);
	}
}
