// Stand-in for the platform's XML marshaller (marshaller.xml.XMLJAXBContext): only the members this library calls.
// The work is done by Jackson's XmlMapper, bound on fields, with the same conventions as the JSON marshaller.
package fr.belmerix.gind.marshaller.xml;

import java.io.IOException;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

public class XMLJAXBContext {

	private static final XMLJAXBContext INSTANCE = new XMLJAXBContext();

	private final XmlMapper mapper = configure(new XmlMapper());

	public static XMLJAXBContext getInstance() {
		return INSTANCE;
	}

	/** The object as an XML document whose root element is the class name without "GJaxb" in lower camel case. */
	public String marshallAnyElement(Object element) {
		if (element == null) {
			return "";
		}
		String name = element.getClass().getSimpleName();
		if (name.isEmpty()) {
			name = element.getClass().getName().replaceAll(".*[.$]", "");
		}
		if (name.startsWith("GJaxb") && name.length() > 5) {
			name = name.substring(5);
		}
		name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
		try {
			return mapper.writer().withRootName(name).writeValueAsString(element);
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot marshall " + element.getClass().getName() + ": " + e.getMessage(), e);
		}
	}

	/** Fields only, nulls and empty lists left out, '_' prefix dropped, QName as "{ns}local", nodes written once per document. */
	private static XmlMapper configure(XmlMapper m) {
		m.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
		m.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
		m.setPropertyNamingStrategy(new PropertyNamingStrategies.NamingBase() {
			private static final long serialVersionUID = 1L;

			@Override
			public String translate(String name) {
				return name != null && name.startsWith("_") && name.length() > 1 ? name.substring(1) : name;
			}
		});
		m.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		m.configOverride(java.util.List.class).setInclude(JsonInclude.Value.construct(JsonInclude.Include.NON_EMPTY, null));
		m.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		SimpleModule module = new SimpleModule("generic-model-xml");
		module.addSerializer(QName.class, ToStringSerializer.instance);
		module.addSerializer(XMLGregorianCalendar.class, new StdSerializer<XMLGregorianCalendar>(XMLGregorianCalendar.class) {
			private static final long serialVersionUID = 1L;

			@Override
			public void serialize(XMLGregorianCalendar value, JsonGenerator gen, SerializerProvider provider) throws IOException {
				gen.writeString(value.toXMLFormat());
			}
		});
		m.registerModule(module);
		m.addMixIn(GJaxbNode.class, NodeIdentity.class);
		return m;
	}

	@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id", scope = GJaxbNode.class)
	private abstract static class NodeIdentity {
	}
}
