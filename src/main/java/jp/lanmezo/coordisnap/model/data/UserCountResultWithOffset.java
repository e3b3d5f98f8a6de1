/*
 * Paged response of users with view counts.
 */
package jp.lanmezo.coordisnap.model.data;

import java.util.List;

public class UserCountResultWithOffset extends ApiResultWithOffset {
    public List<UserViewCount> users;
}
