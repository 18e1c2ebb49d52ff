/*
 * The broker listens only on the TLS port, and startServer builds the SSL context through the
 * supplier it is given. Each client publish reaches the Listener before moquette's own handling,
 * while publish sends messages as the internal client device.
 */
package com.sydalor.sps.stubs;

import io.moquette.broker.Server;
import io.moquette.broker.config.IConfig;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.broker.security.PermitAllAuthorizatorPolicy;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContextBuilder;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;

import javax.net.ssl.X509TrustManager;

/**
 * Part of the device stand-ins (see README): the MQTT broker embedded in a stand-in device
 * (moquette), on TLS only, with the device's key. With a trust manager it asks for client
 * certificates and checks them with it; with an authenticator it checks user and password.
 */
public class Broker {

    /** What a connected client publishes. */
    public interface Listener {
        void published(String clientId, String topic, String payload);
    }

    private final Server server = new Server();

    public Broker(String host, int port, DeviceKeys keys, X509TrustManager clients, IAuthenticator authenticator,
            Listener listener) throws Exception {
        Properties props = new Properties();
        props.setProperty(IConfig.HOST_PROPERTY_NAME, host);
        props.setProperty(IConfig.PORT_PROPERTY_NAME, "disabled");
        props.setProperty(IConfig.SSL_PORT_PROPERTY_NAME, String.valueOf(port));
        props.setProperty(IConfig.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        props.setProperty(IConfig.ENABLE_TELEMETRY_NAME, "false");
        props.setProperty(IConfig.ALLOW_ANONYMOUS_PROPERTY_NAME, String.valueOf(authenticator == null));
        props.setProperty("need_client_auth", String.valueOf(clients != null));
        AbstractInterceptHandler handler = new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "device";
            }

            @Override
            public void onPublish(InterceptPublishMessage msg) {
                try {
                    listener.published(msg.getClientID(), msg.getTopicName(), msg.getPayload().toString(StandardCharsets.UTF_8));
                } finally {
                    super.onPublish(msg);
                }
            }

            @Override
            public void onSessionLoopError(Throwable error) {
                error.printStackTrace();
            }
        };
        server.startServer(new MemoryConfig(props), Collections.singletonList(handler), () -> {
            try {
                SslContextBuilder builder = SslContextBuilder.forServer(keys.keyManagers());
                if (clients != null) {
                    builder.trustManager(clients).clientAuth(ClientAuth.REQUIRE);
                }
                return builder.build();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, authenticator, new PermitAllAuthorizatorPolicy());
    }

    /** Publishes from the device itself, QoS 1, not retained. */
    public void publish(String topic, String payload) {
        System.out.println("> " + topic + " " + payload);
        server.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_LEAST_ONCE).retained(false)
                .payload(Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8)).build(), "device");
    }

    public void stop() {
        server.stopServer();
    }
}
