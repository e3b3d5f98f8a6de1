/*
 * Lets a user post a new item, or edit or delete an existing one, by collecting a category, brand,
 * color, comment, tags and an optional photo and sending them to the items API. The static
 * starters launch it for a result. When an item JSON extra is present, onCreate fills the form and
 * switches to edit mode; otherwise it opens the category picker. Pickers for category, brand,
 * color, camera, gallery and photo editing report back through onActivityResult, which writes into
 * shared fields such as categoryInfo, colorID and sendFile. doUpload, doEdit and doDelete build
 * request params from those fields, and their API callbacks close the screen with the item JSON or
 * a delete flag as the result. Tags used before are kept in one space-separated preference string
 * that feeds the autocomplete.
 */
package jp.lanmezo.coordisnap.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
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

import com.apsalar.sdk.Apsalar;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import jp.obralia.opencameraandroid.photocollage.PhotoEditActivity;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.api.APIClient;
import jp.lanmezo.coordisnap.model.api.APITypedClient;
import jp.lanmezo.coordisnap.model.data.CoordinateItemDetail;
import jp.lanmezo.coordisnap.model.data.ItemCategory;
import jp.lanmezo.coordisnap.model.data.ItemSubCategory;
import jp.lanmezo.coordisnap.model.data.ItemTag;
import jp.lanmezo.coordisnap.model.data.SelectCategoryInfo;
import jp.lanmezo.coordisnap.search.SearchBrandActivity;
import jp.lanmezo.coordisnap.search.SelectCategoryActivity;
import jp.lanmezo.coordisnap.util.BitmapUtils;
import jp.lanmezo.coordisnap.util.CameraHelper;
import jp.lanmezo.coordisnap.util.FileUtils;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.view.AutoComplreteTextViewZeroSuggest;
import jp.lanmezo.coordisnap.view.DialogDismisser;
import jp.lanmezo.coordisnap.view.FlowLayout;
import jp.lanmezo.coordisnap.view.ScreenHelper;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 *　アイテムアップロードActivity
 *
 */

public class ItemUpLoadActivity extends EditDialogActivity {

    /**
     * Extra key under which onCreate reads an item to edit and finishWithItem returns the server's
     * item. It holds the same text as INTENT_EXTRA_KEY_ITEM_DETAIL, so both keys address one
     * extra.
     */
    public static final String PUT_EXTRA_ITEM_DETAIL = "item_detail";
    private static final String INTENT_EXTRA_KEY_ITEM_DETAIL = "item_detail";
    /**
     * Key for the FromWhere value that onCreate reads into fromPositon.
     */
    public static final String INTENT_EXTRA_FROM = "intent_extra_from";
    /**
     * Boolean result extra that doDelete's success callback sets to true, so the caller can tell a
     * deletion from an upload or an edit.
     */
    public static final String ITEM_DELETE = "item_delete";
    /**
     * Suffix added to the analytics label when an image file is attached; for example, "ITEM_EDIT"
     * becomes "ITEM_EDIT_WITH_IMAGE".
     */
    public static final String WITH_IMAGE = "_WITH_IMAGE";

    /** アイテムアップロード過程  */
    @SuppressLint("UseSparseArrays")
    public enum FromWhere{
        /** コーディコーディ投稿 */
        COORDI_COORDI_POST,
        /** 左のメニュー*/
        LEFT_MENU,
        /** 編集*/
        EDIT

    }

    /**
     * アップロードアクティビティを開始
     *
     * @param fragment
     * @param requestCode
     */
    public static void startItemUpLoadActivity(Fragment fragment, int requestCode, FromWhere from) {

        // Only the origin is packed. With no item JSON extra, onCreate treats the screen as a new
        // post and opens the category picker at once.
        Bundle bundle = new Bundle();

        //遷移元を設定
        bundle.putSerializable(INTENT_EXTRA_FROM, from);

        //キック
        Intent intent = new Intent(fragment.getActivity(), ItemUpLoadActivity.class);
        intent.putExtras(bundle);
        fragment.startActivityForResult(intent, requestCode);

    }

