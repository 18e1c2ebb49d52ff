/*
 * Runs one copied service home for the whole class and checks its CLI commands and REST API in a
 * fixed order. Each test relies on the state the earlier ones leave behind. Order 4 changes the
 * admin password that order 5 then uses, order 5 locks logins from this address, and order 6 stops
 * the service. Running one test alone or reordering them can therefore fail.
 */
package com.sydalor.sps;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The service's own jobs, run from a built home as a user runs them: the CLI commands through
 * bootstrap.jar, and login, logout, password change and token checks over HTTPS.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServiceIT {

    /**
     * Shared by every test, so each test's side effects on this single service are a precondition
     * of the next one.
     */
    static SpsHome home;

    @BeforeAll
    static void start() throws Exception {
        home = new SpsHome();
        // start only returns once var/sps.stat holds both ports and the languages endpoint
        // answers, so the first test can use the CLI and API at once.
        home.start();
    }

    @AfterAll
    static void stop() throws Exception {
        // close kills the spawned processes and every pid listed in var/sps.pid before deleting
        // the copy, so a failed test still leaves no service behind.
        home.close();
    }

    @Test
    @Order(1)
    void versionAndUsage() throws Exception {
        assertThat(home.run("version")).contains("SPS version 1.0.2.2");
        // Each argument list, including an empty one and an unknown word, must fall back to the
        // same usage text.
        for (String[] args : new String[][] {{"help"}, {"-?"}, {}, {"nothing"}}) {
            assertThat(home.run(args)).contains("Usage:  SPS [option]").contains("-i,interact");
        }
    }

    @Test
    @Order(2)
    void startedServiceIsRunningAndRefusesASecondStart() throws Exception {
        assertThat(home.run("status")).contains("SPS service is running");
        // A second start does not launch another instance; it reports the one already running.
        assertThat(home.run("start")).contains("SPS service is running");
        // without -Dsps.home, from elsewhere: the home is the parent of bootstrap.jar's folder
        Process plain = new ProcessBuilder("java", "-jar", home.dir + "/bin/bootstrap.jar", "status")
                .directory(new java.io.File("/")).redirectErrorStream(true).start();
        // readAllBytes reads until the child closes its output, so this waits for the plain status
        // command to finish.
        assertThat(new String(plain.getInputStream().readAllBytes())).contains("SPS service is running");
        // port() is the first number in var/sps.stat, written by the running service.
        assertThat(home.port()).isEqualTo(9443);
        assertThat(home.messages()).contains("message.sps.started");
        // The device checks are logged some time after startup, so the log's contents are only
        // checked once this line appears or 30 seconds pass.
        SpsHome.await(() -> home.output("service").contains("Check device mqtt connection"), 30);
        assertThat(home.output("service")).contains("Udp discover service listen at port: 6787")
                .contains("Check device mqtt discover info").doesNotContain(" ERROR ").doesNotContain("Failed to");
    }

    @Test
    @Order(3)
    void loginLogoutAndTokenChecks() throws Exception {
        JSONObject bad = home.api("POST", "/api/user/login", "{\"account\":\"admin\",\"password\":\"wrong\"}", null);
        // A wrong password comes back as code 999 inside the JSON body; api parses the body
        // whatever the HTTP status.
        assertThat(bad.getIntValue("code")).isEqualTo(999);
        assertThat(bad.getString("msg")).isEqualTo("Incorrect account or password");

        String token = home.login("Admin@123");
        assertThat(home.api("GET", "/api/secure/sps/maxdelayduration", null, token).getIntValue("data")).isEqualTo(120);
        // Without a token, the secure path answers code 403 in the body instead of data.
        assertThat(home.api("GET", "/api/secure/sps/maxdelayduration", null, null).getIntValue("code")).isEqualTo(403);
        assertThat(home.api("GET", "/api/user/logout", null, token).getBooleanValue("data")).isTrue();
        // After logout, the same token is refused, so the server drops it and not only the client.
        assertThat(home.api("GET", "/api/secure/sps/maxdelayduration", null, token).getIntValue("code")).isEqualTo(403);
        // messages() holds stored message names, newest first; contains ignores their order.
        assertThat(home.messages()).contains("message.loginerror.title", "message.loginok.title", "message.logout.title");
    }

    @Test
    @Order(4)
    void changePasswordChecksTheRulesThenTakesTheNewOne() throws Exception {
        String path = "/api/user/changepassword";
        String form = "{\"account\":\"admin\",\"oldPassword\":\"%s\",\"newPassword\":\"%s\"}";
        // None of the change requests sends a token; only the account and the old password in the
        // body are checked.
        assertThat(home.api("PATCH", path, String.format(form, "Admin@123", "Admin@123"), null).getString("msg"))
                .isEqualTo("The new password is the same as the old one");
        assertThat(home.api("PATCH", path, String.format(form, "Admin@123", "short"), null).getString("msg"))
                .startsWith("The password must have 8 to 32 characters");
        assertThat(home.api("PATCH", path, String.format(form, "Wrong@123", "Better2pass"), null).getString("msg"))
                .isEqualTo("The old password is incorrect");
        // This is the only accepted change, and from here on the password is Better2pass, which
        // order 5 relies on.
        assertThat(home.api("PATCH", path, String.format(form, "Admin@123", "Better2pass"), null).getBooleanValue("data"))
                .isTrue();
        assertThat(home.login("Better2pass")).isNotBlank();
        assertThat(home.api("POST", "/api/user/login", "{\"account\":\"admin\",\"password\":\"Admin@123\"}", null)
                .getIntValue("code")).isEqualTo(999);
        assertThat(home.messages()).contains("message.modifypassword.title");
    }

    @Test
    @Order(5)
    void repeatedLoginFailuresLockTheAddress() throws Exception {
        String wrong = "{\"account\":\"admin\",\"password\":\"wrong\"}";
        // The responses are ignored; only the five failed tries from this address matter.
        for (int i = 0; i < 5; i++) {
            home.api("POST", "/api/user/login", wrong, null);
        }
        // Even the current password is refused now, which shows that the lock blocks the login and
        // not the password.
        JSONObject locked = home.api("POST", "/api/user/login", "{\"account\":\"admin\",\"password\":\"Better2pass\"}", null);
        assertThat(locked.getString("msg")).isEqualTo("Login is locked for 30 minutes after 5 failed tries");
        // get(0) is the newest message, because messages() sorts by id descending.
        assertThat(home.messages().get(0)).isEqualTo("message.loginlocked.title");
    }

    @Test
    @Order(6)
    void stopEndsTheServiceAndRestartBringsItBack() throws Exception {
        home.run("stop");
        // stop can return before the service has ended, so the status is polled.
        SpsHome.await(() -> home.run("status").contains("SPS service is stopped"), 30);
        assertThat(home.messages().get(0)).isEqualTo("message.sps.stopped");

        // Spawned so that the call does not block and its output goes to log/restart.out;
        // readiness is judged only by the API answering again, within 90 seconds.
        home.spawn("restart", "restart");
        SpsHome.await(() -> home.api("GET", "/api/sps/languages", null, null) != null, 90);
        assertThat(home.run("status")).contains("SPS service is running");
        // Leaves the service stopped, so close has nothing running to kill.
        home.run("stop");
        SpsHome.await(() -> home.run("status").contains("SPS service is stopped"), 30);
    }
}
