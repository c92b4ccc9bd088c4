package BravaRen;

import com.daltenex.ltxmllib12.SchemaType;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;

public class Registration 
{
	/**
	 * Static initialiser: the license is registered and default context set up the first time this
	 * class is loaded.
	 */
	public static int iRegistrationIndicator = registerLicense();

	private static int registerLicense()
	{

		XmlObjectBase.register("Example Company (1 * Developer Bundle)", "EvraTix_v10.xsd", "LICENSE_KEY_PLACEHOLDER");

		//set the default xml serialization context
		//change the properties below to control the Xml
		//write behaviors

		//allow xsd to be the default schema (as opposed to DTD)
		XmlSerializationContext.Default.setSchemaType(SchemaType.XSD);
		
		//ensure that these are added to ALL xml files that this serializer writes out
		XmlSerializationContext.Default.getNamespaceAliases().add("xs", "http://www.w3.org/2001/XMLSchema-instance");
		// These aliases are added to the shared default context, so they affect every serialiser
		// using XmlSerializationContext.Default.
		XmlSerializationContext.Default.getNamespaceAliases().add("ds", "http://www.w3.org/2000/09/xmldsig#");
		XmlSerializationContext.Default.getNamespaceAliases().add("SiiDte", "http://www.sii.cl/SiiDte");

		return 1;
	}
}
