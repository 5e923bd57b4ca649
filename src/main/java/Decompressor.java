/*
 * Inflates a zlib stream in memory. decompress() checks the two-byte header. inflate() then reads
 * DEFLATE blocks until the final one, sending each to stored(), or to fixedTables() or
 * dynamicTables() followed by codes(). Last, it compares the Adler-32 of the output with the
 * trailer. All readers share one cursor (pos, bitBuf, bitCnt) through bits(). One pair of Huffman
 * tables per alphabet is rebuilt for each block, and out grows through ensure().
 */
import java.io.EOFException;
import java.io.IOException;

/**
 * Inflates the zlib-compressed body of the match commentary feed.
 * A small table-driven DEFLATE decoder (RFC 1950 / RFC 1951) for CLDC,
 * which has no java.util.zip.
 */
public final class Decompressor {
    /* Base values for length codes 257..285 and distance codes 0..29. */
    private static final int[] LEN_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27,
        31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
    private static final int[] DIST_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129,
        193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    /** Order in which code length code lengths are transmitted. */
    private static final int[] CL_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    private final byte[] in;
    private byte[] out;
    /**
     * pos is the next unread input byte. bitBuf holds bitCnt pending bits, oldest in bit 0. Only
     * the first outLen bytes of out are valid.
     */
    private int pos, bitBuf, bitCnt, outLen;

    /* Canonical Huffman tables: codes per bit length, symbols in code order. */
    private final int[] litCount = new int[16];
    /**
     * Sized for the 288 fixed literal/length symbols; dynamicTables() also uses it briefly for the
     * 19-symbol code-length code.
     */
    private final int[] litSym = new int[288];
    private final int[] distCount = new int[16];
    private final int[] distSym = new int[30];

    private Decompressor(byte[] data) {
        in = data;
        // Initial guess of four times the input, at least 256 bytes; ensure() grows it later.
        out = new byte[Math.max(256, data.length * 4)];
    }

    /** Inflates a complete zlib stream; throws IOException if it is malformed or truncated. */
    public static byte[] decompress(byte[] data) throws IOException {
        Decompressor d = new Decompressor(data);
        int cmf = d.bits(8), flg = d.bits(8);
        // The method must be 8 (deflate), the window exponent at most 7, and CMF*256+FLG a
        // multiple of 31. For example, 0x78 0x9C gives 30876 = 31*996.
        check((cmf & 0x0f) == 8 && (cmf >> 4) <= 7 && ((cmf << 8) | flg) % 31 == 0, "zlib: bad header");
        check((flg & 0x20) == 0, "zlib: preset dictionary not supported");
        d.inflate();
        // Trims out to the bytes actually produced.
        byte[] result = new byte[d.outLen];
        System.arraycopy(d.out, 0, result, 0, d.outLen);
        return result;
    }

    private void inflate() throws IOException {
        int last;
        do {
            // BFINAL comes before the two BTYPE bits, because bits are read least significant
            // first.
            last = bits(1);
            int type = bits(2);
            check(type != 3, "inflate: bad block type");
            if (type == 0) {
                stored();
            } else if (type == 1) {
                fixedTables();
                codes();
            } else {
                dynamicTables();
                codes();
            }
        } while (last == 0);
        bitBuf = bitCnt = 0; // the big-endian Adler-32 trailer starts on a byte boundary
        // Java evaluates operands left to right, so the four bytes are read in stream order, most
        // significant first.
        int want = (bits(8) << 24) | (bits(8) << 16) | (bits(8) << 8) | bits(8);
        // Adler-32 over the whole output. Taking both sums modulo 65521 after each byte keeps b
        // below 2^16, so b<<16 and a do not overlap.
        int a = 1, b = 0;
        for (int i = 0; i < outLen; i++) {
            a = (a + (out[i] & 0xff)) % 65521;
            b = (b + a) % 65521;
        }
        check(((b << 16) | a) == want, "zlib: checksum mismatch");
    }

