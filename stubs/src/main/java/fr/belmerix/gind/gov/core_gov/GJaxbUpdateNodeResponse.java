// Stand-in for the platform's GJaxbUpdateNodeResponse (governance core response): no content is read by this library.
package fr.belmerix.gind.gov.core_gov;

public class GJaxbUpdateNodeResponse {
}
