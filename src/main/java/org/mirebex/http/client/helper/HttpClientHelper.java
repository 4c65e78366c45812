/*
 * Moves files between local disk and a remote server through HttpClient, and wraps the listing,
 * login, logout and email calls. An upload reads a file in chunks, may compress each one, and
 * encrypts it either with AES or with a chained XOR scheme. A download fetches ranges, decrypts
 * them, expands them when needed and appends them to a local file. Each network method builds its
 * own HttpClient from the shared ClientContext (host, alias, token, SSL flags), and login stores
 * the token that later calls send. setTo reads the secret field, so upload or setSecret must fill
 * it first. Both transfer loops resume from what already exists, and both can park the thread
 * while the tracker reports suspension.
 */
package org.mirebex.http.client.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.crypto.SecretKey;

import org.mirebex.http.client.HttpClient;
import org.mirebex.http.client.helper.callback.DefaultTracker;
import org.mirebex.http.client.helper.callback.ITracker;
import org.mirebex.http.context.helper.ClientContext;
import org.mirebex.security.AESEncrypter;
import org.mirebex.security.MSCypher;
import org.mirebex.security.SecretKeyWrapper;
import org.mirebex.security.XOREncrypter;
import org.mirebex.security.keystore.MSKeyStoreUtil;
import org.mirebex.util.file.FileIO;
import org.mirebex.util.file.FileNaming;
import org.mirebex.util.file.NullOutputStream;
import org.mirebex.utils.codec.MSBase64codec;
import org.mirebex.utils.compress.MSCompressLevel;
import org.mirebex.utils.compress.MSCompressPack;
import org.mirebex.utils.compress.MSICompressor;
import org.mirebex.utils.compress.impl.MSBasicCompressor;


public class HttpClientHelper
{
	/**
	 * Upper bound on a network block, passed to MSCompressPack when upload sizes its read buffer.
	 */
	public static int MAX_BLOCK_NETW_SIZE = 10 * 1024 * 1024; //10 MB

	public static int MAX_BLOCK_DISK_SIZE = 15 * 1024 * 1024; //15 MB

	/**
	 * Recipient aliases, each followed by ";", rebuilt by setTo and sent with httpc.setTo on a new
	 * upload.
	 */
	private String to = null; 
	
	/**
	 * One Base64 key entry per alias in to, in the same order and also ";"-terminated.
	 */
	private String keysB64 = null; 
	
	public String getKeysB64() {
		return keysB64;
	}


	private ClientContext ctx=null;

	/**
	 * AES session key. upload sets it (a new one, or one reloaded for an AES resume), and setTo
	 * encrypts its encoded bytes for each recipient.
	 */
	private SecretKey secret=null;

	
	/**
	 * Starts with a null level; upload replaces it with a compressor at the message's level, and
	 * download expands chunks with whichever instance is current.
	 */
	private MSICompressor zipper = new MSBasicCompressor(null);
	
	public HttpClientHelper(ClientContext ctx) throws Exception
	{
		this.ctx = ctx;

	}

	
	/**
	 * Both lists are reset, then each non-blank alias gets the secret encrypted for its
	 * certificate from the contact map. If that throws and rPwd is set, the entry becomes the
	 * Base64 of a password hash and the alias is marked with "(u)"; without rPwd the exception
	 * escapes with the lists half built. Example: {"bob"," ","ann"}, both encryptable, gives to =
	 * "bob;ann;" and two key entries.
	 */
	public void setTo(String[] toList, String rPwd) throws Exception
	{
		to = "";
		keysB64 = "";
		HashMap<String, String> certMap = Profiler.convertToHashMap(ctx.getContacts());
		for (String alias : toList)
		{
			String aliasToAdd;
			String keyToAdd = "";
			alias = alias.trim();
			if (alias.length()>0)
			{
				aliasToAdd = alias;
				try
				{
					keyToAdd = MSBase64codec.encode( MSKeyStoreUtil.encryptFor(certMap.get(alias), secret.getEncoded()), 999);
				}
				catch (Exception e)
				{
					if (rPwd == null)
						throw e;
					else
					{
						keyToAdd = MSBase64codec.encode( MSKeyStoreUtil.hashIt(rPwd.getBytes("UTF-8")), 999);
						System.out.println("symm x " + alias);
						// Adds the "(u)" prefix only once when the alias already carries it.
						aliasToAdd = alias.startsWith("(u)") ? alias : "(u)" + alias;
					}
				}
				
				to += aliasToAdd + ";";
				keysB64 += keyToAdd + ";";
			}
		}
	}

	/**
	 * Unpacks the message's fields and runs without a tracker.
	 */
	public long download(String host, MsgsToRecv.Msg msg)
	{
		return download(host, msg.remoteFileId, msg.localFilepath, msg.checkPointInKb, msg.remoteFileSz, msg.encMode, msg.rPwd, null);
	}
	
