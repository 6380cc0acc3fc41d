// Stand-in for the platform's Neo4JReqConstant (governance client helper): backticked concept names for Cypher texts.
package fr.belmerix.gind.gov.core.client.util;

import javax.xml.namespace.QName;

import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

public class Neo4JReqConstant {

	/** Namespace of the project concepts. */
	public static final String PROJECT_NAMESPACE = "http://fr.belmerix.gind/project-model";

	/** {@code `{collaborative ns}localPart`}: a node label or relationship type of the store. */
	public static String collab(String localPart) {
		return quote(GenericModelHelper.collab(localPart));
	}

	public static String core(String localPart) {
		return quote(GenericModelHelper.core(localPart));
	}

	public static String system(String localPart) {
		return quote(GenericModelHelper.system(localPart));
	}

	public static String project(String localPart) {
		return quote(new QName(PROJECT_NAMESPACE, localPart));
	}

	private static String quote(QName type) {
		return "`" + type.toString().replace("`", "``") + "`";
	}
}
