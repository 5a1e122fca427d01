/*
 * Builds zip archives from a list of files and folders, and extracts archives into a folder.
 * Zipping walks each folder depth-first. It writes a "/"-terminated entry for each folder, then an
 * entry for each file whose bytes come from FileUtils.copy. Extraction resolves each entry against
 * the target folder, refuses any entry that resolves outside it, and creates parent folders before
 * writing each file.
 */
package com.welrarex.middleware.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip archives of files and whole folders, entries named by their path below the input's parent.
 */
public class ZipUtil {

    public static void zip(List<File> inputs, File target) throws IOException {
        // FileOutputStream replaces any existing target. Inputs that are null or do not exist are
        // skipped without an error.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
            for (File input : inputs) {
                if (input != null && input.exists()) {
                    // Names start at the input's own name, so an input /data/pics holding a.png
                    // gives the entries "pics/" and "pics/a.png". If two inputs share a name,
                    // ZipOutputStream rejects the duplicate entry with a ZipException.
                    add(out, input, input.getName());
                }
            }
        }
    }

    private static void add(ZipOutputStream out, File file, String name) throws IOException {
        if (file.isDirectory()) {
            // The trailing "/" is what makes ZipEntry.isDirectory true when the archive is read
            // back. The entry is closed before recursing, because ZipOutputStream holds only one
            // open entry at a time.
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            File[] children = file.listFiles();
            // listFiles gives null when the folder cannot be listed; such a folder stays in the
            // archive as an empty entry.
            if (children != null) {
                for (File child : children) {
                    add(out, child, name + "/" + child.getName());
                }
            }
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            FileUtils.copy(in, out);
        }
        out.closeEntry();
    }


    /**
     * Extracts into dir; an entry whose path leaves dir is refused with an IOException.
     */
    public static void unzip(File zip, File dir) throws IOException {
        dir.mkdirs();
        // The trailing separator stops a sibling such as /x/dir2 from passing as a prefix of
        // /x/dir.
        String base = dir.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                // Canonical paths resolve "..", so an entry named "../a.txt" resolves outside dir
                // and stops the extraction. Entries written before it stay on disk.
                if (!file.getCanonicalPath().startsWith(base)) {
                    throw new IOException("zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        // ZipInputStream signals end of stream at the end of the current entry, so
                        // the copy writes only this entry's bytes.
                        FileUtils.copy(in, out);
                    }
                }
            }
        }
    }
}
