package net.torbetec.toybox;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Removal of stale generation, staging and projection directories. */
final class OfflineContentCache {
    private OfflineContentCache() {
    }

    /**
     * Deletes the direct child directories of root whose names fully match nameRegex, except keep
     * and the keepCount most recently modified others. Links are never followed: a linked child is
     * not a candidate, and links inside a deleted directory are removed as links. A child that
     * cannot be deleted is left for the next pass.
     */
    static void pruneDirectories(File root, File keep, int keepCount, String nameRegex) {
        File[] children = root.listFiles();
        if (children == null) return;
        List<File> stale = new ArrayList<>();
        for (File child : children) {
            if (child.getName().matches(nameRegex)
                    && Files.isDirectory(child.toPath(), LinkOption.NOFOLLOW_LINKS)
                    && (keep == null || !child.getAbsoluteFile().equals(keep.getAbsoluteFile()))) {
                stale.add(child);
            }
        }
        Collections.sort(stale, new Comparator<File>() {
            @Override public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (int i = Math.max(0, keepCount); i < stale.size(); i++) {
            try {
                delete(stale.get(i).toPath());
            } catch (IOException ignored) {
            }
        }
    }

    private static void delete(Path directory) throws IOException {
        Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
            @Override public FileVisitResult visitFile(Path p, BasicFileAttributes a) throws IOException {
                Files.delete(p); return FileVisitResult.CONTINUE;
            }
            @Override public FileVisitResult postVisitDirectory(Path p, IOException e) throws IOException {
                if (e != null) throw e; Files.delete(p); return FileVisitResult.CONTINUE;
            }
        });
    }
}
