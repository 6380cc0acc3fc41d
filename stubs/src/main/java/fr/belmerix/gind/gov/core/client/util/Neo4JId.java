// Stand-in for the platform's Neo4JId (governance client helper): the collaboration-scoped ids of the graph store.
package fr.belmerix.gind.gov.core.client.util;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;

public class Neo4JId {

	/** Separates a model id from its collaboration / knowledge-space suffix. */
	public static final String COLLABORATION_SUFFIX = "_c__";

	/**
	 * The store key of a model id in a collaboration and knowledge space:
	 * {@code id + "_c__" + friendly(collaboration) + "__" + friendly(knowledge space)}. An already scoped id is
	 * scoped again from its plain part, so the result never depends on it. The suffix holds only label-safe
	 * characters, so the result needs no escaping inside a Cypher string.
	 */
	public static String createIdUsingCollaboration(String id, String collaborationName, String knowledgeSpaceName) {
		if (id == null) {
			return null;
		}
		return cleanId(id) + COLLABORATION_SUFFIX + RegExpHelper.toRegexFriendlyName(collaborationName) + "__"
				+ RegExpHelper.toRegexFriendlyName(knowledgeSpaceName);
	}

	/** The plain model id of a scoped id (cut at the first "_c__"); a plain id is returned as it is. */
	public static String cleanId(String id) {
		if (id == null) {
			return null;
		}
		int suffix = id.indexOf(COLLABORATION_SUFFIX);
		return suffix > 0 ? id.substring(0, suffix) : id;
	}
}
