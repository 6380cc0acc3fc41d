/*
 * Initiative models a proposed action concerning an actor, a function or an actuality, classified
 * by an ActionType. Most setters both keep the Java reference and write a matching property on the
 * node, storing linked elements as JSON arrays of id and name, so the node records the choice even
 * when exported alone. getGenericModel then adds graph content by action type: Stop links to the
 * actuality it generates and, if set, to a nearby frozen actuality, while Integrate links to the
 * proposed actor and to the function to support. Ignore and Consider add nothing beyond the
 * inherited model.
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
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.Actuality;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Initiative extends AbstractCollaborativeModel<Initiative> {
    /**
     * Each constant carries a label equal to its name, and toString returns that label, which is
     * the value the action property stores.
     */
    public enum ActionType {
        Ignore("Ignore"), Stop("Stop"), Consider("Consider"), Integrate("Integrate");

        final String name;

        ActionType(String label) {
            this.name = label;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private Actor<?> actor = null;
    private String proposedHumanFunctionName = null;
    private ActionType actionType = null;
    /**
     * The entry key is an accuracy score and the value is the actuality. The key is written to the
     * actuality accuracy property and to the accuracy of the Near edge.
     */
    private Map.Entry<Double, Actuality> frozenActualityToConnect = null;
    /**
     * Same shape as the actuality entry, with the accuracy as key and the function as value.
     */
    private Map.Entry<Double, Function> frozenFunctionToConnect = null;
    private Function functionToSupport = null;
    private Actuality actualityToGenerate = null;



    protected Initiative(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
        super(model, ucm);
    }

    protected Initiative(final String name, final GJaxbStatusType status, final UsecaseModelManager ucManager, final GJaxbProperty... properties) throws Exception {
        super(name, status, ucManager, properties);
    }

    protected Initiative(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
        super(name, status, ucm);
    }

    /**
     * Fields are set through the setters so that each one writes its node property, which needs
     * the model built by the superclass constructor. setActionType calls toString on the type, so
     * a null type throws NullPointerException here.
     */
    protected Initiative(String name, GJaxbStatusType status, UsecaseModelManager ucm, final Actor<?> actorInstance, final String proposedHumanFunctionName, final ActionType type, final Map.Entry<Double, Actuality> frozenActualityToConnect, final Map.Entry<Double, Function> frozenFunctionToConnect, final Function functionToSupport, final Actuality actualityToGenerate) throws Exception {
        super(name, status, ucm);
        setActor(actorInstance);
        setActionType(type);
        setProposedHumanFunctionName(proposedHumanFunctionName);
        setFrozenActualityToConnect(frozenActualityToConnect);
        setFrozenFunctionToConnect(frozenFunctionToConnect);
        setFunctionToSupport(functionToSupport);
        setActualityToGenerate(actualityToGenerate);
    }

    public Actor<?> getActor() {
        return actor;
    }

    /**
     * A null actor clears the field but leaves any earlier properties in place. A Person fills
     * type, first name and last name, with both name properties receiving the same getName value.
     * Any other actor is recorded as a Community with a community name.
     */
    public void setActor(Actor<?> actor) {
        this.actor = actor;
        if (actor != null) {
            if (actor instanceof Person) {
                GenericModelHelper.findProperty("type", this.model.getProperty(), true).setValue("Person");
                GenericModelHelper.findProperty("first name", this.model.getProperty(), true).setValue(actor.getName());
                GenericModelHelper.findProperty("last name", this.model.getProperty(), true).setValue(actor.getName());
            } else {
                GenericModelHelper.findProperty("type", this.model.getProperty(), true).setValue("Community");
                GenericModelHelper.findProperty("community name", this.model.getProperty(), true).setValue(actor.getName());
            }
        }
    }

    public String getProposedHumanFunctionName() {
        return proposedHumanFunctionName;
    }

    public void setProposedHumanFunctionName(String proposedHumanFunctionName) {
        this.proposedHumanFunctionName = proposedHumanFunctionName;
        // The property is written even for a null name, unlike the null-guarded setters below.
        GenericModelHelper.findProperty("proposed human function name", this.model.getProperty(), true).setValue(proposedHumanFunctionName);
    }

    public ActionType getActionType() {
        return actionType;
    }

    public void setActionType(ActionType actionType) {
        this.actionType = actionType;
        GenericModelHelper.findProperty("action", this.model.getProperty(), true).setValue(this.actionType.toString());
    }

    public Map.Entry<Double, Actuality> getFrozenActualityToConnect() {
        return frozenActualityToConnect;
    }

    public void setFrozenActualityToConnect(Map.Entry<Double, Actuality> frozenActualityToConnect) {
        this.frozenActualityToConnect = frozenActualityToConnect;
        // A null entry sets the field to null but leaves earlier properties in place. Otherwise,
        // e.g. for an entry (0.8, actuality with id A2 named Flood), the property holds a
        // one-element JSON array with an object of id A2 and name Flood, and actuality accuracy
        // becomes 0.8.
        if (frozenActualityToConnect != null) {
            final JSONArray actualityArray = new JSONArray(List.of(new JSONObject(Map.of("id", frozenActualityToConnect.getValue().getModel().getId(), "name", frozenActualityToConnect.getValue().getName()))));
            GenericModelHelper.findProperty("frozen actuality to connect", this.model.getProperty(), true).setValue(actualityArray.toString());
            GenericModelHelper.findProperty("actuality accuracy", this.model.getProperty(), true).setValue(frozenActualityToConnect.getKey().toString());
        }
    }

    public Map.Entry<Double, Function> getFrozenFunctionToConnect() {
        return frozenFunctionToConnect;
    }

    public void setFrozenFunctionToConnect(Map.Entry<Double, Function> frozenFunctionToConnect) {
        this.frozenFunctionToConnect = frozenFunctionToConnect;
        if (frozenFunctionToConnect != null) {
            // The function is stored like the actuality, as a JSON array holding its id and name,
            // and the entry key goes to function accuracy.
            JSONArray functionArray = new JSONArray(List.of(List.of(new JSONObject(Map.of("id", frozenFunctionToConnect.getValue().getModel().getId(), "name", frozenFunctionToConnect.getValue().getName()))).toArray()));
            GenericModelHelper.findProperty("frozen function to connect", this.model.getProperty(), true).setValue(functionArray.toString());
            GenericModelHelper.findProperty("function accuracy", this.model.getProperty(), true).setValue(frozenFunctionToConnect.getKey().toString());

        }
    }

    public Function getFunctionToSupport() {
        return functionToSupport;
    }

    public void setFunctionToSupport(Function functionToSupport) {
        this.functionToSupport = functionToSupport;
        // Only the id and name are stored for this link, and no accuracy is attached.
        if (functionToSupport != null) {
            JSONArray supportArray = new JSONArray(List.of(new JSONObject(Map.of("id", this.functionToSupport.getModel().getId(), "name", this.functionToSupport.getName()))));
            GenericModelHelper.findProperty("function to support", this.model.getProperty(), true).setValue(supportArray.toString());

        }
    }

    public Actuality getActualityToGenerate() {
        return actualityToGenerate;
    }

    /**
     * Unlike the other setters, this one writes no node property, so the actuality reaches the
     * graph only through getGenericModel when the action is Stop.
     */
    public void setActualityToGenerate(Actuality actualityToGenerate) {
        this.actualityToGenerate = actualityToGenerate;
    }

    @Override
    public GJaxbGenericModel getGenericModel() throws Exception {
        GJaxbGenericModel gmodel = super.getGenericModel();

        // Stop needs actualityToGenerate to be set, because its nodes and model are read without a
        // null check.
        if (actionType == ActionType.Stop) {
            gmodel.getNode().addAll(actualityToGenerate.getGenericModel().getNode());

            // The Generates edge runs from this initiative to the actuality, with an id that joins
            // both ids with two colons, e.g. I1::A2.
            GJaxbEdge generatesEdge = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Generates"));
            generatesEdge.setId(model.getId()+"::"+actualityToGenerate.getModel().getId());
            GenericModelHelper.findProperty("name", generatesEdge.getProperty(), true).setValue(GenericModelHelper.getName(model)+" to "+GenericModelHelper.getName(actualityToGenerate.getModel()));
            generatesEdge.setSource(model);
            generatesEdge.setTarget(actualityToGenerate.getModel());
            gmodel.getEdge().add(generatesEdge);

            // The frozen actuality is optional. When it is set, its nodes are added, and a Near
            // edge carrying the entry's accuracy goes from the generated actuality to it, e.g.
            // with id A2::A5 and accuracy 0.8.
            if (this.frozenActualityToConnect != null) {
                Double accuracy = frozenActualityToConnect.getKey();
                Actuality frozenActuality = frozenActualityToConnect.getValue();
                gmodel.getNode().addAll(frozenActuality.getGenericModel().getNode());

                GJaxbEdge nearEdge = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.core("Near"));
                nearEdge.setId(actualityToGenerate.getModel().getId()+"::"+frozenActuality.getModel().getId());
                GenericModelHelper.findProperty("name", nearEdge.getProperty(), true).setValue(GenericModelHelper.getName(actualityToGenerate.getModel())+" to "+GenericModelHelper.getName(frozenActuality.getModel()));
                GenericModelHelper.findProperty("accuracy", nearEdge.getProperty(), true).setValue(accuracy.toString());

                nearEdge.setSource(actualityToGenerate.getModel());
                nearEdge.setTarget(frozenActuality.getModel());
                gmodel.getEdge().add(nearEdge);
            }
        }

        // Integrate needs both actor and functionToSupport to be set. Only the nodes of the
        // actor's generic model are copied, not its edges, and two Proposes edges leave the
        // initiative: one to the actor and one to the function.
        if (actionType == ActionType.Integrate) {
            gmodel.getNode().addAll(actor.getGenericModel().getNode());
            GJaxbEdge proposesActorEdge = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Proposes"));
            proposesActorEdge.setId(model.getId()+"::"+actor.getModel().getId());
            GenericModelHelper.findProperty("name", proposesActorEdge.getProperty(), true).setValue(GenericModelHelper.getName(model)+" to "+GenericModelHelper.getName(actor.getModel()));
            proposesActorEdge.setSource(model);
            proposesActorEdge.setTarget(actor.getModel());
            gmodel.getEdge().add(proposesActorEdge);

            GJaxbEdge proposesFunctionEdge = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Proposes"));
            proposesFunctionEdge.setId(model.getId()+"::"+functionToSupport.getModel().getId());
            GenericModelHelper.findProperty("name", proposesFunctionEdge.getProperty(), true).setValue(GenericModelHelper.getName(model)+" to "+GenericModelHelper.getName(functionToSupport.getModel()));
            proposesFunctionEdge.setSource(model);
            proposesFunctionEdge.setTarget(functionToSupport.getModel());
            gmodel.getEdge().add(proposesFunctionEdge);
        }

        // Nodes can repeat, for instance when the function to support is also among the actor's
        // provided functions, so duplicates are removed before returning.
        GenericModelHelper.deleteDuplicateNodes(gmodel.getNode());
        GenericModelHelper.deleteDuplicateEdges(gmodel.getEdge());
        return gmodel;
    }


}
