/*
 * Registers the library licence and sets up the shared default serialization context (XSD schema
 * mode and three namespace prefixes) once, when this class is first initialized.
 */
package MiveTro.EnvioBOLETA_v11Lib;

import com.daltenex.ltxmllib12.SchemaType;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;

public class Registration
{
  private static int registerLicense() 
  { 
    XmlObjectBase.register("Empresa Ejemplo Ltda. (1 * Developer Bundle)","EnvioBOLETA_v11.xsd","LICENSE_KEY_PLACEHOLDER");
    XmlSerializationContext.Default.setSchemaType(SchemaType.XSD);
    XmlSerializationContext.Default.getNamespaceAliases().add("xs","http://www.w3.org/2001/XMLSchema-instance");
    XmlSerializationContext.Default.getNamespaceAliases().add("ds","http://www.w3.org/2000/09/xmldsig#");
    XmlSerializationContext.Default.getNamespaceAliases().add("SiiDte","http://www.sii.cl/SiiDte");
    return 1; 
  }

	/**
	 * Initializing this static field runs registerLicense once per class load; the value it holds
	 * is always 1.
	 */
	public static int iRegistrationIndicator = registerLicense(); 
}
