/*
 * Offset-aware paged result carrying a list of user-and-message pairs.
 */
package jp.lanmezo.coordisnap.model.data;

import java.util.List;

public class MessagesResultWithOffset extends ApiResultWithOffset {

    public List<Messages> messages;
}
