/*
 * Runs twelve ordered tests against one service started once from an SpsHome. JSON calls go
 * through home.api, and raw sockets are used where a test needs the whole HTTP answer, a chosen
 * client address or a streaming reply. Because the service is shared, later tests depend on
 * earlier ones: test 5 finds the shutdown settings of test 2 and the port change of test 3 in the
 * message log. Test 9 sets the language back to en before it ends. The settings file written in
 * start sets the token lifetime and lockout limits that tests 11 and 12 check.
 */
package com.sydalor.sps;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sydalor.sps.utils.HttpUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The web API's settings, scripts, message log, events, i18n and pages jobs against the service
 * started from a built home, with a token lifetime of one minute.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebApiIT {

    /**
     * Shared by every test and helper; created and started in start, closed in stop.
     */
    static SpsHome home;

    @BeforeAll
    static void start() throws Exception {
        home = new SpsHome();
        // Written before home.start() so the service comes up with these limits: test 11 waits out
        // the one-minute token lifetime, and test 12 expects a 30-minute lock after five failed
        // tries.
        FileUtils.writeStringToFile(new File(home.dir, "var/application.properties"),
                "token.expire.time=1\napi.max.access=60\nlogin.max.retries=5\nlogin.lock.time=30\n", StandardCharsets.UTF_8);
        home.start();
    }

    @AfterAll
    static void stop() throws Exception {
        // Closes the home once all tests have run, whatever their outcome.
        home.close();
    }

    /** Opens a plain HTTP/1.0 exchange from the given local address; the answer is read from the socket. */
    static Socket send(String from, String method, String path, String headers, byte[] body) throws Exception {
        // The socket comes from the SSL factory of HttpUtils, so the request travels over TLS even
        // though it is written as plain HTTP/1.0 text.
        Socket socket = HttpUtils.getSSLSocketFactory().createSocket();
        socket.bind(new InetSocketAddress(from, 0));
        socket.connect(new InetSocketAddress("127.0.0.1", home.port()));
        // Content-Length is always sent, as 0 for an empty body; each header the caller passes
        // must end with CRLF, since the headers are pasted between Host and Content-Length.
        socket.getOutputStream().write((method + " " + path + " HTTP/1.0\r\nHost: 127.0.0.1\r\n" + headers
                + "Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        socket.getOutputStream().write(body);
        socket.getOutputStream().flush();
        // The socket is returned open; the caller reads the answer and must close it.
        return socket;
    }

    static String http(String from, String method, String path, String headers, byte[] body) throws Exception {
        try (Socket socket = send(from, method, path, headers, body)) {
            // Reads until the server closes the connection, as it does after an HTTP/1.0 answer,
            // so status line, headers and body come back as one string.
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String http(String from, String path) throws Exception {
        return http(from, "GET", path, "", new byte[0]);
    }

    static JSONObject search(String query, String token) {
        JSONObject result = home.api("POST", "/api/secure/log/search", query, token);
        // Fails the test unless the answer has code 200, showing the whole answer, and returns
        // only its data object with total and results.
        assertThat(result.getIntValue("code")).as(result.toJSONString()).isEqualTo(200);
        return result.getJSONObject("data");
    }

    @Test
    @Order(1)
    void languagesSubnetsAndHelpText() throws Exception {
        // The raw answer is checked with endsWith, so the two closing braces belong to the
        // language map and to the envelope around it.
        assertThat(http("127.0.0.1", "/api/sps/languages")).endsWith("{\"en\":\"English\",\"zh_CN\":\"简体中文\","
                + "\"zh_TW\":\"繁體中文\",\"th\":\"ไทย\"}}");
        JSONObject subnet = home.api("GET", "/api/sps/subnets", null, null).getJSONArray("data").getJSONObject(0);
        // The first subnet entry is the loopback one, given by its first three octets and a range
        // from .0 to .254.
        assertThat(subnet.getString("subnet")).isEqualTo("127.0.0");
        assertThat(subnet.getJSONArray("range")).containsExactly("127.0.0.0", "127.0.0.254");
        assertThat(home.api("GET", "/api/helptext", null, null).getString("data")).contains("# SPS help");
    }

    @Test
    @Order(2)
    void shutdownSettingsAreValidatedStoredAndLogged() throws Exception {
        String token = home.login("Admin@123");
        String path = "/api/secure/sps/shutdown_setting";
        // Read without a token and before any change, to check the defaults.
        assertThat(home.api("GET", "/api/sps/shutdown_setting", null, null).getJSONObject("data"))
                .containsEntry("action", 1).containsEntry("shutdownDelay", 0).containsEntry("runScript", false);
        assertThat(home.api("POST", path, "{\"action\":3}", token).getString("msg")).isEqualTo("Invalid action: 3");
        // The messages give the limits: delay 0 to 1800 seconds and duration 0 to 600 seconds. The
        // values 1801 and -1 are one step past each end.
        assertThat(home.api("POST", path, "{\"action\":1,\"shutdownDelay\":1801}", token).getString("msg"))
                .isEqualTo("Invalid delay time '1801' seconds, acceptable range is: 0~1800");
        assertThat(home.api("POST", path, "{\"action\":1,\"shutdownDuration\":-1}", token).getString("msg"))
                .isEqualTo("Invalid duration time '-1' seconds, acceptable range is: 0~600");
        assertThat(home.api("POST", path, "{\"action\":1,\"scriptMemo\":\"<b>\"}", token).getString("msg"))
                .isEqualTo("Invalid parameter");
        // Without a token the secure path answers 403 inside the JSON body.
        assertThat(home.api("POST", path, "{\"action\":1}", null).getIntValue("code")).isEqualTo(403);

        String good = "{\"action\":2,\"shutdownDelay\":1800,\"shutdownDuration\":600,\"runScript\":true,\"scriptPath\":\"off.sh\"}";
        // Both limits at their upper ends are accepted.
        assertThat(home.api("POST", path, good, token).getBooleanValue("data")).isTrue();
        assertThat(home.api("GET", "/api/sps/shutdown_setting", null, null).getJSONObject("data"))
                .containsEntry("action", 2).containsEntry("shutdownDelay", 1800).containsEntry("shutdownDuration", 600)
                .containsEntry("runScript", true).containsEntry("scriptPath", "off.sh");
        // Index 0 is expected to be the entry this save wrote.
        assertThat(home.messages().get(0)).isEqualTo("message.handleos.title");
    }

    @Test
    @Order(3)
    void propsRejectInternalLongAndMarkupValuesAndAPortChangeIsLogged() throws Exception {
        String token = home.login("Admin@123");
        String path = "/api/secure/sps/props";
        // upTime is a value the service reports and cannot be set; a memo of 8097 characters is
        // one more than the 8096 accepted below.
        for (String bad : new String[] {"{\"upTime\":\"1\"}", "{\"memo\":\"<script>\"}",
                "{\"memo\":\"" + "m".repeat(8097) + "\"}"}) {
            assertThat(home.api("PATCH", path, bad, token).getString("msg")).isEqualTo("Invalid parameter");
        }
        assertThat(home.api("PATCH", path, "{\"hostAlias\":\"it-host\"}", null).getIntValue("code")).isEqualTo(403);
        // A memo of exactly 8096 characters is accepted together with the alias and a new port.
        assertThat(home.api("PATCH", path, "{\"hostAlias\":\"it-host\",\"serverPort\":\"9444\",\"memo\":\""
                + "m".repeat(8096) + "\"}", token).getBooleanValue("data")).isTrue();
        // The port change writes its own log message, which test 5 later finds by keyword.
        assertThat(home.messages().get(0)).isEqualTo("message.changeport.title");

        JSONObject props = home.api("GET", "/api/sps/props", null, null).getJSONObject("data");
        assertThat(props).containsEntry("hostAlias", "it-host").containsEntry("serverPort", "9444")
                .containsEntry("langCode", "en").containsEntry("os_name", "linux").containsEntry("protectHit", 0)
                .containsKeys("upTime", "serverTime", "version", "memo");
        // The client id reported by props must equal the contents of var/sps.id, which test 10
        // also uses as its ticket.
        assertThat(props.getString("spsClientId")).isEqualTo(FileUtils.readFileToString(new File(home.dir, "var/sps.id"), "UTF-8"));
        // Shutdown settings are served by their own endpoint and must not show up in props under
        // shutdown_ keys.
        assertThat(props.keySet()).noneMatch(key -> key.startsWith("shutdown_"));
    }

    @Test
    @Order(4)
    void uploadedScriptStaysInTheScriptFolderAndTestsWithItsOutput() throws Exception {
        String token = home.login("Admin@123");
        // The filename climbs two folders up; the checks below expect only the base name off.sh to
        // be kept, inside script/.
        byte[] body = ("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"../../outside/off.sh\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n#!/bin/sh\necho script ran\necho to stderr >&2\n\r\n--XyZ--\r\n")
                .getBytes(StandardCharsets.UTF_8);
        // Sent through the raw socket because the body is a hand-built multipart form with
        // boundary XyZ.
        assertThat(http("127.0.0.1", "POST", "/api/secure/sps/scriptfile", "Authorization: Bearer " + token
                + "\r\nContent-Type: multipart/form-data; boundary=XyZ\r\n", body)).endsWith("\"data\":\"off.sh\"}");
        assertThat(new File(home.dir, "script/off.sh")).exists();
        // The parent of home.dir is checked because ../../outside, taken from script/, would land
        // there.
        assertThat(new File(home.dir.getParentFile(), "outside")).doesNotExist();

        JSONObject ran = home.api("POST", "/api/secure/sps/testscript?path=off.sh", null, token);
        assertThat(ran.getBooleanValue("data")).isTrue();
        // The stdout and stderr of the script both arrive in msg, in the order the script wrote
        // them.
        assertThat(ran.getString("msg")).isEqualTo("script ran\nto stderr\n");
        JSONObject missing = home.api("POST", "/api/secure/sps/testscript?path=gone.sh", null, token);
        assertThat(missing.getBooleanValue("data")).isFalse();
        // A missing script gives data false with the reason in msg rather than an error code.
        assertThat(missing.getString("msg")).isEqualTo("Script file gone.sh does not exist\n");
    }

    @Test
    @Order(5)
    void logTypesControlAndSearch() throws Exception {
        String token = home.login("Admin@123");
        JSONArray types = home.api("GET", "/api/secure/log/types", null, token).getJSONArray("data");
        // The ids are not contiguous: 6 and 8 are absent, and 8 is used below as an undefined
        // type.
        assertThat(types).extracting(o -> ((JSONObject) o).getIntValue("id")).containsExactly(1, 2, 3, 4, 5, 7, 99);
        // Index 6 is the entry with id 99.
        assertThat(types.getJSONObject(6).getString("name")).isEqualTo("SPS");

        // Turns type 1 off and type 2 on; the next login then adds no stored message, so the count
        // taken before it stays the same.
        assertThat(home.api("PATCH", "/api/secure/log/control", "{\"1\":false,\"2\":true}", token).getIntValue("code")).isEqualTo(200);
        int stored = home.messages().size();
        token = home.login("Admin@123");
        assertThat(home.messages()).hasSize(stored);
        // One unknown key fails the whole request, with that id in msg.
        assertThat(home.api("PATCH", "/api/secure/log/control", "{\"1\":true,\"8\":false}", token).getString("msg"))
                .isEqualTo("Undefined log type:8");
        assertThat(home.api("PATCH", "/api/secure/log/control", "{}", token).getIntValue("code")).isEqualTo(200);
        token = home.login("Admin@123");
        // By the next login, login messages are stored again and appear as the newest entry.
        assertThat(home.messages().get(0)).isEqualTo("message.loginok.title");

        // keyword matched against message texts ("port changed"), argument names ("sleep") and raw values
        JSONObject found = search("{\"type\":\"4,99\",\"keyword\":\"port changed + sleep\",\"limit\":10}", token);
        // Exactly two entries match across types 4 and 99, newest first: the port change of test 3
        // ahead of the shutdown settings of test 2.
        assertThat(found.getIntValue("total")).isEqualTo(2);
        assertThat(found.getJSONArray("results")).extracting(o -> ((JSONObject) o).getString("detail")).containsExactly(
                "Web service port changed from 9443 to 9444, it takes effect at next start",
                "Action: sleep, delay: 1800s, script execution time: 600s, script: off.sh");
        // Searching only the script name still finds the shutdown settings entry through its
        // arguments.
        assertThat(search("{\"keyword\":\"off.sh\",\"limit\":10}", token).getJSONArray("results").getJSONObject(0))
                .containsEntry("title", "Shutdown settings changed").containsEntry("type", "Setting");

        String today = LocalDate.now().toString();
        // With limit 1, total still reports the full count, which here is every entry so far,
        // since all were written today.
        int all = search("{\"limit\":1}", token).getIntValue("total");
        // Offset 1 with limit 2 skips one entry and returns the next two, while total still counts
        // all matches; the earlier tests leave more than three entries.
        JSONObject page = search("{\"dateStart\":\"" + today + "\",\"dateEnd\":\"" + today + "\",\"offset\":1,\"limit\":2}", token);
        assertThat(page.getIntValue("total")).isEqualTo(all);
        assertThat(page.getJSONArray("results")).hasSize(2);
        // Setting only dateEnd to yesterday excludes everything, as all entries are from today.
        assertThat(search("{\"dateEnd\":\"" + LocalDate.now().minusDays(1) + "\",\"limit\":10}", token).getIntValue("total")).isZero();
        assertThat(home.api("POST", "/api/secure/log/search", "{\"dateStart\":\"" + today + "\",\"dateEnd\":\"2000-01-01\"}", token)
                .getString("msg")).isEqualTo("Date input for dateStart cannot be after the input of dateEnd");
        // Dates must be in the zero-padded form that LocalDate.toString gives, so 2024-1-1 is
        // rejected with the field name and value.
        assertThat(home.api("POST", "/api/secure/log/search", "{\"dateStart\":\"2024-1-1\"}", token).getString("msg"))
                .isEqualTo("Invalid date pattern for dateStart:2024-1-1");
    }

    @Test
    @Order(6)
    void topListsOfShutdownAndCommunication() throws Exception {
        // Rows are written straight into the SQLite file of the running service, var/sps.dat, so
        // the top list has known type 7 entries from two addresses.
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + new File(home.dir, "var/sps.dat"));
             PreparedStatement st = conn.prepareStatement("insert into t_message (type, message, detail, args, created) values (7, ?, ?, ?, ?)")) {
            for (String ip : new String[] {"127.0.0.2", "127.0.0.3"}) {
                st.setString(1, "message.shutdown.title");
                st.setString(2, "message.shutdown.detail");
                // args is a semicolon list of key:value pairs. The detail checked below shows an
                // empty scriptPath rendered as None, segment_1 as Output segment 1 and
                // reason.outputoff as Output off.
                st.setString(3, "type:NMC;action:word.shutdown;scriptPath:;ip:" + ip + ";segment:ups.segment_1;cause:reason.outputoff");
                // Both rows get the same time early today, so both fall in today's range.
                st.setString(4, LocalDate.now() + " 00:00:01");
                st.executeUpdate();
            }
        }
        JSONObject top = home.api("GET", "/api/log/7/top/1", null, null).getJSONObject("data");
        assertThat(top.getIntValue("total")).isEqualTo(2);
        assertThat(top.getJSONArray("results")).hasSize(1);
        assertThat(top.getJSONArray("results").getJSONObject(0)).containsEntry("ip", "127.0.0.3")
                .containsEntry("title", "Server protected by shutdown")
                .containsEntry("detail", "NMC action: shutdown, script: None\n- UPS 127.0.0.3, Output segment 1, cause: Output off");
        // Type 5 is accepted here but has no entries, even with a top of 1000.
        assertThat(home.api("GET", "/api/log/5/top/1000", null, null).getJSONObject("data").getIntValue("total")).isZero();
        // Type 4 has no top list and is refused; a top of 0 is refused as invalid.
        assertThat(home.api("GET", "/api/log/4/top/5", null, null).getString("msg")).isEqualTo("Parameter 'type' is not supported");
        assertThat(home.api("GET", "/api/log/7/top/0", null, null).getString("msg")).isEqualTo("Parameter 'top' is invalid");
    }

    @Test
    @Order(7)
    void i18nBundlesAreReadAndTheirWritesRefusedByTheManager() {
        // Reads need no token; exactly two bundles exist, web then gui.
        assertThat(home.api("GET", "/api/i18n/bundle/list", null, null).getJSONArray("data")).containsExactly("web", "gui");
        assertThat(home.api("GET", "/api/i18n/bundle/keys?bundle=gui", null, null).getJSONArray("data")).contains("tray.tooltip");
        assertThat(home.api("GET", "/api/i18n/bundle/texts?bundle=gui", null, null).getJSONObject("data"))
                .containsEntry("tray.tooltip", "SPS is running");
        // With a key, texts returns that key in every language instead of every key in one
        // language.
        assertThat(home.api("GET", "/api/i18n/bundle/texts?bundle=web&key=word.none", null, null).getJSONObject("data"))
                .containsEntry("en", "None").containsKeys("zh_CN", "zh_TW", "th");
        // text resolves a key in the current language, which is still en at this point.
        assertThat(home.api("GET", "/api/i18n/text?key=ups.segment_0", null, null).getString("data")).isEqualTo("Main output");

        // Without a token, each write call answers with a msg naming the I18nBundleManager method
        // behind it.
        assertThat(home.api("POST", "/api/i18n/bundle/texts", "{\"bundle\":\"web\",\"key\":\"k\",\"texts\":{\"en\":\"t\"}}", null)
                .getString("msg")).isEqualTo("I18nBundleManager.setTexts(String,String,Map)");
        assertThat(home.api("GET", "/api/i18n/bundle/create?bundle=more", null, null).getString("msg"))
                .isEqualTo("I18nBundleManager.addBundle(String)");
        assertThat(home.api("DELETE", "/api/i18n/bundle/item?bundle=web&key=word.none", null, null).getString("msg"))
                .isEqualTo("I18nBundleManager.removeKey(String,String)");
        // Only the prefix is checked for rename.
        assertThat(home.api("PUT", "/api/i18n/bundle/rename", "{\"bundle\":\"web\",\"oldkey\":\"word.none\",\"newkey\":\"word.nil\"}", null)
                .getString("msg")).startsWith("I18nBundleManager.");
    }

    @Test
    @Order(8)
    void pagesStaticContentAndApiDocs() throws Exception {
        // Both the root and a client-side route return the same page.
        for (String path : new String[] {"/", "/settings/power"}) {
            assertThat(http("127.0.0.1", path)).startsWith("HTTP/1.0 200").contains("<h1>SPS</h1>");
        }
        // Files added under web/ while the service runs are served at once, without a restart.
        FileUtils.writeStringToFile(new File(home.dir, "web/assets/app.css"), "h1{}", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(home.dir, "web/static/app.js.map"), "{}", StandardCharsets.UTF_8);
        // The type follows the extension: .css gets text/css, while the .map file is sent as
        // text/html.
        assertThat(http("127.0.0.1", "/assets/app.css")).contains("Content-Type: text/css").endsWith("h1{}");
        assertThat(http("127.0.0.1", "/static/app.js.map")).contains("Content-Type: text/html;charset=UTF-8").endsWith("{}");

        JSONObject docs = home.api("GET", "/v3/api-docs", null, null);
        // The API docs list the props, log search and event paths but hide every /api/i18n path.
        assertThat(docs.getJSONObject("paths").keySet()).contains("/api/sps/props", "/api/secure/log/search", "/api/event/subscribe")
                .noneMatch(path -> path.startsWith("/api/i18n"));
        assertThat(http("127.0.0.1", "/swagger-ui/index.html")).startsWith("HTTP/1.0 200").contains("Swagger UI");
    }

    @Test
    @Order(9)
    void languageChangeReachesSubscribersAndLaterTexts() throws Exception {
        // Written by the reader thread and read by the test thread, hence a thread-safe list.
        List<String> events = new CopyOnWriteArrayList<>();
        // Kept open for the whole test; the event stream arrives on it until unsubscribe ends it.
        Socket sse = send("127.0.0.1", "GET", "/api/event/subscribe?client=it", "", new byte[0]);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(sse.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    // Only data lines carrying a JSON object are kept, with the five-character
                    // data: prefix removed.
                    if (line.startsWith("data:{")) {
                        events.add(line.substring(5));
                    }
                }
            } catch (Exception e) {
                // A read failure is added as an event, so the size checks below see it instead of
                // it being lost in the thread.
                events.add("failed: " + e);
            }
        });
        reader.start();
        // Waits up to 10 for the first event, which reports the running state on subscribe.
        SpsHome.await(() -> !events.isEmpty(), 10);
        assertThat(events.get(0)).isEqualTo("{\"event\":\"spsState\",\"value\":\"running\"}");

        // The zh_CN help file is written before the switch so that helptext can serve it
        // afterwards.
        FileUtils.writeStringToFile(new File(home.dir, "web/help_zh_CN.md"), "# zh_CN help", StandardCharsets.UTF_8);
        // An unknown code and a switch to the language already set both answer 999; only the real
        // change answers 200 and sends an event.
        assertThat(home.api("PATCH", "/api/sps/language/xx", null, null).getIntValue("code")).isEqualTo(999);
        assertThat(home.api("PATCH", "/api/sps/language/zh_CN", null, null).getIntValue("code")).isEqualTo(200);
        assertThat(home.api("PATCH", "/api/sps/language/zh_CN", null, null).getIntValue("code")).isEqualTo(999);
        SpsHome.await(() -> events.size() > 1, 10);
        assertThat(JSON.parseObject(events.get(1))).containsEntry("event", "langCode").containsEntry("value", "zh_CN");
        // helptext now serves the file for the new language.
        assertThat(home.api("GET", "/api/helptext", null, null).getString("data")).isEqualTo("# zh_CN help");
        assertThat(home.api("GET", "/api/i18n/text?key=word.none", null, null).getString("data")).isEqualTo("None");

        // Unsubscribe answers with over, and the stream then ends, so the reader thread reaches
        // end of input and stops.
        assertThat(http("127.0.0.1", "/api/event/unsubscribe?client=it")).endsWith("over");
        reader.join(10000);
        assertThat(reader.isAlive()).isFalse();
        sse.close();
        // Restores en for the tests that follow; with the stream closed, this change adds no
        // event, and the list stays at two.
        assertThat(home.api("PATCH", "/api/sps/language/en", null, null).getIntValue("code")).isEqualTo(200);
        assertThat(events).hasSize(2);
    }

    @Test
    @Order(10)
    void debugModeTogglesOnlyForLocalCallersWithATicket() throws Exception {
        // The ticket is the client id read from var/sps.id, trimmed of any line break.
        String ticket = "/api/local/debug?t=" + home.file("var/sps.id").trim();
        // Each call with a valid ticket flips the mode: the first enables it and reports system
        // properties, and the second disables it.
        assertThat(http("127.0.0.1", ticket)).contains("SPS debug mode was enabled").contains("java.version=");
        assertThat(http("127.0.0.1", ticket)).contains("SPS debug mode was disabled");
        assertThat(http("127.0.0.1", "/api/local/debug")).startsWith("HTTP/1.0 403").contains("\"code\":403");
        assertThat(http("127.0.0.1", "/api/local/debug?t=x")).contains("\"code\":403");
        assertThat(http("127.0.0.2", ticket)).contains("\"code\":403");
    }

    @Test
    @Order(11)
    void anUnusedTokenTimesOut() throws Exception {
        // a new login drops the account's older tokens, so this is the only token left
        String idle = home.login("Admin@123");
        // Waits up to 150 for the timeout message, well past the one-minute lifetime set in start.
        SpsHome.await(() -> home.messages().contains("message.sessiontimeout.title"), 150);
        // The idle token is now refused.
        assertThat(home.api("GET", "/api/secure/sps/maxdelayduration", null, idle).getIntValue("code")).isEqualTo(403);
        String token = home.login("Admin@123");
        // The timeout is logged under type 2, with the lifetime given in minutes.
        JSONObject found = search("{\"type\":\"2\",\"keyword\":\"timeout\",\"limit\":1}", token);
        assertThat(found.getJSONArray("results").getJSONObject(0))
                .containsEntry("detail", "The session expired after 1 minutes without use");
    }

    @Test
    @Order(12)
    void passwordChangeLocksTheAddressAfterRepeatedWrongOldPasswords() throws Exception {
        String form = "{\"account\":\"admin\",\"oldPassword\":\"%s\",\"newPassword\":\"Better2pass\"}";
        // Five wrong old passwords, then the right one: the sixth attempt is refused by the lock
        // even though its password is correct.
        for (String old : new String[] {"Wrong@1", "Wrong@2", "Wrong@3", "Wrong@4", "Wrong@5", "Admin@123"}) {
            String answer = http("127.0.0.4", "PATCH", "/api/user/changepassword", "Content-Type: application/json\r\n",
                    String.format(form, old).getBytes(StandardCharsets.UTF_8));
            assertThat(answer).contains(old.startsWith("Wrong") ? "The old password is incorrect"
                    : "Operation is locked for 30 minutes after 5 failed tries");
        }
        // home.login still succeeds with the old password, so the password was never changed and
        // the lock did not block this login.
        assertThat(home.login("Admin@123")).isNotBlank();
    }
}
