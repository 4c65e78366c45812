/*
 * Serves the token endpoints, where the action segment of the target selects logout, the session
 * list, issuing a challenge, answering it, alias lookup, alias reservation or certificate
 * registration. Login takes two calls: GET challenge stores a random value in the challenges cache
 * and returns it encrypted for the caller, then POST response must carry the Base64 hash of that
 * value, which yields a session token bound to the client IP in the tokens cache. checkToken lets
 * other handlers validate the User and Token headers against that cache. Registration likewise
 * pairs GET reserve, which saves a key built from the alias, the client address and a human-check
 * answer, with POST register, which must rebuild the same key.
 */
package org.mirebex.http.server.task;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mirebex.http.context.helper.ServerContext;
import org.mirebex.http.exception.BadUserRequestException;
import org.mirebex.http.server.HIP;
import org.mirebex.http.server.task.helper.CacheBucketLoader;
import org.mirebex.http.server.task.helper.TokenBucket;
import org.mirebex.http.utils.MSHttpHeader;
import org.mirebex.security.AESEncrypter;
import org.mirebex.security.MSHttpExploitChecker;
import org.mirebex.security.SecretKeyWrapper;
import org.mirebex.security.SecureRndGenerator;
import org.mirebex.security.keystore.MSKeyStoreUtil;
import org.mirebex.storage.Storage;
import org.mirebex.storage.StorageManager;
import org.mirebex.storage.helper.ReqProfile;
import org.mirebex.util.datastruct.MSCache;
import org.mirebex.util.datastruct.MSCacheValueBucket;
import org.mirebex.util.datastruct.impl.CacheRandomLoader;
import org.mirebex.utils.codec.MSBase64codec;
import org.mirebex.utils.logger.LoggerManager;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;

/**
 * TokenTask - challenge/response login, session tokens and user registration
 * 
 */
public class TokenTask extends Task
{

	/**
	 * Size and lifetime values handed to the two caches below, one for sessions and one for
	 * pending challenges.
	 */
	final static int TOKEN_LIFE_SECS   = 5*60;
	final static int TOKEN_MAX_NUMB    = 32;
	
	final static int CHALL_LIFE_SECS   = 1*60;
	final static int CHALL_MAX_NUMB    = 64;
	
	static Logger logger = null;
	
	static {
		// This block runs when the class is first loaded and reads the static context, so
		// Task.setContext must already have been called; only an IOException falls back to a plain
		// named logger.
		try {
			logger = LoggerManager.createLogger(ctx.getLogPath(), "TokenTask");
		} catch (IOException e) {
			e.printStackTrace();
			logger = Logger.getLogger("TokenTask");
		}
	}
	
	/**
	 * Holds pending challenge bytes keyed by user name; answering a challenge consumes its entry.
	 */
	static MSCache<String, byte[]> challenges = 
		new MSCache<String, byte[]>(new CacheRandomLoader(), 
									CHALL_MAX_NUMB, 
									CHALL_LIFE_SECS);

	static MSCache<String, TokenBucket> tokens = 
		new MSCache<String, TokenBucket>(new CacheBucketLoader(), 
									TOKEN_MAX_NUMB, 
									TOKEN_LIFE_SECS);
	/**
	 * Delegates to the token cache with the request; unlike checkToken, it checks no header or
	 * address.
	 */
	static public TokenBucket getToken(String user, Request request)
	{
		return tokens.get(user, request);
	}
	
	/**
	 * Accepts a request only when the User header names a cached session, the Token header equals
	 * that session's token and the client IP equals the address recorded at login; each failure
	 * throws a 401 BadUserRequestException. An address that cannot be read becomes 'n.a.', which
	 * matches only a bucket that also stored 'n.a.'.
	 */
	static public TokenBucket checkToken(Request request) throws BadUserRequestException 
	{
		String user = request.getValue("User");
		if (user == null)
			throw new BadUserRequestException("User 'null' not authenticated", Status.UNAUTHORIZED.getCode());
		MSCacheValueBucket<TokenBucket> vbucket = tokens.get(user);
		if (vbucket == null)
			throw new BadUserRequestException("User " + user + " not authenticated.", 
											  Status.UNAUTHORIZED.getCode());
		TokenBucket bucket = vbucket.v;
		String token64 = request.getValue("Token");
		if (!bucket.token.equals(token64))
			throw new BadUserRequestException("User " + user + "," + token64 + " not authenticated.", 
											  Status.UNAUTHORIZED.getCode());
		String remoteIp = "n.a.";
		try { remoteIp = request.getClientAddress().getAddress().getHostAddress(); } catch (Exception e) {}
		if (!bucket.remoteIp.equals(remoteIp))
			throw new BadUserRequestException("User " + user + "," + token64 + " not authenticated (invalid remote ip).", 
											  Status.UNAUTHORIZED.getCode());
		return bucket;
	}
	
