package com.sydalor.sps;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sydalor.sps.stubs.NmcCard;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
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
 * The jobs around a UPS network card, run against the built home and the card stand-in on
 * 127.0.0.2: scan, account check, binding, segment change, settings from the card, the power
 * event with its countdown, cancel and shutdown, the card going away, reconnection after a
 * restart, and removal.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NmcIT {

    static NmcCard card;
    static SpsHome home;
    static String token;
    /**
     * Collects event-stream lines from the subscription opened in test 3; a copy-on-write list
     * lets the HTTP client thread add lines while the test thread reads them.
     */
    static final List<String> events = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // The card's account is admin / Card@pass1, and it offers output segments 0 and 1, as the
        // scan results confirm.
        card = new NmcCard("127.0.0.2", "admin", "Card@pass1", 0, 1);
        home = new SpsHome();
        home.start();
        token = home.login("Admin@123");
    }

    @AfterAll
    static void stop() throws Exception {
        home.close();
        // The card is stopped only after the service home is closed.
        card.stop();
    }

    /**
     * Every call sends the current token, which is why test 9 reassigns it.
     */
    static JSONObject api(String method, String path, String body) {
        return home.api(method, path, body, token);
    }

    static String device(int segment) {
        // For example device(1) gives {"uuid":"<card uuid>","segment":1}.
        return String.format("{\"uuid\":\"%s\",\"segment\":%d}", card.uuid, segment);
    }

    @Test
    @Order(1)
    void scanFindsTheCardByAddressOrRangeAndRefusesAnInvalidScope() {
        JSONArray found = api("POST", "/api/secure/device/scan", "[\"127.0.0.2\"]").getJSONArray("data");
        assertThat(found).hasSize(1);
        JSONObject item = found.getJSONObject(0);
        assertThat(item.getString("uuid")).isEqualTo(card.uuid);
        assertThat(item.getString("model")).isEqualTo("UPS stand-in 1500");
        // The reported address is ip:port, with port 8883 for this card.
        assertThat(item.getString("address")).isEqualTo("127.0.0.2:8883");
        assertThat(item.getJSONArray("segments")).containsExactly(0, 1);

        found = api("POST", "/api/secure/device/scan", "[\"127.0.0.2~127.0.0.3\"]").getJSONArray("data");
        assertThat(found).extracting(o -> ((JSONObject) o).getString("uuid")).containsExactly(card.uuid);
        // A range whose third octet differs, 0 to 1 here, is refused.
        assertThat(api("POST", "/api/secure/device/scan", "[\"127.0.0.2~127.0.1.3\"]").getString("msg"))
                .isEqualTo("Invalid IP address or range");
    }

    @Test
    @Order(2)
    void verifyAuthUploadsTheCertificateWithTheCardsAccountOnly() throws Exception {
        String form = "[{\"deviceId\":\"" + card.uuid + "\",\"username\":\"admin\",\"password\":\"%s\"}]";
        // A blank password returns false without storing any verify message, which the next line
        // checks.
        assertThat(api("POST", "/api/secure/device/verify_auth", String.format(form, " ")).getJSONArray("data"))
                .containsExactly(false);
        assertThat(home.messages()).doesNotContain("message.verifyauth.title");
        // A wrong password also returns false, but this attempt is stored, as the query below
        // shows.
        assertThat(api("POST", "/api/secure/device/verify_auth", String.format(form, "wrong")).getJSONArray("data"))
                .containsExactly(false);
        assertThat(api("POST", "/api/secure/device/verify_auth", String.format(form, "Card@pass1")).getJSONArray("data"))
                .containsExactly(true);
        // Success writes var/mqtt.jks.
        assertThat(new File(home.dir, "var/mqtt.jks")).exists();
        // Two rows in id order: the failure first, then the success. The stored password is
        // replaced with one asterisk per character, so "wrong" gives 5 and "Card@pass1" gives 10.
        assertThat(home.sql("select args from t_message where message = 'message.verifyauth.title' order by id")).satisfiesExactly(
                fail -> assertThat(fail).contains("result:message.operation_fail", "password:*****").doesNotContain("wrong"),
                ok -> assertThat(ok).contains("result:message.operation_success", "password:**********"));
    }

    @Test
    @Order(3)
    void saveBindsTheCardOnAnOfferedSegmentAndMeasuresReachSubscribers() throws Exception {
        // Segment 2 is not among the offered 0 and 1, so saving is refused with the allowed
        // choices listed.
        assertThat(api("POST", "/api/secure/device/save", "[" + device(2) + "]").getString("msg"))
                .isEqualTo("Segment '2' not allowed and all choices can be 0,1");
        assertThat(api("POST", "/api/secure/device/save", "[" + device(1) + "]").getBooleanValue("data")).isTrue();
        SpsHome.await(() -> home.messages().contains("message.connected.title"), 60);
        // The card must end up bound on segment 1 only.
        SpsHome.await(() -> card.boundSegments().equals(List.of(1)), 10);
        assertThat(home.messages()).contains("message.binddevice.title");
        // After binding the card receives the shutdown settings, with action 1 as the default.
        assertThat(card.received("/settings/shutdown")).last().asString().contains("\"shutdownAction\":1");

        JSONObject bound = api("GET", "/api/device/settings", null).getJSONArray("data").getJSONObject(0);
        assertThat(bound.getString("uuid")).isEqualTo(card.uuid);
        assertThat(bound.getIntValue("segment")).isEqualTo(1);
        assertThat(bound.getIntValue("state")).isEqualTo(1);

        // subscribed just before: the service ends an event stream after its async timeout
        HttpRequest subscribe = HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + home.port() + "/api/event/subscribe?client=it")).build();
        home.client().sendAsync(subscribe, HttpResponse.BodyHandlers.ofLines()).thenAccept(r -> r.body().forEach(events::add));

        // The stream first reports the running state, which shows the subscription is live before
        // measures are published.
        SpsHome.await(() -> events.contains("data:{\"event\":\"spsState\",\"value\":\"running\"}"), 10);
        card.publishMeasures();
        // The published measures must reach subscribers as a deviceChanged event with a load of
        // 30%.
        SpsHome.await(() -> events.stream().anyMatch(e -> e.contains("\"event\":\"deviceChanged\"") && e.contains("\"load\":\"30%\"")), 20);
    }

    @Test
    @Order(4)
    void updateMovesTheBindingToAnotherSegment() throws Exception {
        // Update moves the existing binding instead of adding one: afterwards the card lists only
        // segment 0.
        assertThat(api("PATCH", "/api/secure/device/update", device(0)).getBooleanValue("data")).isTrue();
        SpsHome.await(() -> card.boundSegments().equals(List.of(0)), 20);
        assertThat(home.messages()).contains("message.changesegment.title");
    }

    @Test
    @Order(5)
    void shutdownSettingsFromTheCardChangeSpsSettings() throws Exception {
        // The card pushes a delay of 20 and a duration of 40, which the service must take over as
        // its own shutdown settings.
        card.pushSettings(20, 40);
        SpsHome.await(() -> api("GET", "/api/sps/shutdown_setting", null).getJSONObject("data").getIntValue("shutdownDelay") == 20, 20);
        assertThat(api("GET", "/api/sps/shutdown_setting", null).getJSONObject("data").getIntValue("shutdownDuration")).isEqualTo(40);
        assertThat(home.messages()).contains("message.handleos.title");
        // The service then sends the changed settings back to the card, and the latest
        // /settings/shutdown entry must hold the delay of 20.
        SpsHome.await(() -> card.received("/settings/shutdown").get(card.received("/settings/shutdown").size() - 1).contains("\"shutdownDelay\":20"), 10);
    }

    @Test
    @Order(6)
    void restoreDuringTheCountdownCancelsIt() throws Exception {
        // A console is started so that the countdown notice also shows in its output.
        home.spawn("console", "console");
        SpsHome.await(() -> home.file("log/console.out").contains("Change language to"), 30);
        // Starts an 8 s countdown on the card; the wall notice quotes those 8 seconds.
        card.powerFail(8);
        SpsHome.await(() -> home.file("stub-commands.log").contains("wall The server will shutdown in 8 seconds as requested by UPS 127.0.0.2"), 10);
        // Power returns before the 8 s run out, so the countdown must end without any shutdown.
        card.powerRestore();
        SpsHome.await(() -> home.file("log/event.log").contains("[127.0.0.2]Event ended: Shutdown timer"), 10);
        // Sleeps past the 8 s countdown to prove that no shutdown command ran anyway.
        Thread.sleep(10000);
        assertThat(home.file("stub-commands.log")).doesNotContain("shutdown -P", "systemctl");
        assertThat(home.messages()).doesNotContain("message.shutdown.title");
        assertThat(home.output("console")).contains("The server will shutdown in 8 seconds as requested by UPS 127.0.0.2");
        // The card's last status must report it back in service.
        assertThat(card.received("/status")).last().asString().contains("\"operating\":\"in service\"");
    }

    @Test
    @Order(7)
    void powerEventRunsTheScriptAndShutsDownAfterTheCountdown() throws Exception {
        FileUtils.writeStringToFile(new File(home.dir, "script/down.sh"), "#!/bin/sh\necho script ran\n", StandardCharsets.UTF_8);
        // action 1, the script down.sh under script/, a delay of 10 and a duration of 30.
        String settings = "{\"action\":1,\"runScript\":true,\"scriptPath\":\"down.sh\",\"shutdownDelay\":10,\"shutdownDuration\":30}";
        assertThat(api("POST", "/api/secure/sps/shutdown_setting", settings).getBooleanValue("data")).isTrue();
        // This time power is not restored, so the 3 s countdown runs through to the shutdown
        // command.
        card.powerFail(3);
        SpsHome.await(() -> home.file("stub-commands.log").contains("shutdown -P now"), 30);

        assertThat(home.file("log/event.log")).contains("[127.0.0.2]Event started: Shutdown timer");
        // The script log must show the script's start, its output and its finish.
        assertThat(home.file("log/script.log")).contains("shutdown script:", "script ran", "Finished in");
        assertThat(home.file("stub-commands.log")).contains("wall The server will shutdown in 3 seconds as requested by UPS 127.0.0.2")
                .doesNotContain("systemctl");
        assertThat(home.messages()).contains("message.shutdown.title");
        // The completed shutdown raises the stored protectHit to 1.
        assertThat(home.sql("select value from t_config where name = 'protectHit'")).containsExactly("1");
        // The card's status goes through stopping and ends at stopped.
        assertThat(card.received("/status")).anyMatch(s -> s.contains("\"operating\":\"stopping\""))
                .last().asString().contains("\"operating\":\"stopped\"");
    }

    @Test
    @Order(8)
    void theCardGoingAwayIsStoredAndAlerted() throws Exception {
        // the shutdown closed the connection; the scheduled check connects again
        SpsHome.await(() -> home.messages().get(0).equals("message.connected.title"), 60);
        // Stopping the card must produce a stored disconnect message, which becomes the newest
        // one, and a wall alert.
        card.stop();
        SpsHome.await(() -> home.messages().get(0).equals("message.disconnect.title"), 30);
        SpsHome.await(() -> home.file("stub-commands.log").contains("wall Device service unavailable"), 10);
        // The card is started again for the reconnection test that follows.
        card.start();
    }

    @Test
    @Order(9)
    void theScheduledCheckReconnectsTheBoundCardAfterARestart() throws Exception {
        home.run("stop");
        SpsHome.await(() -> home.run("status").contains("SPS service is stopped"), 30);
        // Counts of connect messages and binding requests are taken before the restart, so only
        // increases afterwards count.
        int connected = home.count("message.connected.title");
        long binds = card.received("").stream().filter(s -> s.contains("\"topic\"")).count();
        home.start();
        // A fresh token is taken after the restart.
        token = home.login("Admin@123");
        SpsHome.await(() -> home.count("message.connected.title") > connected, 90);
        SpsHome.await(() -> card.received("").stream().filter(s -> s.contains("\"topic\"")).count() > binds, 10);
        // The binding survives the restart on segment 0, where test 4 moved it.
        assertThat(card.boundSegments()).containsExactly(0);
    }

    @Test
    @Order(10)
    void deleteUnbindsTheCardAndResetsTheShutdownSettings() throws Exception {
        assertThat(api("DELETE", "/api/secure/device/delete/" + card.uuid, null).getBooleanValue("data")).isTrue();
        // Deleting the device unbinds every segment on the card.
        SpsHome.await(() -> card.boundSegments().isEmpty(), 10);
        assertThat(home.messages().get(0)).isEqualTo("message.deletedevice.title");
        assertThat(api("GET", "/api/device/settings", null).getJSONArray("data")).isEmpty();
        JSONObject settings = api("GET", "/api/sps/shutdown_setting", null).getJSONObject("data");
        // Action 1, runScript false and delay 0 are the same values SpsUtils.getShutdownSettings
        // falls back to when the shutdown configs are absent.
        assertThat(settings.getIntValue("action")).isEqualTo(1);
        assertThat(settings.getBooleanValue("runScript")).isFalse();
        assertThat(settings.getIntValue("shutdownDelay")).isZero();
    }
}
