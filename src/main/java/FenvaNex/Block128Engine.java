/*
 * Runs the 16-round 128-bit block cipher on one block at a time, with all key material in arrays
 * the caller owns. expandKey must fill roundKeys and tables first; encrypt and decrypt only read
 * them afterwards, so one pair of arrays serves any number of blocks. Key expansion passes key
 * bytes through sbox, the chain of q stages, and then mdsColumn, and caches the result per byte
 * position in tables so that g needs only four lookups.
 */
package FenvaNex;

/**
 * The 128-bit block cipher (Twofish, 16 rounds) on caller-owned key arrays: 40 sub-keys and a
 * 4 x 256 table of the key-dependent S-boxes already multiplied by the MDS matrix.
 */
final class Block128Engine {

  // The 4-bit permutations t0..t3 that build q0 and q1.
  private static final String[] Q0_T = {"817D6F320B59ECA4", "ECB81235F4A6709D", "BA5E6D90C8F32471", "D7F4126E9B3085CA"};
  private static final String[] Q1_T = {"28BDF76E31940AC5", "1E2B4C376DA5F908", "4C75169A0ED82B3F", "B951C3DE647F208A"};
  /**
   * Q[0] and Q[1], 256 entries each, are built once at class initialisation by permutation.
   */
  private static final int[][] Q = {permutation(Q0_T), permutation(Q1_T)};

  /**
   * A 4 x 4 matrix stored row by row; mdsColumn reads entry row * 4 + column.
   */
  private static final int[] MDS = {0x01, 0xEF, 0x5B, 0x5B, 0x5B, 0xEF, 0xEF, 0x01, 0xEF, 0x5B, 0x01, 0xEF, 0xEF, 0x01, 0xEF, 0x5B};
  /**
   * Four rows of eight: each 8-byte key chunk becomes one 32-bit word, with row j giving byte j.
   */
  private static final int[][] RS = {
    {0x01, 0xA4, 0x55, 0x87, 0x5A, 0x58, 0xDB, 0x9E}, {0xA4, 0x56, 0x82, 0xF3, 0x1E, 0xC6, 0x68, 0xE5},
    {0x02, 0xA1, 0xFC, 0xC1, 0x47, 0xAE, 0x3D, 0x19}, {0xA4, 0x55, 0x87, 0x5A, 0x58, 0xDB, 0x9E, 0x03}};

  // The q permutation used on each byte at the stages keyed by L[3], L[2], L[1], L[0], then the last one.
  private static final int[][] STAGES = {{1, 0, 0, 1}, {1, 1, 0, 0}, {0, 1, 0, 1}, {0, 0, 1, 1}, {1, 0, 1, 0}};

  private Block128Engine() {
  }

  /** Expands a 16 to 32 byte key (zero-padded to 128, 192 or 256 bits) into roundKeys[40] and tables[1024]. */
  static void expandKey(byte[] key, int[] roundKeys, int[] tables) {
    // The number of 8-byte key chunks: a 20-byte key gives k = 3 and is padded to 24 bytes; a key
    // over 32 bytes gives k = 4, and copyOf keeps only its first 32 bytes.
    int k = key.length <= 16 ? 2 : key.length <= 24 ? 3 : 4;
    byte[] m = java.util.Arrays.copyOf(key, 8 * k);
    int[] even = new int[k];
    int[] odd = new int[k];
    int[] s = new int[k];
    for (int i = 0; i < k; i++) {
      even[i] = word(m, 8 * i);
      odd[i] = word(m, 8 * i + 4);
      int v = 0;
      for (int j = 0; j < 4; j++) {
        int b = 0;
        for (int c = 0; c < 8; c++) {
          b ^= mul(RS[j][c], m[8 * i + c] & 0xff, 0x14D);
        }
        v |= b << (8 * j);
      }
      // The S-box words are stored in reverse chunk order, so s[k-1] comes from the first chunk.
      s[k - 1 - i] = v;
    }
    for (int i = 0; i < 20; i++) {
      // Multiplying by 0x01010101 repeats the byte in all four lanes: i = 3 gives 0x06060606 here
      // and 0x07070707 for the odd words.
      int a = h(2 * i * 0x01010101, even, k);
      int b = Integer.rotateLeft(h((2 * i + 1) * 0x01010101, odd, k), 8);
      // The two words are mixed as a + b and a + 2b, and 32-bit overflow wraps.
      roundKeys[2 * i] = a + b;
      roundKeys[2 * i + 1] = Integer.rotateLeft(a + 2 * b, 9);
    }
    for (int j = 0; j < 4; j++) {
      for (int x = 0; x < 256; x++) {
        // Each entry is one S-box output already spread by its MDS column, which is the form g
        // reads.
        tables[j * 256 + x] = mdsColumn(j, sbox(j, x, s, k));
      }
    }
  }