	public TokenTask(final Request request, final Response response)
	{
		super(request, response);
	}
	
	public void run()
	{
		try
		{
			super.run();
			String method	   = request.getMethod();
			// targets[2] is the action compared below, and targets[3], when present, is the alias;
			// if getTargets returns fewer than three elements, the index error falls to the
			// generic 500 catch.
			String[] targets   = MSHttpHeader.getTargets(request.getTarget());
			String usrid       = request.getValue("User");
			// The profile carries the caller's identity and admin flag into every storage call.
			ReqProfile rp 	   = new ReqProfile(usrid, ctx.isAdmin(usrid), false);
			if (Task.hasConfigAudit)
				stoTrk.saveRec(new String[]{usrid, "token@" + request.getTarget()}, rp);
			
			if (method.equals("GET") && targets[2].equals("logout"))
			{
				// Logout requires a valid session, and the removed token is echoed back.
				TokenBucket b = checkToken(request);
				tokens.remove(usrid);
				// response
				response.setCode(Status.OK.getCode());
				body.print(b.token);
				body.close();
				return;
			}
			
			if (method.equals("GET") && targets[2].equals("current"))
			{
				checkToken(request);
				// Admins get the token, IP, user agent and note columns, and others get only the
				// name and the two times; records are separated by ';' and fields by ','.
				Set<String> uds = tokens.keySet();
				StringBuilder result = new StringBuilder();
				if (rp.isAdmin)
					result.append("username,logon,last activity,token,remote ip,user agent,note;");
				else
					result.append("username,logon,last activity;");
				
				for (String ud : uds)
				{
					MSCacheValueBucket<TokenBucket> val = tokens.get(ud);
					result.append(ud).append(",").append(new Date(val.creationTime)).append(",").append(new Date(val.lastTimeUsed));
					if (rp.isAdmin)
					{
						result.append(",").append(val.v.token).append(",").append(val.v.remoteIp).append(",").append(val.v.userAgent).append(",").append(val.v.note);
					}
					result.append(";");
				}
				
				// response
				response.setCode(Status.OK.getCode());
				body.print(result.toString());
				body.close();
				return;
			}

			if (method.equals("POST") && targets[2].equals("response"))
			{
				if (targets.length > 3)
				{
					int code  	  = Status.BAD_REQUEST.getCode();
					String msg64  = null;
					// check rsp
					String user   = targets[3]; 
					// The challenge is fetched and removed before the comparison, so each
					// challenge can be answered only once; a wrong answer also discards it, and
					// the client must request a new one.
					byte[] ch     = challenges.get(user, null);
					challenges.remove(user);
					// The expected answer is the Base64 of the hash of the raw challenge bytes,
					// compared as a string with the request body.
					String chl64  = MSBase64codec.encode(MSKeyStoreUtil.hashIt(ch));
					String rsp64  = request.getContent();
					if (chl64.equals(rsp64))
					{
						code  	   = Status.OK.getCode();
						TokenBucket bucket = tokens.get(user, request, true);
						msg64 	= bucket.token;
						// set remoteIp
						String remoteIp = "n.a.";
						// The address stored here is the one that checkToken later requires on
						// every request that uses this token.
						try { remoteIp = request.getClientAddress().getAddress().getHostAddress(); } catch (Exception e) {}
						bucket.remoteIp = remoteIp;
					}
					else
					{
						code   = Status.UNAUTHORIZED.getCode();
						msg64  = "Challenge NOT passed!";
					}
					// response
					response.setCode(code);
					body.print(msg64);
				}
				else
				{
					response.setCode(Status.BAD_REQUEST.getCode());
					body.write("Please specify the alias to challenge".getBytes());
				}
				body.close();
				return;
			}
			
			if (method.equals("GET") && targets[2].equals("challenge"))
			{
				// Five or more segments mean challenge/<fileId>/<uid> and are handled as an
				// anonymous challenge; fewer mean challenge/<alias>.
				if (targets.length >= 5)
				{
					anonymousChallenge(targets, rp);
				}
				else
				{
					challenge(targets, rp);
				}
				body.close();
				return;
			}
			
			if (method.equals("GET") && targets[2].equals("exists"))
			{
				if (targets.length > 3)
				{
					String userToRegister = targets[3];
					// This lookup adjusts the alias instead of rejecting it, and the adjusted form
					// is echoed back. Admins defined in the context also count as existing, so a
					// taken alias answers 302 and a free one 202.
					userToRegister		  = MSHttpExploitChecker.adjustUsername(userToRegister);
					String[] user         = stoUac.getRec(userToRegister, rp);
					boolean found = (user != null);
					if (!found)
					{
						for (final ServerContext.ServerAdmin admin : ctx.getAdmins())
						{
							if (admin.getAccountUid().equals(userToRegister))
								found = true;
						}
					}
					response.setCode(found ? Status.FOUND.getCode() : Status.ACCEPTED.getCode());
					body.write(found ? (userToRegister + " exists!").getBytes() : userToRegister.getBytes());
				}
				else
				{
					response.setCode(Status.BAD_REQUEST.getCode());
					body.write("Please specify a valid alias".getBytes());
				}
				body.close();
				return;
			}
			
			// This storage is shared by reserve and register below.
			Storage regSto = StorageManager.getStorage("regtr_");
			if (method.equals("GET") && targets[2].equals("reserve"))
			{
				try {
					String userToRegister = targets[3];
					MSHttpExploitChecker.checkUsername(userToRegister);
					String[] user         = stoUac.getRec(userToRegister, rp);
					boolean found = (user != null);
					if (!found)
					{
						for (final ServerContext.ServerAdmin admin : ctx.getAdmins())
						{
							if (admin.getAccountUid().equals(userToRegister))
								found = true;
						}
					}
					if (found)
					{
						response.setCode(Status.FOUND.getCode());
						body.write((userToRegister + " exists!").getBytes());
					}
					else
					{
						String hipMode   = ctx.getHipMode();
						String hipResult = null;
						String hipRequest = null;
						// With HIP mode NONE, the answer is a random long sent back as is, so a
						// program can echo it; otherwise the client receives the HIP's string
						// form, while the expected result goes only into the key.
						if (hipMode != null && hipMode.equals("NONE"))
						{
							// just a long for the computer
							hipResult  = "" + SecureRndGenerator.secRnd.nextLong();
							hipRequest = hipResult;
						}
						else
						{
							HIP hip     = HIP.createHIP();
							hipResult   = hip.getResult();
							hipRequest  = hip.toString();
						}
						// The reservation key ties alias, client address and answer together;
						// alias 'bob' with answer '42' gives 'bob,' plus the address text plus
						// ',42'. Register rebuilds the key from the HipResult header, so it must
						// come from the same address with the same answer.
						String resKey = userToRegister + "," + request.getClientAddress().getAddress().toString() + "," + hipResult; 
						logger.log(Level.INFO, "RESERVE: " + resKey);
				        regSto.saveRec(new String[]{resKey, userToRegister}, rp);
		    
				        response.setCode(Status.ACCEPTED.getCode());
						body.write(hipRequest.getBytes());
					}
				} catch (NullPointerException | ArrayIndexOutOfBoundsException nex) {
					response.setCode(Status.BAD_REQUEST.getCode());
					body.write("Please specify an alias".getBytes());
				} catch (GeneralSecurityException sex)
				{
					response.setCode(Status.BAD_REQUEST.getCode());
					body.write(("Please specify a valid alias: "+ sex.getMessage()).getBytes());
				}
				body.close();
				return;
			}
			
			if (method.equals("POST") && targets[2].equals("register"))
			{
				// error stays true only when no reservation matches the rebuilt key, and that case
				// ends in 409 Conflict.
				boolean error = true;
				try {
					String userToRegister = targets[3];
					MSHttpExploitChecker.checkUsername(userToRegister);
					String hipResult      = request.getValue("HipResult");
					String resKey = userToRegister + "," + request.getClientAddress().getAddress().toString() + "," + hipResult; 
					
					logger.log(Level.INFO, "REGISTER: " + resKey);
					
					String[] exist = regSto.getRec(resKey, rp);
					
					if (exist != null)
					{
						// The body is a Base64 certificate, and the stored record is the alias,
						// the certificate's notAfter date as text and the Base64 itself. A
						// non-zero saveRec result answers 201, and zero answers 304.
						String certB64 		  = request.getContent();
						X509Certificate cert  = MSKeyStoreUtil.getCertificate(certB64);
						Date expire   		  = cert.getNotAfter();
						boolean res 		  = stoUac.saveRec(new String[] {userToRegister, expire.toString(), certB64}, rp) != 0;
						
						response.setCode((res ? Status.CREATED.getCode() : Status.NOT_MODIFIED.getCode()));
						body.write((userToRegister  +  (res ? ", registration successfully." : ", registration error.")).getBytes());

						error = false;
					}
				} catch (NullPointerException | ArrayIndexOutOfBoundsException nex) {
					response.setCode(Status.BAD_REQUEST.getCode());
					body.write("Please specify an alias".getBytes());
					error = false; // already answered 400
				} catch (GeneralSecurityException sex)
				{
					response.setCode(Status.BAD_REQUEST.getCode());
					body.write(("Please specify a valid alias: "+ sex.getMessage()).getBytes());
					error = false; // already answered 400
				}
				if (error)
				{
					response.setCode(Status.CONFLICT.getCode());
					body.write("Please specify an alias or answer the question issued by the server.".getBytes());
				}
				body.close();
				return;
			}
			
		} catch (BadUserRequestException e)
		{
			// Only checkToken failures reach this catch; they answer with the status they carry
			// and an empty body.
			response.setCode(e.httpStatus);
		} catch (Exception e) {
			e.printStackTrace();
			response.setCode(Status.INTERNAL_SERVER_ERROR.getCode());
		}
	    // Method and action pairs that match no branch also reach this close, without any body
	    // having been written.
	    body.close();
	}
	
