/*
 * Builds and fills the header view of a collaboration thread: its image, title, body, tag, owner
 * details, comment count, and up to three recent coordinates posted under the thread's tag. The
 * constructor inflates the layout, looks up the views, fills them once and wires the click
 * handlers. setVariableContents redraws only the parts that change after an upload or edit, and
 * the owning fragment calls it after it replaces bbsThread. Taps lead to upload (after sign-in
 * when needed), copying the tag, the photo viewer, the user profile, coordinate search or detail,
 * and thread editing.
 */
package jp.lanmezo.coordisnap.community;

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

import java.util.HashMap;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.account.IdRegisterActivity;
import jp.lanmezo.coordisnap.account.SignupActivity;
import jp.lanmezo.coordisnap.activity.PhotoViewActivity;
import jp.lanmezo.coordisnap.detail.CoordinateDetailActivity;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.BbsThread;
import jp.lanmezo.coordisnap.model.data.Coordinate;
import jp.lanmezo.coordisnap.model.data.CoordinateResultWithOffset;
import jp.lanmezo.coordisnap.search.SearchCoordinateActivity;
import jp.lanmezo.coordisnap.upload.UploadCoordiActivity;
import jp.lanmezo.coordisnap.user.UserActivity;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.SearchOption;
import jp.lanmezo.coordisnap.util.TextUtils;
import jp.lanmezo.coordisnap.view.Dimmer;
import jp.lanmezo.coordisnap.view.TextURLView;

import org.apache.commons.lang3.StringUtils;

import retrofit.client.Response;

/**
 * コラボ詳細画面　ヘッダー用View
 */
class CollaborationDetailHeader {

    /**
     * The upload screen is started from the fragment with this code, so its result reaches the
     * fragment's onActivityResult, which fetches the thread again.
     */
    public static final int REQUEST_CODE_UPLOAD = 111;
    /**
     * Shared by the ID registration and signup screens that open before an upload is allowed.
     */
    public static final int REQUEST_CODE_LOGIN_UPLOAD = 200;
    private final LinearLayout header;
    private final AbstractCommunityDetailFragment fragment;
    private final ImageView image;
    private final TextView titleText;
    private final TextView collaborationCoordinateCaption;
    private final TextView picCountText;
    private final TextURLView body;
    private final LinearLayout coordinatesLayout;
    private final Button seeCoordinate;
    private final TextView modified;
    private final int COORDINATE_MAX = 3;
    /**
     * Holds one slot per recent coordinate. The constructor fills it from ids cell_0 to cell_2,
     * looked up by name, so the layout must define those ids.
     */
    private final ImageView[] coordinateImages = new ImageView[COORDINATE_MAX];
    public BbsThread bbsThread;
    /**
     * Set by the fragment after an upload. It makes the next coordinate request ask for a recache
     * and is cleared only when that request succeeds.
     */
    public boolean didUpload;

