/*
 * Command-line tool that sends files through an HttpClientHelper and reports the outcome. main
 * loads a ClientContext, then builds a MsgsToSend either from the -f/-r options or from a messages
 * XML file, sets proxy system properties, and hands the batch to a Sender. The batch send creates
 * one helper, logs in, uploads each message, saves the report after every message and logs out at
 * the end. main then prints a summary and can email the report, using an XSLT file to turn it into
 * HTML.
 */
package org.mirebex.http.client.helper;

import com.brasalor.utils.email.EMailer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.mirebex.http.client.helper.callback.DefaultTracker;
import org.mirebex.http.client.helper.callback.ITracker;
import org.mirebex.http.context.AContext;
import org.mirebex.http.context.helper.ClientContext;
import org.mirebex.http.context.helper.CommandLineHelper;
import org.mirebex.http.exception.OwnerException;
import org.mirebex.util.file.FileNaming;
import org.mirebex.util.file.NullOutputStream;
import org.mirebex.util.xml.XMLTransformer;
import org.mirebex.utils.compress.MSCompressLevel;

public class Sender   {

	/**
	 * Supplies the host and port and the settings each new HttpClientHelper is built from.
	 */
	ClientContext ctx;

	public Sender(ClientContext ctx) {
		super();
		this.ctx = ctx;
	}

	/**
	 * Returns true only when the message ends with status F after its upload. A message that
	 * already had status F is skipped and returns false, so it is not counted as sent again.
	 */
	private boolean send(HttpClientHelper helper, MsgsToSend.Msg msg, ITracker tracker) throws Exception {
		if (msg.getStatus()==MsgStatus.F ) {
			tracker.println( "[" + msg.remoteFile.id + "]File "+msg.getLocalFilepath() +" was sent last time. Change the status to 'S' to resend it." );
			return false;
		}
		tracker.println(  "\n[-->] START Sending: "+ msg);
		long time = System.currentTimeMillis();
		long byteSent = helper.upload( ctx.getHostAndPort(), msg, tracker);
		// Subtracting the end time leaves a negative elapsed value, which the format arguments
		// negate. For example, start 1000 and end 3500 give -2500, printed as 2,500 msecs (2.5
		// secs).
		time -= System.currentTimeMillis();
		String m = String.format("[%s] %s: compressed, encrypted and sent %,d bytes (%.2f MB) in %,d msecs (%.1f secs)"
				,msg.remoteFile.id , msg.getStatus(),byteSent, byteSent/(1024f*1024), -time, -time / 1000f) ;
		tracker.println( m );
		// The email step runs only when the message has an rPwd.
		if (msg.rPwd!=null)
			tracker.println(  "\n[-->] Emailing..." + helper.email(msg.remoteFile.id, tracker) );
		if (msg.getStatus()==MsgStatus.F)
			return true; 
		tracker.println( "[" + msg.remoteFile.id + "] Operation details: "+msg.getStatusDetails() );
		return false;
	}

	public int send(MsgsToSend msgs) {
		return this.send(msgs, new DefaultTracker(System.out, false));
	}
	/**
	 * Returns how many messages reached status F in this run. An inconsistent batch ends the JVM
	 * with code 2 instead of returning. A failure creating the helper or logging in returns 0
	 * before any upload starts.
	 */
	public int send(MsgsToSend msgs, ITracker tracker) {
		if (!msgs.checkConsistency()) { 
			tracker.println("Please provide all the info needed in the msg to send and retry. Exiting...");
			System.exit (2);
		}
		HttpClientHelper helper;
		try {
			helper = new HttpClientHelper(ctx);
		} catch (Exception e1) {
			tracker.println("Error when HttpClientHelper was created, maybe wong keystore or password:" + e1.getMessage());
			return 0;
		}
		try {
			helper.login(tracker);
		} catch (Exception e1) {
			tracker.println("Error during login(): " +e1.getMessage());
			return 0;
		}
		int count = 0;
		for (MsgsToSend.Msg msg : msgs.getMsgList()) {
			try {
				if(this.send(helper, msg, tracker))
					count++;
			} catch (Exception e) {
				tracker.println( "[" + msg.getRemoteFile().id + "] Ends with exception: "+ e.getMessage() +", "+ e.getCause());
				// The exception aborts the tracker but the loop goes on to the next message.
				tracker.abort();
			}			
			try {
				// The report is saved after every message, including failed ones, so its stored
				// statuses follow the progress of the batch.
				msgs.update();
			} catch (Exception e) {
				tracker.println( "[" + msg.getRemoteFile().id + "] Cannot update the report "+msgs.filename+": "+ e.getMessage() +", "+ e.getCause());
				tracker.abort();
			}
		}
		helper.logout(tracker);
		return count;
	}

