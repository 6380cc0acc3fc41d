package fr.belmerix.gind.workflow.report;

import java.util.ArrayList;
import java.util.List;

/**
 * Report schema type {@code messageType}: a text line that may hold nested sub-messages, so a
 * report can print as an indented tree.
 */
public class GJaxbMessageType {

	private String content;
	private List<GJaxbMessageType> subMessage;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public List<GJaxbMessageType> getSubMessage() {
		if (subMessage == null) {
			subMessage = new ArrayList<GJaxbMessageType>();
		}
		return subMessage;
	}

}
