/*
 * Shows the logged-in user's chat partners in a RecyclerView, or an empty panel with a button to
 * the home screen when there are none. onCreate starts a one-shot Firebase read. If that read
 * returns data, loadUserList attaches a child listener that keeps chatUsers in step with the last
 * 20 entries, and the inner adapter binds that list. The read is asynchronous, so its result can
 * arrive before or after onCreateView: the isEmpty flag carries an early result into the view, and
 * the rootView null check handles a late one. onDestroy detaches the live listener.
 */
package jp.lanmezo.coordisnap.chat;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.chat.model.ChatUser;
import jp.lanmezo.coordisnap.chat.model.UserViewHolder;
import jp.lanmezo.coordisnap.home.HomeActivity;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.user.UserActivity;
import jp.lanmezo.coordisnap.util.FirebaseUtil;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.LoadingProgressBar;

import org.apache.commons.lang3.StringUtils;

public class ChattingUserListFragment extends Fragment {

    private static final String TAG = ChattingUserListFragment.class.getSimpleName();

    // Views
    private View rootView;
    private ViewGroup emptyView;
    private TextView emptyTextTitle;
    private TextView emptyText;
    private TextView emptyButton;
    private RecyclerView userListRecyclerView;
    private Activity activity;
    private LinearLayoutManager mLinearLayoutManager;
    private LoadingProgressBar loadingProgressBar;
    /**
     * Set when the read finds no chat list or is cancelled, so that a view created afterwards
     * still opens on the empty panel.
     */
    private boolean isEmpty = false;

    /**
     * Backs the adapter in arrival order; list indices are adapter positions, which the change and
     * remove handlers rely on when they notify by index.
     */
    private List<ChatUser> chatUsers = new ArrayList<>();

    private ChatUserListAdapter userListAdapter;

    /**
     * Both are assigned only in loadUserList and kept so onDestroy can detach the listener.
     */
    private Query chatListQuery;
    private ChildEventListener chatListListener;

