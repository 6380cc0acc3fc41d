// Stand-in for the platform's GJaxbMetaProperty (meta-model data class): only the members this library calls.
package fr.belmerix.gind.modeler.metamodel;

import javax.xml.namespace.QName;

public class GJaxbMetaProperty {

	private String name;
	private GJaxbFormtypeType type;
	private String defaultValue;
	private boolean required;
	private boolean readonly;
	private GJaxbValues values;
	private String category;
	private GJaxbMetaProperty.ObjectModel objectModel;
	private GJaxbMetaProperty.ResourceManagementArrayConfig resourceManagementArrayConfig;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public GJaxbFormtypeType getType() {
		return type;
	}

	public void setType(GJaxbFormtypeType type) {
		this.type = type;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	public void setValues(GJaxbValues values) {
		this.values = values;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setObjectModel(GJaxbMetaProperty.ObjectModel objectModel) {
		this.objectModel = objectModel;
	}

	public GJaxbMetaProperty.ResourceManagementArrayConfig getResourceManagementArrayConfig() {
		return resourceManagementArrayConfig;
	}

	/** Free-form object description; this library only unmarshals and stores it. */
	public static class ObjectModel {
	}

	public static class ResourceManagementArrayConfig {

		private QName edgeType;

		public QName getEdgeType() {
			return edgeType;
		}

		public void setEdgeType(QName edgeType) {
			this.edgeType = edgeType;
		}
	}
}
