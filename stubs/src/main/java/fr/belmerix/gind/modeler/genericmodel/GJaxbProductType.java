// Stand-in for the platform's product reference (generic-model data class): only the members this library calls.
package fr.belmerix.gind.modeler.genericmodel;

public class GJaxbProductType {

	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
