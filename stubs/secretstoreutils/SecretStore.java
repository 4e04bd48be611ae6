/*
 * Stand-in for the secret store library (secretstoreutils), which no registry serves:
 * AES-GCM encryption with the key held in the application's store file.
 * A value it did not encrypt decrypts to "", which callers read as "still in clear".
 */
package secretstoreutils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecretStore {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final SecretKey key;

    protected SecretStore(byte[] key) {
        this.key = new SecretKeySpec(key, "AES");
    }

    public static boolean initApplicationStore(String path) {
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(256);
            File fstore = new File(path);
            Files.write(fstore.toPath(), keyGen.generateKey().getEncoded());
            return true;
        } catch (Exception ex) {
            Logger.getLogger(SecretStore.class.getName()).log(Level.SEVERE, "Impossibile creare lo store " + path, ex);
            return false;
        }
    }

    public String Crypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (Exception ex) {
            Logger.getLogger(SecretStore.class.getName()).log(Level.SEVERE, "Errore di cifratura", ex);
            return "";
        }
    }

    public String Decrypt(String value) {
        return Decrypt(value, true);
    }

    public String Decrypt(String value, boolean logException) {
        if (value == null) {
            return null;
        }
        try {
            byte[] data = Base64.getDecoder().decode(value);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            if (logException) {
                Logger.getLogger(SecretStore.class.getName()).log(Level.WARNING, "Valore non decifrabile: " + ex);
            }
            return "";
        }
    }
}
