/*
 * Actor kind for groups that reads a professional flag and daily working hours from properties of
 * its own model node, turning stored date-time values into local clock times.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes;

import fr.belmerix.gind.commons.utils.xml.XMLGregorianCalendarHelper;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

public class Group extends Actor<Group> {
	/*****************************
	 *         CONSTRUCTOR
	 **************************/

	protected Group(GJaxbNode model, UsecaseModelManager ucm) throws Exception {
		super(model, ucm);
	}

	protected Group(String name, GJaxbStatusType status, UsecaseModelManager ucm, GJaxbProperty[] properties) throws Exception {
		super(name, status, ucm, properties);
	}

	protected Group(String name, GJaxbStatusType status, UsecaseModelManager ucm) throws Exception {
		super(name, status, ucm);
	}

	/*****************************
	 *         METHODS
	 **************************/

	public boolean isProfessional() {
		// True when the type property contains professional in any letter case, anywhere in the
		// value.
		return GenericModelHelper.findProperty("type", getModel().getProperty(), true).getValue().toLowerCase().contains("professional");
	}

	/**
	 * Returns null when the property is missing or blank. Otherwise the value is parsed as an XML
	 * date-time, shifted into the JVM's default time zone and cut to whole minutes, so the same
	 * stored value can give different times on machines in different zones; an instant that falls
	 * at 08:30:45 local time yields 08:30.
	 */
	public LocalTime getWorkStartTime() throws Exception {
		LocalTime localTime = null;
		GJaxbProperty workStartDateProp = GenericModelHelper.findProperty("Work start time", getModel().getProperty());
		if (workStartDateProp != null && !workStartDateProp.getValue().isBlank()) {
			Date workStartDate = XMLGregorianCalendarHelper.getInstance().getNewCalendar(workStartDateProp.getValue()).toGregorianCalendar().getTime();
			Instant instant = workStartDate.toInstant();
			localTime = instant.atZone(ZoneId.systemDefault()).toLocalTime();
			localTime = localTime.withSecond(0).withNano(0);
		}
		return localTime;
	}

	/**
	 * Uses the same conversion as getWorkStartTime, applied to the Work end time property.
	 */
	public LocalTime getWorkEndTime() throws Exception {
		LocalTime localTime = null;
		GJaxbProperty workEndDateProp = GenericModelHelper.findProperty("Work end time", getModel().getProperty());
		if (workEndDateProp != null && !workEndDateProp.getValue().isBlank()) {
			Date workEndDate = XMLGregorianCalendarHelper.getInstance().getNewCalendar(workEndDateProp.getValue()).toGregorianCalendar().getTime();
			Instant instant = workEndDate.toInstant();
			localTime = instant.atZone(ZoneId.systemDefault()).toLocalTime();
			localTime = localTime.withSecond(0).withNano(0);
		}
		return localTime;
	}
}
