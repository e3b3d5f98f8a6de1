// Stand-in for the Facebook SDK's Sharer (not served by any registry here): the result type of a share.
package com.facebook.share;

public interface Sharer {

    /** A finished share: the id of the post it made. */
    final class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        @Override
        public String toString() {
            return "Sharer.Result{postId=" + postId + "}";
        }
    }
}
