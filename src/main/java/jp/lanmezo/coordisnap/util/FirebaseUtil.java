/*
 * Builds Firebase Realtime Database references for per-user chat lists and keeps two users' lists
 * in step. Each list sits under a root key made of the user id followed by the chat list name,
 * with partners stored under users, keyed by partner id. checkIfUserExits reads the signed-in
 * user's entry for a partner once and, if it is absent, writes each user into the other's list.
 * initChatRoomName gives both sides the same room key.
 */
package jp.lanmezo.coordisnap.util;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import jp.lanmezo.coordisnap.chat.model.ChatUser;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.data.User;

public class FirebaseUtil {
    /**
     * Picks dev or production node names. It is read by the static initialisers below, so changing
     * it later does not change those names.
     */
    private static boolean DEBUG = false;
    private static final String USER_CHILD = "users";
    private static final String CHATLIST_CHILD = DEBUG ? "devchatlist" : "chatList";
    public static final String MESSAGES_CHILD = DEBUG ? "dev_messages" : "messages";

    public static String getUserChild() {
        return USER_CHILD;
    }

    public static String getChatlistChild() {
        return CHATLIST_CHILD;
    }

    public static String getMessagesChild() {
        return MESSAGES_CHILD;
    }

    /**
     * Does nothing when no user is signed in. The read is asynchronous, so both writes happen
     * later in the listener, and a cancelled read writes nothing.
     */
    public static void checkIfUserExits(final long partnerUserId , User user) {
        if (LoginUser.getUserInfo() == null || LoginUser.getUserInfo().user == null)
            return;

        DatabaseReference userRef = FirebaseUtil.getChatListUsersChildRef(LoginUser.getUserInfo().user.userId);
        userRef.child(partnerUserId + "").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // register both users in each other's chat list when not yet present
                if (snapshot.getValue() == null) {
                    final ChatUser chatUser = FirebaseUtil.genChatUserFromCoodisnapUser(user);
                    // The partner goes into the signed-in user's list first, then the signed-in
                    // user into the partner's list, each keyed by the other's id.
                    setValueChatUser(chatUser, LoginUser.getUserInfo().user.userId, partnerUserId);
                    final ChatUser myUserInfo = FirebaseUtil.genChatUserFromCoodisnapUser(LoginUser.getUserInfo().user);
                    setValueChatUser(myUserInfo, user.userId, myUserInfo.getUserId());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Copies the name, id and thumbnail, and starts with the unread flag false.
     */
    public static ChatUser genChatUserFromCoodisnapUser(final User user){
        final ChatUser chatUser = new ChatUser();
        chatUser.setUserName(user.userName);
        chatUser.setUserId(user.userId);
        chatUser.setThumbnail(user.thumbnail);
        chatUser.setHaveUnreadMessage(false);
        return chatUser;
    }

    /**
     * For user id 42 this is 42chatList/users, or 42devchatlist/users when DEBUG is true.
     */
    public static DatabaseReference getChatListUsersChildRef(final long id){
        return FirebaseDatabase.getInstance()
                .getReference(id + CHATLIST_CHILD)
                .child(USER_CHILD);
    }

    public static void setValueChatUser(final ChatUser chatUser, final long parentId, final long childId){
        getChatListUsersChildRef(parentId)
                .child(childId + "")
                .setValue(chatUser);
    }

    public static DatabaseReference getAllChatListOfUser(long userId) {
        return FirebaseDatabase.getInstance()
                .getReference(userId + CHATLIST_CHILD);
    }

    public static DatabaseReference getUserChildOfUsersRef(final long parentUserId, final long chatUserId) {
        return getChatListUsersChildRef(parentUserId)
                .child(chatUserId + "");
    }

    /**
     * Putting the smaller id first makes the name the same whoever calls it: ids 7 and 3 give
     * room:3and7 from either side. Equal ids take the else branch.
     */
    public static String initChatRoomName(final long partnerUserId, final long myUserId) {
        String chatRoomName;
        if (partnerUserId < myUserId) {
            chatRoomName = "room:" + partnerUserId + "and" + myUserId;
        } else {
            chatRoomName = "room:" + myUserId + "and" + partnerUserId;
        }
        return chatRoomName;
    }
}
