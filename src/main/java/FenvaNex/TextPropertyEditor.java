package FenvaNex;

/** An editor for a String property, such as RuntimeLicense. */
public class TextPropertyEditor extends PropertyEditorBase {

  public TextPropertyEditor() {
    super(false);
  }
}
