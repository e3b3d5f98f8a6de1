/*
 * Offset-carrying API result holding a page of collections.
 */
package jp.lanmezo.coordisnap.model.data;

import java.util.List;

public class CollectionResultWithOffset extends ApiResultWithOffset {

	public List<Collection> collections;
}
