/*
 * Resource is an abstract asset that can look up the territories it acts on in the graph database
 * reached through the use-case manager's core client. The lookup runs a Cypher query scoped to the
 * manager's collaboration and knowledge space. Each returned node becomes a Territory through the
 * manager, and the list is cached.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.context;

import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.client.util.Neo4JReqConstant;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

import java.util.ArrayList;
import java.util.List;

public abstract class Resource<T extends Resource<?>>  extends Asset<T> {

    /**
     * Cache for findActsOnTerritories. It stays null until a query returns at least one territory.
     */
    private List<Territory> actsOnTerritories = null;

    protected Resource(String name, final GJaxbStatusType status,final UsecaseModelManager ucm,  final GJaxbProperty[] properties) throws Exception {
        super(name, status,ucm,properties);
    }

    protected Resource(String name, final GJaxbStatusType status, final UsecaseModelManager ucm) throws Exception {
        super(name, status,ucm);
    }

    protected Resource(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
        super(model,ucm);
    }

    public List<Territory> findActsOnTerritories() throws Exception {
        // An empty result leaves the cache null, so a resource with no territories queries again
        // on every call, and the method then returns null rather than an empty list.
        if (actsOnTerritories == null) {
            GJaxbQuery req = new GJaxbQuery();
            req.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            req.getSelectedKnowledgeSpace().setCollaborationName(getUcManager().getCollaborationName());
            req.getSelectedKnowledgeSpace().setKnowledgeName(getUcManager().getKnowledgeSpaceName());
            // The node id is combined with the collaboration and knowledge space names, and the
            // query matches modelNodeId against it.
            String actorValidId = Neo4JId.createIdUsingCollaboration(getId(), getUcManager().getCollaborationName(), getUcManager().getKnowledgeSpaceName());
            // escape the id for use inside a single-quoted Cypher string literal
            String escapedActorId = actorValidId == null ? null : actorValidId.replace("\\", "\\\\").replace("'", "\\'");
            // Matches outgoing Acts_On relations from that node to Territory nodes. Backslashes
            // are escaped before quotes, so an id such as a'b becomes a\'b.
            req.setQuery("MATCH (a { modelNodeId: '" + escapedActorId + "' })-[r:" + Neo4JReqConstant.collab("Acts_On") + " ]->(t:" + Neo4JReqConstant.collab("Territory") + ") return t;");
            GJaxbQueryResponse resp = getUcManager().getCoreClient().query(req);
            // A response without a single result is handled like one with no territories.
            List<GJaxbNode> territories = resp.getSingle()!=null?resp.getSingle().getGenericModel().getNode():null;
            if (territories != null && !territories.isEmpty()) {
                actsOnTerritories = new ArrayList<>();
                for (GJaxbNode territoryNode : territories) {
                    actsOnTerritories.add(getUcManager().newInstance(Territory.class,territoryNode));
                }
            }
        }
        return actsOnTerritories;
    }

}
