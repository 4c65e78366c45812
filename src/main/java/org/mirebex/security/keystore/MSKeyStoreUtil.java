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

@SuppressWarnings("all")
public class MSKeyStoreUtil {
    /**
     * RSA in ECB mode with PKCS#1 v1.5 padding: one doFinal handles a single block, so plaintext
     * is limited to the key size in bytes minus 11, e.g. at most 245 bytes for a 2048-bit key.
     */
    final static String _ALG = "RSA/ECB/PKCS1Padding";
    static MessageDigest md;
    
    static {
        // If the platform lacks MD5, md stays null and hashIt returns null, so loading the class
        // never fails for that reason.
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            md = null;
        } 
    }
    
    /**
     * Get the PublicKey from X509 certificate in Base64 (PEM format) or binary format
     * @param base64cert
     * @return public key on success, null otherwise
     */
    public static PublicKey getPublicKey(String base64cert)  {   
        try {  
            CertificateFactory cf = CertificateFactory.getInstance("X509");   
            // CertificateFactory accepts both PEM with BEGIN/END lines and DER, which is why
            // either form can be passed here.
            InputStream is = new ByteArrayInputStream(base64cert.getBytes());
            Certificate c = cf.generateCertificate(is);
            return c.getPublicKey();
        } catch (CertificateException e) {
            e.printStackTrace();
            return null;
        }
    }  

    /**
     * get X509Certificate from X509 certificate in Base64 (PEM format) or binary format
     * @param base64cert
     * @return certificate on success, null otherwise
     */
    public static X509Certificate getCertificate(String base64cert)  {   
        try {  
            CertificateFactory cf = CertificateFactory.getInstance("X509");   
            InputStream is = new ByteArrayInputStream(base64cert.getBytes());
            // An "X509" factory produces X509Certificate instances, so this cast matches what the
            // factory returns.
            return (X509Certificate)cf.generateCertificate(is);
        } catch (CertificateException e) {
            e.printStackTrace();
            return null;
        }
    }  
    
    /**
     * Read the certificate of the given alias from a PKCS12 file and return it in PEM form.
     * If the alias is missing, the first alias is used only when tryTheFirstAlias is set.
     * @return PEM certificate on success, null otherwise
     */
    public static String getCertificateInBase64(String p12CertFilename, String alias, String password, boolean tryTheFirstAlias) {
        try {
            KeyStore pKs = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(new File(p12CertFilename))) {
                pKs.load(in, password.toCharArray());
            }
            
            // A null alias and an alias absent from the store are handled the same way.
            if(alias == null || !pKs.containsAlias(alias)) {
                if (!tryTheFirstAlias)
                    return null;
                // The first alias is whatever the store's enumeration yields first; an empty store
                // throws NoSuchElementException, which ends in null.
                alias = pKs.aliases().nextElement();
            }
            // Lines are joined with the platform separator, so the PEM text differs between
            // Windows and Unix.
            String line = System.getProperty("line.separator");
            return "-----BEGIN CERTIFICATE-----" + line + MSBase64codec.encode(pKs.getCertificate(alias).getEncoded()) + line + "-----END CERTIFICATE-----";
        } catch (Exception e) {
            System.err.println("PKCS12: " + p12CertFilename + ", PKCS12 alias: "+ alias);
            e.printStackTrace();
            return null;
        }
    }
        
    public static PrivateKey getPrivateKey(
            String alias, 
            String p12CertFilename, 
            String password) {
        
        try {
            KeyStore pKs = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(new File(p12CertFilename))) {
                pKs.load(in, password.toCharArray());
            }
            
            // Unlike getCertificateInBase64, this always falls back to the first alias.
            if(alias == null || !pKs.containsAlias(alias)) {
                alias = pKs.aliases().nextElement();
            }

            // The store password also unlocks the key; an alias holding only a certificate makes
            // getKey return null, and a non-private key fails the cast and returns null.
            return (PrivateKey) pKs.getKey(
                    alias, 
                    password.toCharArray()
            );           
        } catch (Exception e) {
            System.err.println("Certificate Error, " + p12CertFilename + ":" + e.getMessage());
            return null;
        }
    }

    public static Enumeration<String> getAliases(String p12CertFilename, String password) {
        try {
            KeyStore pKs = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(new File(p12CertFilename))) {
                pKs.load(in, password.toCharArray());
            }
            
            // The store is loaded again on every call; the enumeration reflects the file at that
            // moment.
            return pKs.aliases();
        } catch (Exception e) {
            System.err.println("Certificate Error, " + p12CertFilename + ":" + e.getMessage());
            return null;
        }
    }
    
    /**
     * encrypt the plaintext with the public key in cert in base64 form
     * @param certB64
     * @param plainText
     * @return encrypted data, null on error
     */
    public static byte[] encryptFor(String certB64, byte[] plainText) {
        try
        {
            Cipher cipher = Cipher.getInstance(_ALG);
            // An unparsable certificate makes getPublicKey return null, init then rejects the key
            // and the catch returns null.
            cipher.init(Cipher.ENCRYPT_MODE, getPublicKey(certB64));
            return cipher.doFinal(plainText);
        }
        catch (Exception e)
        {
            System.err.println("Encrypt Error[" + e.getClass() + "], certB64:" + certB64 + ":" + e.getMessage());
            return null;
        }        
    }
    
    public static byte[] encryptFor(PublicKey pubkey, byte[] plainText) {
        try {
            Cipher cipher = Cipher.getInstance(_ALG);
            cipher.init(Cipher.ENCRYPT_MODE, pubkey);
            return cipher.doFinal(plainText);
        }
        catch (Exception e)
        {
            System.err.println("Encrypt Error[" + e.getClass() + "], pubkey#" + pubkey + ":" + e.getMessage());
            return null;
        }        
    }    
     
    /**
     * input the cipherText, and return the decrypted data
     * @param prkey
     * @param cipherText
     * @return decrypted data, null on error
     */
    public static byte[] decryptFor(PrivateKey prkey, byte[] cipherText) {
        try
        {
            Cipher cipher = Cipher.getInstance(_ALG);
            cipher.init(Cipher.DECRYPT_MODE, prkey);
            // The ciphertext must be one block of exactly the key size; a wrong key or corrupt
            // data raises a padding error and yields null.
            return cipher.doFinal(cipherText);
        }
        catch (Exception e) 
        {
            System.err.println("Cipher Error[" + e.getClass() + "], decrypt for " + prkey
                    + ":" + e.getMessage());
            return null;        
        }        
    }
    
    /**
     * Returns the 16-byte MD5 digest; digest() resets md, and the same instance serves every
     * caller, one at a time.
     */
    public static synchronized byte[] hashIt(byte[] bytesOfMessage) {
        if(md==null)
            return null;
        return md.digest(bytesOfMessage);
    }
}
