// Stand-in for the platform's GJaxbPointDefinition (meta-model data class): only the members this library calls.
package fr.belmerix.gind.modeler.metamodel;

public class GJaxbPointDefinition {

	private String image;

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}
}
