package FenvaNex;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The HPACK Huffman code (RFC 7541, Appendix B) over the UTF-8 bytes of a string. The code is
 * canonical, so the table holds only each symbol's code length ('A' is 5 bits); the codes follow
 * from the lengths in symbol order. Symbol 256 is EOS.
 */
class HuffmanCoder {

  private static final String LENGTHS = "ISXXXXXXXTZXXZXXXXXXXXZXXXXXXXXXBFFHIBDGFFDGDBBBAAABBBBBBBCDKBH"
      + "FIBCCCCCCCCCCCCCCCCCCCCCCDCDIOIJBKABABABBBACCBBBABCBAABCCCCCKGJIXPRPPRRRSRSSSSSTSTTRSTSSSSQ"
      + "RSRSSTRQPRRSSQSRRTQRSSQQRQSRSSPRRRSRRSVVPORSRUVVVWWVTUOQVWWVWTQQVVXWWWPTPQRQQSRRUUTTVSVWVVW"
      + "WWWWXWWWWWVZ";

  private static final int[] CODES = new int[257];
  private static final int[] SIZES = new int[257];
  // Symbols in code order, and per length the first code, its position and the count.
  private static final int[] SORTED = new int[257];
  private static final int[] FIRST_CODE = new int[31];
  private static final int[] FIRST_INDEX = new int[31];
  private static final int[] COUNT = new int[31];

  static {
    int n = 0;
    int code = 0;
    for (int len = 5; len <= 30; len++) {
      FIRST_CODE[len] = code;
      FIRST_INDEX[len] = n;
      for (int s = 0; s < 257; s++) {
        if (LENGTHS.charAt(s) - 'A' + 5 == len) {
          SIZES[s] = len;
          CODES[s] = code++;
          SORTED[n++] = s;
          COUNT[len]++;
        }
      }
      code <<= 1;
    }
  }

  static byte[] encode(String s) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    long bits = 0;
    int count = 0;
    byte[] data = s.getBytes(StandardCharsets.UTF_8);
    for (int i = 0; i < data.length; i++) {
      int sym = data[i] & 0xff;
      bits = (bits << SIZES[sym]) | CODES[sym];
      count += SIZES[sym];
      while (count >= 8) {
        count -= 8;
        out.write((int) (bits >>> count));
      }
    }
    if (count > 0) {
      // Padding is the most significant bits of EOS: all ones.
      out.write((int) ((bits << (8 - count)) | (0xff >>> count)));
    }
    return out.toByteArray();
  }

  static String decode(byte[] data) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int code = 0;
    int len = 0;
    for (int i = 0; i < data.length * 8; i++) {
      code = (code << 1) | ((data[i / 8] >> (7 - i % 8)) & 1);
      len++;
      if (len > 30) {
        throw new EngineException(9, "COMPRESSION_ERROR: invalid Huffman code.");
      }
      if (code - FIRST_CODE[len] < COUNT[len]) {
        int sym = SORTED[FIRST_INDEX[len] + code - FIRST_CODE[len]];
        if (sym == 256) {
          throw new EngineException(9, "COMPRESSION_ERROR: EOS in a Huffman string.");
        }
        out.write(sym);
        code = 0;
        len = 0;
      }
    }
    if (len > 7 || code != (1 << len) - 1) {
      throw new EngineException(9, "COMPRESSION_ERROR: invalid Huffman padding.");
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }
}
