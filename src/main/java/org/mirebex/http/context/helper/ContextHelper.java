/*
 * Command-line tool for profile files. With -new it builds an example client or server context
 * from a bundled empty XML template and saves it. Otherwise it loads an existing file, checks the
 * password, and turns password encryption at rest on with -enc or off with -dec. main reads its
 * options through CommandLineHelper, while the helper methods build the contexts and encrypt a
 * PKCS12 private key into a ClientContext.EncPrivKey.
 */
package org.mirebex.http.context.helper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;

import javax.xml.bind.JAXBException;

import org.mirebex.http.context.AContext;
import org.mirebex.http.exception.MSContextManipulationException;
import org.mirebex.http.exception.OwnerException;
import org.mirebex.resource.helper.ResourceHelper;
import org.mirebex.security.AESEncrypter;
import org.mirebex.security.SecretKeyWrapper;
import org.mirebex.security.keystore.MSKeyStoreUtil;
import org.mirebex.utils.codec.MSBase64codec;

/**
 * Just an helper for creating test case and creating profiles using commandline arguments.
 * 
 *
 */
public class ContextHelper {

	/**
	 * Load empty model
	 * 
	 * @throws UnsupportedEncodingException
	 */
	@SuppressWarnings("unchecked")
	private static AContext loadAContextExample(final boolean isServerCtx) throws JAXBException, IOException, MSContextManipulationException, UnsupportedEncodingException {
		// Templates are read through ResourceHelper from /html/admin/ctx/, with a separate empty
		// file per context type.
		final String ctxName = isServerCtx ? "ServerContext-empty.xml" : "ClientContext-empty.xml";
		final InputStream ctxFile = ResourceHelper.getResourceAsStream(null, "/html/admin/ctx/" + ctxName);
		final AContext ctx = AContext.loadFromFile(null, ctxFile, isServerCtx ? ServerContext.class : ClientContext.class, false);
		return ctx;
	}

	public static ClientContext createClientContextExample() throws JAXBException, IOException, MSContextManipulationException, UnsupportedEncodingException {
		final ClientContext ctx = (ClientContext) loadAContextExample(false);
		// The provider attributes record the vendor and version of the running JRE.
		ctx.setProviderName(System.getProperty("java.vendor"));
		ctx.setProviderVersion(System.getProperty("java.version"));
		return ctx;
	}

	public static ServerContext createServerContextExample() throws JAXBException, IOException, MSContextManipulationException, UnsupportedEncodingException {
		final ServerContext ctx = (ServerContext) loadAContextExample(true);
		// The example server context gets two admin entries with fixed passwords.
		ctx.addAdmin(new ServerContext.ServerAdmin("admin1", "password"));
		ctx.addAdmin(new ServerContext.ServerAdmin("admin2", "change me soon"));
		return ctx;
	}

	/**
	 * The private key of the PKCS12 file as PKCS#8, AES-encrypted under the profile password.
	 */
	private static ClientContext.EncPrivKey encryptPrivKey(final String p12, final String p12pwd, final String pwd) throws GeneralSecurityException, IOException {
		final PrivateKey key = MSKeyStoreUtil.getPrivateKey(null, p12, p12pwd);
		// A PKCS12 file without a private key stops creation with an IOException, which main turns
		// into exit code 11.
		if (key == null)
			throw new IOException("no private key in " + p12);
		final SecretKeyWrapper secret = AESEncrypter.generateSecretKey(pwd);
		// The IV is taken from the same AESEncrypter instance that encrypts, so both must come
		// from one object. The salt from key generation and that IV are stored as Base64 beside
		// the Base64 ciphertext.
		final AESEncrypter aes = new AESEncrypter(secret.key);
		return new ClientContext.EncPrivKey(MSBase64codec.encode(secret.salt), MSBase64codec.encode(aes.getIV()), MSBase64codec.encode(aes.encrypt(key.getEncoded()), 64));
	}

