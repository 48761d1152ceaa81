/*
 * Condition carrying one integer timeout, as read from the timeout setting by
 * Condition.constructCondition; no unit is set here.
 */
package com.garvovia.echovoicemail.configuration.actions.conditions;

import com.garvovia.echovoicemail.configuration.actions.conditions.base.Condition;

public class TimeoutCondition
		extends Condition {
	private int m_timeout;

	public int getTimeout() {
		return m_timeout;
	}

	public void setTimeout(int timeout) {
		this.m_timeout = timeout;
	}

	public TimeoutCondition() {
	}

	public TimeoutCondition(int timeout) {
		this.m_timeout = timeout;
	}

	@Override
	public String toString() {
		return "TimeoutCondition [timeout=" + m_timeout + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 37;
		int result = 1;
		// Timeout 10 gives 37 * 1 + 10 = 47; equals likewise compares only the timeout, so two
		// conditions with the same value are equal.
		result = prime * result + m_timeout;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		boolean isEqual = false;
		if (obj != null && obj instanceof TimeoutCondition) {
			if (this == obj) return true;

			if (getClass() != obj.getClass()) {
				isEqual = false;
			}
			else {
				TimeoutCondition objCond = (TimeoutCondition) obj;

				if (objCond.m_timeout == m_timeout) {
					isEqual = true;
				}
			}
		}
		return isEqual;
	}
}
