package fr.sollafen.hippsystems;

import java.util.ArrayList;
import java.util.List;

/**
 * Records each callback as a line: "start", "progress 50.0", "success" or "fail " and the reason.
 */
public class RecordingCallBack implements HSCallBack<HSCallBackResponseBase> {

	public final List<String> events = new ArrayList<>();

	@Override
	public void onStart(HSCallBackResponseBase response) {
		events.add("start");
	}

	@Override
	public void onProgress(HSCallBackResponseBase response) {
		// Java prints the double with a decimal, so a full file reads "progress 100.0".
		events.add("progress " + response.getProgress());
	}

	@Override
	public void onSuccess(HSCallBackResponseBase response) {
		events.add("success");
	}

	@Override
	public void onFail(HSCallBackResponseBase response) {
		// A null reason gives "fail null".
		events.add("fail " + response.getFailReason());
	}

}
