/*
 * Connects the upload screen's layout views to the fields of an UploadCoordiActivity and sends
 * clicks to its handlers. bind looks up each required view by id in source and casts it into the
 * matching field. For four ids it also installs a click listener that calls onClickUpload,
 * onClickEdit, onClickDelete or onClickAddItem on the target. unbind sets the fifteen view fields
 * back to null. bind must run after the activity's layout is set, because every lookup here
 * requires the view to exist.
 */
package jp.lanmezo.coordisnap.upload;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.cunoraz.tagview.TagView;

import jp.lanmezo.coordisnap.R;

/**
 * The type parameter lets the same binder fill subclasses of UploadCoordiActivity, since it only
 * writes the fields and calls the methods those subclasses inherit.
 */
public class UploadCoordiActivity$$ViewBinder<T extends UploadCoordiActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each step finds a view, stores it in a field and, where needed, attaches a listener. The
   * description strings only name the field or method for the error raised when a lookup fails.
   */
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // One view serves both a field and a click method, so the same lookup is reused for the
    // listener below.
    view = finder.findRequiredView(source, R.id.upload_coordi, "field 'uploadButton' and method 'onClickUpload'");
    target.uploadButton = finder.castView(view, R.id.upload_coordi, "field 'uploadButton'");
    // The debouncing listener drops a second click that arrives before the first has been handled,
    // so a double tap triggers the action once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickUpload();
      }
    });
    view = finder.findRequiredView(source, R.id.edit_coordi, "field 'editButton' and method 'onClickEdit'");
    target.editButton = finder.castView(view, R.id.edit_coordi, "field 'editButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickEdit();
      }
    });
    view = finder.findRequiredView(source, R.id.delete_coordi, "field 'deleteButton' and method 'onClickDelete'");
    target.deleteButton = finder.castView(view, R.id.delete_coordi, "field 'deleteButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickDelete();
      }
    });
    // From here on each view is bound to a field only; the activity installs its own listeners on
    // these views where it needs them.
    view = finder.findRequiredView(source, R.id.add_tag, "field 'addTagButton'");
    target.addTagButton = finder.castView(view, R.id.add_tag, "field 'addTagButton'");
    view = finder.findRequiredView(source, R.id.upload_image, "field 'uploadImage'");
    target.uploadImage = finder.castView(view, R.id.upload_image, "field 'uploadImage'");
    view = finder.findRequiredView(source, R.id.commentLabel, "field 'commentLabel'");
    target.commentLabel = finder.castView(view, R.id.commentLabel, "field 'commentLabel'");
    view = finder.findRequiredView(source, R.id.comment, "field 'comment'");
    target.comment = finder.castView(view, R.id.comment, "field 'comment'");
    view = finder.findRequiredView(source, R.id.upload_status_warning_message, "field 'warningMessage'");
    target.warningMessage = finder.castView(view, R.id.upload_status_warning_message, "field 'warningMessage'");
    view = finder.findRequiredView(source, R.id.upload_status_radio_group, "field 'uploadStatusRadioGroup'");
    target.uploadStatusRadioGroup = finder.castView(view, R.id.upload_status_radio_group, "field 'uploadStatusRadioGroup'");
    view = finder.findRequiredView(source, R.id.social_share, "field 'socialShare'");
    target.socialShare = finder.castView(view, R.id.social_share, "field 'socialShare'");
    view = finder.findRequiredView(source, R.id.facebookButton, "field 'facebookButton'");
    target.facebookButton = finder.castView(view, R.id.facebookButton, "field 'facebookButton'");
    view = finder.findRequiredView(source, R.id.twitterButton, "field 'twitterButton'");
    target.twitterButton = finder.castView(view, R.id.twitterButton, "field 'twitterButton'");
    view = finder.findRequiredView(source, R.id.tags_input, "field 'tagTextView'");
    target.tagTextView = finder.castView(view, R.id.tags_input, "field 'tagTextView'");
    view = finder.findRequiredView(source, R.id.item_root_layout, "field 'itemRootLayout'");
    target.itemRootLayout = finder.castView(view, R.id.item_root_layout, "field 'itemRootLayout'");
    view = finder.findRequiredView(source, R.id.tag_group, "field 'tagGroupView'");
    target.tagGroupView = finder.castView(view, R.id.tag_group, "field 'tagGroupView'");
    // add_item has no field, so the view is looked up only to attach the click that opens item
    // selection.
    view = finder.findRequiredView(source, R.id.add_item, "method 'onClickAddItem'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickAddItem();
      }
    });
  }

  /**
   * Only the field references are cleared; the click listeners set in bind stay attached to the
   * views themselves.
   */
  @Override public void unbind(T target) {
    target.uploadButton = null;
    target.editButton = null;
    target.deleteButton = null;
    target.addTagButton = null;
    target.uploadImage = null;
    target.commentLabel = null;
    target.comment = null;
    target.warningMessage = null;
    target.uploadStatusRadioGroup = null;
    target.socialShare = null;
    target.facebookButton = null;
    target.twitterButton = null;
    target.tagTextView = null;
    target.itemRootLayout = null;
    target.tagGroupView = null;
  }
}