    /**
     * Fragmentのインスタンスを作成
     *
     * @return ChattingUserListFragmentの新しいインスタンス
     */
    public static ChattingUserListFragment newInstance() {
        ChattingUserListFragment fragment = new ChattingUserListFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so onCreate and its Firebase read are not
        // repeated on rotation, and chatUsers, the adapter and the listener survive while the
        // views are rebuilt.
        setRetainInstance(true);
        // Created before the read is issued because the listener callbacks notify it, even while
        // no view is attached yet.
        userListAdapter = new ChatUserListAdapter();
        //Check không rỗng, rỗng thì hiện title empty
        checkHaveChattingUsers();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.recycler_chat_user_list, null);
        loadingProgressBar = (LoadingProgressBar) rootView.findViewById(R.id.progressBar);
        // The spinner stays up until showEmptyView hides it or the first row bind finishes it.
        loadingProgressBar.setVisibility(View.VISIBLE);
        setUpEmptyView();
        // Covers a read that completed before this view existed; a later result calls
        // showEmptyView itself.
        if (isEmpty) {
            showEmptyView();
        } else {
            emptyView.setVisibility(View.GONE);
        }
        setUpRecyclerView();
        return rootView;
    }

    private void setUpEmptyView() {
        emptyView = (ViewGroup) rootView.findViewById(R.id.empty_view);
        //Title
        emptyTextTitle = (TextView) rootView.findViewById(R.id.title);
        emptyTextTitle.setText(getText(R.string.talklist_empty_title));
        //Text
        emptyText = (TextView) rootView.findViewById(R.id.text);
        emptyText.setText(R.string.talklist_empty_text);
        //HomeButton
        emptyButton = (Button) rootView.findViewById(R.id.button);
        emptyButton.setText(getText(R.string.talklist_empty_button));
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeActivity.startActivity(getActivity());
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a UserActivity, or this cast throws; the stored activity is later used
        // for image loading and for opening chats.
        this.activity = (UserActivity) context;
    }

    @Override
    public void onDestroy() {
        // Both stay null when the list was empty or the read failed, because loadUserList never
        // ran.
        if (chatListQuery != null && chatListListener != null) {
            chatListQuery.removeEventListener(chatListListener);
        }
        super.onDestroy();
    }

    /**
     * setUp recycler view
     */
    private void setUpRecyclerView() {
        userListRecyclerView = (RecyclerView) rootView.findViewById(R.id.main_list);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        userListRecyclerView.setLayoutManager(mLinearLayoutManager);
        userListRecyclerView.setAdapter(userListAdapter);
    }

    /**
     * Create a user object from the snapshot
     */
    private ChatUser createUserObject(DataSnapshot snapshot) {
        return snapshot.getValue(ChatUser.class);
    }

    /**
     * Có user rồi mới add Adapter
     */
    private void checkHaveChattingUsers() {
        // Null data or a cancelled read marks the list empty; any value starts the live listener
        // instead.
        FirebaseUtil.getAllChatListOfUser(LoginUser.getUserInfo().user.userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Results that arrive after the fragment is detached are dropped.
                if (getActivity() != null) {
                    if (dataSnapshot.getValue() != null) {
                        loadUserList();
                    } else {
                        isEmpty = true;
                        // rootView is still null if onCreateView has not run; onCreateView then
                        // reads isEmpty instead.
                        if (rootView != null) {
                            showEmptyView();
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (getActivity() != null) {
                    isEmpty = true;
                    if (rootView != null) {
                        showEmptyView();
                    }
                }
            }
        });
    }

    /**
     * Needs onCreateView to have run, since emptyView and loadingProgressBar are only assigned
     * there.
     */
    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
        loadingProgressBar.setVisibility(View.GONE);
    }


    /**
     * Set up list chat user
     */
    private void loadUserList() {
        // orderByKey with limitToLast(20) keeps the 20 children with the highest keys, so with 25
        // partners the 5 lowest keys never show. When a higher key joins, the lowest one leaves
        // the window and arrives as onChildRemoved.
        chatListQuery = FirebaseUtil.getChatListUsersChildRef(LoginUser.getUserInfo().user.userId)
                .orderByKey().limitToLast(20);
        chatListListener = chatListQuery.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Each child is appended at the end, and the list scrolls to that new last row.
                chatUsers.add(createUserObject(dataSnapshot));
                userListAdapter.notifyDataSetChanged();
                userListAdapter.notifyItemInserted(chatUsers.size() - 1);
                if (userListRecyclerView != null) {
                    userListRecyclerView.scrollToPosition(chatUsers.size() - 1);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // The snapshot key is matched against user ids; an unknown key leaves the list
                // untouched.
                int index = getIndexDataChange(dataSnapshot);
                if (index < 0) {
                    return;
                }
                chatUsers.set(index, createUserObject(dataSnapshot));
                userListAdapter.notifyItemChanged(index);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                int index = getIndexDataChange(dataSnapshot);
                if (index < 0) {
                    return;
                }
                // The list only shrinks when the index is in range, and the adapter is then told
                // of the removal at that position.
                if (index < chatUsers.size()) {
                    chatUsers.remove(index);
                }
                userListAdapter.notifyItemRemoved(index);
            }

            // Moves and cancellations leave chatUsers and the adapter unchanged.
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });


    }

    /**
     * Position of the user whose id matches the snapshot key, or -1 if none matches
     */
    private int getIndexDataChange(DataSnapshot dataSnapshot) {
        // Returns -1 when no row matches. The user id is
        // turned into a string, e.g. 42 becomes "42", so it can be compared with the key.
        int index = -1;
        for (ChatUser chatUser : chatUsers) {
            if (StringUtils.equals(chatUser.getUserId() + "", dataSnapshot.getKey())) {
                index = chatUsers.indexOf(chatUser);
                break;
            }
        }
        return index;
    }

    /**
     * Reads chatUsers directly, so every change to that list has to be followed by a notify call
     * on this adapter.
     */
    private class ChatUserListAdapter extends RecyclerView.Adapter<UserViewHolder> {

        @Override
        public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user, parent, false);
            return new UserViewHolder(v);
        }

        @Override
        public void onBindViewHolder(UserViewHolder holder, int position) {

            // The item is captured as final so the click handlers below open this row's user.
            final ChatUser chatUser = chatUsers.get(position);
            holder.userName.setText(chatUser.getUserName());
            holder.unReadAlertText.setVisibility(chatUser.isHaveUnreadMessage() ? View.VISIBLE : View.GONE);
            ImageLoader.loadImage(activity, holder.avatar, chatUser.getThumbnail());

            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GAHelper.sendEvent("Message", "Go to chat from UserList");
                    // A tap on the avatar opens the partner's profile, while a tap elsewhere in
                    // the row opens the chat with them.
                    UserActivity.startActivity(getActivity(), (int) chatUser.getUserId());
                }
            });

            // progress finish
            if (loadingProgressBar != null) {
                // Called on every bind; the first bind ends the spinner started in onCreateView,
                // and the finish callback does nothing.
                loadingProgressBar.finish(new LoadingProgressBar.AnimationFinishListener() {
                    @Override
                    public void onFinish() {
                    }
                });
            }

            // A new handler is set on every bind because recycled holders show other users.
            holder.setOnItemClickInterface(new OnItemClickInterface() {
                @Override
                public void onItemClick(View view, int position) {
                    ChatActivity.startActivityWithBundle(activity, null, chatUser.getUserId(), chatUser.getUserName());
                }
            });


        }

        @Override
        public int getItemCount() {
            return chatUsers.size();
        }
    }

}
