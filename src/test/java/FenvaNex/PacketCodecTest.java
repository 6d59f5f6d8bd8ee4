package FenvaNex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.zip.InflaterInputStream;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import org.junit.jupiter.api.Test;

/** The PAReq packet step: charset, zlib and Base64, in the order the MPI engine runs them. */
class PacketCodecTest {

  @Test
  void packetIsZlibBase64AndDecodesBack() throws Exception {
    String xml = "<ThreeDSecure><Message id=\"m1\"><PAReq><name>Zoë Müller</name></PAReq></Message></ThreeDSecure>";
    TextBuilder text = new TextBuilder();
    text.setValue(xml);

    // as ThreeDSecureProcessor.encodePacket
    DataCodec codec = new DataCodec(null, new Object());
    codec.setFormat(DataCodec.DEFAULT_FORMAT);
    CharsetConverter converter = new CharsetConverter();
    converter.setEncodeCharset("UTF-8");
    codec.setInput(converter.encode(text.getValue()));
    codec.encode();
    byte[] enc = codec.getOutput();
    text.clear();
    text.setBase64(enc, enc.length);

    String packet = text.getValue();
    assertTrue(packet.startsWith("eJ"), packet);
    byte[] inflated = new InflaterInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(packet))).readAllBytes();
    assertEquals(xml, new String(inflated, "UTF-8"));

    // as ThreeDSecureProcessor.decodePacket, with the line breaks a form post may add
    text.setValue(packet.substring(0, 20) + "\r\n" + packet.substring(20));
    text.decodeBase64();
    codec = new DataCodec(null, new Object());
    codec.setFormat(DataCodec.DEFAULT_FORMAT);
    converter = new CharsetConverter();
    converter.setDecodeCharset("UTF-8");
    codec.setInput(text.getBytes());
    codec.decode();
    text.clear();
    text.setValue(converter.decode(codec.getOutput()));
    assertEquals(xml, text.getValue());

    text.setValue("not*base64");
    assertThrows(Asn1Exception.class, text::decodeBase64);
    codec.setInput("not deflate".getBytes("UTF-8"));
    assertThrows(Asn1Exception.class, codec::decode);
  }
}
