/*
 * Runs a command-line download client: main reads the arguments, builds or loads a ClientContext,
 * sets proxy system properties, then lists remote files or downloads messages through
 * HttpClientHelper and prints a summary, optionally emailing an XSLT-rendered report. A download
 * writes to a ".part" file under the context's default in-path and renames it to its final name
 * once complete. The status and attribute queries read the same naming scheme back from disk. The
 * one shared state is the ClientContext held by each Receiver; list and the batch download log in,
 * work and log out through a helper they create themselves.
 */
package org.mirebex.http.client.helper;

import com.brasalor.utils.email.EMailer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.mirebex.http.client.helper.callback.DefaultTracker;
import org.mirebex.http.client.helper.callback.ITracker;
import org.mirebex.http.context.AContext;
import org.mirebex.http.context.helper.ClientContext;
import org.mirebex.http.context.helper.CommandLineHelper;
import org.mirebex.http.context.helper.ContextHelper;
import org.mirebex.http.exception.OwnerException;
import org.mirebex.util.file.FileNaming;
import org.mirebex.util.file.NullOutputStream;
import org.mirebex.util.file.exception.FileExistException;
import org.mirebex.util.xml.XMLTransformer;

public class Receiver {

    /**
     * Supplies the in-path, host and port and the default checkpoint size; file names are appended
     * directly to the in-path string, with no separator added.
     */
    ClientContext ctx;

    public Receiver(ClientContext ctx) {
        this.ctx=ctx;
    }

    /**
     * Looks for the ".part" file first and falls back to the finished file, returning label/value
     * pairs: three for a partial file, four for a finished one, an empty list if neither exists.
     */
    public List<String[]> getLocalAttributes(final String remoteFilename) {
        List<String[]> attribs=new ArrayList<>();
        File fpath=new File(this.ctx.getDefaultInPath()+remoteFilename+".part");
        if(!fpath.exists()) {
            fpath=new File(this.ctx.getDefaultInPath()+remoteFilename);
        }
        if(fpath.exists()) {
            attribs.add(new String[]{"local size",fpath.length()+" bytes"});
            attribs.add(new String[]{"last download",new Date(fpath.lastModified()).toString()});
            if(fpath.getName().endsWith(".part")) {
                attribs.add(new String[]{"download","NOT completed"});
            } else {
                attribs.add(new String[]{"download","COMPLETED"});
                attribs.add(new String[]{"decryption","COMPLETED"});
            }
        }
        return attribs;
    }

    public MsgStatus getDownloadStatus(final String remoteFilename, final long remoteSz, final String chksum) {
        File fpath=new File(this.ctx.getDefaultInPath()+remoteFilename+".part");
        if(fpath.exists()) {
            return MsgStatus.S;// in progress
        }
        fpath=new File(this.ctx.getDefaultInPath()+remoteFilename+".enc");
        if(fpath.exists()) {
            return MsgStatus.U;// downloaded but not decrypted
        }
        fpath=new File(this.ctx.getDefaultInPath()+remoteFilename);
        if(fpath.exists()) {
            if(fpath.length()==remoteSz) {
                return MsgStatus.F;// completed
            } else {
                return MsgStatus.E;// exist but of different size with the remote file
            }
        }
        return MsgStatus.I;//inexist
    }

    /**
     * Downloads one message without logging in first; returns false if the helper cannot be built
     * or if an exception escapes the private download, in which case the tracker is also aborted.
     */
    public boolean download(MsgsToRecv.Msg msg, ITracker tracker) {
        HttpClientHelper helper;
        try {
            helper=new HttpClientHelper(ctx);
        } catch (Exception e1) {
            tracker.println("Error when HttpClientHelper was created, maybe wong keystore or password:"+e1.getMessage());
            return false;
        }

        try {
            return download(helper,msg,tracker);
        }catch (Exception e) {
            tracker.println("["+msg.remoteFileId+"] Receive ERROR: "+e.getMessage()+", "+e.getCause());
            tracker.abort();
            return false;
        }
    }
    
