/*
 * Paged response listing the users who gave a good.
 */
package jp.lanmezo.coordisnap.model.data;

import java.util.List;

public class GoodUsersCountResultWithOffset extends ApiResultWithOffset {
    public List<UserData> goodUsers;
}
