/*
 * Exercises the calls that reach the local product server: store details, picture upload after
 * learning, and model upgrade. Results arrive asynchronously, through events or files the server
 * keeps, so each test waits before comparing. Model offers are fed in through offerModel, which
 * hands ModelManager a device result as the server would return it, with a version above the
 * built-in one and a download URL on the same server.
 */
package com.welrarex.middleware.core;

import com.welrarex.middleware.bean.OsDeviceResult;
import com.welrarex.middleware.config.ConfigStore;
import com.welrarex.middleware.utils.CryptoUtils;
import com.welrarex.middlewareInterface.bean.StoreInfo;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ServerCallsTest extends MiddlewareTestBase {

    @Test
    public void storeInfoIsCheckedSentAndKept() throws Exception {
        MiddlewareCore core = initialize();
        // Each empty field has its own code, -1, -2 and -3 in the order of the arguments; 0 means
        // the details were accepted and sending continues in the background.
        assertEquals(-1, core.setStoreInfo("", "Ann", "555"));
        assertEquals(-2, core.setStoreInfo("Corner Shop", "", "555"));
        assertEquals(-3, core.setStoreInfo("Corner Shop", "Ann", ""));
        assertEquals(0, core.setStoreInfo("Corner Shop", "Ann", "555"));
        assertEquals("onUpdateStoreInfoResult true", events.await("onUpdateStoreInfoResult"));
        Map<String, String> kept = server.storeInfo();
        assertEquals(core.getDeviceSerial(), kept.get("deviceSerial"));
        assertEquals("Corner Shop Ann 555", kept.get("storeName") + " " + kept.get("contactPerson") + " " + kept.get("contactTel"));

        core.activationDevice("CODE-1", "Market", "Bob", "777");
        assertEquals("onInit 1", events.await("onInit"));
        // Activation keeps its store details locally even though init reports 1.
        StoreInfo info = core.getStoreInfo();
        assertEquals("Market Bob 777", info.getStoreName() + " " + info.getUserName() + " " + info.getPhoneNumber());
    }

    @Test
    public void learnedPictureIsUploaded() throws Exception {
        MiddlewareCore core = startReady();
        File picture = red("r1.png");
        assertTrue(core.learnPicture("RED-1", picture, false));
        File uploaded = new File(server.uploads(), "RED-1.png");
        // The upload runs in the background, so this polls every 100 ms, up to 200 times (20 s),
        // until the uploaded file reaches the picture's length.
        for (int i = 0; i < 200 && uploaded.length() < picture.length(); i++) {
            Thread.sleep(100);
        }
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(uploaded.toPath()));
    }

    @Test
    public void upgradeModelDownloadsAndChecksTheNewModel() throws Exception {
        MiddlewareCore core = startReady();
        File model = new File(server.files(), "osnn_v2.mnn");
        Files.write(model.toPath(), "model v2".getBytes());

        offerModel(model, 1, CryptoUtils.fileMd5(model));
        assertTrue(core.upgradeModel());
        assertEquals("onUpgradeModel true 0", events.await("onUpgradeModel"));
        File downloaded = new File(context.getExternalFilesDir("AI_model"), model.getName());
        assertArrayEquals(Files.readAllBytes(model.toPath()), Files.readAllBytes(downloaded.toPath()));
        String upgraded = core.getModelVersion();
        // Offered at one above the built-in version, the upgrade makes getModelVersion read that
        // number, e.g. 5 becomes "6".
        assertEquals(String.valueOf(FeatureExtractor.version() + 1), upgraded);

        // A digest other than the file's own makes the upgrade fail with 11 and leaves the model
        // version unchanged.
        offerModel(model, 2, "0123456789ABCDEF0123456789ABCDEF");
        assertTrue(core.upgradeModel());
        assertEquals("onUpgradeModel false 11", events.await("onUpgradeModel"));
        assertEquals(upgraded, core.getModelVersion());

        // A newer model already in the download folder with the right MD5 becomes the saved model.
        File present = new File(context.getExternalFilesDir("AI_model"), "osnn_v4.mnn");
        Files.write(present.toPath(), "model v4".getBytes());
        offerModel(present, 3, CryptoUtils.fileMd5(present));
        assertTrue(core.upgradeModel());
        assertEquals("onUpgradeModel true 0", events.await("onUpgradeModel"));
        assertEquals(present.getPath(), ConfigStore.getString("MODEL_PATH"));
        // The model offered three above the built-in version is used from the download folder
        // without fetching, and both the saved path and the latest version follow it.
        assertEquals(FeatureExtractor.version() + 3, ModelManager.getInstance().getLatestVersion());
        // The features are rebuilt for it before teardown releases them.
        events.await("onBatchLearn");
    }

    /**
     * Fills the version, URL and MD5 of a device result; newer is added to
     * FeatureExtractor.version(), and the URL points to the server's files route.
     */
    private void offerModel(File model, int newer, String md5) {
        OsDeviceResult result = new OsDeviceResult();
        result.data.model_version = FeatureExtractor.version() + newer;
        result.data.model_url = server.baseUrl() + "/files/" + model.getName();
        result.data.model_md5 = md5;
        ModelManager.getInstance().applyDeviceResult(result);
    }
}