    /**
     * 編集のためアップロードアクティビティを開始
     *
     * @param fragment
     * @param requestCode
     * @param itemDetail
     */
    public static void startItemUpLoadActivityToEdit(Fragment fragment, int requestCode, CoordinateItemDetail itemDetail) {

        // The item travels as JSON text. onCreate parses it back and, finding it non-null, sets
        // fromPositon to EDIT, so no origin extra is needed here.
        Bundle bundle = new Bundle();
        bundle.putString(INTENT_EXTRA_KEY_ITEM_DETAIL, GsonUtil.toJSON(itemDetail));

        //キック
        Intent intent = new Intent(fragment.getActivity(), ItemUpLoadActivity.class);
        intent.putExtras(bundle);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * 投稿・編集APIのレスポンス
     */
    private class CoordinateItemDetailWrapper extends JSONObject {
        /**
         * Read from the response of both the post and the edit calls. finishWithItem serializes it
         * back to JSON for the caller, and MyUploadAPIClient closes the screen only when it is
         * non-null.
         */
        public CoordinateItemDetail item;
    }


    /**
     * Request codes for startActivityForResult. onActivityResult tells results apart by these
     * values, so each must stay distinct.
     */
    private final int REQUEST_GALLERY = 100;
    private final int REQUEST_BRAND = 200;
    private final int REQUEST_CSTEGORY = 300;
    private final int REQUEST_COLOR = 400;
    private final int REQUEST_CAMERA_CAPTURE = 500;
    private final int REQUEST_OPEN_CAMERA = 600;
    /**
     * Path CameraHelper returns when the camera starts. handleCameraCapture reads it once the
     * capture result arrives and then clears it.
     */
    private String imageFilePath;

    // comment
    private EditText comment;

    // brand
    private TextView brandText;
    private LinearLayout brandRemoveLayout;
    private Button brandRemoveButton;

    // tag
    private AutoComplreteTextViewZeroSuggest tagAutoCompleteTextView;
    private FlowLayout tagLayout;
    /**
     * Tags currently shown as chips, in insertion order. They are sent as item_tags[0],
     * item_tags[1], and so on, and removing a chip removes the matching text here.
     */
    private ArrayList<String> tagList = new ArrayList<String>();

    // color
    private TextView tagText;
    private TextView colorText;
    /**
     * Selected color id, where 0 means no color. The remove button resets it to 0, and doUpload
     * and doEdit send color_id only when it is non-zero.
     */
    private int colorID;
    private LinearLayout colorRemoveLayout;
    private Button colorRemoveButton;

    // category
    private TextView categoryText;
    private LinearLayout categoryRemoveLayout;
    private Button categoryRemoveButton;
    /**
     * Main and sub category, either chosen in the picker or rebuilt from the edited item. doUpload
     * and doEdit both refuse to send while it or its subCategory is null.
     */
    private SelectCategoryInfo categoryInfo;

    // delete btn
    private Button deleteButton;

    // edit btn
    private Button editButton;

    // upload btn
    private Button uploadButton;

    // image upload btn
    private ImageButton uploadImage;
    // image delete btn
    private ImageView imageDeleteButton;
    private View imageFrame;
    // add camera button. not only camera
    private ImageView imageAddButton;

    private View extraInfo;
    private View showExtraInfoText;

    private View imageInput;

    /**
     * Where the screen was opened from. doUpload uses it to build the analytics label, and
     * onCreate replaces it with EDIT when an item is being edited.
     */
    private FromWhere fromPositon;

    private CoordinateItemDetail itemDetail;
    /**
     * Id of the item being edited, copied from itemDetail. doDelete and doEdit put it in the
     * request path.
     */
    private long editItemId;
    /**
     * Temporary file holding the picked or edited photo. Null means there is no new image, and
     * then no image part is sent.
     */
    private File sendFile;

    /**
     * Set when the user removes the photo and cleared when a new one is chosen. Only doEdit reads
     * it, sending image_delete=true so the server drops the stored image.
     */
    private boolean imageDeleteFlag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //前の画面からのデータ受け取り
        Intent intent = getIntent();
        // The edit starter sets no origin, so this can be null until the edit branch below
        // replaces it with EDIT.
        fromPositon = (FromWhere) intent.getSerializableExtra(INTENT_EXTRA_FROM);

        setContentView(R.layout.upload_item);

        // Keeps the soft keyboard hidden when the screen opens, even though the tag and comment
        // fields can take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Looks up imageFrame and imageInput, which showImageInput and showImageFrame toggle
        // later.
        setupImageView();

        uploadImage = (ImageButton) findViewById(R.id.upload_image);
        uploadImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCameraOrGalleryDialog();
            }
        });
        imageDeleteButton = (ImageView) findViewById(R.id.image_delete_button);
        imageDeleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Resets the preview: it shows the placeholder, drops any pending file and marks
                // the stored image for deletion, a mark that only doEdit sends.
                uploadImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.nophoto));
                sendFile = null;
                showImageInput();
                imageDeleteFlag = true;
            }
        });

        imageAddButton = (ImageView) findViewById(R.id.add_camera_button);

        //カテゴリ関係-------------------------------------------------------------------------------------------------------
        // カテゴリタイトルを必須に
        TextView categoryTitle = (TextView) findViewById(R.id.category_title);
        // Appends an asterisk to mark category as the required field. The upload and edit paths
        // both stop with a notice while it is empty.
        categoryTitle.setText(getResources().getString(R.string.category) + "*");

        final LinearLayout category = (LinearLayout) findViewById(R.id.category);
        category.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Passes the current categoryInfo to the picker. The choice comes back in
                // onActivityResult under REQUEST_CSTEGORY.
                SelectCategoryActivity.startChooseCategoryActivity(ItemUpLoadActivity.this, REQUEST_CSTEGORY, false, categoryInfo);
            }
        });
        categoryText = (TextView) category.findViewById(R.id.category_text);

        brandText = (TextView) findViewById(R.id.brand);
        final View brandCell = findViewById(R.id.brand_cell);
        brandCell.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SearchBrandActivity.startSearchBrandActivity(ItemUpLoadActivity.this, REQUEST_BRAND);
            }
        });

        //コメント関係--------------------------------------------------------------------------------------------------------------
        comment = (EditText) findViewById(R.id.item_comment);

        //コメント編集エリアをクリック可能に
        findViewById(R.id.comment_title_text).setOnClickListener(new CommentCellOnClickListener());
        // Both the title and the surrounding layout focus the comment field, so the whole cell
        // acts as its tap target.
        findViewById(R.id.comment_layout).setOnClickListener(new CommentCellOnClickListener());

        //添付するタグ--------------------------------------------------------------------------------------------------------------
        tagAutoCompleteTextView = (AutoComplreteTextViewZeroSuggest) findViewById(R.id.tag_edit_text);
        // Suggestions come from the saved tag preference, and setThreshold(1) shows them after one
        // typed character.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.tag_auto_complete_item,getPreferenceTagList());
        tagAutoCompleteTextView.setAdapter(adapter);
        tagAutoCompleteTextView.setThreshold(1);
        tagText = (TextView) findViewById(R.id.tags);

        // カラー---------------------------------------------------------------------------------------------------------
        final LinearLayout color = (LinearLayout) findViewById(R.id.color_layout);
        color.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Passes the current colorID to the picker. The chosen id returns as the color_id
                // extra, handled under REQUEST_COLOR.
                CoordiColorPickerActivity.startCoordiColorPickerActivity(ItemUpLoadActivity.this, REQUEST_COLOR, colorID);
            }
        });
        colorText = (TextView) color.findViewById(R.id.color_text);

        // リスナーはEnterか、ここ。
        tagAutoCompleteTextView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enterキーならタグ追加
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    tagAddAction();
                    return true;
                }
                return false;
            }
        });

        Button tagAddButton = (Button) findViewById(R.id.tag_add_button);
        tagLayout = (FlowLayout) findViewById(R.id.item_tag_list);
        tagAddButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The Enter key and this button share tagAddAction, so both paths apply the same
                // trimming and duplicate checks.
                tagAddAction();
            }
        });

        // Upload---------------------------------------------------------------------------------------------------------
        uploadButton = (Button) findViewById(R.id.upload_coordi);
        uploadButton.setOnClickListener(new UploadButtonOnClickListener());

        //　コーディ編集
        editButton = (Button) findViewById(R.id.edit_coordi);
        editButton.setOnClickListener(new EditButtonOnClickListener());

        //Delete---------------------------------------------------------------------------------------------------------
        deleteButton = (Button) findViewById(R.id.delete_coordi);
        deleteButton.setOnClickListener(new DeleteButtonOnClickListener());

        //カテゴリ削除ボタン----------------------------------------------------------------------------------------------------
        categoryRemoveLayout = (LinearLayout) findViewById(R.id.category_remove_button);
        categoryRemoveButton = (Button) categoryRemoveLayout.findViewById(R.id.remove_button);
        categoryRemoveLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The remove button is enabled only while a category is set. A tap on the row
                // therefore clears the category when one is chosen and opens the picker when none
                // is.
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

                // The label, the button state and categoryInfo are cleared together so they stay
                // consistent. With categoryInfo null, doUpload and doEdit refuse to send.
                categoryText.setText("");
                categoryRemoveButton.setEnabled(false);
                categoryInfo = null;
            }
        });

        colorRemoveLayout = (LinearLayout) findViewById(R.id.color_remove_button);
        colorRemoveButton = (Button) colorRemoveLayout.findViewById(R.id.remove_button);
        colorRemoveLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same toggle as the category row: it clears the color if one is set and otherwise
                // opens the color picker.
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

                // 0 is the no-color value, so color_id is left out of the next request.
                colorID = 0;
                colorText.setText("");
                colorRemoveButton.setEnabled(false);
            }
        });

        brandRemoveLayout = (LinearLayout) findViewById(R.id.brand_remove_button);
        brandRemoveButton = (Button) brandRemoveLayout.findViewById(R.id.remove_button);
        brandRemoveLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same toggle for brand: it clears the brand if one is set and otherwise opens
                // brand search.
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

                // An empty label means no brand, because doUpload and doEdit send the brand param
                // only when this text is non-empty.
                brandText.setText("");
                brandRemoveButton.setEnabled(false);
            }
        });

        //------------------------------
        // 編集画面 or 新規登録画面
        // itemDetailがもらえたらそれを表示する編集画面、
        //null ならカテゴリ選択画面に飛ばす
        //------------------------------
        //まずuploadbuttonは表示
        uploadButton.setVisibility(View.VISIBLE);
        // New-post layout by default: the upload button shows, and delete stays hidden unless an
        // edit item is found below.
        deleteButton.setVisibility(View.GONE);

        // 編集画面
        String json = intent.getStringExtra(PUT_EXTRA_ITEM_DETAIL);
        // Both starters use the key "item_detail". A null result here selects new-post mode.
        itemDetail = GsonUtil.fromJSON(json, CoordinateItemDetail.class);

        if (itemDetail == null) {
            //新規登録時はカテゴリー選択
            category.performClick();
        } else {
            //コーディ編集からきている
            fromPositon = FromWhere.EDIT;

            // 修正モードではアップロードボタンを隠し、削除ボタンと編集ボタンを表示する
            uploadButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);

            // Kept apart from itemDetail because the delete and edit requests need only the id.
            editItemId = itemDetail.id;

            //画像がある場合はロード
            if(itemDetail.thumbnail != null){
            	// Only the middle thumbnail URL is loaded for the preview. sendFile stays null, so
            	// the image is not uploaded again unless the user picks a new one.
            	ImageLoader.loadImage(this, uploadImage, itemDetail.thumbnail.middle.url);
                showImageFrame();
            }

            // サブカテゴリをもとに、SelectCategoryInfoを作ってあげる。
            ItemSubCategory itemSubCategory = PropertiesInfo.getItemSubCategory(itemDetail.itemSubCategoryId);
                // Builds categoryInfo from the stored sub category id so that an unchanged
                // category still passes the check in doEdit. If the lookup finds nothing,
                // categoryInfo stays null.
                if(itemSubCategory != null) {
                    categoryInfo = new SelectCategoryInfo(new ItemCategory(), new ItemSubCategory());
                    categoryInfo.mainCategory.id = itemSubCategory.itemMainCategoryId;
                    categoryInfo.subCategory = itemSubCategory;
                }

            categoryText.setText(itemDetail.getItemSubCategoryName());
            categoryRemoveButton.setEnabled(true);

            colorID = itemDetail.colorId;
            // An id of 0 means no color, so only non-zero ids get a name from PropertiesInfo and
            // enable the remove button.
            if (itemDetail.colorId != 0) {
                colorText.setText(PropertiesInfo.getItemColor(itemDetail.colorId).name);
                colorRemoveButton.setEnabled(true);
            }
            //ブランド
            if (itemDetail.brand.length() != 0) {
                brandText.setText(itemDetail.brand);
                brandRemoveButton.setEnabled(true);
            }
            //コメント
            comment.setText(itemDetail.description==null?"":itemDetail.description);
            //タグ
            if(itemDetail.itemTags != null) {
                for (ItemTag tag : itemDetail.itemTags) {
                    // Each existing tag becomes a chip and a tagList entry without going through
                    // tagAddAction, so the tag preference history is not changed.
                    addKeyWordToFlowLayout(tag.tag);
                }
            }
        }

        // Runs after itemDetail is known, because it opens the extra section for items that
        // already have a comment or tags.
        setupShowOrHideExtraInfo();

        // アクションバー周りの設定
        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setIcon(R.drawable.icon_menu_popular);
        getActionBar().setDisplayUseLogoEnabled(false);
        getActionBar().setTitle(getResources().getString(R.string.post_item));
    }

    /**
     * Shows the empty image input with its add button and hides the preview and its delete button.
     * showImageFrame does the exact opposite.
     */
    private void showImageInput() {
        imageFrame.setVisibility(View.GONE);
        imageInput.setVisibility(View.VISIBLE);
        imageDeleteButton.setVisibility(View.GONE);
        imageAddButton.setVisibility(View.VISIBLE);
    }

    private void showImageFrame() {
        imageInput.setVisibility(View.GONE);
        imageFrame.setVisibility(View.VISIBLE);
        imageDeleteButton.setVisibility(View.VISIBLE);
        imageAddButton.setVisibility(View.GONE);
    }

    private void setupImageView() {
        imageFrame = findViewById(R.id.image_frame);
        imageInput = findViewById(R.id.image_input);
        // Tapping the empty image area opens the same camera-or-gallery choice as the image
        // button.
        imageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCameraOrGalleryDialog();
            }
        });
    }

    private void setupShowOrHideExtraInfo() {
        extraInfo = findViewById(R.id.extra_info);
        showExtraInfoText = findViewById(R.id.inputExtraInfo);
        showExtraInfoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExtraInfo();
            }
        });
        // && binds tighter than ||, so this reads: editing, and the item has a non-empty
        // description or at least one tag.
        if (itemDetail != null
                && (itemDetail.description != null && !itemDetail.description.isEmpty()
                || itemDetail.itemTags != null && !itemDetail.itemTags.isEmpty())) {
            showExtraInfo();
        }
    }

    /**
     * No code in this class hides the extra section again, so once shown it stays open.
     */
    private void showExtraInfo() {
        showExtraInfoText.setVisibility(View.GONE);
        extraInfo.setVisibility(View.VISIBLE);
    }


    /**
     * コメント部分のリスナ
     *
     */
    private class CommentCellOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Making the field focusable in touch mode lets it keep focus after a tap anywhere on
            // its cell.
            comment.requestFocus(View.FOCUS_UP);
            comment.setFocusable(true);
            comment.setFocusableInTouchMode(true);
            comment.setEnabled(true);
        }
    }

    /*
     * タグ入力での追加ボタン
     */
    private void tagAddAction() {

        // 半角・全角スペースを除去
        final String keyword = tagAutoCompleteTextView.getText().toString().replaceAll(" |\u3000", "");
        // The field is cleared before the checks, so an empty or duplicate entry still disappears.
        // Spaces are removed, not split on: typing "white shirt" gives the single tag
        // "whiteshirt".
        tagAutoCompleteTextView.setText("");

        // Input that was only spaces adds nothing.
        if(keyword.isEmpty()) return;

        //タグ重複チェック
        if(duplicateTagList(keyword)) return;

        // Duplicates return before this, so the preference history grows only with tags new to
        // this item.
        addPreferenceTagList(keyword);

        // Rebuilds the adapter from the updated preference so the tag just added is suggested next
        // time.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.tag_auto_complete_item, getPreferenceTagList());
        tagAutoCompleteTextView.setAdapter(adapter);

        // FlowLayoutにキーワードのボタン追加処理
        addKeyWordToFlowLayout(keyword);

    }

    /**
     *  フローレイアウトにボタンを追加
     * @param keyword
     */
    private void addKeyWordToFlowLayout(final String keyword) {

        //削除のためにタグリストに追加
        tagList.add(keyword);

        // layoutを取得
        final LinearLayout keywordLayout = (LinearLayout) LayoutInflater
                .from(this).inflate(R.layout.keyword_editable_button, null);
        // TextView、ImageButtonを設定
        TextView keywordText = (TextView) keywordLayout.findViewById(R.id.keyword_text);
        // Each chip is its own inflated layout. Its remove button captures this keyword and
        // layout, so a tap removes every equal entry from tagList and hides the chip rather than
        // detaching it.
        keywordText.setText(keyword);
        ImageButton menuButton = (ImageButton) keywordLayout.findViewById(R.id.tag_remove_button);
        // 削除ボタン
        menuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //タグの削除
                deleteTextFromTagList(keyword);

                //レイアウトを隠す
                keywordLayout.setVisibility(View.GONE);

            }
        });

        // Converts 5dp to pixels for the spacing given to FlowLayout, so the gap keeps its
        // physical size across screen densities.
        int layoutSize = ScreenHelper.dpToPx(ItemUpLoadActivity.this, 5);
        // 余白設定
        keywordLayout.setLayoutParams(new FlowLayout.LayoutParams(layoutSize, layoutSize));

        // Chips are appended, so their on-screen order matches tagList and therefore the item_tags
        // indices.
        tagLayout.addView(keywordLayout);



    }

    /**
     * タグのリストの中に重複があったらtrue
     * @param checkText
     * @return
     */
    private boolean duplicateTagList(String checkText) {
        // Exact, case-sensitive match against the tags now in tagList, so a tag that was removed
        // can be added again.
        for (String tagText : tagList) {
            if(tagText.equals(checkText)){
                return true;
            }
        }
        return false;
    }

    /**
     * タグリストからテキストを削除する
     * @param deleteText
     */
    private void deleteTextFromTagList(String deleteText) {
        // The iterator's remove drops entries while looping without a
        // ConcurrentModificationException. All equal entries go, not only the first.
        Iterator<String> tagListIterator = tagList.iterator();
        while (tagListIterator.hasNext()) {
            String tagText = tagListIterator.next();
            if(tagText.equals(deleteText)){
                tagListIterator.remove();
            }
        }
    }

    /**
     * プリファレンスからタグリストを取得
     */
    private List<String> getPreferenceTagList(){

        String tagString = PreferencesUtils.getTag();
        // The preference holds every past tag in one space-separated string. Trimming first stops
        // leading spaces from giving an empty first entry. Arrays.asList returns a fixed-size
        // list, which callers only read.
        return Arrays.asList(tagString.trim().split(" "));

    }

    /**
     * プリファレンスにタグテキスト追加
     */
    private void addPreferenceTagList(String addText) {

        // The new tag goes before the old ones, and convertToString then removes duplicates.
        // getTagString leaves a trailing space, which the trim in convertToString drops.
        String newTagString = addText + " " + getTagString();
        PreferencesUtils.putTag(convertToString(newTagString));

    }

    private String getTagString() {

        // Rebuilds the stored tags as one string with a space after each; for example, ["a","b"]
        // gives "a b ".
        StringBuilder taglist = new StringBuilder();
        for (String tagText : getPreferenceTagList()) {
            taglist.append(tagText).append(" ");
        }
        return taglist.toString();
    }

    private String convertToString(String newTagString) {

        //全角スペースを半角に
        char c[] = {0x3000};
        // One-character string holding U+3000, the full-width space, so it can be replaced with an
        // ASCII space.
        String strSpase = new String(c);
        newTagString = newTagString.replaceAll(strSpase, " ");

        //スペースが2個連続していたら一つに
        newTagString = newTagString.replaceAll("  "," ");

        //文頭、文末のスペースを除去
        newTagString = newTagString.trim();

        //半角スペースで区切る
        String[] tagStrings = newTagString.split(" ");
        HashSet<String> tagSet = new HashSet<String>();
        //重複を削除する
        for (String tag : tagStrings) {
            //スペースはいらない
            if(!" ".equals(tag)){
                tagSet.add(tag);
            }
        }
        StringBuilder newString = new StringBuilder();
        // HashSet iteration order is unspecified, so the saved string does not keep insertion
        // order. An empty token gets no separator, so it adds no extra space.
        for (String tag : tagSet) {
            newString.append(tag);
            if(!tag.isEmpty()) newString.append(" ");
        }

        // trim drops the space after the last tag.
        return newString.toString().trim();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        // The action bar home icon closes the screen at once, without the confirmation the back
        // key shows.
        case android.R.id.home:
            finish();
            return true;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getTitleResource() {
        return R.string.upload_detail;
    }

    /**
     * アップロード実行処理
     */
    private void doUpload() {

        //Analyticsで計測するためと投稿モードの判別のための文字列
        String GAText = "ITEM_UPLOAD_FROM";

        //リクエストクラス
        RequestParams params = new RequestParams();

        //遷移元の判別
        switch (fromPositon) {
            // Builds the analytics label from the origin; for example, LEFT_MENU with a photo
            // gives "ITEM_UPLOAD_FROM_LEFT_MENU_WITH_IMAGE". EDIT adds no suffix here.
            case COORDI_COORDI_POST:
                GAText += "_COORDI_POST";
                break;
            case LEFT_MENU:
                GAText += "_LEFT_MENU";
                break;
        }

        // The upload button was disabled and progress shown before this call, so both are restored
        // before returning.
        if (categoryInfo == null || categoryInfo.subCategory == null) {
            // カテゴリーないといけないよ、表示
            showProgress(false);
            uploadButton.setEnabled(true);
            Toast.makeText(ItemUpLoadActivity.this, getResources().getString(R.string.category_required_notice), Toast.LENGTH_LONG)
                    .show();
            return;
        }
        // else itemAdd
        int id = categoryInfo.subCategory.id;
        // The server receives only the sub category id; the main category in categoryInfo is not
        // sent.
        params.put("item_sub_category_id", Integer.toString(id));

        String brand = brandText.getText().toString();
        if (brand.length() != 0) {
            params.put("brand", brand);
        }
        if (colorID != 0) {
            params.put("color_id", Integer.toString(colorID));
        }

        String description = comment.getText().toString();
        // description is always sent, even when empty, unlike brand and color.
        params.put("description", description);

        for (int i = 0; i < tagList.size(); i++) {
            // Indexed keys keep tag order; for example, tags "a" and "b" become item_tags[0]=a and
            // item_tags[1]=b.
            params.put("item_tags[" + i + "]", tagList.get(i));
        }

        if (sendFile != null) {
            try {
                // If the file is missing, the error is logged and the request goes on without the
                // image. The label suffix is skipped because the exception is thrown before it is
                // appended.
                params.put("image", sendFile);
                GAText += WITH_IMAGE;
            } catch (FileNotFoundException e) {
                GLog.e("","CommunityImage file not found.",e);
            }
        }

        //Analyticsに送信
        GAHelper.sendEvent(getClass().getSimpleName(),GAText);

        MyUploadAPIClient client = new MyUploadAPIClient();
        // Results arrive in MyUploadAPIClient's onSuccess or onFailure.
        client.post("/items/post", params, CoordinateItemDetailWrapper.class);
    }

    /**
     * 削除処理
     */
    private void doDelete() {

        RequestParams params = new RequestParams();
        // The id is sent both as a param and in the path.
        params.put("id", Long.toString(editItemId));

        APIClient client = new APIClient(this) {

            @Override
            protected void onSuccess(String result) {


                //削除後に結果を返して画面を閉じる
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putBoolean(ITEM_DELETE, true);
                intent.putExtras(bundle);
                // -1 is the value of Activity.RESULT_OK, so the caller sees a success result
                // carrying the ITEM_DELETE flag.
                setResult(-1, intent);
                finish();
            }

            @Override
            protected void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                // The parent's failure handling runs first; then progress is hidden and the screen
                // stays open.
                showProgress(false);
            }
        };
        client.post(
                "/items/delete/" + Long.toString(editItemId), params);
    }

    /**
     * アイテム編集
     */
    private void doEdit() {

        String GAText = "ITEM_EDIT";

        // Unlike upload, progress is shown here rather than in the click listener, and the edit
        // button is not disabled during the request.
        showProgress(true);


        RequestParams params = new RequestParams();

        // Same category check as doUpload.
        if (categoryInfo == null || categoryInfo.subCategory == null) {
            // カテゴリーないといけないよ、表示
            showProgress(false);
            uploadButton.setEnabled(true);
            Toast.makeText(ItemUpLoadActivity.this, getResources().getString(R.string.category_required_notice), Toast.LENGTH_LONG)
                    .show();
            return;
        }
        // else itemAdd
        int id = categoryInfo.subCategory.id;
        params.put("item_sub_category_id", Integer.toString(id));

        String brand = brandText.getText().toString();
        if (brand.length() != 0) {
            params.put("brand", brand);
        }

        if (colorID != 0) {
            params.put("color_id", Integer.toString(colorID));
        }

        String description = comment.getText().toString();
        params.put("description", description);

        for (int i = 0; i < tagList.size(); i++) {
            params.put("item_tags[" + i + "]", tagList.get(i));
        }
        // An attached file replaces the stored image. Without one, the stored image is kept unless
        // imageDeleteFlag asks for its removal below.
        if (sendFile != null) {
            try {
                params.put("image", sendFile);
                GAText += WITH_IMAGE;
            } catch (FileNotFoundException e) {
                GLog.e("","CommunityImage file not found.", e);
            }
        }

        //Analyticsに送信
        GAHelper.sendEvent(getClass().getSimpleName(),GAText);

        // Sent only after the user removed the photo and chose no new one, because choosing an
        // image resets the flag to false.
        if (imageDeleteFlag) {
            params.put("image_delete", "true");
        }

        MyEditAPIClient client = new MyEditAPIClient();
        // Edits post to /items/put/{id}; for example, item 42 goes to /items/put/42.
        client.post(
                "/items/put/" + Long.toString(editItemId), params, CoordinateItemDetailWrapper.class);
    }

    private void finishWithItem(CoordinateItemDetailWrapper result) {

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The caller receives the item the server returned, not the form values, under the same
        // key used to start an edit.
        bundle.putString(PUT_EXTRA_ITEM_DETAIL, GsonUtil.toJSON(result.item));
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    private class MyUploadAPIClient extends APITypedClient<CoordinateItemDetailWrapper> {

        public MyUploadAPIClient() {
            super(ItemUpLoadActivity.this);
        }

        @Override
        public void onSuccess(CoordinateItemDetailWrapper result) {

            // Success events are recorded before the body is checked, so they fire even when no
            // item comes back.
            GAHelper.sendScreenNameAndEvent(ItemUpLoadActivity.this, "upload new item");
            Apsalar.event("アイテム投稿完了");
            // With no item in the response, the screen stays open and the upload button is enabled
            // again for another try.
            if (result.item != null) {
                finishWithItem(result);
            }
            uploadButton.setEnabled(true);
        }

        @Override
        protected void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            // Re-enables the button that UploadButtonOnClickListener disabled, so the user can
            // retry.
            uploadButton.setEnabled(true);
        }
    };

    private class MyEditAPIClient extends APITypedClient<CoordinateItemDetailWrapper> {

        public MyEditAPIClient() {
            super(ItemUpLoadActivity.this);
        }

        @Override
        public void onSuccess(CoordinateItemDetailWrapper result) {
            // A successful edit always closes the screen with the returned item.
            finishWithItem(result);
        }

        @Override
        protected void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
        }
    };

    private class UploadButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Disabling the button first blocks a second tap from posting the same item twice
            // while the request runs.
            uploadButton.setEnabled(false);
            showProgress(true);
            doUpload();
        }
    }

    private class EditButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            doEdit();
        }
    }

    private class DeleteButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Asks before deleting. Only Yes shows progress and calls doDelete; No just dismisses
            // the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(ItemUpLoadActivity.this);
            builder.setMessage(R.string.confirm_delete_coordi);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    showProgress(true);
                    doDelete();
                }
            });
            builder.setNegativeButton(R.string.no, new DialogDismisser());
            builder.show();
        }
    }


    //カメラで撮影する際のダイアログを表示
    private void showCameraOrGalleryDialog() {
        //カメラインテントがない場合ギャラリーで開く
        if (!CameraHelper.isCameraIntentAvailable(this)) {
            // Without a camera intent, the choice dialog is skipped and the gallery opens
            // directly.
            startGallery();
            return;
        }

        new AlertDialog.Builder(this)
                .setItems(R.array.camera_or_gallery, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog, int which) {
                        // Index 0 of R.array.camera_or_gallery starts the camera, and any other
                        // index opens the gallery.
                        if (which == 0) {
                            startCamera();
                        } else {
                            startGallery();
                        }
                    }
                })
                .show();
    }

    private void startCamera() {
        // The returned path is kept because the capture result arrives later in onActivityResult,
        // which reads it through handleCameraCapture.
        imageFilePath = CameraHelper.startCameraAndGetImageFilePath(this, REQUEST_CAMERA_CAPTURE);
    }

    private void startGallery() {
        Intent intent = new Intent();
        // Accepts any image type. The picked image's URI comes back as data.getData() under
        // REQUEST_GALLERY.
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    private void handleCameraCapture() {
        // Does nothing when no path is stored. Clearing the path afterwards stops a later result
        // from reusing it.
        if (StringUtils.isNotEmpty(imageFilePath)) {
            // The adjusted image then goes through the same edit-or-not choice as a gallery pick.
            Uri imageUri = CameraHelper.sampleAndRotateIfNcecessary(this, imageFilePath);
            confirmPhotoEdit(imageUri);
            imageFilePath = null;
        }
    }

    /**
     * 写真加工するか選択
     * @param uri
     */
    public void confirmPhotoEdit(final Uri uri) {

        new AlertDialog.Builder(this)
                .setMessage(R.string.alert_photo_edit_title)
                .setPositiveButton(R.string.alert_photo_edit_btn_edit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Output path for the edited photo. If it cannot be created, choosing edit
                        // does nothing.
                        File file = FileUtils.createPhotoSavePath(getApplicationContext());
                        if (file == null) {
                            return;
                        }
                        // The editor's result returns under REQUEST_OPEN_CAMERA, with the saved
                        // path as an extra.
                        PhotoEditActivity.startPhotoEditActivity(ItemUpLoadActivity.this, uri, file, REQUEST_OPEN_CAMERA);
                    }
                })
                .setNegativeButton(R.string.alert_photo_edit_btn_non_edit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Decoding first rejects URIs that yield no bitmap, so a broken image
                        // never replaces the preview.
                        Bitmap bitmap = BitmapUtils.getBitmapImageFromUri(ItemUpLoadActivity.this, uri);
                        if (bitmap == null) {
                            Toast.makeText(ItemUpLoadActivity.this, R.string.bitmap_select_error, Toast.LENGTH_LONG).show();
                            return;
                        }
                        uploadImage.setImageURI(uri);
                        // The bitmap is written to a temp file because RequestParams takes the
                        // image as a File.
                        sendFile = BitmapUtils.createTempFile(ItemUpLoadActivity.this, bitmap);
                        showImageFrame();
                        // A fresh image supersedes an earlier removal, so image_delete is no
                        // longer sent.
                        imageDeleteFlag = false;
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // 写真アップロードオプション
        if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK) {

            // The gallery result's URI goes through the same edit-or-not choice as a camera shot.
            Uri imageUri = data.getData();
            confirmPhotoEdit(imageUri);
            //ブランド選択後
        } else if (requestCode == REQUEST_BRAND && resultCode == RESULT_OK) {

            // The brand search returns its choice under "brand_name". Setting it enables the
            // remove button so the row tap clears it next time.
            String brandName = data.getStringExtra("brand_name");
            brandText.setText(brandName);
            brandRemoveButton.setEnabled(true);

            //カテゴリー選択後
        }else if(requestCode == REQUEST_CSTEGORY && resultCode == RESULT_OK){

            String json = data.getStringExtra("category_info");
            // categoryInfo is replaced by whatever the picker returned, but the label and remove
            // button change only when it has a sub category.
            categoryInfo = GsonUtil.fromJSON(json, SelectCategoryInfo.class);
            if(categoryInfo != null && categoryInfo.hasSubCategory()) {
                categoryText.setText(categoryInfo.subCategory.name);
                categoryRemoveButton.setEnabled(true);
            }

            //カラー選択後
        }else if(requestCode == REQUEST_COLOR && resultCode == RESULT_OK){

            //カラーIDからセットする
            colorID = data.getIntExtra("color_id", 0);
            // getIntExtra falls back to 0, the no-color value, when the extra is absent.
            colorText.setText(PropertiesInfo.getItemColor(colorID).name);
            colorRemoveButton.setEnabled(true);

            //写真撮影
        }else if (requestCode == REQUEST_CAMERA_CAPTURE && resultCode == RESULT_OK){

            //カメラを扱う際に画像の向きとサイズを調整
            handleCameraCapture();

        }else if (requestCode == REQUEST_OPEN_CAMERA && resultCode == RESULT_OK) {
            // The editor may return no data, in which case the current image is kept.
            if (data == null)
                return;
            Uri.Builder builder = new Uri.Builder();
            // The editor returns a file path, which is wrapped in a path-only URI.
            builder.path(data.getStringExtra("EDITED_PHOTO_SAVE_PATH"));
            Uri uri = builder.build();

            // Tries decoding through the URI first and, if that yields nothing, straight from the
            // file path. Only when both fail is an error shown, and the current image is kept.
            Bitmap bitmap = BitmapUtils.getBitmapImageFromUri(this, uri);
            if (bitmap == null) {
                bitmap = BitmapUtils.getBitmapImage(uri.getPath());
                if (bitmap == null) {
                    Toast.makeText(this, R.string.bitmap_select_error, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            uploadImage.setImageBitmap(bitmap);
            sendFile = BitmapUtils.createTempFile(this, bitmap);
            imageDeleteFlag = false;
            showImageFrame();
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The prompt wording depends on mode: upload cancel for a new post, and edit cancel
            // when an item was passed in.
            String message = itemDetail == null
                    ? getString(R.string.upload_cancel_notification)
                    : getString(R.string.edit_cancel_notification);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    ItemUpLoadActivity.this.finish();
                }
            });
            builder.setNegativeButton(R.string.no, new DialogDismisser());
            builder.show();
            // The back key is not passed to super, so the screen closes only through Yes in this
            // dialog.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


}
