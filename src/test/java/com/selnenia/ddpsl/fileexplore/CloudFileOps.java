/*
 * Test helper that runs the explorer's file jobs on one cloud account through SLFile and checks
 * each result in the account's ItemStore. runAll is one ordered scenario in which each step relies
 * on names left by earlier steps. For example, the copy into Work needs plan.txt from the rename,
 * and the delete needs Archive from the move. child finds a child by exact name in a fresh
 * listing. The names overloads return sorted lists, so checks ignore listing order.
 */
package com.selnenia.ddpsl.fileexplore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.standin.store.ItemStore;

import com.selnenia.ddgmobilesdk.DgFileInputStream;
import com.selnenia.ddgmobilesdk.DgFileOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Tests only: the file jobs of the explorer on one cloud account, through SLFile as the
 * explorer's controllers call it, checked against the account's stand-in store.
 */
public final class CloudFileOps {
    private final Application mApp;
    private final String mRoot;
    private final ItemStore mStore;

    public CloudFileOps(Application app, String root, ItemStore store) {
        mApp = app;
        // One trailing slash is cut, so "/a/" becomes "/a".
        mRoot = root.endsWith("/") ? root.substring(0, root.length() - 1) : root;
        mStore = store;
    }

    /**
     * Returns the first child from updateChildren whose name matches exactly. If none matches, it
     * throws an AssertionError naming the folder.
     */
    public SLFile child(SLFile folder, String name) {
        for (SLFile f : folder.updateChildren(mApp, true)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        throw new AssertionError(name + " not in " + folder);
    }

    private byte[] stored(String path) throws Exception {
        return ItemStore.readAll(mStore.read(mStore.byPath(path).id));
    }

    /** A local file in the container, written as the explorer writes it. */
    private static File write(String name, byte[] content) throws Exception {
        // Local files go under the file manager's documents root, and DgFileOutputStream writes
        // them as the explorer writes container files.
        File file = new File(SLFileMgr.getInstance().getDocumentsRootAbsolutePath(), name);
        file.getParentFile().mkdirs();
        try (java.io.OutputStream out = new DgFileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    /** Upload, a local file moved in, create folder, rename, copy, move, download, offline, thumbnail and delete. */
    public void runAll() throws Exception {
        SLFile root = new SLFile(mRoot);
        File local = write("notes.txt", "cloud notes".getBytes());
        SLFile localFile = new SLFile(local.getAbsolutePath());

        CloudTestSupport.run(o -> root.copyFile(mApp, localFile, null, o));
        assertArrayEquals("cloud notes".getBytes(), stored("/notes.txt"));
        // A copy leaves the local source in place, unlike the move that follows.
        assertTrue(local.exists());
        // a move leaves no local copy
        File memo = write("memo.txt", "moved here".getBytes());
        CloudTestSupport.run(o -> root.moveFile(mApp, new SLFile(memo.getAbsolutePath()), null, o));
        assertArrayEquals("moved here".getBytes(), stored("/memo.txt"));
        assertFalse(memo.exists());

        root.createFolder(mApp, "Work");
        SLFile work = child(root, "Work");
        assertTrue(mStore.byPath("/Work").folder);

        SLFile notes = child(root, "notes.txt");
        // The renamed file is looked up again, because later steps need the entry under its new
        // name.
        notes.renameFile(mApp, "plan.txt");
        SLFile plan = child(root, "plan.txt");

        CloudTestSupport.run(o -> work.copyFile(mApp, plan, null, o));
        assertArrayEquals("cloud notes".getBytes(), stored("/Work/plan.txt"));
        root.createFolder(mApp, "Archive");
        SLFile archive = child(root, "Archive");
        CloudTestSupport.run(o -> archive.moveFile(mApp, child(work, "plan.txt"), null, o));
        assertArrayEquals("cloud notes".getBytes(), stored("/Archive/plan.txt"));
        // After the move, Work holds nothing in the store.
        assertEquals(Collections.emptyList(), mStore.children(mStore.byPath("/Work").id));

        SLFile moved = child(archive, "plan.txt");
        CloudTestSupport.run(o -> moved.downloadFileBlocking(mApp, o));
        // The download lands at getActualFilePath and is read back through DgFileInputStream, so
        // the original text must come out.
        try (java.io.InputStream in = new DgFileInputStream(moved.getActualFilePath())) {
            assertEquals("cloud notes", new String(ItemStore.readAll(in), "UTF-8"));
        }
        assertTrue(moved.saveForOffline(mApp));
        assertTrue(child(archive, "plan.txt").isOffline());

        // A 400 by 300 PNG built with java.awt gives the thumbnail call a real image, and the
        // returned stream must decode as one.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(400, 300, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        File photo = write("photo.png", png.toByteArray());
        CloudTestSupport.run(o -> root.copyFile(mApp, new SLFile(photo.getAbsolutePath()), null, o));
        com.squareup.picasso.Downloader.Response thumb = child(root, "photo.png").getImageFileThumbnail(mApp);
        assertNotNull(thumb);
        assertNotNull(ImageIO.read(thumb.getInputStream()));

        List<SLFile> gone = new ArrayList<>();
        gone.add(child(root, "plan.txt"));
        gone.add(archive);
        // The root's plan.txt is the renamed notes, and Archive still holds the moved copy. One
        // call deletes both.
        assertTrue(MixedFileProxy.deleteFiles(mApp, gone));
        List<String> left = names(root);
        assertTrue(left.toString(), left.containsAll(List.of("Work", "memo.txt", "photo.png")));
        assertFalse(left.contains("plan.txt") || left.contains("Archive"));
        // The store's root must hold exactly these three names, while the explorer listing above
        // only has to contain them.
        assertEquals(List.of("Work", "memo.txt", "photo.png"), names(mStore.children(mStore.rootId)));
    }

    /**
     * Sorted names of store entries, for comparing against the listing without regard to order.
     */
    private static List<String> names(List<ItemStore.Entry> entries) {
        List<String> names = new ArrayList<>();
        for (ItemStore.Entry e : entries) {
            names.add(e.name);
        }
        Collections.sort(names);
        return names;
    }

    List<String> names(SLFile folder) {
        List<String> names = new ArrayList<>();
        for (SLFile f : folder.updateChildren(mApp, true)) {
            names.add(f.getName());
        }
        Collections.sort(names);
        return names;
    }
}
