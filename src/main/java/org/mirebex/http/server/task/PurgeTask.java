/*
 * Handles purge requests for administrators. After the token and admin checks, a GET for "reports"
 * lists the CSV reports kept in the HTML reports folder, a GET for "schedule" does nothing more,
 * and any other request purges the monitor, tracking or archive storage chosen by the first letter
 * of the third target part. Each purge saves a CSV report named from a type letter and the current
 * time in milliseconds, which getRepType and getRepDate decode when listing. The body is a
 * semicolon-separated list of comma-separated rows.
 */
package org.mirebex.http.server.task;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mirebex.http.exception.BadUserRequestException;
import org.mirebex.http.server.StoragePurger;
import org.mirebex.http.utils.MSHttpHeader;
import org.mirebex.storage.StorageManager;
import org.mirebex.storage.helper.ReqProfile;
import org.mirebex.util.file.FileFormat;
import org.mirebex.utils.logger.LoggerManager;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;

public class PurgeTask extends Task {

    /**
     * The first character of the third target part selects the storage to purge; the same letters
     * start report file names.
     */
    public static final char _MONITOR = 'm';
    public static final char _AUDIT = 't';
    public static final char _ARCHIVE = 'a';

    public static final String _SCHEDULE = "schedule";
    public static final String _REPORTS = "reports";
	
    static Logger logger;

    static {
        try {
            logger = LoggerManager.createLogger(ctx.getLogPath(), "PurgeTask");
        }
        catch(IOException e) {
            e.printStackTrace();
            logger = Logger.getLogger("PurgeTask");
        }
    }

    public PurgeTask(Request request, Response response) {
        super(request, response);
    }

    public void run() {

        try {
            super.run();

            String method = request.getMethod();

            String usrid = request.getValue("User");

            // Token validation
            TokenTask.checkToken(request);

            // check administration permissions
            if (ctx.isAdmin(usrid) == false)
                throw new BadUserRequestException("not enough privileges", Status.FORBIDDEN.getCode());

            // The token and admin checks above run before the audit record, so rejected requests
            // leave no entry; non-admins get 403. With fewer than three target parts, targets[2]
            // throws and the generic catch answers 500.
            String[] targets = MSHttpHeader.getTargets(request.getTarget());

            ReqProfile rp = new ReqProfile(usrid, ctx.isAdmin(usrid), false);

            // record this operation
            if (Task.hasConfigAudit) {
                stoTrk.saveRec(new String[]{usrid, "purge@" + request.getTarget()}, rp);
            }

            boolean done = false;

            // handle reports (download)
            if (method.equals("GET") && targets[2].equals(_REPORTS)) {

                File dir = new File(ctx.getHtmlPath() + "html" + File.separator + _REPORTS);
                if (dir.exists() && dir.isDirectory()) {
                    // File.list gives names in no guaranteed order; a missing folder prints
                    // nothing, not even the header row.
                    String[] reports = dir.list();
                    body.print("report type,execution date,report filename,download;");
                    // E.g. "m_report_12345.csv" yields "monitor", the Date 12345 ms after the
                    // epoch, the name, and "/reports/m_report_12345.csv".
                    for (String reportName : reports)
                        body.print(getRepType(reportName) + "," + getRepDate(reportName) + "," + reportName + ",/" +
                                _REPORTS + "/" + reportName + ";");
                }

                done = true;
            }

            if (method.equals("GET") && targets[2].equals(_SCHEDULE)) {
                done = true;
            }

            // handle direct purge action
            if (!done) {

                // Reached by every non-GET request, including a POST to "reports", whose 'r' falls
                // to the default case.
                List<String[]> report = null;
                String filename = null;

                switch (targets[2].charAt(0)) {
                    case _MONITOR:
                        filename = "m_report_";
                        report = StoragePurger.deleteExpiredMonitor(StorageManager.getStorage("mon_"), ctx.getMonitorAgeDays(), rp, logger);
                        break;
                    case _AUDIT:
                        filename = "t_report_";
                        report = StoragePurger.deleteExpiredTraking(StorageManager.getStorage("trk_"), ctx.getTrackingAgeDays(), rp, logger);
                        break;
                    case _ARCHIVE:
                        filename = "a_report_";
                        report = StoragePurger.deleteExpiredArchive(StorageManager.getStorage("recip_"), ctx.getArchivePath(), rp, logger);
                        break;
                    default:
                        // An unknown letter writes "0" before the header row and leaves report
                        // null, so no file is created.
                        body.print(0);
                }

                // Finalize direct purge action
                body.print("# records,report filename,download;");
                // Row 0 of the report is the CSV header; a file is written only when at least one
                // data row follows, and the printed count excludes the header, e.g. 4 rows print
                // 3.
                if (report != null && report.size() > 1) {

                    // The millisecond value forms the part of the name that getRepDate parses
                    // back.
                    filename = filename + System.currentTimeMillis() + ".csv";
                    body.print((report.size() - 1) + "," + filename + ",/" + _REPORTS + "/" + filename + ";"); // cnt	filename

                    // create report
                    FileFormat.createCSV(ctx.getHtmlPath() + "html" + File.separator + _REPORTS + File.separator +
                            filename, report.get(0), report.subList(1, report.size()));
                }
            }

            // Status OK is set only after the body text has been written.
            response.setCode(Status.OK.getCode()); // return as status when done or no error status is required
        } catch (BadUserRequestException e) {
            logger.log(Level.INFO, "Request arrived with errors: " + e.getMessage());
            response.setCode(e.httpStatus);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "request closed with error:" + e.getMessage());
            response.setCode(Status.INTERNAL_SERVER_ERROR.getCode());
        }

        // Always finalize Output Stream
        body.close();
    }

    /**
     * Any first letter other than the three type letters gives "n.a".
     */
    private String getRepType(String fileName) {
        if (fileName.charAt(0) == _MONITOR)
            return "monitor";
        if (fileName.charAt(0) == _AUDIT)
            return "tracking";
        if (fileName.charAt(0) == _ARCHIVE)
            return "archive";

        return "n.a";
    }

    private String getRepDate(String fileName) {

        // The date is the text between the last underscore and the last ".csv"; a name lacking
        // either, or with a non-numeric middle, throws, and run then answers 500 for the whole
        // listing.
        int csvidx = fileName.lastIndexOf(".csv");
        int underscoreIdx = fileName.lastIndexOf("_");
        Date d = new Date(Long.parseLong(fileName.substring(underscoreIdx + 1, csvidx)));

        return d.toString();
    }

    public String getTaskName() {
        return "purge";
    }
}
