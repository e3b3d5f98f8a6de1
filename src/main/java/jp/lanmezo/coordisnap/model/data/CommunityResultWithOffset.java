/*
 * Offset-carrying API result holding a page of forum threads in BbsThreads.
 */
package jp.lanmezo.coordisnap.model.data;

import java.util.List;

public class CommunityResultWithOffset extends ApiResultWithOffset {

    public List<BbsThread> BbsThreads;
}
