package com.belnevia.Exercise.Utils;

import java.io.File;

public class FileUtils {
    /** Deletes the folder at path with everything in it. */
    public static void delFolder(String folderPath) {
        delAllFile(new File(folderPath));
    }

    /** Deletes file; a folder goes with everything in it, so a later install finds no folder. */
    public static void delAllFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delAllFile(child);
            }
        }
        file.delete();
    }
}
