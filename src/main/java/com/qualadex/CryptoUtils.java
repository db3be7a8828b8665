/*
 * Encrypts and decrypts strings with AES-256 in CBC mode, using a key and vector read from a text
 * file shaped as "key:vector". For each call, getClau derives the AES key by repeated SHA-256 over
 * the key, a random salt and the vector, and builds the IV from the salt. encrypt writes the hex
 * salt length, '/', and the base64 salt both inside the plaintext and in front of the ciphertext,
 * then base64-encodes the result behind "{ENC}". decrypt reads that header, re-derives the same
 * key and IV, and strips the inner header. Both calls must be given the same key file.
 */
package com.qualadex;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.Charsets;
import org.apache.commons.codec.binary.Base64;

/**
 * clase para encryptar passwords
 *
 *
 */
public class CryptoUtils
{

    /**
     * Every SecurityException thrown by getClau carries only this message, whether the file could
     * not be read or its content is malformed.
     */
    private static final String PROP_CRYPTO_CANT_ACCESS_ENCRYPTION_KEY = "crypto.cant.access.encryption.key";

    private static final Charset C_UTF8 = Charsets.UTF_8;
    private static final String ENCRYPTED_PREFIX = "{ENC}";
    private static final int ENCRYPTED_PREFIX_SIZE = ENCRYPTED_PREFIX.length();

  

    public static String encrypt(String text, String pathFile) 
            throws NoSuchAlgorithmException, IOException, InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

        
        final SecureRandom secureRandom = new SecureRandom();

        // The salt is 8 to 23 random bytes, because Math.random() is in [0,1), so 8 + r*16
        // truncates to 8..23.
        byte[] salt = new byte[(int) (8 + Math.random() * 16)];
        secureRandom.nextBytes(salt);
        String base64Salt = Base64.encodeBase64String(salt);

        final Object[] clau = getClau(base64Salt, pathFile);

        // Inner header: for a 10-byte salt the base64 salt has 16 characters, so this becomes
        // "10/" + salt + base64(text). decrypt removes it after decrypting.
        StringBuilder base64Text = new StringBuilder()
                .append(Integer.toHexString(base64Salt.length()))
                .append("/").append(base64Salt)
                .append(Base64.encodeBase64String(text.getBytes(C_UTF8)));

        byte[] ciphertext = xifratge(Cipher.ENCRYPT_MODE, (byte[]) clau[0], (byte[]) clau[1], base64Text.toString().getBytes(C_UTF8));

        StringBuilder base64Ciphertext = new StringBuilder()
                    .append(Integer.toHexString(base64Salt.length()))
                    .append("/").append(base64Salt)
                    .append(Base64.encodeBase64String(ciphertext));