	public long download(String host, MsgsToRecv.Msg msg, ITracker tracker)
	{
		return download(host, msg.remoteFileId, msg.localFilepath, msg.checkPointInKb, msg.remoteFileSz, msg.encMode, msg.rPwd, tracker);
	}
	
	/**
	 * Returns -3 if setup fails. Otherwise it returns the starting local length plus the bytes
	 * appended; errors inside the loop only stop it and abort the tracker. Each chunk's requested
	 * size follows the size of the chunk received before it.
	 */
	public long download(String host, String remoteFid, String filepathToSave, int chkPointSizeKb, long remoteFileSz, int encMode, String rPwd, ITracker tracker)
	{
		HttpClient httpc = null;
		long totByteWrite = -1;
		String jobid = null;
		boolean finish = false;
		int shift = 0;
		
		try
		{
			// Used only for the first request and for rebuilding an XOR key on resume; later it
			// takes the size of each chunk received.
			int chkPointSizeByte = chkPointSizeKb * 1024;
			
			File fpath = new File(filepathToSave);
			
			if (tracker != null)
				tracker.println("[" + remoteFid + "] downloading and saving here:" + fpath);
			
			if (!fpath.getParentFile().exists())
				fpath.getParentFile().mkdirs();
			
			// Append mode makes a resumed download continue after the bytes already on disk, and
			// the channel size gives that resume offset.
			FileOutputStream file = new FileOutputStream(fpath, true);
			
			//look for disk file
			final String diskFN = FileNaming.getFileName(filepathToSave) + ".";
			File dir = FileNaming.getFileDir(filepathToSave);
			// A side file "<target>.<jobid>" keeps the server job id in its extension and, in XOR
			// mode, the last shift as text; the first match is used.
			String[] matches = dir.list(new FilenameFilter() {
	            public boolean accept(File dir, String name) {
	                return name.startsWith(diskFN);
	            }
	        });
			if ((matches != null) && (matches.length>0))
			{
				jobid = FileNaming.getFileExt(matches[0]);
				if (encMode == 1)
				{
					File f = new File(dir.getAbsolutePath() + File.separator + matches[0]);
					shift = Integer.parseInt(FileIO.toString(f, (int)f.length()));
				}
			}
			
			
			long currentSize = file.getChannel().size();
			
			// A file already at the remote size skips the loop and goes straight to
			// tracker.finish.
			if (currentSize >= remoteFileSz)
				finish = true;
			
			
			
			totByteWrite = currentSize;

			httpc = new HttpClient(host, ctx.getSenderAlias(), ctx.getToken64());
			if (ctx.isSslProtocol())
				httpc.setHttps(ctx.isCheckServerNameCerts(), ctx.isAcceptAnyServerCerts());

			if (tracker != null)
				tracker.setSizes(currentSize, remoteFileSz, chkPointSizeByte); 

			// Example: empty file, 64 KB checkpoint gives a first range of 0..65535.
			long rangeLo = currentSize, rangeHi = rangeLo + chkPointSizeByte - 1;

			MSCypher cypher = null;
			
			try
			{
				while (!finish)
				{
					
					if ((tracker != null) && (tracker.isSuspended()))
					{
						System.out.println("[" + remoteFid + "] sleeping............" + Thread.currentThread().getId());
				        try
				        {
				          // The thread waits on its own Thread monitor and continues only when
				          // another thread notifies or interrupts it.
				          synchronized (Thread.currentThread())
				          {
				            Thread.currentThread().wait(); //may spend some time doing nothing
				          }
				        }
				        catch (InterruptedException e)
				        {
				          System.out.println("[" + remoteFid + "] wake up!");
				        }
				        System.out.println("[" + remoteFid + "] woke up............");
					}
					
					// Clamps the last range, e.g. size 100000 and rangeHi 131071 become 99999.
					if (rangeHi >= remoteFileSz)
						rangeHi = remoteFileSz - 1;
					
					httpc.setJobId(jobid);
					
					// XOR decryption needs a key first. A fresh download asks for byte 0 only,
					// which returns the AES-encrypted key block. A resume rebuilds the key from
					// the last chkPointSizeByte plaintext bytes on disk plus the saved shift.
					if ((encMode == 1) && (cypher == null))
					{
						if (currentSize == 0)
							rangeHi = 0;//first request fetches the XOR key block
						else
						{
							RandomAccessFile fileplain = new RandomAccessFile(fpath, "r");
							fileplain.seek(currentSize - chkPointSizeByte);
							byte[] chunk = new byte[chkPointSizeByte];
							fileplain.read(chunk);
							fileplain.getChannel().close();
							fileplain.close();
							fileplain = null;
							XOREncrypter xorc = new XOREncrypter(chunk, 0, chkPointSizeByte);
							xorc.setShift(shift);
							cypher = xorc;
						}
					}
					
					byte[] zipPart = httpc.getPartial(remoteFid, new long[]{rangeLo, rangeHi, remoteFileSz});
					
					// A null or empty reply is taken as the end of the file.
					if ((zipPart == null) || (zipPart.length == 0))
					{
						finish = true;
						break;
					}
					
					int blockSizeBytes=0;
					// For AES mode, or for the XOR key block, an AES cypher is built from the
					// first entry of the keys header and the IV header. In password mode that
					// header is "iv,salt" and the key comes from rPwd and the salt; otherwise
					// Profiler decrypts the session key for this user.
					if (cypher == null)
					{
						byte[] key = MSBase64codec.decode(httpc.getKeys().split(";")[0]);
						
						String[] ivCommaSalt = httpc.getIVB64().split(",");
						byte[] sessionKey, iv;
						
						if (rPwd == null)
						{
							sessionKey = Profiler.decryptForMe(ctx, key);
							iv = MSBase64codec.decode(ivCommaSalt[0]);
						}
						else
						{
							iv      = MSBase64codec.decode(ivCommaSalt[0]);
							byte[] salt    = MSBase64codec.decode(ivCommaSalt[1]);
							
							SecretKey pwdKey = AESEncrypter.generateSecretKey(rPwd, salt).key;
							
							sessionKey = pwdKey.getEncoded();
							if (tracker != null)
								tracker.printmore("salt=" + ivCommaSalt[1]);
						}
						cypher = new AESEncrypter(AESEncrypter.generateSecretKey(sessionKey), iv);
					}
					
					// Decrypts in place; byteWrite is the plaintext length.
					int byteWrite = cypher.decrypt(zipPart, zipPart.length, zipPart);
					//check for zip stream
					if ((byteWrite >= 3) && (zipPart[0] == (byte)0x78) && (zipPart[1] == (byte)0x01 || zipPart[1] == (byte)0x9c || zipPart[1] == (byte)0xda))
					{
						zipPart = zipper.expand(zipPart, byteWrite);
						byteWrite = zipPart.length;
					}

					int padding=0;
					// The reply to the 0..0 request is the XOR key, not file data. Nothing is
					// written, its length becomes the key size, padding skips the trailing AES
					// block when the key is cut out, and an empty XOREncrypter replaces the AES
					// cypher.
					if ((encMode == 1) && (rangeHi == 0) && (rangeLo == 0))
					{
						blockSizeBytes = byteWrite;
						padding = cypher.getBlockSize();
						cypher = new XOREncrypter();
					}
					else
					{
						file.write(zipPart, 0, byteWrite);
						file.flush();// save all buffers on disk
						totByteWrite += byteWrite;
						rangeLo += byteWrite;//next download should start from here
						blockSizeBytes = cypher.getBlockSize();
					}
					
					// Chaining: the last blockSizeBytes of this plaintext chunk become the key for
					// the next chunk, which mirrors upload. Example: length 65536, block 65536,
					// padding 0 gives offset 0; a negative offset is clamped to 0.
					if ((encMode == 1) && (zipPart.length >= blockSizeBytes))
					{
						int sxpos = zipPart.length - blockSizeBytes - padding;
						((XOREncrypter)cypher).setKeyClone(zipPart, (sxpos < 0) ? 0 : sxpos, blockSizeBytes);
						shift = ((XOREncrypter)cypher).getShift();
					}
					
					// The first job id the server returns is saved with the current shift so that
					// a later call can resume.
					if (jobid == null)
					{
						jobid = httpc.getJobId();
						if (jobid != null)
							FileIO.toFile(shift + "", filepathToSave + "." + jobid);
					}

					// Example: rangeLo 65536 after writing 65536 bytes gives a next range of
					// 65536..131071.
					chkPointSizeByte = byteWrite;
					rangeHi = rangeLo + byteWrite - 1;
					if (tracker != null)
						tracker.progress(rangeHi);
				}
			}
			catch (Exception e)
			{
				// A loop failure still falls through to close the file and return the count
				// written so far.
				e.printStackTrace();
				if (tracker != null)
					tracker.println("\n[" + remoteFid + "] Download request exception: " + httpc.getLastMsg() + "] ends with error: " + e.getMessage());
				if (tracker != null)
					tracker.abort();
			}
			file.close();
			file = null;
			fpath = null;
			if ((finish) && (tracker!=null))
				tracker.finish();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (tracker != null)
				tracker.abort();
			return -3;
		}

		return totByteWrite;
	}

