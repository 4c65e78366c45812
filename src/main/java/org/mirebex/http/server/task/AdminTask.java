/*
 * Handles administrative HTTP requests. After base setup and token validation, the HTTP method and
 * the third path segment pick one branch. Most branches write a text body of semicolon-ended rows
 * with comma-separated columns; the context branch writes XML instead. When auditing is
 * configured, each request is first recorded in the tracking storage. Two catch blocks turn errors
 * into status codes.
 */
package org.mirebex.http.server.task;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mirebex.http.context.AContext;
import org.mirebex.http.context.helper.ServerContext;
import org.mirebex.http.exception.BadUserRequestException;
import org.mirebex.http.server.task.helper.PageStruct;
import org.mirebex.http.utils.MSHttpHeader;
import org.mirebex.security.MSHttpExploitChecker;
import org.mirebex.security.keystore.MSKeyStoreUtil;
import org.mirebex.storage.StorageManager;
import org.mirebex.storage.helper.ReqProfile;
import org.mirebex.utils.logger.LoggerManager;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;

public class AdminTask extends Task {
    /**
     * Shared by all instances and set once when the class loads, so ctx must already be
     * initialized by then.
     */
    static Logger logger;
    
    static {        
        // After an IOException the stack trace is printed and a plain named logger is used, so
        // logger is not left null.
        try {
            logger = LoggerManager.createLogger(ctx.getLogPath(), "AdminTask");
        } catch (IOException e) {
            e.printStackTrace();
            logger = Logger.getLogger("AdminTask");
        }
    }
    
    public AdminTask(Request request, Response response) {
        super(request, response); 
    }
    
