/*
 * Stand-in for the device keystore: a JCA provider named "AndroidKeyStore", which Robolectric
 * lacks. It generates AES keys for a KeyGenParameterSpec alias and keeps them in memory for the
 * life of the process, as hardware keys stay on the device; the ciphers themselves are the JVM's.
 * Tests and the start register it before the activity starts, as the device has it from boot.
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class KeystoreStandIn extends Provider {
    /**
     * Keys live only in this map for the life of the JVM, so, unlike the device keystore, none
     * survive a process restart, and engineLoad ignores its arguments.
     */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    private KeystoreStandIn() {
        super("AndroidKeyStore", "1.0", "Device keystore stand-in");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) { @Override public Object newInstance(Object parameter) { return new Store(); } });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) { @Override public Object newInstance(Object parameter) { return new Generator(); } });
    }

    public static synchronized void register() { if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new KeystoreStandIn()); }

    static final class Generator extends KeyGeneratorSpi {
        private String alias; private int bits = 256; private SecureRandom random = new SecureRandom();
        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("A KeyGenParameterSpec is required."); }
        @Override protected void engineInit(int size, SecureRandom random) { throw new IllegalStateException("A KeyGenParameterSpec is required."); }
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            // Only the alias and key size are read from the spec; its purposes, block modes and
            // authentication settings are ignored, so these keys serve any AES use, whereas device
            // keys are restricted to them.
            KeyGenParameterSpec keySpec = (KeyGenParameterSpec) spec; alias = keySpec.getKeystoreAlias();
            if (keySpec.getKeySize() > 0) bits = keySpec.getKeySize(); if (random != null) this.random = random;
        }
        @Override protected SecretKey engineGenerateKey() { byte[] bytes = new byte[bits / 8]; random.nextBytes(bytes); SecretKey key = new SecretKeySpec(bytes, "AES"); KEYS.put(alias, key); return key; }
    }

    static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        /**
         * This shadow always gives no creation date, whereas the device keystore records one for
         * each key.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate certificate) { return null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, (SecretKey) key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) { throw new UnsupportedOperationException(); }
    }
}