	/**
	 * On error the process exits with <code>10</code> for NullPointerException, <code>11</code> for IOException, <code>12</code> for
	 * OwnerException, <code>15</code> for generic exception.
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(final String[] args) throws Exception {
		// Fewer than two arguments only prints the usage line and returns normally, without an
		// exit code.
		if (args.length < 2) {
			System.out.println("usage: ContextHelper -[new|enc|dec] -[srv|clt] -c <context filepath> -p <password> [-p12 <PKCS12 file> -p12pwd <PKCS12 password>]");
			return;
		}
		try {
			final boolean isServerCtx = CommandLineHelper.existParam(args, "-srv");
			// Without -c the file defaults to server.xml for -srv and to profile.xml otherwise.
			final String filename = CommandLineHelper.getParam(args, "-c", isServerCtx ? CommandLineHelper.DEF_SERVERNAME : CommandLineHelper.DEF_PROFILENAME);
			System.out.println("Context Type:\t<" + (isServerCtx ? "ServerContext>" : "ClientContext>"));
			System.out.println("Context Path:\t" + filename);
			// The password is read, or prompted for, before any operation is chosen, so every path
			// needs it.
			final String pwd = CommandLineHelper.getPassword(args, "-p", "Please Enter Profile Password: ");
			
			/*
			 * this command creates a context example
			 */
			if (CommandLineHelper.existParam(args, "-new")) {
				System.out.println("Operation:\tExample Context creation");
				final AContext ctx = isServerCtx ? createServerContextExample() : createClientContextExample();
				ctx.changePwd(null, pwd);
				final String p12 = CommandLineHelper.getParam(args, "-p12");
				// The key is only added to client contexts; -p12 together with -srv is ignored,
				// and its password is never asked for.
				if (p12 != null && !isServerCtx)
					((ClientContext) ctx).setKey(encryptPrivKey(p12, CommandLineHelper.getPassword(args, "-p12pwd", "Please Enter PKCS12 Password: "), pwd));
				ctx.saveToFile(filename, false);
				System.out.println("Context created:\t" + filename);
				return;
			}
			
			final File ctxFile = new File(filename);
			// A missing file only prints a message, and main returns normally instead of exiting
			// with a code.
			if(!ctxFile.exists()){
				System.out.println("File does not exist:\t" + filename);
				return;
			}

			final AContext ctx = AContext.loadFromFile(filename, isServerCtx ? ServerContext.class : ClientContext.class, true);
			ctx.checkAndSetPwd(pwd);

			// -enc is checked before -dec, so with both only -enc runs; with neither, the file is
			// loaded and checked but not saved.
			if (CommandLineHelper.existParam(args, "-enc")) {
				System.out.println("Operation:\tPassword(s) encryption");
				// An already encrypted file is left untouched, and nothing is saved.
				if (ctx.isEncryptPwdAtRest()) {
					System.out.println("From xml file it seems the passwords are encrypted. No further encryption took place.");
					return;
				}
				// else
				ctx.setEncryptPwdAtRest(true);
				ctx.saveToFile(filename, true);
				return;
			}

			if (CommandLineHelper.existParam(args, "-dec")) {
				System.out.println("Operation:\tPassword(s) decryption");
				if (!ctx.isEncryptPwdAtRest()) {
					System.out.println("From xml file it seems the passwords are NOT encrypted. No further decryption took place.");
					return;
				}
				// else
				ctx.setEncryptPwdAtRest(false);
				ctx.saveToFile(filename, true);
				return;
			}
		} catch (final NullPointerException nex) {
			System.err.println("Unexpected Exception: " + nex.getMessage());
			System.exit(10);
		} catch (final IOException ioex) {
			System.err.println("Operation Exception: " + ioex.getMessage());
			System.exit(11);
		} catch (final OwnerException onex) {
			System.err.println("Profile owner seems to be not correct: " + onex.getMessage());
			System.exit(12);
		} catch (final Exception gex) {
			System.err.println("Generic Error: " + gex.getMessage());
			System.exit(15);
		}
	}

}
