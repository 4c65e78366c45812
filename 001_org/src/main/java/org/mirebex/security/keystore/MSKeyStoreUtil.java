package org.mirebex.security.keystore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.crypto.Cipher;

import org.mirebex.utils.codec.MSBase64codec;

public class MSKeyStoreUtil {
    final static String _ALG = "RSA/ECB/PKCS1Padding";
    static MessageDigest md;
    
    static {
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            md = null;
        }
        
    }
    /**
     * get public key from certificate
     * @param base64cert
     * @return
     */
    public static PublicKey getPublicKey(String base64cert) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            InputStream is = new ByteArrayInputStream(base64cert.getBytes());
            Certificate c = cf.generateCertificate(is);
            return c.getPublicKey();
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * get certificate object from certificate string
     * @param base64cert
     * @return
     */
    public static X509Certificate getCertificate(String base64cert) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            InputStream is = new ByteArrayInputStream(base64cert.getBytes());
            X509Certificate c =  (X509Certificate) cf.generateCertificate(is);
            return c;
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get the certificate in base64 string-format, PEM format (text)
     * @param p12CertFilename
     * @param alias can be null
     * @param password
     * @param tryTheFirstAlias use the first alias when alias is null
     * @return the PEM text, or null
     */
    public static String getCertificateInBase64(String p12CertFilename, String alias, String password, boolean tryTheFirstAlias) {
        try {
            KeyStore pKs = KeyStore.getInstance("PKCS12");
            pKs.load(new FileInputStream(new File(p12CertFilename)), password.toCharArray());
            if (alias == null) {
                if (!tryTheFirstAlias) return null;
                alias = pKs.aliases().nextElement();
            }
            String line = System.getProperty("line.separator");
            String val = "-----BEGIN CERTIFICATE-----" + line +MSBase64codec.encode(pKs.getCertificate(alias).getEncoded()) + line + "-----END CERTIFICATE-----";
            return val;
        } catch (Exception ex) {
            // if you particularly know which exception is thrown when the file doesn't exist, catch that individually
            System.err.println("PKCS12: " + p12CertFilename + ", PKCS12 alias: " + alias);
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * get private key
     * @param alias can be null
     * @return
     */
    public static PrivateKey getPrivateKey(String alias, String p12CertFilename, String password) {

        try {
            KeyStore pKs = KeyStore.getInstance("PKCS12");
            pKs.load(new FileInputStream(new File(p12CertFilename)), password.toCharArray());
            if (alias == null)
                alias = pKs.aliases().nextElement();
            PrivateKey prkey = (PrivateKey) pKs.getKey(alias, password.toCharArray());
            return prkey;
        } catch (Exception crE) {
            // if you particularly know which exception is thrown when the file doesn't exist, catch that individually
            System.err.println("Certificate Error, " + p12CertFilename + ":" + crE.getMessage());
            return null;
        }
    }
    
    public static Enumeration<String> getAliases(String p12CertFilename, String password) {

        try {
            KeyStore pKs = KeyStore.getInstance("PKCS12");
            pKs.load(new FileInputStream(new File(p12CertFilename)), password.toCharArray());
            return pKs.aliases();
        } catch (Exception crE) {
            // if you particularly know which exception is thrown when the file doesn't exist, catch that individually
            System.err.println("Certificate Error, " + p12CertFilename + ":" + crE.getMessage());
            return null;
        }
    }
    /**
     * encrypt bytes, returns encrypted bytes
     * @param certB64 the certificate in PEM format, e.g. from MSKeyStoreUtil.getCertificateInBase64
     * @param plainText
     * @return the cipher text bytes - in binary
     */
    public static byte[] encryptFor(String certB64, byte[] plainText) {
        try {
            Cipher cipher = Cipher.getInstance(_ALG);
            cipher.init(Cipher.ENCRYPT_MODE, getPublicKey(certB64));
            byte[] cipherText = cipher.doFinal(plainText);
            return cipherText;
        } catch (Exception e) {
            System.err.println("Encrypt Error[" + e.getClass() + "], certB64:" + certB64 + ":" + e.getMessage());
        }
        return null;
    }

    public static byte[] encryptFor(PublicKey pubkey, byte[] plainText) {
        try {
            Cipher cipher = Cipher.getInstance(_ALG);
            cipher.init(Cipher.ENCRYPT_MODE, pubkey);
            byte[] cipherText = cipher.doFinal(plainText);
            return cipherText;
        } catch (Exception e) {
            System.err.println("Encrypt Error[" + e.getClass() + "], pubkey#" + pubkey.toString() + ":" + e.getMessage());
        }
        return null;
    }

    /**
     * Cipher text to Plain Text
     * @param prkey
     * @param cipherText
     * @return
     */
    public static byte[] decryptFor(PrivateKey prkey, byte[] cipherText) {
        try {
            Cipher cipher = Cipher.getInstance(_ALG);
            cipher.init(Cipher.DECRYPT_MODE, prkey);
            byte[] decryptedText = cipher.doFinal(cipherText);
            return decryptedText;
        } catch (Exception e) {
            System.err.println("Cipher Error[" + e.getClass() + "], decrypt for " + prkey.toString() + ":" + e.getMessage());
        }
        return null;
    }
    
    /**
     * MD5 digest of the message, null if MD5 is not available
     * @param bytesOfMessage
     * @return
     */
    public static byte[] hashIt(byte[] bytesOfMessage) {
        if (md==null) return null;
        return md.digest(bytesOfMessage);
    }
    
}