	public long upload(String host, MsgsToSend.Msg msg)
	{
		// upload prints its steps to the tracker, so a silent one stands in for none
		return upload(host, msg, new DefaultTracker(NullOutputStream.createNullStream(), false));
	}
	
	/**
	 * Returns the plaintext bytes sent during this call (rangeLo - remoteSize). The outcome goes
	 * into msg.status: W while running; X, F or S when the file is read to its end; E on an error
	 * before the whole file is sent. A null remote id starts a new transmission, and any other id
	 * resumes one.
	 */
	public long upload(String host, MsgsToSend.Msg msg, ITracker tracker)
	{
		if (!msg.checkConsistency())
			throw new RuntimeException("Message: " + msg.toString() + " is not correct.");

		final String remoteFilename = msg.remoteFile.value;
		final String filepathToRead = msg.localFilepath;
		String remoteFid = msg.remoteFile.id;
		
		long remoteSize = 0, size;
		long rangeHi = 0, rangeLo = 0;
		String msg64;
		HttpClient httpc = null;
		size = 0;
						
		// The compressor follows the message's level and also replaces the one download uses.
		zipper = new MSBasicCompressor(msg.compressLevel);
		
		String shift = msg.remoteFile.shift;
		
		RandomAccessFile file = null;

		try
		{
			msg.status = MsgStatus.W;
			msg.statusDetails = MsgStatus.W.longValue;
			
			MSCypher cypher = null;
			
			httpc = new HttpClient(host, ctx.getSenderAlias(), ctx.getToken64());
			if (ctx.isSslProtocol())
				httpc.setHttps(ctx.isCheckServerNameCerts(), ctx.isAcceptAnyServerCerts());


			File fileref = new File(filepathToRead);
			// A relative path not found as given is tried again under the context's default output
			// path.
			if (!fileref.exists() && !fileref.isAbsolute())
				fileref = new File(ctx.getDefaultOutPath() + filepathToRead);
			
			if (!fileref.exists())
				throw new Exception("Local File Not Found: " + filepathToRead);

			size = fileref.length();
			
			tracker.printmore("[" + remoteFid + "] Local File Size:\t" + size);
			
			file = new RandomAccessFile(fileref, "r");
			
			int lastBlockSize = msg.checkPointInKb * 1024;

			if (remoteFid == null)
			{
				// Without a password the key source is a random long as text; with one it is the
				// password itself. The returned wrapper also carries the salt.
				String sessionKey = ((msg.rPwd == null) ? new SecureRandom().nextLong() + "" : msg.rPwd);
				
				SecretKeyWrapper secretKW = AESEncrypter.generateSecretKey(sessionKey);
				
				tracker.printmore("\nsalt=" + MSBase64codec.encode(secretKW.salt));

				this.secret = secretKW.key;
				
				AESEncrypter aes = new AESEncrypter(this.secret);
				
				// Only password mode sends ",salt" after the IV, which matches the split in
				// download.
				String salt2send = msg.rPwd == null ? "" : "," + MSBase64codec.encode(secretKW.salt);

				httpc.setIVB64(MSBase64codec.encode(aes.getIV()) + salt2send);

				// Must run after this.secret is set, because setTo encrypts that secret for each
				// recipient.
				setTo(msg.getToAliases().split(";"), msg.rPwd);
				
				
				httpc.setTo(to);
				httpc.setKeys(keysB64);
				httpc.setLifeh(msg.lifeh);
				
				msg.toAliases = to;
				
				byte[] payload = null;
				int payloadsize=0; 
				
				// XOR mode makes a random key of checkpoint size, AES-encrypts it and sends it as
				// the create payload; this is the block download fetches with its 0..0 request.
				// The buffer has room for one extra AES block.
				if (msg.encMode == 1)
				{
					XOREncrypter xorc = new XOREncrypter(lastBlockSize);
					byte[] keyenc = new byte[xorc.getKey().length + aes.getBlockSize()];
					payloadsize = aes.encrypt(xorc.getKey(), 0, msg.checkPointInKb * 1024, keyenc);
					payload = keyenc;
					cypher = xorc;

					msg.remoteFile.shift = "" + xorc.getShift();
				}
				else
				{
					cypher = aes;
					msg.remoteFile.shift = "";
				}
				
				// Any reply other than 201 Created fails, with the returned id and the code in the
				// message.
				remoteFid = httpc.create(remoteFilename, new long[]{0, 0, size}, payload, 0, payloadsize);
				
				if (httpc.getLastCode() != HttpURLConnection.HTTP_CREATED)
					throw new Exception(remoteFid + "," + httpc.getLastCode());
				
				// Saves id, IV and secret through msg.father.update so that a later call can take
				// the resume branch.
				msg.remoteFile.id = remoteFid;
				msg.remoteFile.value = remoteFilename;
				msg.remoteFile.IVB64 = httpc.getIVB64();
				msg.remoteFile.secretB64 = MSBase64codec.encode(this.secret.getEncoded());
				msg.father.update();
				
				tracker.println("NEW transmission. ID: " + msg.remoteFile.id + "; Report: " + msg.father.filename);
			}
			else
			{
				tracker.println("REC transmission. ID: " + msg.remoteFile.id + "; Report: " + msg.father.filename);

				// The resume offset is the size the server already holds.
				remoteSize = httpc.getRemoteSize(remoteFid);
				
				if (msg.encMode == 1)
				{
					// The XOR key must be the same plaintext block download uses: the
					// checkpoint-sized block just before remoteSize, plus the saved shift.
					// Example: remoteSize 131072 and block 65536 gives seek 65536.
					if (remoteSize>0)
					{
						file.seek(remoteSize - lastBlockSize);
						byte[] newkey = new byte[lastBlockSize];
						int n = file.read(newkey);
						if (n < newkey.length)
							throw new Exception(msg.remoteFile.value + " has no enough bytes on disk to create XOR key.");
						XOREncrypter xorc = new XOREncrypter(newkey, 0, newkey.length);
						xorc.setShift(Integer.parseInt(shift));
						cypher = xorc;
					}
					else
					{
						// no data block was sent yet: a new XOR key replaces the key block, under the saved AES secret
						XOREncrypter xorc = new XOREncrypter(lastBlockSize);
						AESEncrypter aes = new AESEncrypter(AESEncrypter.generateSecretKey(MSBase64codec.decode(msg.remoteFile.secretB64)),
								MSBase64codec.decode(msg.remoteFile.IVB64.split(",")[0]));
						byte[] keyenc = new byte[lastBlockSize + aes.getBlockSize()];
						httpc.setPartial(remoteFid, new long[]{0, 0, size}, keyenc, 0, aes.encrypt(xorc.getKey(), 0, lastBlockSize, keyenc));
						msg.remoteFile.shift = "" + xorc.getShift();
						msg.father.update();
						cypher = xorc;
					}
				}
				else
				{
					// AES mode reloads the saved secret and IV so that the resumed chunks continue
					// the same stream.
					byte[] secret = MSBase64codec.decode(msg.remoteFile.secretB64);
					byte[] iv = MSBase64codec.decode(msg.remoteFile.IVB64);
					this.secret = AESEncrypter.generateSecretKey(secret);
					
					AESEncrypter aes = new AESEncrypter(this.secret, iv);
					
					httpc.setIVB64(MSBase64codec.encode(aes.getIV()));
					
					cypher = aes;
				}
				
				rangeLo = remoteSize;
			}
			
			tracker.printmore("[" + remoteFid + "] Compression: " + msg.compressLevel);
			tracker.printmore("[" + remoteFid + "] Remote File Size:\t" + remoteSize);

			if (rangeLo > 0)
				file.seek(rangeLo);
			
			// The pack picks the read size and buffers from the checkpoint, the default
			// checkpoint, the network maximum, the cipher block and the level. checkPointInKb is
			// updated so that the saved record matches.
			MSCompressPack pack = new MSCompressPack(lastBlockSize, ctx.getDefaultChkPointKb(), MAX_BLOCK_NETW_SIZE, cypher.getBlockSize(), msg.compressLevel);

			msg.checkPointInKb = pack.blockSizeToRead / 1024;
			
			httpc.setBlockSizeInBytes(pack.blockSizeToRead);
			
			if (tracker != null)
				tracker.setSizes(remoteSize, size, pack.blockSizeToRead);
			
			// Keeps each chunk's plaintext tail, copied before the in-place compression and
			// encryption overwrite the buffer.
			byte[] newkey = new byte[lastBlockSize];

			
			while (true)
			{
				if ((tracker != null) && (tracker.isSuspended()))
				{
					tracker.printmore("[" + remoteFid + "] sleeping............" + Thread.currentThread().getId());
			        try
			        {
			          synchronized (Thread.currentThread())
			          {
			            Thread.currentThread().wait(); //may spend some time doing nothing
			          }
			        }
			        catch (InterruptedException e)
			        {
			          tracker.printmore("[" + remoteFid + "] wake up!");
			        }
			        tracker.printmore("[" + remoteFid + "] woke up............");
				}
				
				if ((tracker != null) && (tracker.isCancelled()))
				{
					tracker.printmore("[" + remoteFid + "] CANCELLED............");
					break;
				}
				
				int byteRead = file.read(pack.clrtxt, 0, pack.blockSizeToRead);

				// At end of file: X if the server already had the full size, F if everything was
				// sent, S otherwise.
				if (byteRead <= 0)
				{
					if (remoteSize >= size)
					{
						msg.status = MsgStatus.X;
						msg.statusDetails = "The file exists on the server";
					}
					else if (rangeLo >= size)
					{
						msg.status = MsgStatus.F;
						msg.statusDetails = "The file was sent encrypted and compressed";
					}
					else
					{
						msg.status = MsgStatus.S;
						msg.statusDetails = "The process was suspended because unexpected EOF was reached after " + rangeHi + " bytes were sent."; 
					}
					break;
				}

				pack.ciptxt = pack.clrtxt;
				pack.clen = byteRead; 
				
				if ((msg.encMode == 1) && (byteRead >= newkey.length))
					System.arraycopy(pack.clrtxt, byteRead - newkey.length, newkey, 0, newkey.length);


				float crate = 1;
				
				if ((zipper != null) && (msg.compressLevel != MSCompressLevel.NONE))
				{
					// Example: 65536 bytes packed to 40000 gives crate ≈ 0.61, and adjust may pick
					// another level for the next chunks.
					zipper.compress(pack, byteRead);
					crate = ((float)pack.clen)/((float)byteRead);
					msg.compressLevel = pack.adjust(msg.compressLevel, crate, byteRead);
				}
				
				pack.clen = cypher.encrypt(pack.ciptxt, 0, pack.clen, pack.ciptxt); //send encrypted Compressed bytes
				
				// The next chunk's XOR key is this chunk's plaintext tail, in step with download.
				if (msg.encMode == 1)
					((XOREncrypter)cypher).setKeyClone(newkey, newkey.length);
				
				// Ranges count plaintext bytes, not encrypted ones. Example: rangeLo 0 and
				// byteRead 65536 gives 0..65535.
				rangeHi = rangeLo + byteRead - 1;

				// A 5xx reply, or a reply count lower than the bytes sent, is retried after the
				// retry interval up to |retries| times (3 means 4 tries). A 4xx reply fails at
				// once, and a non-numeric reply throws without a retry.
				int connRetries = Math.abs(ctx.getRetries());
				
				while (true)
				{
					try
					{
						msg64 = httpc.setPartial(remoteFid, new long[]{rangeLo, rangeHi, size}, pack.ciptxt, 0, pack.clen);
						if (httpc.getLastCode() >= HttpURLConnection.HTTP_INTERNAL_ERROR)
							throw new ConnectException(msg64);
						else if (httpc.getLastCode() >= HttpURLConnection.HTTP_BAD_REQUEST)
							throw new Exception(msg64);
						else if (Integer.parseInt(msg64) < pack.clen)
							throw new ConnectException(msg64);
						else
							break;//OK
						
					}
					catch (ConnectException cex)
					{
						tracker.printmore("ConnectException..." + cex.getMessage());
						if (--connRetries >= 0)
						{
							try
							{
								tracker.printmore("retry...");
								Thread.sleep(ctx.getRetryIntervalMsecs());
							}
							catch (Exception e){}
						}
						else
						{
							throw new Exception(cex.getMessage());
						}
					}
				} 
				rangeLo = rangeHi + 1;
				if (tracker != null)
					tracker.progress(rangeLo - remoteSize);
			}

			if ((tracker != null) && (rangeLo >= size))
				tracker.finish();
		}
		catch (Exception e)
		{
			tracker.printmore(e.getMessage());
			if (tracker != null)
				tracker.abort();
			msg.statusDetails  = e.getMessage();
			// E is set only when the whole file was not sent.
			if (rangeLo < size)
				msg.status = MsgStatus.E;
		}
		finally
		{
			try
			{
				tracker.printmore("file closing...");
				// Close errors are ignored, and so is the null file left when the error came
				// before the file was opened.
				file.getChannel().close();
				file.close();
			}
			catch (IOException ioe)
			{
			}
			catch (NullPointerException npe1)
			{
			} 
		}

		return rangeLo - remoteSize;
	}
	
	
	 /**
	  * AES-decrypts a whole downloaded file using the keys and IV from httpc's last reply, reading
	  * blocks of the server's block size plus one AES block. It returns 0 for a null httpc. The
	  * input is deleted only if deleteTemp is set and either no size is given or the size matches:
	  * 5000 expected against 4990 written keeps it.
	  */
	 public long decrypt(String filepathToDecrypt, String filepathToSave, HttpClient httpc, boolean deleteTemp, long remoteFileSzToCheck) throws Exception
	 {
		if (httpc==null)
			return 0;

		int blockSizeBytes = httpc.getBlockSizeInBytes(); // Download is controlled by Server, chunk size is the one sent back
		byte[] key = MSBase64codec.decode(httpc.getKeys().split(";")[0]);
		byte[] sessionKey = Profiler.decryptForMe(ctx, key);
		
		byte[] iv = MSBase64codec.decode(httpc.getIVB64());
		
		File fin = new File(filepathToDecrypt);
		FileInputStream filein = new FileInputStream(fin);

		FileOutputStream fileout = new FileOutputStream(new File(filepathToSave));
		
		AESEncrypter aes = new AESEncrypter(AESEncrypter.generateSecretKey(sessionKey), iv);
		
		byte[] block = new byte[blockSizeBytes + aes.getBlockSize()];
		
		int byteRead = filein.read(block);
		long totByteWrotten = 0;

		
		while (byteRead > 0)
		{
			int byteWrite = aes.decrypt(block, byteRead, block);
			
			fileout.write(block, 0, byteWrite);
			totByteWrotten += byteWrite;
			byteRead = filein.read(block);
		}
		
		filein.close();
		
		if (deleteTemp && ((remoteFileSzToCheck <= 0) || ( remoteFileSzToCheck >0 && remoteFileSzToCheck == totByteWrotten)))
			fin.delete();
			
		fileout.flush();
		fileout.close();
		return totByteWrotten;
	 }

