/*
 * Sends mail by speaking SMTP directly over a plain or SSL socket, and pulls email addresses out
 * of free text with a regular expression. Either constructor validates the settings and fills in
 * defaults: mail.host is required, mail.port falls back to 25, mail.helo gets a default, and
 * mail.password is required once mail.username is set. send then greets the server, logs in when a
 * user name is set, and sends the envelope, headers and body. It ends the data with a lone dot and
 * finishes with QUIT. Every line sent is echoed to the log stream, and every reply is echoed there
 * prefixed by "> ".
 */
package com.brasalor.utils.email;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocketFactory;

import org.mirebex.util.file.NullOutputStream;
import org.mirebex.utils.codec.MSBase64codec;

public class EMailer {
	private static Pattern p = Pattern.compile("\\b[A-Z0-9._+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}\\b",Pattern.CASE_INSENSITIVE);
	/**
	 * Duplicates collapse into one entry and match order is not kept; input with no match gives an
	 * empty set.
	 */
	public static Set<String> extractEmails(final String input){
		Matcher matcher = p.matcher(input);
		Set<String> emails = new HashSet<String>();
		while(matcher.find()){
			emails.add(matcher.group());
		}
		return emails;
	}
	
	public static String extractEmailsAsString(final String input){
	     Matcher matcher = p.matcher(input);
	     
	     StringBuilder sb = new StringBuilder();  
	     while(matcher.find()){
	    	sb.append(matcher.group()).append(";");
	     }
	     return sb.toString();
	}
	
	
	/**
	 * Flushing after each line makes the server see the command before the following read waits
	 * for its reply.
	 */
	private void write(PrintWriter writer , String text) {
		out.println(text);
		writer.print(text + "\r\n");// SMTP lines end with CRLF on every platform
		writer.flush();
	}
	
	/**
	 * Scratch space reused by every read call of this instance; read copies the received chars
	 * into a new String.
	 */
	char[] buffer = new char[1024]; 
	/**
	 * Returns whatever a single read delivers, at most 1024 chars, so it holds one reply or part
	 * of one; end of stream becomes an IOException.
	 */
	private String read(BufferedReader in) throws IOException {
		int n = in.read(buffer, 0, buffer.length); 
		if (n < 0) throw new IOException("connection closed by the mail server");
		String reply = new String(buffer, 0, n);         
        out.print("> "+reply);
        return reply;
	}
	
	/**
	 * Only the addresses and subject come from the given properties; host, port, SSL and login
	 * still come from the instance's props.
	 */
	public boolean sendHTML(Properties props , String html) throws Exception {	
		return sendHTML(props.getProperty("mail.from") , props.getProperty("mail.to") , props.getProperty("mail.subject") , html);
	}
	
	/**
	 * The empty element ends the header block, so these MIME headers join the headers send writes
	 * after DATA and the HTML becomes the body.
	 */
	public boolean sendHTML(String from , String to , String subject , String html) throws Exception {	
		String message[] = {
				"MIME-Version: 1.0",
				"Content-Type: text/html; charset=utf-8",
				"Content-Transfer-Encoding: 8bit",
				"",
				html
		};
		return send(from, to, subject, message);
	}
	
	/**
	 * A CR or LF in a header value would start an extra header or SMTP line, so such values are
	 * rejected; null passes.
	 */
	private static void checkSingleLine(String name, String value) {
		if(value!=null && (value.indexOf('\r')>=0 || value.indexOf('\n')>=0)) {
			throw new IllegalArgumentException(name+" must not contain line breaks");
		}
	}
	
