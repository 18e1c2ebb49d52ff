package com.sydalor.sps;

import static org.assertj.core.api.Assertions.assertThat;

import com.sydalor.sps.stubs.NmcCard;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The console with a system tray: LocalTray in its own JVM on an Xvfb display whose window manager
 * (icewm) hosts the tray, driven with xdotool as a person clicks and types.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TrayIT {

    static SpsHome home;
    static final List<Process> desktop = new ArrayList<>();
    static String display;

    @BeforeAll
    static void start() throws Exception {
        Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1024x768x24", "-nolisten", "tcp", "-noreset")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        desktop.add(xvfb);
        display = ":" + new BufferedReader(new InputStreamReader(xvfb.getInputStream(), StandardCharsets.UTF_8)).readLine();
        ProcessBuilder icewm = new ProcessBuilder("icewm").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        icewm.environment().put("DISPLAY", display);
        desktop.add(icewm.start());
        SpsHome.await(() -> !x("xdotool", "search", "--name", "^SystemTray$").isEmpty(), 30);
        home = new SpsHome();
        home.env.put("DISPLAY", display);
        home.start();
    }

    @AfterAll
    static void stop() throws Exception {
        home.close();
        desktop.forEach(Process::destroyForcibly);
    }

    /** Runs an X client on the test display to its end and returns its output. */
    static String x(String... cmd) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD);
        builder.environment().put("DISPLAY", display);
        Process process = builder.start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        process.waitFor(30, TimeUnit.SECONDS);
        return out;
    }

    /** X, Y, WIDTH, HEIGHT of a window. */
    static int[] geometry(String window) throws Exception {
        int[] values = new int[4];
        for (String line : x("xdotool", "getwindowgeometry", "--shell", window).split("\n")) {
            String[] pair = line.split("=");
            int i = List.of("X", "Y", "WIDTH", "HEIGHT").indexOf(pair[0]);
            if (i >= 0) {
                values[i] = Integer.parseInt(pair[1].trim());
            }
        }
        return values;
    }

    static String visible(String name) throws Exception {
        String[] found = x("xdotool", "search", "--onlyvisible", "--name", name).split("\n");
        return found[0];
    }

    /** Clicks the tray icon, then item 0 (open page), 1 (start/stop) or 2 (exit) of its menu. */
    static void menu(int item) throws Exception {
        int[] menu = null;
        // the menu closes when its window loses the focus, which a closing dialog may take: click again, as a person does
        for (int i = 0; i < 3 && menu == null; i++) {
            // a window that closes during a search makes xdotool fail and find nothing: the icon is looked up for each click
            int[] icon = geometry(x("xdotool", "search", "--name", "^JavaEmbeddedFrame$").split("\n")[0]);
            click(icon[0] + icon[2] / 2, icon[1] + icon[3] / 2);
            long end = System.currentTimeMillis() + 3000;
            while (menu == null && System.currentTimeMillis() < end) {
                Thread.sleep(250);
                for (String window : x("xdotool", "search", "--onlyvisible", "--name", "^win[0-9]+$").split("\n")) {
                    int[] box = window.isEmpty() ? null : geometry(window);
                    menu = box != null && box[3] > 40 ? box : menu;
                }
            }
        }
        assertThat(menu).isNotNull();
        click(menu[0] + 30, menu[1] + 1 + (2 * item + 1) * (menu[3] - 2) / 6);
    }

    static void click(int x, int y) throws Exception {
        x("xdotool", "mousemove", String.valueOf(x), String.valueOf(y), "click", "1");
    }

    /** Types into the password dialog, or (null) presses OK on a message dialog, found by its title. */
    static void dialog(String title, String password) throws Exception {
        // the window found by the same search that waits for it, which a search that failed could not have found
        String[] found = new String[1];
        SpsHome.await(() -> !(found[0] = visible(title)).isEmpty(), 10);
        String dialog = found[0];
        x("xdotool", "windowactivate", "--sync", dialog);
        if (password != null) {
            x("xdotool", "key", "shift+Tab");
            x("xdotool", "type", password);
        }
        x("xdotool", "key", "Return");
        SpsHome.await(() -> !visible(title).equals(dialog), 10);
    }

    /** Whether the check holds within 30 seconds. */
    static boolean within(SpsHome.Check check) throws Exception {
        try {
            SpsHome.await(check, 30);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    static String log() throws Exception {
        return home.file("user/SPS2/sps-console.log");
    }

    /** Whether the tray is connected and has introduced itself (until then the service ignores its requests). */
    static boolean connected() throws Exception {
        String log = log();
        int up = log.lastIndexOf("connected: true");
        return up >= log.lastIndexOf("connected: false") && (up < 0 || log.indexOf("\"type\":\"connect\"}", up) > 0);
    }

    @Test
    @Order(1)
    void trayStopsStartsAndExitsTheServiceBehindTheAdminPasswordAndLocksAfterFailures() throws Exception {
        // debug mode makes the tray log what it receives and its state changes
        assertThat(home.run("debug")).startsWith("SPS debug mode was enabled");
        Process tray = home.spawn("tray", "console");
        SpsHome.await(() -> log().contains("Receive: {\"data\":\"en\",\"type\":\"lang\"}"), 60);
        assertThat(x("xdotool", "search", "--name", "^JavaEmbeddedFrame$")).isNotEmpty();

        String wrong = "\"data\":false,\"type\":\"auth\",\"title\":\"SPS\",\"message\":\"The password is incorrect\"";
        menu(2);
        dialog("^SPS$", "wrong");
        SpsHome.await(() -> log().contains(wrong), 10);
        dialog("^SPS$", null);
        assertThat(home.run("status")).contains("SPS service is running");

        SpsHome.await(TrayIT::connected, 30);
        menu(1);
        dialog("^SPS$", "Admin@123");
        SpsHome.await(() -> home.run("status").contains("SPS service is stopped") && !connected(), 30);
        assertThat(log()).contains("Send: {\"type\":\"stop\"}");

        // the same item now starts the service through SPS2; a click the menu missed is made again, as a person does
        SpsHome.Check started = () -> home.api("GET", "/api/sps/languages", null, null) != null && connected();
        menu(1);
        for (int i = 0; i < 2 && !within(started); i++) {
            menu(1);
        }
        SpsHome.await(started, 60);
        menu(2);
        dialog("^SPS$", "Admin@123");
        assertThat(tray.waitFor(30, TimeUnit.SECONDS)).isTrue();
        SpsHome.await(() -> home.run("status").contains("SPS service is stopped"), 30);

        // a tray that finds no service starts it through SPS2
        home.spawn("tray", "console");
        SpsHome.await(() -> home.api("GET", "/api/sps/languages", null, null) != null, 90);
        assertThat(home.run("debug")).startsWith("SPS debug mode was enabled");
        SpsHome.await(() -> log().contains("Receive: {\"data\":true,\"type\":\"debug\"}"), 30);
        for (int i = 1; i <= 5; i++) {
            SpsHome.await(TrayIT::connected, 30);
            menu(2);
            dialog("^SPS$", "wrong" + i);
            int tries = i;
            SpsHome.await(() -> StringUtils.countMatches(log(), wrong) == tries, 10);
            dialog("^SPS$", null);
        }
        SpsHome.await(TrayIT::connected, 30);
        menu(2);
        dialog("^SPS$", "Admin@123");
        SpsHome.await(() -> log().contains("\"title\":\"Operation failed\","
                + "\"message\":\"Operation is locked for 30 minutes after 5 failed tries\""), 10);
        dialog("^Operation failed$", null);
        assertThat(home.run("status")).contains("SPS service is running");
    }

    @Test
    @Order(2)
    void serviceWarningsShowAsTrayMessages() throws Exception {
        NmcCard card = new NmcCard("127.0.0.2", "admin", "Card@pass1", 0);
        try {
            String token = home.login("Admin@123");
            home.api("POST", "/api/secure/device/scan", "[\"127.0.0.2\"]", token);
            home.api("POST", "/api/secure/device/verify_auth",
                    "[{\"deviceId\":\"" + card.uuid + "\",\"username\":\"admin\",\"password\":\"Card@pass1\"}]", token);
            home.api("POST", "/api/secure/device/save", "[{\"uuid\":\"" + card.uuid + "\",\"segment\":0}]", token);
            SpsHome.await(() -> home.messages().contains("message.connected.title"), 60);
            List<String> before = List.of(x("xdotool", "search", "--onlyvisible", "--name", "^win[0-9]+$").split("\n"));
            card.powerFail(60);
            SpsHome.await(() -> log().contains("\"message\":\"The server will shutdown in 60 seconds as requested by UPS 127.0.0.2\""), 20);
            // the tray message is a window of its own beside the tray
            SpsHome.await(() -> !before.containsAll(List.of(x("xdotool", "search", "--onlyvisible", "--name", "^win[0-9]+$").split("\n"))), 10);
            card.powerRestore();
        } finally {
            card.stop();
        }
    }
}
