/*
 * Streams each entry of a zip archive into a file under a target folder. Directory entries become
 * folders; file entries get their parent folders created and are copied in 4 KB chunks. An I/O
 * error stops the unzip with an IOException, and the archive stream is closed either way.
 */
package com.evbelia.nwtutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips a file (an EPUB) into a folder, keeping the entries' paths.
 */
public class Decompress {
    private final String zipFile;
    private final String location;

    public Decompress(String zipFile, String location) {
        this.zipFile = zipFile;
        this.location = location;
    }

    public void unzip() throws IOException {
        ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
        try {
            ZipEntry ze;
            byte[] buffer = new byte[4096];
            while ((ze = zin.getNextEntry()) != null) {
                File f = new File(location, ze.getName());
                if (ze.isDirectory()) {
                    f.mkdirs();
                } else {
                    // An archive need not list a folder before the files inside it, so the parent
                    // folders are created here.
                    f.getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(f);
                    int read;
                    // read returns -1 at the end of the current entry, not at the end of the
                    // archive.
                    while ((read = zin.read(buffer)) != -1)
                        out.write(buffer, 0, read);
                    out.close();
                }
                zin.closeEntry();
            }
        } finally {
            zin.close();
        }
    }
}
