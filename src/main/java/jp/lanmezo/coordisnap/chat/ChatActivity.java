/*
 * Runs a one-to-one chat screen between the logged-in user and one partner, with messages, typing
 * state and read state kept in Firebase Realtime Database. onCreate reads the partner's id and
 * name from the intent, starts listeners for typing and read flags, and binds a
 * FirebaseRecyclerAdapter to the shared chat-room node. Text and image sends go through
 * postMessage, which pushes a Message, clears the sender's typing entry, marks the message unread
 * for the partner and asks the backend API to send a push. Images come from the camera or the
 * gallery, are uploaded through the API first, and are posted as a message that holds only the
 * returned URL. The date-label fields are shared by every row bind, and onDestroy detaches the
 * listeners that onCreate attached.
 */
package jp.lanmezo.coordisnap.chat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.activity.PhotoViewActivity;
import jp.lanmezo.coordisnap.chat.model.ChatUser;
import jp.lanmezo.coordisnap.chat.model.HaveTyping;
import jp.lanmezo.coordisnap.chat.model.ImageMessageViewHolder;
import jp.lanmezo.coordisnap.chat.model.Message;
import jp.lanmezo.coordisnap.chat.model.MessageViewHolder;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.ImageMessageUploadReturnValue;
import jp.lanmezo.coordisnap.model.data.JustMessage;
import jp.lanmezo.coordisnap.model.data.User;
import jp.lanmezo.coordisnap.user.UserActivity;
import jp.lanmezo.coordisnap.util.BitmapUtils;
import jp.lanmezo.coordisnap.util.CameraHelper;
import jp.lanmezo.coordisnap.util.FirebaseUtil;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.view.ToolbarInitializeHelper;

