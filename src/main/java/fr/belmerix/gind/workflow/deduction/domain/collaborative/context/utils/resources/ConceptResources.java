package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources;

import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbImpactedInstance;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbResourceOriginType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbResourcesManagementArrayTO;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource management at the level of CONCEPTS (the "donor" matching).
 *
 * Resources are declared on a node in its 'consumes' field (a resources
 * management table) :
 *   - FROM_INSTANCE : a proper row, acted on as such;
 *   - FROM_CONCEPT  : "an instance of this concept is needed" — it is resolved
 *     at deduction time with the concrete impacted instances (the workflow
 *     context), or warned unresolved.
 *
 * Concepts are QNames (namespace + local name). The matching "instance type
 * IS A needed concept" is done on the ancestors (extends) of the instance type.
 */
public final class ConceptResources {

	private static final Logger LOG = LoggerFactory.getLogger(ConceptResources.class);

	/** Property holding the consumed resources. */
	private static final String CONSUMES = "consumes";

	private ConceptResources() {
	}

	/** A resource need seen at the level of a concept. */
	public record ConceptNeed(QName concept, int quantity, String expectedState) {
	}

	/** All concept-level needs declared on a node. */
	public static List<ConceptNeed> needs(GJaxbNode node) {
		List<ConceptNeed> needs = new ArrayList<>();
		GJaxbResourcesManagementArrayTO table = read(node);
		if (table == null) {
			return needs;
		}
		for (GJaxbResourcesManagementArrayTO.Resource rsc : table.getResource()) {
			// FROM_CONCEPT rows lacking fromConcept data or a concept type are ignored.
			if (rsc.getType() == GJaxbResourceOriginType.FROM_CONCEPT && rsc.isSetFromConcept() && rsc.getFromConcept().getConceptType() != null) {
				needs.add(new ConceptNeed(rsc.getFromConcept().getConceptType(), quantity(rsc), rsc.getExpectedState()));
			}
		}
		return needs;
	}

	/** The impacted instances bringing a given concept (or a descendant of it), at most the needed quantity. */
	public static List<GJaxbImpactedInstance> instancesOf(ConceptNeed need, List<GJaxbImpactedInstance> impacted, UsecaseModelManager usecase) throws Exception {
		List<GJaxbImpactedInstance> found = new ArrayList<>();
		for (GJaxbImpactedInstance instance : impacted) {
			// The cap is tested before each candidate, so at most quantity() instances are
			// returned.
			if (found.size() >= need.quantity()) {
				break;
			}
			// Null entries are skipped, and an instance whose id is already in the result is not
			// counted twice toward the quantity.
			if (instance != null && instance.getInstance() != null && isA(instance.getInstance(), need.concept(), usecase) && found.stream().noneMatch(f -> f.getInstance().getId().equals(instance.getInstance().getId()))) {
				found.add(instance);
			}
		}
		return found;
	}

	/** True when type == concept or when concept is an ancestor of type. */
	public static boolean isA(QName type, QName concept) {
		if (type == null || concept == null) {
			return false;
		}
		if (type.equals(concept)) {
			return true;
		}
		try {
			GJaxbEffectiveConceptType effective = EffectiveMetaModelPluginManager.getInstance().getConceptByType(type);
			// An unknown type, or any lookup failure, is read as "not a".
			return effective != null && effective.getExtends().contains(concept);
		} catch (Exception e) {
			return false;
		}
	}

	/** Same test for an impacted instance : when its declared type does not
	 * match, the node is found by id in the usecase model and asked for its
	 * real type. */
	private static boolean isA(GJaxbImpactedInstance.Instance instance, QName concept, UsecaseModelManager usecase) throws Exception {
		if (isA(instance.getType(), concept)) {
			return true;
		}
		// With no usecase, only the declared type is tested. The fallback checks only the
		// ancestors of the node model.
		AbstractNodeModel<?> node = usecase == null ? null : usecase.findNodeInstanceById(instance.getId());
		return node != null && node.getModel() != null && node.getModel().getExtends().contains(concept);
	}

	/** Concepts needed by a function but with no donor among the given impacted instances. */
	public static List<QName> unmetConcepts(GJaxbNode function, List<GJaxbImpactedInstance> impacted, UsecaseModelManager usecase) throws Exception {
		List<QName> unmet = new ArrayList<>();
		for (ConceptNeed need : needs(function)) {
			// A need counts as unmet only when no instance matches at all. Finding fewer than the
			// quantity still counts as met.
			if (instancesOf(need, impacted, usecase).isEmpty()) {
				unmet.add(need.concept());
			}
		}
		return unmet;
	}

