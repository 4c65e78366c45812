/*
 * Sends requests to a remote file and account server over HTTP or HTTPS. Each public call asks
 * buildConnection for a URL of the form protocol + host + "/" + verb + "/" + resource + query, and
 * most add User and Token headers. The call then connects, stores the status line through
 * extractLastHttpStatus and reads the reply body. State shared between calls: lastMsg and lastCode
 * describe the latest reply, lastJobId links one getPartial to the next, and the key, IV, salt and
 * block-size fields are filled from reply headers or setters and sent by create. setHttps changes
 * only connections built after it is called.
 */
package org.mirebex.http.client;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.mirebex.http.exception.BadUserRequestException;
import org.mirebex.http.utils.MSHttpHeader;
import org.mirebex.security.SecureRndGenerator;
import org.mirebex.util.file.FileIO;

/**
 * HTTP client for the server API.
 *
 * Host, uid and token are set by the constructor and cannot be changed afterwards.
 */
public class HttpClient {

    /**
     * Client version.
     */
    public static final String _HTTP_CLT_VERS = "0.6a";


    /**
     * Every constructor ends in the four-argument one, which replaces this default, even with
     * null.
     */
    private String host = "localhost:8080";
    private String protocol = "http://";
    // set by setHttps for this client's connections only
    private SSLSocketFactory sslFactory = null;
    /**
     * While null, HTTPS connections keep the default host name check.
     */
    private HostnameVerifier verifier = null;

    /**
     * Replaced on every buildConnection call, so it holds the URL of the most recent request.
     */
    private URL url = null;

    /**
     * token and user are sent as the Token and User headers; the one-argument constructor leaves
     * both null.
     */
    private final String token;
    private final String user;

    /**
     * Sent by create as the Lifespan header, in decimal text.
     */
    private int lifeh;


    /**
     * getPartial fills this from the JobId reply header and sends it back as Jobid on the next
     * getPartial; setJobId can seed or clear it.
     */
    private String lastJobId = null;
    /**
     * Raw status line of the latest reply, such as "HTTP/1.1 404 Not Found", or null when it could
     * not be read.
     */
    private String lastMsg;
    public String getLastMsg() { return lastMsg; }
    /**
     * Zero tells getLastCode to parse lastMsg. extractLastHttpStatus resets it, and create,
     * setPartial and setResponse64 then store getResponseCode here.
     */
    private int lastCode = 0;

    /**
     *
     * @return the last code returned from the server, parsed from the status line if needed, or zero if unknown
     */
    public int getLastCode()
    {
       // A code stored by getResponseCode takes precedence over parsing the text.
       if(lastCode!=0)
           return lastCode;

       if(lastMsg==null || lastMsg.length()==0)
           return 0;

        try {

            // The code is read between the first and second spaces: "HTTP/1.1 404 Not Found" gives
            // sp=9 and sp2=12, so the result is 404. A line without a second space makes substring
            // throw, which is caught and gives 0.
            int sp=lastMsg.indexOf(' ') + 1;
            int sp2 = lastMsg.indexOf(' ', sp);
            return Integer.parseInt(lastMsg.substring(sp, sp2));
        }
        catch(Exception e)
        {
            return 0;
        }

    }

    /**
     * Sent by create as the To header.
     */
    private String to;

    /**
     * keysB64 and IVB64 are filled by getPartial from the KeyB64 and IVB64 reply headers, and
     * create sends them as KeysB64 and IVB64.
     */
    private String keysB64;
    private String IVB64;
    /**
     * Filled only by getChallenge64, from the SALTB64 reply header.
     */
    private String saltB64;

    /**
     * Parsed from the BlockSizeBytes reply header in getPartial and sent back by create as the
     * same header.
     */
    private int blockSizeInBytes;

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getKeys() {
        return keysB64;
    }

    public void setKeys(String keys) {
        this.keysB64 = keys;
    }

    public String getIVB64() {
        return IVB64;
    }

    public void setIVB64(String IVB64) {
        this.IVB64 = IVB64;
    }

    public String getSaltB64() {
        return saltB64;
    }

    public void setSaltB64(String saltB64) {
        this.saltB64 = saltB64;
    }

