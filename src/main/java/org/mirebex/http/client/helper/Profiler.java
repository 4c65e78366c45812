package org.mirebex.http.client.helper;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.List;

import org.mirebex.http.context.helper.ClientContext;
import org.mirebex.security.AESEncrypter;
import org.mirebex.security.keystore.MSKeyStoreUtil;
import org.mirebex.utils.codec.MSBase64codec;

/**
 * Reads what a profile holds: the certificates of its contacts and the private key of its user.
 */
public class Profiler
{
	public static HashMap<String, String> convertToHashMap(List<ClientContext.Contact> contacts)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		for (ClientContext.Contact c : contacts)
			map.put(c.getAlias(), c.getCert());
		return map;
	}

	/**
	 * The key element holds the PKCS#8 private key, AES-encrypted under the profile password.
	 */
	public static byte[] decryptForMe(ClientContext ctx, byte[] data) throws Exception
	{
		ClientContext.EncPrivKey encKey = ctx.getKey();
		byte[] salt = MSBase64codec.decode(encKey.getSalt());
		byte[] iv = MSBase64codec.decode(encKey.getIV());
		AESEncrypter aes = new AESEncrypter(AESEncrypter.generateSecretKey(ctx.getContextPwd(), salt).key, iv);
		byte[] pkcs8 = aes.decrypt(MSBase64codec.decode(encKey.getKey()));
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
		return MSKeyStoreUtil.decryptFor(key, data);
	}
}