    /**
     * Logs in, resolves the message list (from the caller or from the server), downloads each
     * message in turn and returns the list, possibly a different object from the one passed in.
     * When msgs is not null its list must have at least one entry, because the first entry
     * supplies the login id and password.
     */
    public MsgsToRecv download(MsgsToRecv msgs, DwnlOption option,boolean onlyNew,ITracker tracker) {
        HttpClientHelper helper;
        try {
            helper=new HttpClientHelper(ctx);
        } catch (Exception e1) {
            tracker.println(
                    "Error when HttpClientHelper was created, maybe wong keystore or password:"
                            +e1.getMessage());
            return msgs;
        }

        try {
            String resp=helper.login(tracker,
                    (msgs!=null?msgs.getMsgList().get(0).remoteFileId:null),
                    (msgs!=null?msgs.getMsgList().get(0).rPwd:null));
            // A first id of "0" is replaced by the login response, so later calls use the id the
            // server returned.
            if(msgs!=null && msgs.getMsgList().get(0).remoteFileId!=null
                    && msgs.getMsgList().get(0).remoteFileId.equals("0")) {
                msgs.getMsgList().get(0).remoteFileId=resp;
            }
        } catch (Exception e1) {
            tracker.println("Error during login(): "+e1.getMessage());
            return msgs;
        }
        
        tracker.printmore("filename option:\t"+option);
        try {
            tracker.println("starting to download...");

            // A null or inconsistent list is replaced by the server's list, built from whatever
            // partial data msgs holds, and a timestamped report such as
            // receiver_report_1700000000000.xml is written to the in-path.
            if(msgs==null || !msgs.checkConsistency()) {// from a list of server files
                tracker.println(
                        "Retrieving info about the files you are interested in.");
                msgs=helper.getMessageListByPartialMsg(msgs,option,onlyNew);
                msgs.saveToFile(
                        ctx.getDefaultInPath()+"receiver_report_"
                                +System.currentTimeMillis()+".xml");
            }

            // Ends the whole process with exit code 2 instead of returning to the caller.
            if(!msgs.checkConsistency()) {
                tracker.println(
                        "No "+(onlyNew?"(new) ":"")
                                +"file on the server or no file matching your request.");
                System.exit(2);
            }
            tracker.println(msgs.getMsgList().size()+(onlyNew?"(new)":"")+" files to download."); 

            for(MsgsToRecv.Msg msg:msgs.getMsgList()) {
                // Messages without their own option inherit the batch option; update() runs after
                // every message, whatever the result of that download.
                if(msg.option==null) {
                    msg.option=option;
                }
                download(helper,msg,tracker);
                msgs.update();
            }

            helper.logout(tracker);
        } catch (ConnectException e) {
            System.err.println(
                    "Connection Problem["
                            +ctx.getHostAndPort()+"]: "+e.getMessage());
        } catch(Exception e) {
            System.err.println("Generic Problem["+e.getClass()+"]: "+e.getMessage());
            e.printStackTrace();
            helper.logout(tracker);
        }
        return msgs;
    }

