/*
 * Walks a folder tree depth first and collects every entry the filter accepts, folders included,
 * into one array in the order listFiles returns them.
 */
package com.raldanor.common.io;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the files of a folder and of all its sub-folders that the filter accepts.
 */
public class DirectoryScanner {

    private final FileFilter filter;

    public DirectoryScanner(final FileFilter filter) {
        this.filter = filter;
    }

    public File[] scan(final File directory) {
        final List<File> found = new ArrayList<File>();
        scan(directory, found);
        return found.toArray(new File[found.size()]);
    }

    private void scan(final File directory, final List<File> found) {
        // listFiles gives null for a path that is not a folder or cannot be read, so such a path
        // adds nothing instead of failing.
        final File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (final File file : files) {
            if (filter.accept(file)) {
                found.add(file);
            }
            if (file.isDirectory()) {
                scan(file, found);
            }
        }
    }
}
