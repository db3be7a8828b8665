/*
 * Checks CryptoUtils against key files written into a temporary folder that the rule cleans up
 * after each test. It covers ciphertext format and salting, UTF-8 round trips, digest encoding,
 * generated passwords, rejected key files and decryption under another key.
 */
package com.qualadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;

import org.apache.commons.codec.binary.Base64;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptoUtilsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the content as UTF-8 to a fresh file and returns its path, which is the form encrypt
     * and decrypt take as their key argument.
     */
    private String keyFile(String content) throws Exception {
        Path file = folder.newFile().toPath();
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
        return file.toString();
    }

    @Test
    public void encryptGivesPrefixedBase64WithRandomSalt() throws Exception {
        String key = keyFile("clau-secreta:vector-inicial-01\n");
        String first = CryptoUtils.encrypt("hunter2", key);
        String second = CryptoUtils.encrypt("hunter2", key);

        assertTrue(first.startsWith("{ENC}"));
        assertTrue(Base64.isBase64(first.substring(5)));
        // Two encryptions of the same text must differ, so a random value enters each ciphertext,
        // yet decrypting the second still gives the text back.
        assertNotEquals(first, second);
        assertEquals("hunter2", CryptoUtils.decrypt(second, key));
    }

    @Test
    public void decryptGivesUtf8TextBackWithOrWithoutPrefix() throws Exception {
        // An empty vector after the colon is accepted, whereas an empty key before it is rejected
        // below.
        String key = keyFile("clau-secreta:");
        String text = "contrasenya àçñ €";
        String encrypted = CryptoUtils.encrypt(text, key);

        assertEquals(text, CryptoUtils.decrypt(encrypted, key));
        // Decryption must also work once the five-character {ENC} prefix is stripped.
        assertEquals(text, CryptoUtils.decrypt(encrypted.substring(5), key));
    }

    @Test
    public void digestHashOfStringAndBytes() throws Exception {
        String sha256OfAbc = "ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=";
        assertEquals(sha256OfAbc, CryptoUtils.getDigestHash("abc", "SHA-256"));
        // The String overload returns Base64 text and the byte overload returns raw digest bytes,
        // so both match only after encoding.
        assertEquals(sha256OfAbc, Base64.encodeBase64String(CryptoUtils.getDigestHash("abc".getBytes(StandardCharsets.UTF_8), "SHA-256")));
    }

    @Test
    public void generatePassGivesNewDigitsAndLowerCaseLetters() throws Exception {
        String pass = CryptoUtils.generatePass();
        assertTrue(pass, pass.matches("[0-9a-z]+"));
        assertNotEquals(pass, CryptoUtils.generatePass());
    }

    @Test
    public void unusableKeyFileThrowsSecurityException() throws Exception {
        // A missing file, blank content, an empty key before the colon and no colon at all must
        // each fail with the same message.
        String[] keyFiles = {
            folder.getRoot().toPath().resolve("missing.key").toString(),
            keyFile("  \n"),
            keyFile(":vector"),
            keyFile("clau-secreta"),
        };
        for (String key : keyFiles) {
            SecurityException ex = assertThrows(SecurityException.class, () -> CryptoUtils.encrypt("hunter2", key));
            assertEquals("crypto.cant.access.encryption.key", ex.getMessage());
        }
    }

    @Test
    public void decryptWithAnotherKeyDoesNotGiveTextBack() throws Exception {
        String encrypted = CryptoUtils.encrypt("hunter2", keyFile("clau-secreta:vector"));
        // The test passes on either a different result or an exception, and fails only if the
        // original text comes back.
        try {
            assertNotEquals("hunter2", CryptoUtils.decrypt(encrypted, keyFile("altra-clau:vector")));
        } catch (GeneralSecurityException | RuntimeException expected) {
            // as a rule BadPaddingException; a wrong key may pass the padding check and fail later
        }
    }
}
