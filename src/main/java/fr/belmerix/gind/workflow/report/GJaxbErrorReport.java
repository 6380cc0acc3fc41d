/*
 * Holds nested plain containers for the report schema. The report has a name, an optional error, a
 * message list and a Repair. Repair holds three optional groups, and each group is a list of small
 * wrappers around one GJaxbNode, or, for impacted goods, a function node paired with a good node.
 * Lists are created on their first read, while single-valued members stay null until set; the
 * isSet methods test for that.
 */
package fr.belmerix.gind.workflow.report;

import java.util.ArrayList;
import java.util.List;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

/**
 * Report schema element {@code errorReport}: why a deduction found no (complete) solution, as
 * messages, an error and repair proposals (the model nodes to complete).
 */
public class GJaxbErrorReport {

	private String solutionName;
	/**
	 * Null when no error is set, so readers test it before use.
	 */
	private GJaxbError error;
	private List<GJaxbMessageType> reportMessage;
	/**
	 * Unlike the message list, repair is not created on demand; it must be set before its groups
	 * are read.
	 */
	private GJaxbErrorReport.Repair repair;

	public String getSolutionName() {
		return solutionName;
	}

	public void setSolutionName(String solutionName) {
		this.solutionName = solutionName;
	}

	public GJaxbError getError() {
		return error;
	}

	public void setError(GJaxbError error) {
		this.error = error;
	}

	/**
	 * Never returns null. The list is created on the first call, and callers add to the live list
	 * returned.
	 */
	public List<GJaxbMessageType> getReportMessage() {
		if (reportMessage == null) {
			reportMessage = new ArrayList<GJaxbMessageType>();
		}
		return reportMessage;
	}

	public GJaxbErrorReport.Repair getRepair() {
		return repair;
	}

	public void setRepair(GJaxbErrorReport.Repair repair) {
		this.repair = repair;
	}

	/**
	 * Repair proposals: functions no actor provides, goods impacted by an objective that no actor
	 * may act on, and objectives no function satisfies.
	 */
	public static class Repair {

		/**
		 * All three groups start null and are not created on demand. The matching isSet method
		 * tells whether a group exists before its list is read.
		 */
		private GJaxbErrorReport.Repair.NoneActorForFunction noneActorForFunction;
		private GJaxbErrorReport.Repair.NoneActorAuthorizedToActOnTheGoodImpactedByTheObjective noneActorAuthorizedToActOnTheGoodImpactedByTheObjective;
		private GJaxbErrorReport.Repair.NoneFunctionForObjective noneFunctionForObjective;

		public GJaxbErrorReport.Repair.NoneActorForFunction getNoneActorForFunction() {
			return noneActorForFunction;
		}

		public void setNoneActorForFunction(GJaxbErrorReport.Repair.NoneActorForFunction noneActorForFunction) {
			this.noneActorForFunction = noneActorForFunction;
		}

		public boolean isSetNoneActorForFunction() {
			return noneActorForFunction != null;
		}

		public GJaxbErrorReport.Repair.NoneActorAuthorizedToActOnTheGoodImpactedByTheObjective getNoneActorAuthorizedToActOnTheGoodImpactedByTheObjective() {
			return noneActorAuthorizedToActOnTheGoodImpactedByTheObjective;
		}

		public void setNoneActorAuthorizedToActOnTheGoodImpactedByTheObjective(
				GJaxbErrorReport.Repair.NoneActorAuthorizedToActOnTheGoodImpactedByTheObjective noneActorAuthorizedToActOnTheGoodImpactedByTheObjective) {
			this.noneActorAuthorizedToActOnTheGoodImpactedByTheObjective = noneActorAuthorizedToActOnTheGoodImpactedByTheObjective;
		}

		public boolean isSetNoneActorAuthorizedToActOnTheGoodImpactedByTheObjective() {
			return noneActorAuthorizedToActOnTheGoodImpactedByTheObjective != null;
		}

		public GJaxbErrorReport.Repair.NoneFunctionForObjective getNoneFunctionForObjective() {
			return noneFunctionForObjective;
		}

		public void setNoneFunctionForObjective(GJaxbErrorReport.Repair.NoneFunctionForObjective noneFunctionForObjective) {
			this.noneFunctionForObjective = noneFunctionForObjective;
		}

