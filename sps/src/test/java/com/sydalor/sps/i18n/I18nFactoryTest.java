/*
 * Tests how the i18n provider renders texts. Placeholders are filled from an argument map, and a
 * block line repeats for numbered arguments (name, name1, ...). A line whose argument is missing
 * is dropped, an unknown key gives empty text or the given default, and a stray @ is handled. Most
 * checks use real keys from the home's bundles. The render helper feeds in any template under the
 * key "t".
 */
package com.sydalor.sps.i18n;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.sydalor.sps.TestHome;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class I18nFactoryTest {

    static I18nProvider i18n;

    @BeforeAll
    static void init() {
        TestHome.get();
        i18n = I18nFactory.getI18nProvider();
    }

    /**
     * Builds an ordered map from alternating names and values. An odd count fails on pairs[i + 1].
     */
    private static Map<String, String> args(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Renders the given text as the text of key "t". */
    private static String render(String text, Map<String, String> args) {
        // This subclass answers the plain lookup for "t" with the given text, so the two-argument
        // getText renders that text through the normal template path. Other keys still go to the
        // bundles.
        return new I18nFactory.DefaultI18nProvider() {
            @Override
            public String getText(String key) {
                return "t".equals(key) ? text : super.getText(key);
            }
        }.getText("t", args);
    }

    @Test
    void handlebarsTakeTheArgsAndRepeatTheNumberedBlock() {
        // The empty scriptPath renders as None. ip1, segment1 and cause1 produce a second "- UPS"
        // line. cause1 comes out as written, so "$1" and a backslash in a value are not treated as
        // replacement syntax.
        Map<String, String> args = args("type", "NMC", "action", "shutdown", "scriptPath", "",
                "ip", "127.0.0.2", "segment", "Main output", "cause", "Output off",
                "ip1", "127.0.0.3", "segment1", "Output segment 1", "cause1", "$1 \\lost");
        assertThat(i18n.getText("message.shutdown.detail", args)).isEqualTo(
                "NMC action: shutdown, script: None\n"
                + "- UPS 127.0.0.2, Main output, cause: Output off\n"
                + "- UPS 127.0.0.3, Output segment 1, cause: $1 \\lost");
    }

    @Test
    void aLineWithAMissingArgIsDroppedAndAnUnknownKeyIsEmptyOrTheDefault() {
        // Only the line whose argument is present remains.
        assertThat(i18n.getText("message.binddevice.detail", args("type", "Winpower"))).isEqualTo("Device type: Winpower");
        // With these arguments this text renders as empty.
        assertThat(i18n.getText("message.changeport.detail", args("port", "9443")))
                .isEmpty();
        // An unknown key with no default renders as empty.
        assertThat(i18n.getText("no.such.key", args("port", "9443"))).isEmpty();
        // The default form fills 5 into the seconds text.
        assertThat(i18n.getText("word.seconds", "", 5)).isEqualTo("5 seconds");
        // Without numbered arguments the block line appears once. The header line, which needs
        // action and scriptPath, is dropped completely.
        assertThat(i18n.getText("message.shutdown.detail", args("type", "NMC", "ip", "127.0.0.2",
                "segment", "Main output", "cause", "Output off"))).isEqualTo("- UPS 127.0.0.2, Main output, cause: Output off");
        // An unknown key with a default returns the default.
        assertThat(i18n.getText("no.such.key", "No text")).isEqualTo("No text");
    }

    @Test
    void anAtOutsideAPlaceholderIsTextAndAnAtAtTheEndOfABlockLineIsRead() {
        Map<String, String> args = args("name", "A", "name1", "B");
        // The timeout stops the test if scanning an @ outside a placeholder never ends. That @ is
        // kept as plain text, while {name@} repeats for name and name1.
        assertThat(assertTimeoutPreemptively(Duration.ofSeconds(5), () -> render("- {name@}\nMail admin@example.com", args)))
                .isEqualTo("- A\n- B\nMail admin@example.com");
        // An @ at the end of a block line is read as well. Only the start of the output is
        // checked.
        assertThat(render("- {name@} @", args)).startsWith("- A \n- B");
    }
}
