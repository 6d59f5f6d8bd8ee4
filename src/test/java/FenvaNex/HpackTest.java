package FenvaNex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Vector;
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

  @Test
  void headersRoundTripThroughDynamicTable() {
    Http2Connection connection = new Http2Connection(new HttpComponent(null, null));
    Vector headers = new Vector();
    headers.add(new HeaderField(":method", "POST"));
    headers.add(new HeaderField("custom-key", "custom-value"));
    headers.add(new HeaderField("authorization", "secret"));
    HttpComponent client = connection.getClient();
    for (int round = 0; round < 2; round++) {
      byte[] block = HeadersFrame.encodeHeaders(round == 0, headers, client.getEncoderTable(), client.getNeverIndexHeaders());
      assertEquals(headers, HeadersFrame.decodeHeaders(block, 0, block.length, connection));
    }
    // The second round finds custom-key in the dynamic table (index 62) and sends one byte for it.
    assertEquals(62, client.getEncoderTable().indexOf(new HeaderField("custom-key", "custom-value")));
    assertEquals(-1, client.getEncoderTable().indexOf(new HeaderField("authorization", "secret")));
  }
}
