package fr.belmerix.gind.workflow.utils.io;

/**
 * A vertex of the process graphs printed by ProcessConsoleGraphPrinter and shown by
 * JGraphXAdapterDemo. Equality is identity, so two tasks with the same name stay two vertices.
 */
public class SimpleNode {

	private final String name;

	public SimpleNode(String name) {
		this.name = name;
	}

	/**
	 * The DOT vertex id: the name in double quotes, with backslashes and double quotes escaped
	 * (a null name gives ""). A quoted id may hold spaces and any other character.
	 */
	@Override
	public String toString() {
		String text = name == null ? "" : name;
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

}