	 /**
	  * Lets a caller supply the key that setTo encrypts without running upload.
	  */
	 public void setSecret(SecretKey secret)
	 {
		 this.secret = secret;
	 }
	 
	 /**
	  * Rows are comma-separated. A name longer than 16 characters is cut with "...", e.g. a
	  * 20-character name loses characters 13..16 and becomes 19 long. Then the text from the first
	  * "." after the name up to the next comma is removed.
	  */
	 public void printFileList(String host, boolean onlyNew, ITracker tracker) throws Exception
	 {
		int maxFilenameLen = 16;
		
		HttpClient httpc = new HttpClient(host, ctx.getSenderAlias(), ctx.getToken64());
		if (ctx.isSslProtocol())
			httpc.setHttps(ctx.isCheckServerNameCerts(), ctx.isAcceptAnyServerCerts());

		String[] list = httpc.getFiles(onlyNew);
		
		tracker.println("Total "+ (onlyNew?"(new) ":"") + "files on the remote server: " + list.length);
		
		if (list.length > 0)
		{
			for (int i=0; i < list.length; i++)
			{
				String row = list[i];
				int pos = row.indexOf(",");
				if (pos > maxFilenameLen)
				{
					row = row.replace(row.substring(maxFilenameLen-3, pos-3), "...");
					pos = maxFilenameLen+3;
				}
				
				pos = row.indexOf(".", pos);
				int pos2 = row.indexOf(",", pos);
				row = row.substring(0, pos) + row.substring(pos2);
				list[i] = row;
			}

			tracker.println(String.format("%-19s %-19s %-4s %-12s %10s %10s", "Filename", "Datetime", "Life", "From", "Size", "FileId"));
			tracker.println(String.format("%-19s %-19s %-4s %-12s %10s %10s", "--------", "--------", "----", "----", "----", "------"));

			for (String f : list)
			{
				// Each row is split into the six columns the format expects.
				String formatted = String.format("%-19s %-19s %4s %-12s %10s %10s", (Object[])f.split(","));
				tracker.println(formatted);
			}
		}
	 }
	
