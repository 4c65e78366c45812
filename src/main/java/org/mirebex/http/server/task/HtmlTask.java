/*
 * Serves files from the configured HTML directory over HTTP, taking the content type from the
 * target and sending binary files as raw bytes. Text files whose name starts with "ph_" are
 * treated as templates: the web token is checked, then managePlaceholders fills one list
 * placeholder with a paged HTML table built from a storage (users, transfers, tracking, archive or
 * a table chosen by request parameter), or inserts the welcome message. Failures are mapped to
 * HTTP status codes, and the body is closed after success and after every caught exception.
 */
package org.mirebex.http.server.task;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mirebex.http.exception.BadUserRequestException;
import org.mirebex.http.server.task.helper.PageStruct;
import org.mirebex.http.utils.MSHttpHeader;
import org.mirebex.resource.helper.ResourceHelper;
import org.mirebex.storage.Storage;
import org.mirebex.storage.StorageManager;
import org.mirebex.storage.helper.ReqProfile;
import org.mirebex.util.file.FileIO;
import org.mirebex.utils.logger.LoggerManager;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;

public class HtmlTask extends Task  {

    /**
     * Shared by all instances and set once by the static block below.
     */
    static Logger logger;

    static {
        try {
            // If the log file cannot be created, the stack trace is printed and a logger without
            // the file is used.
            logger = LoggerManager.createLogger(ctx.getLogPath(), "HtmlTask");
        }
        catch(IOException e) {
            e.printStackTrace();
            logger = Logger.getLogger("HtmlTask");
        }
    }
    
    
    /**
     * Markers searched for in template text; managePlaceholders fills at most one of them per
     * page, testing them in a fixed order.
     */
    private static final String USER_LIST = "<PLACEHOLDER_USER_LIST/>";
    private static final String TRANSFER_LIST = "<PLACEHOLDER_TRANSFER_LIST/>";
    private static final String TRACKING_LIST = "<PLACEHOLDER_TRACKING_LIST/>";
    private static final String ARCHIVE_LIST = "<PLACEHOLDER_ARCHIVE_LIST/>";
    private static final String WELCOME_MSG = "<PLACEHOLDER_WELCOME_MSG/>";
    private static final String TABLE_LIST = "<PLACEHOLDER_TABLE_LIST/>";

    private static float _POOR_BW = 500f; // bandwidth lower than _POOR_BW is red (low throughput)
    private static float _MED_BW = 5000f; // bandwidth lower than _MED_BW is green (normal throughput)[higher is blue]

    public HtmlTask(Request request, Response response) {
        super(request, response);
    }

