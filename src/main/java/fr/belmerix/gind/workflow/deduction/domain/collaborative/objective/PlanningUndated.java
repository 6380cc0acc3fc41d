/*
 * Builds a planning of undated objectives grouped by priority. Three constructors parse the JSON
 * in the node's "ordered undated objectives" property into a map of objectives sorted by priority,
 * looked up through the use-case manager; the fourth takes a ready map. Items without a priority
 * each get their own new priority after the highest one seen.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.objective;

import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPrioritizedItemListType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPrioritizedItemType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPrioritizedListsTO;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Priority;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Planning of undated objectives categorized by priorities
 *
 */
public class PlanningUndated extends Planning {

	private static final long serialVersionUID = 1L;

	/**
	 * The constructors overwrite this default, and it becomes null when the property is blank.
	 */
	private Map<Priority, List<Objective>> undatedObjectives = new HashMap<>();

	public PlanningUndated(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
		this.undatedObjectives = findUndatedObjectivesPriorityMap();
	}

	public PlanningUndated(String name, GJaxbStatusType status, UsecaseModelManager ucm, GJaxbProperty... properties)
			throws Exception {
		super(name, status, ucm, properties);
		this.undatedObjectives = findUndatedObjectivesPriorityMap();
	}

	public PlanningUndated(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
		super(name, status, ucm);
		this.undatedObjectives = findUndatedObjectivesPriorityMap();
	}

	public PlanningUndated(String name, GJaxbStatusType status, UsecaseModelManager ucm,
			Map<Priority, List<Objective>> undatedObjectives) throws Exception {
		super(name, status, ucm);
		this.undatedObjectives = undatedObjectives;
	}

	public Map<Priority, List<Objective>> getUndatedObjectives() {
		return undatedObjectives;
	}

	private Map<Priority, List<Objective>> findUndatedObjectivesPriorityMap() throws Exception {
		Map<Priority, List<Objective>> undatedObjectives = null;
		// A blank property makes this method return null rather than an empty map.
		String orderedUndatedObjectives = GenericModelHelper
				.findProperty("ordered undated objectives", this.model.getProperty(), true).getValue();
		if (!orderedUndatedObjectives.isBlank()) {
			// The TreeMap orders entries by Priority's natural ordering, so iteration follows
			// priority order.
			undatedObjectives = new TreeMap<>();
			// The stored JSON is wrapped under a prioritizedListsTO key before unmarshalling.
			GJaxbPrioritizedListsTO prioritizedLists = (GJaxbPrioritizedListsTO) JSONJAXBContext.getInstance()
					.unmarshall("{ \"prioritizedListsTO\" : " + orderedUndatedObjectives + "}",
							GJaxbPrioritizedListsTO.class);

			int priorityMaxIndex = 0; // The highest priority
			int currentPriorityIndex = 0;
			Priority currentPriority = null;

			for (GJaxbPrioritizedItemListType list : prioritizedLists.getPrioritizedItemList()) {
				// A priority with an empty list is not added to the map, but it still raises the
				// maximum used for unprioritized items.
				currentPriorityIndex = list.getPriority();
				currentPriority = new Priority(currentPriorityIndex);
				if (currentPriorityIndex > priorityMaxIndex) {
					priorityMaxIndex = currentPriorityIndex;
				}
				if (!list.getList().isEmpty()) {
					// A new Priority object is built for each list, so map lookups depend on the
					// TreeMap's comparison rather than identity.
					if (undatedObjectives.get(currentPriority) == null) {
						undatedObjectives.put(currentPriority, new ArrayList<>());
					}
					for (GJaxbPrioritizedItemType item : list.getList()) {
						// Only existing instances are looked up; unlike the other finders here, no
						// Objective is created from the node.
						Objective objective = this.getUcManager().findInstance(item.getNode().getId());
						undatedObjectives.get(currentPriority).add(objective);
					}
				}
			}
			if (!prioritizedLists.getNotPrioritizedItemList().getList().isEmpty()) {
				// The postfix increment leaves the current index at the old maximum, and the loop
				// adds one before each use. For example, with a highest priority of 3, two
				// unprioritized items get priorities 4 and 5, and with no prioritized lists they
				// get 1 and 2.
				currentPriorityIndex = priorityMaxIndex++; // If elements don't have a priority we set the
															// lowest
				for (GJaxbPrioritizedItemType item : prioritizedLists.getNotPrioritizedItemList().getList()) {
					currentPriorityIndex++;
					currentPriority = new Priority(currentPriorityIndex);
					if (undatedObjectives.get(currentPriority) == null) {
						undatedObjectives.put(currentPriority, new ArrayList<>());
					}
					Objective objective = this.getUcManager().findInstance(item.getNode().getId());
					undatedObjectives.get(currentPriority).add(objective);
				}
			}
		}
		return undatedObjectives;
	}

}
