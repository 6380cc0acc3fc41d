// Stand-in for the platform's GJaxbEffectiveMetaModel (meta-model data class): this library only passes it around.
package fr.belmerix.gind.modeler.metamodel;

public class GJaxbEffectiveMetaModel {
}
