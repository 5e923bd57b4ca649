/*
 * Checks Decompressor against the JDK's Deflater, whose output is zlib-wrapped: stored, fixed and
 * dynamic Huffman blocks must inflate back to their input, and a stream cut in half must throw
 * IOException.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;

import org.junit.jupiter.api.Test;

class DecompressorTest {

    static byte[] deflate(byte[] data, int level) {
        Deflater deflater = new Deflater(level);
        deflater.setInput(data);
        deflater.finish();
        // The 1024 spare bytes leave room for headers and stored-block overhead, so a single
        // deflate call takes the whole output.
        byte[] out = new byte[data.length + 1024];
        int length = deflater.deflate(out);
        return Arrays.copyOf(out, length);
    }

    @Test
    void inflatesStoredFixedAndDynamicBlocks() throws IOException {
        // 70000 bytes exceed one stored block's limit of 65535, so level 0 writes at least two
        // blocks.
        byte[] random = new byte[70000];
        new Random(7).nextBytes(random);
        byte[] text = "Starc to Gill, FOUR, driven on the up through extra cover. ".repeat(1500).getBytes();
        assertArrayEquals(random, Decompressor.decompress(deflate(random, 0)), "stored blocks");
        assertArrayEquals("a".getBytes(), Decompressor.decompress(deflate("a".getBytes(), 6)), "a fixed block");
        assertArrayEquals(text, Decompressor.decompress(deflate(text, 9)), "dynamic blocks, distances far back");
    }

    @Test
    void aCutStreamIsAnError() {
        byte[] whole = deflate("no run, defended back to the bowler".getBytes(), 6);
        assertThrows(IOException.class, () -> Decompressor.decompress(Arrays.copyOf(whole, whole.length / 2)));
    }
}
