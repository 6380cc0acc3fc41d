// Stand-in for the platform's XML marshaller (marshaller.xml.XMLJAXBContext): only the members this library calls.
// The work is done by Jackson's XmlMapper, bound on fields, with the same conventions as the JSON marshaller.
package fr.belmerix.gind.marshaller.xml;

import java.io.IOException;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import fr.belmerix.gind.marshaller.json.JSONJAXBContext;

public class XMLJAXBContext {

	private static final XMLJAXBContext INSTANCE = new XMLJAXBContext();

	private final XmlMapper mapper = JSONJAXBContext.configure(new XmlMapper());

	public static XMLJAXBContext getInstance() {
		return INSTANCE;
	}

	/** The object as an XML document whose root element is the class name without "GJaxb" in lower camel case. */
	public String marshallAnyElement(Object element) {
		if (element == null) {
			return "";
		}
		try {
			return mapper.writer().withRootName(JSONJAXBContext.rootName(element)).writeValueAsString(element);
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot marshall " + element.getClass().getName() + ": " + e.getMessage(), e);
		}
	}
}
