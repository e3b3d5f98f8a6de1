/*
 * Runs the form for posting a new item or editing and deleting an existing one. The static
 * starters launch it either with a FromWhere origin or with an item's JSON. When item JSON is
 * present, onCreate pre-fills the form and swaps the upload button for edit and delete buttons.
 * The category, brand, color and photo pickers report back through onActivityResult, which updates
 * the shared state in categoryInfo, colorID, sendFile and imageDeleteFlag. Tags live in tagList
 * and are also prepended to a space-separated history in preferences that feeds autocomplete.
 * Submitting builds getRequestParam, then posts or puts the item; success returns the item JSON,
 * and a delete returns the ITEM_DELETE flag.
 */
package jp.lanmezo.coordisnap.upload;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.apsalar.sdk.Apsalar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.obralia.opencameraandroid.photocollage.PhotoEditActivity;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.activity.CoordiColorPickerActivity;
import jp.lanmezo.coordisnap.activity.EditDialogActivity;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.CoordinateItemDetail;
import jp.lanmezo.coordisnap.model.data.CoordinateItemDetailWrapper;
import jp.lanmezo.coordisnap.model.data.ItemCategory;
import jp.lanmezo.coordisnap.model.data.ItemSubCategory;
import jp.lanmezo.coordisnap.model.data.ItemTag;
import jp.lanmezo.coordisnap.model.data.JustMessage;
import jp.lanmezo.coordisnap.model.data.SelectCategoryInfo;
import jp.lanmezo.coordisnap.search.SearchBrandActivity;
import jp.lanmezo.coordisnap.search.SelectCategoryActivity;
import jp.lanmezo.coordisnap.util.BitmapUtils;
import jp.lanmezo.coordisnap.util.CameraHelper;
import jp.lanmezo.coordisnap.util.FileUtils;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.util.TagUtil;
import jp.lanmezo.coordisnap.util.ViewUtils;
import jp.lanmezo.coordisnap.view.AutoCompleteTextViewZeroSuggest;
import jp.lanmezo.coordisnap.view.DialogDismisser;
import jp.lanmezo.coordisnap.view.FlowLayout;
import jp.lanmezo.coordisnap.view.ScreenHelper;
import jp.lanmezo.coordisnap.view.ToolbarInitializeHelper;

import org.apache.commons.lang3.StringUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

