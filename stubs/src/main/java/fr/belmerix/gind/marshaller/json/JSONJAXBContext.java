// Stand-in for the platform's JSON marshaller (marshaller.json.JSONJAXBContext): only the members this library calls.
// The work is done by Jackson, bound on fields; documents carry one root key named after the class.
package fr.belmerix.gind.marshaller.json;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.ObjectIdGenerator;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.fasterxml.jackson.annotation.ObjectIdResolver;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.annotation.SimpleObjectIdResolver;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.deser.std.DelegatingDeserializer;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.FromStringDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

public class JSONJAXBContext {

	private static final JSONJAXBContext INSTANCE = new JSONJAXBContext();

	private final ObjectMapper mapper = configure(new ObjectMapper());

	public static JSONJAXBContext getInstance() {
		return INSTANCE;
	}

	/**
	 * The object as JSON under one root key, the class name without "GJaxb" in lower camel case:
	 * a GJaxbSimulationResults gives {"simulationResults": {...}}.
	 */
	public String marshallAnyElement(Object element) {
		if (element == null) {
			return "null";
		}
		ObjectNode root = mapper.createObjectNode();
		root.set(rootName(element), mapper.valueToTree(element));
		try {
			return mapper.writeValueAsString(root);
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot marshall " + element.getClass().getName() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Reads an object of class c. The root key is optional: while the document is an object with a
	 * single key that is not a property of c, holding an object, that key is unwrapped ({"node": {...}},
	 * {"model": {...}}, or a doubly wrapped {"impact": {"impact": {...}}}).
	 */
	public <T> T unmarshall(String json, Class<T> c) {
		try {
			JsonNode tree = mapper.readTree(json);
			Set<String> properties = propertyNames(c);
			while (tree != null && tree.isObject() && tree.size() == 1) {
				String key = tree.fieldNames().next();
				JsonNode inner = tree.get(key);
				if (properties.contains(key) || !inner.isObject()) {
					break;
				}
				tree = inner;
			}
			return mapper.treeToValue(tree, c);
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot unmarshall a " + c.getName() + ": " + e.getMessage(), e);
		}
	}

	/** Lower camel simple name without the "GJaxb" prefix; "entry" for a map entry. */
	public static String rootName(Object element) {
		if (element instanceof Map.Entry) {
			return "entry";
		}
		String name = element.getClass().getSimpleName();
		if (name.isEmpty()) {
			name = element.getClass().getName().replaceAll(".*[.$]", "");
		}
		if (name.startsWith("GJaxb") && name.length() > 5) {
			name = name.substring(5);
		}
		return Character.toLowerCase(name.charAt(0)) + name.substring(1);
	}

	/** JSON names of the serialised fields of c and its superclasses. */
	private static Set<String> propertyNames(Class<?> c) {
		Set<String> names = new HashSet<>();
		for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
			for (Field f : k.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
					names.add(f.getName().startsWith("_") ? f.getName().substring(1) : f.getName());
				}
			}
		}
		return names;
	}

	/**
	 * Field binding (no getters/setters), unknown properties ignored, nulls and empty lists
	 * omitted, a leading '_' dropped from field names (_extends -> extends), QName as "{ns}local",
	 * XML dates as lexical text, and nodes written once per document: a node met again (an edge
	 * end, or the node a broken edge comes back to) is written as its id, which keeps cyclic
	 * graphs finite and restores the same node object on reading.
	 */
	public static <M extends ObjectMapper> M configure(M m) {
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
		m.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		m.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
		m.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);
		m.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

		SimpleModule module = new SimpleModule("generic-model");
		module.addSerializer(QName.class, ToStringSerializer.instance);
		module.addDeserializer(QName.class, new FromStringDeserializer<QName>(QName.class) {
			private static final long serialVersionUID = 1L;

			@Override
			protected QName _deserialize(String value, DeserializationContext ctxt) {
				return QName.valueOf(value);
			}
		});
		module.addSerializer(XMLGregorianCalendar.class, new StdSerializer<XMLGregorianCalendar>(XMLGregorianCalendar.class) {
			private static final long serialVersionUID = 1L;

			@Override
			public void serialize(XMLGregorianCalendar value, JsonGenerator gen, SerializerProvider provider) throws IOException {
				gen.writeString(value.toXMLFormat());
			}
		});
		module.addDeserializer(XMLGregorianCalendar.class, new FromStringDeserializer<XMLGregorianCalendar>(XMLGregorianCalendar.class) {
			private static final long serialVersionUID = 1L;

			@Override
			protected XMLGregorianCalendar _deserialize(String value, DeserializationContext ctxt) throws IOException {
				try {
					return DatatypeFactory.newInstance().newXMLGregorianCalendar(value.trim());
				} catch (DatatypeConfigurationException e) {
					throw new IOException(e);
				}
			}
		});
		module.setDeserializerModifier(new BeanDeserializerModifier() {
			private static final long serialVersionUID = 1L;

			@Override
			public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config, BeanDescription beanDesc,
					JsonDeserializer<?> deserializer) {
				return beanDesc.getBeanClass() == GJaxbNode.class ? new EmptyNodeTolerant(deserializer) : deserializer;
			}
		});
		m.registerModule(module);
		m.addMixIn(GJaxbNode.class, NodeIdentity.class);
		return m;
	}

	/** Reads an empty object {} as a new node (the identity handling would otherwise ask for its id). */
	private static class EmptyNodeTolerant extends DelegatingDeserializer {
		private static final long serialVersionUID = 1L;

		EmptyNodeTolerant(JsonDeserializer<?> delegate) {
			super(delegate);
		}

		@Override
		protected JsonDeserializer<?> newDelegatingInstance(JsonDeserializer<?> newDelegatee) {
			return new EmptyNodeTolerant(newDelegatee);
		}

		@Override
		public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
			if (p.hasToken(JsonToken.START_OBJECT) && p.nextToken() == JsonToken.END_OBJECT) {
				return new GJaxbNode();
			}
			return _delegatee.deserialize(p, ctxt);
		}
	}

	/** Identity of nodes by their id within one document. */
	@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id", scope = GJaxbNode.class, resolver = FirstNodeWins.class)
	private abstract static class NodeIdentity {
	}

	/**
	 * Two distinct node objects may share an id in one document (both written in full): the first
	 * one read is the one that id references resolve to, the other is kept as read.
	 */
	private static class FirstNodeWins extends SimpleObjectIdResolver {

		@Override
		public void bindItem(ObjectIdGenerator.IdKey id, Object pojo) {
			if (resolveId(id) == null) {
				super.bindItem(id, pojo);
			}
		}

		@Override
		public ObjectIdResolver newForDeserialization(Object context) {
			return new FirstNodeWins();
		}
	}
}