    public CollaborationDetailHeader(final AbstractCommunityDetailFragment fragment,
                                     final BbsThread bbsThread) {
        this.fragment = fragment;
        this.bbsThread = bbsThread;
        header = (LinearLayout) LayoutInflater.from(fragment.getActivity()).inflate(R.layout.community_collaboration_detail_header, null);

        image = (ImageView) header.findViewById(R.id.community_main_image);
        titleText = (TextView) header.findViewById(R.id.title);
        collaborationCoordinateCaption = (TextView) header.findViewById(R.id.coordinate_count_caption);
        picCountText = (TextView) header.findViewById(R.id.coordinate_count);
        body = (TextURLView) header.findViewById(R.id.community_header_body);
        coordinatesLayout = (LinearLayout) header.findViewById(R.id.coordinates_layout);
        seeCoordinate = (Button) header.findViewById(R.id.see_coordinate);
        modified = (TextView) header.findViewById(R.id.modified);

        Resources res = fragment.getResources();
        String pkgName = fragment.getActivity().getPackageName();
        // Resource ids are resolved from the string "cell_" plus the index, giving cell_0, cell_1
        // and cell_2.
        for (int i = 0; i < coordinateImages.length; i++) {
            coordinateImages[i] = (ImageView) header.findViewById(res.getIdentifier("cell_" + i, "id", pkgName));
        }

        // Runs before the listeners below are wired, and needs only the views assigned above.
        setVariableContents();

        LinearLayout uploadButton = (LinearLayout) header.findViewById(R.id.btn_upload);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user for whom isRomUser is true goes to ID registration, and a signed-out user
                // goes to signup, both with the login request code. Only a signed-in user reaches
                // the upload screen, which is preset with the thread's tag.
                if (LoginUser.isRomUser()) {
                    IdRegisterActivity.startIdRegisterActivity(fragment.getActivity(), REQUEST_CODE_LOGIN_UPLOAD);
                } else {
                    if (!LoginUser.isLoggedIn()) {
                        SignupActivity.startSignupActivity(fragment.getActivity(), REQUEST_CODE_LOGIN_UPLOAD);
                    } else {
                        UploadCoordiActivity.startUploadCoordiActivity(bbsThread.tag, fragment, REQUEST_CODE_UPLOAD);
                    }
                }
            }
        });

        LinearLayout tagLayout = (LinearLayout) header.findViewById(R.id.tag_layout);
        // With no tag, the tag row and the layout shown only when a tag exists are both hidden,
        // and no copy handler is set.
        if (StringUtils.isNotEmpty(bbsThread.tag)) {
            findTextView(R.id.tag, bbsThread.tag);
            tagLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is copied to the clipboard labelled as plain text, and a toast
                    // confirms it.
                    ClipboardManager cm = (ClipboardManager) fragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData.Item item = new ClipData.Item(bbsThread.tag);
                    String[] mimeType = new String[1];
                    mimeType[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
                    ClipData cd = new ClipData(new ClipDescription("text_data",
                            mimeType), item);
                    cm.setPrimaryClip(cd);

                    Toast.makeText(fragment.getActivity(), R.string.copy_success,
                            Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            tagLayout.setVisibility(View.GONE);
            header.findViewById(R.id.has_tag_layout).setVisibility(View.GONE);
        }

        if (bbsThread.thumbnail != null) {
            Dimmer.setDimmer(image, new MyImageOnClickListener());
            ImageLoader.loadImage(fragment.getActivity(), image, bbsThread.thumbnail.small.url);
        }

        ImageView ownerThumbnail = (ImageView) header.findViewById(R.id.icon);
        ImageLoader.loadImage(fragment.getActivity(), ownerThumbnail, bbsThread.user.thumbnail);

        LinearLayout userInfo = (LinearLayout) header.findViewById(R.id.user_info);
        TypedValue outValue = new TypedValue();
        // Resolves the theme's selectableItemBackground to a drawable resource so the user row
        // gives the standard touch feedback.
        header.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        userInfo.setBackgroundResource(outValue.resourceId);
        userInfo.setOnClickListener(new MyUserInformationOnClickListener());

        findTextView(R.id.owner_name, bbsThread.user.userName);
        findTextView(R.id.time, bbsThread.getCreatedFormatDayAgo());
        // Each of these owner fields is hidden when empty or null, since StringUtils.isNotEmpty
        // treats null as empty.
        findTextView(R.id.gender, bbsThread.user.getGender())
                .setVisibility(StringUtils.isNotEmpty(bbsThread.user.getGender()) ? View.VISIBLE : View.GONE);
        findTextView(R.id.prefecture, bbsThread.user.prefecture)
                .setVisibility(StringUtils.isNotEmpty(bbsThread.user.prefecture) ? View.VISIBLE : View.GONE);
        findTextView(R.id.height, bbsThread.user.getHeight())
                .setVisibility(StringUtils.isNotEmpty(bbsThread.user.getHeight()) ? View.VISIBLE : View.GONE);

        setCommentLayout();

        // The edit button appears only for the thread's owner. When user info is null, as when
        // nobody is logged in, the button stays hidden.
        if (LoginUser.getUserInfo() != null && LoginUser.getUserInfo().user.userId == bbsThread.user.userId) {
            Button editButton = (Button) header.findViewById(R.id.edit_button);
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(new MyEditButtonOnClickListener());
        }
    }

    /**
     * Called by the constructor and by the fragment's resetData. The seeCoordinate listener is
     * replaced on each call, so repeated calls don't stack handlers.
     */
    public void setVariableContents() {
        // For example, picCount 4 shows the coordinates row, the posted caption and "(4)", then
        // loads the recent images. picCount 0 hides the row, shows the invitation caption and
        // makes the count invisible while it still takes up space.
        if (bbsThread.picCount > 0) {
            coordinatesLayout.setVisibility(View.VISIBLE);
            collaborationCoordinateCaption.setText("コラボに投稿されたコーデ");
            picCountText.setVisibility(View.VISIBLE);
            picCountText.setText("(" + bbsThread.picCount + ")");
            getRecentCoordinates();

            this.seeCoordinate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SearchOption option = new SearchOption();
                    // The search is limited to the thread's tag, with further searching turned
                    // off.
                    option.setNextSearchEnable(false);
                    option.setTags(bbsThread.tag);
                    SearchCoordinateActivity.startActivity(fragment.getActivity(), option);
                }
            });
        } else {
            coordinatesLayout.setVisibility(View.GONE);
            collaborationCoordinateCaption.setText("コラボに投稿しよう！");
            picCountText.setVisibility(View.INVISIBLE);
        }

        if (bbsThread.thumbnail != null) {
            ImageLoader.loadImage(fragment.getActivity(), image, bbsThread.thumbnail.small.url);
            Dimmer.setDimmer(image, new MyImageOnClickListener());
        } else {
            // Without a thumbnail, a placeholder is shown and the click handler removed, so the
            // photo viewer, which reads thumbnail.large, is never opened.
            image.setImageResource(R.drawable.nophoto);
            image.setOnClickListener(null);
        }

        // Line breaks are stripped from the title before it is shown.
        titleText.setText(TextUtils.removeNewLine(bbsThread.title));
        body.setTextWithId(bbsThread.body, bbsThread.user.userId);
        modified.setText(bbsThread.getModifiedFormatDayAgo());
    }

    private void setCommentLayout() {
        final TextView commentsTitle = (TextView) header.findViewById(R.id.comments_title);
        // The comments heading is hidden at zero, but the count label is always rewritten, e.g.
        // the comment string followed by "(0)".
        if (bbsThread.commentCount == 0) {
            commentsTitle.setVisibility(View.GONE);
        } else {
            commentsTitle.setVisibility(View.VISIBLE);
        }
        findTextView(R.id.comment_count, fragment.getString(R.string.comment) + "(" + bbsThread.commentCount
                + ")");
    }

    /**
     * Redraws the comment count from bbsThread as it is currently held.
     */
    public void onAddComment() {
        setCommentLayout();
    }

    private void getRecentCoordinates() {
        HashMap<String, String> params = new HashMap<>();
        // The coordinate list is filtered by the thread's tag when it has one. With no tag, the
        // request carries no tag filter.
        if (StringUtils.isNotEmpty(bbsThread.tag))
            params.put("tags", bbsThread.tag);
        if (didUpload) {
            // recache=1 is sent only for the first request after an upload.
            params.put("recache", Integer.toString(1));
        }
        ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class).listConditions(null, null, null, null, params, new ApiCallback<CoordinateResultWithOffset>() {
            @Override
            public void success(CoordinateResultWithOffset result, Response response) {
                setCoordinateImage(result.coordinates);
                // Because the flag is reset only after success, a failed request leaves didUpload
                // set, and the next redraw still asks for a recache.
                didUpload = false;
            }
        });
    }

    private void setCoordinateImage(List<Coordinate> collaborations) {
        // Fills up to COORDINATE_MAX slots. For example, two results show slots 0 and 1 and make
        // slot 2 invisible, which keeps the row's layout; any results after the third are ignored.
        int resultSize = collaborations.size();

        for (int i = 0; i < COORDINATE_MAX; i++) {
            final ImageView coordinateImage = coordinateImages[i];
            if (i < resultSize) {
                coordinateImage.setVisibility(View.VISIBLE);
                final Coordinate coordinate = collaborations.get(i);
                ImageLoader.loadImage(fragment.getActivity(), coordinateImage, coordinate.thumbnail.middle.url);
                Dimmer.setDimmer(coordinateImage, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tapped ImageView is passed to the detail screen along with the
                        // coordinate.
                        CoordinateDetailActivity.startActivityForResult(fragment.getActivity(), coordinate, coordinateImage);
                    }
                });
            } else {
                coordinateImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    public View getView() {
        return header;
    }

    private TextView findTextView(int id, String text) {
        TextView textView = (TextView) header.findViewById(id);
        // A missing view is skipped and null is returned, so callers that chain a call on the
        // result need the id to exist in the layout.
        if (textView != null) textView.setText(text);
        return textView;
    }

    private class MyUserInformationOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A missing owner is logged as an error instead of opening an empty profile.
            if (bbsThread.user == null) {
                GLog.e("Empty User", "Empty User", new IllegalStateException("User instance is null."));
            } else {
                GAHelper.sendScreenNameAndEvent(fragment, "tap_user_detail");
                UserActivity.startActivity(fragment.getActivity(), bbsThread.user);
            }
        }
    }

    private class MyImageOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            GAHelper.sendScreenNameAndEvent(fragment, "gesture_image");
            Intent intent = new Intent(fragment.getActivity(), PhotoViewActivity.class);
            // The header shows the small thumbnail, but the viewer is given the large URL.
            intent.putExtra("url", bbsThread.thumbnail.large.url);
            fragment.startActivityForResult(intent, 0);
        }
    }

    private class MyEditButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Opens the edit screen from the fragment with request code 1.
            CollaborationUpLoadAndEditActivity.startCollaborationUpLoadActivity(fragment, 1, bbsThread);
        }
    }
}
