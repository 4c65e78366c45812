package org.mirebex.http.server.task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.WritableByteChannel;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mirebex.http.exception.BadUserRequestException;
import org.mirebex.http.server.task.helper.PageStruct;
import org.mirebex.http.utils.MSHttpHeader;
import org.mirebex.storage.helper.ReqProfile;
import org.mirebex.utils.logger.LoggerManager;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;

public class RetrieveTask extends Task {

	static Logger logger;
	static {
		try {
			logger = LoggerManager.createLogger(ctx.getLogPath(), "RetrieveTask");
		} catch (IOException e) {
			e.printStackTrace();
			logger = Logger.getLogger("RetrieveTask");
		}
	}

	public RetrieveTask(Request request, Response response) {
		super(request, response);
	}

	@Override
	public void run() {

		String target = null;
		long fileid = 0;

		try {
			super.run();
			target = request.getTarget();
			String usrid =request.getValue("User");
			TokenTask.checkToken(request);

			String range = request.getValue("Range");
			String jobid = request.getValue("Jobid");
			String[] targets = MSHttpHeader.getTargets(request.getTarget());
			boolean xorKeyRequest = (range != null && range.startsWith("bytes=0-0")),
					firstRange = !xorKeyRequest && (range == null || range.startsWith("bytes=0-"));

			try {
				fileid = Long.parseLong(targets[2]);
			} catch (Exception e) {
				fileid = 0;
			}

			ReqProfile rp = new ReqProfile(usrid, false, false);

			if (hasTransferAudit && firstRange) {
				stoTrk.saveRec(new String[]{usrid, "retrieve " + targets[0]},rp);
			}
			logger.log(Level.INFO, "[" + idt + "]" + "processing file["+fileid+"] range= "+ range);

			if (fileid > 0) {

				String[] rec = stoRecip.getRec(targets[2], rp); //fid

				if (rec == null){
					response.setCode(Status.BAD_REQUEST.getCode());
				} else {
					long[] ranges = MSHttpHeader.getRange(range); //0=low, 1=high, 2=total
					if (!xorKeyRequest && hasMonitorRecv) { //only for non-key requests while monitoring is on
						if (firstRange) { //this is the first block to be downloaded
							jobid = "" + stoMon.saveRec(new String[]{usrid, rec[6], targets[2],
									"" + ranges[2], "d"}, rp);
						} else if (jobid != null){ //or it is a downloading out of sequence
							//not very good practice, but simple and fast
							Integer.parseInt(jobid);
							stoMon.updateRecs("CUR=" + ranges[0] +
									", ETIME=CURRENT_TIMESTAMP()",
									"ID=" + jobid, rp);
						}
					}

					String absFP = ctx.getArchivePath() + rec[0] + File.separator +
							fileid+ File.separator;

					//in the case we want to ask arbitrary blocks of data
					//we may expect blocks with smaller number of digits, because the number of blocks is
					//much smaller than expected. If remaining digits are filled with 0, we can
					//find the corresponding file given the smaller digits expected.
					int digits = (ranges[2] == 0)? DEF_DIGITS : (String.valueOf(ranges[2]).length());

					File file = null;
					if (ranges[1] >= 0){
						String diskFN = String.format("%0" + digits + "d_%0" + digits + "d", ranges[0], ranges[1]);
						file = new File(absFP + diskFN);
						if (!file.exists()){
							file = null;
						}
					}

					if (file == null && !xorKeyRequest) {

						//no exact block file matched: search for a block starting at the low range,
						//skipping the key block

						String diskFN = String.format("%0" + digits + "d_", ranges[0]);
						File dir = new File(absFP);

						String[] fileParts = dir.list(new FilenameFilter() {
							@Override
							public boolean accept(File dir, String name) {
								if (name.matches("[0]+_[0]+")){
									return false;
								}

								return name.toLowerCase().startsWith(diskFN);
							}
						});

						//only the first matching block is sent

						if (fileParts != null && fileParts.length > 0) {
							file = new File(absFP +  fileParts[0]);
						}
					}

					response.setCode(Status.OK.getCode());

					String[] key = MSHttpHeader.getKey(usrid, rec[1], rec[2]);

					response.setValue("KeyB64", key[0]);
					response.setValue("IVB64", key[1]);

					response.setValue("Jobid", jobid);
					if (request.getContentType() == null && xorKeyRequest) {
						response.setValue("Content-Type", "text/plain; charset=x-user-defined");
					}

					if (file != null && file.exists()) {
						response.setValue("BlockSizeBytes", rec[5]);
						response.setContentLength(file.length());
						//if for some reason the transferTo method only writes
						//very few bytes from the total file size,
						//this OutputBytes after being closed, empty the output buffer.
						try (FileInputStream fin = new FileInputStream(file)) {
							WritableByteChannel outBytes = response.getByteChannel();

							long count = 0;
							while ((count += fin.getChannel().transferTo(count, file.length(), outBytes))
									< file.length()) {
							}

							//closing the channel flushes the buffer
							outBytes.close();
							if (count < file.length()){
								System.out.println("PARTIAL WRITE[" + file.getAbsolutePath() + "]: " + count + " vs " + file.length());
							}
						}
						file = null;
					} else {
						response.setValue("BlockSizeBytes", "0");
						response.setContentLength(0);
					}
				}
			} else {
				//get listing of files
				logger.log(Level.INFO, "[" + idt + "]processing list or count of files");
				if (targets.length <= 2 || !targets[2].equals("count")){

					PageStruct pages = PageStruct.getPage(request, stoRecip , rp);
					List<String[]> list = stoRecip.getRecs(pages.from, pages.iprows, rp);
					StringBuilder readFidsB = new StringBuilder(",");
					if (targets.length > 2 && targets[2].equals("new")) {
						rp.where = "FSZ<=CUR AND ST='d'";
						List<String[]> reads = stoMon.getRecs(0, 100, rp);

						for (String[] rec : reads){
							readFidsB.append(rec[1]).append(",");
						}
					}
					String readFids = readFidsB.toString();

					for (String[] rec : list){
						if (!readFids.contains("," + rec[6] + ",")){
							body.print(rec[0] + "," + rec[1] + "," + rec[2] + "," +
									rec[3] + "," + rec[4] + "," + rec[6] + "]];");
						}
					}
				} else {
					long readTot = 0;
					if (targets.length > 3 && targets[3].equals("new")) {
						rp.where = "FSZ<=CUR AND ST='d'";
						List<String[]> reads = stoMon.getRecs(0, 100, rp);
						readTot = reads.stream().map(rec -> rec[1]).distinct().count();
					}
					body.print(stoRecip.countRec(rp) - readTot);
				}
			}
		} catch (NumberFormatException nfe) {
			logger.log(Level.WARNING, "Job id: " + nfe.getMessage());
			response.setCode(Status.BAD_REQUEST.code);
		} catch (BadUserRequestException e) {
			logger.log(Level.WARNING, "Request arrived with errors: " + e.getMessage());
			response.setCode(e.httpStatus);
		} catch (FileNotFoundException e) {
			logger.log(Level.WARNING, "Resource not found: " + e.getMessage());
			response.setCode(Status.NOT_FOUND.code);
		} catch (Exception e) {
			response.setCode(Status.INTERNAL_SERVER_ERROR.getCode());
			logger.log(Level.SEVERE, "Retrieve request [target():" + target + "] ends with error: " + e.getMessage());
		}
		body.close();
	}

	@Override
	public String getTaskName() {
		return "retrieve";
	}
}