	 /**
	  * Turns the server list into MsgsToRecv, using field 0 as the name, 3 as the sender, 4 as the
	  * size and 5 as the id. With criteria, only entries it matches are kept, and they take its
	  * password and its option (falling back to the option argument).
	  */
	 public MsgsToRecv getMessageListByPartialMsg(MsgsToRecv criteria, DwnlOption option, boolean onlyNew) throws Exception
	 {
		HttpClient httpc = new HttpClient(ctx.getHostAndPort(), ctx.getSenderAlias(), ctx.getToken64());
		if (ctx.isSslProtocol())
			httpc.setHttps(ctx.isCheckServerNameCerts(), ctx.isAcceptAnyServerCerts());
		
		String[] list = httpc.getFiles(onlyNew);
		MsgsToRecv msgs = new MsgsToRecv();
		MsgsToRecv.Msg msg = null, msg2 = null;
	
		for (String f : list)
		{
			String[] fields = f.split(",");
			if (criteria == null || (criteria != null && (msg2 = criteria.retrieveAMsg(fields[5], fields[3], fields[0])) != null))
			{
				msg = new MsgsToRecv.Msg();
				msg.setRemoteFileId(fields[5]);
				msg.setRemoteFilename(fields[0]);
				msg.setFromAlias(fields[3]);
				msg.setRemoteFileSz(Long.parseLong(fields[4]));
				if (msg2 != null)
					msg.setRPwd(msg2.getRPwd());
				msg.option = msg2 != null && msg2.option != null ? msg2.option  : option;
				
				msgs.addMsg(msg);
			}
		}
		
		return msgs;
	 }
	 
