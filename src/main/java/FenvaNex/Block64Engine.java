/*
 * Runs triple DES in place on one 8-byte block, which is read big-endian into a long, passed
 * through three single-DES runs and written back. des applies IP, sixteen Feistel rounds and FP,
 * and f does expansion, key mixing, the S-boxes and P. E and FP are filled once at class
 * initialisation.
 */
package FenvaNex;

/** Triple DES (EDE) on one 8-byte block, with three schedules from DesKeySchedule.expandKey. */
final class Block64Engine {

  /**
   * Entries are 1-based bit positions; FP is built from them below.
   */
  private static final int[] IP = {58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28, 20, 12, 4, 62, 54, 46, 38, 30, 22, 14, 6,
    64, 56, 48, 40, 32, 24, 16, 8, 57, 49, 41, 33, 25, 17, 9, 1, 59, 51, 43, 35, 27, 19, 11, 3, 61, 53, 45, 37, 29, 21, 13, 5,
    63, 55, 47, 39, 31, 23, 15, 7};
  private static final int[] P = {16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10, 2, 8, 24, 14, 32, 27, 3, 9,
    19, 13, 30, 6, 22, 11, 4, 25};
  private static final String[] S = {
    "E4D12FB83A6C5907" + "0F74E2D1A6CB9538" + "41E8D62BFC973A50" + "FC8249175B3EA06D",
    "F18E6B34972DC05A" + "3D47F28EC01A69B5" + "0E7BA4D158C6932F" + "D8A13F42B67C05E9",
    "A09E63F51DC7B428" + "D709346A285ECBF1" + "D6498F30B12C5AE7" + "1AD069874FE3B52C",
    "7DE3069A1285BC4F" + "D8B56F03472C1AE9" + "A690CB7DF13E5284" + "3F06A1D8945BC72E",
    "2C417AB6853FD0E9" + "EB2C47D150FA3986" + "421BAD78F9C5630E" + "B8C71E2D6F09A453",
    "C1AF92680D34E75B" + "AF427C9561DE0B38" + "9EF528C3704A1DB6" + "432C95FABE17608D",
    "4B2EF08D3C975A61" + "D0B7491AE35C2F86" + "14BDC37EAF680592" + "6BD814A7950FE23C",
    "D2846FB1A93E50C7" + "1FD8A374C56B0E92" + "7B419CE206ADF358" + "21E74A8DFC90356B"};
  private static final int[] E = new int[48];
  private static final int[] FP = new int[64];

  static {
    for (int i = 0; i < 48; i++) {
      // Each group of six takes four bits of its own nibble plus one from each neighbour: i = 0
      // gives 32, i = 5 gives 5, and i = 6 gives 4.
      E[i] = (4 * (i / 6) + i % 6 + 31) % 32 + 1;
    }
    for (int i = 0; i < 64; i++) {
      // FP is the inverse of IP, so the final step undoes the first.
      FP[IP[i] - 1] = i + 1;
    }
  }

  private Block64Engine() {
  }

  /** Encrypts in place: E(k3, D(k2, E(k1, block))). */
  static void encrypt(byte[] block, int[] k1, int[] k2, int[] k3) {
    long v = toLong(block);
    v = des(des(des(v, k1, false), k2, true), k3, false);
    toBytes(v, block);
  }

  /** Decrypts in place: D(k1, E(k2, D(k3, block))). */
  static void decrypt(byte[] block, int[] k1, int[] k2, int[] k3) {
    long v = toLong(block);
    v = des(des(des(v, k3, true), k2, false), k1, true);
    toBytes(v, block);
  }

  // Single DES; decryption walks the round keys backwards.
  private static long des(long block, int[] schedule, boolean decrypt) {
    long v = DesKeySchedule.permute(block, 64, IP);
    long l = v >>> 32;
    long r = v & 0xFFFFFFFFL;
    for (int round = 0; round < 16; round++) {
      // Decryption uses the round keys from 15 down to 0.
      int n = decrypt ? 15 - round : round;
      // Each 48-bit round key is stored as two ints, joined as first << 24 | second.
      long key = ((long) schedule[2 * n] << 24) | schedule[2 * n + 1];
      long t = r;
      r = l ^ f(r, key);
      l = t;
    }
    // The halves go in swapped, which cancels the last round's swap.
    return DesKeySchedule.permute(r << 32 | l, 64, FP);
  }

  private static long f(long r, long key) {
    long x = DesKeySchedule.permute(r, 32, E) ^ key;
    long out = 0;
    for (int i = 0; i < 8; i++) {
      // Takes the eight 6-bit groups of the 48-bit value, highest first.
      int b = (int) (x >>> (42 - 6 * i)) & 63;
      // Bits 5 and 0 pick one of four rows of 16 digits and bits 4-1 pick the column: b = 33 gives
      // index 48, row 3, column 0.
      out = out << 4 | Character.digit(S[i].charAt((b & 32) | (b & 1) << 4 | (b >>> 1) & 15), 16);
    }
    return DesKeySchedule.permute(out, 32, P);
  }

  private static long toLong(byte[] b) {
    long v = 0;
    for (int i = 0; i < 8; i++) {
      // Big-endian: block[0] ends up in the top byte.
      v = v << 8 | (b[i] & 0xff);
    }
    return v;
  }

  private static void toBytes(long v, byte[] b) {
    for (int i = 7; i >= 0; i--, v >>>= 8) {
      b[i] = (byte) v;
    }
  }
}
