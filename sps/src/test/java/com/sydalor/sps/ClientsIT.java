/*
 * Integration tests that run the local clients through bootstrap.jar against one service instance
 * shared by ordered tests, so each test depends on the state the earlier ones leave. start first
 * checks that debug reports no running service and then starts it. Test 1 leaves console2 running
 * in the static console field; test 3 sets the web port to 9444 for the next run; test 4 stops the
 * service, console and interact with exit; test 5 starts it again on 9444 for test 6. Interact
 * drives an interactive process by waiting for each prompt before writing the answer.
 */
package com.sydalor.sps;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The local clients beside a running service, each run through bootstrap.jar as a user runs it:
 * the text console (no display), the interactive command line, exit, SPS2, web and debug.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientsIT {

    static SpsHome home;
    /**
     * Set by test 1 and awaited by test 4 to show that exit also ends the console.
     */
    static Process console;

    @BeforeAll
    static void start() throws Exception {
        home = new SpsHome();
        assertThat(home.run("debug")).contains("SPS background service is not running");
        home.start();
    }

    @AfterAll
    static void stop() throws Exception {
        home.close();
    }

    /** An interact process, answered one line at a time after each prompt shows, as a person types. */
    static class Interact {
        final String name;
        final Process process;
        /**
         * Output offset just past the last matched prompt, so a repeated prompt such as "Confirm
         * password: " matches its next occurrence and shows() only searches newer output.
         */
        int read;

        Interact(String name) throws Exception {
            this.name = name;
            process = home.spawn(name, "-i");
        }

        Interact answer(String prompt, String line) throws Exception {
            // The output is searched again after waiting, because more text may have arrived; both
            // searches start at read.
            SpsHome.await(() -> home.output(name).indexOf(prompt, read) >= 0, 30);
            read = home.output(name).indexOf(prompt, read) + prompt.length();
            // The trailing newline ends the line the way Enter does.
            process.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            process.getOutputStream().flush();
            return this;
        }

        Interact connected() throws Exception {
            // Index 2 of pids() holds the connected interact process, as test 4 also checks, so
            // answers are only sent once the service has accepted it.
            SpsHome.await(() -> home.pids()[2] == process.pid(), 30);
            return this;
        }

        /** Waits (less than the client's own 20 s request timeout) for what the service's answer prints. */
        Interact shows(String text) throws Exception {
            SpsHome.await(() -> home.output(name).indexOf(text, read) >= 0, 12);
            return this;
        }
    }

    @Test
    @Order(1)
    void consolePrintsLanguageChangesRefusesASecondAndIsServedAgainAfterReconnecting() throws Exception {
        Process first = home.spawn("console1", "console");
        // Startup can be slow, hence the 60 s wait for the first language line.
        SpsHome.await(() -> home.output("console1").contains("Change language to en"), 60);
        assertThat(home.output("console1")).startsWith("SPS 1.0.0");
        // Index 1 of pids() is the registered console, which must be the first one started.
        assertThat(home.pids()[1]).isEqualTo(first.pid());
        Process second = home.spawn("console-second", "console");
        // The second console exits by itself, after reporting that one is already running.
        assertThat(second.waitFor(30, TimeUnit.SECONDS)).isTrue();
        assertThat(home.output("console-second")).contains("SPS console is already running");

        // Logs in with the admin password the fresh home starts with.
        String token = home.login("Admin@123");
        assertThat(home.api("PATCH", "/api/sps/language/zh_CN", null, token).getIntValue("code")).isEqualTo(200);
        SpsHome.await(() -> home.output("console1").contains("Change language to zh_CN"), 30);

        // Ending the first console lets console2 register; it must report the current language,
        // zh_CN, as soon as it starts.
        first.destroy();
        first.waitFor(30, TimeUnit.SECONDS);
        console = home.spawn("console2", "console");
        SpsHome.await(() -> home.output("console2").contains("Change language to zh_CN"), 60);
        // English is restored so the prompts and messages matched in later tests are in English.
        assertThat(home.api("PATCH", "/api/sps/language/en", null, token).getIntValue("code")).isEqualTo(200);
        SpsHome.await(() -> home.output("console2").contains("Change language to en"), 30);
    }

    @Test
    @Order(2)
    void interactChangesTheAdminPasswordThroughTheService() throws Exception {
        // answer("", "") matches the empty string at read right away, so it sends Enter to the
        // final press-a-key pause.
        Interact weak = new Interact("weak").connected().answer("Your choice: ", "1").answer("New password: ", "weak")
                .answer("Confirm password: ", "weak")
                .shows("Request failed, please check password complexity").answer("", "");
        // one interact at a time: the next starts once this one has ended
        assertThat(weak.process.waitFor(30, TimeUnit.SECONDS)).isTrue();
        // Code 999 for the login shows that the weak password was not stored.
        assertThat(home.api("POST", "/api/user/login", "{\"account\":\"admin\",\"password\":\"weak\"}", null)
                .getIntValue("code")).isEqualTo(999);

        // A confirmation mismatch repeats only the confirmation prompt, which is answered again
        // before the change goes through.
        Interact change = new Interact("password").connected().answer("Your choice: ", "1")
                .answer("New password: ", "Better2pass").answer("Confirm password: ", "Other2pass")
                .shows("Confirm password does not match").answer("Confirm password: ", "Better2pass")
                .shows("Password was changed, click any key to exit.").answer("", "");
        assertThat(change.process.waitFor(30, TimeUnit.SECONDS)).isTrue();
        assertThat(home.login("Better2pass")).isNotBlank();
        assertThat(home.messages()).contains("message.resetpassword.title");
    }

    @Test
    @Order(3)
    void interactChangesTheWebPortForTheNextStartAndRefusesBadPorts() throws Exception {
        // "abc" is rejected as a number and 9443 as occupied, since the running service listens on
        // it; 9444 is accepted.
        Interact port = new Interact("port").connected().answer("Your choice: ", "2").answer("Input a number for new port: ", "abc")
                .shows("Invalid number").answer("Input a number for new port: ", "9443")
                .shows("Port 9443 is occupied").answer("Input a number for new port: ", "9444")
                .shows("Web service port of SPS was changed to 9444, and it will take effect at next run.")
                .answer("", "");
        assertThat(port.process.waitFor(30, TimeUnit.SECONDS)).isTrue();
        // The message is stored asynchronously, so the check waits for it.
        SpsHome.await(() -> home.messages().contains("message.changeport.title"), 10);
        // The running port stays 9443 until the next start, which test 5 performs.
        assertThat(home.port()).isEqualTo(9443);
    }

    @Test
    @Order(4)
    void aSecondInteractIsRefusedAndExitEndsServiceConsoleAndInteract() throws Exception {
        Interact first = new Interact("interact1").connected();
        // A second interact is refused while the first is connected, and the first remains
        // registered.
        Process second = home.spawn("interact2", "-i");
        assertThat(second.waitFor(40, TimeUnit.SECONDS)).isTrue();
        assertThat(home.output("interact2")).contains("SPS interactive process is already running");
        assertThat(first.process.isAlive()).isTrue();
        assertThat(home.pids()[2]).isEqualTo(first.process.pid());

        // The service handle is taken before exit, because pids() may no longer name it once the
        // service has stopped.
        ProcessHandle service = ProcessHandle.of(home.pids()[0]).orElseThrow();
        home.run("exit");
        assertThat(service.onExit().get(30, TimeUnit.SECONDS).isAlive()).isFalse();
        assertThat(console.waitFor(30, TimeUnit.SECONDS)).isTrue();
        assertThat(first.process.waitFor(30, TimeUnit.SECONDS)).isTrue();
        // After exit, status must report the service as stopped, which test 5 depends on.
        assertThat(home.run("status")).contains("SPS service is stopped");
    }

    @Test
    @Order(5)
    void sps2StartsTheServiceDetachedOnTheChangedPort() throws Exception {
        // as ScriptRunner.startSPSService runs it: a stray "&" argument, killed after 10 s
        Process sps2 = new ProcessBuilder(new File(home.dir, "SPS2").getPath(), "&").directory(home.dir).start();
        // The waitFor result is ignored: the launcher is given 10 s and then destroyed, and the
        // service it started must keep running.
        sps2.waitFor(10, TimeUnit.SECONDS);
        sps2.destroy();
        // api() returns non-null once the service answers on the new port; up to 90 s are allowed
        // for startup.
        SpsHome.await(() -> home.port() == 9444 && home.api("GET", "/api/sps/languages", null, null) != null, 90);
        assertThat(home.run("status")).contains("SPS service is running");
    }

    @Test
    @Order(6)
    void webOpensTheManagementPageAndDebugToggles() throws Exception {
        home.run("web");
        // The browser launch is recorded in stub-commands.log with the URL built from the service
        // port.
        SpsHome.await(() -> home.file("stub-commands.log").contains("firefox https://127.0.0.1:9444"), 10);

        // Each debug run toggles the mode, so the first run enables it and the second disables it,
        // and the order of these two checks matters.
        assertThat(home.run("debug")).startsWith("SPS debug mode was enabled").contains("sps.home=" + home.dir);
        assertThat(home.run("debug")).startsWith("SPS debug mode was disabled");
    }
}