    public int getBlockSizeInBytes() {
        return blockSizeInBytes;
    }

    public void setBlockSizeInBytes(int blockSizeInBytes) {
        this.blockSizeInBytes = blockSizeInBytes;
    }

    public int getLifeh() {
        return lifeh;
    }

    public void setLifeh(int lifeh) {
        this.lifeh = lifeh;
    }

    /**
     * A negative value leaves the URLConnection default timeouts in place. Otherwise the same
     * value in milliseconds is used for both connect and read.
     */
    private int timeout = -1;

    /**
     * Without uid and token, the User and Token headers stay null; the calls that set neither are
     * ping, getChallenge64, setResponse64, existUser, reserveUser and registerUser.
     */
    public HttpClient(String host_and_port)
    {
        this(host_and_port, null, null, -1);
    }

    public HttpClient(String host_and_port, String uid, String token)
    {
        this(host_and_port, uid, token, -1);
    }

    public HttpClient(String host_and_port, String uid, String token, int timeout)
    {
        host = host_and_port;
        this.token = token;
        user = uid;
        to = null;
        keysB64 = null;
        this.timeout = timeout;
    }

    /**
     * Each setting is stored on this client and applied per connection by buildConnection, not
     * process-wide. Calling it again with true arguments does not clear a factory or verifier that
     * was installed earlier.
     */
    public void setHttps(boolean checkServerName, boolean acceptAllCerts)
    {
        protocol = "https://";

        // Replace cert check by trust all
        if(acceptAllCerts)
        {
           // Create a trust manager that does not validate certificate chains
            TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
                    @Override
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType) { }
                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType) {  }
            }
            };

            // Install the all-trusting trust manager on this client's connections
            try {
                // Passing no key managers means the context offers no client certificate. If init
                // fails, the trace is printed and sslFactory keeps its earlier value.
                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, trustAllCerts, new java.security.SecureRandom());
                sslFactory = sc.getSocketFactory();
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            }
        }

        if(!checkServerName)
        {
            // Create all-trusting host name verifier, used on this client's connections
            verifier = new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };
        }
    }

    /**
     * HttpURLConnection lists the status line under the null header key. Asking for header fields
     * also sends the request and reads the reply if that has not happened yet. On any failure
     * lastMsg becomes null, so getLastCode returns 0.
     */
    private void extractLastHttpStatus(URLConnection urlc)
    {
        try {
             // Clearing the stored code makes getLastCode parse this fresh status line instead of
             // a code left by an earlier call.
             lastCode = 0;
             List<String> fields = urlc.getHeaderFields().get(null);
             lastMsg = fields.get(0);
        }
        catch(Exception e)
        {
            lastMsg=null;
        }

    }

    /**
     * Downloads the requested byte ranges of a file and refreshes keysB64, blockSizeInBytes, IVB64
     * and lastJobId from the reply headers before the body is read.
     */
    public byte[] getPartial(String fileToDwnld, long[] ranges) throws Exception
    {
        URLConnection connection = buildConnection("retrieve",fileToDwnld);
        connection.setRequestProperty("Range", MSHttpHeader.createRange(ranges));
        connection.setRequestProperty("User", user);
        connection.setRequestProperty("Token", token);
        if(lastJobId!=null)
            connection.setRequestProperty("Jobid", lastJobId);
        connection.setDoInput(true);
        connection.connect();
        extractLastHttpStatus(connection);
        keysB64 = connection.getHeaderField("KeyB64");
        String blockSizeInBytesStr = connection.getHeaderField("BlockSizeBytes");
        // The reply must carry BlockSizeBytes; if it is absent, parseInt gets null and throws
        // before the body is read.
        blockSizeInBytes = Integer.parseInt(blockSizeInBytesStr);
        IVB64 = connection.getHeaderField("IVB64");
        // An absent JobId header stores null, so the next getPartial sends no Jobid.
        lastJobId = connection.getHeaderField("JobId");
        return FileIO.toByteArray(connection.getInputStream(), connection.getContentLength());
    }

    /**
     * POSTs to the "save" verb with the transfer metadata headers. The payload is optional: when
     * it is null, only headers are sent.
     */
    public String create(String remoteFilename, long[] ranges, byte[] payload, int start, int end) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection)buildConnection("save", remoteFilename);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Range", MSHttpHeader.createRange(ranges));
        connection.setRequestProperty("Token", token);
        connection.setRequestProperty("User", user);
        connection.setRequestProperty("To", to);
        connection.setRequestProperty("Lifespan", ""+lifeh);
        connection.setRequestProperty("BlockSizeBytes", ""+blockSizeInBytes);

        connection.setRequestProperty("KeysB64", keysB64);
        connection.setRequestProperty("IVB64", IVB64);
        connection.setDoInput(true);

        // Send payload
        if(payload!=null)
        {
            connection.setDoOutput(true);
            OutputStream output = connection.getOutputStream();
            // The third argument of OutputStream.write is a byte count, so end is a length: start
            // 10 and end 100 write bytes 10 to 109.
            output.write(payload, start, end);
            output.flush();
        }

        // When a payload was written, getOutputStream has already connected and this call does
        // nothing; without a payload, it opens the connection.
        connection.connect();

        extractLastHttpStatus(connection);
        // This must come after extractLastHttpStatus, which would otherwise reset the stored code
        // to zero.
        lastCode = connection.getResponseCode();
        return FileIO.readStringLine(connection.getInputStream());
    }

    /**
     *
     * @param start   start index in array of byte
     * @param end    length of payload in array of bytes
     * @return the first line of the server reply
     * @throws Exception
     */
    public String setPartial(String remoteFileid, long[] ranges, byte[] buffer, int start, int end) throws Exception
    {
        // A PUT to the same verb as create. Unlike create, it always writes, so buffer must not be
        // null.
        HttpURLConnection connection = (HttpURLConnection)buildConnection("save", remoteFileid);
        connection.setRequestMethod("PUT");
        connection.setRequestProperty("Range", MSHttpHeader.createRange(ranges));
        connection.setRequestProperty("Token", token);
        connection.setRequestProperty("User", user);
        connection.setDoOutput(true);
        connection.setDoInput(true);

        // Send payload
        OutputStream output = connection.getOutputStream();
        output.write(buffer, start, end);
        output.flush();

        connection.connect();
        extractLastHttpStatus(connection);
        lastCode = connection.getResponseCode();
        return FileIO.readStringLine(connection.getInputStream());
    }


    public long getRemoteSize(String fileToDwnld) throws Exception
    {
        // Null ranges leave out the Range header, so the server is asked for the size of the whole
        // file.
        return getRemoteSize(fileToDwnld, (long[])null);
    }

    public long getRemoteSize(String fileToDwnld, long[] ranges) throws Exception
    {
        // The random query value makes each size request URL unique. The first reply line is
        // trimmed and parsed, so " 1048576\n" gives 1048576.
        URLConnection connection = buildConnection("size",fileToDwnld, null, true);
        connection.setRequestProperty("Token", token);
        connection.setRequestProperty("User", user);
        if(ranges!=null)
            connection.setRequestProperty("Range", MSHttpHeader.createRange(ranges));
        connection.connect();
        extractLastHttpStatus(connection);
        return Long.parseLong(FileIO.readStringLine(connection.getInputStream()).trim());
    }

    /**
     * stepback must be zero or negative and goes in as an extra path segment: "f.bin" with -2
     * requests .../size/f.bin/-2. A positive value throws with status 400.
     */
    public long getRemoteSize(String fileToDwnld, int stepback) throws Exception
    {
        if(stepback>0)
            throw new BadUserRequestException("stepback has to be less than 0.", HttpURLConnection.HTTP_BAD_REQUEST);
        URLConnection connection = buildConnection("size",fileToDwnld+"/"+stepback, null, true);
        connection.setRequestProperty("Token", token);
        connection.setRequestProperty("User", user);
        connection.connect();
        extractLastHttpStatus(connection);
        return Long.parseLong(FileIO.readStringLine(connection.getInputStream()).trim());
    }

    /**
     * NOTE: measures message rtt and NOT download bandwidth!
     * A random query parameter is added so that no cache answers in place of the server.
     * @return round trip time in milliseconds
     */
    public long ping() throws IOException
    {
        // The timed span covers connect, reading the reply headers and closing the stream. m holds
        // start minus end, so a start of 1000 and an end of 1042 leave -42, which is returned as
        // 42.
        URLConnection connection = buildConnection("ping","", null, true);
        long m = System.currentTimeMillis();
        connection.connect();
        connection.getInputStream().close();
        m -= System.currentTimeMillis();
        return (-m);
    }

    /**
     * Requests a login challenge for the user and stores the IV and salt sent with it.
     * @param username the user to challenge
     * @return the challenge sent by the server
     * @throws Exception
     */
    public String getChallenge64(String username) throws Exception
    {
        // No User or Token headers are sent. IVB64 and saltB64 are replaced even with null when
        // the reply lacks those headers.
        URLConnection connection = buildConnection("token/challenge", username);
        connection.connect();

        extractLastHttpStatus(connection);
        IVB64  = connection.getHeaderField("IVB64");
        saltB64 = connection.getHeaderField("SALTB64");

        return FileIO.toString(connection.getInputStream(), connection.getContentLength());
    }

    public String logout() throws Exception
    {
        URLConnection connection = buildConnection("token/logout","");
        connection.setRequestProperty("User", user);
        connection.setRequestProperty("Token", token);
        connection.connect();
        extractLastHttpStatus(connection);
        return FileIO.readStringLine(connection.getInputStream());
    }

     /**
      * Enabling output makes HttpURLConnection send a POST. The response text is sent as UTF-8
      * bytes, in the same format as the challenge from getChallenge64.
      */
     public String setResponse64(String username, String response64) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection)buildConnection("token/response", username);
        connection.setDoOutput(true); // Triggers POST.
        connection.setDoInput(true);
        OutputStream output = connection.getOutputStream();
        output.write(response64.getBytes("UTF-8"));
        output.flush();

        connection.connect();

        extractLastHttpStatus(connection);
        lastCode = connection.getResponseCode();
        return FileIO.readStringLine(connection.getInputStream());
    }

    /**
     * buildConnection adds the query only if it is longer than one character. Records are split on
     * ";" and fields on ","; each record needs at least three fields, and "u1,role1,v1" becomes
     * the entry ("u1 (role1)", "v1").
     */
    public List<Map.Entry<String,String>> getUsers(String uid, String query) throws Exception
    {
        URLConnection connection = buildConnection("admin/users", uid, query, false);
        connection.setRequestProperty("Token", token);
        connection.setRequestProperty("User", user);
        connection.connect();
        extractLastHttpStatus(connection);
        String s = FileIO.toString(connection.getInputStream(), connection.getContentLength());
        // Splitting an empty string would give one empty record, which would fail on ufields[1],
        // so an empty body maps to an empty list.
        String[] userList = s.isEmpty() ? new String[0] : s.split(";");
        List<Map.Entry<String, String> > userMap = new Vector<Map.Entry<String, String> >(userList.length);
        for (String u : userList) {
            String[] ufields = u.split(",");
            userMap.add(new AbstractMap.SimpleEntry<String, String>(ufields[0] + " (" + ufields[1] + ")", ufields[2]));
        }

        return userMap;
    }

    public String existUser(String uid) throws Exception
    {
        URLConnection connection = buildConnection("token/exists",uid);
        connection.connect();
        extractLastHttpStatus(connection);
        String s = null;
        // Status 0 (unknown) counts as success here and reads the normal stream; codes of 400 and
        // up are read from the error stream.
        if(getLastCode()< HttpURLConnection.HTTP_BAD_REQUEST) {
            s = FileIO.readStringLine(connection.getInputStream());
        }
        else {
            s =  FileIO.readStringLine(((HttpURLConnection) connection).getErrorStream());
        }
        return s;
    }

    public String email(String fid) throws Exception
    {
        URLConnection connection = buildConnection("services/email",fid);
        connection.addRequestProperty("Token", token);
        connection.addRequestProperty("User", user);

        connection.connect();
        extractLastHttpStatus(connection);
        String s = null;
        if(getLastCode()< HttpURLConnection.HTTP_BAD_REQUEST) {
            s = FileIO.readStringLine(connection.getInputStream());
        }
        else {
            s =  FileIO.readStringLine(((HttpURLConnection) connection).getErrorStream());
        }
        return s;
    }

    /**
     * connect is never called here: getOutputStream opens the connection, and
     * extractLastHttpStatus sends the request and reads the reply. The writer uses the platform
     * default charset.
     */
    public String registerUser(String uid, String hipResult, String base64PubCert) throws IOException, URISyntaxException
    {
        URLConnection connection = buildConnection("token/register",uid);

        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.addRequestProperty("HipResult", hipResult);

        OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
        out.write(base64PubCert);

        out.flush();
        out.close();

        extractLastHttpStatus(connection);
        String s = null;
        if(getLastCode()< HttpURLConnection.HTTP_BAD_REQUEST) {
            s = FileIO.readStringLine(connection.getInputStream());
        }
        else {
            s =  FileIO.readStringLine(((HttpURLConnection) connection).getErrorStream());
        }
        return s;
    }

    public String reserveUser(String uid) throws IOException {

        // Only null is rejected; an empty alias still builds a URL ending in .../token/reserve/.
        if(uid==null)
           throw new IOException("user alias must be NOT empty");

        URLConnection connection = buildConnection("token/reserve",uid);
        connection.connect();
        extractLastHttpStatus(connection);
        String s = null;
        if(getLastCode()< HttpURLConnection.HTTP_BAD_REQUEST) {
            s = FileIO.readStringLine(connection.getInputStream());
        }
        else {
            s =  FileIO.readStringLine(((HttpURLConnection) connection).getErrorStream());
        }
        return s;
    }

    public String[] getFiles(boolean onlyNew) throws Exception
    {
        // A null resource becomes "", so the URL ends with .../retrieve/ or .../retrieve/new/. The
        // body is split on "]];", so "a]];b" gives {"a", "b"}.
        URLConnection connection = buildConnection("retrieve"+(onlyNew?"/new":""),null);
        connection.addRequestProperty("Token", token);
        connection.addRequestProperty("User", user);
        connection.connect();

        extractLastHttpStatus(connection);
        String s = FileIO.toString(connection.getInputStream(), connection.getContentLength());

        if(s.length()==0)
            return new String[0];
        return s.split("]];");
    }

    private URLConnection buildConnection(String verb, String resource) throws MalformedURLException, IOException
    {
        return buildConnection(verb, resource, null, false);
    }

    private URLConnection buildConnection(String verb, String resource, String query, boolean addRnd) throws MalformedURLException, IOException
    {
        if(resource==null)
            resource = "";
        if(query==null)
            query = "";
        if(query.length()>1 || addRnd)
            query = "?" + query + (query.length()>1 && addRnd?"&":"") + (addRnd?SecureRndGenerator.secRnd.nextLong():"");
        String urlstr = protocol + host + "/" + verb + "/" + resource + query;
        urlstr = urlstr.replace(" ", "%20");
        urlstr = urlstr.replace(">", "%3E");
        urlstr = urlstr.replace("<", "%3C");
        url = new URL(urlstr);
        URLConnection connection = url.openConnection();
        // Under plain http the stored factory and verifier are ignored.
        if(connection instanceof HttpsURLConnection)
        {
            if(sslFactory!=null)
                ((HttpsURLConnection)connection).setSSLSocketFactory(sslFactory);
            if(verifier!=null)
                ((HttpsURLConnection)connection).setHostnameVerifier(verifier);
        }
        if(timeout>=0) // prevent overwrite default that is INFINITE
        {
            // A value of zero would mean no limit for both timeouts, as URLConnection defines it.
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
        }
        return connection;
    }

    /**
     * Returns the job id from the latest getPartial reply, or the value given to setJobId.
     */
    public String getJobId()
    {
        return lastJobId;
    }

    /**
     * Setting null makes the next getPartial send no Jobid header.
     */
    public void setJobId(String jobid)
    {
        lastJobId = jobid;
    }

}
