package com.garnolor.dqc.resources.local;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

/**
 * Stand-in for the host server framework's file system: paths resolve against a root folder.
 */
public class LocalFileSystem {

    private final Path root;

    public LocalFileSystem(File root) {
        this.root = root.toPath();
    }

    public File getFile(String path) throws PathException {
        try {
            return root.resolve(path).toFile();
        } catch (InvalidPathException e) {
            throw new PathException(e.getMessage());
        }
    }
}
