/*
 * Sends a new push registration id, together with the previous one, to the CoordiSnapAPI
 * notificationAndroidDevice call, and the result goes to the caller's callback.
 */
package jp.lanmezo.coordisnap.util;

import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;

public class PushServiceUtil {

	public static void regIdToServer(String newId, String beforeId, ApiCallback apiCallback){
		CoordiSnapAPI api = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
        api.notificationAndroidDevice(newId, beforeId, apiCallback);
	}
}
