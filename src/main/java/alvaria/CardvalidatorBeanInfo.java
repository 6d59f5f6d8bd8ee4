package alvaria;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * BeanInfo for Cardvalidator. It supplies the icons and the property list that builder tools would
 * otherwise work out by reflection.
 */
public class CardvalidatorBeanInfo extends SimpleBeanInfo  {

	/**
	 * Every descriptor below is resolved against this class. Each getter and setter named must
	 * exist on it, or the PropertyDescriptor constructor throws IntrospectionException.
	 */
	Class beanClass = Cardvalidator.class;

  public CardvalidatorBeanInfo() { }

	@Override
	public Image getIcon(int iconType) {
		if (iconType == BeanInfo.ICON_COLOR_16x16 || iconType == BeanInfo.ICON_MONO_16x16) {
			// loadImage looks the path up as a resource relative to this class and returns null
			// when it is not found.
			return loadImage("img/gif16c/cardvalidator.gif");
		}
		if (iconType == BeanInfo.ICON_COLOR_32x32 || iconType == BeanInfo.ICON_MONO_32x32) {
			return loadImage("img/gif32c/cardvalidator.gif");
		}
    return null;
	}

  @Override
  public PropertyDescriptor[] getPropertyDescriptors() {
    try {
      // About gets a custom property editor instead of a description. There is no runtime license
      // editor for Cardvalidator, so RuntimeLicense has none. Both are placed last in the array.
      PropertyDescriptor _About = new PropertyDescriptor("About", beanClass, "getAbout", "setAbout");
      _About.setPropertyEditorClass(CardvalidatorAboutPropertyEditor.class);

      PropertyDescriptor _RuntimeLicense = new PropertyDescriptor("RuntimeLicense", beanClass, "getRuntimeLicense", "setRuntimeLicense");

      PropertyDescriptor _cardExpMonth = new PropertyDescriptor("cardExpMonth", beanClass, "getCardExpMonth", "setCardExpMonth");
      _cardExpMonth.setShortDescription("Card expiration month, 1 to 12.");

      PropertyDescriptor _cardExpYear = new PropertyDescriptor("cardExpYear", beanClass, "getCardExpYear", "setCardExpYear");
      _cardExpYear.setShortDescription("Card expiration year, two or four digits.");

      PropertyDescriptor _cardNumber = new PropertyDescriptor("cardNumber", beanClass, "getCardNumber", "setCardNumber");
      _cardNumber.setShortDescription("Card number to be validated; spaces and dashes are ignored.");

      // A null write-method name makes the property read-only. The results of validateCard are
      // also hidden from the designer list.
      PropertyDescriptor _cardType = new PropertyDescriptor("cardType", beanClass, "getCardType", null);
      _cardType.setShortDescription("Card type found from the card number's prefix.");
      _cardType.setHidden(true);

      PropertyDescriptor _cardTypeDescription = new PropertyDescriptor("cardTypeDescription", beanClass, "getCardTypeDescription", null);
      _cardTypeDescription.setShortDescription("Name of the card type found from the card number.");
      _cardTypeDescription.setHidden(true);

      PropertyDescriptor _dateCheckPassed = new PropertyDescriptor("dateCheckPassed", beanClass, "isDateCheckPassed", null);
      _dateCheckPassed.setShortDescription("Status of the date validation: whether the card has not expired.");
      _dateCheckPassed.setHidden(true);

      PropertyDescriptor _digitCheckPassed = new PropertyDescriptor("digitCheckPassed", beanClass, "isDigitCheckPassed", null);
      _digitCheckPassed.setShortDescription("Status of the digit check: whether the card number has 12 to 19 digits and passes the mod-10 (Luhn) check.");
      _digitCheckPassed.setHidden(true);

      PropertyDescriptor _trackData = new PropertyDescriptor("trackData", beanClass, "getTrackData", "setTrackData");
      _trackData.setShortDescription("Track 1 or track 2 data of the card, read for the card number and expiration date.");

      PropertyDescriptor _trackType = new PropertyDescriptor("trackType", beanClass, "getTrackType", null);
      _trackType.setShortDescription("Type of the track data read: track 1, track 2 or unknown.");
      _trackType.setHidden(true);

      // This array sets the order in which tools list the properties. A new descriptor must also
      // be added here, or it is built and then dropped.
      return new PropertyDescriptor[] { _cardExpMonth,_cardExpYear,_cardNumber,_cardType,_cardTypeDescription,_dateCheckPassed,_digitCheckPassed,_trackData,_trackType,_About,_RuntimeLicense};

    }
    catch (IntrospectionException e) {
      // The trace is printed and null is returned, so tools fall back to reflection instead of
      // seeing an exception.
      e.printStackTrace();
      return null;
    }
  }



}
