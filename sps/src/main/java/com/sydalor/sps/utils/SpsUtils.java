/*
 * Shared service helpers: the ports held in the state file, an id for this installation with UUIDs
 * derived from it, numbered thread factories, language choice, parsing of segment lists and of the
 * stored shutdown settings, input checks, and local host details. The client id is cached in a
 * static field after its first load, so the id file is read once per process. The ports and the
 * configs are read again on every call, so later changes show up at the next call.
 */
package com.sydalor.sps.utils;

import com.sydalor.sps.Constants;
import com.sydalor.sps.data.DataDelegator;
import com.sydalor.sps.model.ShutdownSettings;

import java.awt.Desktop;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * SPS 公共工具。
 */
public class SpsUtils {

    /**
     * Set once by getSpsClientId and then reused for the life of the process.
     */
    private static String clientId = null;

    /**
     * @return 服务运行的 web 端口（var/sps.stat 的第一个值），未知时为 0。
     */
    public static int getServicePort() {
        // The state file is read on each call, so a rewritten port shows at the next call.
        int[] values = FileUtils.readIntValues(Constants.STATE_FILE);
        return values.length > 0 ? values[0] : 0;
    }

    /**
     * @return 节点监听端口（var/sps.stat 的第二个值），未知时为 0。
     */
    public static int getMonitorPort() {
        int[] values = FileUtils.readIntValues(Constants.STATE_FILE);
        return values.length > 1 ? values[1] : 0;
    }

    /**
     * 本安装的标识，首次使用时生成并保存在 var/sps.id，本机各进程及每次运行都相同。
     */
    public static synchronized String getSpsClientId() {
        if (clientId == null) {
            // trimToNull turns empty or blank file content into null, which causes a new id to be
            // generated.
            String id = StringUtils.trimToNull(new String(FileUtils.readDataFile("sps.id"), StandardCharsets.UTF_8));
            if (id == null) {
                // The UUID text with its four hyphens removed holds 32 hex digits; the first 16
                // are kept and upper-cased.
                id = StringUtils.remove(UUID.randomUUID().toString(), '-').substring(0, 16).toUpperCase();
                // The id is saved before it is cached, so later processes and runs read the same
                // value.
                FileUtils.writeDataFile("sps.id", id.getBytes(StandardCharsets.UTF_8));
            }
            clientId = id;
        }
        return clientId;
    }

    public static String getUUID(boolean normalize) {
        return getUUID(normalize, getSpsClientId());
    }

    /**
     * 由 seed 导出的 UUID；normalize 为 true 时是带连字符的标准形式，否则为 32 位十六进制。
     */
    public static String getUUID(boolean normalize, String seed) {
        // nameUUIDFromBytes gives a name-based UUID, so the same seed gives the same UUID on every
        // call and run.
        String uuid = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
        // Without normalization the four hyphens are removed, leaving 32 characters.
        return normalize ? uuid : StringUtils.remove(uuid, '-');
    }

    /**
     * @return 默认的主机别名 "SPS-" + 标识（未设置 hostAlias 时使用）。
     */
    public static String getSpsAlias() {
        return "SPS-" + getSpsClientId();
    }

    public static ThreadFactory getThreadFactory() {
        return getThreadFactory(false);
    }

