package fr.sollafen.hipponet;

/**
 * Holds one meeting as read by Gson from the JSON feed; Gson fills fields by their names, so
 * renaming a field changes which JSON key it reads.
 */
public class HipponetMeeting {

	private String version;

	private int number;

	private String id;

	private String sic;

	private String physicalSic;

	private String trackName;

	private String shortTrackName;

	/**
	 * Kept as the raw string from the feed; callers strip the date and the Z and T characters
	 * themselves.
	 */
	private String dateTime;

	private String dayType;

	private boolean cancelled;

	/**
	 * Stays empty when the JSON has no races entry.
	 */
	private HipponetRace[] races = new HipponetRace[0];

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @return the number
	 */
	public int getNumber() {
		return number;
	}

	/**
	 * @param number the number to set
	 */
	public void setNumber(int number) {
		this.number = number;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the sic
	 */
	public String getSic() {
		return sic;
	}

	/**
	 * @param sic the sic to set
	 */
	public void setSic(String sic) {
		this.sic = sic;
	}

	/**
	 * @return the physicalSic
	 */
	public String getPhysicalSic() {
		return physicalSic;
	}

	/**
	 * @param physicalSic the physicalSic to set
	 */
	public void setPhysicalSic(String physicalSic) {
		this.physicalSic = physicalSic;
	}

	/**
	 * @return the trackName
	 */
	public String getTrackName() {
		return trackName;
	}

	/**
	 * @param trackName the trackName to set
	 */
	public void setTrackName(String trackName) {
		this.trackName = trackName;
	}

	/**
	 * @return the shortTrackName
	 */
	public String getShortTrackName() {
		return shortTrackName;
	}

	/**
	 * @param shortTrackName the shortTrackName to set
	 */
	public void setShortTrackName(String shortTrackName) {
		this.shortTrackName = shortTrackName;
	}

	/**
	 * @return the dateTime
	 */
	public String getDateTime() {
		return dateTime;
	}

	/**
	 * @param dateTime the dateTime to set
	 */
	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	/**
	 * @return the dayType
	 */
	public String getDayType() {
		return dayType;
	}

	/**
	 * @param dayType the dayType to set
	 */
	public void setDayType(String dayType) {
		this.dayType = dayType;
	}

	/**
	 * @return the cancelled
	 */
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * @param cancelled the cancelled to set
	 */
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	/**
	 * @return the races
	 */
	public HipponetRace[] getRaces() {
		return races;
	}

	/**
	 * @param races the races to set
	 */
	public void setRaces(HipponetRace[] races) {
		this.races = races;
	}

}