	public boolean send(String from , String to , String subject,String message[]) throws Exception{		
		checkSingleLine("from", from);
		checkSingleLine("to", to);
		checkSingleLine("subject", subject);
		Socket socket = null;
		// mail.ssl may be absent; only the text "true", in any letter case, selects SSL.
		String ssltest = props.getProperty("mail.ssl");
		if(ssltest==null) ssltest = "false";
		String host = props.getProperty("mail.host");
		// mail.port is always set after checkProperties, but a non-numeric value throws
		// NumberFormatException here.
		int port = Integer.parseInt(props.getProperty("mail.port"));
		
		out.println("host: "+host+", port: "+port+", ssl: "+ssltest);		
		if(ssltest.toLowerCase().equals("true")) {
			socket = SSLSocketFactory.getDefault().createSocket(InetAddress.getByName(host), port);			
		}else{
			socket = new Socket(host,port);
		}
		PrintWriter writer = new PrintWriter(socket.getOutputStream());
		BufferedReader in = new BufferedReader( new InputStreamReader(socket.getInputStream()));
		// The server speaks first, so its greeting is read before HELO is sent.
		String reply = read(in);
		
		write(writer, "HELO "+props.getProperty("mail.helo"));  
        reply = read(in);
        
		// without a mail.username the server is used without authentication
		if(props.getProperty("mail.username")!=null) {
			write(writer, "AUTH LOGIN");  
	        reply = read(in);
        
	        write(writer, MSBase64codec.encode(props.getProperty("mail.username").getBytes("UTF-8")));  
	        reply = read(in);        
	        // the password is sent without echoing it to the log stream
	        out.println("********");
	        writer.print(MSBase64codec.encode(props.getProperty("mail.password").getBytes("UTF-8")) + "\r\n");
	        writer.flush();
	        reply = read(in);
	        // 235 is the SMTP code for a successful login; without it the socket is closed and
	        // false returned before any mail is sent.
	        if(reply.toLowerCase().indexOf("235")==-1){
	        	socket.close();
	        	return false;
	        }
		}
        
        boolean brachetReq = false;
        write(writer, "MAIL From: "+from);  
        reply = read(in);
        
        // When the server calls the bare address a syntax error, the command is retried in angle
        // brackets, and brackets are then used for every recipient too.
        if(reply.toLowerCase().indexOf("syntax error")>0) {
        	brachetReq = true;
        	write(writer, "MAIL From: <"+from+">");  
        	reply = read(in);
        }        
        // Each ';'-separated recipient gets its own RCPT command; those replies are read but not
        // checked.
        String[] rcpts = to.split(";");
        for(String rcpt : rcpts) {
        	write(writer, "RCPT To: "+(brachetReq?"<":"")+rcpt+(brachetReq?">":""));  
        	reply = read(in);
        }
        write(writer, "DATA");  
        reply = read(in);
        
        // These header lines come right after DATA, and the message's own lines continue them.
        write(writer, "X-Mailer: FiCo using a Socket");
        write(writer, "DATE: " + new Date());
        write(writer, "From: " + from);
        write(writer, "To: " + to);        
        write(writer, "Subject: "+ subject );
        for(String line : message) {
        	// Dot stuffing: a line starting with '.' gets another one, so ".end" is sent as
        	// "..end" and is not taken as the end of the data; (?m) applies this to each line
        	// inside a multi-line element as well.
        	write(writer, line==null ? line : line.replaceAll("(?m)^\\.", ".."));
        }
        // The reply to this lone dot is the one the method's result is based on.
        write(writer, ".");
        reply = read(in);
		
        // The QUIT reply is read and discarded, so it does not replace the result.
        write(writer, "QUIT");  
        read(in);
        
        writer.close();
		in.close();
        // 250 accepts the message at the end of the data
        return reply.startsWith("250");
	}

	/**
	 * props holds the validated, defaulted settings used by send; out is never null after
	 * setFields.
	 */
	Properties props;
	PrintStream out;
	/**
	 * Loads the properties from the stream, which is left open for the caller to close.
	 */
	public EMailer(FileInputStream propFileName,PrintStream out) throws Exception{
		Properties props = new Properties();
		props.load(propFileName);
		checkProperties(props);
		setFields(props,out);
	}
	
	public EMailer(Properties props,PrintStream out) throws Exception{
		checkProperties(props);
		setFields(props,out);
	}
	
	/**
	 * A null log stream is replaced by one that discards output, so logging calls need no null
	 * checks.
	 */
	private void setFields(Properties props,PrintStream out) {
		this.props = props;
		if(out!=null)
			this.out = out;
		else
			this.out = new PrintStream(new NullOutputStream());
	}


	/**
	 * Defaults are written into the caller's Properties object itself, so that object is changed.
	 */
	private void checkProperties(Properties props) throws Exception {
		String val = props.getProperty("mail.host"); 
		if(val==null){
			throw new Exception("Please provide the mail.host property");
		}
		val = props.getProperty("mail.port"); 
		if(val==null){
			props.setProperty("mail.port","25");
		}
		val = props.getProperty("mail.username"); 
		if(val!=null) {
			val = props.getProperty("mail.password"); 
			if(val==null){
				throw new Exception("Please provide the mail.password property");
			}			
		}
		val = props.getProperty("mail.helo"); 
		if(val==null){
			props.setProperty("mail.helo","examplehost");
		}
		
	}
}
