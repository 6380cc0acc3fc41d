/*
 * Base for problem nodes that keeps, per impacted asset, the list of impacts on that asset's
 * indicators. Each constructor fills the map from the graph by following this node's Impacts
 * edges. The targets are resolved through the use-case manager and each edge property named after
 * a matching indicator is parsed into a GJaxbImpact. addResourcesImpactedByProblem then extends
 * the map in memory.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.objective;

import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.indicators.Indicator;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbImpact;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.workflow.deduction.domain.AbstractModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.Asset;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.Resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Problem<T extends Problem<?>> extends AbstractCollaborativeModel<T> {

	private static final long serialVersionUID = 1L;

	/**
	 * Keys are asset instances obtained from the use-case manager; a value list may be empty.
	 */
	protected Map<Asset<?>, List<GJaxbImpact>> assetsImpactedByProblem = new HashMap<>();

	protected Problem(String name, GJaxbStatusType status, UsecaseModelManager ucm, GJaxbProperty[] properties) throws Exception {
		super(name, status, ucm, properties);
		this.assetsImpactedByProblem = findAssetsImpactedByProblem(this);
	}

	protected Problem(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
		super(name, status, ucm);
		this.assetsImpactedByProblem = findAssetsImpactedByProblem(this);
	}

	protected Problem(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
		this.assetsImpactedByProblem = findAssetsImpactedByProblem(this);
	}

	/**
	 * Returns the live map, so changes made through it show up in later exports.
	 */
	public Map<Asset<?>, List<GJaxbImpact>> getAssetsImpactedByProblem() {
		return assetsImpactedByProblem;
	}

	protected Map<Asset<?>, List<GJaxbImpact>> findAssetsImpactedByProblem(AbstractModel problem) throws Exception {
		Map<Asset<?>, List<GJaxbImpact>> res = new HashMap<Asset<?>, List<GJaxbImpact>>();
		GJaxbQuery query = new GJaxbQuery();
		// Matches the node by its collaboration-scoped id and returns it with every Impacts edge
		// and target.
		query.setQuery("match (n { modelNodeId : '" + Neo4JId.createIdUsingCollaboration(problem.getId(), getUcManager().getCollaborationName(), getUcManager().getKnowledgeSpaceName()) + "' })-[i:`"
				+ GenericModelHelper.collab("Impacts") + "`]->(rsc) return distinct n, i, rsc");
		query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		query.getSelectedKnowledgeSpace().setCollaborationName(getUcManager().getCollaborationName());
		query.getSelectedKnowledgeSpace().setKnowledgeName(getUcManager().getKnowledgeSpaceName());
		GJaxbQueryResponse queryResponse = getUcManager().getCoreClient().query(query);
		// With no response or no returned nodes, the map is returned empty.
		if (queryResponse.getSingle() != null && queryResponse.getSingle().getGenericModel() != null && !queryResponse.getSingle().getGenericModel().getNode().isEmpty()) {
			for (GJaxbEdge impactEdge : queryResponse.getSingle().getGenericModel().getEdge()) {
				Asset<?> rsc = (Asset<?>) getUcManager().findNodeInstanceById(impactEdge.getTarget().getId());
				// An asset the manager cannot find is skipped.
				if (rsc == null) {
					continue;
				}
				// An asset gets an entry even when none of its edge properties match an indicator,
				// leaving an empty list.
				if (!res.containsKey(rsc)) {
					res.put(rsc, new ArrayList<>());
				}
				for (Indicator indicator : getUcManager().getIndicatorManager().getIndicators().values()) {
					// Only indicators whose concept equals the asset's type are looked for on the
					// edge.
					if (indicator.getDefinition().getConcept().equals(rsc.getType())) {
						GJaxbProperty kpiProp = GenericModelHelper.findProperty(indicator.getDefinition().getName(), impactEdge.getProperty());
						if (kpiProp != null) {
							// The property JSON is wrapped under an "impact" key to unmarshal it
							// as a GJaxbImpact.
							GJaxbImpact impactedInstance = JSONJAXBContext.getInstance().unmarshall("{ \"impact\" : " + kpiProp.getValue() + " }", GJaxbImpact.class);
							// Records the indicator name so the impact can be written back under
							// the same edge property.
							impactedInstance.setPropertyName(indicator.getDefinition().getName());
							res.get(rsc).add(impactedInstance);
						}
					}
				}
			}
		}
		return res;
	}

	public void addResourcesImpactedByProblem(Asset<?> impactedasset, GJaxbImpact... impacts) throws Exception {
		// Looks up the manager's instance for the asset's id, so the map key matches the instances
		// loaded from the graph; the cast requires that instance to be a Resource.
		Resource<?> rsc = (Resource<?>) getUcManager().findNodeInstanceById(impactedasset.getId());
		if (!assetsImpactedByProblem.containsKey(rsc)) {
			assetsImpactedByProblem.put(rsc, new ArrayList<>());
		}
		// A null impacts array still leaves the asset in the map with its current, possibly empty,
		// list.
		if (impacts != null) {
			assetsImpactedByProblem.get(rsc).addAll(Arrays.asList(impacts));
		}
	}

}
