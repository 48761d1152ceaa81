/*
 * Builds one configured action from an XML element, or from an XML string that parseAction first
 * turns into a DOM element. The constructor runs parse, which reads an optional description, asks
 * Condition.constructCondition for at most one condition, then collects tasks from the child
 * elements through Task.constructTask. Validity, stored in m_isValid, depends only on the tasks:
 * an action with no condition but one valid task is valid, while one whose tasks were all skipped
 * is not.
 */
package com.garvovia.echovoicemail.configuration.actions;

import com.garvovia.echovoicemail.configuration.SettingsBase;
import com.garvovia.echovoicemail.configuration.actions.conditions.base.Condition;
import com.garvovia.echovoicemail.configuration.actions.tasks.base.Task;
import com.garvovia.echovoicemail.configuration.profiles.Profile;

import java.io.StringReader;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Action
		extends SettingsBase {

	//	CONDITION
	private Condition m_condition;

	public boolean hasCondition() {
		return m_condition != null;
	}

	public Condition getCondition() {
		return m_condition;
	}

	public void setCondition(Condition condition) {
		this.m_condition = condition;
	}

	//	TASKS
	private LinkedList<Task> m_tasks = new LinkedList<Task>();

	public LinkedList<Task> getTasks() {
		return m_tasks;
	}

	public void addTask(Task task) {
		m_tasks.add(task);
	}

	private String m_description;

	public String getDescription() {
		return m_description;
	}

	public void setDescription(String description) {
		this.m_description = description;
	}

	/**
	 * When the string is null, empty or not well-formed, parseAction yields null and the action
	 * always ends invalid, because getTasks dereferences the element and parse turns the exception
	 * into false.
	 */
	public Action(final Profile parentProfile, final String action) {
		this(parentProfile, parseAction(action));
	}

	public Action(final Profile parentProfile, final Element actionElement) {
		this.m_isValid = parse(parentProfile, actionElement);
	}

	/**
	 * Returns the root element of the given XML text, or null when the text is null or empty or
	 * when any step throws, including an unsupported parser feature; errors are logged and never
	 * rethrown.
	 */
	public static Element parseAction(final String action) {
		Element element = null;
		m_log.doExtendedLog(String.format("Parsing action from the string"));
		if (action != null && !action.isEmpty()) {
			m_log.doExtendedLog(String.format("Action: %s", action));

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			try {
				// do not resolve external entities or DTDs
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				dbFactory.setExpandEntityReferences(false);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document document = dBuilder.parse(new InputSource(
						new StringReader(action)));
				element = document.getDocumentElement();
				element.normalize();
			}
			catch (Exception e) {
				m_log.doErrorLog(String.format(
						"Unable to parse configuration because %s",
						e.getMessage()));
			}
		}
		return element;
	}

	private boolean parse(final Profile parentProfile, final Element actionElement) {
		boolean isValid = false;
		try {
			// "Condition" is passed as the default, so that word is logged and reported for an
			// action without a description.
			setDescription(getOptionalString("description", "Condition",
					actionElement));
			m_log.doExtendedLog(String.format("\n---- Action [%s] ----",
							getDescription()));

			m_condition = Condition.constructCondition(actionElement);
			if (m_condition != null) {
				m_log.doExtendedLog(String.format("Condition: %s",
						m_condition.toString()));
			}
			getTasks(parentProfile, actionElement);

			// Tasks that failed construction or validation were never added, so this counts only
			// usable tasks.
			isValid = m_tasks.size() > 0;
		}
		catch (Exception e) {
			isValid = false;
		}
		return isValid;
	}

	private void getTasks(final Profile parentProfile, final Element actionElement) {
		NodeList nodes = actionElement.getChildNodes();
		if (nodes != null) {
			// Only element children are considered, so whitespace text and comments between task
			// tags are passed over, and tasks keep document order.
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Task task = Task.constructTask(parentProfile,
							(Element) node);
					// A null from constructTask is dropped silently, while an invalid task is
					// dropped with an error log.
					if (task != null) {
						if (task.isValid()) {
							m_tasks.add(task);
						}
						else {
							m_log.doErrorLog(String.format(
									"Skipping invalid task"));
						}
					}
				}
			}
		}
	}

	@Override
	public String toString() {
		return "Action [condition="
				+ (m_condition == null ? "null" : m_condition.toString())
				+ ", tasks=" + m_tasks.toString() + "]";
	}
}
