package FenvaNex;

import java.beans.PropertyEditorSupport;

/**
 * The base of the components' property editors: the value as text, and as a Java string literal
 * for the IDE's generated code. A read-only editor ignores text typed in.
 */
public abstract class PropertyEditorBase extends PropertyEditorSupport {

  private final boolean readOnly;

  protected PropertyEditorBase(boolean readOnly) {
    this.readOnly = readOnly;
  }

  @Override
  public String getAsText() {
    Object value = getValue();
    return value == null ? "" : value.toString();
  }

  @Override
  public void setAsText(String text) {
    if (!readOnly) setValue(text);
  }

  @Override
  public String getJavaInitializationString() {
    StringBuilder s = new StringBuilder("\"");
    for (char c : getAsText().toCharArray()) {
      if (c == '"' || c == '\\') s.append('\\').append(c);
      else if (c < ' ' || c > '~') s.append(String.format("\\u%04x", (int) c));
      else s.append(c);
    }
    return s.append('"').toString();
  }
}
