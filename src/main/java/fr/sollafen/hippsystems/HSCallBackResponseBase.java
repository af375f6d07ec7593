package fr.sollafen.hippsystems;

/**
 * What a task hands to its callback: its source, its progress in percent and, on failure, the
 * reason.
 */
public class HSCallBackResponseBase {

	private Object source;

	/**
	 * Percent from 0 to 100, as 10.0 after a tenth of a file; 0 until set.
	 */
	private double progress;

	/**
	 * Null unless a failure sets it.
	 */
	private String failReason;

	/**
	 * @param source the task that reports, or null
	 */
	public HSCallBackResponseBase(Object source) {
		this.source = source;
	}

	/**
	 * @return the progress
	 */
	public double getProgress() {
		return progress;
	}

	/**
	 * @param progress the progress to set
	 */
	public void setProgress(double progress) {
		this.progress = progress;
	}

	/**
	 * @return the failReason
	 */
	public String getFailReason() {
		return failReason;
	}

	/**
	 * @param failReason the failReason to set
	 */
	public void setFailReason(String failReason) {
		this.failReason = failReason;
	}

}
