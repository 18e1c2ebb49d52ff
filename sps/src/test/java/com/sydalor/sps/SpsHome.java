/*
 * Copies the built home named by the sps.dist system property into a temporary folder and drives
 * it from outside. CLI commands run in separate JVMs through bin/bootstrap.jar, REST calls go over
 * HTTPS to the port the service writes to var/sps.stat, and SQL queries read the SQLite file
 * var/sps.dat. command gives every CLI process the same sps.home, user.home and environment. spawn
 * keeps long-running processes so that close can kill them, their descendants and the pids in
 * var/sps.pid before deleting the folder. await polls a Check until it holds or its time runs out.
 */
package com.sydalor.sps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;

/**
 * A copy of the built home (dist/sps) in a temporary folder, driven as a user drives it: the CLI
 * through bootstrap.jar in separate JVMs, the REST API over HTTPS, the data file read directly.
 */
public class SpsHome implements AutoCloseable {

    static {
        System.setProperty("jdk.internal.httpclient.disableHostnameVerification", "true");
    }

    public final File dir;
    /**
     * Filled only by spawn; close kills each of these along with its descendants.
     */
    private final List<Process> processes = new ArrayList<>();
    /**
     * Built on first use by client and shared by every api call.
     */
    private HttpClient http;
    /** Environment added to every CLI process (e.g. DISPLAY). */
    public final Map<String, String> env = new HashMap<>();

    public SpsHome() throws Exception {
        dir = Files.createTempDirectory("sps-home").toFile();
        // sps.dist must be set; new File(null) throws NullPointerException, so construction fails
        // without it.
        FileUtils.copyDirectory(new File(System.getProperty("sps.dist")), dir);
        // Marked executable after the copy so the launcher can be run from the copied home.
        new File(dir, "SPS2").setExecutable(true);
        // The folder passed as user.home to every CLI process, so client files stay inside the
        // temporary home.
        new File(dir, "user").mkdir();
    }

    /** The user home is apart from the SPS home: the clients keep their files in user.home/SPS2, the launcher's name. */
    public ProcessBuilder command(String... args) {
        List<String> cmd = new ArrayList<>(Arrays.asList("java", "-Dsps.home=" + dir, "-Duser.home=" + new File(dir, "user"),
                "-jar", new File(dir, "bin/bootstrap.jar").getPath()));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
        builder.environment().put("SPS_STUB_RECORD", new File(dir, "stub-commands.log").getPath());
        // Applied last, so a test's own entry overrides the stub record path and inherited
        // variables.
        builder.environment().putAll(env);
        return builder;
    }

    /** Runs a CLI command to its end and returns what it printed. */
    public String run(String... args) throws Exception {
        Process process = command(args).redirectInput(ProcessBuilder.Redirect.PIPE).start();
        // Closing the child's stdin means a command that reads input sees end of stream instead of
        // waiting.
        process.getOutputStream().close();
        // The output is read to its end before waitFor, so a full pipe cannot stall the child; the
        // 60-second wait's result is ignored.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor(60, TimeUnit.SECONDS);
        return out;
    }

    /** Starts a CLI command that keeps running, its output going to log/&lt;name&gt;.out. */
    public Process spawn(String name, String... args) throws Exception {
        File out = new File(dir, "log/" + name + ".out");
        // Appending means two spawns with the same name, such as the tray started twice, share one
        // file.
        Process process = command(args).redirectOutput(ProcessBuilder.Redirect.appendTo(out)).start();
        processes.add(process);
        return process;
    }

    public String output(String name) throws Exception {
        return file("log/" + name + ".out");
    }

    /** Starts the service in the foreground, as "start" does, and waits until it serves. */
    public Process start() throws Exception {
        Process process = spawn("service", "start");
        // api returns null on any failure, including a refused connection, so the poll keeps
        // retrying for up to 90 seconds until the service actually serves.
        await(() -> port() > 0 && monitorPort() > 0 && api("GET", "/api/sps/languages", null, null) != null, 90);
        return process;
    }

    /**
     * Returns every integer in var/sps.stat, or an empty array while the file is missing; a token
     * that is not a number throws, and await passes that up.
     */
    public int[] stat() throws Exception {
        File file = new File(dir, "var/sps.stat");
        if (!file.exists()) {
            return new int[0];
        }
        String[] tokens = FileUtils.readFileToString(file, StandardCharsets.UTF_8).trim().split("\\s+");
        // An empty file trims and splits to a single "" token, which the filter drops.
        return Arrays.stream(tokens).filter(s -> !s.isEmpty()).mapToInt(Integer::parseInt).toArray();
    }

