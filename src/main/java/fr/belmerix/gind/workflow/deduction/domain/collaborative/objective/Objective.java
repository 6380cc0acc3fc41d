/*
 * Represents a goal that treats actualities and prevents potentialities, each reached by an
 * outgoing edge in the graph store. Construction runs one query for this node's Treats or Prevents
 * edges. It sorts the targets into a list of actualities and into a map keyed by the probability
 * change that each Prevents edge carries. Functions linked by Satisfies edges are loaded lazily
 * instead. getProblemConcerned and getAssetsImpactedByProblem merge both kinds of problem, and
 * getGenericModel writes them back as nodes with Treats and Prevents edges.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.objective;

import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbImpact;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValue;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbTheoricValue;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.Asset;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Objective extends AbstractCollaborativeModel<Objective> {

	/**
	 * Filled during construction and by addTreatedActualities; repeated actualities are not
	 * filtered.
	 */
	private List<Actuality> actualitiesTreated = new ArrayList<Actuality>();
	/**
	 * Keyed by the probability-change value object, so a later entry with an equal key replaces
	 * the earlier potentiality.
	 */
	private Map<GJaxbIndicatorValue, Potentiality> potentialitiesPrevented = new HashMap<GJaxbIndicatorValue, Potentiality>();

	/**
	 * Stays null until getSatisfiedFunctions first runs. The finder never returns null, so the
	 * query runs only once per object.
	 */
	private List<Function> satisfiedFunctions = null;

	public Objective(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
		// Associations load eagerly, so building an Objective queries the store at once, and
		// building each new Actuality or Potentiality found may query again.
		this.findActualitiesOrPotentialities();
	}

	public Objective(String name, GJaxbStatusType status, UsecaseModelManager ucm, GJaxbProperty... properties)
			throws Exception {
		super(name, status, ucm, properties);
		this.findActualitiesOrPotentialities();
	}

	public Objective(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
		super(name, status, ucm);
		this.findActualitiesOrPotentialities();
	}

	private void findActualitiesOrPotentialities() throws Exception {
		// Finding associated actualities or potentialities
		String currentCollaborationName = this.getUcManager().getCollaborationName();
		String currentKnowledgeSpaceName = this.getUcManager().getKnowledgeSpaceName();
		CoreGov coreClient = this.getUcManager().getCoreClient();
		// Matches this node by its collaboration-scoped modelNodeId and follows any outgoing
		// Treats or Prevents edge, returning both endpoints and the edge. Only the edges are read
		// below.
		GJaxbGenericModel assoActualityOrPotentiality = CoreGovClient.singleQuery(coreClient,
				new String("match (o {" + " modelNodeId: '"
						+ escapeCypherString(Neo4JId.createIdUsingCollaboration(getId(), currentCollaborationName,
								currentKnowledgeSpaceName))
						+ "' })-" + "[e:`{http://fr.belmerix.gind/collaborative-model}Treats`|"
						+ "`{http://fr.belmerix.gind/collaborative-model}Prevents`]->(ap) return o, e, ap"),
				currentCollaborationName, currentKnowledgeSpaceName);
		if (assoActualityOrPotentiality != null && assoActualityOrPotentiality.getEdge() != null) {
			for (GJaxbEdge edge : assoActualityOrPotentiality.getEdge()) {
				GJaxbNode n = edge.getTarget();
				// The branch is chosen by the target node's type; a target that is neither an
				// Actuality nor a Potentiality is skipped.
				if (n.getType().equals(GenericModelHelper.collab("Actuality"))) {
					// An instance the manager already holds under the node id is reused; otherwise
					// one is built from the returned node.
					Actuality actuality = this.getUcManager().findInstance(n.getId());
					if (actuality == null) {
						actuality = this.getUcManager().newInstance(Actuality.class, n);
					}
					addTreatedActualities(actuality);
				} else if (n.getType().equals(GenericModelHelper.collab("Potentiality"))) {
					Potentiality potentiality = this.getUcManager().findInstance(n.getId());
					if (potentiality == null) {
						potentiality = this.getUcManager().newInstance(Potentiality.class, n);
					}
					GJaxbIndicatorValue reduceProba = null;
					// When the edge has no probability change, a zero-valued one is built and also
					// written onto the query-result edge.
					if (GenericModelHelper.findProperty("change_potentiality_probability",
							edge.getProperty()) == null) {
						reduceProba = new GJaxbIndicatorValue();
						reduceProba.setTheoricValue(new GJaxbTheoricValue());
						reduceProba.getTheoricValue().setPrecise(0.0f);
						// The marshalled JSON wraps the value under an indicatorValue key, and
						// only the inner object is stored, e.g. {"indicatorValue":{...}} is stored
						// as {...}.
						GenericModelHelper
								.findProperty("change_potentiality_probability", edge.getProperty(), true)
								.setValue(new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(reduceProba))
										.get("indicatorValue").toString());
					} else {
						// The stored inner JSON is wrapped under indicatorValue again before
						// unmarshalling, mirroring how it was stripped when written.
						reduceProba = (GJaxbIndicatorValue) JSONJAXBContext.getInstance()
								.unmarshall("{ \"indicatorValue\" : "
										+ GenericModelHelper
												.findProperty("change_potentiality_probability", edge.getProperty())
												.getValue()
										+ " }", GJaxbIndicatorValue.class);
					}
					addPreventedPotentialities(Map.entry(reduceProba, potentiality));
				}
			}
		}
	}

	public List<Function> getSatisfiedFunctions() throws Exception {
		if (this.satisfiedFunctions == null) {
			this.satisfiedFunctions = findSatisfiedFunctions();
		}
		return this.satisfiedFunctions;
	}

	/**
	 * Returns the functions that point at this objective with a Satisfies edge. The result is an
	 * empty list, not null, when the response is null or nothing matches.
	 */
	private List<Function> findSatisfiedFunctions() throws Exception {
		List<Function> functions = new ArrayList<Function>();
		// Finding associated functions
		String currentCollaborationName = this.getUcManager().getCollaborationName();
		String currentKnowledgeSpaceName = this.getUcManager().getKnowledgeSpaceName();
		CoreGov coreClient = this.getUcManager().getCoreClient();
		GJaxbGenericModel satisfiedFunctions = CoreGovClient.singleQuery(coreClient,
				new String("match (n1 {" + " modelNodeId: '"
						+ escapeCypherString(Neo4JId.createIdUsingCollaboration(getId(), currentCollaborationName,
								currentKnowledgeSpaceName))
						+ "' })" + "<-[:`{http://fr.belmerix.gind/collaborative-model}Satisfies`]-(n2) return n2"),
				currentCollaborationName, currentKnowledgeSpaceName);
		if (satisfiedFunctions != null && satisfiedFunctions.getNode() != null) {
			for (GJaxbNode n : satisfiedFunctions.getNode()) {
				Function function = this.getUcManager().findInstance(n.getId());
				if (function == null) {
					function = this.getUcManager().newInstance(Function.class, n);
				}
				// Functions are added without a duplicate check, unlike the objective lookup in
				// Actuality.
				functions.add(function);
			}
		}
		return functions;
	}

	/**
	 * Uses the same escaping as Actuality: backslashes are doubled first, then single quotes are
	 * escaped.
	 */
	private static String escapeCypherString(String value) {
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Appends without checking for repeats, so adding the same actuality twice yields two list
	 * entries and two Treats edges before duplicate pruning.
	 */
	public void addTreatedActualities(Actuality... actualities) {
		for (Actuality actuality : actualities) {
			this.actualitiesTreated.add(actuality);
		}
	}

	public void addPreventedPotentialities(Map.Entry<GJaxbIndicatorValue, Potentiality>... potentialities) {
		// A null varargs array is ignored.
		if (potentialities != null) {
			for (Map.Entry<GJaxbIndicatorValue, Potentiality> entry : potentialities) {
				GJaxbIndicatorValue reduceProba = entry.getKey();
				Potentiality potentiality = entry.getValue();
				potentialitiesPrevented.put(reduceProba, potentiality);
			}
		}
	}

	/**
	 * Builds a new list on each call, with the treated actualities first and then the prevented
	 * potentialities in the map's iteration order.
	 */
	public List<Problem<?>> getProblemConcerned() {
		List<Problem<?>> res = new ArrayList<Problem<?>>();
		res.addAll(this.actualitiesTreated);
		res.addAll(this.potentialitiesPrevented.values());
		return res;
	}

	public List<Actuality> getActualitiesConcerned() {
		// Returns the internal list itself, so a caller's changes alter this objective.
		return this.actualitiesTreated;
	}

	public Map<GJaxbIndicatorValue, Potentiality> getPotentialitiesConcerned() {
		return this.potentialitiesPrevented;
	}

	public Map<Asset<?>, List<GJaxbImpact>> getAssetsImpactedByProblem() {
		// putAll replaces rather than merges: if two problems impact the same asset, the impact
		// list of the later problem in getProblemConcerned order wins.
		Map<Asset<?>, List<GJaxbImpact>> res = new HashMap<Asset<?>, List<GJaxbImpact>>();
		for (Problem<?> p : this.getProblemConcerned()) {
			res.putAll(p.getAssetsImpactedByProblem());
		}
		return res;
	}

	@Override
	public GJaxbGenericModel getGenericModel() throws Exception {
		GJaxbGenericModel gmodel = super.getGenericModel();
		for (Actuality actuality : this.actualitiesTreated) {
			gmodel.getNode().add(actuality.getModel());
			// Creating treats edge
			GJaxbEdge treatsEdge = EffectiveMetaModelPluginManager.getInstance()
					.createEdgeConcept(GenericModelHelper.collab("Treats"));
			// Uses the same source::target id scheme as the Impacts edges built by Actuality.
			treatsEdge.setId(this.model.getId() + "::" + actuality.getModel().getId());
			GenericModelHelper.findProperty("name", treatsEdge.getProperty(), true).setValue(
					GenericModelHelper.getName(this.model) + " to " + GenericModelHelper.getName(actuality.getModel()));
			treatsEdge.setSource(this.model);
			treatsEdge.setTarget(actuality.getModel());
			gmodel.getEdge().add(treatsEdge);
		}
		if (this.potentialitiesPrevented != null) {
			for (Map.Entry<GJaxbIndicatorValue, Potentiality> potentialities : this.potentialitiesPrevented.entrySet()) {
				GJaxbIndicatorValue reducedProba = potentialities.getKey();
				Potentiality potentiality = potentialities.getValue();
				gmodel.getNode().add(potentiality.getModel());
				// Creating prevents edge
				GJaxbEdge preventsEdge = EffectiveMetaModelPluginManager.getInstance()
						.createEdgeConcept(GenericModelHelper.collab("Prevents"));
				preventsEdge.setId(this.model.getId() + "::" + potentiality.getModel().getId());
				GenericModelHelper.findProperty("name", preventsEdge.getProperty(), true).setValue(
						GenericModelHelper.getName(this.model) + " to "
								+ GenericModelHelper.getName(potentiality.getModel()));
				// The probability change is stored unwrapped, in the same form the constructor
				// parses, so it reads back the same way after a round trip through the store.
				GenericModelHelper
						.findProperty("change_potentiality_probability", preventsEdge.getProperty(), true).setValue(
								new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(reducedProba))
										.get("indicatorValue").toString());
				preventsEdge.setSource(this.model);
				preventsEdge.setTarget(potentiality.getModel());
				gmodel.getEdge().add(preventsEdge);
			}
		}
		// Nodes and edges are appended without checks, so repeats are pruned once at the end.
		GenericModelHelper.deleteDuplicateNodes(gmodel.getNode());
		GenericModelHelper.deleteDuplicateEdges(gmodel.getEdge());
		return gmodel;
	}

}
