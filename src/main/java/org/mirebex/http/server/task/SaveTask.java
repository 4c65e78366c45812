/*
 * Stores uploaded file blocks: a POST registers the file record, creates its directory in the
 * archive and may write the first block, and each PUT writes one further block there. Both paths
 * check the token, parse Range into low, high and total, and confine the user's directory to the
 * archive first. Blocks are named by zero-padded offsets, optional audit and monitor stores track
 * the upload, and errors map to 400, the exception's status or 500.
 */
package org.mirebex.http.server.task;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mirebex.http.exception.BadUserRequestException;
import org.mirebex.http.server.CacheFNLoader;
import org.mirebex.http.utils.MSHttpHeader;
import org.mirebex.storage.helper.ReqProfile;
import org.mirebex.util.datastruct.MSCache;
import org.mirebex.util.file.FileIO;
import org.mirebex.utils.logger.LoggerManager;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;

public class SaveTask extends Task {

	static Logger logger;
	static MSCache<String, Integer> blockSizeCache;

	static {
		try {
			logger = LoggerManager.createLogger(ctx.getLogPath(), "SaveTask");
			blockSizeCache = new MSCache<>(new CacheFNLoader(), 64, 60);
		} catch (IOException e) {
			e.printStackTrace();
			logger = Logger.getLogger("SaveTask");
		}
	}

	public SaveTask(Request request, Response response) {
		super(request , response);
	}

