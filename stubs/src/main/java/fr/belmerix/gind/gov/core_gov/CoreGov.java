// Stand-in for the platform's CoreGov (governance core service interface): only the operations this library calls.
package fr.belmerix.gind.gov.core_gov;

public interface CoreGov {

	/** Runs a Cypher text on the graph of the request's collaboration and knowledge space. */
	GJaxbQueryResponse query(GJaxbQuery parameters) throws FaultMessage;

	/** The node whose scoped id is given, or a response holding no node. */
	GJaxbGetNodeResponse getNode(GJaxbGetNode parameters) throws FaultMessage;

	/** The edge whose scoped id is given, or a response holding no edge. */
	GJaxbGetEdgeResponse getEdge(GJaxbGetEdge parameters) throws FaultMessage;

	/** Replaces the stored node that has the same id (creates it when absent), keeping its edges. */
	GJaxbUpdateNodeResponse updateNode(GJaxbUpdateNode parameters) throws FaultMessage;
}
