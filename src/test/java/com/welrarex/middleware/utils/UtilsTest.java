/*
 * Unit checks of the utilities, run without Android on plain temporary folders: crop area text,
 * the ini reader, zip and unzip, file MD5 and feature text parsing. Each test builds its input
 * files in the JUnit TemporaryFolder, which is removed after the test.
 */
package com.welrarex.middleware.utils;

import com.welrarex.middlewareInterface.bean.CropArea;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Utilities: stored crop text, the ini reader, zip paths, file digests and feature text.
 */
public class UtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void cropAreaTextRoundTripsAndBadTextReadsAsNone() {
        CropArea area = new CropArea(10, 20, 300, 200);
        // parse reads back exactly what toString writes, giving an equal area.
        assertEquals(area, CropArea.parse(area.toString()));
        assertNull(CropArea.parse(null));
        // Too few values or values that are not numbers give null rather than an exception.
        assertNull(CropArea.parse("1,2,3"));
        assertNull(CropArea.parse("a,b,c,d"));
    }

    @Test
    public void iniReaderKeepsWholeNumberSettingsOnly() throws IOException {
        File ini = folder.newFile("osai_configure.ini");
        FileUtils.writeConfig(ini, new String[]{"VERSION = 1", "feature_dynamic = 3", "# comment", "feature_fixed = many", "x"});
        Map<String, Integer> map = FileUtils.readConfig(ini);
        assertEquals(Integer.valueOf(3), map.get("feature_dynamic"));
        // Of the five lines, only the two with a whole-number value are kept; the comment, the
        // non-number and the line without an equals sign are dropped.
        assertEquals(2, map.size());
    }

    @Test
    public void zipKeepsFolderPathsAndRefusesEntriesLeavingTheTarget() throws IOException {
        File dir = folder.newFolder("AI_Pic_Backup", "sku");
        Files.write(new File(dir, "1.png").toPath(), new byte[]{1, 2, 3});
        File single = folder.newFile("map.txt");
        File zip = new File(folder.getRoot(), "out.zip");
        // A folder is zipped with its own name as the path prefix, so unzipping rebuilds
        // AI_Pic_Backup/sku/1.png beneath the target.
        ZipUtil.zip(Arrays.asList(single, dir.getParentFile()), zip);
        File out = folder.newFolder("out");
        ZipUtil.unzip(zip, out);
        assertTrue(new File(out, "map.txt").isFile());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(out, "AI_Pic_Backup/sku/1.png").toPath()));

        File evil = new File(folder.getRoot(), "evil.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(evil))) {
            // This entry name climbs one level above whatever folder it is unzipped into.
            zos.putNextEntry(new ZipEntry("../escaped.txt"));
            zos.write(1);
        }
        try {
            ZipUtil.unzip(evil, folder.newFolder("target"));
            fail();
        } catch (IOException expected) {
            // unzip throws an IOException and writes nothing outside the target.
            assertFalse(new File(folder.getRoot(), "escaped.txt").exists());
        }
    }

    @Test
    public void digestsAreUpperCaseAndFeatureTextParsesOrIsRefused() throws IOException {
        File file = folder.newFile("abc.txt");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        // The MD5 of "abc" comes back in upper-case hex, and a missing file gives null.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", CryptoUtils.fileMd5(file));
        assertNull(CryptoUtils.fileMd5(new File(folder.getRoot(), "missing")));
        // Spaces after commas are allowed, and the values must match exactly.
        assertArrayEquals(new float[]{0.5f, 1.25f}, CryptoUtils.parseFeature("0.5, 1.25"), 0f);
        assertNull(CryptoUtils.parseFeature("0.5,x"));
        // A single bad value, or empty text, makes the whole parse return null.
        assertNull(CryptoUtils.parseFeature(""));
    }
}
