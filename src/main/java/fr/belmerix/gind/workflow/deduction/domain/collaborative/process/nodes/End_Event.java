/*
 * End node of a process that records an end time and the sequence flows arriving at it, keeping at
 * most one flow per source/target id pair.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Sequence_Flow;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class End_Event extends AbstractProcessGraphModel<End_Event> {
	private LocalDateTime end;
	private List<Sequence_Flow> directPredecessors;

	public End_Event(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
		this.directPredecessors = new ArrayList<Sequence_Flow>();
	}

	public End_Event(String name, UsecaseModelManager ucm) throws Exception {
		super(name, GJaxbStatusType.ACTIVE, ucm);
		this.directPredecessors = new ArrayList<Sequence_Flow>();
	}

	public LocalDateTime getEnd() {
		return end;
	}

	public void setEnd(LocalDateTime end) {
		this.end = end;
	}

	/**
	 * Returns a new array, so changes to it leave the stored list untouched.
	 */
	public Sequence_Flow[] getDirectPredecessors() {
		return directPredecessors.toArray(new Sequence_Flow[directPredecessors.size()]);
	}

	/**
	 * A flow whose ends match one already held (per Sequence_Flow.sameEnds) is dropped silently
	 * rather than rejected as in Start_Event. A null flow matches nothing and is appended.
	 */
	public void addDirectPredecessors(Sequence_Flow sf) throws Exception {
		boolean add = true;
		for (Sequence_Flow s : directPredecessors) {
			if (s.sameEnds(sf)) {
				add = false;
				break;
			}
		}
		if (add) {
			this.directPredecessors.add(sf);
		}
	}

	public void removeDirectPredecessors(Sequence_Flow sf) throws Exception {
		// List.remove matches by equals and takes out only the first occurrence; it does not
		// compare endpoint ids.
		this.directPredecessors.remove(sf);
	}
}
