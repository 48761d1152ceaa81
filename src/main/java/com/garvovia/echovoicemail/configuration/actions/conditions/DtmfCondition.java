/*
 * Condition holding a DTMF string and a flag saying whether that string is to be treated as a
 * regular expression, as read by Condition.constructCondition.
 */
package com.garvovia.echovoicemail.configuration.actions.conditions;

import com.garvovia.echovoicemail.configuration.actions.conditions.base.Condition;

public class DtmfCondition
		extends Condition {

	private String m_dtmf;

	public String getDtmf() {
		return m_dtmf;
	}

	public void setDtmf(String dtmf) {
		this.m_dtmf = dtmf;
	}

	private boolean m_isRegex;

	public void setIsRegex(boolean isRegex) {
		this.m_isRegex = isRegex;
	}

	public boolean isRegex() {
		return m_isRegex;
	}

	public DtmfCondition() {
	}

	public DtmfCondition(String dtmf, boolean isRegex) {
		this.m_dtmf = dtmf;
		this.m_isRegex = isRegex;

	}

	@Override
	public String toString() {
		return "DtmfCondition [dtmf=" + m_dtmf + "]";
	}

	/**
	 * Hash and equality use only the dtmf string, so new DtmfCondition("1", true) equals new
	 * DtmfCondition("1", false) and both hash to 31 plus "1".hashCode().
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((m_dtmf == null) ? 0 : m_dtmf.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		boolean isEqual = false;
		if (obj != null && obj instanceof DtmfCondition) {
			if (this == obj) return true;

			// An exact class match is required, so a subclass instance never equals a
			// DtmfCondition.
			if (getClass() != obj.getClass()) {
				isEqual = false;
			}
			else {
				DtmfCondition objCond = (DtmfCondition) obj;

				String objCondDtmf = objCond.m_dtmf;
				if ((objCondDtmf == null && m_dtmf == null)
				|| objCondDtmf != null && objCondDtmf.equals(m_dtmf)) {
					isEqual = true;
				}
			}
		}
		return isEqual;

	}
}