    public static ThreadFactory getThreadFactory(boolean daemon) {
        // Each factory has its own counter, so the threads of one factory are named sps-1, sps-2
        // and so on, and a new factory starts again at 1.
        final AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, "sps-" + count.incrementAndGet());
            t.setDaemon(daemon);
            return t;
        };
    }

    /**
     * @param code 语言代码，如 en、zh_CN
     * @return 对应的 Locale，空或不支持的代码返回默认语言。
     */
    public static Locale parseLocale(String code) {
        Map<String, String> languages = getSupportedLanguages();
        // The lookup is exact, so "zh_cn" or "fr" falls back just like null does.
        if (code == null || !languages.containsKey(code)) {
            // The first key of the insertion-ordered map, which is "en".
            code = languages.keySet().iterator().next();
        }
        // "zh_CN" gives a Locale with language zh and country CN.
        return LocaleUtils.toLocale(code);
    }

    /**
     * @return 支持的语言（代码 → 名称），第一项为默认语言。
     */
    public static Map<String, String> getSupportedLanguages() {
        // A LinkedHashMap keeps insertion order, and parseLocale relies on the first entry being
        // the default.
        Map<String, String> languages = new LinkedHashMap<>();
        languages.put("en", "English");
        languages.put("zh_CN", "简体中文");
        languages.put("zh_TW", "繁體中文");
        languages.put("th", "ไทย");
        return languages;
    }

    public static String getDeviceType(int type) {
        // Every type other than DEVICE_WINPOWER is reported as NMC.
        return type == Constants.DEVICE_WINPOWER ? Constants.WINPOWER_NAME : Constants.NMC_NAME;
    }

    /**
     * "1,2" 转为 {1, 2}，无效的项被忽略。
     */
    public static int[] getSegments(String text) {
        List<Integer> items = new ArrayList<>();
        // For "1, x,3" the tokens are "1", " x" and "3"; trimmed, " x" is not numeric and is
        // skipped, which gives {1, 3}. isNumeric also rejects "-1", so negative entries are
        // dropped.
        for (String token : StringUtils.split(StringUtils.defaultString(text), ',')) {
            if (StringUtils.isNumeric(token.trim())) {
                items.add(Integer.parseInt(token.trim()));
            }
        }
        int[] segments = new int[items.size()];
        for (int i = 0; i < segments.length; i++) {
            segments[i] = items.get(i);
        }
        return segments;
    }

    /**
     * @return 由 shutdown_* 设置组成的关机设置，action 默认为 1。
     */
    public static ShutdownSettings getShutdownSettings() {
        Map<String, String> configs = DataDelegator.getDelegator().getConfigs();
        ShutdownSettings settings = new ShutdownSettings();
        // A missing or unparsable shutdown_action gives 1, and the delay and duration fall back to
        // 0; NmcIT expects exactly these values after the device is deleted.
        settings.setAction(MapUtils.getIntValue(configs, "shutdown_action", 1));
        // parseBoolean returns true only for "true" in any letter case, so a missing config gives
        // false.
        settings.setRunScript(Boolean.parseBoolean(configs.get("shutdown_runScript")));
        settings.setNotService(Boolean.parseBoolean(configs.get("shutdown_scriptNotService")));
        settings.setScriptPath(configs.get("shutdown_scriptPath"));
        settings.setScriptMemo(configs.get("shutdown_scriptMemo"));
        settings.setShutdownDelay(MapUtils.getIntValue(configs, "shutdown_delayTime", 0));
        settings.setShutdownDuration(MapUtils.getIntValue(configs, "shutdown_maxExecutionTime", 0));
        return settings;
    }

    public static int getProtectHit() {
        // A missing or non-numeric protectHit counts as 0; NmcIT expects the stored value to be
        // "1" after a shutdown.
        return convertInt(DataDelegator.getDelegator().getConfig("protectHit"), 0);
    }

    /**
     * 设置值是否可以保存：空值可以，含有 HTML 标记字符的不可以。
     */
    public static boolean isParamValid(String value) {
        // "a<b" is refused, while null and "" are accepted.
        return value == null || !StringUtils.containsAny(value, '<', '>');
    }

    /**
     * 密码规则（error.password.tips）：8 到 32 个非空白字符，至少包含一个字母和一个数字。
     */
    public static boolean isPasswordValid(String password) {
        // matches() needs the whole string to fit: the lookaheads require a letter and a digit,
        // and \S{8,32} sets the length. "Better2pass" passes, "weak" fails on length and on the
        // missing digit, and a space anywhere fails.
        return password != null && password.matches("(?=.*[A-Za-z])(?=.*\\d)\\S{8,32}");
    }

    public static int convertInt(String text, int defaultValue) {
        try {
            // A null text trims to null and parseInt throws, so null, blank or non-numeric text
            // gives defaultValue.
            return Integer.parseInt(StringUtils.trim(text));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static String getBaseUrl() {
        return String.format("https://127.0.0.1:%d", getServicePort());
    }

    public static void openWebBrowser(String url) {
        try {
            // Without desktop browse support nothing is opened and nothing is reported.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
            }
        } catch (Exception e) {
            // Failures are printed to stderr and not thrown to the caller.
            System.err.println("Failed to open web browser: " + e.getMessage());
        }
    }

    public static String getOSName() {
        return SystemUtils.OS_NAME;
    }

    /**
     * @return 本机 IP 所在网卡的 MAC 地址（如 00:1A:2B:3C:4D:5E），没有时为空字符串。
     */
    public static String getMacAddress() {
        try {
            // Finds the network interface bound to the local IP; getByInetAddress returns null
            // when none matches, and that leads to the empty result.
            NetworkInterface network = NetworkInterface.getByInetAddress(InetAddress.getByName(NetUtils.getLocalIp()));
            byte[] mac = network == null ? null : network.getHardwareAddress();
            if (mac != null) {
                StringBuilder buf = new StringBuilder(17);
                for (byte b : mac) {
                    if (buf.length() > 0) {
                        buf.append(':');
                    }
                    // %02X formats a byte as unsigned, so the byte -1 prints "FF".
                    buf.append(String.format("%02X", b));
                }
                return buf.toString();
            }
        } catch (Exception e) {
        }
        // Any exception on the way, such as an unresolvable local IP, also ends here and returns
        // "".
        return "";
    }
}
