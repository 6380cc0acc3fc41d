package fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Sequence_Flow;

import java.util.List;

/**
 * Represents a sub-process node in a {@link Process} : a task which contains
 * {@link Task}s and {@link Sequence_Flow}s itself, held in an inner process.
 */
public class SubProcess_Task extends Task {

    private Process subProcess;

    public SubProcess_Task(String name, UsecaseModelManager ucm) throws Exception {
        super(name, GJaxbStatusType.ACTIVE, ucm);

        // Prepare the place where the childs are stored
        subProcess = new Process(name + " [sub-process]", GJaxbStatusType.ACTIVE, ucm);
    }

    /**
     * This constructor leaves subProcess null, so setSubProcess must be called before any method
     * that delegates to the inner process.
     */
    public SubProcess_Task(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
        super(model, ucm);
    }

    public Process getSubProcess() {
        return subProcess;
    }

    public void setSubProcess(Process subProcess) {
        this.subProcess = subProcess;
    }

    public Start_Event getStartEvent() throws Exception {
        return subProcess.getStartEvent();
    }

    public End_Event getEndEvent() throws Exception {
        return subProcess.getEndEvent();
    }

    public void addTask(Task task) throws Exception {
        subProcess.addTask(task);
    }

    public Task[] getTasks() {
        return subProcess.getTasks();
    }

    public List<Sequence_Flow> getSequenceFlows() {
        return subProcess.getSequenceFlows();
    }

    @Override
    public void evaluateIndicators() throws Exception {
        // The task's own indicators are computed before those of its children; nested
        // sub-processes recurse through this same override.
        super.evaluateIndicators();

        // Now compute it for all the childs
        for (Task t : getTasks()) {
            t.evaluateIndicators();
        }
    }

    @Override
    public GJaxbGenericModel getGenericModel() throws Exception {
        // Get information for the current node
        GJaxbGenericModel model = super.getGenericModel();

        // Retrieve/merge the model of the inner pool
        GJaxbGenericModel subProcessModel = subProcess.getGenericModel();

        // Take the inner process id to remove it
        String innerProcessId = subProcess.getModel().getId();

        // Now manage the edges to move them from the inner pool to this task
        for (GJaxbEdge edge : subProcessModel.getEdge()) {
            // The inner process node is dropped from the merged model below, so any edge touching
            // it is re-attached to this task's node. Edges with a null end are left as they are.
            if (edge.getSource() != null && innerProcessId.equals(edge.getSource().getId())) {
                edge.setSource(getModel());
            }
            if (edge.getTarget() != null && innerProcessId.equals(edge.getTarget().getId())) {
                edge.setTarget(getModel());
            }
        }

        // Now take the inner elements into account
        subProcessModel.getNode().removeIf(n -> innerProcessId.equals(n.getId()));
        // The inner process node was removed just before this, so the merged model never holds it.
        model.getNode().addAll(subProcessModel.getNode());
        model.getEdge().addAll(subProcessModel.getEdge());

        // Now delete all doublons
        GenericModelHelper.deleteDuplicateNodes(model.getNode());
        // The same node or edge can arrive from both models, so repeats are removed after the
        // merge.
        GenericModelHelper.deleteDuplicateEdges(model.getEdge());
        return model;
    }

    @Override
    public Task copy(Plans objectivePlans) throws Exception {
        // Deep copy : the copy holds its own copy of the sub-process
        SubProcess_Task copy = new SubProcess_Task(getName(), getUcManager());
        // The copy keeps the original id, so both instances name the same node.
        copy.getModel().setId(getModel().getId());
        copy.getModel().setMapUserData(getModel().getMapUserData());
        // This must come after setMapUserData; otherwise "task" would still point at the original
        // instance.
        copy.getModel().setUserData("task", copy);
        // This replaces the empty sub-process that the constructor built.
        copy.subProcess = subProcess.copy();
        return copy;
    }
}
