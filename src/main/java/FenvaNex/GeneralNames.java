/*
 * Reads and writes a SEQUENCE OF GeneralName: decode appends one GeneralName for each child of the
 * outer sequence, and getEncoded writes each tag and value back into a new 0x30 sequence.
 */
package FenvaNex;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/** GeneralNames: a SEQUENCE OF GeneralName, such as the subject alternative names. */
class GeneralNames extends Vector {

  GeneralNames() {
  }

  void decode(byte[] der) {
    DerEncoder seq = new DerEncoder(der);
    seq.decode();
    for (int i = 0; i < seq.childCount(); i++) {
      DerEncoder name = seq.child(i);
      // decode appends to what the vector already holds; it does not clear it first.
      add(new GeneralName(name.tag(), name.getData(0)));
    }
  }

  byte[] getEncoded() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < size(); i++) {
      GeneralName name = (GeneralName) get(i);
      out.writeBytes(DerEncoder.tlv(name.tag, name.value));
    }
    // 0x30 is the SEQUENCE tag that wraps the concatenated names.
    return DerEncoder.tlv(0x30, out.toByteArray());
  }
}
