/*
 * Condition with no data of its own: its only field always holds the class's canonical name. So
 * every BusyCondition hashes to 41 plus that name's hash and equals every other BusyCondition,
 * while a subclass instance never equals one, because equals compares exact classes.
 */
package com.garvovia.echovoicemail.configuration.actions.conditions;

import com.garvovia.echovoicemail.configuration.actions.conditions.base.Condition;

public class BusyCondition
		extends Condition {

	private String m_name = BusyCondition.class.getCanonicalName();

	@Override
	public String toString() {
		return String.format("Busy condition: %s", m_name);
	}

	@Override
	public int hashCode() {
		final int prime = 41;
		int result = 1;
		result = prime * result + ((m_name == null) ? 0 : m_name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		boolean isEqual = false;
		if (obj != null && obj instanceof BusyCondition) {
			if (this == obj) return true;

			if (getClass() != obj.getClass()) {
				isEqual = false;
			}
			else {
				BusyCondition objCond = (BusyCondition) obj;

				String objCondName = objCond.m_name;
				if ((objCondName == null && m_name == null)
				|| (objCondName != null && objCondName.equals(m_name))) {
					isEqual = true;
				}
			}
		}
		return isEqual;
	}
}