    public void run() {

        File file = null;
        try {
            // Base-class setup runs first; if it throws, control goes straight to the catch blocks
            // and no file is read.
            super.run();

            // The user id from the "User" header also decides the admin flag of the profile used
            // for every storage call below.
            String usrid = request.getValue("User");
            ReqProfile rp = new ReqProfile(usrid, ctx.isAdmin(usrid), false);

            String targetStr = request.getTarget();
            // A missing target, a bare "/" (length 1) or a target starting with "?" all serve the
            // index page.
            if (targetStr == null || targetStr.length() == 1 || targetStr.startsWith("?")) // consider also the following special urls:  / /?
                targetStr = "/html/index.html";

            // record this operation
            if (Task.hasConfigAudit && MSHttpHeader.isPrimaryResource(targetStr)) {
                // The audit entry is written only when auditing is configured and MSHttpHeader
                // counts the target as a primary resource; other targets are not recorded.
                stoTrk.saveRec(new String[]{usrid, "html@"+targetStr}, rp);
            }

            logger.log(Level.INFO, "[" + idt + "]processing file[" + targetStr + "]: reqCntLen= " + request.getContentLength());

            String[] targets = MSHttpHeader.getTargets(targetStr);
            // Only the first element of the split target names the file, resolved under the HTML
            // root.
            file = ResourceHelper.getResourceAsFile(ctx.getHtmlPath(), targets[0]);
            // mimetype[0] becomes the Content-Type value; mimetype[1] is compared with
            // MIME_TYPE_BIN to choose binary or text handling.
            String[] mimetype = MSHttpHeader.getMIMEType(targetStr);

            byte[] respBytes = null;
            response.setValue("Content-Type", mimetype[0]);

            if (mimetype[1].equals(MSHttpHeader.MIME_TYPE_BIN)) {
                // Binary content is sent unchanged, with no placeholder handling; the file length
                // is cast to int for the read.
                respBytes = FileIO.toByteArray(file, (int) file.length());
            } else {
                String html = FileIO.toString(file, (int) file.length());

                if (file.getName().startsWith("ph_")) {
                    // If checkToken throws, managePlaceholders never runs and no storage data is
                    // read.
                    TokenTask.checkToken(request); // web token validation
                    html = managePlaceholders(html, rp);
                    // String.getBytes with no argument encodes with the platform default charset.
                    respBytes = html.getBytes();

                    // disable caching of generated pages
                    response.setValue("Expires", "0");
                    // Expires 0 and No-Cache keep browsers from reusing a filled page, whose
                    // content depends on the user and the current data.
                    response.setValue("CACHE-CONTROL", "No-Cache");
                } else {
                    respBytes = html.getBytes();
                }
            }

            // Reached only when every step above succeeded; after an earlier exception the
            // response carries just the status code.
            body.write(respBytes);

        } catch (IOException e) {
            logger.log(Level.SEVERE,
                    "HTML request closed with error (I/O):" + e.getMessage());
            // A missing or unreadable file, or any other I/O failure, becomes 404.
            response.setCode(Status.NOT_FOUND.getCode());
        } catch (IndexOutOfBoundsException e) {
            logger.log(Level.SEVERE,
                    "HTML request closed with error (bad URL):" + e.getMessage());
            // This also catches index errors from short record arrays inside managePlaceholders,
            // so those pages answer 400 as well.
            response.setCode(Status.BAD_REQUEST.getCode());
        } catch (BadUserRequestException e) {
            response.setCode(e.httpStatus);
        } catch (RuntimeException e) {
            // Other runtime failures, such as a NumberFormatException when parsing an archive
            // size, give 500.
            logger.log(Level.SEVERE, "HTML request closed with error:" + e.getMessage());
            response.setCode(Status.INTERNAL_SERVER_ERROR.getCode());
        }

        file = null;
        // Runs after every caught exception as well, so the connection is closed whether the
        // request succeeded or failed.
        body.close();
    }

    public String getTaskName() {
        return "html";
    }

