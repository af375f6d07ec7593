package fr.sollafen.hipponet;

/**
 * Holds one race of a meeting as read by Gson from the JSON feed.
 */
public class HipponetRace {

	/**
	 * Number within the meeting; the mail shows it after the meeting's, as R1C2.
	 */
	private int number;

	private String specialty;

	private String discipline;

	/**
	 * Gson leaves 0 here when the key is missing.
	 */
	private int distance;

	private String shortName;

	/**
	 * @return the number
	 */
	public int getNumber() {
		return number;
	}

	/**
	 * @return the specialty
	 */
	public String getSpecialty() {
		return specialty;
	}

	/**
	 * @return the discipline
	 */
	public String getDiscipline() {
		return discipline;
	}

	/**
	 * @return the distance
	 */
	public int getDistance() {
		return distance;
	}

	/**
	 * @return the shortName
	 */
	public String getShortName() {
		return shortName;
	}

}
