/*
 * Checks through java.beans.Introspector that each of four beans has a BeanInfo with a 32x32
 * colour icon, an About property whose editor class is named after the bean, and, for all but
 * Cardvalidator, a RuntimeLicense property with a matching editor.
 */
package alvaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class BeanInfoTest {

  /** An IDE's Introspector gets each bean's icon, properties and editors from its BeanInfo. */
  @Test
  void introspectorReadsTheBeanInfos() throws Exception {
    for (Class<?> bean : new Class<?>[] {Client.class, Server.class, Mpi.class, Cardvalidator.class}) {
      BeanInfo info = Introspector.getBeanInfo(bean);
      assertNotNull(info.getIcon(BeanInfo.ICON_COLOR_32x32), bean.getName());
      Map<String, PropertyDescriptor> properties = new HashMap<>();
      for (PropertyDescriptor p : info.getPropertyDescriptors()) {
        properties.put(p.getName(), p);
      }
      // A bean with no About property fails here with a NullPointerException rather than an
      // assertion message.
      assertEquals(bean.getName() + "AboutPropertyEditor", properties.get("About").getPropertyEditorClass().getName());
      if (bean != Cardvalidator.class) {
        assertEquals(bean.getName() + "RuntimeLicensePropertyEditor",
            properties.get("RuntimeLicense").getPropertyEditorClass().getName());
      }
    }
  }
}
