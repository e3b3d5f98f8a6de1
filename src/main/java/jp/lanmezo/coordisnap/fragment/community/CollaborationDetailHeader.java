/*
 * Builds the header view for the collaboration detail screen from a BbsThread. The constructor
 * inflates the layout, looks up the views and fills the parts that stay fixed: tag, owner, profile
 * fields, comment caption and, for the owner only, the edit button. setVariableContents fills the
 * parts that change after an upload or edit: post count, main image, title, body, modified date
 * and up to three recent coordinates. The owning fragment replaces bbsThread and then calls
 * setVariableContents again. The recent coordinates come from /list/conditions filtered by the
 * thread's tag, and didUpload asks for recache once after an upload.
 */
package jp.lanmezo.coordisnap.fragment.community;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.activity.CollaborationUpLoadAndEditActivity;
import jp.lanmezo.coordisnap.activity.IdRegisterActivity;
import jp.lanmezo.coordisnap.activity.PhotoViewActivity;
import jp.lanmezo.coordisnap.activity.SignupActivity;
import jp.lanmezo.coordisnap.upload.UploadCoordiActivity;
import jp.lanmezo.coordisnap.fragment.FragmentStack;
import jp.lanmezo.coordisnap.fragment.detail.DetailCoordiFragment;
import jp.lanmezo.coordisnap.fragment.grid.SearchCoordiResultFragment;
import jp.lanmezo.coordisnap.fragment.user.ProfileSlidingTabFragment;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.api.APITypedClient;
import jp.lanmezo.coordisnap.model.data.BbsThread;
import jp.lanmezo.coordisnap.model.data.Coordinate;
import jp.lanmezo.coordisnap.model.data.JsonObject;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.SearchOption;
import jp.lanmezo.coordisnap.util.TextUtils;
import jp.lanmezo.coordisnap.view.Dimmer;
import jp.lanmezo.coordisnap.view.TextURLView;

import org.apache.commons.lang3.StringUtils;

/**
 * コラボ詳細画面のヘッダー
 */

class CollaborationDetailHeader {

    private final AbstractCommunityDetailFragment fragment;

    private ImageView image;
    private TextView titleText;
    private TextView collaborationCoordinateCaption;
    private TextView picCountText;
    private TextURLView body;
    private LinearLayout header;
    private LinearLayout coordinatesLayout;
    private TextView seeCoordinate;
    private TextView modified;

    private LinearLayout uploadButton;
    /**
     * Passed to the upload activity; the detail fragment's onActivityResult reloads the thread
     * when it returns RESULT_OK.
     */
    public static final int REQUEST_CODE_UPLOAD = 111;
    /**
     * Used for both the ID-register and the signup route out of the upload button.
     */
    public static final int REQUEST_CODE_LOGIN_UPLOAD = 200;

    /**
     * Sizes both coordinateImages and the loop in setCoordinateImage, which match the layout cells
     * cell_0 to cell_2.
     */
    private int COORDINATE_MAX = 3;
    private ImageView[] coordinateImages = new ImageView[COORDINATE_MAX];

    public BbsThread bbsThread;
    /**
     * Set by the fragment after an upload and reset only after a successful coordinate fetch, so a
     * failed fetch keeps asking for recache.
     */
    public boolean didUpload;

