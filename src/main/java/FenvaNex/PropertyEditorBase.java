package FenvaNex;

import java.beans.PropertyEditorSupport;

/**
 * The base of the components' property editors: the value as text. A read-only editor ignores
 * text typed in.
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
}
