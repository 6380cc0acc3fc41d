// Stand-in for the platform's XMLGregorianCalendarHelper (common utilities): only the members this library calls.
package fr.belmerix.gind.commons.utils.xml;

import java.time.ZoneId;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import fr.belmerix.gind.commons.utils.date.UseCaseClock;

public class XMLGregorianCalendarHelper {

	private static final XMLGregorianCalendarHelper INSTANCE = new XMLGregorianCalendarHelper();

	private final DatatypeFactory factory;

	private XMLGregorianCalendarHelper() {
		try {
			factory = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static XMLGregorianCalendarHelper getInstance() {
		return INSTANCE;
	}

	/** "Now" of the use case of that collaboration and knowledge space (same clock as UseCaseClock). */
	public XMLGregorianCalendar getNewCalendar(String collaborationName, String knowledgeSpaceName) {
		GregorianCalendar now = GregorianCalendar.from(
				UseCaseClock.localDateTime(collaborationName, knowledgeSpaceName).atZone(ZoneId.systemDefault()));
		return factory.newXMLGregorianCalendar(now);
	}

	/** Parses an XML Schema lexical date, time or date-time, e.g. "08:30:00" or "2024-05-01T08:30:00Z". */
	public XMLGregorianCalendar getNewCalendar(String lexical) {
		return factory.newXMLGregorianCalendar(lexical.trim());
	}
}
