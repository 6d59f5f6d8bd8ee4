package FenvaNex;

/**
 * One config setting: "Name" queries it, "Name=Value" sets it. The line splits at the first '=',
 * so a value may hold '=' itself.
 */
class ConfigLine {

  private final String name;
  private final String value;
  private final boolean query;

  ConfigLine(String line) {
    if (line == null) {
      line = "";
    }
    int eq = line.indexOf('=');
    query = eq < 0;
    name = (query ? line : line.substring(0, eq)).trim();
    value = query ? "" : line.substring(eq + 1);
  }

  /** The setting's name, compared without case. */
  boolean is(String settingName) {
    return name.equalsIgnoreCase(settingName);
  }

  String name() {
    return name;
  }

  /** True when the line has no '=', a query. */
  boolean isGet() {
    return query;
  }

  boolean isQuery() {
    return query;
  }

  /** The raw text after the first '='. */
  String value() {
    return value;
  }

  String getValue() {
    return value;
  }

  /** The value, trimmed. */
  String stringValue() {
    return value.trim();
  }

  String getString() {
    return stringValue();
  }

  /** "true", "1", "on" and "yes" are true, in any case. */
  boolean boolValue() {
    String v = stringValue();
    return v.equalsIgnoreCase("true") || v.equals("1") || v.equalsIgnoreCase("on") || v.equalsIgnoreCase("yes");
  }

  boolean getBoolean() {
    return boolValue();
  }

  int intValue() {
    try {
      return Integer.parseInt(stringValue());
    }
    catch (NumberFormatException e) {
      throw new EngineException(e, 0, "Invalid value for " + name + ": \"" + stringValue() + "\".");
    }
  }

  int getInt() {
    return intValue();
  }
}
