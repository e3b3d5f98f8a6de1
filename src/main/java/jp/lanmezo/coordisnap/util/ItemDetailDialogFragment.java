/*
 * Shows one coordinate item in an alert dialog with its picture, sub-category and main category
 * names, brand and color. The item comes in through the constructor, which also writes it to the
 * fragment arguments as JSON. onCreateDialog uses the field when it is set and otherwise parses
 * that JSON. Category and color names come from PropertiesInfo lookups by id, not from the item
 * itself. The positive button calls the deselect listener when one was given, and the negative
 * button only dismisses the dialog.
 */
package jp.lanmezo.coordisnap.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.data.CoordiColor;
import jp.lanmezo.coordisnap.model.data.CoordinateItem;
import jp.lanmezo.coordisnap.model.data.ItemCategory;
import jp.lanmezo.coordisnap.model.data.ItemSubCategory;

/**
 * Display a dialog with some details of the item.
 */
public class ItemDetailDialogFragment extends DialogFragment {

	/**
	 * Argument key for the item's JSON form, written in the constructor and read in
	 * onCreateDialog.
	 */
	private static final String ITEM = "ITEM";

	/**
	 * Set through the constructor and read when the dialog is built. A re-created dialog reads the
	 * item back from the arguments and has no listeners.
	 */
	CoordinateItem item;
	/**
	 * May be null; the positive button then only closes the dialog.
	 */
	final OnDeselectListener deselectListener;
	final OnEditListener editListener;

	/**
	 * No-argument constructor for the framework; it leaves the item and both listeners null.
	 */
	public ItemDetailDialogFragment() {
		this(null, null, null);
	}

	/**
	 * Instantiate a new {@link ItemDetailDialogFragment} object.
	 * 
	 * @param item
	 * @param deselectListener
	 *            listener fired when deselect button is touched.
	 * @param editListener
	 *            listener fired when edit button is touched.
	 */
	public ItemDetailDialogFragment(CoordinateItem item, OnDeselectListener deselectListener,
			OnEditListener editListener) {
		super();
		this.item = item;
		this.deselectListener = deselectListener;
		this.editListener = editListener;

		// Only the item goes into the arguments, which the framework keeps with the fragment; the
		// listeners exist only in the fields.
		Bundle args = new Bundle();
		args.putString(ITEM, GsonUtil.toJSON(item));
		setArguments(args);
	}

	@SuppressWarnings("deprecation")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The field is null when the fragment was built through the no-argument constructor, so
		// the item is parsed from the stored JSON.
		if (item == null) {
			item = GsonUtil.fromJSON(getArguments().getString(ITEM), CoordinateItem.class);
		}
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated without a parent because the AlertDialog builder below attaches it as the
		// dialog's custom view.
		final View content = inflater.inflate(R.layout.item_detail_dialog_layout, null, false);

		final ImageView imageView = (ImageView) content.findViewById(R.id.image);
		final TextView subCategoryText = (TextView) content.findViewById(R.id.sub_category_name);
		final TextView mainCategorytext = (TextView) content.findViewById(R.id.main_category_name);
		final TextView brandText = (TextView) content.findViewById(R.id.brand_name);
		final LinearLayout brandLayout = (LinearLayout) content.findViewById(R.id.brand_layout);
		final ImageView colorImage = (ImageView) content.findViewById(R.id.color_image);
		final TextView colorText = (TextView) content.findViewById(R.id.color);
		final LinearLayout colorLayout = (LinearLayout) content.findViewById(R.id.color_layout);

		// The sub-category's itemMainCategoryId selects the main category, so the main category
		// name depends on the sub-category lookup.
		final ItemSubCategory subCategory = PropertiesInfo.getItemSubCategory(item.itemSubCategoryId);
		subCategoryText.setText(subCategory.name);
		subCategoryText.setTextColor(getResources().getColor(R.color.dark_gray));
		final ItemCategory mainCategory = PropertiesInfo.getItemCategory(subCategory.itemMainCategoryId);
		mainCategorytext.setText(mainCategory.name);
		// An item without a thumbnail shows the nophoto drawable; otherwise the middle-size image
		// is loaded from its URL.
		if (item.thumbnail == null) {
			imageView.setImageResource(R.drawable.nophoto);
		} else {
			ImageLoader.loadImage(getActivity(), imageView, item.thumbnail.middle.url);
		}
		if (item.brand.length() > 0) {
			brandText.setText(item.brand);
			brandText.setTextColor(getResources().getColor(R.color.dark_gray));
		} else {
			// このレイアウトは不要なため、非表示にしておく
			brandLayout.setVisibility(View.GONE);
		}
		// Color id 0 hides the whole color row and skips the lookup; any other id loads that
		// color's swatch image and name.
		if (item.colorId == 0) {
			colorLayout.setVisibility(View.GONE);
		} else {
			final CoordiColor color = PropertiesInfo.getItemColor(item.colorId);
			ImageLoader.loadImage(getActivity(), colorImage, color.image);
			colorText.setText(color.name);
			colorText.setTextColor(getResources().getColor(R.color.dark_gray));
		}
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(content);
		// AlertDialog closes itself after a button click, so the listener only adds its own action
		// on top of closing.
		builder.setPositiveButton(R.string.deselect, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (deselectListener != null) {
					deselectListener.onClick();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	/**
	 * Listener called when "deselect" button is touched
	 */
	public interface OnDeselectListener {
		/**
		 * Fired when the button is touched
		 */
		public void onClick();
	}

	/**
	 * Listener called when "edit" button is touched
	 */
	public interface OnEditListener {
		/**
		 * Fired when the button is touched
		 */
		void onClick();
	}
}