	/**
	 * Issues a login challenge for targets[3]. An active user (status 'A' in field 1) gets the
	 * challenge encrypted with the public key from field 5 and cached under field 3. An admin
	 * listed in the context gets it AES-encrypted with a key derived from the admin password. Any
	 * other alias gets a 'fake' challenge under a key derived from the array's string form, so the
	 * reply has the same shape. IV and salt headers are sent only on the AES paths.
	 */
	private void challenge(String[] targets, ReqProfile rp) throws Exception
	{
		try {
			String userToRegister = targets[3];
			MSHttpExploitChecker.checkUsername(userToRegister);
			int code  	  = Status.OK.getCode();
			byte[] ch     = null;
			String[] user = stoUac.getRec(userToRegister, rp);
			// a suspended user (ST not 'A') gets no challenge, the way an unknown user gets none
			if (user != null && "A".equals(user[1]))
			{
		        ch      	  = MSKeyStoreUtil.encryptFor(MSKeyStoreUtil.getPublicKey(user[5]),
														challenges.get(user[3], null, true));
			}
			AESEncrypter 	aes    = null;
			SecretKeyWrapper secKey = null;
			if (ch == null)
			{
				// The loop does not stop at a match, so if several admins share the uid, the last
				// one's key is used.
				for (final ServerContext.ServerAdmin admin : ctx.getAdmins())
				{
					if (admin.getAccountUid().equals(userToRegister))
					{
				        secKey	  = AESEncrypter.generateSecretKey(admin.getAccountPwd());
						aes       = new AESEncrypter(secKey.key);
				        ch 		  = aes.encrypt(challenges.get(userToRegister, null, true));
					}
				}
			}
			// unknown user: answer anyway with a challenge under a throwaway key
			if (ch == null)
			{
				secKey = AESEncrypter.generateSecretKey(targets.toString());
				aes    = new AESEncrypter(secKey.key);
		        ch     = aes.encrypt(challenges.get("fake", null));
			}
			if (aes != null)
			{
				response.setValue("IVB64", MSBase64codec.encode(aes.getIV()));
				response.setValue("SALTB64", MSBase64codec.encode(secKey.salt));
			}
			// response
			response.setCode(code);
			body.print(MSBase64codec.encode(ch));
		} catch (NullPointerException nex) {
			response.setCode(Status.BAD_REQUEST.getCode());
			body.write("Please specify an alias".getBytes());
		} catch (GeneralSecurityException sex)
		{
			response.setCode(Status.BAD_REQUEST.getCode());
			body.write(("Please specify a valid alias: "+ sex.getMessage()).getBytes());
		}		
	}