	/**
	 * Builds a fresh helper and uploads one message without calling login or logout. Any upload
	 * exception is reported and turned into false.
	 */
	public boolean send(MsgsToSend.Msg msg, ITracker tracker) {
		HttpClientHelper helper;
		try {
			helper = new HttpClientHelper(ctx);
		} catch (Exception e1) {
			tracker.println("Error when HttpClientHelper was created, maybe wong keystore or password:" + e1.getMessage());
			return false;
		}
		try {
			return this.send(helper, msg, tracker);
		} catch (Exception e ) {
			tracker.println("[" + msg.remoteFile.id +"] Send ERROR: "+ e.getMessage() +", "+ e.getCause());
			tracker.abort();
			return false;
		}
	}

	public static void main(String[] args) {
		System.out.println("Client v.0.6a\n" );
		// Usage is printed and the program exits with 0 when there are no arguments or -? is
		// given.
		if (args.length == 0
				|| CommandLineHelper.existParam(args,"-?")) {
			System.out.println("usage: Sender [-c <xml context filepath>] {[-m <xml msgs filepath>][-f <filepath> -r <recipients list>]} [-verbose] [-p <password>] [-aes]\n" );
			System.out.println("-c: the xml file containing user credentials, contacts, preferences." );
			System.out.println("-aes: use AES as encryption mode. Default is OTP." );
			System.out.println("-zip {0|1}: 0 is NO compression, 1: auto. Default is 1." );
			System.out.println("\tthe default <xml context filepath> is profile.xml");
			System.out.println("\texample: Sender -c myprofile.xml -m filestosend.xml" );
			System.out.println("-m: the xml file containing instructions able to send files." );
			System.out.println("\tthe default <xml msgs filepath> is msgs.xml");
			System.out.println("\texample: Sender -m filestosend.xml" );
			System.out.println("-f: used to send the file in <filepath> to users in <recipients list>. This option overrides the -m.");
			System.out.println("-r: used in conjuction with -f. It specifies a ';'-separated list of receiver users and/or groups (by prefixing with <g>). The receiver users must exist in your contacts <xml context> file.");
			System.out.println("-bsz: optional, used in conjuction with -f. It specifies the checkpoint step in Kb. E.g. '-bsz 256' means 256Kb.");
			System.out.println("-email <file.properties>: sends the report via email. The email parameters are specified in the properties file.");
			System.out.println("\texample: Sender -f file.dat -r usera;userb -email email.properties");
			System.out.println("\texample: Sender -f file.dat -r usera;<g>group1; -email email.properties");
			System.out.println("");
			System.exit(0);
		}
		try {
			CommandLineHelper.checkJRE();
			boolean verbose =  CommandLineHelper.existParam(args,"-verbose");
			if(verbose)
				CommandLineHelper.printOptions(args, System.out);
			String xmlFilepath = CommandLineHelper.getParam(args,"-c","profile.xml");
			System.out.println("\nLoading context:\t"+xmlFilepath);
			ClientContext ctx = null;
			try {
				ctx = (ClientContext) AContext.loadFromFile(xmlFilepath, ClientContext.class);
			} catch (Exception e1) {
				System.out.println("Please provide a valid xml context file, "+xmlFilepath+" was not valid.");
				System.exit (1);
			}
			String pwd = CommandLineHelper.getPassword(args,"-p","Please Enter Profile Password: ");
			// An OwnerException thrown here ends the program with code 12 in the handler at the
			// bottom.
			ctx.checkAndSetPwd(pwd);
			String toAlias = CommandLineHelper.getParam(args,"-r");
			String rPwd = CommandLineHelper.getParam(args,"-rpwd");
			String filename = CommandLineHelper.getParam(args,"-f");
			String  remoteFilename = CommandLineHelper.getParam(args,"-rf");
			Boolean aes = CommandLineHelper.existParam(args,"-aes");
			String bsz = CommandLineHelper.getParam(args,"-bsz");
			MsgsToSend msgs = null;
			// Direct mode needs both -f and -r; otherwise the messages come from the -m file,
			// which defaults to msgs.xml.
			if (toAlias != null && filename != null) {
				// Wrapping the list in ';' delimits every alias on both sides, so the first and
				// last entries match the same patterns as the middle ones. Lowercasing makes the
				// matching case-insensitive on the command-line side.
				toAlias = ";" + toAlias.toLowerCase() + ";";
				// expand group references into their member aliases
				for( ClientContext.Group g : ctx.getGroups())
					toAlias=toAlias.replace(";<g>"+g.getId()+";",";"+ g.getAliases());
				// whatever remains after removing known contacts is unknown or duplicated
				String tmp = toAlias;
				// Each contact removes only one occurrence. For ";a;a;" with contact a, the
				// leftover is ";a;", which becomes "a" once the separators are removed, so the
				// duplicate is rejected.
				for( ClientContext.Contact c : ctx.getContacts())
					tmp = tmp.replaceFirst(";"+c.getAlias()+";",";");
				tmp = tmp.replaceAll(";","");
				// Leftover aliases end the program with code 3 unless -rpwd is given, in which
				// case the check is skipped.
				if (tmp.trim().length() > 0 && rPwd==null) {
					System.out.println("Please provide a valid alias (not duplicated) or group name: "+tmp );
					System.exit(3);
				}
				int chkp = ctx.getDefaultChkPointKb();
				if (bsz!=null){
					// A non-numeric -bsz reaches the generic handler and exits with code 15.
					try{chkp = Integer.parseInt(bsz);}catch (Exception ex) {  throw  new Exception("Checkpoint step wrong, pls use an int value like 256 or 1024. It is in Kb."); };
				}
				if(verbose)
					System.out.println("Sending: "+filename+" to "+toAlias);
				if (remoteFilename == null)
					remoteFilename = FileNaming.getFileName(filename.trim());
				else
					remoteFilename = remoteFilename.trim();

				msgs = new MsgsToSend(toAlias,filename,remoteFilename, rPwd, chkp);
				// The batch holds a single message here: encMode is 0 with -aes and 1 otherwise.
				// Only "-zip 0" turns compression off; any other value selects AUTO.
				msgs.msgList.get(0).encMode = aes?0:1;
				msgs.msgList.get(0).compressLevel = CommandLineHelper.getParam(args,"-zip","1").equals("0")? MSCompressLevel.NONE : MSCompressLevel.AUTO;
				// The timestamp gives each direct-mode run its own report file.
				msgs.filename = "sender_report_"+System.currentTimeMillis()+".xml";
			} else {
				String msgXmlFilepath = CommandLineHelper.getParam(args,"-m","msgs.xml");
				System.out.println("Loading messages:\t"+msgXmlFilepath+"\n");
				try {
					msgs = MsgsToSend.loadFromFile(msgXmlFilepath);
				} catch (Exception ex) {
					System.out.println("Please provide a valid message xml file. "+msgXmlFilepath+" was not valid.");
					System.exit (2);
				}
			}
			if (ctx.getProxy()!=null) {
				// The proxy settings go under the https or http property prefix, chosen by the
				// context's SSL flag, and credentials are set only when a proxy uid exists.
				String prfx = ctx.isSslProtocol()?"https":"http";
				System.getProperties().put(prfx+".proxyHost", ctx.getProxy().getHost());
				System.getProperties().put(prfx+".proxyPort", ctx.getProxy().getPort());
				if (ctx.getProxy().getUid()!=null) {
					System.getProperties().put(prfx+".proxyUser", ctx.getProxy().getUid());
					System.getProperties().put(prfx+".proxyPassword", ctx.getProxy().getPwd());
				}
				System.out.println("Proxy:\t"+ctx.getProxy());
			}
			Sender sndr = new Sender(ctx);
			int sent = sndr.send(msgs, new DefaultTracker(System.out, verbose));	
			// Messages with status X are added to the success count shown in the summary.
			sent+=msgs.getMsgCount(MsgStatus.X);
			System.out.println("\n[SUMMARY]\nSent and encrypted with success "+ sent +" messages on "+ msgs.getMsgList().size() );
			if ( msgs.getMsgList().size() - sent  > 0 )
				System.out.println("Uncompleted are "+ ( msgs.getMsgList().size() - sent  )+" messages on "+ msgs.getMsgList().size() );
			System.out.println("Report is saved here: "+ msgs.filename );
			String emailPropfile = CommandLineHelper.getParam(args,"-email");
			if (emailPropfile!=null) {
				FileInputStream propsfile = new FileInputStream(new File(emailPropfile));
				Properties props = new Properties();
				props.load(propsfile);
				String message = "No content sorry. Please check your xslt file.";
				// If the batch is consistent, its XML is written to memory and turned into HTML
				// when mail.xslt.sender names an existing file. Otherwise the default placeholder
				// text is kept.
				if(msgs.checkConsistency()) {
					 ByteArrayOutputStream xmlstr = new ByteArrayOutputStream();
					 msgs.saveToFile(xmlstr);
			         File xsltFile = null;
			         if ( props.getProperty("mail.xslt.sender")!=null && ( xsltFile = new File(props.getProperty("mail.xslt.sender") )).exists() )
					    message =  XMLTransformer.byXSLT(xmlstr.toString(), xsltFile);
				}else {
					message  = "Sorry, no report is sent cause the server was not reacheable: "+ctx.getHostAndPort();
				}
				// The mailer logs to standard output only in verbose mode and to a null stream
				// otherwise.
				System.out.println("Report sent by email: "+ (new EMailer(props, verbose?System.out:NullOutputStream.createNullStream())).sendHTML(props, message) );	
			}
		} catch (NullPointerException nex ){
			System.err.println("Unexpected Exception: "+ nex.getMessage());
			System.exit(10);
		} catch (IOException ioex ){
			System.err.println("Operation Exception: "+ ioex.getMessage());
			System.exit(11);
		}catch (OwnerException onex ){
			System.err.println("Profile owner seems to be not correct: "+ onex.getMessage());
			System.exit(12);
		} catch (Exception gex ){
			System.err.println("Generic Error: "+ gex.getMessage());
			System.exit(15);
		}
		// Reached after a normal run, whether or not every message was sent.
		System.exit(0);
	}
}
