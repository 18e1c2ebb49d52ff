/*
 * Manages a JKS keystore at var/mqtt.jks under the work base. generateKeystore runs the JDK
 * keytool through the platform shell to create an EC key pair, and the readers load that file to
 * build key managers or export the certificate as PEM text. The store and key password is always
 * the last six characters of the SPS client id, so that id must be at least six characters long
 * and must not change, or loading fails. Load and export failures are swallowed and returned as
 * null.
 */
package com.sydalor.sps.utils;

import com.sydalor.sps.SPS;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

import org.apache.commons.lang3.SystemUtils;

public class CertUtils {

    /**
     * @return keystore 是否存在且可用。
     */
    public static boolean verifyKeystore() {
        File file = getKeystoreFile();
        // A file under 1000 bytes is treated as unusable without trying to load it. A larger file
        // must also yield key managers with the derived password.
        if (!file.exists() || file.length() < 1000) {
            return false;
        }
        return getKeyManagers() != null;
    }

    /**
     * 生成 keystore 文件，若已存在则覆盖生成，启动生成后等待 2 秒。
     * @throws Exception 生成异常。
     */
    public static void generateKeystore() throws Exception {
        File file = getKeystoreFile();
        if (file.exists()) {
            file.delete();
        }
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        String id = SpsUtils.getSpsClientId();
        String uuid = SpsUtils.getUUID(true);
        String password = id.substring(id.length() - 6);
        String command =
            "%s -genkey -keystore %s -keyalg EC -keysize 256 -validity 9000 -alias sps-%s -dname \"cn=%s,ou=SPS,o=ETN,c=SZ\" -storepass %s -keypass %s";
        String line = String.format(command, normalizePath(keytool), normalizePath(file.getPath()), id, uuid, password,
            password);
        if (SystemUtils.IS_OS_WINDOWS) {
            // The spawned process is not waited for, so the two-second sleep after it is what
            // gives keytool time to write the file before the caller checks it.
            Runtime.getRuntime().exec(new String[] {"cmd", "/c", line});
        } else {
            Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", line});
        }
        Thread.sleep(2000);
    }

    /**
     * Wraps a path that contains spaces in double quotes so the shell command line keeps it as one
     * argument; paths without spaces pass through unchanged.
     */
    public static String normalizePath(String path) {
        if (path.contains(" ")) {
            return "\""+ path + "\"";
        }
        return path;
    }

    public static KeyStore getKeyStore() {
        String id = SpsUtils.getSpsClientId();
        String password = id.substring(id.length() - 6);
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(getKeystoreFile());
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(inputStream, password.toCharArray());
            return keyStore;
        } catch (Exception e) {
        } finally {
            MqttUtils.closeQuietly(inputStream);
        }
        return null;
    }

    public static String getCertificate() {
        try {
            // If the keystore cannot be loaded, or the alias has no certificate, the resulting
            // NullPointerException is caught and null is returned.
            KeyStore keyStore = getKeyStore();
            String id = SpsUtils.getSpsClientId();
            String alias = "SPS-" + id;
            String lineSep = "\n";
            // The MIME encoder breaks the DER bytes into 64-character lines joined by \n, which
            // form the PEM body placed between the markers.
            Base64.Encoder encoder = Base64.getMimeEncoder(64, lineSep.getBytes());
            String content = new String(encoder.encode(keyStore.getCertificate(alias).getEncoded()));
            return String.format("-----BEGIN CERTIFICATE-----%s%s%s-----END CERTIFICATE-----", lineSep, content,
                lineSep);
        } catch (Exception e) {
        }
        return null;
    }

    public static KeyManager[] getKeyManagers() {
        try {
            KeyStore keyStore = getKeyStore();
            if (keyStore == null) {
                return null;
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            String id = SpsUtils.getSpsClientId();
            String password = id.substring(id.length() - 6);
            kmf.init(keyStore, password.toCharArray());
            return kmf.getKeyManagers();
        } catch (Exception e) {
        }
        return null;
    }

    private static File getKeystoreFile() {
        return new File(SPS.getWorkBase(), "var/mqtt.jks");
    }

    /**
     * Decode the BASE64 encoded input source.
     */
    public static byte[] base64Decode(String content) {
        BufferedReader in = null;
        StringBuilder data = new StringBuilder(512);
        try {
            in = new BufferedReader(new StringReader(content));
            String line;
            while ((line = in.readLine()) != null) {
                // A line with a dash and with BEGIN after its start discards everything gathered
                // so far, so only the block after the last BEGIN marker is decoded. Any other line
                // with a dash, such as an END marker, is skipped. Text without markers is decoded
                // whole.
                if ((line.indexOf('-') >= 0) && line.indexOf("BEGIN") > 0) {
                    data.setLength(0);
                }
                if (line.indexOf('-') < 0) {
                    data.append(line.trim());
                }
            }
        } catch (IOException e) {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignore) {
                }
            }
        }
        return Base64.getMimeDecoder().decode(data.toString().getBytes());
    }

}
