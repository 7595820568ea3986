/*
 * Gives the external storage root path and lists a folder's image files as a sorted list of path
 * strings.
 */
package com.rennedor.config;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PathConfig {

    public static String getRootPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /** Paths of the .jpg and .png files in dir, in name order (the names are times). */
    public static List<String> getImagesList(File dir) {
        List<String> list = new ArrayList<>();
        // listFiles returns null for a missing or unreadable folder, which yields an empty list.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName().toLowerCase();
                if (f.isFile() && (name.endsWith(".jpg") || name.endsWith(".png"))) {
                    list.add(f.getPath());
                }
            }
        }
        // All paths share the folder prefix, so sorting whole paths orders them the same as
        // sorting the names alone.
        Collections.sort(list);
        return list;
    }
}
