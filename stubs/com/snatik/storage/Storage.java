/*
 * Stand-in for the file helper library com.snatik.storage, which no registry serves here.
 * Only the members the app calls, doing the real file work.
 */
package com.snatik.storage;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Storage {
    public Storage(Context context) {
    }

    /**
     * Makes the folders; says whether the folder exists now.
     */
    public boolean createDirectory(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * The entries of a folder, an empty list when it is missing.
     */
    public List<File> getFiles(String dir) {
        File[] files = new File(dir).listFiles();
        return files == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(files));
    }

    public File getFile(String path) {
        return new File(path);
    }
}
