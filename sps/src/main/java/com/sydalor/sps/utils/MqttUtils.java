package com.sydalor.sps.utils;

import com.sydalor.sps.SPS;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.jmdns.ServiceInfo;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

public class MqttUtils {

    public static final Pattern SUBNET_PATTERN = Pattern.compile("^(\\d+\\.\\d+\\.\\d+)");

    private static NumberFormat percentFormat = null;
    public static String getPercent(double v) {
        if(percentFormat == null) {
            percentFormat = NumberFormat.getNumberInstance();
            percentFormat.setGroupingUsed(false);
            percentFormat.setMaximumFractionDigits(1);
        }
        return percentFormat.format(v) + '%';
    }

    public final static Comparator<String> IP_SORTER = new Comparator<String>() {

        @Override
        public int compare(String o1, String o2) {
            String[] tokens1 = o1.split("\\.");
            String[] tokens2 = o2.split("\\.");
            int diff = 0;
            for(int i=0; i<tokens1.length; i++){
                if(tokens1[i].length() < tokens2[i].length()) {
                    return -1;
                }else if(tokens1[i].length() > tokens2[i].length()) {
                    return 1;
                }else {
                    diff = tokens1[i].compareTo( tokens2[i]);
                    if(diff != 0) {
                        return diff;
                    }
                }
            }
            return 0;
        }
    };

    /**
     * 设置 SSL 模式的相关选项
     * @param options   {MqttConnectOptions}
     * @param caFile   CA 证书
     * @param crtFile   客户端证书
     * @param keyFile   客户端证书密钥
     * @param password  客户端密钥密码
     * @throws Exception  任意异常
     */
    public static void setSSLOptions(MqttConnectOptions options, String caFile, String crtFile, String keyFile, String password) throws Exception {

        /* without a CA certificate the JVM's default trusted authorities apply */
        TrustManager[] tmgrs = null;
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        /* load CA certificate */
        FileInputStream inputStream = null;
        if(StringUtils.isNotBlank(caFile)) {
            try {
                inputStream = new FileInputStream(caFile);
                Certificate caCert = cf.generateCertificate(inputStream);
                KeyStore caKs = KeyStore.getInstance(KeyStore.getDefaultType());
                caKs.load(null, null);
                caKs.setCertificateEntry("ca-certificate", caCert);
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(caKs);
                tmgrs = tmf.getTrustManagers();
            }finally {
                if(inputStream != null) {
                    inputStream.close();
                }
            }
        }

        /* load client certificate */
        Certificate cert = null;
        try {
            inputStream = new FileInputStream(crtFile);
            cert = cf.generateCertificate(inputStream);
        }finally {
            if(inputStream != null) {
                inputStream.close();
            }
        }

        /* load client private key */
        byte[] bytes = CertUtils.base64Decode(org.apache.commons.io.FileUtils.readFileToString(new File(keyFile), StandardCharsets.UTF_8));
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(bytes);
        KeyFactory keyFactory = KeyFactory.getInstance("EC");
        Key privateKey = keyFactory.generatePrivate(pkcs8KeySpec);

        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null,password.toCharArray());
        ks.setCertificateEntry("certificate",cert);
        ks.setKeyEntry("private-key",privateKey, password.toCharArray(), new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

        kmf.init(ks, password.toCharArray());

        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(kmf.getKeyManagers(), tmgrs, null);

        options.setSocketFactory(context.getSocketFactory());
    }

