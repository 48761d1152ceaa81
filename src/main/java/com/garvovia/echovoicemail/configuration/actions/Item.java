/*
 * Reads one item: its id and description attributes, then every action child element, each built
 * as an Action tied to the item's parent profile. Only actions that report themselves valid are
 * kept, in document order.
 */
package com.garvovia.echovoicemail.configuration.actions;

import com.garvovia.echovoicemail.configuration.SettingsBase;
import com.garvovia.echovoicemail.configuration.profiles.Profile;

import java.util.ArrayList;
import java.util.LinkedList;

import org.w3c.dom.Element;

public class Item
		extends SettingsBase {

	private String m_id;

	public String getId() {
		return m_id;
	}

	public void setId(String id) {
		this.m_id = id;
	}

	private String m_description;

	public String getDescription() {
		return m_description;
	}

	private Profile m_parentProfile;

	public Profile getParentProfile() {
		return m_parentProfile;
	}

	public void setDescription(String description) {
		this.m_description = description;
	}

	private ArrayList<Action> m_actions = new ArrayList<>();

	public ArrayList<Action> getActions() {
		return m_actions;
	}

	public Item(final Profile parentProfile, final Element itemElement) {
		// Must be set before parse runs, because parse hands it to each Action it creates.
		m_parentProfile = parentProfile;
		m_isValid = parse(itemElement);
	}

	private boolean parse(final Element element) {
		boolean isValid = true;
		try {
			// DOM getAttribute returns an empty string rather than null when the attribute is
			// absent.
			setId(element.getAttribute("id"));
			m_log.doExtendedLog(String.format("\n## Item [%s] ##", getId()));
			setDescription(element.getAttribute("description"));
			doValueLog(String.format("Description: %s", getDescription()));

			LinkedList<Element> actions = getElementNodes("action", element);
			if (actions != null) {
				for (Element action : actions) {
					Action actionToProcess = new Action(m_parentProfile, action);
					if (actionToProcess.isValid()) {
						m_actions.add(actionToProcess);
					}
					else {
						m_log.doErrorLog(String.format("Skipping invalid action"));
					}
				}
				// With two action elements of which one is invalid, one action is kept and the
				// item is valid; with none kept it is invalid.
				isValid = m_actions.size() > 0;
			}
			else {
				m_log.doErrorLog("Unable to parse actions in item");
			}
		}
		catch (Exception e) {
			isValid = false;
		}
		return isValid;
	}

}
