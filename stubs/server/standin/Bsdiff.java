/*
 * Part of the platform's stand-in server (see STANDIN in the README): makes the update patch in the
 * BSDIFF40 format. One control triple: a byte-wise diff over the common length, the rest of the new
 * file as extra data, no seek.
 */
package standin;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class Bsdiff {
    private Bsdiff() {
    }

    public static byte[] make(byte[] old, byte[] neu) throws IOException {
        int common = Math.min(old.length, neu.length);
        byte[] diff = new byte[common];
        for (int i = 0; i < common; i++) {
            diff[i] = (byte) (neu[i] - old[i]);
        }
        byte[] extra = new byte[neu.length - common];
        System.arraycopy(neu, common, extra, 0, extra.length);
        ByteArrayOutputStream ctrl = new ByteArrayOutputStream();
        ctrl.write(offtout(common));
        ctrl.write(offtout(extra.length));
        ctrl.write(offtout(0));

        byte[] ctrlBlock = bzip2(ctrl.toByteArray());
        byte[] diffBlock = bzip2(diff);
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        patch.write("BSDIFF40".getBytes("US-ASCII"));
        patch.write(offtout(ctrlBlock.length));
        patch.write(offtout(diffBlock.length));
        patch.write(offtout(neu.length));
        patch.write(ctrlBlock);
        patch.write(diffBlock);
        patch.write(bzip2(extra));
        return patch.toByteArray();
    }

    /** bsdiff's 8-byte sign-and-magnitude little-endian number. */
    static byte[] offtout(long x) {
        long y = Math.abs(x);
        byte[] buf = new byte[8];
        for (int i = 0; i < 8; i++) {
            buf[i] = (byte) (y >>> (8 * i));
        }
        if (x < 0) {
            buf[7] |= (byte) 0x80;
        }
        return buf;
    }

    private static byte[] bzip2(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (OutputStream bz = new BZip2CompressorOutputStream(out)) {
            bz.write(data);
        }
        return out.toByteArray();
    }
}
