/*
 * Each construction runs the JDK's keytool to make an RSA key and self-signed certificate for the
 * address in a temporary PKCS12 file, loads it into memory under a random password and deletes the
 * file.
 */
package com.sydalor.sps.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;

/**
 * Part of the device stand-ins (see README): the server key and self-signed certificate of a
 * stand-in device, made with the JDK's keytool for its address, as a device makes its own.
 */
public class DeviceKeys {

    private final KeyStore store;
    private final char[] password = UUID.randomUUID().toString().toCharArray();
    public final X509Certificate certificate;

    public DeviceKeys(String ip) throws Exception {
        File file = File.createTempFile("device-", ".p12");
        file.delete();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12",
                "-storepass", new String(password), "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-alias", "device", "-dname", "CN=" + ip, "-ext", "SAN=ip:" + ip).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + out);
        }
        store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password);
        } finally {
            file.delete();
        }
        certificate = (X509Certificate) store.getCertificate("device");
    }

    public KeyManagerFactory keyManagers() throws Exception {
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, password);
        return factory;
    }

    /** The certificate in PEM form. */
    public String pem() throws Exception {
        String body = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(certificate.getEncoded());
        return "-----BEGIN CERTIFICATE-----\n" + body + "\n-----END CERTIFICATE-----\n";
    }
}