import org.apache.commons.lang3.StringUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class ChatActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Child key under a user-pair record: true after the logged-in user sends a message, set to
     * false when the reader opens the chat.
     */
    public static final String HAVE_UNREAD_MESSAGE_CHILD = "haveUnreadMessage";
    public static final int REQUEST_CODE_CAMERA_CAPTURE = 101;
    public static final int IMAGE_SIZE = 1000;
    public static final int REQUEST_CODE_PICK_IMAGE = 100;
    public static final int PERMISSION_REQUEST_EXTERNAL_STORAGE = 200;
    /**
     * Request code that startActivityWithBundle uses when it launches this screen, so the caller
     * can match the result.
     */
    private static final int RESULT = 123;
    private static final String TAG = "ChatActivity";
    private static final String USER_INFO_KEY = "user_info_json";
    private static final String USER_NAME_KEY = "user_name";
    private static final String USER_ID_KEY = "user_id";
    public static final int DEFAULT_MSG_LENGTH_LIMIT = 1000;

    private LinearLayoutManager mLinearLayoutManager;

    private ImageView selectPic;
    private ProgressBar mProgressBar;
    private EditText messageEditText;
    private TextView typingText;
    private Button sendButton;
    private User user;
    /**
     * Filled from LoginUser in onCreate; chat-room names, typing keys and read-flag paths are all
     * built from this id and userId.
     */
    private long myUserId;
    /**
     * Partner's id from the intent; it stays 0 when the caller passed 0 or no id extra.
     */
    private long userId;
    private String userName;
    private String imageFilePath;
    /**
     * These two fields and needCreateDate are shared by every populateViewHolder call, so they
     * only hold the state of the latest bind.
     */
    private String previousCreateDate = "";
    private String currentCreateDate = "";
    private boolean needCreateDate;
    private FirebaseAuth firebaseAuth;
    private FirebaseUser firebaseUser;
    private FirebaseRecyclerAdapter<Message, RecyclerView.ViewHolder> firebaseRecyclerAdapter;
    private DatabaseReference databaseReference;
    private String avatarUrl;
    private RecyclerView mMessageRecyclerView;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    /**
     * True only while the partner's haveUnreadMessage entry for this user is exactly false; every
     * bound row reads it to show or hide its read mark.
     */
    boolean haveNoUnread = false;
    private ChildEventListener typingListener;
    private ChildEventListener readFlagListener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Steps must stay in this order: the intent must set userId before the read flag, toolbar
        // title and chat-room query use it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        handleIntent();
        setReadFlagForPartner(userId);

        GLog.i(TAG, userId + "");
        typingText = (TextView) findViewById(R.id.typingText);
        setTypingFlag();

        firebaseAuth = FirebaseAuth.getInstance();
        // The current user is read right after the anonymous sign-in call is made, without waiting
        // for that sign-in to finish.
        firebaseAuth.signInAnonymously();
        firebaseUser = firebaseAuth.getCurrentUser();

        avatarUrl = LoginUser.getUserInfo().profile_thumbnail;

        myUserId = LoginUser.getUserInfo().user.userId;

        // An empty title is set first; the intent name replaces it here, and setReadFlagForPartner
        // may later replace it with the name stored in Firebase.
        toolbar = ToolbarInitializeHelper.initialize(this, "");
        if (userName != null && !userName.isEmpty()) {
            toolbar.setTitle(userName);
        }

        setUpProgressDialog();

        initMessageInputForm();

        initSendMessageButton();

        initSelectPicIcon();

        setUpRecyclerView();
        setReadFlagListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each listener is removed from the same path it was added to, which stops callbacks from
        // touching this activity's views after it is gone.
        FirebaseDatabase.getInstance().getReference().child(FirebaseUtil.getMessagesChild()).child("haveTyping").removeEventListener(typingListener);
        FirebaseUtil.getUserChildOfUsersRef(userId, myUserId).removeEventListener(readFlagListener);
        // Stops the adapter's own listener on the chat-room node.
        firebaseRecyclerAdapter.cleanup();
    }

    /**
     * Only non-empty values are written into the bundle, so a userId of 0 or a null name leaves
     * the receiving screen with its defaults.
     */
    public static void startActivityWithBundle(@NonNull Activity activity, @Nullable User user, @Nullable long userId, @Nullable String userName) {
        Intent intent = new Intent(activity, ChatActivity.class);

        Bundle bundle = new Bundle();
        if (user != null)
            bundle.putString(USER_INFO_KEY, GsonUtil.toJSON(user));
        if (userId != 0)
            bundle.putLong(USER_ID_KEY, userId);
        if (userName != null)
            bundle.putString(USER_NAME_KEY, userName);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, RESULT);
    }

    private void handleIntent() {
        if (getIntent().hasExtra(USER_INFO_KEY)) {
            String json = getIntent().getStringExtra(USER_INFO_KEY);
            // An empty JSON string returns at once, so the name and id extras below are skipped as
            // well.
            if (StringUtils.isEmpty(json)) {
                GLog.e(TAG, "ユーザー情報が取得できなかった");
                return;
            }
            user = GsonUtil.fromJSON(json, User.class);
            userName = user.userName;
            GLog.i(TAG, user.toString());
        }

        // An explicit name extra replaces the name taken from the User JSON.
        if (getIntent().hasExtra(USER_NAME_KEY))
            userName = getIntent().getStringExtra(USER_NAME_KEY);
        if (getIntent().hasExtra(USER_ID_KEY))
            userId = getIntent().getLongExtra(USER_ID_KEY, 0);
    }


    private void setUpProgressDialog() {
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mProgressBar.setVisibility(ProgressBar.INVISIBLE);
        progressDialog = new ProgressDialog(this);
        // The dialog is shown when an image result arrives and hidden when upload fails, the
        // bitmap cannot be read, or a new message is inserted into the list.
        progressDialog.setMessage(getString(R.string.uploading));
        progressDialog.setCanceledOnTouchOutside(true);
    }


    private void initMessageInputForm() {
        messageEditText = (EditText) findViewById(R.id.messageEditText);

        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text that is only whitespace counts as empty, so the send button stays disabled
                // and the typing flag is written as false.
                if (s.toString().trim().length() > 0) {
                    sendButton.setEnabled(true);
                    HaveTyping haveTyping = new HaveTyping(userId, true);
                    // Written under the sender's own key with the partner id inside, the form that
                    // setTypingText on the partner's device filters for; databaseReference is
                    // assigned later in onCreate by setUpRecyclerView.
                    databaseReference.child(FirebaseUtil.getMessagesChild()).child("haveTyping").child("userId:" + myUserId).setValue(haveTyping);
                } else {
                    sendButton.setEnabled(false);
                    HaveTyping haveTyping = new HaveTyping(userId, false);
                    databaseReference.child(FirebaseUtil.getMessagesChild()).child("haveTyping").child("userId:" + myUserId).setValue(haveTyping);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void initSendMessageButton() {
        sendButton = (Button) findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text messages pass an empty image URL; populateViewHolder and getItemViewType
                // use that empty string to choose the text layout.
                postMessage(messageEditText.getText().toString(), "");
            }
        });
    }

    private void postMessage(String messageNap, String imageUrl) {
        // The date and the time are split on the single space by the row binders: the part before
        // it drives the date label and the part after it is shown as the time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        String currentDateandTime = sdf.format(new Date());

        Message newMessage = new Message(messageNap, avatarUrl, userId, myUserId, imageUrl, currentDateandTime);
        GAHelper.sendEvent("Message", StringUtils.isEmpty(imageUrl) ? "Send Text Message" : "Send Image Message");


        // push() adds a child with a generated key under the room name built from both ids, so
        // both devices read the same list.
        databaseReference.child(FirebaseUtil.getMessagesChild())
                .child(FirebaseUtil.initChatRoomName(myUserId, userId))
                .push().setValue(newMessage);

        /**
         * メッセージを送り終えるとタイピング状態をfalseに変える
         */
        HaveTyping haveTyping = new HaveTyping(userId, false);
        databaseReference.child(FirebaseUtil.getMessagesChild()).child("haveTyping").child("userId:" + myUserId).setValue(haveTyping);

        // Passes the logged-in user's id; the method sets the unread flag on the partner's record
        // of this user.
        setHaveUnreadMessageForPartner(LoginUser.getUserInfo().user.userId);
        sendPush();
        // Clearing the field runs onTextChanged again, which disables the send button and writes
        // the typing flag as false once more.
        messageEditText.setText("");
        // Scrolls to the current item count, one past the last index, so the list moves to its
        // end.
        mMessageRecyclerView.scrollToPosition(firebaseRecyclerAdapter.getItemCount());
    }


    private void initSelectPicIcon() {
        selectPic = (ImageView) findViewById(R.id.img_take_file);
        selectPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Storage permission is needed first; when it is missing the dialog opens later
                // from onRequestPermissionsResult, only if the user grants it.
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ChatActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_EXTERNAL_STORAGE);
                } else {
                    showCameraOrGalleryDialog(v);
                }
            }
        });
    }

    private void showCameraOrGalleryDialog(final View view) {
        // Without a camera intent the gallery picker opens directly, with no choice shown.
        if (!CameraHelper.isCameraIntentAvailable(this)) {
            selectFromLibrary(view);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(R.array.camera_or_gallery, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The 'which' argument contains the index position
                    // of the selected item
                    if (which == 0) {
                        // Index 0 of R.array.camera_or_gallery starts the camera; any other index
                        // opens the gallery.
                        startCamera();
                    } else {
                        selectFromLibrary(view);
                    }
                }
            });
            builder.setCancelable(true);
            builder.show();
        }
    }

    private void startCamera() {
        // The returned path is kept so onActivityResult can read the captured file.
        imageFilePath = CameraHelper.startCameraAndGetImageFilePath(this, REQUEST_CODE_CAMERA_CAPTURE);
    }


    public void selectFromLibrary(View view) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_CODE_PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri uri = null;
        // A gallery pick is used only with RESULT_OK; a cancelled pick leaves uri null.
        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == RESULT_OK) {
            progressDialog.show();
            uri = data.getData();
        }
        // The camera branch runs whenever a path is pending, and the path is then cleared so a
        // later result does not reuse the same file.
        if (requestCode == REQUEST_CODE_CAMERA_CAPTURE && imageFilePath != null && StringUtils.isNotEmpty(imageFilePath)) {
            progressDialog.show();
            uri = CameraHelper.sampleAndRotateIfNcecessary(this, imageFilePath);
            imageFilePath = null;
        }

        // When neither branch matched, uri is still null here.
        Bitmap imageBitmap = BitmapUtils.getBitmapImageFromUri(this, uri);

        if (imageBitmap == null) {
            progressDialog.hide();
        } else {
            // The bitmap is written to a temporary file, and that file is what the API uploads.
            uploadMessageImage(BitmapUtils.createTempFile(this, imageBitmap));
        }
    }

    private void uploadMessageImage(File messageImage) {
        if (messageImage != null) {
            TypedFile file = new TypedFile("image/*", messageImage);
            ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class).messageUploadpic(file, new ApiCallback<ImageMessageUploadReturnValue>() {

                @Override
                public void success(ImageMessageUploadReturnValue returnValue, Response response) {
                    // Success posts an image message with empty text; the progress dialog closes
                    // when that message reaches the list through the data observer.
                    postMessage("", returnValue.url);
                }

                @Override
                public void failure(RetrofitError error) {
                    super.failure(error);
                    progressDialog.hide();
                    Toast.makeText(ChatActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void setUpRecyclerView() {
        mMessageRecyclerView = (RecyclerView) findViewById(R.id.messageRecyclerView);
        mLinearLayoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps the newest messages at the bottom of the screen when the
        // list first fills.
        mLinearLayoutManager.setStackFromEnd(true);

        databaseReference = FirebaseDatabase.getInstance().getReference();
        firebaseRecyclerAdapter = new FirebaseRecyclerAdapter<Message, RecyclerView.ViewHolder>(
                Message.class,
                0, /* modelLayout */
                RecyclerView.ViewHolder.class,
                databaseReference.child(FirebaseUtil.getMessagesChild())
                        .child(FirebaseUtil.initChatRoomName(myUserId, userId))) {

            @Override
            protected void populateViewHolder(RecyclerView.ViewHolder viewHolder, Message friendlyMessage, int position) {
                /**
                 * まず日時表示が必要かどうかの判定をする
                 * ・itemの数が1の時:true
                 * ・最後のitemの場合: 表示しない
                 * ・最初のitemの場合: 関係なく表示
                 * ・それ以外の場合 : (1個前)と(今のアイテム)の日時が同じ日かどうかで表示するか判定する。
                 **/
                if (firebaseRecyclerAdapter.getItemCount() == 1) {
                    needCreateDate = true;
                } else {
                    // Example with four items: position 3 hides its label; position 2 shows a
                    // label only if its date part differs from position 1's.
                    if (position == firebaseRecyclerAdapter.getItemCount() - 1) {
                        needCreateDate = false;
                        currentCreateDate = friendlyMessage.getCreateAt().split(" ")[0];
                    } else if (position == 0) {
                        needCreateDate = true;
                    } else {
                        // Only the date part of the previous item is compared, so two messages on
                        // the same day at different times share one label.
                        previousCreateDate = firebaseRecyclerAdapter.getItem(position - 1).getCreateAt().split(" ")[0];
                        currentCreateDate = friendlyMessage.getCreateAt().split(" ")[0];
                        needCreateDate = !StringUtils.equals(currentCreateDate, previousCreateDate);
                    }
                }

                // The cast is safe only because getItemViewType chose the holder type from the
                // same empty-photo test.
                if (friendlyMessage.getPhotoUrl().isEmpty()) {
                    bindingTextViewHolder((MessageViewHolder) viewHolder, friendlyMessage, needCreateDate);
                } else {
                    bindingImageViewHolder((ImageMessageViewHolder) viewHolder, friendlyMessage, needCreateDate);
                }

                // Each row bind starts another single read that marks this chat as read and
                // refreshes the title and typing text.
                setReadFlagForPartner(userId);
                mProgressBar.setVisibility(ProgressBar.INVISIBLE);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder viewHolder;
                // viewType is an ordinal from getItemViewType, so the order of UserType must match
                // that method.
                switch (UserType.values()[viewType]) {
                    case MY_TEXT_MESSAGE:
                        viewHolder = new MessageViewHolder(
                                LayoutInflater.from(parent.getContext())
                                        .inflate(R.layout.item_my_message_text, parent, false));
                        break;

                    case MY_IMAGE_MESSAGE:
                        viewHolder = new ImageMessageViewHolder(
                                LayoutInflater.from(parent.getContext())
                                        .inflate(R.layout.item_my_message_image, parent, false));
                        break;

                    case USER_TEXT_MESSAGE:
                        viewHolder = new MessageViewHolder(
                                LayoutInflater.from(parent.getContext())
                                        .inflate(R.layout.item_message_text_user_layout, parent, false));
                        break;

                    case USER_IMAGE_MESSAGE:
                        viewHolder = new ImageMessageViewHolder(
                                LayoutInflater.from(parent.getContext())
                                        .inflate(R.layout.item_message_image_user_layout, parent, false));
                        break;

                    default:
                        viewHolder = null;
                        break;
                }
                return viewHolder;
            }

            @Override
            public int getItemViewType(int position) {
                Message message = getItem(position);
                // Messages sent by the logged-in user use the MY_ layouts; all others use the
                // partner layouts, and the photo URL then picks text or image.
                if (message.getFromID() == myUserId) {
                    return message.getPhotoUrl().isEmpty() ?
                            UserType.MY_TEXT_MESSAGE.ordinal() : UserType.MY_IMAGE_MESSAGE.ordinal();
                } else
                    return message.getPhotoUrl().isEmpty() ?
                            UserType.USER_TEXT_MESSAGE.ordinal() : UserType.USER_IMAGE_MESSAGE.ordinal();
            }
        };

        firebaseRecyclerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                int friendlyMessageCount = firebaseRecyclerAdapter.getItemCount();
                int lastVisiblePosition = mLinearLayoutManager.findLastCompletelyVisibleItemPosition();

                // Scrolls when no item is fully visible, or when the insert is at the end and the
                // user was viewing the item just before it. Example: ten items with one new at 9
                // and last visible 8 scrolls to 9.
                if (lastVisiblePosition == -1 ||
                        (positionStart >= (friendlyMessageCount - 1) &&
                                lastVisiblePosition == (positionStart - 1))) {
                    mMessageRecyclerView.scrollToPosition(positionStart);
                }
                // Any insertion hides the upload dialog, including messages from the partner and
                // the first load of the list.
                progressDialog.hide();
            }
        });

        mMessageRecyclerView.setLayoutManager(mLinearLayoutManager);
        mMessageRecyclerView.setAdapter(firebaseRecyclerAdapter);
    }

    private void bindingTextViewHolder(MessageViewHolder viewHolder, Message message, boolean needCreateDate) {
        // Copies the last stored current date into previousCreateDate; populateViewHolder
        // overwrites both before comparing, so this copy matters only for binds that skip that
        // branch.
        previousCreateDate = currentCreateDate;
        viewHolder.messageTextView.setText(message.getText());
        // Index 1 is the HH:mm part of the creation string written by postMessage.
        viewHolder.time.setText(message.getCreateAt().split(" ")[1]);

        handleShowDateLabel(needCreateDate, viewHolder.dateLabel, message.getCreateAt().split(" ")[0], viewHolder.linearLayout);
        showAvatar(viewHolder.avatar, message.getAvatarUrl());
        // Every row shows its read mark or hides it based on the single haveNoUnread flag, not per
        // message.
        viewHolder.readFlag.setVisibility(haveNoUnread ? View.VISIBLE : View.GONE);

        viewHolder.avatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The avatar opens the partner's profile on every row; the int cast keeps only the
                // low 32 bits of the long id.
                UserActivity.startActivity(ChatActivity.this, (int)userId);
            }
        });
    }

    private void bindingImageViewHolder(final ImageMessageViewHolder viewHolder, final Message message, boolean needCreateDate) {
        previousCreateDate = currentCreateDate;
        viewHolder.time.setText(message.getCreateAt().split(" ")[1]);
        // Always true when called from populateViewHolder, which sends only messages with a photo
        // URL here.
        if (!message.getPhotoUrl().isEmpty()) {
            // Glide shows the placeholder drawable until the image loads, then fades it in, scaled
            // to fit inside the view.
            Glide.with(ChatActivity.this)
                    .load(message.getPhotoUrl())
                    .fitCenter()
                    .crossFade()
                    .placeholder(R.drawable.nophoto)
                    .into(viewHolder.imageView);

            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The image view is passed along with the URL so the viewer can open from the
                    // tapped image.
                    PhotoViewActivity.startActivity(ChatActivity.this, message.getPhotoUrl(), null, viewHolder.imageView);
                }
            });
        }

        handleShowDateLabel(needCreateDate, viewHolder.dateLabel, message.getCreateAt().split(" ")[0], viewHolder.linearLayout);

        viewHolder.readFlag.setVisibility(haveNoUnread ? View.VISIBLE : View.GONE);

        showAvatar(viewHolder.avatar, message.getAvatarUrl());

    }

    /**
     * Ordinals are used as RecyclerView view types, so reordering constants changes which layout
     * each message gets.
     */
    enum UserType {
        MY_TEXT_MESSAGE,
        MY_IMAGE_MESSAGE,
        USER_TEXT_MESSAGE,
        USER_IMAGE_MESSAGE
    }

    /**
     * Hiding the whole divider layout, not just the text, removes the date row's space from the
     * item.
     */
    private void handleShowDateLabel(boolean needToShow, TextView textView, String value, LinearLayout divideLayout) {
        /**
         * 表示が不要な場合はviewをgoneで隠す。
         */
        if (needToShow) {
            textView.setText(value);
            divideLayout.setVisibility(View.VISIBLE);
        } else
            divideLayout.setVisibility(View.GONE);
    }

    private void showAvatar(CircleImageView avatar, String avatarUrl) {
        Glide.with(this)
                .load(avatarUrl)
                .into(avatar);
    }

    private void setHaveUnreadMessageForPartner(long partnerUserId) {
        // Reads the partner's chat-list entry for this user once; the flag is written only when
        // that entry already exists.
        FirebaseUtil.getChatListUsersChildRef(userId).child(partnerUserId + "").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.getValue() != null) {
                    // Writes true at the partner's record of the logged-in user, the same node
                    // that setReadFlagListener watches.
                    FirebaseUtil.getUserChildOfUsersRef(userId, LoginUser.getUserInfo().user.userId).child(HAVE_UNREAD_MESSAGE_CHILD).setValue(true);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void setReadFlagForPartner(final long partnerUserId) {
        // A single read of the logged-in user's record for this partner; nothing happens when no
        // record exists yet.
        FirebaseUtil.getUserChildOfUsersRef(LoginUser.getUserInfo().user.userId, partnerUserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.getValue() != null) {
                    // Clearing this user's unread flag is what the partner's read listener sees as
                    // false, so their rows show read.
                    FirebaseUtil.getUserChildOfUsersRef(myUserId, partnerUserId).child(HAVE_UNREAD_MESSAGE_CHILD).setValue(false);

                    ChatUser chatUser = snapshot.getValue(ChatUser.class);
                    // The partner name stored in Firebase replaces the toolbar title from the
                    // intent.
                    toolbar.setTitle(chatUser.getUserName());
                    // The typing text is only filled here; setTypingText controls whether it is
                    // visible.
                    typingText.setText(String.format(getString(R.string.inputing), chatUser.getUserName()));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * The partner's record for the logged-in user holds haveUnreadMessage: true once a message is
     * sent, false once the partner opens the chat. The rows show "Read" while it is false.
     */
    private void setReadFlagListener() {
        // Listens on the partner's record of this user; the handle is kept so onDestroy can remove
        // it from the same path.
        readFlagListener = FirebaseUtil.getUserChildOfUsersRef(userId, myUserId).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Added children go through the same path as changes, so the stored value is
                // applied as soon as the listener attaches.
                onChildChanged(dataSnapshot, s);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if (StringUtils.equals(dataSnapshot.getKey(), HAVE_UNREAD_MESSAGE_CHILD)) {
                    // Only an exact Boolean false counts as read; true, a missing value or another
                    // type leaves the mark hidden.
                    haveNoUnread = Boolean.FALSE.equals(dataSnapshot.getValue());
                    // Rebinds every row so each read mark picks up the new flag.
                    firebaseRecyclerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void sendPush() {
        // The partner id goes to the API as a decimal string.
        final String userIdParam = userId + "";
        // Only success is handled here; failures fall through to ApiCallback's default handling.
        ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class).sendMessagePush(userIdParam, new ApiCallback<JustMessage>() {
            @Override
            public void success(JustMessage justMessage, Response response) {
                GLog.i(TAG, "onSucess:" + userIdParam);
            }
        });
    }

    private void setTypingFlag() {
        // Watches every entry under haveTyping, and setTypingText keeps only the one for this
        // chat.
        typingListener = FirebaseDatabase.getInstance().getReference().child(FirebaseUtil.getMessagesChild()).child("haveTyping").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                setTypingText(dataSnapshot);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                setTypingText(dataSnapshot);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void setTypingText(DataSnapshot dataSnapshot) {
        // A deleted or null value is ignored, so the indicator keeps its last visibility.
        if (dataSnapshot.getValue() != null) {
            String key = dataSnapshot.getKey().toString();
            // Only the partner's own key is read, built as userId: followed by the partner id.
            if (StringUtils.equals(key, "userId:" + userId)) {
                HaveTyping haveTyping = dataSnapshot.getValue(HaveTyping.class);
                GLog.i(TAG, dataSnapshot.toString() + key);
                // The partner's entry also holds whom they are typing to; the indicator changes
                // only when that is the logged-in user.
                if (haveTyping.getPartnerId() == myUserId)
                    typingText.setVisibility(haveTyping.isTyping() ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_EXTERNAL_STORAGE: {
                // An empty result array, which can come from an interrupted request, counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showCameraOrGalleryDialog(selectPic.getRootView());
                } else {
                    // A denied permission closes the whole chat screen, not just the image picker.
                    finish();
                }
            }
        }
    }
}