    /** Returns the next n bits (n <= 16), least significant bit first. */
    private int bits(int n) throws IOException {
        // Refills whole bytes, so at most n+7 <= 23 bits are held and the int cannot overflow.
        while (bitCnt < n) {
            if (pos >= in.length) {
                throw new EOFException("inflate: unexpected end of data");
            }
            bitBuf |= (in[pos++] & 0xff) << bitCnt;
            bitCnt += 8;
        }
        // For example, bitBuf=0b1011 and n=3 give v=3 and leave bitBuf=1.
        int v = bitBuf & ((1 << n) - 1);
        bitBuf >>>= n;
        bitCnt -= n;
        return v;
    }

    private static void check(boolean ok, String message) throws IOException {
        if (!ok) {
            throw new IOException(message);
        }
    }

    private void ensure(int extra) {
        if (outLen + extra > out.length) {
            // Doubles the buffer, or grows it to exactly the size needed if that is larger.
            byte[] bigger = new byte[Math.max(out.length * 2, outLen + extra)];
            System.arraycopy(out, 0, bigger, 0, outLen);
            out = bigger;
        }
    }

    private void stored() throws IOException {
        bitBuf = bitCnt = 0; // skip to the byte boundary
        // LEN must match the ones' complement of NLEN. For example, len 5 requires NLEN 0xFFFA.
        int len = bits(16);
        check(len == (~bits(16) & 0xffff), "inflate: stored length mismatch");
        // pos already points at the raw bytes, because bits(16) after the reset consumed whole
        // bytes.
        check(pos + len <= in.length, "inflate: truncated stored block");
        ensure(len);
        System.arraycopy(in, pos, out, outLen, len);
        pos += len;
        outLen += len;
    }

    /** Builds a canonical code from lengths[off..off+n); returns unused codes (negative: over-subscribed). */
    private static int build(int[] count, int[] sym, int[] lengths, int off, int n) {
        int[] offs = new int[16];
        for (int i = 0; i < 16; i++) {
            count[i] = 0;
        }
        for (int s = 0; s < n; s++) {
            count[lengths[off + s]]++;
        }
        // left counts the free codes at each length. For lengths {1,2,2}, length 1 leaves 2-1=1
        // and length 2 leaves 2-2=0, a complete code.
        int left = 1;
        for (int len = 1; len < 16; len++) {
            left = (left << 1) - count[len];
            if (left < 0) {
                return left;
            }
        }
        // offs[len] is where the symbols of that length begin in sym, which sorts symbols by
        // length and then by value: canonical order.
        for (int len = 1; len < 15; len++) {
            offs[len + 1] = offs[len] + count[len];
        }
        for (int s = 0; s < n; s++) {
            if (lengths[off + s] != 0) {
                sym[offs[lengths[off + s]]++] = s;
            }
        }
        return left;
    }

    /** Decodes one symbol, reading the code bit by bit. */
    private int decode(int[] count, int[] sym) throws IOException {
        // code holds the bits read so far. first is the first code of the current length, and
        // index is where that length's symbols start in sym. With lengths {1,2,2} for A, B, C: bit
        // 0 gives A; bit 1 moves first to 2, so the next bit b gives sym[1+b].
        int code = 0, first = 0, index = 0;
        for (int len = 1; len < 16; len++) {
            code |= bits(1);
            int c = count[len];
            if (code - first < c) {
                return sym[index + code - first];
            }
            index += c;
            first = (first + c) << 1;
            code <<= 1;
        }
        // Reached when 15 bits fall into the unused space of an incomplete code.
        throw new IOException("inflate: invalid Huffman code");
    }

