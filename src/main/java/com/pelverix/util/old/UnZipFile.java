/*
 * Extracts a zip archive into a folder using ZipFile and Commons IO, one entry at a time.
 */
package com.pelverix.util.old;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks a book package (EPUB, or a PDF package) into its folder.
 */
public class UnZipFile {

    /**
     * Extracts every entry of the zip file into destDir, keeping the folders of the entries and
     * replacing files already there.
     */
    public static void unzip(String zipPath, String destDir) throws IOException {
        File dest = new File(destDir);
        ZipFile zip = new ZipFile(zipPath);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names are resolved against destDir, so "OEBPS/a.html" lands in
                // destDir/OEBPS/a.html.
                File out = new File(dest, entry.getName());
                if (entry.isDirectory()) {
                    // forceMkdir creates missing parents and fails only when a file that is not a
                    // folder is in the way.
                    FileUtils.forceMkdir(out);
                    continue;
                }
                InputStream in = zip.getInputStream(entry);
                try {
                    // copyInputStreamToFile creates missing parent folders, so a file still
                    // extracts when its folder entry comes later or not at all.
                    FileUtils.copyInputStreamToFile(in, out);
                } finally {
                    in.close();
                }
            }
        } finally {
            // Closing in finally releases the archive even when an entry fails midway.
            zip.close();
        }
    }
}
