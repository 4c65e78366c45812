package org.mirebex.http.server;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.xml.bind.JAXBException;

import org.mirebex.http.context.AContext;
import org.mirebex.http.context.helper.CommandLineHelper;
import org.mirebex.http.context.helper.ServerContext;
import org.mirebex.storage.Storage;
import org.mirebex.storage.StorageManager;
import org.mirebex.storage.helper.ReqProfile;
import org.mirebex.util.file.FileFormat;
import org.mirebex.util.file.FileIO;
import org.mirebex.utils.logger.LoggerManager;

/**
 * This class is used to purge the storage according to the information into the configuration file.
 */
public class StoragePurger extends CommandLineHelper {

	public void activeScheduler(ServerContext ctx) {

	}

	/**
	 * Deletes the expired archive entries from the archive table (i.e. time from creation exceeds the 
	 * life time in hours).
	 * 
	 * @param recip
	 * @param archiveFilepath the configured archive path 
	 * @param rp the request user profile
	 * @param logger 
	 * @return a list containing the expired entries with the operation results, header first
	 */
	public static List<String[]> deleteExpiredArchive(Storage recip, String archiveFilepath, ReqProfile rp, Logger logger) {
		rp.where = "CURRENT_TIMESTAMP() > DATEADD('HOUR',LIFEH, CTIME)";
		List<String[]> expRecords = recip.getRecs(0, 1000, rp);
		logger.info("> "+expRecords.size()+" to remove...");
		for(String[] rec : expRecords) {
			String from = rec[3];
			String fid = rec[6];
			String dirname = archiveFilepath+from+File.separator+fid;
			File dir = new File(dirname);
			String dirResult = "deleting folder "+dirname+"...";
			String dbResult = "deleting record "+fid+"...";
			logger.info("> removing file id: "+fid);
			try {
				if(FileIO.deleteDirectory(dir, false)){
					dirResult += ": success.";
					dbResult += recip.delete(fid, rp) > 0 ? ": success." : ": error.";
				}else
					dirResult+=": unexpected error";					
			}catch(SecurityException sex) {
				logger.warning("!! "+fid+" can not be removed: "+sex.getMessage());
				dirResult += ": write permission is needed.";
			}
			rec[4] = fid; //don't care the previous value
			rec[5] = dirResult;
			rec[6] = dbResult;
		}            
		String[] header = {"Filename", "Creation", "Life in hours", "From", "UID", "filesystem operation", "dbms operation" };
		expRecords.add(0, header);
		return expRecords;
	}
	/**
	 *  Deletes the expired monitor entries from the monitor (i.e. time from the end exceeds the 
	 * given age in days).
	 * 
	 * @param mon the monitor recipient
	 * @param ageDays the age of the oldest record to be kept 
	 * @param rp the request user profile
	 * @param logger records the operation results
	 * @return a list containing the deleted entries
	 */
	public static List<String[]> deleteExpiredMonitor(Storage mon, int ageDays, ReqProfile rp, Logger logger) {
		int next=0,max=10; //delete at most x records at the time
		rp.where = "CURRENT_TIMESTAMP() > DATEADD('DAY',"+ageDays+", ETIME)";
		List<String[]> expRecords = mon.getRecs(0, 1000, rp);
		List<String[]> results = new ArrayList<String[]>(expRecords.size()+1);
		logger.info("> "+expRecords.size()+" to remove...");
        String rid="";
        int n=0;
		for(int i=0;i < expRecords.size();i++) {
			String[] rec = expRecords.get(i);
	        rid += rec[0]; n++;
            if((++next) % max != 0 && next != expRecords.size()) 
            	rid+=",";
            else {
            	logger.info("> removing record id: "+rid);
    			try {
    				if(mon.delete(rid, rp) > 0) {
    					for(int j=i+1-n;j<=i;j++) results.add(expRecords.get(j));
    				}
    			}catch(SecurityException sex) {
    				logger.warning("!! "+rid+" can not be removed: "+sex.getMessage());
    			}
    	        rid="";n=0;
            }
		}   
		String[] header = {"Job Id", "File Id", "Job", "Started", "Ended", "File Sz","Alias", "Filename","Completed Sz" };
		results.add(0, header);
		return results;
	}
	
	/**
	 *  Not implemented.
	 * 
	 * @param mon the monitor recipient
	 * @param monFilepath the monitor flatfile path
	 * @param rp
	 * @return always null
	 */
	public static List<String[]> deleteExpiredRegistration(Storage mon, String monFilepath, ReqProfile rp, Logger logger) {
		return null;
	}

