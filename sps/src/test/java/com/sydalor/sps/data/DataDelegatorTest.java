/*
 * Tests the shared data delegator against the test home: password checks against stored bcrypt
 * hashes, password changes and their events, the case-insensitive config cache, syncing a whole
 * config map, devices saved by uuid, and storing and querying messages. One delegator is fetched
 * once and used by every test, so what one test stores stays visible to the next. For that reason
 * the tests use their own keys and titles, and some put back what they change. Events are captured
 * by briefly registering a listener on the EventBus around each action.
 */
package com.sydalor.sps.data;

import static org.assertj.core.api.Assertions.assertThat;

import com.sydalor.sps.TestHome;
import com.sydalor.sps.model.Device;
import com.sydalor.sps.model.Message;
import com.sydalor.sps.utils.EventBus;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataDelegatorTest {

    /**
     * Static and shared by all tests, so stored configs, devices and messages carry over from one
     * test to another.
     */
    static Delegator delegator;

    @BeforeAll
    static void init() {
        // Runs before the delegator is fetched, so the delegator is only created once the test
        // home is set up.
        TestHome.get();
        delegator = DataDelegator.getDelegator();
    }

    /**
     * Collects the events fired under the given name while the action runs. The listener is
     * removed in finally so that a failing assertion inside the action cannot leave it on the
     * shared bus. The config tests pass a null name, and the events they get carry the config key
     * as property name.
     */
    private List<PropertyChangeEvent> record(String name, Runnable action) {
        List<PropertyChangeEvent> events = new ArrayList<>();
        PropertyChangeListener listener = events::add;
        EventBus.getInstance().register(name, listener);
        try {
            action.run();
        } finally {
            EventBus.getInstance().unregister(name, listener);
        }
        return events;
    }

    @Test
    void setupCreatesAdminWhoseBcryptPasswordAuthenticates() {
        // The default admin password has to match exactly: a change of case or a blank password
        // fails. An unknown user gives false rather than an exception.
        assertThat(delegator.authenticate("admin", "Admin@123")).isTrue();
        assertThat(delegator.authenticate("admin", "admin@123")).isFalse();
        assertThat(delegator.authenticate("admin", " ")).isFalse();
        assertThat(delegator.authenticate("nobody", "Admin@123")).isFalse();
    }

    @Test
    void changePasswordStoresHashAnnouncesAndFlagsReset() {
        // Clears the flag first, so the "yes" read further down can only come from changePassword.
        delegator.setConfig("isPasswordReset", null);
        // The event carries the new password in plain text, while the stored user gets a hash
        // (checked next).
        List<PropertyChangeEvent> events = record("password",
                () -> assertThat(delegator.changePassword("admin", "Other9pass")).isTrue());
        assertThat(events).extracting(PropertyChangeEvent::getNewValue).containsExactly("Other9pass");
        // A bcrypt hash of version 2a with cost 07, not the plain password.
        assertThat(delegator.getUser("admin").getPassword()).startsWith("$2a$07$");
        assertThat(delegator.authenticate("admin", "Other9pass")).isTrue();
        assertThat(delegator.getConfig("isPasswordReset")).isEqualTo("yes");
        assertThat(delegator.changePassword("nobody", "Other9pass")).isFalse();
        // Puts back the default password so the authentication test passes in either order.
        delegator.changePassword("admin", "Admin@123");
    }

    @Test
    void configIsCachedCaseInsensitiveAndFiresOnlyOnChange() {
        // The three keys differ only in case. The second call sets the value already stored, so
        // only the first and third fire, giving "1" then "2".
        List<PropertyChangeEvent> events = record(null, () -> {
            delegator.setConfig("cfgA", "1");
            delegator.setConfig("CFGA", "1");
            delegator.setConfig("cfga", "2");
        });
        assertThat(events).extracting(PropertyChangeEvent::getNewValue).containsExactly("1", "2");
        // Dropping the cache makes the read come from storage, which proves the value was
        // persisted. The lookup uses yet another case.
        delegator.resetCache();
        assertThat(delegator.getConfig("CfgA")).isEqualTo("2");
    }

    @Test
    void setConfigsDeletesMissingUpdatesChangedAndInsertsNew() {
        // Starts from every stored config, because setConfigs deletes any key the map leaves out,
        // and other tests' keys would go with them.
        Map<String, String> all = new LinkedHashMap<>(delegator.getConfigs());
        all.put("keepMe", "k");
        all.put("dropMe", "d");
        all.put("changeMe", "old");
        delegator.setConfigs(all);

        // The second map removes dropMe (delete), puts changeMe back under another case with a new
        // value (update) and adds addMe (insert). keepMe is unchanged and must stay silent.
        all.remove("dropMe");
        all.put("CHANGEME", "new");
        all.remove("changeMe");
        all.put("addMe", "a");
        List<PropertyChangeEvent> events = record(null, () -> delegator.setConfigs(all));

        delegator.resetCache();
        Map<String, String> stored = delegator.getConfigs();
        assertThat(stored).containsEntry("keepMe", "k").containsEntry("changeMe", "new").containsEntry("addMe", "a")
                .doesNotContainKey("dropMe");
        // Exactly three events are expected. The update is reported under the stored spelling
        // changeMe, not the CHANGEME of the map.
        assertThat(events).extracting(PropertyChangeEvent::getPropertyName).containsExactlyInAnyOrder("dropMe", "changeMe", "addMe");
    }

    @Test
    void devicesAreKeyedByUuidAndKeepSegments() {
        Device device = new Device();
        device.setUuid("dev-1");
        device.setType(0);
        device.setAddress("127.0.0.2:8883");
        device.setSegments(new int[] {0, 2});
        device.setSegment(2);
        device.setCluster(true);
        // The first save stores type, address, segments and cluster for uuid dev-1.
        delegator.saveDevice(device);

        Device again = new Device();
        again.setUuid("dev-1");
        again.setName("renamed");
        again.setSegments(new int[] {1});
        // The second object has the same uuid but only a name and segments set.
        delegator.saveDevice(again);
        // Equal ids show the second save updated the existing device found by uuid, not inserted a
        // new one.
        assertThat(again.getId()).isEqualTo(device.getId());

        delegator.resetCache();
        Device stored = delegator.getDevice("dev-1");
        assertThat(stored.getName()).isEqualTo("renamed");
        // Segments are replaced, {0,2} becoming {1}, not merged.
        assertThat(stored.getSegments()).containsExactly(1);
        // Looking the device up by its id finds it too.
        assertThat(delegator.getDevice(device.getId())).isNotNull();

        delegator.removeDevices(Collections.singletonList(stored));
        assertThat(delegator.getDevice("dev-1")).isNull();
    }

    @Test
    void messagesKeepArgsAndTimeAndSkipDisabledTypes() {
        Map<String, Object> byTitle = Collections.singletonMap("message", "test.kept");
        Map<String, String> args = new LinkedHashMap<>();
        args.put("ip", "127.0.0.9");
        args.put("path", "C:\\a;b");
        // A detail of a single blank reads back as null (checked below).
        delegator.addMessage(4, "test.kept", " ", args);
        List<Message> items = delegator.getMessages(byTitle, 0, 10);
        assertThat(items).hasSize(1);
        assertThat(items.get(0).getArgs()).containsEntry("ip", "127.0.0.9");
        assertThat(items.get(0).getDetail()).isNull();
        // The creation time is stamped on insert and must lie within five seconds of now.
        assertThat(items.get(0).getCreated()).isCloseTo(new java.util.Date(), 5000);

        // While messageSet lists type 4, a type 4 message is not stored. The setting is emptied
        // straight after, so type 4 messages from later tests in this shared store are kept.
        delegator.setConfig("messageSet", "3,4");
        delegator.addMessage(4, "test.disabled", null, null);
        delegator.setConfig("messageSet", "");
        assertThat(delegator.countMessages(Collections.singletonMap("message", "test.disabled"))).isZero();
    }

    @Test
    void repeatedCommMessageFromOneIpWithinASecondKeepsOnlyTheNewest() {
        // Clears every earlier type 5 message so only the three below are counted.
        delegator.removeMessages(Collections.singletonMap("type", 5));
        delegator.addMessage(5, "test.comm1", null, Collections.singletonMap("ip", "127.0.0.7"));
        delegator.addMessage(5, "test.comm2", null, Collections.singletonMap("ip", "127.0.0.7"));
        delegator.addMessage(5, "test.comm3", null, Collections.singletonMap("ip", "127.0.0.8"));
        List<Message> items = delegator.getMessages(Collections.singletonMap("type", 5), 0, 10);
        // Results come newest first. The second message from the same ip within a second replaces
        // the first. The one from another ip is kept.
        assertThat(items).extracting(Message::getMessage).containsExactly("test.comm3", "test.comm2");
    }

    @Test
    void messageQueryCombinesTypeListAndTimeRange() {
        delegator.addMessage(2, "test.range", null, null);
        delegator.addMessage(3, "test.range", null, null);
        Map<String, Object> query = new LinkedHashMap<>();
        // A list of types matches either type.
        query.put("type", Arrays.asList(2, 3));
        query.put("message", "test.range");
        // A lower bound long past matches both fresh messages, so the count is 2.
        query.put("created >=", "2000-01-01 00:00:00");
        assertThat(delegator.countMessages(query)).isEqualTo(2);
        // An upper bound also in the past excludes anything created now, so the page is empty.
        query.put("created <=", "2000-01-02 00:00:00");
        assertThat(delegator.getMessages(query, 0, 10)).isEmpty();
    }
}
