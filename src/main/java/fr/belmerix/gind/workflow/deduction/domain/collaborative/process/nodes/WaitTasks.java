package fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Shared support for the "Wait tasks" : a business function whose type is
 * "Mediation" and a task operated with <code>Wait Until</code>. This class
 * centralizes their recognition and the transfer of the wait properties
 * (condition and polling period).
 */
public final class WaitTasks {

	public static final String MEDIATION = "Mediation";

	public static final String WAIT_UNTIL_OPERATION = "Wait Until";

	public static final String WAIT_CONDITION = "Wait Condition";

	public static final String WAIT_POLLING_SECONDS = "Wait Polling (s)";

	public static final String DEFAULT_WAIT_POLLING_SECONDS = "5";

	private WaitTasks() {
	}

	/**
	 * Predictive evaluation of a wait condition : the date-ordered successive
	 * values (Boolean) of the watched condition, with the horizon of the
	 * forecast.
	 */
	public record ConditionForecast(List<LocalDateTime> dates, List<Boolean> values, LocalDateTime horizon) {

		/**
		 * First instant at or after <code>from</code> where the condition is
		 * predicted true, or <code>null</code> if no forecast value is true.
		 * If the sample in effect at <code>from</code> is already true,
		 * <code>from</code> itself is returned.
		 */
		public LocalDateTime trueFrom(LocalDateTime from) {
			// 'at' becomes the index of the last sample dated at or before 'from', or -1 if every
			// sample is later. The search assumes dates are ascending, and values needs at least
			// as many entries as dates.
			int at = -1;
			for (int i = 0; i < dates.size(); i++) {
				if (!dates.get(i).isAfter(from)) {
					at = i;
				}
			}
			// The sample in effect at 'from' is already true
			if (at >= 0 && Boolean.TRUE.equals(values.get(at))) {
				return from;
			}
			// For samples 10:00 false, 10:05 false, 10:10 true and from=10:07, at=1 and the result
			// is 10:10.
			for (int i = at + 1; i < dates.size(); i++) {
				if (Boolean.TRUE.equals(values.get(i))) {
					// A sample dated before 'from' is clamped to 'from', so the result is never
					// earlier than 'from'.
					return dates.get(i).isBefore(from) ? from : dates.get(i);
				}
			}
			// Foreseen false over the whole forecast : no date to announce
			return null;
		}
	}

	/**
	 * Produces the forecast of a wait condition.
	 */
	@FunctionalInterface
	public interface ConditionForecaster {

		/**
		 * @return the successive values and the horizon of the forecast of the
		 * given condition
		 */
		ConditionForecast forecast(String usecaseId, String processId, String taskId, GJaxbNode function, GJaxbNode task) throws Exception;
	}

	/**
	 * It is volatile so that a forecaster set on one thread is seen by the others. It stays null
	 * until set.
	 */
	private static volatile ConditionForecaster conditionForecaster = null;

	public static void setConditionForecaster(ConditionForecaster forecaster) {
		conditionForecaster = forecaster;
	}

	public static ConditionForecaster getConditionForecaster() {
		return conditionForecaster;
	}

	public static boolean isMediation(Function function) {
		GJaxbProperty type = function != null && function.getModel() != null
				? GenericModelHelper.findProperty("type", function.getModel().getProperty())
				: null;
		// The match is exact and case-sensitive. A null function or model gives false.
		return type != null && MEDIATION.equals(type.getValue());
	}

	public static boolean isWaitTask(Task task) {
		GJaxbProperty operation = task != null && task.getModel() != null
				? GenericModelHelper.findProperty("operation", task.getModel().getProperty())
				: null;
		return operation != null && WAIT_UNTIL_OPERATION.equals(operation.getValue());
	}

	/**
	 * Copies the wait addressing (condition and polling) from the source function
	 * onto the deployed task's model.
	 */
	static void copyWaitProperties(GJaxbNode function, GJaxbNode task) {
		GJaxbProperty condition = GenericModelHelper.findProperty(WAIT_CONDITION, function.getProperty());
		// The task value is always overwritten, so a missing condition becomes an empty string
		// rather than leaving an earlier one.
		GenericModelHelper.findProperty(WAIT_CONDITION, task.getProperty(), true).setValue(condition == null || condition.getValue() == null ? "" : condition.getValue());
		GJaxbProperty polling = GenericModelHelper.findProperty(WAIT_POLLING_SECONDS, function.getProperty());
		// A missing or blank polling period falls back to "5". Other values are stripped but not
		// checked as numbers, so " 10 " becomes "10".
		GenericModelHelper.findProperty(WAIT_POLLING_SECONDS, task.getProperty(), true).setValue(polling == null || polling.getValue() == null || polling.getValue().isBlank() ? DEFAULT_WAIT_POLLING_SECONDS : polling.getValue().strip());
	}
}