    /**
     * Downloads into "<in-path><remote id>.part", then renames it to "<in-path><remote filename>".
     * It returns true for both completed and aborted transfers; it returns false for a skipped
     * name or any other error, with the status set to X only for the skip.
     */
    private boolean download(HttpClientHelper helper,MsgsToRecv.Msg msg,ITracker tracker) {
        final String localFNtemp=
                this.ctx.getDefaultInPath()+msg.getRemoteFileId()+".part";
        String localFN=this.ctx.getDefaultInPath()+msg.getRemoteFilename();
        try {
            // Both paths are checked before anything is written, so a remote filename such as
            // "../x" is rejected with an IOException and reported as a download error.
            if(!isInsideInPath(localFN) || !isInsideInPath(localFNtemp)) {
                throw new IOException("local file path outside of the download folder: "+localFN);
            }
            msg.setLocalFilepath(localFNtemp);

            // A checkpoint of zero or less means none was set, and the context default is used
            // instead.
            if(msg.getCheckPointInKb()<=0) {
                msg.setCheckPointInKb(ctx.getDefaultChkPointKb());
            }
            tracker.println("\n[<--] START downloading: "+msg);

            // Without overwrite, FileNaming may pick another name or, with skip, throw
            // FileExistException, which is handled below as status X.
            if(!msg.option.isOverwrite())
                localFN=FileNaming.getNewFileName(localFN,msg.option.isSkip());

            tracker.println("["+msg.remoteFileId+"] local file to create: "+localFN);

            long time=System.currentTimeMillis();
            // An encMode of -1 means it is not yet known and is asked from the server before the
            // transfer.
            if(msg.encMode==-1)
                msg.encMode=helper.getEncMode(msg);
            long count=helper.download(
                    this.ctx.getHostAndPort(),
                    msg,tracker);
            // time becomes negative here and is negated when printed: a start of 1000 ms and an
            // end of 3500 ms give -2500, shown as 2,500 msecs (2.5 secs).
            time-=System.currentTimeMillis();
            // A count of -2 is treated as complete regardless of size; any other count below
            // remoteFileSz means aborted, so 400 of 1000 bytes gives status E while the data stays
            // in the ".part" file.
            if(count!=-2 && count<msg.remoteFileSz) {
                // aborted
                tracker.println(
                        "["+msg.remoteFileId+"] download aborted: "+localFNtemp);
                msg.setLocalFilepath(localFN);
                msg.setStatus(MsgStatus.E);
            } else {
                // completed
                File finalFile=new File(localFN);
                // Removing an existing target first lets renameTo succeed, since the rename may
                // fail if the destination exists; a failed rename is only reported, and the status
                // is still F.
                if(finalFile.exists()) {
                    // delete if the option is to overwrite
                    finalFile.delete();
                }
                if(new File(localFNtemp).renameTo(
                        new File(localFN))) {
                    tracker.println(
                            "["+msg.remoteFileId+"] completed: "+localFN);
                } else {
                    tracker.println(
                            "["+msg.remoteFileId+"] completed: "+localFNtemp
                                    +" was not renamed in "+localFN);
                }
                msg.setLocalFilepath(localFN);
                msg.setStatus(MsgStatus.F);
                // Finds a sibling whose lowercased name starts with the temp file's name plus a
                // dot, takes the extension of the first match as a job id, and deletes
                // "<temp>.<jobid>" if it exists.
                final String diskFN=FileNaming.getFileName(localFNtemp)+".";
                File dir=FileNaming.getFileDir(localFNtemp);
                String[] jifns=dir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir,String name) {
                        return name.toLowerCase().startsWith(
                                diskFN);
                    }
                });
                String jobid=null;
                if(jifns!=null && jifns.length>0)
                    jobid=FileNaming.getFileExt(jifns[0]);

