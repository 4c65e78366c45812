/*
 * Reports sizes for stored files as a number in the body. With a Range header it prints the length
 * of the single block file matching that range; without one it derives the file size from the
 * highest offset in the block names, optionally stepping back from the last block. Only targets
 * with a file id that has a record are answered; other failures print 0 with status 500.
 */
package org.mirebex.http.server.task;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mirebex.http.exception.BadUserRequestException;
import org.mirebex.http.utils.MSHttpHeader;
import org.mirebex.storage.helper.ReqProfile;
import org.mirebex.utils.logger.LoggerManager;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;

public class SizeTask extends Task {

	static Logger logger;
	static {
		try {
			logger = LoggerManager.createLogger(ctx.getLogPath(), "SizeTask");
		} catch (IOException e) {
			e.printStackTrace();
			logger = Logger.getLogger("SizeTask");
		}
	}

	public SizeTask(Request request, Response response) {
		super(request, response);
	}

	@Override
	public void run() {
		long fileid = 0L;
		String absFP= null;

		try {
			super.run();
			String usrid = request.getValue("User");
			TokenTask.checkToken(request);
			final String range = request.getValue("Range");
			String[] targets = MSHttpHeader.getTargets(request.getTarget());

			logger.log(Level.INFO, "[" + idt + "] processing size of " + request.getTarget() + ", for " + usrid);
			ReqProfile rp = new ReqProfile(usrid, false, range == null);

			if (hasTransferAudit) {
				stoTrk.saveRec(new String[]{usrid, "size " + request.getTarget()},rp);
			}

			if (targets.length > 2) {
				String fileidstr = targets[2];
				String[] rec = stoRecip.getRec(fileidstr, rp); //fid

				if (rec != null) {
					fileid = Long.parseLong(fileidstr.trim());
					absFP = ctx.getArchivePath() + rec[0] + File.separator + fileid
							+ File.separator;

					long returnVal = 0L;

					if (range != null){
						long[] ranges = MSHttpHeader.getRange(range); //0=low, 1=high, 2=total
						//in the case we want to ask arbitrary blocks of data
						//we may expect blocks with smaller number of digits, because the number of blocks is
						//much smaller than expected. If remaining digits are filled with 0, we can
						//find the corresponding file given the smaller digits expected.
						int digits = (ranges[2] == 0)? DEF_DIGITS : (String.valueOf(ranges[2]).length());
						// Same naming as on upload: a total of 12345 gives 5 digits, so range
						// 0-999 maps to "00000_00999". A missing block file has length 0.
						String diskFN = String.format("%0" + digits + "d_%0" + digits + "d", ranges[0], ranges[1]);
						File file = new File(absFP + diskFN);
						returnVal = file.length();
					} else {
						File[] blocks = new File(absFP).listFiles();
						if (blocks != null && blocks.length > 0){
							// Names zero-padded to equal width sort in offset order, so the last
							// entry holds the highest offset.
							Arrays.sort(blocks);
							int n = 0;
							if (targets.length >= 4) {
								// A fourth segment such as "-1" gives n = 1, selecting the block
								// before the last; n at or beyond the block count returns 0.
								n = - Integer.parseInt(targets[3]);
							}
							//we subtract by tail if we ask for previous sizes
							if (n >= blocks.length) {
								returnVal = 0;
							} else {
								String[] lastFilenameRange = blocks[blocks.length - 1 - n].getName().split("_");
								// The part after the underscore is the block's high offset;
								// "00000_00999" gives 999, so the size is 1000, while a high of 0
								// reports 0.
								long high = Long.parseLong(lastFilenameRange[1]);
								if (high == 0) {
									returnVal = 0;
								} else {
									returnVal = high + 1;
								}
							}
						}
					}
					body.println(returnVal);
				}
			} else {
				absFP = ctx.getArchivePath() + usrid;
			}
		} catch (BadUserRequestException e) {
			logger.log(Level.INFO, "Request arrived with errors: " + e.getMessage());
			response.setCode(e.httpStatus);
		} catch (Exception e) {
			body.println(0);
			logger.log(Level.SEVERE, "Size error with file " + fileid + ":" + e.getMessage());
			response.setCode(Status.INTERNAL_SERVER_ERROR.getCode());
		}

		body.close();
	}

	@Override
	public String getTaskName() {
		return "size";
	}
}
