/*
 * Models an objective node and the problems it addresses. Each constructor uses the use-case
 * manager's core client to look up Treats, Prevents or Enables edges that leave this node. It
 * sorts each edge's target by meta-model type: Actuality targets go into a list, and Potentiality
 * targets go into a map keyed by the edge's change of probability. Functions that satisfy the
 * objective are fetched on the first getSatisfiedFunctions call and then kept. getGenericModel
 * rebuilds Treats and Prevents edges from these collections, and getAssetsOrRolesImpactedByProblem
 * merges what every concerned problem reports.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes;

import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.client.util.Neo4JReqConstant;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbImpact;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbTheoricValue;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.IndicatorValueHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Priority;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Objective extends AbstractCollaborativeNodeModel<Objective> {

	/**
	 * Optional: existing actualities are not necessarily treated by an objective.
	 */
	private List<Actuality> actualitiesTreated = new ArrayList<>();

	/**
	 * Optional. Potentialities prevented by this objective, keyed by the change
	 * of probability applied to them.
	 */
	private Map<GJaxbIndicatorValueType, Potentiality> potentialitiesPrevented = new HashMap<>();

	/**
	 * Loaded on demand
	 */
	private List<Function> satisfiedFunctions = null;

	public Objective(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
		// The lookup runs after the base constructor because it builds this node's graph id from
		// getId() and reads the collaboration and knowledge space from getUcManager(), both set up
		// there.
		findActualitiesOrPotentialities();
	}

	public Objective(String name, GJaxbStatusType status, UsecaseModelManager ucm, GJaxbProperty... properties) throws Exception {
		super(name, status, ucm, properties);
		findActualitiesOrPotentialities();
	}

	public Objective(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
		super(name, status, ucm);
		findActualitiesOrPotentialities();
	}

	private void findActualitiesOrPotentialities() throws Exception {
		// Search in native model to see if treats, prevents or enables edges exist
		String currentCollaborationName = getUcManager().getCollaborationName();
		String currentKnowledgeSpaceName = getUcManager().getKnowledgeSpaceName();
		CoreGov coreClient = getUcManager().getCoreClient();

		// Matches the node whose modelNodeId is this id qualified by collaboration and knowledge
		// space, and returns each matching edge with both ends; the loop below reads only the
		// edges and their targets.
		GJaxbGenericModel assoActualityOrPotentiality = CoreGovClient.singleQuery(coreClient,
				new String("match (o { modelNodeId: '" + Neo4JId.createIdUsingCollaboration(this.getId(), currentCollaborationName, currentKnowledgeSpaceName)
						+ "' })-[e:`{http://fr.belmerix.gind/collaborative-model}Treats`"
						+ "|`{http://fr.belmerix.gind/collaborative-model}Prevents`" + "|`{http://fr.belmerix.gind/collaborative-model}Enables`]->(ap) return o, e, ap"),
				currentCollaborationName, currentKnowledgeSpaceName);

		// A null response or a null edge list leaves both collections as they were, so an
		// objective without such edges concerns no problem.
		if (assoActualityOrPotentiality != null && assoActualityOrPotentiality.getEdge() != null) {
			for (GJaxbEdge edge : assoActualityOrPotentiality.getEdge()) {
				GJaxbNode n = edge.getTarget();
				// Actuality is tested first, so a target inheriting from both types is only
				// recorded as treated; a target of neither type is skipped, whatever edge kind
				// reached it.
				if (EffectiveMetaModelPluginManager.getInstance().inherit(n, GenericModelHelper.collab("Actuality"))) {
					Actuality actuality = getUcManager().findInstanceByIdAndType(n.getId(), Actuality.class);
					// An instance already registered with the manager for this id is reused, so
					// objectives share one Actuality object per node; a new one is built from the
					// returned node only when none is registered.
					if (actuality == null) {
						actuality = getUcManager().newInstance(Actuality.class, n);
					}
					addTreatedActualities(actuality);
				} else if (EffectiveMetaModelPluginManager.getInstance().inherit(n, GenericModelHelper.collab("Potentiality"))) {
					Potentiality potentiality = getUcManager().findInstanceByIdAndType(n.getId(), Potentiality.class);
					if (potentiality == null) {
						// Unlike the actuality branch, a missing potentiality is built through
						// createNode and the result is cast, so that call must yield a
						// Potentiality for this node.
						potentiality = (Potentiality) getUcManager().createNode(n);
					}

					// Default to a zero change of probability when the edge does not define one
					GJaxbIndicatorValueType reduceProba = null;
					// The zero default is also written onto the fetched edge's property list,
					// because the third findProperty argument asks for the property to be created.
					// For example, an edge with no such property ends up with a stored value and
					// is keyed by a precise value of 0.
					if (GenericModelHelper.findProperty("change_potentiality_probability", edge.getProperty()) == null) {
						reduceProba = new GJaxbIndicatorValueType();
						reduceProba.setTheoricValue(new GJaxbTheoricValue());
						reduceProba.getTheoricValue().setPrecise(0F);
						GenericModelHelper.findProperty("change_potentiality_probability", edge.getProperty(), true)
								.setValue(IndicatorValueHelper.toCanonicalMetricJSON(reduceProba));
					} else {
						reduceProba = IndicatorValueHelper
								.parseMetricValue(GenericModelHelper.findProperty("change_potentiality_probability", edge.getProperty()).getValue());
					}
					// Map.entry rejects a null key or value. addPreventedPotentialities stores the
					// entry with put, so a later potentiality whose key equals an earlier one
					// replaces it.
					addPreventedPotentialities(Map.entry(reduceProba, potentiality));
				}
			}
		}
	}

	public List<Function> getSatisfiedFunctions() throws Exception {
		// null marks not-yet-loaded. An empty result is cached like any other, so the store is
		// queried at most once per instance and later changes in the store are not picked up.
		if (this.satisfiedFunctions == null) {
			this.satisfiedFunctions = findSatisfiedFunctions();
		}
		return this.satisfiedFunctions;
	}

	/**
	 * Une fonction qui est couverte par un objectif; parmi les fonction utile
	 * il y a aussi certaine fonction dans l'expected data. c'est à dire décrite
	 * dans actuality
	 */
	private List<Function> findSatisfiedFunctions() throws Exception {
		List<Function> functions = new ArrayList<Function>();

		// Search in native model to see if satisfies edges exist
		String currentCollaborationName = getUcManager().getCollaborationName();
		String currentKnowledgeSpaceName = getUcManager().getKnowledgeSpaceName();
		CoreGov coreClient = getUcManager().getCoreClient();
		// Starts at this node, follows zero or more Near edges to an Objective node, then takes
		// each node with a Satisfies edge into it. The zero lower bound covers this node itself
		// when it carries the Objective label, and distinct keeps a function reached by several
		// paths once.
		GJaxbGenericModel satisfiedFunctions = CoreGovClient.singleQuery(coreClient,
				new String("match (n1 { modelNodeId: '" + Neo4JId.createIdUsingCollaboration(this.getId(), currentCollaborationName, currentKnowledgeSpaceName)
						+ "' })-[:" + Neo4JReqConstant.core("Near") + "*0..]->(:" + Neo4JReqConstant.collab("Objective") + ")"
						+ "<-[:`{http://fr.belmerix.gind/collaborative-model}Satisfies`]-(n2) return distinct n2"),
				currentCollaborationName, currentKnowledgeSpaceName);

		if (satisfiedFunctions != null && satisfiedFunctions.getNode() != null) {
			for (GJaxbNode n : satisfiedFunctions.getNode()) {
				// Any node the manager already holds for this id is reused and cast to Function;
				// newInstance runs only when the manager has none.
				Function function = (Function) getUcManager().findNodeInstanceById(n.getId());
				if (function == null) {
					function = getUcManager().newInstance(Function.class, n);
				}
				functions.add(function);
			}
		}
		return functions;
	}


	/**
	 * Appends without any check, so an actuality passed twice is listed twice and counted twice by
	 * getProblemConcerned.
	 */
	public void addTreatedActualities(Actuality... actualities) {
		for (Actuality actuality: actualities) {
			this.actualitiesTreated.add(actuality);
		}
	}

	/**
	 * A null array is ignored. Entries are stored with put, so an entry whose key equals an
	 * existing key replaces that potentiality.
	 */
	public void addPreventedPotentialities(Map.Entry<GJaxbIndicatorValueType, Potentiality>... potentialities) {
		if (potentialities != null) {
			for (Map.Entry<GJaxbIndicatorValueType, Potentiality> entry: potentialities) {
				potentialitiesPrevented.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Builds a new list on each call: treated actualities in insertion order first, then prevented
	 * potentialities in the HashMap's unspecified order.
	 */
	public List<Problem<?>> getProblemConcerned() {
		List<Problem<?>> res = new ArrayList<>();
		res.addAll(actualitiesTreated);
		res.addAll(potentialitiesPrevented.values());
		return res;
	}

	/**
	 * Returns the live list, so changes a caller makes are seen by getProblemConcerned and
	 * getGenericModel.
	 */
	public List<Actuality> getActualitiesConcerned() {
		return actualitiesTreated;
	}

	/**
	 * Returns the live map, so entries a caller adds or removes change what getGenericModel emits.
	 */
	public Map<GJaxbIndicatorValueType, Potentiality> getPotentialitiesConcerned() {
		return potentialitiesPrevented;
	}

	public Map<AbstractNodeModel<?>, List<GJaxbImpact>> getAssetsOrRolesImpactedByProblem() {
		Map<AbstractNodeModel<?>, List<GJaxbImpact>> res = new HashMap<>();
		//TODO: On doit aussi ajouter les actifs et les rôles impactés par les fonctions satisfaites ???????
		
		for (Problem<?> p: getProblemConcerned()) {
			// When two problems report the same asset or role, their impact lists are joined in a
			// new list, so neither problem's list is changed.
			for (Map.Entry<AbstractNodeModel<?>, List<GJaxbImpact>> impacted : p.getAssetsOrRolesImpactedByProblem().entrySet()) {
				res.computeIfAbsent(impacted.getKey(), k -> new ArrayList<>()).addAll(impacted.getValue());
			}
		}
		return res;
	}


	@Override
	public GJaxbGenericModel getGenericModel() throws Exception {
		// Starts from the base class's model and adds nodes and edges for every collected problem.
		// The two delete calls at the end remove the duplicates this can create when the base
		// model already holds a node or a node is added more than once.
		GJaxbGenericModel gmodel = super.getGenericModel();
		//TODO: On veut ajouter aussi les satisfies edge

		// Add treated actualities...
		for (Actuality actuality: actualitiesTreated) {
			gmodel.getNode().add(actuality.getModel());
			GJaxbEdge treatsEdge = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Treats"));
			// The edge id joins the objective id and the target id with '::', so ids 'o1' and 'a1'
			// give 'o1::a1'. The name follows '<objective name> to <target name>', and Prevents
			// edges below use the same pattern.
			treatsEdge.setId(model.getId() + "::" + actuality.getModel().getId());
			GenericModelHelper.findProperty("name", treatsEdge.getProperty(), true)
					.setValue(GenericModelHelper.getName(model) + " to " +GenericModelHelper.getName(actuality.getModel()));
			treatsEdge.setSource(model);
			treatsEdge.setTarget(actuality.getModel());
			gmodel.getEdge().add(treatsEdge);
		}
		// Add potentialities prevented to get new impact probability...
		if (potentialitiesPrevented != null) {
			for (Map.Entry<GJaxbIndicatorValueType, Potentiality> potentialities: potentialitiesPrevented.entrySet()) {
				GJaxbIndicatorValueType reducedProba = potentialities.getKey();
				Potentiality potentiality = potentialities.getValue();
				// Every map entry becomes a Prevents edge, including entries first loaded from
				// Enables edges. Its key is written back as change_potentiality_probability JSON,
				// so reloading the objective reads the same value.
				gmodel.getNode().add(potentiality.getModel());
				GJaxbEdge preventsEdge = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Prevents"));
				preventsEdge.setId(model.getId() + "::" + potentiality.getModel().getId());
				GenericModelHelper.findProperty("name", preventsEdge.getProperty(), true)
						.setValue(GenericModelHelper.getName(model) + " to " +GenericModelHelper.getName(potentiality.getModel()));
				GenericModelHelper.findProperty("change_potentiality_probability", preventsEdge.getProperty(), true)
						.setValue(IndicatorValueHelper.toCanonicalMetricJSON(reducedProba));
				preventsEdge.setSource(model);
				preventsEdge.setTarget(potentiality.getModel());
				gmodel.getEdge().add(preventsEdge);

			}
		}

		GenericModelHelper.deleteDuplicateNodes(gmodel.getNode());
		GenericModelHelper.deleteDuplicateEdges(gmodel.getEdge());

		return gmodel;
	}

	//TODO: retourner la kaiza réelle de l'objectif... soit nulle, mais il faut la traiter
	public Priority getPriority() {
		return null;
	}

}
