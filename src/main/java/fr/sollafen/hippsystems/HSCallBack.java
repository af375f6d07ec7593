package fr.sollafen.hippsystems;

/**
 * Receives the steps of a long task, such as a download, each with the task's response.
 */
public interface HSCallBack<T> {

	/**
	 * The Hipponet download never calls this; the HyperDeck one calls it first.
	 */
	void onStart(T response);

	void onProgress(T response);

	void onSuccess(T response);

	void onFail(T response);

}
