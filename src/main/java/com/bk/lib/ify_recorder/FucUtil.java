/*
 * Prepares a path for writing: a file with no parent, or one whose folder already exists, changes
 * nothing.
 */
package com.bk.lib.ify_recorder;

import java.io.File;

public class FucUtil {
    /**
     * Makes the folders above the file where they are missing.
     */
    public static void checkParentPath(File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }
}
