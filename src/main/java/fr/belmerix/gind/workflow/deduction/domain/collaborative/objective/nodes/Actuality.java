/*
 * A Problem node that records an actuality, typed as neutral, benefit or damage through its "type"
 * property. Each constructor builds the node and then computes the assets or roles it impacts,
 * keyed by node with a list of impacts for each. The objectives that treat this actuality are
 * fetched lazily with a graph query through the core client and mapped onto node instances held by
 * the use-case manager. When exported, the generic model is extended with the impacted nodes and
 * one Impacts edge to each of them.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes;

import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.client.util.Neo4JReqConstant;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbImpact;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Actuality extends Problem<Actuality> {

    /**
     * Constants are stored by name in the "type" property and read back with valueOf, so the text
     * must match exactly.
     */
    public enum ActualityType {
        Neutral, Benefit, Damage
    }

    /**
     * Cache filled on first use; it stays null and is queried again when the query returns no
     * response.
     */
    private List<Objective> treatedObjectives = null;

    protected Actuality(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
        super(model, ucm);
        // The impacted assets are computed only after the superclass has built the node, because
        // the search is passed this instance.
        this.assetsOrRolesImpactedByProblem = findAssetsOrRoleImpactedByProblem(this);
    }

    protected Actuality(String name, GJaxbStatusType status, UsecaseModelManager ucm, GJaxbProperty[] properties) throws Exception {
        super(name, status, ucm, properties);
        this.assetsOrRolesImpactedByProblem = findAssetsOrRoleImpactedByProblem(this);
    }

    protected Actuality(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
        super(name, status, ucm);
        this.assetsOrRolesImpactedByProblem = findAssetsOrRoleImpactedByProblem(this);
    }

    public void setActualityType(ActualityType type) {
        GenericModelHelper.findProperty("type", this.getModel().getProperty(), true).setValue(type.toString());
    }

    public ActualityType getActualityType() {
        // valueOf is case-sensitive, so a stored "benefit" or any unknown text throws
        // IllegalArgumentException.
        return ActualityType.valueOf(GenericModelHelper.findProperty("type", this.getModel().getProperty(), true).getValue());
    }

    public List<Objective> getTreatedObjectives() throws Exception {
        if (treatedObjectives == null) {
            treatedObjectives = findTreatedObjectives();
        }
        return treatedObjectives;
    }

    private List<Objective> findTreatedObjectives() throws Exception {
        // Matches Objective nodes joined by a Treats edge to the Actuality whose modelNodeId is
        // this node's id combined with the collaboration and knowledge space names; distinct
        // removes repeated objectives.
        String query = "match (o:" + Neo4JReqConstant.collab("Objective") + ")-[c:" + Neo4JReqConstant.collab("Treats") + "]->(ac:"
                + Neo4JReqConstant.collab("Actuality") + " { modelNodeId: '"
                + Neo4JId.createIdUsingCollaboration(this.getId(), this.getUcManager().getCollaborationName(), this.getUcManager().getKnowledgeSpaceName())
                + "' }) return distinct o";
        GJaxbGenericModel response = CoreGovClient.singleQuery(this.getUcManager().getCoreClient(), query, this.getUcManager().getCollaborationName(),
                this.getUcManager().getKnowledgeSpaceName());
        // A null response gives null rather than an empty list, which leaves the cache unset.
        if (response != null) {
            List<Objective> objectives = new ArrayList<>();
            for (GJaxbNode p : response.getNode()) {
                // An instance already known to the manager is reused; only unknown ids get a new
                // Objective built from the returned node.
                Objective objective = (Objective) this.getUcManager().findNodeInstanceById(p.getId());
                if (objective == null) {
                    objective = this.getUcManager().newInstance(Objective.class, p);
                }
                // The contains check keeps one entry per instance, as judged by Objective's
                // equals.
                if (!objectives.contains(objective))
                    objectives.add(objective);
            }
            return objectives;
        } else
            return null;
    }

    @Override
    public GJaxbGenericModel getGenericModel() throws Exception {
        GJaxbGenericModel gmodel = super.getGenericModel();
        for (Map.Entry<AbstractNodeModel<?>, List<GJaxbImpact>> impactedAssetOrRole : assetsOrRolesImpactedByProblem.entrySet()) {
            AbstractNodeModel<?> asset = impactedAssetOrRole.getKey();
            gmodel.getNode().add(asset.getModel());
            GJaxbEdge impactsEdge = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Impacts"));
            // The edge id joins both node ids with "::", so actuality "a1" and asset "b2" give
            // "a1::b2", one edge for each pair.
            impactsEdge.setId(model.getId() + "::" + asset.getModel().getId());
            GenericModelHelper.findProperty("name", impactsEdge.getProperty(), true)
                    .setValue(GenericModelHelper.getName(model) + " to " + GenericModelHelper.getName(asset.getModel()));
            for (GJaxbImpact impact : impactedAssetOrRole.getValue()) {
                // Each impact is marshalled to JSON and stored on the edge under the property
                // named by the impact itself.
                GenericModelHelper.findProperty(impact.getPropertyName(), impactsEdge.getProperty(), true)
                        .setValue(JSONJAXBContext.getInstance().marshallAnyElement(impact));
            }
            impactsEdge.setSource(model);
            impactsEdge.setTarget(asset.getModel());
            gmodel.getEdge().add(impactsEdge);
        }
        // Impacted nodes may already be in the model returned by the superclass, so duplicate
        // nodes and edges are removed before returning.
        GenericModelHelper.deleteDuplicateNodes(gmodel.getNode());
        GenericModelHelper.deleteDuplicateEdges(gmodel.getEdge());
        return gmodel;
    }

}
