/*
 * Checks that ConfigLine matches names without regard to case, splits at the first equals sign so
 * later ones stay in the value, and treats a bare name as a query with an empty value.
 */
package FenvaNex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ConfigLineTest {

  @Test
  void splitsAtTheFirstEquals() {
    ConfigLine line = new ConfigLine("ParseCRes={\"a\":\"b=c\"}");
    assertTrue(line.is("parsecres"));
    assertFalse(line.isGet());
    assertEquals("{\"a\":\"b=c\"}", line.value());

    ConfigLine query = new ConfigLine("ACSURL");
    assertTrue(query.isQuery());
    assertEquals("", query.getValue());
  }
}
