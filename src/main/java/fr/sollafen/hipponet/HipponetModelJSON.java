package fr.sollafen.hipponet;

/**
 * The root object of one feed file, as read by Gson.
 */
public class HipponetModelJSON {

	/**
	 * Gson leaves this null when the file has no meeting key, as with the "{}" files of the tests.
	 */
	private HipponetMeeting meeting;

	/**
	 * @return the meeting
	 */
	public HipponetMeeting getMeeting() {
		return meeting;
	}

}