	 /**
	  * Reorders each row into 7 slots: "0", then fields 0, 3, 1, 2, 4 and 6. The shared array is
	  * cloned because it is reused for each row.
	  */
	 public List<String[]> getFilenameList(String host, boolean onlyNew) throws Exception
	 {
		HttpClient httpc = new HttpClient(host, ctx.getSenderAlias(), ctx.getToken64());
		if (ctx.isSslProtocol())
			httpc.setHttps(ctx.isCheckServerNameCerts(), ctx.isAcceptAnyServerCerts());

		String[] list = httpc.getFiles(onlyNew);
		List<String[]> fns = new Vector<String[]>(list.length);
		String[] fullRes = new String[7];
		fullRes[0] = "0";
	
		for (String f : list)
		{
			String[] res = f.split(",");
			fullRes[1] = res[0];
			fullRes[2] = res[3];
			fullRes[3] = res[1];
			fullRes[4] = res[2];
			fullRes[5] = res[4];
			fullRes[6] = res[6];
			fns.add(fullRes.clone());
		}
		return fns;
	 }

	 /**
	  * Returns 1 when a size query with range {0, 0, remoteFileSz} reports more than zero, and 0
	  * otherwise.
	  */
	 public int getEncMode(MsgsToRecv.Msg msg) throws Exception
	 {
		HttpClient httpc = new HttpClient(ctx.getHostAndPort(), ctx.getSenderAlias(), ctx.getToken64());
		if (ctx.isSslProtocol())
			httpc.setHttps(ctx.isCheckServerNameCerts(), ctx.isAcceptAnyServerCerts());

		String remoteFileId = msg.getRemoteFileId();
		
		return (httpc.getRemoteSize(remoteFileId, new long[]{0, 0, msg.getRemoteFileSz()}) > 0) ? 1 : 0;
	 }
	 
	 
	 /**
	  * Clears the context token only on 200 and returns the server's reply; any failure yields
	  * null after a tracker message.
	  */
	 public String logout(ITracker tracker)
	 {
		try
		{
			HttpClient httpc = new HttpClient(ctx.getHostAndPort(), ctx.getSenderAlias(), ctx.getToken64());
			if (ctx.isSslProtocol())
				httpc.setHttps(ctx.isCheckServerNameCerts(), ctx.isAcceptAnyServerCerts());

			String token64 = httpc.logout();
			if (httpc.getLastCode() != HttpURLConnection.HTTP_OK)
			{
				tracker.println("logout error for " + ctx.getSenderAlias());
				return null;
			}
			ctx.setToken64(null);
			return token64;
		}
		catch (Exception e)
		{
			tracker.println("Login exception for " + ctx.getSenderAlias() + ": " + e.getMessage());
			return null;
		}
	 }
	 public String login(ITracker tracker) throws Exception
	 {
		return login(tracker, null, null);
	 }
	 