	/**
	 * Resolves the concept needs of a task on its 'consumes' field :
	 *   - each FROM_CONCEPT row is replaced by FROM_INSTANCE rows on the matching
	 *     impacted instances, with the rule's expected state at the end of the task;
	 *   - symbolic positions (from_concept) are resolved on the impacted zone instances.
	 * Nothing is done when the table has no FROM_CONCEPT row and no expected position.
	 */
	public static void resolveOnTask(GJaxbNode task, List<GJaxbImpactedInstance> impacted, UsecaseModelManager usecase) throws Exception {
		GJaxbResourcesManagementArrayTO table = read(task);
		// When this returns early, the property is left untouched. A table with only positioned
		// rows still goes through the rewrite.
		if (table == null || table.getResource().stream().noneMatch(r -> r.getType() == GJaxbResourceOriginType.FROM_CONCEPT || r.getExpectedPosition() != null)) {
			return;
		}
		GJaxbResourcesManagementArrayTO resolved = new GJaxbResourcesManagementArrayTO();
		for (GJaxbResourcesManagementArrayTO.Resource rsc : table.getResource()) {
			// A FROM_CONCEPT row without fromConcept data or a concept type is kept as-is, like a
			// proper row.
			if (rsc.getType() != GJaxbResourceOriginType.FROM_CONCEPT || !rsc.isSetFromConcept() || rsc.getFromConcept().getConceptType() == null) {
				//A proper row : keep it, but resolve its position's symbolic zone first.
				rsc.setExpectedPosition(resolvePosition(rsc.getExpectedPosition(), impacted, usecase));
				resolved.getResource().add(rsc);
				continue;
			}
			ConceptNeed need = new ConceptNeed(rsc.getFromConcept().getConceptType(), quantity(rsc), rsc.getExpectedState());
			List<GJaxbImpactedInstance> instances = instancesOf(need, impacted, usecase);
			// The concept row is dropped with only a warning, so the rewritten table loses that
			// need.
			if (instances.isEmpty()) {
				LOG.warn("Task '{}': no impacted instance of {}, its row is dropped", GenericModelHelper.getName(task), need.concept().getLocalPart());
			}
			for (GJaxbImpactedInstance instance : instances) {
				GJaxbResourcesManagementArrayTO.Resource row = new GJaxbResourcesManagementArrayTO.Resource();
				row.setType(GJaxbResourceOriginType.FROM_INSTANCE);
				row.setFromInstance(new GJaxbImpactedInstance());
				row.getFromInstance().setInstance(new GJaxbImpactedInstance.Instance());
				row.getFromInstance().getInstance().setId(instance.getInstance().getId());
				row.getFromInstance().getInstance().setType(instance.getInstance().getType());
				row.getFromInstance().getInstance().setName(instance.getInstance().getName());
				//the rule's expected output state, becoming true at the end of the task.
				row.setExpectedState(need.expectedState());
				//where the resource goes : the resolved zone.
				row.setExpectedPosition(resolvePosition(rsc.getExpectedPosition(), impacted, usecase));
				row.setExpectedValue(rsc.getExpectedValue());
				resolved.getResource().add(row);
				LOG.info("Task '{}' acts on '{}' ({}), expected state at its end: {}", GenericModelHelper.getName(task), instance.getInstance().getName(), need.concept().getLocalPart(), need.expectedState());
			}
		}
		// Only the inner object is written back, without the root key, so that read() can wrap it
		// again on the next pass.
		String json = new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(resolved)).get("resourcesManagementArrayTO").toString();
		GenericModelHelper.findProperty(CONSUMES, task.getProperty(), true).setValue(json);
	}

	/** Resolves the symbolic part of an expected position : from_concept (a zone
	 * TYPE) is replaced by the concrete instance found in the workflow context.
	 * Resolves INTO the same bean. */
	private static GJaxbResourcesManagementArrayTO.Resource.ExpectedPosition resolvePosition(GJaxbResourcesManagementArrayTO.Resource.ExpectedPosition position, List<GJaxbImpactedInstance> impacted, UsecaseModelManager usecase) throws Exception {
		if (position == null || position.getConceptType() == null) {
			return position;
		}
		// A quantity of 1 takes the first matching zone. When none matches, the position keeps
		// only its concept type.
		List<GJaxbImpactedInstance> zones = instancesOf(new ConceptNeed(position.getConceptType(), 1, null), impacted, usecase);
		if (!zones.isEmpty()) {
			position.setInstanceId(zones.get(0).getInstance().getId());
			position.setInstanceName(zones.get(0).getInstance().getName());
		}
		return position;
	}

	private static int quantity(GJaxbResourcesManagementArrayTO.Resource rsc) {
		// A quantity that is missing, unset or below 1 gives the default of 1; otherwise it is
		// rounded. For example, 2.5 gives 3, and 0.6 gives 1 through the default rather than by
		// rounding.
		if (rsc.getFromConcept().getQuantity() != null && rsc.getFromConcept().getQuantity().getTheoricValue() != null && rsc.getFromConcept().getQuantity().getTheoricValue().isSetPrecise() && rsc.getFromConcept().getQuantity().getTheoricValue().getPrecise() >= 1) {
			return Math.round(rsc.getFromConcept().getQuantity().getTheoricValue().getPrecise());
		}
		return 1;
	}

	/** Returns the 'consumes' table of a node, or null. */
	private static GJaxbResourcesManagementArrayTO read(GJaxbNode node) {
		GJaxbProperty table = node == null ? null : GenericModelHelper.findProperty(CONSUMES, node.getProperty());
		// A blank value, or anything not starting with "{", gives null without a parse attempt.
		if (table == null || table.getValue() == null || !table.getValue().trim().startsWith("{")) {
			return null;
		}
		try {
			// The stored value is the bare table object, so it is wrapped under the
			// "resourcesManagementArrayTO" root key before unmarshalling. resolveOnTask strips that
			// same key on write, and the two must stay in step.
			return JSONJAXBContext.getInstance().unmarshall("{ \"resourcesManagementArrayTO\" : " + table.getValue() + " }", GJaxbResourcesManagementArrayTO.class);
		} catch (Exception e) {
			LOG.warn("'consumes' of '{}' not read: {}", GenericModelHelper.getName(node), e.getMessage());
			return null;
		}
	}
}
