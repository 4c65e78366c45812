/*
 * Sends a notification mail for a stored file: for a GET whose third target segment is "email", it
 * loads the file record named by the fourth segment, builds an HTML message with a download link
 * and mails it to the addresses taken from the record. The token is checked and the request
 * optionally audited first; any other method or target falls through and closes the body without
 * output. A missing mail configuration gives 501, an unknown file 404, and other failures 500.
 */
package org.mirebex.http.server.task;

import com.brasalor.utils.email.EMailer;

import java.io.IOException;
import java.io.NotActiveException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mirebex.http.exception.BadUserRequestException;
import org.mirebex.http.utils.MSHttpHeader;
import org.mirebex.storage.helper.ReqProfile;
import org.mirebex.util.file.NullOutputStream;
import org.mirebex.utils.logger.LoggerManager;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;

public class ServicesTask extends Task {

	static Logger logger;
	static {
		try {
			logger = LoggerManager.createLogger(ctx.getLogPath(), "ServicesTask");
		} catch (IOException e) {
			e.printStackTrace();
			logger = Logger.getLogger("ServicesTask");
		}
	}

	public ServicesTask(Request request, Response response) {
		super(request , response);
	}

	@Override
	public void run() {
		try {
			super.run();
			String method = request.getMethod();
			String usrid = request.getValue("User");
			TokenTask.checkToken(request);
			String[] targets = MSHttpHeader.getTargets(request.getTarget());
			ReqProfile rp = new ReqProfile(usrid, ctx.isAdmin(usrid), true);

			if (hasConfigAudit) {
				stoTrk.saveRec(new String[]{usrid, "services " + request.getTarget()},rp);
			}

			if (method.equals("GET") && targets[2].equals("email")){

				// Checked before the record lookup, so without mail settings the request ends with
				// 501 and the message in the body.
				if (ctx.emailProp == null){
					throw new NotActiveException(
							"Email not sent. Please contact your FiCo administrator to configure SMTP."
					);
				}

				//get file and email the download link
				String sfid = targets[3];
				String[] file = stoRecip.getRec(sfid, rp); //fid
				// The exception carries 404, which the catch below copies onto the response.
				if (file == null) throw new BadUserRequestException("file " + sfid + " not found", Status.NOT_FOUND.getCode());
				// Record fields placed into markup go through escapeHtml; with a record value
				// "<b>", the link text reads "&lt;b&gt;".
				String content =
						"<img src='" + ctx.httpPrefix + "/html/images/fig-icon-transp.png'/>" +
								"<h2>FiCo Ad-Hoc File Transfer Feature</h2><br/>" +
								"<div>You received a file from <b>" + escapeHtml(file[0]) +
								"</b>." + " It will expires in " + file[4] + " hours from now" + "." +
								"<br/><br/>Download the file here: <a href='" + ctx.httpPrefix +
								"/user/anonym/" + sfid + "'>" + escapeHtml(file[6]) + "</a></div>";

				EMailer emailer = new EMailer(ctx.emailProp, NullOutputStream.createNullStream());
				String toEmails = EMailer.extractEmailsAsString(file[1]);

				emailer.sendHTML(
						ctx.emailProp.getProperty("mail.from"),
						toEmails,
						"FiCo ad-hoc: a new file from " + file[0],
						content
				);

				// The recipient list is echoed back as the body.
				body.print(toEmails);
				body.close();
				return;
			}
		} catch(NotActiveException ne){
			body.print(ne.getMessage());
			logger.log(Level.INFO, "Services not implemented: " + ne.getMessage());
			response.setCode(Status.NOT_IMPLEMENTED.getCode());
		} catch (BadUserRequestException e) {
			logger.log(Level.INFO, "Request arrived with errors: " + e.getMessage());
			response.setCode(e.httpStatus);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "request closed with error:" + e.getMessage());
			response.setCode(Status.INTERNAL_SERVER_ERROR.getCode());
		}
		body.close();
	}

	//escapes user supplied text placed into the HTML mail body
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		// Ampersands are replaced first so the entities added by later replacements are not
		// escaped again; a null input is returned as is.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	@Override
	public String getTaskName() {
		return "services";
	}
}