@SuppressWarnings("deprecation")
public class UpLoadItemActivity extends EditDialogActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    @Bind(R.id.upload_coordi)
    Button uploadButton;

    @Bind(R.id.upload_image)
    ImageButton uploadImage;

    @Bind(R.id.item_comment)
    EditText comment;

    @Bind(R.id.brand)
    TextView brandText;

    @Bind(R.id.category_text)
    TextView categoryText;

    @Bind(R.id.color_text)
    TextView colorText;

    @Bind(R.id.image_delete_button)
    ImageView imageDeleteButton;

    @Bind(R.id.add_camera_button)
    ImageView imageAddButton;
    @Bind(R.id.tag_edit_text)
    AutoCompleteTextViewZeroSuggest tagAutoCompleteTextView;

    /**
     * Container that shows the chosen image. It is toggled against imageInput by showImageFrame
     * and showImageInput.
     */
    private View imageFrame;
    private View imageInput;
    /**
     * Tags currently attached to the item, in the order they were added. getRequestParam sends
     * them in this order as indexed keys.
     */
    private final ArrayList<String> tagList = new ArrayList<>();
    private SelectCategoryInfo categoryInfo;
    private Button categoryRemoveButton;
    private Button colorRemoveButton;
    private Button brandRemoveButton;
    /**
     * Image file for the next post or put. It stays null when no new image was chosen, and the
     * delete button resets it to null.
     */
    private TypedFile sendFile;
    /**
     * Zero means no color: nothing is shown, and getRequestParam omits color_id.
     */
    private int colorID = 0;
    private String imageFilePath;
    /**
     * Set when the user deletes the image and cleared whenever a new image is picked. doEdit sends
     * image_delete only while it is set.
     */
    private boolean imageDeleteFlag;
    private CoordinateItemDetail itemDetail;
    /**
     * Id of the item being edited, taken from the incoming JSON. Both itemsPut and itemsDelete use
     * it.
     */
    private long editItemId;
    private FromWhere fromPositon;
    private final static int REQUEST_GALLERY = 100;
    private final static int REQUEST_BRAND = 200;
    private final static int REQUEST_CSTEGORY = 300;
    private final static int REQUEST_COLOR = 400;
    private final static int REQUEST_CAMERA_CAPTURE = 500;
    private final static int REQUEST_OPEN_CAMERA = 600;
    public final static String INTENT_EXTRA_FROM = "intent_extra_from";
    /**
     * Result extra set to true when the item was deleted, so the caller can tell a deletion from
     * an edited item returned under PUT_EXTRA_ITEM_DETAIL.
     */
    public final static String ITEM_DELETE = "item_delete";
    public static final String PUT_EXTRA_ITEM_DETAIL = "item_detail";
    /**
     * Incoming extra for the item being edited. It shares its key string with
     * PUT_EXTRA_ITEM_DETAIL, which is used for the result.
     */
    private final static String INTENT_EXTRA_KEY_ITEM_DETAIL = "item_detail";
    public static final String WITH_IMAGE = "_WITH_IMAGE";

    /**
     * 編集画面を経て遷移
     *
     * @param fragment
     * @param requestCode
     * @param itemDetail
     */
    public static void startItemUpLoadActivityToEdit(Fragment fragment, int requestCode, CoordinateItemDetail itemDetail) {
        // The item travels as a JSON string. No INTENT_EXTRA_FROM is set here, so onCreate assigns
        // FromWhere.EDIT itself once the JSON parses.
        Bundle bundle = new Bundle();
        bundle.putString(INTENT_EXTRA_KEY_ITEM_DETAIL, GsonUtil.toJSON(itemDetail));

        Intent intent = new Intent(fragment.getActivity(), UpLoadItemActivity.class);
        intent.putExtras(bundle);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void startItemUpLoadActivity(Activity activity, int requestCode, FromWhere fromPosition) {
        Intent intent = getIntent(activity, fromPosition);

        activity.startActivityForResult(intent, requestCode);
    }

    @NonNull
    private static Intent getIntent(Activity activity, FromWhere fromPosition) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(INTENT_EXTRA_FROM, fromPosition);

        Intent intent = new Intent(activity, UpLoadItemActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    public static void startItemUpLoadActivity(Fragment fragment, int requestCode, FromWhere fromPosition) {
        Intent intent = getIntent(fragment.getActivity(), fromPosition);

        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        this.fromPositon = (FromWhere) intent.getSerializableExtra(INTENT_EXTRA_FROM);

        setContentView(R.layout.upload_item);
        // Must follow setContentView, because the bound fields are looked up in the layout that
        // call inflates.
        ButterKnife.bind(this);

        ToolbarInitializeHelper.initialize(this, getString(R.string.post_item));

        // Keeps the soft keyboard closed when the screen opens, even though the form contains text
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setupImageView();
        // Replaces the bound reference with the view for the same id. The explicit listener makes
        // a tap on the image open the camera-or-gallery choice.
        this.uploadImage = (ImageButton) findViewById(R.id.upload_image);
        this.uploadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCameraOrGalleryDialog();
            }
        });

        this.imageDeleteButton = (ImageView) findViewById(R.id.image_delete_button);
        this.imageDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the placeholder and drops any pending file. The flag makes a later doEdit
                // ask the server to remove the stored image.
                uploadImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.nophoto));
                sendFile = null;
                showImageInput();
                imageDeleteFlag = true;
            }
        });

        TextView categoryTitle = (TextView) findViewById(R.id.category_title);
        categoryTitle.setText(getResources().getString(R.string.category) + "*");
        final LinearLayout category = (LinearLayout) findViewById(R.id.category);
        category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current selection, which is null when none is set, so the picker can
                // start from it. The result arrives as REQUEST_CSTEGORY.
                SelectCategoryActivity.startChooseCategoryActivity(UpLoadItemActivity.this, REQUEST_CSTEGORY, false, categoryInfo);
            }
        });

        final View brandCell = findViewById(R.id.brand_cell);
        brandCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchBrandActivity.startSearchBrandActivity(UpLoadItemActivity.this, REQUEST_BRAND);
            }
        });

        findViewById(R.id.comment_title_text).setOnClickListener(new CommentCellOnClickListener());
        findViewById(R.id.comment_layout).setOnClickListener(new CommentCellOnClickListener());

        this.tagAutoCompleteTextView = (AutoCompleteTextViewZeroSuggest) findViewById(R.id.tag_edit_text);
        // Suggestions come from the saved tag history. tagAddAction rebuilds this adapter after
        // each new tag so the suggestions stay current.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.tag_auto_complete_item, getPreferenceTagList());
        this.tagAutoCompleteTextView.setAdapter(adapter);
        this.tagAutoCompleteTextView.setThreshold(1);//何文字目から

        final LinearLayout color = (LinearLayout) findViewById(R.id.color_layout);
        color.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CoordiColorPickerActivity.startCoordiColorPickerActivity(UpLoadItemActivity.this, REQUEST_COLOR, colorID);
            }
        });

        this.tagAutoCompleteTextView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter adds a tag, so one press adds at most one. Returning
                // true keeps the Enter from reaching the text field.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    tagAddAction();
                    return true;
                }
                return false;
            }
        });

        Button tagAddButton = (Button) findViewById(R.id.tag_add_button);
        tagAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tagAddAction();
            }
        });

        this.uploadButton.setOnClickListener(new UploadButtonOnClickListener());

        // Each of the three remove rows works the same way. A tap clears the value when its remove
        // button is enabled, meaning a value is set, and otherwise opens that value's picker.
        LinearLayout categoryRemoveLayout = (LinearLayout) findViewById(R.id.category_remove_button);
        this.categoryRemoveButton = (Button) categoryRemoveLayout.findViewById(R.id.remove_button);
        categoryRemoveLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (categoryRemoveButton.isEnabled()) {
                    categoryRemoveButton.performClick();
                } else {
                    category.performClick();
                }
            }
        });
        categoryRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                categoryText.setText("");
                categoryRemoveButton.setEnabled(false);
                // Clearing categoryInfo makes doUpload and doEdit refuse to submit until a
                // category is chosen again.
                categoryInfo = null;
            }
        });

        LinearLayout colorRemoveLayout = (LinearLayout) findViewById(R.id.color_remove_button);
        this.colorRemoveButton = (Button) colorRemoveLayout.findViewById(R.id.remove_button);
        colorRemoveLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (colorRemoveButton.isEnabled()) {
                    colorRemoveButton.performClick();
                } else {
                    color.performClick();
                }
            }
        });
        colorRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets to zero, the no-color value, so color_id is left out of the next request.
                colorID = 0;
                colorText.setText("");
                colorRemoveButton.setEnabled(false);
            }
        });

        LinearLayout brandRemoveLayout = (LinearLayout) findViewById(R.id.brand_remove_button);
        this.brandRemoveButton = (Button) brandRemoveLayout.findViewById(R.id.remove_button);
        brandRemoveLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (brandRemoveButton.isEnabled()) {
                    brandRemoveButton.performClick();
                } else {
                    brandCell.performClick();
                }
            }
        });
        brandRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The brand sent to the server is read straight from this text view, so emptying
                // it is enough to drop brand from the request.
                brandText.setText("");
                brandRemoveButton.setEnabled(false);
            }
        });

        // Visible by default for a new post; the edit branch below hides it again.
        this.uploadButton.setVisibility(View.VISIBLE);

        String json = intent.getStringExtra(INTENT_EXTRA_KEY_ITEM_DETAIL);
        // A parsed item switches the screen into edit mode. A null result is treated as a new
        // post.
        this.itemDetail = GsonUtil.fromJSON(json, CoordinateItemDetail.class);
        if (this.itemDetail != null) {
            // The edit starter sends no origin extra, so the mode is set here. In edit mode the
            // upload button is hidden and doUpload, the only reader of the origin, is not reached.
            this.fromPositon = FromWhere.EDIT;
            this.uploadButton.setVisibility(View.GONE);
            Button deleteButton = (Button) findViewById(R.id.delete_coordi);
            deleteButton.setVisibility(View.VISIBLE);

            Button editButton = (Button) findViewById(R.id.edit_coordi);
            editButton.setVisibility(View.VISIBLE);

            this.editItemId = itemDetail.id;

            if (itemDetail.thumbnail != null) {
                // Only the server thumbnail is shown. sendFile stays null, so an edit without a
                // new image sends no file.
                ImageLoader.loadImage(this, this.uploadImage, itemDetail.thumbnail.middle.url);

                showImageFrame();
            }

            // If the stored sub-category id is unknown, categoryInfo stays null and doEdit refuses
            // to submit until a category is picked.
            ItemSubCategory subCategory = PropertiesInfo.getItemSubCategory(itemDetail.itemSubCategoryId);
            if (subCategory != null) {
                // サブカテゴリから選択中のカテゴリ情報を組み立てる
                this.categoryInfo = new SelectCategoryInfo(new ItemCategory(), new ItemSubCategory());
                this.categoryInfo.mainCategory.id = subCategory.itemMainCategoryId;
                this.categoryInfo.subCategory = subCategory;
            }

            if (subCategory != null) {
                this.categoryText.setText(subCategory.name);
                this.categoryRemoveButton.setEnabled(true);
            }

            this.colorID = itemDetail.colorId;
            // Zero means no color, so no name lookup is made and the remove button stays disabled.
            if (itemDetail.colorId != 0) {
                this.colorText.setText(PropertiesInfo.getItemColor(itemDetail.colorId).name);
                this.colorRemoveButton.setEnabled(true);
            }

            // Expects brand to be non-null, because length() is called on it; an empty brand
            // leaves the field blank.
            if (itemDetail.brand.length() != 0) {
                this.brandText.setText(itemDetail.brand);
                this.brandRemoveButton.setEnabled(true);
            }
            this.comment.setText(itemDetail.description != null ? itemDetail.description : "");
            if (itemDetail.itemTags != null) {
                for (ItemTag itemTag : itemDetail.itemTags) {
                    // Fills tagList and the chip area only. Existing tags are not added to the
                    // saved autocomplete history.
                    addKeyWordToFlowLayout(itemTag.tag);
                }
            }

        } else {
            // 投稿の場合、カテゴリを選択させる
            category.performClick();
        }
        // Runs after the pre-fill so itemDetail is already set when it decides whether to open the
        // extra fields.
        setupShowOrHideExtraInfo();
    }

    private void showImageInput() {
        this.imageFrame.setVisibility(View.GONE);
        this.imageInput.setVisibility(View.VISIBLE);
        this.imageDeleteButton.setVisibility(View.GONE);
        this.imageAddButton.setVisibility(View.VISIBLE);
    }

    private void showImageFrame() {
        this.imageFrame.setVisibility(View.VISIBLE);
        this.imageInput.setVisibility(View.GONE);
        this.imageDeleteButton.setVisibility(View.VISIBLE);
        this.imageAddButton.setVisibility(View.GONE);
    }

    private void setupImageView() {
        this.imageFrame = findViewById(R.id.image_frame);
        this.imageInput = findViewById(R.id.image_input);
        this.imageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCameraOrGalleryDialog();
            }
        });
    }

    private void setupShowOrHideExtraInfo() {
        // The extra fields start hidden behind a link. A tap on the link reveals them for good.
        final View extraInfo = findViewById(R.id.extra_info);
        final View showExtraInfoText = findViewById(R.id.inputExtraInfo);
        showExtraInfoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExtraInfoText.setVisibility(View.GONE);
                extraInfo.setVisibility(View.VISIBLE);
            }
        });

        // 編集で入力項目が存在すれば、最初から詳細情報を開いておく
        if (itemDetail != null) {
            // Opens the extra section only when the item has a non-empty description or at least
            // one tag, so existing values are never hidden.
            if ((itemDetail.description != null && !itemDetail.description.isEmpty())
                    || (itemDetail.itemTags != null && !itemDetail.itemTags.isEmpty())) {
                showExtraInfoText.setVisibility(View.GONE);
                extraInfo.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Attached to both the comment title and its row, so a tap anywhere on the cell makes the
     * comment field editable and gives it focus.
     */
    private class CommentCellOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            comment.requestFocus(View.FOCUS_UP);
            comment.setFocusable(true);
            comment.setFocusableInTouchMode(true);
            comment.setEnabled(true);
        }
    }

    private void tagAddAction() {
        // Removes every half-width and full-width (U+3000) space, so "red coat" becomes "redcoat".
        // The input is cleared even when the tag is rejected.
        final String keyword = this.tagAutoCompleteTextView.getText().toString().replaceAll(" |\u3000", "");
        this.tagAutoCompleteTextView.setText("");
        // Empty and exact-duplicate tags are dropped silently. An accepted tag goes first into the
        // history, then into the chips and tagList.
        if (!keyword.isEmpty() && !duplicateTagList(keyword)) {
            addPreferenceTagList(keyword);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(UpLoadItemActivity.this, R.layout.tag_auto_complete_item, getPreferenceTagList());
            tagAutoCompleteTextView.setAdapter(adapter);
            addKeyWordToFlowLayout(keyword);
        }
    }

    /**
     * タグエリアにタグをviewとして表示
     *
     * @param keyword
     */
    private void addKeyWordToFlowLayout(final String keyword) {
        // Adds to tagList before building the chip. The chip's remove handler takes the tag out of
        // tagList again.
        tagList.add(keyword);
        LayoutInflater layoutInflater = LayoutInflater.from(UpLoadItemActivity.this);
        final LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.keyword_editable_button, null);
        TextView textView = (TextView) linearLayout.findViewById(R.id.keyword_text);
        textView.setText(keyword);
        linearLayout.findViewById(R.id.tag_remove_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteTextFromTagList(keyword);
                // The chip is hidden rather than removed from the FlowLayout, and the tag leaves
                // tagList. Re-adding the same word later creates a new chip.
                linearLayout.setVisibility(View.GONE);
            }
        });
        // Five dp, converted to pixels for the current density, used for both arguments of the
        // chip's FlowLayout params.
        int px = ScreenHelper.dpToPx(UpLoadItemActivity.this, 5);
        linearLayout.setLayoutParams(new FlowLayout.LayoutParams(px, px));
        FlowLayout flowLayout = (FlowLayout) findViewById(R.id.item_tag_list);
        flowLayout.addView(linearLayout);
    }

    /**
     * 重複しているかどうか
     *
     * @param checkText
     * @return
     */
    private boolean duplicateTagList(String checkText) {
        boolean return_flag = false;
        // Comparison is exact and case-sensitive, so "Coat" and "coat" count as different tags.
        for (String text : tagList) {
            if (text.equals(checkText)) {
                return_flag = true;
                break;
            }
        }
        return return_flag;
    }

    /**
     * 入力したタグを削除
     *
     * @param deleteText
     */
    private void deleteTextFromTagList(String deleteText) {
        // Uses the iterator's remove so the list can shrink during the loop. Every equal entry is
        // removed, not just the first.
        for (Iterator<String> it = tagList.iterator(); it.hasNext(); ) {
            String text = it.next();
            if (text.equals(deleteText)) {
                it.remove();
            }
        }
    }

    private List<String> getPreferenceTagList() {
        String tag = PreferencesUtils.getTag();
        // Splits on single spaces after trimming, so a stored "a b" gives ["a", "b"]. An empty
        // stored string gives one empty entry.
        return Arrays.asList(tag.trim().split(" "));
    }

    private void addPreferenceTagList(String putTagText) {
        // Prepends the new tag to the history. With a history of "a b", adding "c" builds "c a b "
        // before TagUtil.convertHalfSpace runs. Entries are not deduplicated here.
        String tag = putTagText + " " + getTagString();
        String halfSpaceTag = TagUtil.convertHalfSpace(tag);
        PreferencesUtils.putTag(halfSpaceTag);
    }

    private String getTagString() {
        // Joins the history back with a trailing space after each entry, which the prepend in
        // addPreferenceTagList relies on to keep entries apart.
        StringBuilder tags = new StringBuilder();
        for (String tag : getPreferenceTagList()) {
            tags.append(tag).append(" ");
        }
        return tags.toString();
    }

    @OnClick(R.id.delete_coordi)
    public void DeleteButtonOnClick() {
        // Asks for confirmation first. Only the positive button starts the delete, and the
        // negative button just dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.confirm_delete_coordi);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The progress indicator stays on until the request returns; success finishes the
                // screen.
                showProgress(true);
                doDelete();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogDismisser());

        builder.show();
    }

    private void doDelete() {
        CoordiSnapAPI api = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
        // Deletes by editItemId, which is only set in edit mode, the only mode in which the delete
        // button is shown.
        api.itemsDelete(editItemId, new ApiCallback<JustMessage>() {
            @Override
            public void success(JustMessage justMessage, Response response) {

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // Success returns the ITEM_DELETE flag instead of item JSON. On failure the
                // progress indicator is hidden and the screen stays open.
                bundle.putBoolean(ITEM_DELETE, true);
                intent.putExtras(bundle);

                setResult(Activity.RESULT_OK, intent);
                finish();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                showProgress(false);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen without the back-key confirmation used in
        // onKeyDown.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Callback for new posts. Both outcomes send analytics first, then hide the progress indicator
     * and re-enable the upload button.
     */
    private class MyUploadAPIClient extends ApiCallback<CoordinateItemDetailWrapper> {
        @Override
        public void success(CoordinateItemDetailWrapper result, Response response) {
            GAHelper.sendScreenNameAndEvent(UpLoadItemActivity.this, "upload new item");
            Apsalar.event("アイテム投稿完了");
            // A null item keeps the screen open with the button re-enabled. Otherwise
            // finishWithItem sets the result and closes the screen.
            if (result.item != null) {
                finishWithItem(result);
            }
            showProgress(false);
            uploadButton.setEnabled(true);
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            showProgress(false);
            uploadButton.setEnabled(true);
        }
    }

    private void doUpload() {
        String GAText = "ITEM_UPLOAD_FROM";
        // Builds the analytics label from the origin. For example, LEFT_MENU with a chosen image
        // gives ITEM_UPLOAD_FROM_LEFT_MENU_WITH_IMAGE, and any other origin keeps the bare prefix.
        switch (fromPositon) {
            case COORDI_COORDI_POST:
                GAText += "_COORDI_POST";
                break;
            case LEFT_MENU:
                GAText += "_LEFT_MENU";
                break;
            case MYPAGE:
                GAText += "_MYPAGE";
                break;
            default:
                break;
        }
        // A sub-category is the only required field. Without one, the progress indicator and
        // button disable from the click listener are undone and a notice is shown.
        if (categoryInfo != null && categoryInfo.subCategory != null) {
            if (this.sendFile != null) {
                GAText += WITH_IMAGE;
            }
            GAHelper.sendEvent(this.getClass().getSimpleName(), GAText);
            CoordiSnapAPI api = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
            // sendFile may be null here, in which case the post carries the form fields with no
            // new image.
            api.itemsPost(this.getRequestParam(), sendFile, new MyUploadAPIClient());
        } else {
            showProgress(false);
            this.uploadButton.setEnabled(true);
            Toast.makeText(UpLoadItemActivity.this, getResources().getString(R.string.category_required_notice), Toast.LENGTH_LONG).show();
        }
    }

    private class UploadButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Disables the button before the request, so repeated taps cannot start a second post.
            // It is re-enabled on failure, on a missing category, or when no item comes back.
            uploadButton.setEnabled(false);
            showProgress(true);
            doUpload();
        }
    }

    private HashMap<String, String> getRequestParam() {
        // Fills only the fields that are set. With sub-category 12, no brand, color 3 and tags
        // ["a","b"], it yields item_sub_category_id=12, color_id=3, description, item_tags[0]=a
        // and item_tags[1]=b.
        HashMap<String, String> map = new HashMap<>();
        if (categoryInfo != null && categoryInfo.subCategory != null) {
            map.put("item_sub_category_id", Integer.toString(this.categoryInfo.subCategory.id));
        }
        String brand = this.brandText.getText().toString();
        if (!(brand.length() == 0)) {
            map.put("brand", brand);
        }
        if (this.colorID != 0) {
            map.put("color_id", Integer.toString(colorID));
        }
        // The description is always sent, even when empty, so editing with a blank comment clears
        // it.
        map.put("description", this.comment.getText().toString()); //コメント
        // Tags are sent as indexed keys in tagList order, starting from zero.
        for (int i = 0; i < tagList.size(); i++) {
            map.put("item_tags[" + i + "]", tagList.get(i));
        }
        return map;
    }

    @OnClick(R.id.edit_coordi)
    public void doEdit() {
        String GAText = "ITEM_EDIT";
        // Same category rule as doUpload. The progress indicator is only shown once the check
        // passes.
        if (categoryInfo != null && categoryInfo.subCategory != null) {
            showProgress(true);
            final HashMap<String, String> params = getRequestParam();
            if (this.sendFile != null) {
                GAText += WITH_IMAGE;
            }
            GAHelper.sendEvent(this.getClass().getSimpleName(), GAText);
            // Sends image_delete only when the image was removed and no new one was picked
            // afterwards, since picking an image clears the flag.
            if (this.imageDeleteFlag) {
                params.put("image_delete", "true");
            }

            final CoordiSnapAPI api = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
            // Updates the item by editItemId. A null sendFile leaves the stored image alone unless
            // image_delete was added above.
            api.itemsPut(this.editItemId, params, sendFile, new MyEditAPIClient());
        } else {
            showProgress(false);
            this.uploadButton.setEnabled(true);
            Toast.makeText(UpLoadItemActivity.this, getResources().getString(R.string.category_required_notice), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Callback for edits. Success always closes the screen with the returned item, and failure
     * only hides the progress indicator so the user can retry.
     */
    private class MyEditAPIClient extends ApiCallback<CoordinateItemDetailWrapper> {
        @Override
        public void success(CoordinateItemDetailWrapper coordinateItemDetailWrapper, Response response) {
            finishWithItem(coordinateItemDetailWrapper);
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            showProgress(false);
        }
    }

    private void finishWithItem(CoordinateItemDetailWrapper wrapper) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The caller receives the server's copy of the item as JSON under PUT_EXTRA_ITEM_DETAIL,
        // together with RESULT_OK.
        bundle.putString(PUT_EXTRA_ITEM_DETAIL, GsonUtil.toJSON(wrapper.item));
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every branch needs RESULT_OK, so cancelled pickers leave the form unchanged. Gallery
        // picks go through the same edit-or-use prompt as camera shots.
        if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK) {
            confirmPhotoEdit(data.getData());
        } else if (requestCode == REQUEST_BRAND && resultCode == RESULT_OK) {
            String brandName = data.getStringExtra("brand_name");
            this.brandText.setText(brandName);
            this.brandRemoveButton.setEnabled(true);
        } else if (requestCode == REQUEST_CSTEGORY && resultCode == RESULT_OK) {
            final String categoryJson = data.getStringExtra("category_info");
            categoryInfo = GsonUtil.fromJSON(categoryJson, SelectCategoryInfo.class);
            // Only a result that includes a sub-category updates the label. categoryInfo is still
            // replaced by the parsed value, which may be null.
            if (categoryInfo != null && categoryInfo.hasSubCategory()) {
                this.categoryText.setText(categoryInfo.subCategory.name);
                this.categoryRemoveButton.setEnabled(true);
            }
        } else if (requestCode == REQUEST_COLOR && resultCode == RESULT_OK) {
            // Defaults to zero when the extra is missing. The name lookup and the enabled remove
            // button follow either way.
            colorID = data.getIntExtra("color_id", 0);
            this.colorText.setText(PropertiesInfo.getItemColor(colorID).name);
            this.colorRemoveButton.setEnabled(true);
        } else if (requestCode == REQUEST_CAMERA_CAPTURE && resultCode == RESULT_OK) {
            handleCameraCapture();
        } else if (requestCode == REQUEST_OPEN_CAMERA && resultCode == RESULT_OK && data != null) {
            Uri.Builder uri = new Uri.Builder();
            uri.path(data.getStringExtra("EDITED_PHOTO_SAVE_PATH"));
            Bitmap uploadImageBitmap = BitmapUtils.getBitmapImageFromUri(this, uri.build());
            // Tries decoding through the URI first, then by plain path. If both fail, the earlier
            // image and sendFile stay unchanged.
            if (uploadImageBitmap == null) {
                uploadImageBitmap = BitmapUtils.getBitmapImage(uri.build().getPath());
                if (uploadImageBitmap == null) {
                    Toast.makeText(UpLoadItemActivity.this, R.string.bitmap_select_error, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            this.uploadImage.setImageBitmap(uploadImageBitmap);
            // The decoded bitmap is written to a temporary file that becomes the next upload.
            // Picking a new image cancels any pending image deletion.
            final File file = BitmapUtils.createTempFile(this, uploadImageBitmap);
            sendFile = new TypedFile("image/*", file);

            imageDeleteFlag = false;

            showImageFrame();
        }
    }

    private void showCameraOrGalleryDialog() {
        int permissionCheckStorage = ActivityCompat.checkSelfPermission(UpLoadItemActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage permission is needed before either source. Without it the request is made and
        // nothing else happens; onRequestPermissionsResult calls back here once it is granted.
        if (permissionCheckStorage != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(UpLoadItemActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_EXTERNAL_STORAGE);
        } else {
            // With no camera app available, the gallery opens directly without a choice dialog.
            if (!CameraHelper.isCameraIntentAvailable(this)) {
                startGallery();
            } else {
                new AlertDialog.Builder(this)
                        .setItems(R.array.camera_or_gallery, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Item 0 of camera_or_gallery starts the camera; any other item
                                // opens the gallery.
                                if (which == 0) {
                                    startCamera();
                                } else {
                                    startGallery();
                                }
                            }
                        }).show();
            }
        }
    }

    private void startCamera() {
        // Keeps the path where the camera writes its photo, because the capture result is read
        // from this path in handleCameraCapture.
        this.imageFilePath = CameraHelper.startCameraAndGetImageFilePath(this, REQUEST_CAMERA_CAPTURE);
    }

    private void startGallery() {
        Intent intent = new Intent();
        // Show only images, no videos or anything else
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    /**
     * カメラのキャプチャ完了後
     */
    private void handleCameraCapture() {
        // Does nothing when no path was stored. The path is cleared after use, so a repeated
        // result cannot reuse an old capture.
        if (StringUtils.isNotEmpty(this.imageFilePath)) {
            Uri uri = CameraHelper.sampleAndRotateIfNcecessary(this, this.imageFilePath);
            confirmPhotoEdit(uri);
            imageFilePath = null;
        }
    }

    /**
     * Offers the photo editor or direct use for a picked or captured image. Both paths end with
     * the image shown and sendFile set, the editor path going through REQUEST_OPEN_CAMERA.
     */
    public void confirmPhotoEdit(final Uri uri) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.alert_photo_edit_title)
                .setPositiveButton(R.string.alert_photo_edit_btn_edit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File imageFile = FileUtils.createPhotoSavePath(getApplicationContext());
                        // If no save path can be created, the editor is not opened and the dialog
                        // simply closes.
                        if (imageFile != null) {
                            PhotoEditActivity.startPhotoEditActivity(UpLoadItemActivity.this, uri, imageFile, REQUEST_OPEN_CAMERA);
                        }
                    }
                })
                .setNegativeButton(R.string.alert_photo_edit_btn_non_edit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The bitmap is decoded first, so an unreadable image shows an error and
                        // leaves the current image and sendFile unchanged.
                        Bitmap bitmap = BitmapUtils.getBitmapImageFromUri(UpLoadItemActivity.this, uri);
                        if (bitmap == null) {
                            Toast.makeText(UpLoadItemActivity.this, R.string.bitmap_select_error, Toast.LENGTH_LONG).show();
                            return;
                        }
                        uploadImage.setImageURI(uri);

                        File file = BitmapUtils.createTempFile(UpLoadItemActivity.this, bitmap);
                        sendFile = new TypedFile("image/*", file);

                        showImageFrame();
                        imageDeleteFlag = false;
                    }
                })
                .show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shows a confirmation whose text depends on whether this is a new post or an edit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String alertDeleteText = this.itemDetail == null ? getString(R.string.upload_cancel_notification) : getString(R.string.edit_cancel_notification);
            ViewUtils.backButtonFinishConfirm(this, alertDeleteText);
        } else {
            return super.onKeyDown(keyCode, event);
        }
        // Back is not passed to super, so the default finish does not run here and the
        // confirmation handles closing.
        return false;
    }

    @SuppressLint("UseSparseArrays")
    public enum FromWhere {
        COORDI_COORDI_POST,
        LEFT_MENU,
        EDIT,
        MYPAGE,
    }

    /**
     * Shares its value with REQUEST_BRAND, but permission results and activity results arrive
     * through separate callbacks.
     */
    public static final int PERMISSION_REQUEST_EXTERNAL_STORAGE = 200;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_EXTERNAL_STORAGE) {
            // Retries the image choice only when the first requested permission was granted; a
            // denial does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showCameraOrGalleryDialog();
            }
        }
    }
}
