// Stand-in for the platform's PluginCollaborativeModel (collaborative meta-model plugin): only the member this library uses.
package fr.belmerix.gind.rio;

public class PluginCollaborativeModel {

	/** Namespace of the collaborative-model concepts (Task, Sequence_Flow, Process…). */
	public static final String COLLABORATIVE_NAMESPACE = "http://fr.belmerix.gind/collaborative-model";
}
