/*
 * Encrypts each text argument with the key file named first, decrypts the result, and prints the
 * original, encrypted and decrypted forms on one line.
 */
import com.qualadex.CryptoUtils;

/** Encrypts each text with the key file (key:vector) and decrypts it back. */
public class Example
{
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Example <key file> <text>...");
            System.exit(2);
        }
        // Starts at 1 because args[0] is the key file path.
        for (int i = 1; i < args.length; i++) {
            String encrypted = CryptoUtils.encrypt(args[i], args[0]);
            System.out.println(args[i] + " -> " + encrypted + " -> " + CryptoUtils.decrypt(encrypted, args[0]));
        }
    }
}
