package FenvaNex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** HPACK under the HTTP/2 HEADERS frame: Huffman code, header tables, round trips. */
class HpackTest {

  @Test
  void huffmanMatchesRfcExampleAndRejectsEos() {
    // RFC 7541, C.4.1.
    assertArrayEquals(new byte[] {(byte) 0xf1, (byte) 0xe3, (byte) 0xc2, (byte) 0xe5, (byte) 0xf2, 0x3a,
        0x6b, (byte) 0xa0, (byte) 0xab, (byte) 0x90, (byte) 0xf4, (byte) 0xff}, HuffmanCoder.encode("www.example.com"));
    assertEquals("Mon, 21 Oct 2013 äöü", HuffmanCoder.decode(HuffmanCoder.encode("Mon, 21 Oct 2013 äöü")));
    assertThrows(Asn1Exception.class, () -> HuffmanCoder.decode(new byte[] {-1, -1, -1, -1}));
  }
}
