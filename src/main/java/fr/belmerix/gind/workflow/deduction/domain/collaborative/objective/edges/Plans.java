/*
 * Wraps an edge whose target can be an Objective, and reads and writes the edge's string
 * properties as typed values: priority, an all-day flag, a dated or undated type, and several
 * expected dates. Dates are stored as ISO local date-time text and cut to whole minutes both on
 * read and on write. When the all-day flag is set, start-type dates read as midnight and end-type
 * dates read as 23:59 of the same day. The target Objective is looked up lazily and cached in a
 * field that each constructor fills once the superclass has attached the edge.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges;

import fr.belmerix.gind.commons.utils.date.LocalDateTimeHelper;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeEdgeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Priority;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.ObjectivesManager;

import java.time.LocalDateTime;

public class Plans extends AbstractCollaborativeEdgeModel<Plans> {

    /**
     * Each constant's text is the same upper-case word that getPlansType compares against the
     * stored "type" property.
     */
    public enum PlansType {
        DATED("DATED"), UNDATED("UNDATED");
        final String name;

        private PlansType(String n) {
            name = n;
        }

        public String toString() {
            return name;
        }
    }

    private static final long serialVersionUID = 1L;

    /**
     * Cached target Objective. It stays null when the target is missing or of another type, and in
     * that case every call to getObjective repeats the check.
     */
    private Objective objective = null;

    public Plans(GJaxbEdge model, UsecaseModelManager ucm) throws Exception {
        super(model, ucm);
        this.model.setMode(GJaxbRelationModeType.ASSOCIATION);
        objective = getObjective();
    }

    public Plans(String name, UsecaseModelManager ucm, AbstractCollaborativeNodeModel<?> source, AbstractCollaborativeNodeModel<?> target)
            throws Exception {
        super(name, ucm, source, target);
        this.model.setMode(GJaxbRelationModeType.ASSOCIATION);
        objective = getObjective();
    }

    public Plans(GJaxbEdge model, UsecaseModelManager ucm, AbstractCollaborativeNodeModel<?> source, AbstractCollaborativeNodeModel<?> target)
            throws Exception {
        super(model, ucm, source, target);
        this.model.setMode(GJaxbRelationModeType.ASSOCIATION);
        objective = getObjective();
    }

    public ObjectivesManager getObjectivesManager() throws Exception {
        // The source node's id is looked up in the use-case manager and cast, so the source must
        // resolve to an ObjectivesManager or the cast fails.
        return (ObjectivesManager) ucManager.findNodeInstanceById(this.model.getSource().getId());
    }

    /**
     * Replaces only the cached value; the edge's target in the model is left as it was.
     */
    public void setObjective(Objective objective) {
        this.objective = objective;
    }

    public PlansType getPlansType() {
        // The match is exact and case-sensitive, so any value other than "DATED", or no value at
        // all, reads as UNDATED.
        GJaxbProperty type = GenericModelHelper.findProperty("type", this.getModel().getProperty());
        if (type != null && "DATED".equals(type.getValue())) {
            return PlansType.DATED;
        } else {
            return PlansType.UNDATED;
        }
    }

    public Priority getPriority() {
        // The stored text is stripped before it is parsed as a float, so " 2.5 " gives a priority
        // of 2.5.
        return new Priority(Float.parseFloat(GenericModelHelper.findProperty("priority", this.getModel().getProperty()).getValue().strip()));
    }

    public void setPriority(Priority priority) {
        GenericModelHelper.findProperty("priority", this.getModel().getProperty(), true).setValue(priority.getValue().toString());
    }

    public boolean isAllDay() {
        String allDay = GenericModelHelper.findProperty("all day", this.getModel().getProperty(), true).getValue();
        // The comparison ignores case, so "Yes" and "YES" count as true and any other text counts
        // as false.
        return allDay != null && allDay.toLowerCase().equals("yes");
    }

    public LocalDateTime getExpectedEarliestStartDate() throws Exception {
        LocalDateTime localDateTime = null;
        GJaxbProperty earliestStartDateProp = GenericModelHelper.findProperty("expected earliest start date", this.getModel().getProperty());
        // A missing or blank property gives null rather than a date.
        if (earliestStartDateProp != null && !earliestStartDateProp.getValue().isBlank()) {
            localDateTime = LocalDateTime.parse(earliestStartDateProp.getValue());
            // Seconds and nanoseconds are dropped, so a stored time of 09:30:45.5 reads as 09:30.
            localDateTime = localDateTime.withSecond(0).withNano(0);
            if (this.isAllDay()) {
                // An all-day plan starts at 00:00 on the stored day, whatever time was stored.
                localDateTime = localDateTime.withHour(0).withMinute(0);
            }
        }
        return localDateTime;
    }

    public LocalDateTime getExpectedLatestEndDate() throws Exception {
        LocalDateTime localDateTime = null;
        GJaxbProperty latestEndDateProp = GenericModelHelper.findProperty("expected latest end date", this.getModel().getProperty());
        if (latestEndDateProp != null && !latestEndDateProp.getValue().isBlank()) {
            localDateTime = LocalDateTime.parse(latestEndDateProp.getValue());
            localDateTime = localDateTime.withSecond(0).withNano(0);
            if (this.isAllDay()) {
                // An all-day plan ends at 23:59 on the stored day, so together with the midnight
                // start the range covers the whole day at minute precision.
                localDateTime = localDateTime.withHour(23).withMinute(59);
            }
        }
        return localDateTime;
    }

    public LocalDateTime getExpectedStartDate() throws Exception {
        LocalDateTime localDateTime = null;
        GJaxbProperty startDateProp = GenericModelHelper.findProperty("expected start date", this.getModel().getProperty());
        if (startDateProp != null && !startDateProp.getValue().isBlank()) {
            localDateTime = LocalDateTime.parse(startDateProp.getValue());
            localDateTime = localDateTime.withSecond(0).withNano(0);
            if (this.isAllDay()) {
                localDateTime = localDateTime.withHour(0).withMinute(0);
            }
        }
        return localDateTime;
    }

    public void setExpectedStartDate(LocalDateTime startDate) {

        // The value is truncated before it is stored, so the stored text matches what
        // getExpectedStartDate returns; a null argument fails here.
        startDate = startDate.withSecond(0).withNano(0);
        GenericModelHelper.findProperty("expected start date", this.getModel().getProperty(), true).setValue(LocalDateTimeHelper.isoString(startDate));
        GenericModelHelper.findProperty("date type", this.getModel().getProperty(), true).setValue("FIXED");
        // Writing a start date also marks the plan as DATED, so getPlansType returns DATED from
        // then on.
        GenericModelHelper.findProperty("type", this.getModel().getProperty(), true).setValue("DATED");
    }

    public LocalDateTime getExpectedEndDate() throws Exception {
        LocalDateTime localDateTime = null;
        GJaxbProperty endDateProp = GenericModelHelper.findProperty("expected end date", this.getModel().getProperty());
        if (endDateProp != null && !endDateProp.getValue().isBlank()) {
            localDateTime = LocalDateTime.parse(endDateProp.getValue());
            localDateTime = localDateTime.withSecond(0).withNano(0);
            if (this.isAllDay()) {
                localDateTime = localDateTime.withHour(23).withMinute(59);
            }
        }
        return localDateTime;
    }

    public void setExpectedEndDate(LocalDateTime endDate) {
        endDate = endDate.withSecond(0).withNano(0);
        GenericModelHelper.findProperty("expected end date", this.getModel().getProperty(), true).setValue(LocalDateTimeHelper.isoString(endDate));
        GenericModelHelper.findProperty("date type", this.getModel().getProperty(), true).setValue("FIXED");
        // As with the start date, writing an end date sets the date type to FIXED and the plan
        // type to DATED.
        GenericModelHelper.findProperty("type", this.getModel().getProperty(), true).setValue("DATED");
    }

    /**
     * Unlike the start and end setters, this one leaves the "date type" and "type" properties
     * unchanged.
     */
    public void setExpectedLatestEndDate(LocalDateTime latestEndDate) {
        latestEndDate = latestEndDate.withSecond(0).withNano(0);
        GenericModelHelper.findProperty("expected latest end date", this.getModel().getProperty(), true)
                .setValue(LocalDateTimeHelper.isoString(latestEndDate));
    }

    public Objective getObjective() throws Exception {
        if (objective == null) {
            // The Objective is resolved only when the target node's type equals the collaborative
            // Objective type.
            if (this.model.getTarget() != null && this.model.getTarget().getType().equals(GenericModelHelper.collab("Objective")))
                objective = ucManager.findInstanceByIdAndType(this.model.getTarget().getId(), Objective.class);
        }
        return objective;
    }

    public String toString() {
        try {
            // toString cannot throw checked exceptions, so any failure while resolving the
            // Objective is rethrown unchecked.
            return super.toString() + " for " + getObjective();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