	/**
	 * Deletes the expired tracking entries from the tracking  recipient (i.e. time from creation exceeds the 
	 * life time in days).
	 * 
	 * @param trk the tracking recipient
	 * @param ageDays the age of the oldest record to be kept 
	 * @param rp the request user profile
	 * @param logger 
	 * @return the deleted records
	 */
	public static List<String[]> deleteExpiredTraking(Storage trk, int ageDays, ReqProfile rp, Logger logger) {
		int next=0,max=10; //delete at most x records at the time
		rp.where = "CURRENT_TIMESTAMP() > DATEADD('DAY',"+ageDays+", CTIME)";
		List<String[]> expRecords = trk.getRecs(0, 1000, rp);
		List<String[]> results = new ArrayList<String[]>(expRecords.size()+1);
		logger.info("> "+expRecords.size()+" to remove...");
        String rid="";
        int n=0;
		for(int i=0; i < expRecords.size(); i++) {
			String[] rec = expRecords.get(i);
	        rid += rec[0]; n++;
            if((++next) % max != 0 && next != expRecords.size()) 
            	rid+=",";
            else {
            	logger.info("> removing record id: "+rid);
    			try {
    				if(trk.delete(rid, rp) > 0) {
    					for(int j=i+1-n; j <= i; j++) results.add(expRecords.get(j));
    				}
    			}catch(SecurityException sex) {
    				logger.warning("!! "+rid+" can not be removed: "+sex.getMessage());
    			}
    	        rid="";n=0;
            }
		}   
		
		String[] header = {"ID", "Alias", "Description", "DateTime" };
		results.add(0, header);
		return results;
	}
	
	
	public static void main(String[] args){
		try {
			boolean archive = existParam(args, "-a");
			boolean monitor = existParam(args, "-m");
			boolean trace = existParam(args, "-t");
			if(!archive && !monitor && !trace){
				System.out.println("usage: StoragePurger {-a|-m|-t} [-c <server context file>] [-u <adminId>] [-p <password>] [-cp <server context password>] [-force] [-verbose] [-report <filename>] [-log <filename>]\n");
				System.out.println("-a purges archive dbms and files");
				System.out.println("-m purges transfer monitoring");
				System.out.println("-t purges audit tracking");
				System.out.println("-log create a step by step log file. Default is console. Enable -verbose for more details.");
				System.out.println("-report create a csv file at the end of the process. Default is 'report_<timestamp>.csv'.");
				System.out.println("-force answers any confirm question with 'yes'");
				System.out.println("");
				return;
			}
			//get the server context
			String contextFilename = 
				getParamPrompt(args, "-c", "Please insert the server context xml file path: ");
			ServerContext ctx = (ServerContext) AContext.loadFromFile(contextFilename,ServerContext.class, true);
			String adm = getParamPrompt(args, "-u", "Please insert the server administrator userid: ");
			String pwd = getPassword(args, "-p", "Please insert the server administrator password: ");
			if(!ctx.checkAdmin(adm, pwd)) throw new GeneralSecurityException("Password not valid");
			
			ctx.checkAndSetPwd(getPassword(args, "-cp", "Please insert the server context password: "));
			StorageManager.init(ctx);
						
			String logname = getParam(args, "-log", null);
			boolean verbose = existParam(args, "-verbose");
			ReqProfile rp = new ReqProfile(null, true, false);
			LogManager.getLogManager().getLogger("global").setLevel(verbose ? Level.ALL : Level.WARNING);
			String confirm;
			List<String[]> report = null;
			String reportFilename = null;
			if(archive){
				reportFilename = "a";
				confirm = exitParamPrompt(args, "-force", 
					"You are going to remove expired files from the archive.%nDo you want to continue? [y|n]","y");
				if(confirm.equals("y")){
					report = deleteExpiredArchive(StorageManager.getStorage("recip_"), ctx.getArchivePath(), rp
							,LoggerManager.createLogger(logname, "StoragePurger"));
					// the first row of the report is the header
					System.out.format("Purge result: removed %d records from archive.%n",
							report.stream().filter(rec -> rec[6].endsWith(": success.")).count());
				}
			}
			if(trace){
				reportFilename = "t";
                confirm = 
                	exitParamPrompt(args, "-force", 
                		"You are going to remove auditing tracking older than "+ctx.getTrackingAgeDays()+" day(s).%nDo you want to continue? [y|n]","y");
                if(confirm.equals("y")){                	
        			report = deleteExpiredTraking(StorageManager.getStorage("trk_")
        					, ctx.getTrackingAgeDays(), rp
        					,LoggerManager.createLogger(logname, "StoragePurger"));
        			System.out.format("Purge result: removed %d records from archive.%n", report.size() - 1);
                }
			} 
			if(monitor){
				reportFilename = "m";
                confirm = 
                	exitParamPrompt(args, "-force", 
                		"You are going to remove monitoring tracking older than "+ctx.getMonitorAgeDays()+" day(s).%nDo you want to continue? [y|n]","y");
                if(confirm.equals("y")){
        			report = deleteExpiredMonitor(StorageManager.getStorage("mon_"), ctx.getMonitorAgeDays(), rp,LoggerManager.createLogger(logname, "StoragePurger"));
        			System.out.format("Purge result: removed %d records from archive.%n", report.size() - 1);
                }
			}
			if(report != null && report.size() > 1) {
				reportFilename = getParam(args, "-report", reportFilename+"_purge_"+System.currentTimeMillis()+".csv");
				FileFormat.createCSV(reportFilename, report.get(0), report.subList(1, report.size()));
				System.out.format("Purge report saved here: %s", reportFilename);
			}else
				System.out.format("Purge result: removed 0 records from the storage.");
        }catch(FileNotFoundException ex){
			System.err.println("Filename Error (use -c option): "+ex.getMessage());
			System.exit(4);
		}catch(SQLException ex){
			System.err.println("DBMS Access Error: "+ex.getMessage());
			System.exit(1);
		}catch(IOException ex){
			System.err.println("Filesystem Access Error: "+ex.getMessage());
			System.exit(2);
		}catch(GeneralSecurityException ex){
			System.err.println("Security Error: "+ex.getMessage());
			System.exit(3);
		}catch(JAXBException ex){
			System.err.println("Server Context File Error (seems to be not valid xml file): "+" "+ ex.getMessage());
			System.exit(4);
		}catch(Exception ex){
			System.err.println("Unexpected Error: "+ex.getMessage());
			System.exit(10);
		}
	}


}
