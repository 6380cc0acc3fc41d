/*
 * Actor models a resource that provides functions, each filed under an expertise. Functions are
 * registered through addProvidedFunctions, either by the varargs constructor or later, and kept in
 * a map from expertise to function list. getExpertise searches that map in reverse, and
 * getGenericModel turns it into graph content: the inherited model plus every function node, each
 * with a Provides edge from this actor, with duplicates then dropped.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.context;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Expertise;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Actor<T extends Actor<?>> extends Resource<T> {
    /**
     * Keyed by expertise. A list is created on the first use of its key, so no key maps to an
     * empty list, and insertion does not check whether a function is already listed.
     */
    private Map<Expertise, List<Function>> providedFunctions = new HashMap<>();

    protected Actor(final String name, final GJaxbStatusType status, final UsecaseModelManager ucm,  final GJaxbProperty[] properties) throws Exception {
        super(name, status,ucm,properties);
    }

    protected Actor(String name, final GJaxbStatusType status, final UsecaseModelManager ucm) throws Exception {
        super(name, status,ucm);
    }

    /**
     * Functions are registered only after the superclass constructor has built the node model,
     * which getGenericModel later reads.
     */
    protected Actor(final String name, final GJaxbStatusType status, final UsecaseModelManager ucm, Map.Entry<Expertise, Function>... functions) throws Exception {
        super(name, status,ucm);
        addProvidedFunctions(functions);
    }

    protected Actor(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
        super(model,ucm);
    }

    public void addProvidedFunctions(Map.Entry<Expertise, Function>... functions) {
        for (Map.Entry<Expertise, Function> function : functions) {
            Expertise expertise = function.getKey();
            // The null check creates each list lazily, so two entries sharing an expertise end up
            // in one list.
            if (this.providedFunctions.get(expertise) == null) {
                this.providedFunctions.put(expertise, new ArrayList<>());
            }
            this.providedFunctions.get(expertise).add(function.getValue());
        }
    }

    /**
     * Returns the first expertise whose list contains the function by equals, or null when none
     * does. If a function sits under several expertises, the one returned depends on HashMap
     * iteration order.
     */
    public Expertise getExpertise(Function function) {
        for(Map.Entry<Expertise, List<Function>> entry:providedFunctions.entrySet()){
            Expertise expertise = entry.getKey();
            List<Function> functions = entry.getValue();
            if (functions.contains(function)){
                return expertise;
            }
        }
        return null;
    }

    @Override
    public GJaxbGenericModel getGenericModel() throws Exception {
        GJaxbGenericModel gmodel = super.getGenericModel();
        for (Map.Entry<Expertise, List<Function>> entry : providedFunctions.entrySet()) {
            Expertise expertise = entry.getKey();
            for (Function function : entry.getValue()) {
                gmodel.getNode().add(function.getModel());

                // Each edge id joins the actor and function ids with two colons, e.g. actor A1 and
                // function F7 give A1::F7, and its name reads "actor name to function name".
                GJaxbEdge providedEdge = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Provides"));
                providedEdge.setId(model.getId()+"::"+function.getModel().getId());
                GenericModelHelper.findProperty("name", providedEdge.getProperty(), true).setValue(GenericModelHelper.getName(model)+" to "+GenericModelHelper.getName(function.getModel()));
                GenericModelHelper.findProperty("expertise", providedEdge.getProperty(), true).setValue(expertise.getValue().toString());
                providedEdge.setSource(model);
                providedEdge.setTarget(function.getModel());
                gmodel.getEdge().add(providedEdge);
            }
        }
        // A function listed under several expertises has its node added once per expertise, so
        // repeats are removed here.
        GenericModelHelper.deleteDuplicateNodes(gmodel.getNode());
        GenericModelHelper.deleteDuplicateEdges(gmodel.getEdge());
        return gmodel;
    }

}