        // The outer base64 turns the whole header and ciphertext into one string, and "{ENC}"
        // marks it as encrypted.
        return ENCRYPTED_PREFIX.concat(Base64.encodeBase64String(base64Ciphertext.toString().getBytes(C_UTF8)));

    }

    public static String decrypt(String textXifrat, String pathFile) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException {

        String textToDecrypt = textXifrat;

        // The prefix is optional, so input without it is decoded as it stands.
        if(textXifrat.startsWith(ENCRYPTED_PREFIX))
            textToDecrypt = textXifrat.substring(ENCRYPTED_PREFIX_SIZE);

        String base64Ciphertext = new String(Base64.decodeBase64(textToDecrypt), C_UTF8);
        // The text before the first '/' is the hex salt length; "10" parses to 16, so the next 16
        // characters are the salt and the rest is the base64 ciphertext. Input without '/' makes
        // substring throw.
        final String sSaltLength = base64Ciphertext.substring(0, base64Ciphertext.indexOf("/"));
        final int saltLength = Integer.parseInt(sSaltLength, 16);
        base64Ciphertext = base64Ciphertext.substring(base64Ciphertext.indexOf("/")+1, base64Ciphertext.length());
        String base64Salt = base64Ciphertext.substring(0, saltLength);
        base64Ciphertext = base64Ciphertext.substring(saltLength, base64Ciphertext.length());

        byte[] cipherText = Base64.decodeBase64(base64Ciphertext);

        // The same salt and key file reproduce exactly the key and IV that encrypt used.
        final Object[] clau = getClau(base64Salt, pathFile);

        byte [] plainText = xifratge(Cipher.DECRYPT_MODE, (byte[]) clau[0], (byte[]) clau[1], cipherText);

        String base64Text = new String(plainText, C_UTF8);

        // Skips through the first '/' and then saltLength characters, using the length taken from
        // the outer header, to leave only base64(text).
        base64Text = base64Text.substring(base64Text.indexOf("/")+1, base64Text.length());
        base64Text = base64Text.substring(saltLength, base64Text.length());

        String text = new String(Base64.decodeBase64(base64Text), C_UTF8);

        return text;

    }
    
    private static byte[] xifratge(int mode, byte[] key, byte[] vector, byte[] texto) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        //  config values
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        // PKCS5 padding makes the ciphertext a multiple of 16 bytes; a wrong key or IV usually
        // shows up as BadPaddingException.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec ivSpec = new IvParameterSpec(getVectorInicialitzacio(vector));
        cipher.init(mode, secretKeySpec, ivSpec);
        return cipher.doFinal(texto);
    }

    /**
     * Always returns 16 bytes: up to 16 leading bytes come from vector and the rest keep the
     * defaults below, so a longer vector is cut off.
     */
    private static byte[] getVectorInicialitzacio(byte[] vector) throws UnsupportedEncodingException {
    	
    	byte[] iv = {65, 114, 114, 105, 98 , 97 , 69 , 115, 112 , 97, -61 , -79, 97, 59, 45, 41};
    	        
    	for (int i=0;i<vector.length && i<iv.length; i++) {
    		iv[i] = vector[i];
    	}
    	
    	return iv;

    }

    /**
    *
    * @param base64Salt
    * @param pathFile
    * @return 0: la clau (byte[32] AES) i 1: vector d'inicialització
    */
    private static Object[] getClau(String base64Salt, String pathFile) throws NoSuchAlgorithmException, SecurityException {

        // This fallback vector is used only when the file has nothing after the ':'.
        byte[] vector = "DEFAULT_VECTOR_PLACEHOLDER".getBytes(Charsets.UTF_8);

        byte[] shadow = null;
        byte[] key;
        try {
			// An unreadable file becomes a SecurityException and the IOException cause is dropped.
			shadow = Files.readAllBytes(Paths.get(pathFile));
        } catch (IOException ex) {
            throw new SecurityException(PROP_CRYPTO_CANT_ACCESS_ENCRYPTION_KEY);
        }
        String sShadow = new String(shadow, Charsets.UTF_8).trim();
        // The trimmed content must contain ':'; the text before the first ':' is the key and must
        // be non-empty, and the text after it is the vector.
        if(sShadow == null || sShadow.isEmpty() || sShadow.indexOf(':') < 0) throw new SecurityException(PROP_CRYPTO_CANT_ACCESS_ENCRYPTION_KEY);
        
        String sKey = sShadow.substring(0, sShadow.indexOf(':'));
        if(sKey == null || sKey.isEmpty()) throw new SecurityException(PROP_CRYPTO_CANT_ACCESS_ENCRYPTION_KEY);
        key = sKey.getBytes(Charsets.UTF_8);

        String sVector = sShadow.substring(sShadow.indexOf(':')+1);
        if(sVector != null && !sVector.isEmpty()) {
            vector = sVector.getBytes(Charsets.UTF_8);
        }

        // The seed is base64(key) + salt + base64(vector), so changing the salt, key or vector
        // changes the derived key.
        StringBuilder base64Key = new StringBuilder(Base64.encodeBase64String(key)).append(base64Salt).append(Base64.encodeBase64String(vector));

        final byte[] finalKb = new byte[32];
        byte[] digest = getDigestHash(base64Key.toString().getBytes(Charsets.UTF_8), "SHA-256");
        // Runs 32 more rounds, each hashing the previous digest read as UTF-8 text followed by the
        // seed and the salt. The steps are deterministic, so decrypt gets the same digest.
        for(int h=0; h<32; h++){
            digest = getDigestHash(new StringBuilder(new String(digest, Charsets.UTF_8)).append(base64Key).append(base64Salt).toString().getBytes(Charsets.UTF_8), "SHA-256");
        }
        // A SHA-256 digest has 32 bytes, so finalKb ends up holding the whole last digest.
        for (int i=0; i<digest.length && i<32; i++) {
            finalKb[i] = digest[i];
        }

        // Overwrites vector's leading bytes with the base64 of the base64 salt. An 8-byte salt
        // gives 12 characters and then 16 bytes, which is enough to fill the 16-byte IV.
        byte[] saltArray = Base64.encodeBase64(base64Salt.getBytes(Charsets.UTF_8));
        for (int i=0; i<vector.length && i< saltArray.length; i++) {
            vector[i] = saltArray[i];
        }

        Object[] clau = {finalKb, vector};
        return clau;

    }

    /**
     * Same digest as the byte[] overload, but the input is read as UTF-8 and the result is
     * returned as base64.
     */
    public static String getDigestHash(String document, String algoritme) throws NoSuchAlgorithmException {
        MessageDigest msgDigest = MessageDigest.getInstance(algoritme);
        msgDigest.update(document.getBytes(Charsets.UTF_8));
        return Base64.encodeBase64String(msgDigest.digest());
    }

    public static byte[] getDigestHash(byte[] document, String algoritme) throws NoSuchAlgorithmException {
        MessageDigest msgDigest = MessageDigest.getInstance(algoritme);
        msgDigest.update(document);
        return msgDigest.digest();
    }
    
    static String generatePass() throws NoSuchAlgorithmException {
    	
    	SecureRandom random = new SecureRandom();
    	
    	// Each part is 130 random bits in base 32, up to 26 characters; leading zeros are dropped,
    	// so the password can be shorter than 78 characters.
    	String part1 = new BigInteger(130, random).toString(32);
    	String part2 = new BigInteger(130, random).toString(32);
    	String part3 = new BigInteger(130, random).toString(32);
    	
    	 return part1.concat(part2).concat(part3) ;
      
    }

}
