package com.sydalor.sps.utils;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MqttUtilsTest {

    static List<String> ips(String... expressions) {
        List<String> ips = new ArrayList<>();
        MqttUtils.ipIterator(expressions).forEachRemaining(ips::add);
        return ips;
    }

    @Test
    void ipIteratorExpandsSubnetsListsAndRanges() {
        assertThat(ips("10.1.2")).hasSize(255).startsWith("10.1.2.0", "10.1.2.1").endsWith("10.1.2.254");
        assertThat(ips("10.1.2,10.1.3")).hasSize(510).contains("10.1.3.7");
        assertThat(ips("10.1.2.5,10.1.2.9,10.1.2.5", "10.1.2.9")).containsExactly("10.1.2.5", "10.1.2.9");
        assertThat(ips("10.1.2.250~10.1.2.252")).containsExactly("10.1.2.250", "10.1.2.251", "10.1.2.252");
        assertThat(ips("10.1.2.3-10.1.2.4")).containsExactly("10.1.2.3", "10.1.2.4");
    }

    @Test
    void ipIteratorRefusesOtherSubnetsInARangeValuesOver255AndSkipsText() {
        assertThat(ips("10.1.2.3~10.1.3.4")).isEmpty();
        assertThat(ips("10.1.2.256")).isEmpty();
        assertThat(ips("10.1.2.1,300.1.2.1")).isEmpty();
        assertThat(ips("host.example", "10.1.2.7")).containsExactly("10.1.2.7");
        assertThat(ips()).isEmpty();
    }

    @Test
    void getAddressTakesTheFirstAddressWithOrWithoutPort() {
        assertThat(MqttUtils.getAddress("ssl://10.1.2.3:8883/x", true)).isEqualTo("10.1.2.3:8883");
        assertThat(MqttUtils.getAddress("10.1.2.3:8883", false)).isEqualTo("10.1.2.3");
        assertThat(MqttUtils.getAddress("https://10.1.2.3", true)).isEmpty();
        assertThat(MqttUtils.getAddress("a 10.1.2.3 b 10.1.2.4:1", false)).isEqualTo("10.1.2.3");
        assertThat(MqttUtils.getAddress(" ", false)).isEmpty();
    }
}
