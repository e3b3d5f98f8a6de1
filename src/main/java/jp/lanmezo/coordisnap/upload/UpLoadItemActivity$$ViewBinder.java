/*
 * Connects the upload screen's views to an UpLoadItemActivity. bind looks up each required view by
 * id, casts it into the matching field of the target, and hooks the delete and edit buttons to the
 * target's handlers through debounced click listeners. unbind clears those fields again.
 */
package jp.lanmezo.coordisnap.upload;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.view.AutoCompleteTextViewZeroSuggest;

@SuppressWarnings("unchecked")
public class UpLoadItemActivity$$ViewBinder<T extends UpLoadItemActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup runs against source, so every id used here must exist in the inflated layout. The
   * quoted text names the field or method that the error message reports if a view is missing or
   * has the wrong type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.upload_coordi, "field 'uploadButton'");
    target.uploadButton = (Button) finder.castView(view, R.id.upload_coordi, "field 'uploadButton'");
    view = finder.findRequiredView(source, R.id.upload_image, "field 'uploadImage'");
    target.uploadImage = (ImageButton) finder.castView(view, R.id.upload_image, "field 'uploadImage'");
    view = finder.findRequiredView(source, R.id.item_comment, "field 'comment'");
    target.comment = (EditText) finder.castView(view, R.id.item_comment, "field 'comment'");
    view = finder.findRequiredView(source, R.id.brand, "field 'brandText'");
    target.brandText = (TextView) finder.castView(view, R.id.brand, "field 'brandText'");
    view = finder.findRequiredView(source, R.id.category_text, "field 'categoryText'");
    target.categoryText = (TextView) finder.castView(view, R.id.category_text, "field 'categoryText'");
    view = finder.findRequiredView(source, R.id.color_text, "field 'colorText'");
    target.colorText = (TextView) finder.castView(view, R.id.color_text, "field 'colorText'");
    view = finder.findRequiredView(source, R.id.image_delete_button, "field 'imageDeleteButton'");
    target.imageDeleteButton = (ImageView) finder.castView(view, R.id.image_delete_button, "field 'imageDeleteButton'");
    view = finder.findRequiredView(source, R.id.add_camera_button, "field 'imageAddButton'");
    target.imageAddButton = (ImageView) finder.castView(view, R.id.add_camera_button, "field 'imageAddButton'");
    view = finder.findRequiredView(source, R.id.tag_edit_text, "field 'tagAutoCompleteTextView'");
    target.tagAutoCompleteTextView = (AutoCompleteTextViewZeroSuggest) finder.castView(view, R.id.tag_edit_text, "field 'tagAutoCompleteTextView'");
    // The delete and edit buttons are only wired to methods and never stored in fields, so unbind
    // has nothing to clear for them. Both handlers run through debouncing listeners, which ignore
    // rapid repeated taps.
    view = finder.findRequiredView(source, R.id.delete_coordi, "method 'DeleteButtonOnClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.DeleteButtonOnClick();
      }
    });
    view = finder.findRequiredView(source, R.id.edit_coordi, "method 'doEdit'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.doEdit();
      }
    });
  }

  /**
   * Nulls only the nine fields that bind assigned. Click listeners stay attached to the views
   * themselves.
   */
  @Override public void unbind(T target) {
    target.uploadButton = null;
    target.uploadImage = null;
    target.comment = null;
    target.brandText = null;
    target.categoryText = null;
    target.colorText = null;
    target.imageDeleteButton = null;
    target.imageAddButton = null;
    target.tagAutoCompleteTextView = null;
  }
}