    /**
     * 设置 SSL 选项
     * @param options 待设置的 SSl 选项
     * @param props  SPS 配置属性
     * @throws Exception 任意异常
     */
    public static void setSSLOptions(MqttConnectOptions options, Properties props) throws Exception {

        String type = props.getProperty("server.ssl.key-store-type", "PKCS12");
        String keystoreFile = props.getProperty("server.ssl.key-store");
        String keystorePassword = props.getProperty("server.ssl.key-store-password");

        KeyStore keyStore = KeyStore.getInstance(type);
        InputStream inputStream = null;

        try {

            if(keystoreFile.startsWith("var/")) {
                inputStream = new FileInputStream( new File(SPS.getHome(), keystoreFile));
            }else {
                inputStream = MqttUtils.class.getResourceAsStream(StringUtils.replace(keystoreFile, "classpath:", "/"));
            }
            keyStore.load(inputStream, keystorePassword.toCharArray());

        }finally {
            if(inputStream != null) {closeQuietly(inputStream);}
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, keystorePassword.toCharArray());
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        TrustManager[] tmgrs = { new TrustAllManager() };
        context.init(kmf.getKeyManagers(), tmgrs, null);

        options.setSocketFactory(context.getSocketFactory());
    }

    /**
     * close quietly
     * @param closeable {Closeable}
     */
    public static void closeQuietly(final Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (final IOException ioe) {
            // ignore
        }
    }

    /**
     * 返回 IP 地址的 Iterator
     * @param expressions  子网(a.b.c[,a.b.c])、IP 列表(a.b.c.d[,a.b.c.d]) 或 IP 范围(a.b.c.d-a.b.c.e)
     * @return {Iterator<String>} ip address的迭代器
     */
    public static Iterator<String> ipIterator(String ...expressions) {

        String[] styles = new String[] {
                "(\\d+)\\.(\\d+)\\.(\\d+)(?:,(\\d+)\\.(\\d+)\\.(\\d+))*",
                "(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)(?:,(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+))*",
                "(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)[-~](\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)"
        };

        if(ArrayUtils.isEmpty(expressions)) {
            return Collections.emptyIterator();
        }

        String[] tokens = null;
        List<String> results = new ArrayList<>();
        Pattern pattern = null;
        Matcher matcher = null;
        for(String exp : expressions) {
            int style = -1;
            for(int i=0; i<styles.length; i++) {
                pattern = Pattern.compile(styles[i]);
                matcher = pattern.matcher(exp);
                if(matcher.matches()) {
                    style = i;
                    break;
                }
            }
            if(style<0) {
                continue;
            }
            int repeatIndex = styles[style].indexOf("(?");
            if(repeatIndex > 0) {
                pattern = Pattern.compile(styles[style].substring(0, repeatIndex));
                tokens = exp.split(",");
                for(String s : tokens) {
                    matcher = pattern.matcher(s);
                    if(matcher.matches()) {
                        int size = matcher.groupCount();
                        for(int i=1;i<=size; i++) {
                            s = matcher.group(i);
                            int value = Integer.parseInt(s);
                            if(value > 255) {
                                return Collections.emptyIterator();
                            }
                        }
                    }else {
                        return Collections.emptyIterator();
                    }
                }
            }

            if(style == 0) {
                tokens = exp.split(",");
                StringBuilder builder = new StringBuilder(20);
                for(String subnet: tokens) {
                    builder.append(subnet).append('.');
                    repeatIndex = builder.length();
                    for(int i=0; i<0xFF;i++) {
                        String s = builder.append(i).toString();
                        if(!results.contains(s)) {
                            results.add(s);
                        }
                        builder.setLength(repeatIndex);
                    }
                    builder.setLength(0);
                }
            }else if(style == 1) {
                tokens = exp.split(",");
                for(String ip : tokens) {
                    if(!results.contains(ip)) {
                        results.add(ip);
                    }
                }
            }else if(style == 2) {
                String subnet1 = exp.substring(0,matcher.end(3));
                String subnet2 = exp.substring(matcher.start(5) , matcher.end(7));
                if(!subnet1.equals(subnet2)) {
                    return Collections.emptyIterator();
                }
                for(int i=1; i<=matcher.groupCount(); i++) {
                    if(Integer.parseInt(matcher.group(i)) > 255) {
                        return Collections.emptyIterator();
                    }
                }
                int start = Integer.parseInt(matcher.group(4));
                int end = Integer.parseInt(matcher.group(8));
                StringBuilder builder = new StringBuilder(20);
                builder.append(subnet1).append('.');
                repeatIndex = builder.length();
                for(int i=start;i<=end; i++) {
                    builder.append(i);
                    results.add(builder.toString());
                    builder.setLength(repeatIndex);
                }
            }
        }

        return results.iterator();
    }

