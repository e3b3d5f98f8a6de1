/*
 * A JSON-mapped user profile that derives following, blocking and self flags from the server's
 * status strings, and sends follow and block changes through the API. follow, unfollow, block and
 * unblock set the flag before the request, undo it in failure, and report to an optional listener.
 * fetchById loads a profile statically. fetchRecentCoords fills a transient list that
 * getRecentCoords returns. getCount compares today's like count with values kept in preferences.
 */
package jp.lanmezo.coordisnap.model.data;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.util.DateUtils;
import jp.lanmezo.coordisnap.util.PreferencesUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserInfo extends JsonObject {
	public Count count;
	public Today today;
	public List<Channel> followChannels;
	public String profile_thumbnail;
	public String webUrl;
	public User user;
	public String followStatus;
	public String blockStatus;

	public String url;

	public boolean following;
	public boolean blocking;
	public boolean isLoginUser;
	/**
	 * Marked transient so it is left out of serialization; null until fetchRecentCoords succeeds.
	 */
	private transient List<String> recentCoords;

	public static final String FOLLOWING = "following";
	public static final String NOT_FOLLOWING = "not_following";

	@Override
	public void onFieldsCreated() {
		super.onFieldsCreated();
		// Each flag is recomputed from its string, and a null string gives false; for example,
		// followStatus "self" gives isLoginUser true and following false.
		following = followStatus != null && followStatus.equals(FOLLOWING);
		blocking = blockStatus != null && blockStatus.equals("blocking");
		isLoginUser = followStatus != null && followStatus.equals("self");
	}

	public void setFollowStatus(boolean follow) {
		if (follow) {
			followStatus = FOLLOWING;
		} else {
			followStatus = NOT_FOLLOWING;
		}
		// Re-derives every flag, so following matches the new string while blocking and
		// isLoginUser are recomputed from their current strings.
		onFieldsCreated();
	}

	public static void fetchById(long userId, final OnFetchCompleteListener listener) {
		CoordiSnapAPI coordiSnapAPI = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
		// The listener gets (null, userInfo) on success and (error, null) on failure.
		coordiSnapAPI.userDetail(userId, new ApiCallback<UserInfo>() {
			@Override
			public void success(UserInfo userInfo, Response response) {
				if (listener != null) {
					listener.onComplete(null, userInfo);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				if (listener != null) {
					listener.onComplete(error, null);
				}
			}
		});
	}

	/**
	 * ユーザーをブロック
	 */
	public void block(long userId, final OnCompleteListener listener) {
		// Set before the request so the UI can react at once; failure reverts it.
		blocking = true;
		final CoordiSnapAPI coordiSnapAPI = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
		coordiSnapAPI.blockAdd(userId, new ApiCallback<JustMessage>() {
			@Override
			public void success(JustMessage justMessage, Response response) {
				// The status string travels with the user info, and blocking is derived from it.
				blockStatus = "blocking";
				if (listener != null) {
					listener.onComplete(null);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				// Undoes the early flag change because the server did not apply the block.
				blocking = false;

				if (listener != null) {
					listener.onComplete(error);
				}
			}
		});
	}

	/**
	 * ユーザーブロックを解除
	 */
	public void unblock(long userId, final OnCompleteListener listener) {
		blocking = false;
		final CoordiSnapAPI coordiSnapAPI = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
		coordiSnapAPI.blockRemove(userId, new ApiCallback<JustMessage>() {
			@Override
			public void success(JustMessage justMessage, Response response) {
				// Keeps the string in step with blocking, so a later onFieldsCreated derives
				// false.
				blockStatus = "not_blocking";
				if (listener != null) {
					listener.onComplete(null);
				}
			}

			@Override
			public void failure(RetrofitError error) {

				// Restores the blocked state because the server did not remove the block.
				blocking = true;

				if (listener != null) {
					listener.onComplete(error);
				}
			}
		});
	}

	public void follow(long userId, final OnCompleteListener listener) {
		// Set before the request and reverted in failure; followStatus is left unchanged here.
		following = true;
		final CoordiSnapAPI coordiSnapAPI = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
		coordiSnapAPI.followAdd(userId, new ApiCallback<JustMessage>() {
			@Override
			public void success(JustMessage justMessage, Response response) {
				if (listener != null) {
					listener.onComplete(null);
				}
			}

			@Override
			public void failure(RetrofitError error) {

				following = false;

				if (listener != null) {
					listener.onComplete(error);
				}
			}
		});
	}

	public void unfollow(long userId, final OnCompleteListener listener) {
		following = false;
		final CoordiSnapAPI coordiSnapAPI = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
		coordiSnapAPI.followRemove(userId, new ApiCallback<JustMessage>() {
			@Override
			public void success(JustMessage justMessage, Response response) {
				if (listener != null) {
					listener.onComplete(null);
				}
			}

			@Override
			public void failure(RetrofitError error) {

				following = true;

				if (listener != null) {
					listener.onComplete(error);
				}
			}
		});
	}

	/**
	 * Returns how many likes in today_good are new since the stored count, or all of them on the
	 * first call of a new MMDD date; for example, a stored 5 with today_good 8 gives 3, and
	 * today_good 4 gives 0.
	 */
	public int getCount(int today_good) {
		int tmp, diff;
		String date = DateUtils.getDateStringMMDD();
		String saveDate = PreferencesUtils.getTodayPrevDate();
		// A new date is stored, and every like counts as new.
		if (!date.equals(saveDate)) {
			PreferencesUtils.putTodayPrevDate(date);
			tmp = today_good;
		} else {
			tmp = PreferencesUtils.getTodayPrevGoodCount();
			diff = today_good - tmp;
			// A zero or negative difference becomes 0.
			if (diff > 0) {
				tmp = today_good - tmp;
			} else {
				tmp = 0;
			}
		}
		return tmp;
	}

	/**
	 * Fetches the thumbnail URLs of the user's four newest coordinates; getRecentCoords returns them.
	 */
	public void fetchRecentCoords(final OnCompleteListener listener) {
		final CoordiSnapAPI coordiSnapAPI = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
		// Asks for at most 4 coordinates of user.userId, so user must be set before this call.
		coordiSnapAPI.listUser(user.userId, 4, null, new ApiCallback<CoordinateResultWithOffset>() {
			@Override
			public void success(CoordinateResultWithOffset result, Response response) {
				// Each success replaces the list; coordinates without a middle thumbnail are
				// skipped, so fewer than four URLs can result.
				recentCoords = new ArrayList<>();
				for (Coordinate coordinate : result.coordinates) {
					if (coordinate.thumbnail.middle != null) {
						recentCoords.add(coordinate.thumbnail.middle.url);
					}
				}
				if (listener != null) {
					listener.onComplete(null);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				// On failure recentCoords keeps its previous value.
				if (listener != null) {
					listener.onComplete(error);
				}
			}
		});
	}

	/**
	 * Null before the first successful fetchRecentCoords.
	 */
	public List<String> getRecentCoords() {
		return recentCoords;
	}

	public interface OnFetchCompleteListener {
		void onComplete(RetrofitError error, UserInfo userInfo);
	}

	/**
	 * error is null on success.
	 */
	public interface OnCompleteListener {
		void onComplete(Throwable error);
	}
}
