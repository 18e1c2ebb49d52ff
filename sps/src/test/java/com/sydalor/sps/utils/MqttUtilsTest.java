/*
 * Exercises the address helpers and TLS setup in MqttUtils, plus how CertUtils handles a keystore
 * it cannot load. ipIterator turns subnet prefixes, comma lists and ranges into distinct
 * addresses, which the ips helper collects. getAddress picks the first IPv4 address out of free
 * text. setSSLOptions is checked end to end by real TLS handshakes against a loopback server
 * holding a freshly generated self-signed key.
 */
package com.sydalor.sps.utils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.sydalor.sps.TestHome;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.apache.commons.io.FileUtils;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.junit.jupiter.api.Test;

class MqttUtilsTest {

    /**
     * Drains the iterator into a list, so order and duplicates are visible to the assertions.
     */
    static List<String> ips(String... expressions) {
        List<String> ips = new ArrayList<>();
        MqttUtils.ipIterator(expressions).forEachRemaining(ips::add);
        return ips;
    }

    @Test
    void ipIteratorExpandsSubnetsListsAndRanges() {
        // A three-part prefix expands to last octets 0 through 254, which is 255 addresses, so
        // .255 is not produced.
        assertThat(ips("10.1.2")).hasSize(255).startsWith("10.1.2.0", "10.1.2.1").endsWith("10.1.2.254");
        // Two prefixes give 2 × 255 = 510 addresses.
        assertThat(ips("10.1.2,10.1.3")).hasSize(510).contains("10.1.3.7");
        // Duplicates within one expression and across expressions are dropped, and first-seen
        // order is kept.
        assertThat(ips("10.1.2.5,10.1.2.9,10.1.2.5", "10.1.2.9")).containsExactly("10.1.2.5", "10.1.2.9");
        // Both ~ and - mark an inclusive range within one subnet.
        assertThat(ips("10.1.2.250~10.1.2.252")).containsExactly("10.1.2.250", "10.1.2.251", "10.1.2.252");
        assertThat(ips("10.1.2.3-10.1.2.4")).containsExactly("10.1.2.3", "10.1.2.4");
    }

    @Test
    void ipIteratorRefusesOtherSubnetsInARangeValuesOver255AndSkipsText() {
        // A range whose ends lie in different subnets yields nothing.
        assertThat(ips("10.1.2.3~10.1.3.4")).isEmpty();
        assertThat(ips("10.1.2.256")).isEmpty();
        // One bad entry, here an octet of 300, empties the whole comma list rather than dropping
        // only that entry.
        assertThat(ips("10.1.2.1,300.1.2.1")).isEmpty();
        // Text that is not an address is skipped as a whole expression, and the other expressions
        // still expand.
        assertThat(ips("host.example", "10.1.2.7")).containsExactly("10.1.2.7");
        assertThat(ips()).isEmpty();
    }

    @Test
    void getAddressTakesTheFirstAddressWithOrWithoutPort() {
        // With the port flag true the port is kept, and an address without a port then gives an
        // empty result rather than the bare address.
        assertThat(MqttUtils.getAddress("ssl://10.1.2.3:8883/x", true)).isEqualTo("10.1.2.3:8883");
        assertThat(MqttUtils.getAddress("10.1.2.3:8883", false)).isEqualTo("10.1.2.3");
        assertThat(MqttUtils.getAddress("https://10.1.2.3", true)).isEmpty();
        // Only the first of several addresses is taken.
        assertThat(MqttUtils.getAddress("a 10.1.2.3 b 10.1.2.4:1", false)).isEqualTo("10.1.2.3");
        assertThat(MqttUtils.getAddress(" ", false)).isEmpty();
    }

    @Test
    void sslOptionsTrustTheGivenCaAndWithoutOneOnlyTheJvmsAuthorities() throws Exception {
        File dir = Files.createTempDirectory("mqtt-ssl").toFile();
        File store = new File(dir, "c.p12"), crt = new File(dir, "c.crt"), key = new File(dir, "c.key");
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        assertThat(new ProcessBuilder(keytool, "-genkeypair", "-keystore", store.getPath(), "-storepass", "secret",
                "-keyalg", "EC", "-alias", "c", "-dname", "CN=127.0.0.1").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor()).isZero();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, "secret".toCharArray());
        }
        // The certificate is written in DER form, and the private key is written as Base64 text of
        // its PKCS#8 encoding.
        FileUtils.writeByteArrayToFile(crt, ks.getCertificate("c").getEncoded());
        FileUtils.writeStringToFile(key, Base64.getEncoder().encodeToString(ks.getKey("c", "secret".toCharArray()).getEncoded()), StandardCharsets.UTF_8);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        // The server presents only its own key and does not request a client certificate.
        SSLContext server = SSLContext.getInstance("TLSv1.2");
        server.init(kmf.getKeyManagers(), null, null);
        // The accept thread serves exactly two handshakes, one for each client below. Failures are
        // caught inside the loop, so the refused handshake does not stop the thread before the
        // loop ends.
        try (SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                for (int i = 0; i < 2; i++) {
                    try (SSLSocket s = (SSLSocket) listener.accept()) {
                        s.startHandshake();
                    } catch (Exception ignore) {
                    }
                }
            }).start();
            MqttConnectOptions options = new MqttConnectOptions();
            // Passing the certificate itself as the CA makes the self-signed server trusted, so
            // the handshake succeeds.
            MqttUtils.setSSLOptions(options, crt.getPath(), crt.getPath(), key.getPath(), "secret");
            try (SSLSocket client = (SSLSocket) options.getSocketFactory().createSocket("127.0.0.1", listener.getLocalPort())) {
                client.startHandshake();
            }
            // A blank CA path falls back to the JVM's default authorities, which do not include
            // this self-signed certificate, so the handshake fails.
            MqttUtils.setSSLOptions(options, " ", crt.getPath(), key.getPath(), "secret");
            try (SSLSocket client = (SSLSocket) options.getSocketFactory().createSocket("127.0.0.1", listener.getLocalPort())) {
                assertThatThrownBy(client::startHandshake).isInstanceOf(SSLHandshakeException.class);
            }
        } finally {
            FileUtils.deleteQuietly(dir);
        }
    }

    @Test
    void aKeystoreThatCannotBeLoadedIsNotUsable() throws Exception {
        // Writes 2000 bytes that cannot be loaded as a keystore to var/mqtt.jks in the test home.
        // verifyKeystore must report false, and getKeyManagers must give null instead of throwing.
        File store = new File(TestHome.get(), "var/mqtt.jks");
        FileUtils.writeByteArrayToFile(store, new byte[2000]);
        try {
            assertThat(CertUtils.verifyKeystore()).isFalse();
            assertThat(CertUtils.getKeyManagers()).isNull();
        } finally {
            // Removed afterwards so it does not affect other tests sharing the test home.
            store.delete();
        }
    }
}