                File jif=new File(
                        localFNtemp+"."+jobid);
                if(jif.exists())
                    jif.delete();
                jif=null;
            }

            // Printed for both completed and aborted transfers, with the status that was just set,
            // so an abort reads as E with the partial byte count.
            final String m=String.format(
                    "[%s] %s: received, decrypted and decompressed %,d bytes (%.2f MB) in %,d msecs (%.1f secs)",
                    msg.remoteFileId,msg.getStatus(),count,count/(1024f*1024f),-time,-time/1000f);
            tracker.println(m);
            return true;
        } catch (FileExistException fex) {
            msg.setLocalFilepath(localFN);
            msg.setStatus(MsgStatus.X);
            tracker.println(
                    "["+msg.remoteFileId+"] local filename "
                            +fex.getMessage()+" exists, SKIPPED.");
            return false;
        } catch (Exception ex) {
            tracker.println(
                    "["+msg.remoteFileId+"] download error:"+ex.getMessage());
            return false;
        }
    }

    /**
     * The base directory is the parent of the in-path with "x" appended, so "/data/in/" and
     * "/data/in/pre_" both give "/data/in". Canonical forms resolve ".." segments, the base itself
     * does not count, and Path.startsWith compares whole name elements, so "/data/input/f" is not
     * inside "/data/in".
     */
    private boolean isInsideInPath(String filePath) throws IOException {
        File base=new File(this.ctx.getDefaultInPath()+"x").getAbsoluteFile().getParentFile().getCanonicalFile();
        File target=new File(filePath).getCanonicalFile();
        return !target.equals(base) && target.toPath().startsWith(base.toPath());
    }

    /**
     * Logs in, prints the remote file list and logs out; listing errors go to standard error and
     * logout is still attempted afterwards.
     */
    public void list(boolean onlyNew,ITracker tracker) {
        HttpClientHelper helper;
        try {
            helper=new HttpClientHelper(ctx);
        } catch (Exception e1) {
            tracker.println(
                    "Error when HttpClientHelper was created, maybe wong keystore or password:"
                            +e1.getMessage());
            return;
        }

        try {
            helper.login(tracker);
        } catch (Exception e1) {
            tracker.println("Error during login(): "+e1.getMessage());
            return;
        }
        tracker.printmore(
                "Retrieving remote file list for you...");
        if(onlyNew) {
            tracker.println(
                    "Retrieving only new files.");
        }

        try {

            helper.printFileList(
                    this.ctx.getHostAndPort(),
                    onlyNew,tracker);

        } catch (ConnectException e) {
            System.err.println(
                    "Connection Problem["+this.ctx.getHostAndPort()+"]:"
                            +e.getMessage());
        } catch (Exception e) {
            System.err.println("Generic Problem["+e.getClass()+"]:"+e.getMessage());
        }
        try {
            helper.logout(tracker);
        } catch (Exception e1) {
            tracker.println("Error during logout(): "+e1.getMessage());
            return;
        }
    }

    /**
     * Exit codes: 1 for a bad profile, 2 when nothing matches, 8 for conflicting options, 10 to 15
     * for exceptions; 11 is also used when no message file is given without -a.
     */
    public static void main(String[] args) {

        System.out.println("Client v.0.6a\n");
        boolean verbose=CommandLineHelper.existParam(args,"-verbose");
        if(verbose) 
            CommandLineHelper.printOptions(args,System.out);
        
        boolean dwnl=CommandLineHelper.getParamPosition(args,"-d")>=0;
        boolean list=CommandLineHelper.getParamPosition(args,"-l")>=0;
        // The usage text is printed and the program returns if neither -d nor -l is given, if
        // there are no arguments, or if -? is present.
        if((!dwnl && !list) || args.length==0 || CommandLineHelper.existParam(args,"-?")) {
            System.out.println("\nusage: Receiver -option [-action] [-new] [-c <xml context filepath>] [-verbose] [-p <password>] [-overwrite|-skip] [-email <file.properties>]\n\n"+
                    "where option can be:\n-l: lists the files on the server that the user can download\n"+
                    "-d: downloads the files specified by -action\n\n"+
                    "where action can be:\n-a: download all files of which you are the recipient\n-m <msgs filename>: downalod the file specified by the xml file\n-r <fileid>: download only one remote file having id=fileid\n-r overrides -m, -m overrides -a\n"+
                    "the default <msgs filename> is msgs.xml\n"+
                    "-c: the xml file containing user credentials, contacts, preferences.\n"+
                    "the default <xml context filepath> is profile.xml\n");
            System.out.println("-new: the option(-l or -d) is applied only to files never downloaded. Default is all.");
            System.out.println("-overwrite: the file is overwritten if same filename exists. Default is false.");
            System.out.println("-skip: the file is skipped if same filename exists. Default is false.");
            System.out.println("-email <file.properties>: sends the report via email. The email parameters are specified in the properties file.");
            return;
        }

        try {
            CommandLineHelper.checkJRE();

            ClientContext ctx=null;

            String anonym=CommandLineHelper.getParam(args,"-anonym");
            String rPwd=CommandLineHelper.getParam(args,"-rpwd");
            // Anonymous mode builds a context from the example profile with the in-path "." and
            // SSL or no encryption, and prefixes the alias with "(u)" unless it already has it.
            if(anonym!=null) {
            	if(!anonym.startsWith("(u)"))
            		anonym="(u)"+anonym;
                String host=CommandLineHelper.getParam(args,"-host");
                boolean secure=CommandLineHelper.existParam(args,"-secure");
                ClientContext cctx=ContextHelper.createClientContextExample();
                cctx.setHostAndPort(host);
                cctx.setDefaultInPath(".");
                cctx.setSenderAlias(anonym);
                cctx.setSslProtocol(secure?"SSL":"NONE");
                System.out.println("\nAnonymous download on server "+host+" [SSL/TLS: "+cctx.getSslProtocol()+"]");
                ctx=cctx;
            } else {
	            String xmlFilepath="profile.xml";
	            try {
	            	xmlFilepath=args[CommandLineHelper.getParamPosition(args,"-c")+1];
	            } catch (Exception e) {}
	            
	            System.out.println("\nLoading context:\t"+xmlFilepath);
	            
	            try {
	            	ctx=(ClientContext)AContext.loadFromFile(xmlFilepath,ClientContext.class);
	            } catch (Exception e) {
	            	System.out.println("Please provide a valid xml context file, "+xmlFilepath+" was not valid.");
	            	System.exit(1);
	            }
	            // The password comes from the argument after -p; if that read throws, the user is
	            // prompted on the console.
	            String pwd="";
	            try {
	            	pwd=args[CommandLineHelper.getParamPosition(args,"-p")+1];
	            } catch (Exception e) {
					char[] pwdChs=System.console().readPassword("Please Enter Profile Password:");					
					pwd=new String(pwdChs);
				}
	            ctx.checkAndSetPwd(pwd);
            }
            if(verbose) System.out.println("check proxy setting...");
            // Proxy Setting.
            if(ctx.getProxy()!=null) {
	            // Proxy properties use the https or http prefix to match the context's protocol;
	            // the user and password are set only when a proxy user is configured.
	            String prfx=(ctx.isSslProtocol()?"https":"http");
	            System.getProperties().put(prfx+".proxyHost",ctx.getProxy().getHost());
	            System.getProperties().put(prfx+".proxyPort",ctx.getProxy().getPort());
	            if(ctx.getProxy().getUid()!=null) {
	                System.getProperties().put(prfx+".proxyUser",ctx.getProxy().getUid());
	                System.getProperties().put(prfx+".proxyPassword",ctx.getProxy().getPwd());
	            }
	            System.out.println("Proxy:\t"+ctx.getProxy());
            }
            Receiver rcvr=new Receiver(ctx);
            
            boolean onlyNew=CommandLineHelper.getParamPosition(args,"-new")>=0;
            // Listing runs first when -l is given; -d may follow in the same run.
            if(list) {
                rcvr.list(
                        onlyNew,
                        new DefaultTracker(System.out,verbose));
            }

            // if no download option is requested, stop here
            if(!dwnl)
                return;

            // -overwrite adds 1 and -skip adds 2, and the sum indexes DwnlOption.values(), so the
            // enum order must be neither, overwrite, skip; both together give 3 and exit with code
            // 8.
            int opt=(CommandLineHelper.existParam(args,"-overwrite")?1:0);
            opt+=(CommandLineHelper.existParam(args,"-skip")?2:0);
            if(opt>2) {
                System.out.println("Please specify or 'overwrite' or 'skip' option, both are not allowed.");
                System.exit(8);
            }
            DwnlOption option=DwnlOption.values()[opt];            

            boolean all=CommandLineHelper.existParam(args,"-a");
            String emailPropfile=CommandLineHelper.getParam(args,"-email");

            String fileid=null;
            try {
                fileid=CommandLineHelper.getParam(args,"-r");
            } catch (Exception e) {}
            
            MsgsToRecv msgs=null;
            // With no -r, the list is loaded from -m or msgs.xml; a load failure exits with code
            // 11 unless -a is given, in which case msgs stays null and the server list is used.
            if(fileid==null) {
                String msgXmlFilepath=CommandLineHelper.getParam(args,"-m","msgs.xml");
        
                System.out.println("Loading messages:\t"+msgXmlFilepath+"\n");
                try {
                    msgs=MsgsToRecv.loadFromFile(msgXmlFilepath);
                } catch (Exception e) {
                    System.out.println("No valid message xml file was specified.");
                    if(!all) System.exit(11);
                    System.out.println("All files will be downloaded.");
                }                
            } else {
                // search by id
                msgs=new MsgsToRecv(fileid,rPwd);
                if(verbose) System.out.println("Searching for remote file with id:\t"+msgs.getMsgList().get(0).remoteFileId);                
            }
            
            msgs=rcvr.download(msgs,option,onlyNew,new DefaultTracker(System.out,verbose));
            
            if(verbose)
                System.out.println("Report: \n"+msgs.toString());

            // Counts only messages with status F as received; every other status is reported as
            // uncompleted.
            int rcvd=msgs.getMsgCount(MsgStatus.F);
            int total=msgs.msgList.size();
            System.out.println("\n[SUMMARY]\nReceived and decrypted with success "+rcvd+" messages on "+total);
            if(total-rcvd>0)
                System.out.println("Uncompleted are "+(total-rcvd)+" messages on "+total);
            System.out.println("Report is saved here: "+msgs.filename);

            // The report is emailed only if -email names a properties file. When the list is
            // consistent, its XML is rendered with the stylesheet named by mail.xslt.receiver,
            // provided that file exists; otherwise a placeholder text is sent.
            if(emailPropfile!=null) {
                FileInputStream propsfile=new FileInputStream(
                        (new File(emailPropfile)));
                Properties props=new Properties();
                props.load(propsfile);
                String message="No content sorry. Please check your xslt file.";
                if(msgs.checkConsistency()) {
                    ByteArrayOutputStream xmlstr=new ByteArrayOutputStream();
                    msgs.saveToFile(xmlstr);
                    File xsltFile=null;
                    if(props.getProperty("mail.xslt.receiver")!=null
                            && (xsltFile=new File(props.getProperty("mail.xslt.receiver"))).exists()) {
                        message=XMLTransformer.byXSLT(xmlstr.toString(),xsltFile);
                    }
                } else {
                    message="Sorry, no report is sent cause the server was not reacheable: "
                            +ctx.getHostAndPort();
                }
                System.out.println("Report sent by email: "
                        +
                        (new EMailer(
                                props,
                                verbose?System.out:NullOutputStream.createNullStream()))
                                .sendHTML(props,message));
            }

        } catch (NullPointerException nex) {
            System.err.println("Unexpected Exception: "+nex.getMessage());
            System.exit(10);
        } catch(IOException ioex) {
            System.err.println("Operation Exception: "+ioex.getMessage());
            System.exit(11);
        } catch(OwnerException onex) {
            System.err.println("Profile owner seems to be not correct: "+onex.getMessage());
            System.exit(12);
        } catch (Exception gex) {
            System.err.println("Generic Error: "+gex.getMessage());
            System.exit(15);
        }

    }

}
