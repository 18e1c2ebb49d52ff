/*
 * Tests MessageHelper, which stores messages from alternating name and value arguments and maps
 * codes to bundle key names: message titles against argument names, reason prefixes, and type,
 * segment, OS action and event names. store writes through the shared DataDelegator, so the test
 * reads the message back by its own title.
 */
package com.sydalor.sps.message;

import static org.assertj.core.api.Assertions.assertThat;

import com.sydalor.sps.TestHome;
import com.sydalor.sps.data.DataDelegator;
import com.sydalor.sps.model.Message;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MessageHelperTest {

    @BeforeAll
    static void init() {
        // Sets up the test home before any helper call reaches the delegator or the bundles.
        TestHome.get();
    }

    @Test
    void storeNumbersRepeatedArgumentNamesAndDropsAnOddName() {
        // The pairs repeat "ip", which becomes ip, ip1 and ip2 in order. The trailing "odd" has no
        // value and is dropped, so exactly three arguments remain.
        MessageHelper.store(4, "test.helper", null, "ip", "a", "ip", "b", "ip", "c", "odd");
        List<Message> items = DataDelegator.getDelegator()
                .getMessages(Collections.singletonMap("message", "test.helper"), 0, 1);
        assertThat(items.get(0).getArgs()).containsExactly(
                org.assertj.core.api.Assertions.entry("ip", "a"),
                org.assertj.core.api.Assertions.entry("ip1", "b"),
                org.assertj.core.api.Assertions.entry("ip2", "c"));
        assertThat(items.get(0).getType()).isEqualTo(4);
    }

    @Test
    void namesSplitIntoMessagesAndArguments() {
        // Message names exclude reason.* keys. Argument names cover reasons, segments, words and
        // some message.* keys, but not a title such as message.sps.started.
        assertThat(MessageHelper.getNames("message"))
                .contains("message.sps.started", "message.shutdown.detail")
                .noneMatch(name -> name.startsWith("reason."));
        assertThat(MessageHelper.getArgumentNames())
                .contains("reason.comm_network", "ups.segment_2", "word.none", "message.operation_fail")
                .doesNotContain("message.sps.started");
    }

    @Test
    void reasonCodesArePrefixedOnlyWhenKnown() {
        // A known code gets the reason. prefix, a name that already has it stays as it is, and an
        // unknown code is returned unchanged.
        assertThat(MessageHelper.getReasonName("comm_network")).isEqualTo("reason.comm_network");
        assertThat(MessageHelper.getReasonName("reason.any")).isEqualTo("reason.any");
        assertThat(MessageHelper.getReasonName("LowBattery")).isEqualTo("LowBattery");
    }

    @Test
    void typeSegmentAndActionNames() {
        assertThat(MessageHelper.getMessageTypeName(7)).isEqualTo("message.type_7");
        // Type 6 has no name and gives null.
        assertThat(MessageHelper.getMessageTypeName(6)).isNull();
        assertThat(MessageHelper.getSegmentName(2)).isEqualTo("ups.segment_2");
        // Segment 5 falls back to the segment_0 name.
        assertThat(MessageHelper.getSegmentName(5)).isEqualTo("ups.segment_0");
        assertThat(MessageHelper.getOsActionName(2)).isEqualTo("word.sleep");
        // Action 0 maps to the no-action word.
        assertThat(MessageHelper.getOsActionName(0)).isEqualTo("word.noaction");
        assertThat(MessageHelper.getEventName("event")).isEqualTo("event.type_event");
    }
}
