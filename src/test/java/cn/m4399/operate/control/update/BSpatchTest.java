/*
 * Tests BSpatch.applyPatch with patches that Bsdiff.make builds from a fixed pair of byte arrays.
 * prepare fills the old array with seeded random bytes and copies it into the larger new array. It
 * then flips every 97th byte with 0x5A (43 bytes, at 0 up to 4074) and fills the 904 added bytes
 * with 3, so the patch carries both changed and extra data. One test checks that the output equals
 * the new bytes. The other checks that a truncated patch, a patch with a changed first byte, and a
 * missing old file each give false.
 */
package cn.m4399.operate.control.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Bsdiff;

@RunWith(RobolectricTestRunner.class)
public class BSpatchTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final byte[] oldBytes = new byte[4096];
    private final byte[] newBytes = new byte[5000];

    private File write(String name, byte[] bytes) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private File prepare() throws Exception {
        // A fixed seed gives the same bytes on every run.
        Random random = new Random(7);
        random.nextBytes(oldBytes);
        System.arraycopy(oldBytes, 0, newBytes, 0, oldBytes.length);
        for (int i = 0; i < oldBytes.length; i += 97) {
            newBytes[i] ^= 0x5A;
        }
        Arrays.fill(newBytes, oldBytes.length, newBytes.length, (byte) 3);
        return write("old.apk", oldBytes);
    }

    @Test
    public void patchTurnsOldFileIntoNewOne() throws Exception {
        File old = prepare();
        File patch = write("new.apk.patch", Bsdiff.make(oldBytes, newBytes));
        File out = new File(folder.getRoot(), "new.apk");

        assertTrue(new BSpatch().applyPatch(old.getPath(), patch.getPath(), out.getPath()));
        assertArrayEquals(newBytes, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void corruptPatchOrMissingFileIsRefusedAndLeavesNoFile() throws Exception {
        File old = prepare();
        byte[] good = Bsdiff.make(oldBytes, newBytes);
        File out = new File(folder.getRoot(), "new.apk");

        // Cutting the last 20 bytes of a good patch must be refused, and no output file may be
        // left behind.
        File truncated = write("truncated.patch", Arrays.copyOf(good, good.length - 20));
        assertFalse(new BSpatch().applyPatch(old.getPath(), truncated.getPath(), out.getPath()));
        assertFalse(out.exists());

        byte[] badHeader = good.clone();
        // Changes only the first byte of an otherwise good patch.
        badHeader[0] = 'X';
        File wrong = write("wrong.patch", badHeader);
        assertFalse(new BSpatch().applyPatch(old.getPath(), wrong.getPath(), out.getPath()));

        File patch = write("good.patch", good);
        // The old file does not exist, so the patch cannot be applied, and again no output file
        // may be left.
        assertFalse(new BSpatch().applyPatch(folder.getRoot() + "/missing.apk", patch.getPath(),
                out.getPath()));
        assertFalse(out.exists());
    }
}
