package fr.sollafen.blackmagic;

/**
 * One file found on a HyperDeck: its name, size, folder and the deck's address.
 */
public class HyperDeckFile {

	/**
	 * Host the file was listed from, as given to the client.
	 */
	private String hyperDeckAddress;

	private String name;

	/**
	 * Size in bytes, as listed by the deck.
	 */
	private long size;

	/**
	 * Folder under the deck's root, without slashes, as "ssd1".
	 */
	private String path;

	/**
	 * @return the hyperDeckAddress
	 */
	public String getHyperDeckAddress() {
		return hyperDeckAddress;
	}

	/**
	 * @param hyperDeckAddress the hyperDeckAddress to set
	 */
	public void setHyperDeckAddress(String hyperDeckAddress) {
		this.hyperDeckAddress = hyperDeckAddress;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the size
	 */
	public long getSize() {
		return size;
	}

	/**
	 * @param size the size to set
	 */
	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}

}
