/*
 * Converts between the int codes Server uses for browserJavaEnabledVal and the text tags a builder
 * tool offers in a drop-down. The tag and value arrays are parallel: index 0 pairs jeNotPresent
 * with Server.jeNotPresent, and so on, so both must be reordered together.
 */
package alvaria;

import java.beans.PropertyEditorSupport;

public class ServerBrowserJavaEnabledValPropertyEditor extends PropertyEditorSupport {

    private static String[] browserJavaEnabledTags = {
       "jeNotPresent",  // Java enablement property is not present.
       "jeTrue",  // Java Enabled.
       "jeFalse"  // Java Disabled.
    };

    private static int[] browserJavaEnabledValues = {
 		Server.jeNotPresent,
		Server.jeTrue,
		Server.jeFalse
    };

    public String[] getTags() {
        return browserJavaEnabledTags;
    }

    /**
     * Returns the number's decimal text, not a Server constant name; a null value throws
     * NullPointerException.
     */
    public String getJavaInitializationString() {
        return getValue().toString();
    }

    /**
     * An int absent from the value table yields an empty string rather than an error.
     */
    public String getAsText() {
        int value = ((Integer)(getValue())).intValue();

        for (int i=0; i<browserJavaEnabledValues.length; i++) {
            if (value == browserJavaEnabledValues[i]) return (browserJavaEnabledTags[i]);
        }
        return "";
    }

    public void setAsText(String text) throws IllegalArgumentException {
        for (int i=0; i<browserJavaEnabledTags.length; i++) {
            if (text.equals(browserJavaEnabledTags[i])) {
                setValue(new Integer(browserJavaEnabledValues[i]));
                return;
            }
        }
        throw new IllegalArgumentException("bad property value");
    }
}
