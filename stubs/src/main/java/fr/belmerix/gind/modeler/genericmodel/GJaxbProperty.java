// Stand-in for the platform's GJaxbProperty (generic-model data class): only the members this library calls.
package fr.belmerix.gind.modeler.genericmodel;

import java.util.HashMap;
import java.util.Map;

public class GJaxbProperty {

	private String name;
	private String value;
	/** Runtime attachments (not serialised). */
	private transient Map<String, Object> userData;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isSetValue() {
		return value != null;
	}

	public Object getUserData(String key) {
		return userData == null ? null : userData.get(key);
	}

	public void setUserData(String key, Object data) {
		if (userData == null) {
			userData = new HashMap<>();
		}
		userData.put(key, data);
	}
}
