/*
 * Checks ScriptRunner in three ways. It finds a script by file name under the home's script
 * folder. Test runs capture stdout and stderr together from the home directory. Real runs append a
 * report to the script log.
 */
package com.sydalor.sps.utils;

import static org.assertj.core.api.Assertions.assertThat;

import com.sydalor.sps.TestHome;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ScriptRunnerTest {

    static File script;

    @BeforeAll
    static void init() throws Exception {
        script = new File(TestHome.get(), "script/off.sh");
        // written without the execute bit: the runner makes it executable
        FileUtils.writeStringToFile(script, "#!/bin/sh\necho \"running in $(pwd)\"\necho oops >&2\n", StandardCharsets.UTF_8);
    }

    /**
     * Asserts that testScript's result matches whether the file exists, then returns what the run
     * wrote to the stream.
     */
    private static String test(File file) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertThat(ScriptRunner.testScript(file, out, false)).isEqualTo(file.exists());
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void testScriptRunsTheScriptInTheWorkBaseAndReturnsItsOutput() throws Exception {
        // Only the file name counts, so a path elsewhere still resolves to script/off.sh in the
        // home.
        assertThat(ScriptRunner.findScript("../elsewhere/off.sh")).isEqualTo(script);
        // stderr follows stdout in the same output, and pwd shows the script runs in the test
        // home.
        assertThat(test(script)).isEqualTo("running in " + TestHome.get() + "\noops\n");
        assertThat(script.canExecute()).isTrue();
        // A name with a space must still run as a single path.
        File spaced = new File(script.getParentFile(), "off now.sh");
        FileUtils.writeStringToFile(spaced, "#!/bin/sh\necho spaced\n", StandardCharsets.UTF_8);
        assertThat(test(spaced)).isEqualTo("spaced\n");
        assertThat(test(new File(script.getParentFile(), "gone.sh"))).isEqualTo("Script file gone.sh does not exist\n");
    }

    @Test
    void runScriptAppendsItsOutputToTheScriptLog() throws Exception {
        // The missing script on the next line is logged as not existing rather than making the
        // call fail.
        ScriptRunner.runScript(script, "UPS power failure", 10);
        ScriptRunner.runScript(new File(script.getParentFile(), "gone.sh"), "again", 10);
        String log = FileUtils.readFileToString(new File(TestHome.get(), ScriptRunner.scriptLogFile), StandardCharsets.UTF_8);
        // containsSubsequence checks only the order: header with path, indented message, script
        // output, duration line, then the second run's message and its missing-file line.
        assertThat(log).containsSubsequence("shutdown script: " + script.getPath(), "    UPS power failure",
                "running in ", "oops", " - Finished in ", "    again", "File does not exist: ");
    }
}
