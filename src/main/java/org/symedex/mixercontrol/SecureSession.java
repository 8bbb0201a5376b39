/*
 * Keeps one string encrypted with AES-GCM under a key held in the Android keystore, storing it in
 * the private "session" preferences. key() creates the key on first use. save stores
 * "iv:ciphertext" in Base64, and load reverses this, wiping the entry whenever reading or
 * decryption fails, so a corrupt or undecryptable value is forgotten.
 */
package org.symedex.mixercontrol;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SecureSession {
    private static final String ALIAS = "midway.controller.session";
    private final Context context;

    SecureSession(Context context) { this.context = context; }
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
        // Reuses the existing key so that values saved earlier stay readable.
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
        return generator.generateKey();
    }
    void save(String value) throws Exception {
        // No IV is supplied, so the cipher generates one at init; getIV returns it so it can be
        // stored beside the ciphertext.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding"); cipher.init(Cipher.ENCRYPT_MODE, key());
        String envelope = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
            + Base64.encodeToString(cipher.doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP);
        // commit writes synchronously, and a false result becomes an exception so the caller knows
        // nothing was saved.
        if (!context.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("encrypted", envelope).commit())
            throw new Exception("Could not save sign-in securely.");
    }
    String load() {
        try {
            String saved = context.getSharedPreferences("session", Context.MODE_PRIVATE).getString("encrypted", null);
            // The Base64 alphabet has no colon, so a valid entry splits into exactly two parts; a
            // missing part throws and is cleared.
            if (saved == null) return null; String[] parts = saved.split(":");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches what encryption produced, so a changed ciphertext
            // fails in doFinal.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), "UTF-8");
        } catch (Exception error) { clear(); return null; }
    }
    /**
     * This clears the whole preferences file but leaves the keystore key in place.
     */
    void clear() { context.getSharedPreferences("session", Context.MODE_PRIVATE).edit().clear().commit(); }
}
