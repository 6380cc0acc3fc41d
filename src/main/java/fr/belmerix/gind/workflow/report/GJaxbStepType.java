package fr.belmerix.gind.workflow.report;

/**
 * Report schema type {@code stepType}: one numbered step of a deduction's progression.
 */
public class GJaxbStepType {

	private int index;
	private String name;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