    /**
     * Replaces &, <, >, " and ' with entities so record values cannot change the generated markup;
     * e.g. a<b becomes a&lt;b. A null input returns null, which StringBuilder.append then writes
     * as the text "null".
     */
    private static String escapeHtml(String s) {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the page unchanged when it holds no "<PLACEHOLDER" text; otherwise it checks the
     * user, transfer, tracking, archive and table markers and then the welcome marker in that
     * order, and returns after filling the first one found, so a page with two list markers gets
     * only the earlier one. Each list branch asks PageStruct for the paging window of its storage,
     * fetches those records, and also replaces the four {[...]} header tokens with rows per page,
     * page count, current page and the escaped search text.
     */
    private String managePlaceholders(String html, ReqProfile rp) {

        if (html.indexOf("<PLACEHOLDER") < 0)
            return html;

        int idx = -1;
        PageStruct pages;
        // Later searches begin here; every marker constant starts with "<PLACEHOLDER", so none can
        // occur before this position.
        int placeholderIdx = html.indexOf("<PLACEHOLDER");

        // User list
        idx = html.indexOf(USER_LIST, placeholderIdx);
        if (idx >= 0) {

            // The from and iprows values of the returned PageStruct bound the getRecs call that
            // follows.
            pages = PageStruct.getPage(request, stoUac, rp);
            StringBuilder htmlUsersList = new StringBuilder();

            List<String[]> users = stoUac.getRecs(pages.from, pages.iprows, rp);
            // The count is the number of rows returned for this page, not the size of the whole
            // storage.
            htmlUsersList.append("<div><br><b>Total records: ").append(users.size()).append("</b></div>");

            for (String[] user : users) {
                // Columns are record fields 5 (the checkbox value, submitted as "userid"), 1, 3, 0
                // and 2; a record with fewer than six fields throws an index error that run turns
                // into 400.
                htmlUsersList.append("<tr>")
						// line with checkbox
						.append("<td><input type='checkbox' name='userid' value='")
						.append(escapeHtml(user[5])).append("'/></td>")  // cell 1
						
						.append("<td>").append(escapeHtml(user[1])).append("</td>")  // cell 2
						.append("<td>").append(escapeHtml(user[3])).append("</td>")
						.append("<td>").append(escapeHtml(user[0])).append("</td>")
						.append("<td>").append(escapeHtml(user[2])).append("</td>")
						.append("</tr>");
            }

            // replace header declared on HTML
            html = html.replace("{[PLACEHOLDER_PROWS_VALUES]}", String.format("%d", pages.iprows));
            // The word "of" is part of the inserted text, e.g. "of 4" for four pages.
            html = html.replace("{[PLACEHOLDER_NPAGES_VALUES]}", String.format("of %d", pages.npages));
            html = html.replace("{[PLACEHOLDER_PAGEN_VALUES]}", String.format("%d", pages.ipagen));
            html = html.replace("{[PLACEHOLDER_SEARCH_VALUES]}", escapeHtml(pages.search));

            html = html.replace(USER_LIST, htmlUsersList.toString());
            return html;
        
		}

        // Monitor list
        idx = html.indexOf(TRANSFER_LIST, placeholderIdx);
        if (idx >= 0) {

            pages = PageStruct.getPage(request, stoMon, rp);

            StringBuilder htmlList = new StringBuilder();
            List<String[]> trfs = stoMon.getRecs(pages.from, pages.iprows, rp);
            for (String[] trf : trfs) {

                // These values are displayed if parsing fails partway, so an unreadable transfer
                // still gets a row.
                long percent = 0;
                float elapsed = 0;
                long elapsedLast = 0;
                float rate = 0;
                long curSize = 0;
                long totalSize = 1;

                try {

                    curSize = Long.parseLong(trf[8]);
                    totalSize = Long.parseLong(trf[5]);
                    // Fields 8 and 5 are current and total bytes; e.g. 750 of 1000 gives 75, and
                    // integer division truncates 999 of 1000 to 99. A total of 0 throws
                    // ArithmeticException, caught below with percent still 0.
                    percent = (curSize * 100) / totalSize;
                    // Fields 3 and 4 are parsed as java.sql.Timestamp strings; their difference in
                    // seconds is the elapsed time shown.
                    elapsed = (Timestamp.valueOf(trf[4]).getTime() - Timestamp.valueOf(trf[3]).getTime()) / 1000f;  // in seconds
                    elapsedLast = System.currentTimeMillis() - Timestamp.valueOf(trf[4]).getTime();  // in milliseconds
                    // curSize / 1024 is long division, so KB are truncated before dividing; e.g.
                    // 2,048,000 bytes over 4 s gives 2000 / 4 = 500, shown red because it is not
                    // above _POOR_BW. An elapsed time of 0 gives Infinity or NaN rather than an
                    // exception.
                    rate = (curSize / 1024) / elapsed;  // kb per sec

                } catch (Exception e) {
                    // A parse failure is only printed; the row is still written with the values
                    // computed before it.
                    e.printStackTrace();
                }

                String bgColor = "";
                // More than 10 s since the last update while below 100 percent marks the bar dark
                // red; otherwise below 80 is yellow and 80 or more is green. E.g. 50 percent
                // updated 12 s ago is red, and updated 2 s ago is yellow.
                if (elapsedLast > 10000 && percent < 100) {
                    bgColor = "#CC0000";  // dark-red
                } else {
                    bgColor = (percent < 80) ? "#FFEF00" /* yellow */ : "#0a0"; // green color
                }

                // Field 2 also names the progress image under /html/themes/pbar/, so its escaped
                // value appears twice. The rate cell is red up to _POOR_BW, green up to _MED_BW
                // and blue above.
                htmlList.append("<tr><td>").append(escapeHtml(trf[0])).append("</td>")
                        .append("<td>").append(escapeHtml(trf[1])).append("</td>")
                        .append("<td>").append(escapeHtml(trf[6])).append("</td>")
                        .append("<td><img src='/html/themes/pbar/").append(escapeHtml(trf[2])).append(".png'>").append(escapeHtml(trf[2])).append("</img></td>")
                        .append("<td>").append(escapeHtml(trf[3])).append("</td>")
                        .append("<td>").append(escapeHtml(trf[4])).append("</td>")
                        .append("<td style='text-align: right'>").append(String.format("%,.2f", elapsed)).append("</td>")
                        .append("<td>").append(escapeHtml(trf[7])).append("</td>")
                        .append("<td style='text-align: right'>").append(String.format("%,d", totalSize)).append("</td>")
                        .append("<td style='text-align: right'>").append(String.format("%,d", curSize)).append("</td>")
                        .append("<td style='text-align: right; color:").append(rate <= _POOR_BW ? "red" : (rate <= _MED_BW ? "green" : "blue")).append("'>").append(String.format("%,.2f", rate)).append("</td>")
                        .append("<td><div class='meter-wrap'><div class='meter-value' style='background-color:")
                        .append(bgColor).append("; width:").append(percent).append("%'><div class='meter-text'>").append(percent).append("</div></div></div></td></tr>");
            }

            // replace header declared on HTML
            html = html.replace("{[PLACEHOLDER_PROWS_VALUES]}", String.format("%d", pages.iprows));
            html = html.replace("{[PLACEHOLDER_NPAGES_VALUES]}", String.format("of %d", pages.npages));
            html = html.replace("{[PLACEHOLDER_PAGEN_VALUES]}", String.format("%d", pages.ipagen));
            html = html.replace("{[PLACEHOLDER_SEARCH_VALUES]}", escapeHtml(pages.search));

            return html.replace(TRANSFER_LIST, htmlList.toString());
        }

        // Tracking list
        idx = html.indexOf(TRACKING_LIST, placeholderIdx);
        if (idx >= 0) {

            pages = PageStruct.getPage(request, stoTrk, rp);

            List<String[]> list = stoTrk.getRecs(pages.from, pages.iprows, rp);
            // Rows show fields 1 to 3 only; the capacity reserves about 100 characters per row.
            StringBuilder htmlList = new StringBuilder(list.size() * 100);
            htmlList.append("<div><b>Total records: ").append(list.size()).append("</b></div>");

            for (String[] item : list)
                htmlList.append("<tr>")
                        .append("<td>").append(escapeHtml(item[1])).append("</td>")
                        .append("<td>").append(escapeHtml(item[2])).append("</td>")
                        .append("<td>").append(escapeHtml(item[3])).append("</td>")
                        .append("</tr>");

            // replace header declared on HTML
            html = html.replace("{[PLACEHOLDER_PROWS_VALUES]}", String.format("%d", pages.iprows));
            html = html.replace("{[PLACEHOLDER_NPAGES_VALUES]}", String.format("of %d", pages.npages));
            html = html.replace("{[PLACEHOLDER_PAGEN_VALUES]}", String.format("%d", pages.ipagen));
            html = html.replace("{[PLACEHOLDER_SEARCH_VALUES]}", escapeHtml(pages.search));

            return html.replace(TRACKING_LIST, htmlList.toString());
        }

        // Archive list
        idx = html.indexOf(ARCHIVE_LIST, placeholderIdx);
        if (idx >= 0) {

            pages = PageStruct.getPage(request, stoRecip, rp);

            List<String[]> list = stoRecip.getRecs(pages.from, pages.iprows, rp);
            StringBuilder htmlList = new StringBuilder(list.size() * 40);
            htmlList.append("<div><b>Total records: ").append(list.size()).append("</b></div>");

            // Field 4 must parse as a long for the size cell; otherwise the NumberFormatException
            // reaches run and the whole page answers 500.
            for (String[] item : list)
                htmlList.append("<tr>")
                        .append("<td>").append(escapeHtml(item[6])).append("</td>")
                        .append("<td>").append(escapeHtml(item[1])).append("</td>")
                        .append("<td>").append(escapeHtml(item[0])).append("</td>")
                        .append("<td>").append(escapeHtml(item[3])).append("</td>")
                        .append("<td style='text-align: right'>").append(String.format("%,d", Long.parseLong(item[4]))).append("</td>")
                        .append("<td>").append(escapeHtml(item[2])).append("</td>")
                        .append("<td>").append(escapeHtml(item[5])).append("</td>")
                        .append("</tr>");

            // replace header declared on HTML
            html = html.replace("{[PLACEHOLDER_PROWS_VALUES]}", String.format("%d", pages.iprows));
            html = html.replace("{[PLACEHOLDER_NPAGES_VALUES]}", String.format("of %d", pages.npages));
            html = html.replace("{[PLACEHOLDER_PAGEN_VALUES]}", String.format("%d", pages.ipagen));
            html = html.replace("{[PLACEHOLDER_SEARCH_VALUES]}", escapeHtml(pages.search));

            return html.replace(ARCHIVE_LIST, htmlList.toString());

        }

        // Table List
        idx = html.indexOf(TABLE_LIST, placeholderIdx);
        if (idx >= 0) {

            // The "t" request parameter is passed directly to StorageManager.getStorage to choose
            // the storage listed.
            String table = request.getParameter("t");
            Storage sto = StorageManager.getStorage(table);
            pages = PageStruct.getPage(request, sto, rp);
            List<String[]> list = sto.getRecs(pages.from, pages.iprows, rp);
            StringBuilder htmlList = new StringBuilder(list.size() * 40);
            htmlList.append("<div><b>Total records: ").append(list.size()).append("</b></div>");

            // append header
            htmlList.append("<tr>");
            // Header cells come from the storage's comma-separated column list, while each
            // record's cells follow array order, so the two must line up for headers to match
            // values.
            for (String colName : sto.getCols().split(","))
                htmlList.append("<th>").append(escapeHtml(colName)).append("</th>");
            htmlList.append("</tr>");

            // append values
            for (String[] item : list) {
                htmlList.append("<tr>");

                for (String cell : item)
                    htmlList.append("<td>").append(escapeHtml(cell)).append("</td>");

                htmlList.append("</tr>");
            }

            // replace header declared on HTML
            html = html.replace("{[PLACEHOLDER_PROWS_VALUES]}", String.format("%d", pages.iprows));
            html = html.replace("{[PLACEHOLDER_NPAGES_VALUES]}", String.format("of %d", pages.npages));
            html = html.replace("{[PLACEHOLDER_PAGEN_VALUES]}", String.format("%d", pages.ipagen));
            html = html.replace("{[PLACEHOLDER_SEARCH_VALUES]}", escapeHtml(pages.search));

            return html.replace(TABLE_LIST, htmlList.toString());

        }

        // Changing Welcome Message
        idx = html.indexOf(WELCOME_MSG, placeholderIdx);
        if (idx >= 0) {

            // get welcome data from configuration
            String welcome = ctx.getWelcome();

            return html.replace(WELCOME_MSG, welcome);
        }

        // Reached when the page contains "<PLACEHOLDER" but none of the known markers.
        return html;
    }
}
