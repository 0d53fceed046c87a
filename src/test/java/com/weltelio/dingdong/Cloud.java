/*
 * Locates and polls the files the cloud server process writes under the directory named by the
 * cloud.dir system property.
 */
package com.weltelio.dingdong;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads what the cloud stand-in kept on disk, waiting for it to arrive.
 */
class Cloud {
    static File file(String path) {
        return new File(System.getProperty("cloud.dir"), path);
    }

    /**
     * Rereads the file every 100 ms, for up to about 10 seconds, until it exists and contains
     * text, since an upload may still be arriving.
     */
    static String waitFor(String path, String text) throws Exception {
        File f = file(path);
        for (int i = 0; i < 100; i++) {
            if (f.exists()) {
                String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                if (s.contains(text)) {
                    return s;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("cloud got no " + text + " in " + path);
    }
}
