package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * A period during which an actor or a resource is busy (or the window of an objective), named
 * after the task or objective that fills it. Equality is identity: two slots with the same bounds
 * stay distinct.
 */
public class TimeSlot implements Serializable {

	private static final long serialVersionUID = 1L;

	private final LocalDateTime start;
	private final LocalDateTime end;
	private final String name;

	public TimeSlot(LocalDateTime start, LocalDateTime end, String name) {
		this.start = start;
		this.end = end;
		this.name = name;
	}

	public LocalDateTime getStart() {
		return start;
	}

	public LocalDateTime getEnd() {
		return end;
	}

	/**
	 * True when the two slots share some time. Bounds only touching do not overlap (10:00-12:00
	 * and 12:00-13:00 do not), and a slot missing a bound overlaps nothing.
	 */
	public boolean overlapsWith(TimeSlot other) {
		if (other == null || start == null || end == null || other.start == null || other.end == null) {
			return false;
		}
		return start.isBefore(other.end) && other.start.isBefore(end);
	}

	@Override
	public String toString() {
		return name + " [" + start + " - " + end + "]";
	}

}
