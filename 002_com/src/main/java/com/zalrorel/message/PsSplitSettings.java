package com.zalrorel.message;

import java.util.Properties;

public class PsSplitSettings {
	public enum SplitPosition {
		START, END;
		public static SplitPosition fromString(String positionString) {
			return Enum.valueOf(SplitPosition.class, positionString);
		}
	}

	private boolean pageSplit;
	private String psPageStart = "";
	private String psPageEnd = "";
	private SplitPosition splitPosition = SplitPosition.END;
	/**
	 * Get the value of pageSplit
	 *
	 * @return the value of pageSplit
	 */
	public final boolean isPageSplit() {
		return pageSplit;
	}
	/**
	 * Set the value of pageSplit
	 *
	 * @param argPageSplit Value to assign to this.pageSplit
	 */
	public final void setPageSplit(final boolean argPageSplit) {
		this.pageSplit = argPageSplit;
	}
	/**
	 * Get the value of psPageStart
	 *
	 * @return the value of psPageStart
	 */
	public final String getPsPageStart() {
		return psPageStart;
	}
	/**
	 * Set the value of psPageStart
	 *
	 * @param argPsPageStart Value to assign to this.psPageStart
	 */
	public final void setPsPageStart(final String argPsPageStart) {
		this.psPageStart = argPsPageStart;
	}
	/**
	 * Get the value of psPageEnd
	 *
	 * @return the value of psPageEnd
	 */
	public final String getPsPageEnd() {
		return psPageEnd;
	}
	/**
	 * Set the value of psPageEnd
	 *
	 * @param argPsPageEnd Value to assign to this.psPageEnd
	 */
	public final void setPsPageEnd(final String argPsPageEnd) {
		this.psPageEnd = argPsPageEnd;
	}
	/**
	 * Get the value of splitPosition
	 *
	 * @return the value of splitPosition
	 */
	public final SplitPosition getSplitPosition() {
		return splitPosition;
	}
	/**
	 * Set the value of splitPosition
	 *
	 * @param argSplitPosition Value to assign to this.splitPosition
	 */
	public final void setSplitPosition(final SplitPosition argSplitPosition) {
		this.splitPosition = argSplitPosition;
	}
	public void load(Properties props) {
		// 0 = off, 1 = split at page start, anything else = split at page end
		int checkState = Integer.parseInt(props.getProperty("usePSSplit", "0"));
		setPageSplit(checkState > 0);
		setSplitPosition(checkState == 1 ? SplitPosition.START : SplitPosition.END);
		setPsPageEnd(props.getProperty("psPageEnd", ""));
		setPsPageStart(props.getProperty("psPageStart", ""));
	}
	public void save(Properties props) {
		if (isPageSplit()) {
			props.setProperty("usePSSplit", getSplitPosition() == SplitPosition.START ? "1" : "2");
		} else {
			props.setProperty("usePSSplit", "0");
		}
		props.setProperty("psPageStart", getPsPageStart());
		props.setProperty("psPageEnd", getPsPageEnd());
	}
}
