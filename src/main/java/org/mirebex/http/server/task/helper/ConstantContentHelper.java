/*
 * Serves the help page as bytes and loads it only on the first call. If help.html is missing under
 * Task's help path, it is first copied there from the bundled /html/help/help.html resource. The
 * file is then read and cached in a static field that later calls return.
 */
package org.mirebex.http.server.task.helper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.mirebex.http.server.task.Task;
import org.mirebex.util.file.FileIO;

/**
 * Loads the HTML content from resources, at the first request
 */
public class ConstantContentHelper {

    private static byte[] helpStr = null;
    private static String htmlPage = Task.getHelpPath() + "help.html";

    public static byte[] getHelpContent() {
        if (helpStr == null) loadHelpString();
        return helpStr;
    }

    private static void loadHelpString() {
        File file = new File(htmlPage);
        synchronized (htmlPage) {
            try {
                // An existing file on disk is served in place of the bundled resource.
                if (!file.exists()) {
                    InputStream is = ConstantContentHelper.class.getResourceAsStream("/html/help/help.html");
                    FileIO.copyFile(is, file);
                }
                helpStr = FileIO.toString(file, (int)file.length()).getBytes();
            } catch (IOException ioe) {
                // The error heading is cached like real content, so later calls return it without
                // retrying.
                helpStr = ("<h2>Help page not available cause:" + ioe.getMessage() + "</h2>").getBytes();
            }
        }
    }
}
