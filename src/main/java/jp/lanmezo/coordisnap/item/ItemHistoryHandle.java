/*
 * Reports a viewed shop item to the server as browsing history. The class has a private
 * constructor, exposes only a static method, sends one request and ignores the reply.
 */
package jp.lanmezo.coordisnap.item;

import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.JustMessage;

import retrofit.client.Response;

/**
 * 閲覧履歴とか送る.
 */
public class ItemHistoryHandle {
	private ItemHistoryHandle() {
	}

	public static void sendHistory(int onlineId) {
		CoordiSnapAPI api = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
		// The id is sent as a decimal string; the reply is discarded and nothing is returned to
		// the caller.
		api.shopOnlineHistory(String.valueOf(onlineId), new ApiCallback<JustMessage>() {
			@Override
			public void success(JustMessage justMessage, Response response) {

			}

		});
	}

}