    private void fixedTables() {
        int[] lengths = new int[288 + 30];
        for (int s = 0; s < lengths.length; s++) {
            // The fixed literal/length and distance code lengths defined by RFC 1951.
            lengths[s] = s < 144 ? 8 : s < 256 ? 9 : s < 280 ? 7 : s < 288 ? 8 : 5;
        }
        build(litCount, litSym, lengths, 0, 288);
        build(distCount, distSym, lengths, 288, 30);
    }

    private void dynamicTables() throws IOException {
        // HLIT, HDIST and HCLEN are stored less their minimums 257, 1 and 4.
        int nlen = bits(5) + 257, ndist = bits(5) + 1, ncode = bits(4) + 4;
        // Keeps the symbol counts within the litSym and distSym arrays.
        check(nlen <= 286 && ndist <= 30, "inflate: bad table sizes");
        int[] lengths = new int[nlen + ndist];
        int[] clen = new int[19];
        for (int i = 0; i < ncode; i++) {
            // Lengths that are not sent stay 0.
            clen[CL_ORDER[i]] = bits(3);
        }
        // The code-length code must be complete. It occupies the literal tables until the build
        // calls below replace it.
        check(build(litCount, litSym, clen, 0, 19) == 0, "inflate: bad code length code");
        for (int i = 0; i < nlen + ndist; ) {
            int sym = decode(litCount, litSym);
            if (sym < 16) {
                lengths[i++] = sym;
                continue;
            }
            int val = 0, rep;
            // Code 16 repeats the previous length 3..6 times. Code 17 writes 3..10 zeros and code
            // 18 writes 11..138 zeros, since val stays 0 for them.
            if (sym == 16) {
                check(i > 0, "inflate: repeat with no previous length");
                val = lengths[i - 1];
                rep = 3 + bits(2);
            } else if (sym == 17) {
                rep = 3 + bits(3);
            } else {
                rep = 11 + bits(7);
            }
            // Literal and distance lengths form one sequence, so a repeat may cross between them
            // but must not pass its end.
            check(i + rep <= nlen + ndist, "inflate: too many code lengths");
            while (rep-- > 0) {
                lengths[i++] = val;
            }
        }
        // Without an end-of-block code, codes() could never return.
        check(lengths[256] != 0, "inflate: no end-of-block code");
        // incomplete codes are tolerated (decode() rejects unused codes); over-subscribed are not
        check(build(litCount, litSym, lengths, 0, nlen) >= 0
                && build(distCount, distSym, lengths, nlen, ndist) >= 0, "inflate: over-subscribed code");
    }

    /** Decodes literal/length and distance codes until end of block. */
    private void codes() throws IOException {
        while (true) {
            int sym = decode(litCount, litSym);
            if (sym < 256) {
                ensure(1);
                out[outLen++] = (byte) sym;
            } else if (sym == 256) {
                return;
            } else {
                sym -= 257;
                // Symbols 286 and 287 are rejected. For example, symbol 269 becomes index 12: base
                // 19 plus 2 extra bits gives lengths 19..22.
                check(sym < 29, "inflate: bad length code");
                // extra bits: none for the first 8 and the last code, then 1..5 in groups of 4
                int len = LEN_BASE[sym] + bits(sym < 8 || sym == 28 ? 0 : (sym >> 2) - 1);
                int d = decode(distCount, distSym);
                check(d < 30, "inflate: bad distance code");
                // For example, d=4 reads (4>>1)-1=1 extra bit on base 5, giving distances 5..6.
                int dist = DIST_BASE[d] + bits(d < 4 ? 0 : (d >> 1) - 1); // 0..13 in pairs
                // Keeps the copy source at index 0 or above.
                check(dist <= outLen, "inflate: distance too far back");
                ensure(len);
                // Copies byte by byte, so overlapping matches repeat. For example, dist 1 with len
                // 4 writes the last byte four times. ensure() runs first so out is not replaced
                // during the copy.
                for (int from = outLen - dist; len > 0; len--) {
                    out[outLen++] = out[from++];
                }
            }
        }
    }
}
