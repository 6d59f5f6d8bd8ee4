package FenvaNex;

/** The RuntimeLicense editor: a TextPropertyEditor. */
public class LicensePropertyEditor extends TextPropertyEditor {
}
