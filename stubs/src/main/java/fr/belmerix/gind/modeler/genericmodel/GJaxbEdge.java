// Stand-in for the platform's GJaxbEdge (generic-model data class): only the members this library calls.
// Source and target are whole node objects.
package fr.belmerix.gind.modeler.genericmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class GJaxbEdge {

	private String id;
	private QName type;
	private GJaxbRelationModeType mode;
	private GJaxbNode source;
	private GJaxbNode target;
	private List<GJaxbProperty> property;
	/** Runtime attachments (not serialised). */
	private transient Map<String, Object> userData;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public QName getType() {
		return type;
	}

	public void setType(QName type) {
		this.type = type;
	}

	public GJaxbRelationModeType getMode() {
		return mode;
	}

	public void setMode(GJaxbRelationModeType mode) {
		this.mode = mode;
	}

	public GJaxbNode getSource() {
		return source;
	}

	public void setSource(GJaxbNode source) {
		this.source = source;
	}

	public GJaxbNode getTarget() {
		return target;
	}

	public void setTarget(GJaxbNode target) {
		this.target = target;
	}

	public List<GJaxbProperty> getProperty() {
		if (property == null) {
			property = new ArrayList<>();
		}
		return property;
	}

	public void setUserData(String key, Object data) {
		if (userData == null) {
			userData = new HashMap<>();
		}
		userData.put(key, data);
	}
}