  /** Encrypts one 16-byte block in place. */
  static void encrypt(byte[] block, int[] roundKeys, int[] tables) {
    // Input whitening uses keys 0-3; the rounds start at key 8.
    int r0 = word(block, 0) ^ roundKeys[0];
    int r1 = word(block, 4) ^ roundKeys[1];
    int r2 = word(block, 8) ^ roundKeys[2];
    int r3 = word(block, 12) ^ roundKeys[3];
    for (int r = 0; r < 16; r++) {
      int t0 = g(r0, tables);
      int t1 = g(Integer.rotateLeft(r1, 8), tables);
      int n0 = Integer.rotateRight(r2 ^ (t0 + t1 + roundKeys[2 * r + 8]), 1);
      int n1 = Integer.rotateLeft(r3, 1) ^ (t0 + 2 * t1 + roundKeys[2 * r + 9]);
      r2 = r0;
      r3 = r1;
      r0 = n0;
      r1 = n1;
    }
    // The halves are swapped back on output and whitened with keys 4-7, which is the layout
    // decrypt reads.
    put(block, 0, r2 ^ roundKeys[4]);
    put(block, 4, r3 ^ roundKeys[5]);
    put(block, 8, r0 ^ roundKeys[6]);
    put(block, 12, r1 ^ roundKeys[7]);
  }

  /** Decrypts one 16-byte block in place. */
  static void decrypt(byte[] block, int[] roundKeys, int[] tables) {
    int r2 = word(block, 0) ^ roundKeys[4];
    int r3 = word(block, 4) ^ roundKeys[5];
    int r0 = word(block, 8) ^ roundKeys[6];
    int r1 = word(block, 12) ^ roundKeys[7];
    for (int r = 15; r >= 0; r--) {
      int t0 = g(r2, tables);
      int t1 = g(Integer.rotateLeft(r3, 8), tables);
      // These undo the encrypt step: rotateLeft cancels the rotateRight on n0 before the xor, and
      // rotateRight comes after the xor to cancel the rotateLeft on r3.
      int p2 = Integer.rotateLeft(r0, 1) ^ (t0 + t1 + roundKeys[2 * r + 8]);
      int p3 = Integer.rotateRight(r1 ^ (t0 + 2 * t1 + roundKeys[2 * r + 9]), 1);
      r0 = r2;
      r1 = r3;
      r2 = p2;
      r3 = p3;
    }
    put(block, 0, r0 ^ roundKeys[0]);
    put(block, 4, r1 ^ roundKeys[1]);
    put(block, 8, r2 ^ roundKeys[2]);
    put(block, 12, r3 ^ roundKeys[3]);
  }

  private static int g(int x, int[] tables) {
    // x >>> 24 needs no mask, because the unsigned shift leaves only 0-255.
    return tables[x & 0xff] ^ tables[256 + ((x >>> 8) & 0xff)] ^ tables[512 + ((x >>> 16) & 0xff)] ^ tables[768 + (x >>> 24)];
  }

  private static int h(int x, int[] l, int k) {
    int z = 0;
    for (int j = 0; j < 4; j++) {
      z ^= mdsColumn(j, sbox(j, (x >>> (8 * j)) & 0xff, l, k));
    }
    return z;
  }

  // Byte j of h through the q stages keyed by l[k-1] .. l[0].
  private static int sbox(int j, int y, int[] l, int k) {
    for (int m = k - 1; m >= 0; m--) {
      // With k = 2 only rows 2 and 3 of STAGES are used before the last row; with k = 4 the loop
      // walks rows 0 to 3.
      y = Q[STAGES[3 - m][j]][y] ^ ((l[m] >>> (8 * j)) & 0xff);
    }
    return Q[STAGES[4][j]][y];
  }

  private static int mdsColumn(int column, int y) {
    int z = 0;
    for (int row = 0; row < 4; row++) {
      z |= mul(MDS[row * 4 + column], y, 0x169) << (8 * row);
    }
    return z;
  }

  // Multiplication in GF(2^8) modulo the given polynomial.
  private static int mul(int a, int b, int poly) {
    int r = 0;
    // Shift and add: one pass per bit of b, so at most eight passes for a byte.
    for (; b != 0; b >>>= 1) {
      if ((b & 1) != 0) {
        r ^= a;
      }
      a <<= 1;
      // When a grows past 8 bits, the polynomial reduces it back.
      if ((a & 0x100) != 0) {
        a ^= poly;
      }
    }
    return r;
  }

  private static int[] permutation(String[] t) {
    int[] q = new int[256];
    for (int x = 0; x < 256; x++) {
      // Splits x into two nibbles; each round mixes them and maps them through the next pair of
      // nibble tables.
      int a = x >>> 4;
      int b = x & 15;
      for (int round = 0; round < 2; round++) {
        int a1 = a ^ b;
        int b1 = (a ^ ((b >>> 1) | (b << 3)) ^ (a << 3)) & 15;
        a = Character.digit(t[2 * round].charAt(a1), 16);
        b = Character.digit(t[2 * round + 1].charAt(b1), 16);
      }
      q[x] = (b << 4) | a;
    }
    return q;
  }

  private static int word(byte[] b, int off) {
    // Little-endian: byte off is the lowest.
    return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
  }

  private static void put(byte[] b, int off, int v) {
    for (int i = 0; i < 4; i++) {
      b[off + i] = (byte) (v >>> (8 * i));
    }
  }
}
