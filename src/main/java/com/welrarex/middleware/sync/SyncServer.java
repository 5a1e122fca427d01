package com.welrarex.middleware.sync;

import android.content.Context;

import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.utils.JsonUtil;
import com.welrarex.middlewareInterface.bean.FeatureResult;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Shares learned features with peer devices over TCP.
 * <p>
 * Each message is one JSON object on one line (UTF-8, ending in '\n'). A peer may send
 * {"type":"feature","sku":..,"version":..,"feature":"0.1,0.2,.."}, answered with
 * {"type":"ack","sku":..,"accepted":true|false}, or {"type":"get","sku":..,"id":..}, answered with
 * {"type":"feature","sku":..,"id":..,"feature":..} where feature is absent when unknown. Anything
 * else is answered with {"type":"error"} and the connection stays open. {@link #sendFeature} tells
 * every connected peer {"type":"learned","id":..,"sku":..,"version":..}.
 */
public class SyncServer {
    private static final String TYPE_FEATURE = "feature";
    private static final String TYPE_GET = "get";
    private static final String TYPE_ACK = "ack";
    private static final String TYPE_LEARNED = "learned";
    private static final String TYPE_ERROR = "error";
    /**
     * How long stop() waits for the accept thread, which is what finally releases the port.
     */
    private static final long STOP_WAIT_MS = 1000;

    private final Context context;
    private final int port;
    private volatile SyncCallback callback;

    /**
     * Guards serverSocket and the adding of peers, so stop() cannot miss a peer being accepted.
     */
    private final Object lock = new Object();
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private final Set<Peer> peers = new CopyOnWriteArraySet<>();

    public SyncServer(Context context, int port) {
        this.context = context;
        this.port = port;
    }

    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }

    /**
     * Starts listening on the port. It does nothing when already running. A bind failure is
     * logged and leaves the server not running.
     */
    public void start() {
        final ServerSocket ss;
        synchronized (lock) {
            if (serverSocket != null) {
                return;
            }

            try {
                ss = new ServerSocket();
                ss.setReuseAddress(true);
            } catch (IOException e) {
                LogcatManager.printLogcat("sync server create failed: %s", e);
                return;
            }
            try {
                ss.bind(new InetSocketAddress(port));
            } catch (IOException e) {
                LogcatManager.printLogcat("sync server bind %d failed: %s", port, e);
                closeQuietly(ss);
                return;
            }
            serverSocket = ss;

            acceptThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    acceptLoop(ss);
                }
            }, "SyncServer-accept");
            acceptThread.setDaemon(true);
            acceptThread.start();
        }
        LogcatManager.printLogcat("sync server started on %d", port);
    }

    /**
     * Closes the server socket and every peer connection. Safe to call when not running.
     */
    public void stop() {
        Thread thread;
        synchronized (lock) {
            thread = acceptThread;
            acceptThread = null;
            if (serverSocket != null) {
                closeQuietly(serverSocket);
                serverSocket = null;
                LogcatManager.printLogcat("sync server stopped");
            }
            for (Peer peer : peers) {
                peer.close();
            }
            peers.clear();
        }

        // A socket closed while a thread is blocked in accept() stays bound until that thread
        // wakes, so without this a start() right after stop() could fail to bind. The wait is
        // outside the lock, which the accept thread takes on its way out.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(STOP_WAIT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isRunning() {
        synchronized (lock) {
            return serverSocket != null;
        }
    }

    /**
     * Tells every connected peer that a feature was learned here. A peer whose write fails is
     * dropped.
     */
    public void sendFeature(String fid, String sku, String modelVersion) {
        Message message = new Message(TYPE_LEARNED);
        message.id = fid;
        message.sku = sku;
        message.version = modelVersion;
        String line = JsonUtil.toJson(message);

        for (Peer peer : peers) {
            if (!peer.send(line)) {
                LogcatManager.printLogcat("sync peer %s dropped", peer.name);
                peers.remove(peer);
                peer.close();
            }
        }
    }

    private void acceptLoop(ServerSocket ss) {
        while (true) {
            Socket socket;
            try {
                socket = ss.accept();
            } catch (IOException e) {
                synchronized (lock) {
                    // Not stopped by stop(): the server socket broke, so the server is no longer
                    // running.
                    if (serverSocket == ss) {
                        LogcatManager.printLogcat("sync server accept failed: %s", e);
                        closeQuietly(ss);
                        serverSocket = null;
                        acceptThread = null;
                    }
                }
                return;
            }

            final Peer peer;
            try {
                peer = new Peer(socket);
            } catch (IOException e) {
                LogcatManager.printLogcat("sync peer open failed: %s", e);
                closeQuietly(socket);
                continue;
            }

            synchronized (lock) {
                if (serverSocket != ss) {
                    // stop() ran while this peer was being accepted.
                    peer.close();
                    return;
                }
                peers.add(peer);
            }

            LogcatManager.printLogcat("sync peer %s connected", peer.name);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    readLoop(peer);
                }
            }, "SyncServer-peer-" + peer.name);
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void readLoop(Peer peer) {
        try {
            String line;
            while ((line = peer.reader.readLine()) != null) {
                if (!peer.send(JsonUtil.toJson(handle(line)))) {
                    break;
                }
            }
        } catch (IOException e) {
            if (!peer.closed) {
                LogcatManager.printLogcat("sync peer %s read failed: %s", peer.name, e);
            }
        } finally {
            peers.remove(peer);
            peer.close();
            LogcatManager.printLogcat("sync peer %s disconnected", peer.name);
        }
    }

    /**
     * The answer to one line from a peer.
     */
    private Message handle(String line) {
        Message request;
        try {
            request = JsonUtil.fromJson(line, Message.class);
        } catch (RuntimeException e) {
            request = null;
        }
        if (request == null || request.type == null) {
            return new Message(TYPE_ERROR);
        }

        if (TYPE_FEATURE.equals(request.type)
                && request.sku != null && request.version != null && request.feature != null) {
            Message answer = new Message(TYPE_ACK);
            answer.sku = request.sku;
            answer.accepted = receiveFeature(request);
            return answer;
        } else if (TYPE_GET.equals(request.type) && request.sku != null && request.id != null) {
            Message answer = new Message(TYPE_FEATURE);
            answer.sku = request.sku;
            answer.id = request.id;
            answer.feature = lookUpFeature(request.sku, request.id);
            return answer;
        }

        return new Message(TYPE_ERROR);
    }

    private boolean receiveFeature(Message request) {
        SyncCallback cb = callback;
        if (cb == null) {
            return false;
        }

        try {
            if (!cb.checkSync(request.sku, request.version)) {
                return false;
            }
            FeatureResult featureResult = new FeatureResult();
            featureResult.sku = request.sku;
            featureResult.feature = request.feature;
            cb.onReceiveFeature(featureResult);
            return true;
        } catch (RuntimeException e) {
            LogcatManager.printLogcat("sync feature %s not taken: %s", request.sku, e);
            return false;
        }
    }

    private String lookUpFeature(String sku, String id) {
        SyncCallback cb = callback;
        if (cb == null) {
            return null;
        }

        try {
            FeatureResult featureResult = cb.getFeature(sku, id);
            return featureResult == null ? null : featureResult.feature;
        } catch (RuntimeException e) {
            LogcatManager.printLogcat("sync get %s %s failed: %s", sku, id, e);
            return null;
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * One connected peer device.
     */
    private static final class Peer {
        final Socket socket;
        final String name;
        final BufferedReader reader;
        private final Writer writer;
        volatile boolean closed;

        Peer(Socket socket) throws IOException {
            this.socket = socket;
            this.name = String.valueOf(socket.getRemoteSocketAddress());
            this.reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            this.writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        }

        /**
         * Writes one line. Synchronized because the peer's own thread and sendFeature's caller may
         * write at the same time. False when the write failed.
         */
        synchronized boolean send(String line) {
            try {
                writer.write(line);
                writer.write('\n');
                writer.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Not synchronized, so it can end a write that is blocked on a stalled peer.
         */
        void close() {
            closed = true;
            closeQuietly(socket);
        }
    }

    /**
     * One line of the wire format. Fields left null are omitted from the JSON.
     */
    private static final class Message {
        String type;
        String sku;
        String id;
        String version;
        String feature;
        Boolean accepted;

        Message() {
        }

        Message(String type) {
            this.type = type;
        }
    }
}
