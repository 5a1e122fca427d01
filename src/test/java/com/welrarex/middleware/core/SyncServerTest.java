/*
 * Talks to the core's sync server over a plain TCP socket, one JSON object per line in each
 * direction. The peer sends features, asks for a stored feature by sku and id, and hears a learned
 * message when update adds a feature. The port is found by binding a ServerSocket to port 0 and
 * closing it, then passed to the Middleware.initialize overload that takes a port. startServer
 * only takes effect after the expiry query has reported 0.
 */
package com.welrarex.middleware.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.config.ConfigStore;
import com.welrarex.middleware.http.call.HttpCall;
import com.welrarex.middleware.utils.CryptoUtils;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SyncServerTest extends MiddlewareTestBase {
    private BufferedReader in;
    private Writer out;

    @Test
    public void peerSendsAsksForAndHearsOfFeatures() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            // Binding to port 0 lets the system pick a free port; closing the socket frees it for
            // the core.
            port = free.getLocalPort();
        }
        FeatureExtractor.setExpireTime(String.valueOf(System.currentTimeMillis() + 86400000L));
        MiddlewareCore core = (MiddlewareCore) Middleware.initialize(context, "vid", port, events);
        ConfigStore.putString(HttpCall.SERVER_URL, server.baseUrl());
        core.startServer(false);
        // Before the licence check has passed, startServer does not start anything.
        assertFalse(core.isServerStartup());
        core.getDeviceExpireTime();
        assertEquals("onInit 0", events.await("onInit"));
        core.startServer(false);
        assertTrue(core.isServerStartup());

        Socket peer = new Socket("127.0.0.1", port);
        // The timeout makes a missing reply fail readLine after 20 s instead of hanging.
        peer.setSoTimeout(20000);
        in = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8));
        out = new OutputStreamWriter(peer.getOutputStream(), StandardCharsets.UTF_8);

        String version = core.getModelVersion();
        // A feature with the current model version and the model's full dimension count is
        // accepted and becomes an sku.
        assertTrue(ask(feature("PEER-1", version, ModelManager.getModelDimensions())).get("accepted").getAsBoolean());
        assertTrue(core.getSkuList().contains("PEER-1"));
        // Appending 9 changes the version text, so this feature is refused.
        assertFalse(ask(feature("PEER-2", version + "9", ModelManager.getModelDimensions())).get("accepted").getAsBoolean());
        ask(feature("PEER-3", version, ModelManager.getModelDimensions() - 1));
        // Neither refused feature, the wrong version or the one value short, is added.
        assertFalse(core.getSkuList().contains("PEER-2") || core.getSkuList().contains("PEER-3"));

        File red = red("r1.png");
        assertTrue(core.learnPicture("RED-1", red, false));
        String id = core.getSkuFeature("RED-1").get(0).id;
        JsonObject get = new JsonObject();
        get.addProperty("type", "get");
        get.addProperty("sku", "RED-1");
        get.addProperty("id", id);
        float[] expected = new float[ModelManager.getModelDimensions()];
        // The feature extracted from the same picture must match the served feature text to within
        // 1e-5.
        assertTrue(core.extractPhotoFeature(expected, red.getPath()));
        assertArrayEquals(expected, CryptoUtils.parseFeature(ask(get).get("feature").getAsString()), 1e-5f);

        assertEquals("RED-1", core.recognizeFile(red("r2.png").getPath())[0]);
        core.update("RED-1");
        // After update on a recognised sku, the server pushes a learned line unasked; it carries a
        // new feature id, not the id of the first one.
        JsonObject learned = JsonParser.parseString(in.readLine()).getAsJsonObject();
        assertEquals("learned", learned.get("type").getAsString());
        assertEquals("RED-1", learned.get("sku").getAsString());
        assertEquals(version, learned.get("version").getAsString());
        assertNotEquals(id, learned.get("id").getAsString());
        core.stopServer();
        assertFalse(core.isServerStartup());
        try {
            new Socket("127.0.0.1", port).close();
            // Reaching this line means something still accepted on the port after stopServer.
            fail("port still open");
        } catch (ConnectException expectedRefusal) {
            // closed
        }
        peer.close();
    }

    /**
     * Writes one request line and reads one reply line; replies and pushed messages share the
     * stream, so requests must stay in step with replies.
     */
    private JsonObject ask(JsonObject request) throws Exception {
        out.write(request + "\n");
        out.flush();
        return JsonParser.parseString(in.readLine()).getAsJsonObject();
    }

    private static JsonObject feature(String sku, String version, int length) {
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // i % 7 is an int and dividing by 10f gives a float, so values cycle 0.0 to 0.6; e.g.
            // i = 9 gives 2 and so 0.2.
            values.append(i > 0 ? "," : "").append(i % 7 / 10f);
        }
        JsonObject message = new JsonObject();
        message.addProperty("type", "feature");
        message.addProperty("sku", sku);
        message.addProperty("version", version);
        message.addProperty("feature", values.toString());
        return message;
    }
}
