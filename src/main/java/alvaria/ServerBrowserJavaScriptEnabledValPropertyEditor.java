/*
 * Does for browserJavaScriptEnabledVal what ServerBrowserJavaEnabledValPropertyEditor does for the
 * Java flag. Its parallel arrays map bjeNotPresent, bjeTrue and bjeFalse to Server's constants by
 * index, so they must stay aligned.
 */
package alvaria;

import java.beans.PropertyEditorSupport;

public class ServerBrowserJavaScriptEnabledValPropertyEditor extends PropertyEditorSupport {

    private static String[] browserJavaScriptEnabledTags = {
       "bjeNotPresent",  // JavaScript enablement property is not present.
       "bjeTrue",  // JavaScript Enabled.
       "bjeFalse"  // JavaScript Disabled.
    };

    private static int[] browserJavaScriptEnabledValues = {
 		Server.bjeNotPresent,
		Server.bjeTrue,
		Server.bjeFalse
    };

    public String[] getTags() {
        return browserJavaScriptEnabledTags;
    }

    public String getJavaInitializationString() {
        return getValue().toString();
    }

    /**
     * Unboxing assumes an Integer value; a value with no matching entry returns an empty string.
     */
    public String getAsText() {
        int value = ((Integer)(getValue())).intValue();

        for (int i=0; i<browserJavaScriptEnabledValues.length; i++) {
            if (value == browserJavaScriptEnabledValues[i]) return (browserJavaScriptEnabledTags[i]);
        }
        return "";
    }

    /**
     * Matching is exact and case-sensitive; text matching no tag throws IllegalArgumentException,
     * and null text throws NullPointerException.
     */
    public void setAsText(String text) throws IllegalArgumentException {
        for (int i=0; i<browserJavaScriptEnabledTags.length; i++) {
            if (text.equals(browserJavaScriptEnabledTags[i])) {
                setValue(new Integer(browserJavaScriptEnabledValues[i]));
                return;
            }
        }
        throw new IllegalArgumentException("bad property value");
    }
}