		public boolean isSetNoneFunctionForObjective() {
			return noneFunctionForObjective != null;
		}

		/** Functions for which no actor was found. */
		public static class NoneActorForFunction {

			private List<GJaxbErrorReport.Repair.NoneActorForFunction.Function> function;

			/**
			 * Created on the first call; an empty list means no function is reported. Callers add
			 * to the returned list.
			 */
			public List<GJaxbErrorReport.Repair.NoneActorForFunction.Function> getFunction() {
				if (function == null) {
					function = new ArrayList<GJaxbErrorReport.Repair.NoneActorForFunction.Function>();
				}
				return function;
			}

			/** A function node. */
			public static class Function {

				private GJaxbNode node;

				public GJaxbNode getNode() {
					return node;
				}

				public void setNode(GJaxbNode node) {
					this.node = node;
				}

			}

		}

		/** Goods impacted by an objective on which no candidate actor of a function may act. */
		public static class NoneActorAuthorizedToActOnTheGoodImpactedByTheObjective {

			private List<GJaxbErrorReport.Repair.NoneActorAuthorizedToActOnTheGoodImpactedByTheObjective.ImpactedGood> impactedGood;

			/**
			 * Same on-demand list as the other groups. Each entry pairs one function with one
			 * good, and both start null until set.
			 */
			public List<GJaxbErrorReport.Repair.NoneActorAuthorizedToActOnTheGoodImpactedByTheObjective.ImpactedGood> getImpactedGood() {
				if (impactedGood == null) {
					impactedGood = new ArrayList<GJaxbErrorReport.Repair.NoneActorAuthorizedToActOnTheGoodImpactedByTheObjective.ImpactedGood>();
				}
				return impactedGood;
			}

			/** An impacted good paired with the function that needs an actor on it. */
			public static class ImpactedGood {

				private GJaxbErrorReport.Repair.NoneActorAuthorizedToActOnTheGoodImpactedByTheObjective.ImpactedGood.Function function;
				private GJaxbErrorReport.Repair.NoneActorAuthorizedToActOnTheGoodImpactedByTheObjective.ImpactedGood.Good good;

				public GJaxbErrorReport.Repair.NoneActorAuthorizedToActOnTheGoodImpactedByTheObjective.ImpactedGood.Function getFunction() {
					return function;
				}

				public void setFunction(GJaxbErrorReport.Repair.NoneActorAuthorizedToActOnTheGoodImpactedByTheObjective.ImpactedGood.Function function) {
					this.function = function;
				}

				public GJaxbErrorReport.Repair.NoneActorAuthorizedToActOnTheGoodImpactedByTheObjective.ImpactedGood.Good getGood() {
					return good;
				}

				public void setGood(GJaxbErrorReport.Repair.NoneActorAuthorizedToActOnTheGoodImpactedByTheObjective.ImpactedGood.Good good) {
					this.good = good;
				}

				/** The function node. */
				public static class Function {

					/**
					 * This Function is a separate type from NoneActorForFunction.Function even
					 * though both wrap one node, so one cannot be passed where the other is
					 * expected.
					 */
					private GJaxbNode node;

					public GJaxbNode getNode() {
						return node;
					}

					public void setNode(GJaxbNode node) {
						this.node = node;
					}

				}

				/** The impacted good (asset or role) node. */
				public static class Good {

					/**
					 * Like the function holder, it wraps a single node, null until set.
					 */
					private GJaxbNode node;

					public GJaxbNode getNode() {
						return node;
					}

					public void setNode(GJaxbNode node) {
						this.node = node;
					}

				}

			}

		}

		/** Objectives that no function satisfies. */
		public static class NoneFunctionForObjective {

			private List<GJaxbErrorReport.Repair.NoneFunctionForObjective.Objective> objective;

			/**
			 * Created on the first call; an empty list means no objective lacks a function.
			 */
			public List<GJaxbErrorReport.Repair.NoneFunctionForObjective.Objective> getObjective() {
				if (objective == null) {
					objective = new ArrayList<GJaxbErrorReport.Repair.NoneFunctionForObjective.Objective>();
				}
				return objective;
			}

			/** An objective node. */
			public static class Objective {

				private GJaxbNode node;

				public GJaxbNode getNode() {
					return node;
				}

				public void setNode(GJaxbNode node) {
					this.node = node;
				}

			}

		}

	}

}