    /** The pids in var/sps.pid: service, console, interact. */
    public int[] pids() throws Exception {
        File file = new File(dir, "var/sps.pid");
        String text = file.exists() ? FileUtils.readFileToString(file, StandardCharsets.UTF_8) : "";
        // copyOf pads the result to three entries with 0 and drops any extras; a missing file
        // gives {0, 0, 0}.
        return Arrays.copyOf(Arrays.stream(text.trim().split("\\s+")).filter(s -> !s.isEmpty())
                .mapToInt(Integer::parseInt).toArray(), 3);
    }

    public int port() throws Exception {
        int[] values = stat();
        // 0 stands for no port yet; api then calls port 0, fails and returns null.
        return values.length > 0 ? values[0] : 0;
    }

    public int monitorPort() throws Exception {
        int[] values = stat();
        return values.length > 1 ? values[1] : 0;
    }

    /** Calls the REST API; null when the service does not answer. */
    public JSONObject api(String method, String path, Object body, String token) {
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + port() + path))
                    .timeout(Duration.ofSeconds(60))
                    .header("Content-Type", "application/json")
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(body instanceof String ? (String) body : JSON.toJSONString(body)));
            if (token != null) {
                request.header("Authorization", "Bearer " + token);
            }
            HttpResponse<String> response = client().send(request.build(), HttpResponse.BodyHandlers.ofString());
            // The body is parsed whatever the HTTP status, so errors show up as the code and msg
            // fields.
            return JSON.parseObject(response.body());
        } catch (Exception e) {
            // Every failure becomes null, which start and the tests read as "not answering".
            return null;
        }
    }

    /** Logs in and returns the token. */
    public String login(String password) {
        // The password is placed in the JSON unescaped, so it must not contain a quote or a
        // backslash.
        JSONObject result = api("POST", "/api/user/login", "{\"account\":\"admin\",\"password\":\"" + password + "\"}", null);
        // Throws NullPointerException when the call fails or the answer has no data, which fails
        // the calling test.
        return result.getJSONObject("data").getString("token");
    }

    /**
     * Synchronized so concurrent callers build and share a single client.
     */
    public synchronized HttpClient client() throws Exception {
        if (http == null) {
            SSLContext context = SSLContext.getInstance("TLS");
            // A trust manager that accepts any server chain, so the service's certificate needs no
            // trust store.
            context.init(null, new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {}
                public void checkServerTrusted(X509Certificate[] chain, String authType) {}
                public X509Certificate[] getAcceptedIssuers() {return new X509Certificate[0];}
            }}, null);
            http = HttpClient.newBuilder().sslContext(context).build();
        }
        return http;
    }

    /** The first column of a query on the data file. */
    public List<String> sql(String query) throws Exception {
        List<String> values = new ArrayList<>();
        // Opens a new SQLite connection on each call, so the query sees the rows the service has
        // committed by then.
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "var/sps.dat"));
             ResultSet rs = conn.createStatement().executeQuery(query)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    /** Names of the messages stored in the log, newest first. */
    public List<String> messages() throws Exception {
        // Descending id puts the most recent message at index 0.
        return sql("select message from t_message order by id desc");
    }

    public int count(String message) throws Exception {
        return Collections.frequency(messages(), message);
    }

    /** A file of the home, "" while it does not exist. */
    public String file(String name) throws Exception {
        File file = new File(dir, name);
        return file.exists() ? FileUtils.readFileToString(file, StandardCharsets.UTF_8) : "";
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void await(Check check, int seconds) throws Exception {
        // seconds * 1000L is computed in long, so a large timeout cannot overflow int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The check runs at least once; an exception it throws ends the wait at once instead of
        // being retried.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(250);
        }
    }

    @Override
    public void close() throws Exception {
        for (Process process : processes) {
            // Descendants are killed before the parent, because once the parent is gone its
            // children no longer appear among its descendants.
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
        }
        File pids = new File(dir, "var/sps.pid");
        if (pids.exists()) {
            for (String pid : FileUtils.readFileToString(pids, StandardCharsets.UTF_8).trim().split("\\s+")) {
                // Empty and "0" entries are skipped; the rest are killed only if a live process
                // has that pid.
                if (!pid.isEmpty() && !"0".equals(pid)) {
                    ProcessHandle.of(Long.parseLong(pid)).ifPresent(ProcessHandle::destroyForcibly);
                }
            }
        }
        // deleteQuietly ignores failures, so files still held open do not make close throw.
        FileUtils.deleteQuietly(dir);
    }
}
