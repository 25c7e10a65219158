/*
 * Checks AppUtilManager's static file helpers on real trees in a JUnit temporary folder, reading
 * results back as UTF-8. It also checks the app info the manager reports after GameTest launches
 * MainActivity.
 */
package com.im30.ddu3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evmerio.AppUtilManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class AppUtilManagerTest extends GameTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates parent folders first, so a nested path like sub/deep/b.txt is written in one call;
     * the file is returned for later existence checks.
     */
    private File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void copyFolderCopiesNestedFoldersAndReplacesTarget() throws Exception {
        File from = tmp.newFolder("from");
        write(new File(from, "a.txt"), "a");
        write(new File(from, "sub/deep/b.txt"), "b");
        File to = new File(tmp.getRoot(), "to");
        // A file already in the target; its removal below shows that copyFolder replaces the
        // target instead of merging into it.
        File stale = write(new File(to, "stale.txt"), "old");

        assertTrue(AppUtilManager.copyFolder(from.getPath(), to.getPath()));
        assertEquals("a", read(new File(to, "a.txt")));
        assertEquals("b", read(new File(to, "sub/deep/b.txt")));
        assertFalse(stale.exists());

        // The link points at a path that does not exist, so copying it must fail and copyFolder
        // must report false.
        Files.createSymbolicLink(new File(from, "sub/gone.txt").toPath(), new File(tmp.getRoot(), "missing").toPath());
        assertFalse(AppUtilManager.copyFolder(from.getPath(), to.getPath()));
    }

    @Test
    public void deleteFolderOnFileTreeAndMissingPath() throws Exception {
        File file = write(new File(tmp.getRoot(), "f.txt"), "x");
        // DeleteFolder accepts a plain file as well as a folder.
        assertTrue(AppUtilManager.DeleteFolder(file.getPath()));
        assertFalse(file.exists());

        File tree = tmp.newFolder("tree");
        write(new File(tree, "sub/c.txt"), "c");
        assertTrue(AppUtilManager.DeleteFolder(tree.getPath()));
        assertFalse(tree.exists());

        // Each call below targets a path already deleted above, so all three return false.
        assertFalse(AppUtilManager.DeleteFolder(tree.getPath()));
        assertFalse(AppUtilManager.deleteDirectory(file.getPath()));
        assertFalse(AppUtilManager.deleteFile(tree.getPath()));
    }

    @Test
    public void appInfoComesFromManifest() {
        // Must run first: getCurActivity is compared by identity with the activity GameTest has
        // just built.
        launch();
        AppUtilManager manager = AppUtilManager.getInstance();
        assertEquals("Survivor", manager.getAppName());
        assertEquals("market_global", manager.getPublishChannel());
        assertSame(activity, manager.getCurActivity());
    }
}
