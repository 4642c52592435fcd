/*
 * Rebuilds a new file from an old file and a bsdiff patch, all in memory. applyPatch reads both
 * files whole, patch() builds the new bytes, and the file is written only once they are complete.
 * patch() checks the header, opens the control, diff and extra blocks as three bzip2 streams, then
 * reads control triples until newSize bytes are filled: each triple adds a run of diff bytes to
 * old bytes, copies a run of extra bytes, and moves the old position by a signed seek. Any failed
 * check or short read throws, which applyPatch turns into false.
 */
package cn.m4399.operate.control.update;

import cn.m4399.recharge.utils.common.FtnnLog;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Applies a bsdiff 4 patch: the header "BSDIFF40", three 8-byte lengths (control block, diff block,
 * new size), then the bzip2 control, diff and extra blocks.
 */
public class BSpatch {

    /**
     * Writes the patched file to newPath.
     *
     * @return false when a file is missing or the patch is corrupt; nothing is left at newPath then
     */
    public boolean applyPatch(String oldPath, String patchPath, String newPath) {
        File newFile = new File(newPath);
        try {
            byte[] old = Files.readAllBytes(new File(oldPath).toPath());
            byte[] patch = Files.readAllBytes(new File(patchPath).toPath());
            // The write happens only after patch() has returned, so a failure inside patch() never
            // writes to newPath.
            Files.write(newFile.toPath(), patch(old, patch));
            return true;
        } catch (IOException | RuntimeException e) {
            FtnnLog.w("BSpatch", "Unable to apply " + patchPath + ": " + e);
            newFile.delete();
            return false;
        }
    }

    private byte[] patch(byte[] old, byte[] patch) throws IOException {
        // 32 bytes are the minimum: 8 for the magic text plus three 8-byte numbers.
        if (patch.length < 32 || !"BSDIFF40".equals(new String(patch, 0, 8, StandardCharsets.US_ASCII))) {
            throw new IOException("Not a BSDIFF40 patch");
        }
        long ctrlLen = offtin(patch, 8);
        long diffLen = offtin(patch, 16);
        long newSize = offtin(patch, 24);
        // Each block must lie inside the patch and the new size must fit one array; for a 100-byte
        // patch, ctrlLen 40 and diffLen 30 give 32 + 70 = 102 > 100, so it is rejected.
        if (ctrlLen < 0 || diffLen < 0 || newSize < 0 || newSize > Integer.MAX_VALUE
                || 32 + ctrlLen + diffLen > patch.length) {
            throw new IOException("Corrupt patch header");
        }
        // Blocks sit back to back after the header: with ctrlLen 40 and diffLen 20, control is
        // bytes 32 to 71, diff 72 to 91, and extra the rest from 92.
        DataInputStream ctrl = block(patch, 32, (int) ctrlLen);
        DataInputStream diff = block(patch, 32 + (int) ctrlLen, (int) diffLen);
        DataInputStream extra = block(patch, 32 + (int) (ctrlLen + diffLen),
                patch.length - 32 - (int) (ctrlLen + diffLen));

        byte[] result = new byte[(int) newSize];
        byte[] triple = new byte[8];
        int newPos = 0;
        long oldPos = 0;
        while (newPos < result.length) {
            // A triple is (bytes to add from diff, bytes to copy from extra, signed seek in the
            // old file), each read with offtin.
            long[] control = new long[3];
            for (int i = 0; i < 3; i++) {
                ctrl.readFully(triple);
                control[i] = offtin(triple, 0);
            }
            // Negative counts or a run past the end of the output are rejected before reading, so
            // readFully only writes inside result.
            if (control[0] < 0 || control[1] < 0 || newPos + control[0] > result.length) {
                throw new IOException("Corrupt control block");
            }
            // Add the old bytes to the diff bytes.
            diff.readFully(result, newPos, (int) control[0]);
            // Byte addition wraps, e.g. diff 0x05 plus old 0xFE gives 0x03; where oldPos + i falls
            // outside the old file the diff byte is kept as it is.
            for (int i = 0; i < control[0]; i++) {
                if (oldPos + i >= 0 && oldPos + i < old.length) {
                    result[newPos + i] += old[(int) (oldPos + i)];
                }
            }
            newPos += control[0];
            // The old position moves with the new one, since the diff run lines up byte for byte
            // with the old bytes.
            oldPos += control[0];
            if (newPos + control[1] > result.length) {
                throw new IOException("Corrupt control block");
            }
            // Copy the extra bytes, then seek the old file.
            extra.readFully(result, newPos, (int) control[1]);
            newPos += control[1];
            // The seek may be negative and is not bounded here; positions that land outside the
            // old file are skipped by the check in the add loop.
            oldPos += control[2];
        }
        return result;
    }

    private static DataInputStream block(byte[] patch, int offset, int length) throws IOException {
        // The stream is bounded to the block, so the bzip2 decoder cannot read on into the next
        // block.
        InputStream in = new ByteArrayInputStream(patch, offset, length);
        return new DataInputStream(new BZip2CompressorInputStream(in));
    }

    /** Reads bsdiff's 8-byte sign-and-magnitude little-endian number. */
    private static long offtin(byte[] buf, int offset) {
        // The top byte's high bit is the sign, so only its low 7 bits join the magnitude.
        long y = buf[offset + 7] & 0x7F;
        // Bytes are folded from the most significant down: 00 01 00 00 00 00 00 00 gives 256.
        for (int i = 6; i >= 0; i--) {
            y = (y << 8) | (buf[offset + i] & 0xFF);
        }
        // The same magnitude with the high bit of byte 7 set is negative: 05 00 00 00 00 00 00 80
        // gives -5.
        return (buf[offset + 7] & 0x80) != 0 ? -y : y;
    }
}