	@Override
	public void run() {
		String filename = null;
		long fileid = 0;
		String absFP ;

		try {
			super.run();
			String usrid = request.getValue("User");
			TokenTask.checkToken(request);
			String[] targets = MSHttpHeader.getTargets(request.getTarget());

			String range = request.getValue("Range");

			// Parsed once for both methods; index 0 is the low offset, 1 the high offset and 2 the
			// total size.
			long[] ranges = MSHttpHeader.getRange(range); //0=low, 1=high, 2=total

			ReqProfile rp = new ReqProfile(usrid, false, true);

			// Runs before any write, so a user id such as ".." or an empty one, which resolves to
			// the archive root or outside it, ends with 400.
			checkInsideArchive(ctx.getArchivePath() + usrid + File.separator);

			logger.log(Level.INFO, "["+ idt + "]processing file["+targets[2] + "]: reqCntLen= "+
					request.getContentLength() + " range=" + range );

			if (hasTransferAudit && request.getMethod().equals("POST")) {
				stoTrk.saveRec(new String[]{usrid, "save " + targets[0]},rp);
			}

			if (request.getMethod().equals("POST")) {

				String blockSizeInBytesStr	= request.getValue("BlockSizeBytes");
				String to 					= request.getValue("To");
				String life					= request.getValue("Lifespan");
				// The lifespan is clamped by magnitude; with a maximum of 48, a value of -72
				// becomes "48". A missing or non-numeric value throws NumberFormatException and
				// ends with 400.
				if (Math.abs(Integer.parseInt(life)) > ctx.getMaxLifeH()){
					life = ctx.getMaxLifeH() + "";
				}
				int blockSizeInBytes 		= Integer.parseInt(blockSizeInBytesStr);

				if (ranges[2] > ctx._maxSizeByte || blockSizeInBytes > ctx._maxSizeByte){
					throw new BadUserRequestException("The file excedes allowed max file size", Status.BAD_REQUEST.getCode());
				}

				String keysB64 = request.getValue("KeysB64");
				String IVB64   = request.getValue("IVB64");
				filename = targets[2];

				long count = 0;
				// The returned id names the file's directory and is printed as the response body;
				// a value of zero or less ends with 412.
				fileid = stoRecip.saveRec(new String[]{usrid, to,
						keysB64 + ";" + IVB64, life, filename,
						blockSizeInBytesStr,ranges[2] + "", "TRUE"}, rp);

				if (fileid > 0) {
					absFP = ctx.getArchivePath() + usrid + File.separator + fileid
							+ File.separator;
					File newDir = new File(absFP);

					newDir.mkdirs();

					newDir = null;

					// With an empty body only the record and directory are created; no block file
					// is written.
					if (request.getContentLength() > 0) {
						// Padding width follows the digit count of the total: a total of 1048576
						// gives 7 digits, so range 0-524287 is stored as "0000000_0524287"; a
						// total of 0 falls back to DEF_DIGITS.
						int digits = (ranges[2] == 0)? DEF_DIGITS : (String.valueOf(ranges[2]).length());
						String diskFN = String.format("%0" + digits + "d_%0" + digits + "d", ranges[0], ranges[1]);

						//write the first block straight from the request channel
						count = FileIO.toFileDirect(request.getByteChannel(), absFP + diskFN);
					}

					if (hasMonitorSend){
						stoMon.saveRec(new String[]{usrid, filename, fileid + "",
								ranges[2] + "", "u"}, rp);
					}

					response.setCode(Status.CREATED.getCode());
				} else {
					response.setCode(Status.PRECONDITION_FAILED.getCode());
				}
				body.print(fileid);
				body.close();
				return;
			} else if (request.getMethod().equals("PUT")){

				int digits = (ranges[2] == 0)? DEF_DIGITS : (String.valueOf(ranges[2]).length());
				String diskFN = String.format("%0" + digits + "d_%0" + digits + "d", ranges[0], ranges[1]);

				String fileidstr = targets[2];

				fileid = Long.parseLong(fileidstr.trim());

				absFP = ctx.getArchivePath() + usrid + File.separator + fileid + File.separator;

				long count = FileIO.toFileDirect(request.getByteChannel(), absFP + diskFN);

				response.setCode(Status.PARTIAL_CONTENT.getCode());
				body.print(count);
				body.close();

				// Progress is updated after the body is closed; CUR becomes the high offset plus
				// one, so range 0-524287 sets CUR to 524288.
				if (hasMonitorSend){
					//record the upload progress up to the high range
					stoMon.updateRecs("CUR=" + (ranges[1]+1) + ", ETIME=CURRENT_TIMESTAMP()",
							"ST='u' AND FID=" + fileidstr, rp);
				}
				return;
			}
		} catch (IndexOutOfBoundsException e) {
			response.setCode(Status.BAD_REQUEST.getCode());
			body.print("Ranges or blocksize seems to be not numeric.");
			logger.log(Level.INFO, "Save error[http status will be 400] with file " +
					filename + " due to user: Ranges or blocksize seems to be not numeric.");
		} catch (NumberFormatException e) {
			response.setCode(Status.BAD_REQUEST.getCode());
			body.print("Filesize or blocksize seems to be not numeric.");
			logger.log(Level.INFO, "Save error[http status will be 400] with file " +
					filename + " due to user: Filesize or blocksize seems to be not numeric.");
		} catch (BadUserRequestException e) {
			response.setCode(e.httpStatus);
			body.print(e.getMessage());
			logger.log(Level.INFO, "Save error[http status will be " + e.httpStatus +
					"] with file " + filename + " due to user: " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			response.setCode(Status.INTERNAL_SERVER_ERROR.getCode());
			logger.log(Level.SEVERE, "Save error[http status will be " + Status.INTERNAL_SERVER_ERROR.getCode() +
					"] with file " + filename + ": " + e.getMessage());
		}
		body.close();
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, and Path.startsWith compares whole name
	 * elements, so a sibling such as "archive2" does not count as inside "archive"; the base
	 * itself is also rejected.
	 */
	private static void checkInsideArchive(String path) throws IOException, BadUserRequestException {
		File base = new File(ctx.getArchivePath()).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
			throw new BadUserRequestException("Invalid user", Status.BAD_REQUEST.getCode());
		}
	}

	@Override
	public String getTaskName() {
		return "save";
	}
}