	/**
	 * Issues a challenge tied to a stored file, where targets[3] is a numeric file id and
	 * targets[4] is the uid. The AES key comes from the first ';'-separated part of the first key
	 * that MSHttpHeader.getKey returns for the uid and the file's fields 1 and 2, and the
	 * challenge is cached under the uid.
	 */
	private void anonymousChallenge(String[] targets, ReqProfile rp) throws Exception
	{
		try {
			String sfid   = targets[3];
			// A non-numeric id throws NumberFormatException, which none of the catches here
			// handle, so run answers 500.
			long fid	  = Long.parseLong(sfid);
			String uid    = targets[4];
			int code  	    = Status.OK.getCode();
			byte[] ch       = null;
			rp.username = uid;
			// Id 0 selects the newest '<alias>.pro' record sent from that alias, with '(u)'
			// stripped from the uid; for example, uid 'bob(u)' searches FN like 'bob.pro'. Any
			// other id selects that record directly.
			if (fid == 0)
			{
				String alias = uid.replace("(u)", "");
				MSHttpExploitChecker.checkUsername(alias);
				String quoted = quoteLiteral(alias);
				rp.where = "FN like '" + quoted + ".pro' and FRM like '" + quoted + "'"; 
				rp.sort = "CTIME DESC";
			}
			else
			{
				rp.where = "ID=" + fid; 
			}
			// Only the first matching row is read, and its field 6 is the id used to reload the
			// full record; an empty result throws IndexOutOfBounds, which is answered with 400.
			List<String[]> files = stoRecip.getRecs(0, 1, rp);
			sfid  	    		= files.get(0)[6];
			String[] file 		= stoRecip.getRec(sfid, rp);
			
			String[] keys  = MSHttpHeader.getKey(uid, file[1], file[2]);
	        SecretKeyWrapper secKey = AESEncrypter.generateSecretKey(keys[0].split(";")[0]);
			AESEncrypter aes = new AESEncrypter(secKey.key);
	        if (fid == 0)
	        	ch = aes.encrypt(challenges.get(uid, sfid, true));
	        else
	        	ch = aes.encrypt(challenges.get(uid, file[6], true));
			response.setValue("IVB64", MSBase64codec.encode(aes.getIV()));
			response.setValue("SALTB64", MSBase64codec.encode(secKey.salt));
			// response
			response.setCode(code);
			body.print(MSBase64codec.encode(ch));
		}
		catch (IndexOutOfBoundsException iex)
		{
			response.setCode(Status.BAD_REQUEST.getCode());
			body.write("Please specify a valid alias,email or fileId".getBytes());
			
		} catch (NullPointerException nex)
		{
			response.setCode(Status.BAD_REQUEST.getCode());
			body.write("Please specify a valid alias,email or fileId".getBytes());
		} catch (GeneralSecurityException sex)
		{
			response.setCode(Status.BAD_REQUEST.getCode());
			body.write(("Please specify a valid alias: "+ sex.getMessage()).getBytes());
		}		
	}
	
	/**
	 * Doubles single quotes so that the alias stays inside the SQL literal built above; for
	 * example, a'b becomes a''b.
	 */
	private static String quoteLiteral(String value)
	{
		return value.replace("'", "''");
	}
	
	@Override
	public String getTaskName()
	{
		return "token";
	}
}