    @Override
    public void run() {
        try {
            super.run();
            String method = request.getMethod();
            String usrid = request.getValue("User");
            // Runs before the audit record and before any branch, so a request it rejects by
            // throwing reaches neither.
            TokenTask.checkToken(request);            
            // Branches read targets[2] as the operation and targets[3] as an optional id; a target
            // with fewer than three segments makes the index fail and ends in a 500.
            String[] targets = MSHttpHeader.getTargets(request.getTarget());
            ReqProfile rp = new ReqProfile(usrid,ctx.isAdmin(usrid),false);
            // The audit row holds the user id and "admin@" plus the raw target, and it is saved
            // before the branch runs, so refused operations are recorded too.
            if(Task.hasConfigAudit) stoTrk.saveRec(new String[]{usrid,"admin@"+ request.getTarget()}, rp);
            
            if(method.equals("GET") && targets[2].equals("refresh")){
            	if(rp.isAdmin){
		            // Rereads the context file that was loaded last. Only the admin list and the
		            // monitor age are copied into the live context, and the other levels are
		            // reported as unchanged.
		            ServerContext tmpctx = (ServerContext) AContext.loadFromFile(ctx.lastFilename, ServerContext.class);
		            ctx.setAdmins(tmpctx.getAdmins());
		            ctx.setMonitorAgeDays(tmpctx.getMonitorAgeDays());
		            body.print(
		                	"admins, monitor level, audit level, log level, MonitorAgeDays;"
		                    +tmpctx.getAdmins().size()+", unchanged, unchanged, unchanged, "
			    	          +ctx.getMonitorAgeDays()+";");
            	}else{
	    			body.print("result result; operation not allowed;");
            	}
                body.close(); 
                return;
            }
            else if(method.equals("GET") && targets[2].equals("audit")){ 
                // Reads at most 1000 tracking rows from offset 0; columns 1 to 3 become Who, What
                // and When.
                List<String[]> trks = stoTrk.getRecs(0, 1000, rp);
                StringBuilder sb = new StringBuilder(trks.size()*20);
                sb.append("Who,What,When;");
                for(String[] item : trks)
                    sb.append(item[1])
                      .append(",")
                      .append(item[2])
                      .append(",")
                      .append(item[3])
                      .append(";");
                body.write(sb.toString().getBytes());
                body.close();
                return;
            }
            else if(method.equals("DELETE") && targets[2].equals("users")){
                // Without a user id in the path the body is left empty.
                if(targets.length > 3)
                    body.print("Operation not supported yet!");
                body.close();
    			return;
            }
            else if(method.equals("PUT") && targets[2].equals("users")){
                if(targets.length > 3){
                	String userIds = MSHttpExploitChecker.adjustUserIds(targets[3]);
                	// Only the first letter of the uppercased Action header is kept and quoted:
                	// "enable" gives 'E', so the update sets ST='E' on the listed ids. An empty
                	// header makes charAt fail, and the request ends with 500.
                	String action = request.getValue("Action").toUpperCase();
                	action = "'"+action.charAt(0)+"'";
                	int c = 0;
                	if(action.length() == 3)
                		c = stoUac.updateRecs("ST="+action, userIds,rp);
                    body.print(request.getValue("Action") +" applied to "+c+" "+targets[2]);
                }
                body.close();
    			return;
            }
            else if(method.equals("GET") && targets[2].equals("users")){
                if(targets.length > 3){
                    // For a single user, columns 3, 4 and 5 of the record are returned as one row.
                    String[] user = stoUac.getRec(targets[3], rp);
                    String ret = user[3]+","+user[4]+","+user[5]+";";
                    body.write(ret.getBytes());
                }else{
                    // For the list, the page window comes from the request, and each row carries
                    // columns 1, 3 and 4.
                    PageStruct page = PageStruct.getPage(request, stoUac, rp);
                    List<String[]> users = stoUac.getRecs(page.from, page.iprows, rp);
                    StringBuilder sb = new StringBuilder(users.size());
                    for(String[] user : users)
                        sb.append(user[1]+","+user[3]+","+user[4]+";");
                    body.write(sb.toString().getBytes());
                }
                body.close();
    			return;
            }
            else if(method.equals("GET") && targets[2].equals("context")){               
                // A non-admin gets 403 through the BadUserRequestException handler instead of the
                // XML context.
                if(!rp.isAdmin) throw new BadUserRequestException("not enough privileges", Status.FORBIDDEN.getCode());
                response.setValue("Content-Type", "application/xml");
                ctx.saveToStream(body);
                body.close();
    			return;
            }
            else if(method.equals("GET") && targets[2].equals("info")){
                StringBuilder info = new StringBuilder();
        		info.append("Parameter,Value;");
        		info.append("Java Vendor,")
        		.append(System.getProperty("java.vendor"))
        		.append(";")
        		.append("Java Version,")
        		.append(System.getProperty("java.version"))
        		.append(";")
        		.append("Java Home,")
        		.append(System.getProperty("java.home"))
        		.append(";")
        		.append("Java Classpath,")
        		.append(System.getProperty("java.class.path"))
        		.append(";")
        		.append("File Encoding,")
        		.append(System.getProperty("file.encoding"))
        		.append(";")
        		.append("#Running Threads,")
        		.append(Thread.getAllStackTraces().size())
        		.append(";");
        		
        		/* Memory Occupation */
        		int mb = 1024*1024;  
        		Runtime runtime = Runtime.getRuntime(); 
        		// Integer division by 1 MiB truncates, so 1.9 MiB of used heap shows as 1MB.
        		long used = (runtime.totalMemory() - runtime.freeMemory()) / mb;
        		long free = runtime.freeMemory() / mb;
        		long max = runtime.maxMemory() / mb;
        		info.append("Used Memory,").append(used)
        			.append("MB;")
        			.append("Free Memory,").append(free)
        			.append("MB;")
        			.append("Max Memory,").append(max)
        			.append("MB;");        		
        		info.append("-,-;");
        		/* Connection */
        		info.append("Https,").append(ctx.getSslProtocol()).append(";")
        			.append("Listening IF,").append("0.0.0.0").append(";")
        			.append("Listening Port,").append(ctx.getPort()).append(";");
        		
        		// Expires 0 and No-Cache keep clients from reusing a stale snapshot.
        		response.setValue("Content-Type", "text/plain");
        		response.setValue("Expires", "0");
        		response.setValue("CACHE-CONTROL", "No-Cache");
                body.print(info.toString());
                body.close();
    			return;
            }else if(method.equals("POST") && targets[2].equals("users")){
            	// The user id comes from the multipart uid part and falls back to the fourth path
            	// segment; it stays null when neither is given.
            	String uid = request.getPart("uid") == null ? null : request.getPart("uid").getContent();
            	if(uid == null && targets.length > 3) uid = targets[3];
            	// The pubcert part carries the Base64 certificate. Its notAfter date is stored as
            	// Date.toString() text beside the raw Base64.
            	String certB64 = request.getPart("pubcert").getContent();
            	X509Certificate cert = MSKeyStoreUtil.getCertificate(certB64);            	
            	Date expire = cert.getNotAfter();
            	long id = StorageManager.getStorage("users_")
            				.saveRec(new String[]{uid, expire.toString(), certB64}, rp);
            	// A nonzero id from saveRec gives 201 and zero gives 304. This branch does not
            	// return, so the final close below ends the response.
            	response.setCode(id != 0 ? Status.CREATED.getCode() : Status.NOT_MODIFIED.getCode());   
            }
        }catch(BadUserRequestException e){
            // Request faults keep their own status and are logged at INFO. Anything else is logged
            // as SEVERE and becomes 500.
            logger.log(Level.INFO, "Request arrived with errors: "+e.getMessage());
            response.setCode(e.httpStatus);
        }catch(Exception e){
            logger.log(Level.SEVERE, "request closed with error:"+e.getMessage());
            response.setCode(Status.INTERNAL_SERVER_ERROR.getCode());
        }
        // Reached by the POST branch, by unmatched method and target pairs, which get no status
        // here, and after either catch.
        body.close();
    }

    @Override
    public String getTaskName() {
        return "admin";
    }
}
