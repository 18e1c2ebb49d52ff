/*
 * Runs one line-oriented JSON connection over a socket in UTF-8, either as the serving side (no
 * node) or on behalf of a ClientNode. start must come first: it opens the reader and writer and
 * does the handshake. The serving side writes an identification line, and the client side requires
 * that text in the first line it reads. run then reads messages until the socket closes or a read
 * or parse fails, and in every case closes the streams and reports the disconnect to the node. On
 * the client side, debug, error and test messages are handled here before the rest go to
 * node.handle, and replies are matched to the pending callback by type.
 */
package com.sydalor.sps.startup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class NodeHandler implements Runnable {

    private final ClientNode node;

    protected final Socket socket;

    protected final String identification;

    protected BufferedReader reader;

    protected PrintWriter writer;

    protected Map<String, Object> info;


    public NodeHandler(Socket socket) {
        this(null, socket);
    }

    public NodeHandler(ClientNode node, Socket socket) {
        this.node = node;
        this.socket = socket;
        this.identification = String.format("SPS %s is in serve", "1.0.0");
    }

    public void start() {
        if (node != null) {
            node.log("NodeHandler start to receive and send..");
        }
        try {
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)));
            // 启动验证机制，收发值标识
            if (node == null) {
                writer.println(identification);
                writer.flush();
            } else {
                String data = reader.readLine();
                // StringUtils.indexOf returns -1 for a null line, so a peer that closes before
                // sending also fails the check; extra text around the identification is accepted.
                if (StringUtils.indexOf(data, identification) < 0) {
                    throw new Exception("Identification is incorrect!");
                }
            }
        } catch (Exception e) {
            // On failure the node is neither marked connected nor notified.
            closeQuietly(socket);
            return;
        }
        if (node != null) {
            node.setConnected(true);
            node.onStateChange();
        }
    }

    public void stop() {
        if (socket != null) {
            // Closing the socket makes a readLine blocked in run throw, so run's finally block
            // then closes the streams and calls onStateChange.
            closeQuietly(socket);
        }
        if (node != null) {
            node.log("NodeHandler stopped to receive and send");
            node.setConnected(false);
        }
    }

    @Override
    public void run() {
        try {
            while (!socket.isClosed()) {
                receive();
            }
        } catch (Exception e) {
            // The finally block still runs after this return.
            return;
        } finally {
            closeQuietly(reader);
            closeQuietly(writer);
            closeQuietly(socket);
            if (node != null) {
                node.setConnected(false);
                node.onStateChange();
            }
        }
    }

    protected void receive() throws Exception {
        String data = reader.readLine();
        if (data == null) {
            // the peer closed the connection
            throw new EOFException();
        }
        if (StringUtils.isNotBlank(data)) {
            // Malformed JSON throws out of receive, which ends the run loop just as a closed
            // connection does.
            JSONObject json = JSON.parseObject(data);
            if (json != null) {
                String type = json.getString("type");
                if (node != null) {
                    if ("debug".equals(type)) {
                        node.setDebugEnabled(json.getBooleanValue("data"));
                    } else if ("error".equals(type)) {
                        // A non-forbidden error is not handled here and falls through to logging
                        // and node.handle.
                        if (json.getBooleanValue("forbidden")) {
                            String message = json.getString("message");
                            this.node.log("Error occured: " + message);
                            System.exit(0);
                        }
                    } else if ("test".equals(type)) {
                        // The return also skips node.handle and callback matching for heartbeats
                        // on the client side.
                        this.node.addLostCount(-1);
                        return;// 不输出心跳消息
                    }
                    node.log(String.format("Receive: %s", data));
                    node.handle(type, json);
                }
                // Only one callback is pending at a time: each send with one replaces the previous
                // one. A callback matches by type and is not cleared, so it fires again for every
                // later message of that type.
                if (info != null && Objects.equals(type, info.get("type"))) {
                    Callback callback = (Callback) info.get("callback");
                    if (callback != null) {
                        callback.onDone(json.get("data"));
                    }
                }
            }
        }
    }

    public void send(JSONObject json, Callback callback) {
        String type = json.getString("type");
        // The pending callback is recorded before the socket check, so it is replaced even if this
        // send fails. A send without one (a heartbeat) leaves the pending callback to its answer.
        if (callback != null) {
            this.info = new HashMap<String, Object>();
            this.info.put("type", type);
            this.info.put("callback", callback);
        }
        try {
            String msg = json.toJSONString();
            if (socket.isClosed()) {
                if (node != null) {
                    node.log("Socket is closed, send failed:" + msg);
                }
                this.stop();
            } else {
                if (node != null) {
                    if ("test".equals(type)) {
                        node.addLostCount(1);
                    } else {
                        node.log(String.format("Send: %s", msg));
                    }
                }
                writer.println(msg);
                writer.flush();
            }
        } catch (Exception e) {
            closeQuietly(reader);
            closeQuietly(writer);
            closeQuietly(socket);
            if (node != null) {
                // Any failure while sending closes the reader, writer and socket and reports the
                // node as disconnected.
                node.setConnected(false);
                node.onStateChange();
            }
        }
    }


    /**
     * Null is accepted, and an IOException from close is ignored.
     */
    public void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // nothing
        }
    }

    /**
     * onDone receives the data field of a message whose type matches the pending send; it is null
     * when that message has no data.
     */
    public static interface Callback {
        public void onDone(Object data);
    }

}
