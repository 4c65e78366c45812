/*
 * Provides the shared base for request handlers that run as Runnables: static configuration taken
 * from a ServerContext, plus per-request response setup. setContext must be called before any task
 * runs, because it stores the context that the static getters read and derives the audit and
 * monitor flags that subclasses check. Each instance captures its request, its response, its
 * creation time and four storages named by prefix. Subclasses call run() first to open the body
 * stream and set the common headers before they write anything.
 */
package org.mirebex.http.server.task;

import java.io.IOException;
import java.io.PrintStream;

import org.mirebex.http.context.AuditLevel;
import org.mirebex.http.context.MonitorLevel;
import org.mirebex.http.context.helper.ServerContext;
import org.mirebex.storage.Storage;
import org.mirebex.storage.StorageManager;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

/**
 * Task - Runnable Task To Serve
 * 
 */
public abstract class Task implements Runnable
{
	protected static ServerContext ctx = null;
	
	public static void setContext(ServerContext context)
	{
		ctx = context;
		// Each flag is true for ALL or for its one matching level; for example, ONLY_TRANSFER sets
		// hasTransferAudit and leaves hasConfigAudit false. The flags keep these values until the
		// next call.
		hasTransferAudit = (ctx.getAuditLevel() == AuditLevel.ALL ||
							ctx.getAuditLevel() == AuditLevel.ONLY_TRANSFER); 
		hasConfigAudit = (ctx.getAuditLevel() == AuditLevel.ALL ||
						  ctx.getAuditLevel() == AuditLevel.ONLY_CONFIG);
		hasMonitorSend = (ctx.getMonitorLevel() == MonitorLevel.ALL ||
						  ctx.getMonitorLevel() == MonitorLevel.ONLY_SEND); 
		hasMonitorRecv = (ctx.getMonitorLevel() == MonitorLevel.ALL ||
				  		ctx.getMonitorLevel() == MonitorLevel.ONLY_RECEIVE);
	}
	
	public static String getLogPath()
	{
		return ctx.getLogPath();		
	}
	
	public static String getHelpPath()
	{
		return ctx.getHelpPath();		
	}

	public static boolean hasTransferAudit = false;
	public static boolean hasConfigAudit   = false;
	public static boolean hasMonitorSend   = false;
	public static boolean hasMonitorRecv   = false;
	
	public static int DEF_DIGITS = 11;
	
	/**
	 * Both values are taken on the thread that constructs the task, which may not be the thread
	 * that later runs it; time becomes the Date and Last-Modified headers.
	 */
	protected final long idt = Thread.currentThread().getId(); 
	protected final long time = System.currentTimeMillis();
	
	protected final Response response;
	protected final Request request;
	
	protected Storage stoTrk;
	protected Storage stoRecip;
	protected Storage stoMon;
	protected Storage stoUac;
	
	protected PrintStream body;
	
	public Task(Request request, Response response)
	{
		this.response = response;
		this.request = request;
		// Storages are looked up by name prefix once per task and are then shared with subclasses.
		this.stoTrk = StorageManager.getStorage("trk_");
		this.stoRecip = StorageManager.getStorage("recip_");
		this.stoMon = StorageManager.getStorage("mon_");
		this.stoUac = StorageManager.getStorage("users_");
		this.body = null;
	}
	
	public void run()
	{
        try 
        {
        	// If opening the stream fails, the error is only printed and body stays null; the
        	// headers below are still set.
        	body = response.getPrintStream();
        }
        catch (final IOException e) 
        {
			e.printStackTrace();
		}
        response.setValue("Content-Type", "text/plain");
        response.setValue("Server", "AdHoc HttpResume/1.0");
        response.setDate("Date", time);
        response.setDate("Last-Modified", time);
	}

	public abstract String getTaskName();
	
	public static String getPropsAsStr()
	{
		// Renders the four flags one per line, without a trailing newline.
		return 
			new StringBuilder()
				.append("hasTransferAudit: ").append(hasTransferAudit).append("\n")
				.append("hasConfigAudit: ").append(hasConfigAudit).append("\n")
				.append("hasMonitorSend: ").append(hasMonitorSend).append("\n")
				.append("hasMonitorRecv: ").append(hasMonitorRecv)
			.toString();
	}
}
