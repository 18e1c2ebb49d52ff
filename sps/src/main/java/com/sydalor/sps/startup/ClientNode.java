/*
 * Keeps a client connection to a local monitor port alive from a background thread and exchanges
 * typed JSON messages through a NodeHandler. Each pass of the loop does one of two things. When
 * disconnected, it opens a socket, whose handler performs the handshake in start and marks this
 * node connected. When connected, it sends a connect message on the first pass and a test
 * heartbeat on every later one. Heartbeats drive lostCount: the handler adds one per test sent and
 * subtracts one per test received, and three unanswered ones stop the handler. Subclasses supply
 * handle for incoming messages and onStateChange for connection changes.
 */
package com.sydalor.sps.startup;

import com.alibaba.fastjson.JSONObject;
import com.sydalor.sps.SPS;
import com.sydalor.sps.utils.Pids;
import com.sydalor.sps.utils.SpsUtils;

import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class ClientNode {

    protected final String key;

    private Thread worker;

    private NodeHandler handler;

    private SimpleDateFormat sdf;

    private boolean connected;

    private int lostCount;

    protected boolean debug;

    protected ClientNode(String key) {
        this.key = key;
        // A missing debugEnabled property yields false.
        this.debug = Boolean.valueOf(System.getProperty("debugEnabled"));
        this.lostCount = 0;
    }

    public void start() {
        ClientNode node = this;
        this.worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long t = 0;
                    while (!worker.isInterrupted()) {
                        log(String.format("ClientNode test:%d", t));
                        // While disconnected the loop sleeps here and again at the bottom, so a
                        // reconnect is tried about every two seconds; resetting t makes the
                        // connect message go out again after each reconnect.
                        if (!isConnected()) {
                            t = 0;
                            int port = SpsUtils.getMonitorPort();
                            if (port > 0) {
                                try {
                                    Socket socket = new Socket("127.0.0.1", port);
                                    handler = new NodeHandler(node, socket);
                                    handler.start();
                                } catch (Exception e) {
                                    // do nothing
                                }
                            }
                            Thread.sleep(1000);
                        } else {
                            // t is 1 on the first connected pass, which sends connect and starts
                            // the handler's receive loop on the task runner; from t = 2 on, every
                            // pass sends a heartbeat.
                            t++;
                            if (t > 1) {
                                send("test", null);
                            } else {// 建立连接，发送心跳的时候更新一次信息
                                send("connect", null, "t", SpsUtils.getSpsClientId(), "name", key, "pid", Pids.getRuntimePid());
                                SPS.getTaskRunner().execute(handler);
                            }
                        }
                        Thread.sleep(1000);
                    }
                    // An interrupt during sleep throws InterruptedException into the outer catch,
                    // which ends the thread without this message.
                    log(String.format("ClientNode '%s' released handle thread", key));
                } catch (Exception e) {
                    // do nothing
                }
            }
        });
        this.worker.start();
        this.log(String.format("ClientNode '%s' was initialized", key));
    }

    public void stop() {
        if (this.worker != null && this.worker.isAlive()) {
            try {
                this.worker.interrupt();
            } catch (Exception e) {
                // do nothing
            }
        }
        this.worker = null;
        this.log(String.format("ClientNode '%s' was stopped", key));
    }


    public abstract void handle(String type, JSONObject json);


    protected abstract void onStateChange();

    public void send(String type, NodeHandler.Callback callback, Object... args) {
        if (handler == null || !connected) {
            return;
        }
        JSONObject json = new JSONObject();
        json.put("type", type);
        // args are read as key/value pairs, so with 5 args n is 2 and the fifth is ignored; each
        // key must be a String.
        for (int i = 0, n = args.length / 2; i < n; i++) {
            json.put((String) args[2 * i], args[2 * i + 1]);
        }
        handler.send(json, callback);
    }

    /**
     * Synchronized with setConnected, which resets the count to zero. Stopping the handler closes
     * the socket and marks this node disconnected.
     */
    protected synchronized void addLostCount(int change) {
        lostCount += change;
        if (handler != null && lostCount >= 3 && connected) {
            handler.stop();
        }
    }

    protected synchronized void setConnected(boolean b) {
        this.connected = b;
        this.lostCount = 0;
    }

    protected boolean isConnected() {
        return this.connected;
    }

    public void setDebugEnabled(boolean b) {
        this.debug = b;
    }

    /**
     * Synchronized because the SimpleDateFormat is created lazily and is not safe for concurrent
     * use.
     */
    public synchronized void log(String msg) {
        if (!debug) {
            return;
        }
        if (this.sdf == null) {
            this.sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
        StringBuilder buf = new StringBuilder(50);
        buf.append(this.sdf.format(new Date()));
        buf.append(" - ").append(msg);
        printLog(buf.toString());
    }

    protected void printLog(String msg) {
        System.out.println(msg);
    }

}
