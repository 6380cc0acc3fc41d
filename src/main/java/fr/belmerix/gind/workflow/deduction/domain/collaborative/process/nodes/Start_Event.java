/*
 * Start node of a process that holds a start time and the sequence flows leaving it, with no two
 * flows sharing the same endpoint ids.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Sequence_Flow;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class Start_Event extends AbstractProcessGraphModel<Start_Event> {
	private LocalDateTime start;
	private List<Sequence_Flow> directSuccessors;

	public Start_Event(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
		directSuccessors = new ArrayList<Sequence_Flow>();
	}

	public Start_Event(String name, UsecaseModelManager ucm) throws Exception {
		super(name, GJaxbStatusType.ACTIVE, ucm);
		directSuccessors = new ArrayList<Sequence_Flow>();
	}

	public LocalDateTime getStart() {
		return start;
	}

	public void setStart(LocalDateTime start) {
		this.start = start;
	}

	/**
	 * Copies into a new array, so the internal list is not exposed.
	 */
	public Sequence_Flow[] getDirectSuccessors() {
		return directSuccessors.toArray(new Sequence_Flow[directSuccessors.size()]);
	}

	/**
	 * A flow with the same endpoint ids as one already held throws "Already exist !!!" and is not
	 * added, unlike End_Event, which skips it silently. A null flow passes the check and is
	 * appended.
	 */
	public void addDirectSuccessors(Sequence_Flow sf) throws Exception {
		for (Sequence_Flow s : directSuccessors) {
			if (s.sameEnds(sf)) {
				throw new Exception("Already exist !!!");
			}
		}
		this.directSuccessors.add(sf);
	}

	public void removeDirectSuccessors(Sequence_Flow sf) throws Exception {
		// Removal uses equals on the list and takes out the first match only.
		this.directSuccessors.remove(sf);
	}
}
