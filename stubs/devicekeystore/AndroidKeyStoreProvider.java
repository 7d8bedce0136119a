/*
 * Stand-in for the device's "AndroidKeyStore" security provider, which Robolectric does not have.
 * It is not the real key store: keys live in this process's memory only, are not hardware-backed
 * and are gone when the process ends. PairingServer.start() asks it for an RSA key pair under a
 * KeyPairGeneratorSpec and for that key's certificate; this stand-in generates the pair with the
 * JDK and self-signs a certificate for the spec's subject, serial and validity (BouncyCastle's
 * bcpkix, test scope). The host runner and the tests install it with install().
 */
package devicekeystore;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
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

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Keeps every key pair in the static ENTRIES map, which both SPIs share, so a pair made by
 * SpecKeyPairGenerator under an alias is found by that alias through MemoryKeyStore.
 */
public final class AndroidKeyStoreProvider extends Provider {
    /** Entries by alias, shared by every KeyStore and KeyPairGenerator of this provider. */
    static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    record Entry(PrivateKey key, Certificate certificate) {
    }

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the device key store");
        put("KeyStore.AndroidKeyStore", MemoryKeyStore.class.getName());
        put("KeyPairGenerator.RSA", SpecKeyPairGenerator.class.getName());
    }

    /** Registers the provider once per process. */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    public static final class SpecKeyPairGenerator extends KeyPairGeneratorSpi {
        private KeyPairGeneratorSpec spec;

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("initialize with a KeyPairGeneratorSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyPairGeneratorSpec)) {
                throw new InvalidAlgorithmParameterException("KeyPairGeneratorSpec required");
            }
            spec = (KeyPairGeneratorSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                // The key size is always 2048 here, whatever the spec asks for; the device key
                // store takes the size from the spec's getKeySize().
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                X500Name subject = X500Name.getInstance(spec.getSubjectDN().getEncoded());
                Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                        new JcaX509v3CertificateBuilder(subject, spec.getSerialNumber(), spec.getStartDate(),
                                spec.getEndDate(), subject, pair.getPublic())
                                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
                ENTRIES.put(spec.getKeystoreAlias(), new Entry(pair.getPrivate(), certificate));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException("key generation failed", e);
            }
        }
    }

    public static final class MemoryKeyStore extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.key();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : new Certificate[]{entry.certificate()};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.certificate();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Gives the current time on each call rather than the time the entry was made, which
            // is what the device key store returns.
            return ENTRIES.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, new Entry((PrivateKey) key, chain[0]));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("encoded keys are not kept");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("certificate-only entries are not kept");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            // Always false, since certificate-only entries are never kept here; the device key
            // store does keep such entries and reports them as certificate entries.
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> entry : ENTRIES.entrySet()) {
                if (entry.getValue().certificate().equals(cert)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the device key store is not exported");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Nothing to read: entries live in memory for the life of the process.
        }
    }
}
