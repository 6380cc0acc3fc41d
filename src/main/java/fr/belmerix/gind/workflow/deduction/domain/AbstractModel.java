/*
 * Base of the domain wrappers. It holds the shared UsecaseModelManager and declares the id, name,
 * type, user-data and generic-model accessors. It also offers static id-based deduplication of
 * model lists.
 */
package fr.belmerix.gind.workflow.deduction.domain;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public abstract class AbstractModel implements Serializable {

	private static final long serialVersionUID = 1L;

	protected UsecaseModelManager ucManager = null;

	public AbstractModel(UsecaseModelManager ucmm) throws Exception {
		ucManager = ucmm;
	}

	public UsecaseModelManager getUcManager() {
		return ucManager;
	}

	public abstract String getId();

	public abstract String getName();

	public abstract void setName(String name);

	public abstract QName getType();

	public abstract void setUserData(String key, Object value);

	public abstract GJaxbGenericModel getGenericModel() throws Exception;

	/**
	 * Keeps the first element for each id in its original order and rewrites the list in place.
	 * Elements with a null id are never treated as duplicates.
	 */
	public static void deleteDuplicateModel(List<AbstractModel> list) {
		List<AbstractModel> newNodes = new ArrayList<AbstractModel>();
		for (AbstractModel node : list) {
			if (!contains(node, newNodes)) {
				newNodes.add(node);
			}
		}
		list.clear();
		list.addAll(newNodes);
	}

	/**
	 * Matches by id equality, not identity, and skips list entries whose id is null.
	 */
	public static boolean contains(AbstractModel node, List<AbstractModel> newNodes) {
		for (AbstractModel n : newNodes) {
			if (n != null && n.getId() != null && n.getId().equals(node.getId())) {
				return true;
			}
		}
		return false;
	}

}