	 /**
	 * Challenge/response login.
	 * rFID => -r value
	 * rPwd => -rpwd value; when set, the anonymous (password based) mode is used
	 * rFID == "0" => the decrypted challenge is returned instead of the session token
	 */
	 public String login(ITracker tracker, String rFID, String rPwd) throws Exception
	 {
		 try
		 {
			// Built without a token, since the session is not open yet.
			HttpClient httpc = new HttpClient(ctx.getHostAndPort());
			if (ctx.isSslProtocol())
				httpc.setHttps(ctx.isCheckServerNameCerts(), ctx.isAcceptAnyServerCerts());

			String challger = rPwd == null ? ctx.getSenderAlias() : rFID + "/" + ctx.getSenderAlias();

			String chall64 = httpc.getChallenge64(challger);
			if (httpc.getLastCode() != HttpURLConnection.HTTP_OK)
			{
				tracker.println("Challenge error for " + ctx.getSenderAlias() + ": " + chall64);
				return null;
			}
			
			byte[] chall = MSBase64codec.decode(chall64);
			byte[] rsp;
			
			// Named users decrypt the challenge with their own key. Password mode decrypts it with
			// AES keyed by the password hash and the salt and IV the server sent; the hash of the
			// result is the response.
			if (rPwd == null) 
				rsp = Profiler.decryptForMe(ctx, chall);
			else
			{
				byte[] iv      = MSBase64codec.decode(httpc.getIVB64());
				byte[] salt    = MSBase64codec.decode(httpc.getSaltB64());
				String key = MSBase64codec.encode(MSKeyStoreUtil.hashIt(rPwd.getBytes("UTF-8")), 999);
				
				AESEncrypter aes = new AESEncrypter(AESEncrypter.generateSecretKey(key, salt).key, iv);
				rsp = aes.decrypt(chall);
			}
			
			byte[] hash = MSKeyStoreUtil.hashIt(rsp);
			String rsp64 = MSBase64codec.encode(hash);
			String token64 = httpc.setResponse64(ctx.getSenderAlias(), rsp64);
			if (httpc.getLastCode() != HttpURLConnection.HTTP_OK)
			{
				tracker.println("Response error for " + ctx.getSenderAlias() + ": " + token64);
				return null;
			}

			// The token is stored even when the challenge text is returned instead.
			ctx.setToken64(token64);
			
			//return the answer for "-chall"
			if ((rFID != null) && (rFID.equals("0")))
				token64 = new String(rsp, "UTF-8");

			return token64;
		 }
		 catch (Exception e)
		 {
			tracker.println((rPwd != null ? "Anonymous" : ctx.getSenderAlias()) + " login exception, -r " + rFID + ", -rpwd " + (rPwd == null ? null : "***") + ": " + e.getMessage());
			throw e;
		 }
	 }
	 
	 /**
	  * On failure the exception message is returned in place of the server's reply.
	  */
	 public String email(String fid, ITracker tracker)
	 {
		 try
		 {
			HttpClient httpc = new HttpClient(ctx.getHostAndPort(), ctx.getSenderAlias(), ctx.getToken64());
			if (ctx.isSslProtocol())
				httpc.setHttps(ctx.isCheckServerNameCerts(), ctx.isAcceptAnyServerCerts());

			return httpc.email(fid);
		 }
		 catch (Exception ex)
		 {
			 return ex.getMessage();
		 }

	}
}
