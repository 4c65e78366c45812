/*
 * Base class for contexts that JAXB saves as XML from the runtime subclass and restores through
 * loadFromFile. Reflection finds fields marked ContextPassword, either directly or inside
 * ContextPasswordContainer lists. When encryptPwdAtRest is set, those fields are AES-encrypted
 * with the instance salt appended before a save and decrypted after a load. Each save stores a
 * hash of the subclass's toString text, and checkMyHash recomputes it to detect edits to the file.
 * A salted PasswordHash guards the context password, which is held only after checkAndSetPwd or
 * changePwd succeeds.
 */
package org.mirebex.http.context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

import org.mirebex.http.context.helper.annotation.ContextPassword;
import org.mirebex.http.context.helper.annotation.ContextPasswordContainer;
import org.mirebex.http.exception.MSContextManipulationException;
import org.mirebex.http.exception.OwnerException;
import org.mirebex.security.AESEncrypter;
import org.mirebex.security.SecureRndGenerator;
import org.mirebex.security.keystore.MSKeyStoreUtil;
import org.mirebex.util.file.FileIO;
import org.mirebex.utils.codec.MSBase64codec;

@XmlRootElement
public abstract class AContext
	{
		/**
		 * Not written to XML; set by saveToFile and loadFromFile, and used as the target by
		 * saveToFile(boolean), which fails if no file was ever saved or loaded.
		 */
		@XmlTransient
		public String lastFilename = null;

		public static final String _UNREG_PREFIX = "(u)";

		// salted hash of a password (salt and hash are Base64 encoded)
		public static class PasswordHash
			{
				String salt;
				String hash;

				/**
				 * Draws 16 random salt bytes and hashes salt followed by the UTF-8 password bytes,
				 * so equal passwords give different hashes; both parts are stored Base64-encoded.
				 */
				public static PasswordHash createPHash(String pwd) throws IOException
					{
						byte[] salt = new byte[16];
						SecureRndGenerator.fill(salt);

						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						buffer.write(salt);
						buffer.write(pwd.getBytes("UTF-8"));

						PasswordHash phash = new PasswordHash();
						phash.salt = MSBase64codec.encode(salt);
						phash.hash = MSBase64codec.encode(MSKeyStoreUtil.hashIt(buffer.toByteArray()));
						return phash;
				}

				/**
				 * Rebuilds the same salt-then-password byte sequence from the stored Base64 salt
				 * and compares the Base64 hash strings, throwing OwnerException on mismatch.
				 */
				public void checkPwd(String pwdToCheck) throws OwnerException, IOException
					{
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						buffer.write(MSBase64codec.decode(salt));
						buffer.write(pwdToCheck.getBytes("UTF-8"));

						String pwdHash = MSBase64codec.encode(MSKeyStoreUtil.hashIt(buffer.toByteArray()));
						if(!hash.equals(pwdHash))
							throw new OwnerException("password not valid.");
				}

				public PasswordHash()
					{
						salt = null;
						hash = null;
				}

				public PasswordHash(String salt, String hash)
					{
						this.salt = salt;
						this.hash = hash;
				}

				public String getSalt()
					{
						return salt;
				}

				@XmlAttribute
				public void setSalt(String salt)
					{
						this.salt = salt;
				}

				public String getHash()
					{
						return hash;
				}

				@XmlValue
				public void setHash(String hash)
					{
						this.hash = hash;
				}
		}

		/**
		 * Held only in memory; filled by checkAndSetPwd or changePwd after the password is
		 * verified against contextPwdHash.
		 */
		private String contextPwd;// NOT AN XML Element!!!

		PasswordHash contextPwdHash;

		boolean encryptPwdAtRest;// at rest...

		@XmlTransient
		public String getContextPwd()
			{
				return contextPwd;
		}

		public PasswordHash getContextPwdHash()
			{
				return contextPwdHash;
		}

		@XmlElement
		public void setContextPwdHash(PasswordHash contactsPwdHash)
			{
				contextPwdHash = contactsPwdHash;
		}

		/**
		 * Clears the held password first, so a failed check leaves it null. A context with no
		 * stored hash throws NullPointerException here.
		 */
		public void checkAndSetPwd(String pwd) throws NullPointerException, OwnerException, IOException
			{
				this.contextPwd = null;

				contextPwdHash.checkPwd(pwd);

				this.contextPwd = pwd;
		}

		/**
		 * If no hash exists yet, any old password is accepted. On mismatch the stored hash is kept
		 * and the held password stays null; otherwise a fresh salted hash replaces it.
		 */
		public void changePwd(String pwd, String pwd2) throws NullPointerException, OwnerException, IOException
			{

				contextPwd = null;// old pwd

				if(contextPwdHash != null)
					contextPwdHash.checkPwd(pwd);//Will throw if mismatch

				contextPwdHash = PasswordHash.createPHash(pwd2);// new phash
				contextPwd = pwd2;// new pwd
		}

		public boolean isEncryptPwdAtRest()
			{
				return encryptPwdAtRest;
		}

		@XmlAttribute
		public void setEncryptPwdAtRest(boolean pwdEncrypted)
			{
				this.encryptPwdAtRest = pwdEncrypted;
		}

		/**
		 * Per-save salt appended to each password before encryption and stripped after decryption;
		 * written as an XML attribute only when encryptPwdAtRest is set.
		 */
		String salt = null;// random salt value... see also my hash

		static final AESEncrypter aes;
		/**
		 * Builds one AESEncrypter from fixed key and IV bytes, shared by all instances; if
		 * construction throws, the trace is printed and aes remains null.
		 */
		static
			{
				AESEncrypter aesTmp = null;
				byte[] tmpSec =
					{
							0x00, 0x00, 0x00, 0x00,
							0x00, 0x00, 0x00, 0x00,
							0x00, 0x00, 0x00, 0x00,
							0x00, 0x00, 0x00, 0x00
					};
				byte[] iv =
					{
							0x00, 0x00, 0x00, 0x00,
							0x00, 0x00, 0x00, 0x00,
							0x00, 0x00, 0x00, 0x00,
							0x00, 0x00, 0x00, 0x00
					};
				try
					{
						aesTmp = new AESEncrypter(AESEncrypter.generateSecretKey(tmpSec), iv);
				}
				catch (Exception e)
					{
						e.printStackTrace();
				}
				aes = aesTmp;
		}

		private void generateSalt()
			{
				this.salt = MSBase64codec.encode(SecureRndGenerator.fill(new byte[16]));
		}

		public String getSalt()
			{
				return salt;
		}

		@XmlAttribute
		public void setSalt(String salt)
			{
				this.salt = salt;
		}

		/**
		 * Ensures a trailing platform separator, e.g. "/tmp" becomes "/tmp/" on Unix-like systems,
		 * while "/tmp/" is returned unchanged.
		 */
		public static String adjustPathSeparator(String path)
			{
				if(!path.endsWith(File.separator))
					return path + File.separator;
				return path;
		}

		/**
		 * Integrity hash written with the XML; saveToStream sets it and checkMyHash compares
		 * against it.
		 */
		String hash;

		/**
		 * Hashes the UTF-8 bytes of toString(), so whatever the subclass includes in toString is
		 * what the integrity check covers.
		 */
		private String hashMe() throws UnsupportedEncodingException
			{
				String text = this.toString();
				byte[] hash = MSKeyStoreUtil.hashIt(text.getBytes("UTF-8"));
				return MSBase64codec.encode(hash);
		}

		/**
		 * Recomputes the hash from the current state and throws MSContextManipulationException
		 * when it differs from the stored value, including when none was stored.
		 */
		public void checkMyHash() throws UnsupportedEncodingException, MSContextManipulationException
			{
				String h = hashMe();
				if(!h.equals(hash))
					throw new MSContextManipulationException("HASH value is wrong."
							+ " Maybe the context file was changed without authorization.");
		}

		/**
		 * Subclasses must define this text; it is the input to the integrity hash.
		 */
		@Override
		public abstract String toString();

		/**
		 * With encryptPwdAtRest set, a decrypt pass runs under the current salt, then a new random
		 * salt is drawn and an encrypt pass runs under it, so each save uses a different salt.
		 */
		public void saveToStream(OutputStream out) throws JAXBException, UnsupportedEncodingException
			{
				if(encryptPwdAtRest)
					{// decrypt
						elaborateContextPasswords(false);

						generateSalt();// now I have a salt

						// encrypt again under the new salt
						elaborateContextPasswords(true);
				}
				else
					{
						setSalt(null);// i do not want to have this one
				}// on disk

				// Computed after the salt and password fields are final for this save, so the
				// stored hash matches the marshalled state.
				hash = hashMe();// my hash (dependent on salt...)

				// marshal
				JAXBContext jaxbContext = JAXBContext.newInstance(getClass());
				Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
				// output pretty printed
				jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
				jaxbMarshaller.marshal(this, out);

				// Reverses the encryption after writing, so the in-memory object keeps clear
				// passwords.
				if(encryptPwdAtRest)
					elaborateContextPasswords(false);// the live context keeps clear passwords
		}

		/**
		 * With backup set and an existing file, copies it first, e.g. ctx.xml to ctx.xml.bak.
		 * lastFilename is updated only after the write completes without throwing.
		 */
		public void saveToFile(String filename,
				boolean backup)
				throws IOException, JAXBException
			{
				File old = new File(filename);
				if(backup)
					{
						if(old.exists())
							{
								File bup = new File(filename + ".bak");
								FileIO.copyFile(old, bup);// backup
						}
				}

				try (FileOutputStream out = new FileOutputStream(old))
					{
						saveToStream(out);
				}
				lastFilename = filename;
		}

		public void saveToFile(boolean backup) throws IOException, JAXBException
			{
				saveToFile(lastFilename, backup);
		}

		/**
		 * The two-argument overloads pass decrypt as true; the File overloads record the absolute
		 * path as lastFilename.
		 */
		public static AContext loadFromFile(String filename,
				Class aClass,
				boolean decrypt)
				throws JAXBException, FileNotFoundException, UnsupportedEncodingException
			{
				return loadFromFile(filename, new FileInputStream(filename), aClass, decrypt);
		}

		public static AContext loadFromFile(String filename,
				Class aClass)
				throws JAXBException, FileNotFoundException, UnsupportedEncodingException
			{
				return loadFromFile(filename, new FileInputStream(filename), aClass, true);
		}

		public static AContext loadFromFile(File file, Class aClass, boolean decrypt) throws JAXBException, FileNotFoundException, UnsupportedEncodingException
			{
				return loadFromFile(file.getAbsolutePath(), new FileInputStream(file), aClass, decrypt);
		}

		public static AContext loadFromFile(File file, Class aClass) throws JAXBException, FileNotFoundException, UnsupportedEncodingException
			{
				return loadFromFile(file.getAbsolutePath(), new FileInputStream(file), aClass, true);
		}

		/**
		 * Unmarshals with the class passed in, casts the root to AContext and always closes the
		 * stream, ignoring close errors. It then optionally decrypts the password fields using the
		 * salt read from the file.
		 */
		public static AContext loadFromFile(String filename,
				InputStream file,
				Class aClass,
				boolean decrypt)
				throws JAXBException, UnsupportedEncodingException
			{
				JAXBContext jaxbContext = JAXBContext.newInstance(aClass);

				Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
				AContext aCtx;
				try
					{
						aCtx = (AContext) jaxbUnmarshaller.unmarshal(file);
				}
				finally
					{
						try
							{
								file.close();
						}
						catch (IOException e)
							{}
				}

				if(decrypt)
					{
						aCtx.elaborateContextPasswords(false);// *** pwd **
				}

				// Recorded so that a later saveToFile(boolean) writes back to the same place.
				aCtx.lastFilename = filename;

				return aCtx;
		}

		/**
		 * Returns true only if at least one non-blank password field was processed;
		 * decryptPasswords follows the same rule.
		 */
		public boolean encryptPasswords()
			{
				if(elaborateContextPasswords(true) > 0)
					return true;
				return false;
		}

		public boolean decryptPasswords()
			{
				if(elaborateContextPasswords(false) > 0)
					return true;
				return false;
		}

		@XmlElement
		public void setHash(String hash)
			{
				this.hash = hash;
		}

		public String getHash()
			{
				return this.hash;
		}

		// walks the class hierarchy and encrypts/decrypts every annotated password field
		private int elaborateContextPasswords(boolean encrypt)
			{
				Class cl = this.getClass();

				int count = 0;
				// getDeclaredFields returns only one class's own fields, so the loop climbs from
				// the runtime class up to, but not including, Object. For a subclass of AContext,
				// the subclass fields are handled first, then those of AContext.
				while (cl != null && cl != Object.class)
					{
						count += elaborateContextPasswords(this, cl.getDeclaredFields(), encrypt);
						cl = cl.getSuperclass();
				}
				return count;
		}

		/**
		 * Handles String fields marked ContextPassword, and list fields marked
		 * ContextPasswordContainer by recursing into each element's own declared fields, not its
		 * superclasses. Returns the number of fields rewritten.
		 */
		private int elaborateContextPasswords(Object object, Field[] fields, boolean encrypt)
			{
				String pwd;
				ContextPasswordContainer annosC;
				ContextPassword annos;

				int totPwds = 0;
				for (Field field : fields)
					{
						annos = field.getAnnotation(ContextPassword.class);
						if(annos != null)
							{
								try
									{
										field.setAccessible(true);
										pwd = (String) field.get(object);
										// Null or whitespace-only passwords are left untouched and
										// not counted.
										if(pwd != null && pwd.trim().length() != 0)
											{

												if(encrypt)
													{
														// With password "abc" and salt "XYZ", "abcXYZ" is
														// encrypted and stored Base64-encoded.
														pwd = pwd + getSalt();
														byte[] fedCry = aes.encrypt(pwd.getBytes("UTF-8"));
														pwd = MSBase64codec.encode(fedCry);
												}
												else
													{
														byte[] feddDecrypted = aes.decrypt(MSBase64codec.decode(pwd));
														pwd = new String(feddDecrypted, "UTF-8");
														// Decrypting yields "abcXYZ"; indexOf("XYZ") is 3,
														// so substring(0, 3) restores "abc".
														pwd = pwd.substring(0, pwd.indexOf(salt));// get rid of the
														// salt dude
												}

												field.set(object, pwd);
												totPwds++;
										}

								}
								catch (Exception e)
									{
								}
						}
						else
							{ // it is not a contexPassword.. maybe it is a
								// list of elements
								annosC = field.getAnnotation(ContextPasswordContainer.class);
								if(annosC != null)
									{
										try
											{
												field.setAccessible(true);
												Object obj = field.get(object);
												List<Object> list = (List<Object>) obj;
												for (Object o : list)
													{
														totPwds += elaborateContextPasswords(o, o.getClass().getDeclaredFields(), encrypt);
												}
										}
										catch (IllegalArgumentException | IllegalAccessException e)
											{}
								}
						}// end else

				}// end for
				return totPwds;
		}// end function
	}