    public CollaborationDetailHeader(AbstractCommunityDetailFragment fragment, BbsThread bbsThread) {
        this.fragment = fragment;

        this.bbsThread = bbsThread;
        header = (LinearLayout)LayoutInflater.from(fragment.getActivity()).inflate(R.layout.community_collaboration_detail_header, null);
        image = (ImageView)header.findViewById(R.id.community_main_image);
        titleText = (TextView)header.findViewById(R.id.title);
        collaborationCoordinateCaption = (TextView)header.findViewById(R.id.coordinate_count_caption);
        picCountText = (TextView)header.findViewById(R.id.coordinate_count);
        body = (TextURLView) header.findViewById(R.id.community_header_body);
        coordinatesLayout = (LinearLayout) header.findViewById(R.id.coordinates_layout);
        seeCoordinate = (TextView) header.findViewById(R.id.see_coordinate);
        modified = (TextView) header.findViewById(R.id.modified);

        Resources resources = fragment.getResources();
        String pkgName = fragment.getActivity().getPackageName();
        for(int i=0;i<coordinateImages.length;i++) {
            // Cell ids are looked up by name at runtime, so a cell_<i> view must exist in the
            // layout for each index below COORDINATE_MAX.
            coordinateImages[i] = (ImageView) header.findViewById(resources.getIdentifier("cell_" + i, "id", pkgName));
        }

        // Must come after every view lookup above, since it writes to image, titleText, body,
        // modified and the coordinate views.
        setVariableContents();

        uploadButton = (LinearLayout)header.findViewById(R.id.btn_upload);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A ROM user goes to ID registration, a user who is not logged in goes to signup,
                // and anyone else goes straight to upload with the thread's tag.
                if (LoginUser.isRomUser()) {
                    IdRegisterActivity.startIdRegisterActivity(
                            fragment, REQUEST_CODE_LOGIN_UPLOAD);
                } else if (!LoginUser.isLoggedIn()) {
                    SignupActivity.startSignupActivity(
                            fragment, REQUEST_CODE_LOGIN_UPLOAD);
                } else {
                    UploadCoordiActivity.startUploadCoordiActivity(bbsThread.tag, fragment, REQUEST_CODE_UPLOAD);
                }
            }
        });

        LinearLayout tagLayout = (LinearLayout)header.findViewById(R.id.tag_layout);
        // With an empty tag, both the tag row and has_tag_layout are hidden; otherwise tapping the
        // row copies the tag and shows a toast.
        if(StringUtils.isNotEmpty(bbsThread.tag)) {
            findTextView(R.id.tag, bbsThread.tag);
            tagLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager cm = (ClipboardManager)fragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData.Item clipItem = new ClipData.Item(bbsThread.tag);
                    // The tag is placed on the clipboard with the text/plain MIME type.
                    String[] mimeType = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                    ClipData cd = new ClipData(new ClipDescription("text_data", mimeType), clipItem);
                    cm.setPrimaryClip(cd);
                    Toast.makeText(fragment.getActivity(), R.string.copy_success, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            tagLayout.setVisibility(View.GONE);
            header.findViewById(R.id.has_tag_layout).setVisibility(View.GONE);
        }


        if(bbsThread.thumbnail != null) {
            Dimmer.setDimmer(image, new MyImageOnClickListener());
            ImageLoader.loadImage(fragment.getActivity(), image, bbsThread.thumbnail.small.url);
        }

        ImageView ownerThumbnail = (ImageView)header.findViewById(R.id.icon);
        ImageLoader.loadImage(fragment.getActivity(), ownerThumbnail, bbsThread.user.thumbnail);

        LinearLayout userInfo = (LinearLayout)header.findViewById(R.id.user_info);
        TypedValue outValue = new TypedValue();
        // Resolves the theme's selectableItemBackground so that the owner row shows feedback when
        // pressed.
        header.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        userInfo.setBackgroundResource(outValue.resourceId);
        userInfo.setOnClickListener(new MyUserInformationOnClickListener());
        findTextView(R.id.owner_name, bbsThread.user.userName);

        findTextView(R.id.time, bbsThread.getCreatedFormatDayAgo());

        findTextView(R.id.gender, bbsThread.user.getGender())
                .setVisibility(StringUtils.isNotEmpty(bbsThread.user.getGender()) ? View.VISIBLE : View.GONE);
        findTextView(R.id.prefecture, bbsThread.user.prefecture)
                .setVisibility(StringUtils.isNotEmpty(bbsThread.user.prefecture) ? View.VISIBLE : View.GONE);
        findTextView(R.id.height, bbsThread.user.getHeight())
                .setVisibility(StringUtils.isNotEmpty(bbsThread.user.getHeight())? View.VISIBLE : View.GONE);

        setCommentLayout();

        // The edit button appears only when a user info is present and its user id equals the
        // thread owner's id.
        if(LoginUser.getUserInfo() != null && LoginUser.getUserInfo().user.userId == bbsThread.user.userId) {
            Button editButton = (Button)header.findViewById(R.id.edit_button);
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(new MyEditButtonOnClickListener());
        }
    }

    public void setVariableContents() {

        // Example: picCount 5 shows the coordinates block with "(5)" and starts a fetch; 0 hides
        // the block and makes the count INVISIBLE, which keeps its space in the layout.
        if(bbsThread.picCount > 0) {
            coordinatesLayout.setVisibility(View.VISIBLE);
            collaborationCoordinateCaption.setText("コラボに投稿されたコーデ");
            picCountText.setVisibility(View.VISIBLE);
            picCountText.setText("(" + bbsThread.picCount + ")");
            getRecentCoordinates();
            // Opens search results for the thread's tag on the NEW item.
            seeCoordinate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SearchOption option = new SearchOption();
                    option.setNextSearchEnable(false);
                    option.setTags(bbsThread.tag);
                    fragment.getFragmentStack().push(SearchCoordiResultFragment.newInstance(
                            option, true, SearchCoordiResultFragment.CurrentItem.NEW));
                }
            });
        }else {
            coordinatesLayout.setVisibility(View.GONE);
            collaborationCoordinateCaption.setText("コラボに投稿しよう！");
            picCountText.setVisibility(View.INVISIBLE);
        }

        if(bbsThread.thumbnail != null) {
            ImageLoader.loadImage(fragment.getActivity(), image, bbsThread.thumbnail.small.url);
            Dimmer.setDimmer(image, new MyImageOnClickListener());
        } else {
            // Without a thumbnail a placeholder is shown, and the view's click listener is cleared
            // so a listener set by an earlier call cannot open the large image.
            image.setImageResource(R.drawable.nophoto);
            image.setOnClickListener(null);
        }
        titleText.setText(TextUtils.removeNewLine(bbsThread.title));
        body.setTextWithId(bbsThread.body, bbsThread.user.userId);
        modified.setText(bbsThread.getModifiedFormatDayAgo());
    }

    private void setCommentLayout() {
        TextView commentsTitle = (TextView)header.findViewById(R.id.comments_title);

        // The comments title is hidden at zero comments, but the count label is always written,
        // e.g. "(3)" after the comment string.
        if(bbsThread.commentCount == 0) {
            commentsTitle.setVisibility(View.GONE);
        } else {
            commentsTitle.setVisibility(View.VISIBLE);
        }
        findTextView(R.id.comment_count, fragment.getString(R.string.comment) + "(" + bbsThread.commentCount + ")");
    }

    /**
     * Rereads bbsThread.commentCount, so the fragment is expected to have updated the thread
     * before calling this.
     */
    public void onAddComment() {
        setCommentLayout();
    }


    private void getRecentCoordinates() {
        RequestParams params = new RequestParams();
        // With no tag, the request carries no tags filter.
        if (StringUtils.isNotEmpty(bbsThread.tag)) {
            params.put("tags", bbsThread.tag);
        }
        if (didUpload) {
            // Sent only on the first fetch after an upload, because a successful reply resets
            // didUpload.
            params.put("recache", Integer.toString(1));
        }

        new APITypedClient<CoordinateWrapper>() {
            @Override
            public void onSuccess(CoordinateWrapper result) {
                setCoordinateImage(result.coordinates);
                didUpload = false;
            }
            @Override
            public void onFailure(Throwable error, String content) {
            }
        }.get("/list/conditions?version=2&", params, CoordinateWrapper.class);
    }

    private void setCoordinateImage(List<Coordinate> coordinates) {
        int resultSize = coordinates.size();
        // Example: 2 results show cells 0 and 1 and make cell 2 INVISIBLE; results beyond
        // COORDINATE_MAX are ignored.
        for(int i=0;i < COORDINATE_MAX;i++) {
            ImageView coordinateImage = coordinateImages[i];
            if (i < resultSize) {
                coordinateImage.setVisibility(View.VISIBLE);
                final Coordinate coordinate = coordinates.get(i);
                ImageLoader.loadImage(fragment.getActivity(), coordinateImage, coordinate.thumbnail.middle.url);
                Dimmer.setDimmer(coordinateImage, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fragment.getFragmentStack().push(DetailCoordiFragment.newInstance(coordinate));
                    }
                });
            } else {
                coordinateImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    public View getView() {
        return  header;
    }

    /**
     * IDを指定してTextViewを取得する同時に設定も行う
     */
    private TextView findTextView(int resId, String text) {
        TextView textView = (TextView)header.findViewById(resId);
        // An id missing from the layout returns null and no text is set.
        if (textView != null) textView.setText(text);
        return textView;
    }

    /**
     * 大画像見るためのリスナ
     */
    private class MyImageOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            GAHelper.sendScreenNameAndEvent(fragment, "gesture_image");
            Intent intent = new Intent(fragment.getActivity(), PhotoViewActivity.class);
            // The header shows the small thumbnail, while the photo viewer gets the large one.
            intent.putExtra("url", bbsThread.thumbnail.large.url);
            fragment.startActivityForResult(intent, 0);
        }
    }

    /**
     * ユーザ情報表示のためのリスナ
     */
    private class MyUserInformationOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A thread without a user is logged as an error instead of opening a profile.
            if (bbsThread.user == null) {
                GLog.e("Empty User", "Empty User", new IllegalStateException("User instance is null."));
            } else {
                new FragmentStack(fragment.getActivity(), R.id.content_frame).push(
                        ProfileSlidingTabFragment.newInstance(bbsThread.user));
                GAHelper.sendScreenNameAndEvent(fragment, "tap_user_detail");
            }
        }
    }

    private class MyEditButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            CollaborationUpLoadAndEditActivity.startCollaborationUpLoadActivity(fragment, 1, bbsThread);
        }
    }

    private class CoordinateWrapper extends JsonObject{
        /**
         * Only this list is read from the /list/conditions reply.
         */
        List<Coordinate>coordinates;
    }
}