    /**
     * @param text   明文
     * @return 加密的密文
     * @throws NoSuchAlgorithmException  no algo SHA-512
     */
    public static String getSHA512(String text) throws NoSuchAlgorithmException {

        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        byte[] bytes = digest.digest(text.getBytes());
        StringBuilder buffer = new StringBuilder(128);
        for(byte b : bytes){
            String s = Integer.toHexString(b & 0xFF);
            if(s.length() < 2){
                buffer.append('0');
            }
            buffer.append(s);
        }
        return buffer.toString();
    }

    /**
     * AES 加密
     * @param text  待加密的字符串
     * @return 加密后的字符串
     * @throws Exception 任意异常
     */
    public static String encodeStr(String text) throws Exception {
        if(text == null){
            return null;
        }
        byte[] bytes = doCipher(text.getBytes(), Cipher.ENCRYPT_MODE);
        StringBuilder buffer = new StringBuilder(bytes.length * 2);
        for(byte b: bytes){
            String s = Integer.toHexString(b & 0xFF);
            if(s.length() < 2){
                buffer.append('0');
            }
            buffer.append(s.toUpperCase());
        }
        return buffer.toString();
    }

    /**
     * AES 解密
     * @param text  待解密的字符串
     * @return 解密后的字符串
     * @throws Exception 任意异常
     */
    public static String decodeStr(String text) throws Exception {
        if(text == null || text.length() % 2!=0){
            return null;
        }
        int byteCount = text.length() / 2;
        byte[] bytes =new byte[byteCount];
        for(int i=0;i<byteCount;i++) {
            String s = text.substring(2*i, 2*i+2);
            bytes[i] = (byte) Integer.parseInt(s, 16);
        }
        bytes = doCipher(bytes, Cipher.DECRYPT_MODE);
        return new String(bytes);
    }

    /**
     * @param address 可以是 url 或者 ip [:port] 形式
     * @param withPort is with ( :port) , true 返回 a.b.c.d:port, false 返回a.b.c.d
     * @return {String} address a.b.c.d:port
     */
    public static String getAddress(String address, boolean withPort) {

        if(StringUtils.isNotBlank(address)) {
            String style = "\\d+\\.\\d+\\.\\d+\\.\\d+";
            if(withPort) {
                style += ":\\d+";
            }
            Pattern pattern = Pattern.compile(style);
            Matcher matcher = pattern.matcher(address);
            if(matcher.find()) {
                /* 返回找到的第一个地址 */
                return matcher.group();
            }
        }
        return StringUtils.EMPTY;
    }

    /**
     * @param info {@link ServiceInfo}
     * @return 从 info 中获取 Mqtt address 的 ip:port 形式
     */
    public static String getMqttAddress(ServiceInfo info) {

        return getAddress(info.getURL(), true);
    }

    private static byte[] doCipher(byte[] data, int mode) throws Exception {

        String algo = "AES";
        byte[] bytes = new byte[]{'P','L','A','C','E','H','O','L','D','E','R','_','K','E','Y','!'};
        SecretKeySpec keySpec = new SecretKeySpec(bytes, algo);
        Cipher cipher = Cipher.getInstance(algo);
        cipher.init(mode, keySpec);
        return cipher.doFinal(data);
    }

    /**
     * X509 证书内部类
     */
    private static class TrustAllManager implements X509TrustManager {
        public void checkClientTrusted(X509Certificate[] certificateChain, String authType) throws CertificateException {}
        public void checkServerTrusted(X509Certificate[] certificateChain, String authType) throws CertificateException {}
        public X509Certificate[] getAcceptedIssuers() {return new X509Certificate[0];}
    }
}
