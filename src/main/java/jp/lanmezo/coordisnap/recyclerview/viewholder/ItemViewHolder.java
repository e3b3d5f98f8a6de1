/*
 * Binds a CoordinateItem grid cell: the thumbnail or a placeholder, an optional color swatch, and
 * one information line showing the brand, or else the subcategory name. Subclasses reshape it
 * through hooks: getItemClickListener, called once from the constructor; setInformation, called at
 * the end of populate; and setInfoTextTitleAndVisible. current is set by populate and read by the
 * click listener at tap time.
 */
package jp.lanmezo.coordisnap.recyclerview.viewholder;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.item.ItemDetailActivity;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.data.CoordinateItem;
import jp.lanmezo.coordisnap.model.data.ItemSubCategory;
import jp.lanmezo.coordisnap.recyclerview.model.ItemModel;
import jp.lanmezo.coordisnap.recyclerview.model.RecyclerModel;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.SquareWidthImageView;

public class ItemViewHolder extends RecyclerGridViewHolder {
    private final SquareWidthImageView imageView;
    private final ImageView colorImage;
    private final TextView informationText;
    protected final Fragment fragment;
    protected CoordinateItem current;

    public ItemViewHolder(View itemView, Fragment fragment) {
        super(itemView);
        this.fragment = fragment;
        imageView = (SquareWidthImageView) itemView.findViewById(R.id.listImage);
        colorImage = (ImageView) itemView.findViewById(R.id.color_image);
        informationText = (TextView) itemView.findViewById(R.id.infomation_text);
        // This calls an overridable method from the constructor, so an override runs before the
        // subclass's own fields are assigned. An override must only build the listener and leave
        // all field reads to tap time, as ItemSelectionViewHolder does.
        itemView.setOnClickListener(getItemClickListener());
    }

    @NonNull
    protected View.OnClickListener getItemClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAHelper.sendScreenNameAndEvent(fragment, "profile item tap");
                ItemDetailActivity.startActivity(fragment.getActivity(),current);
            }
        };
    }

    public static RecyclerGridViewHolder create(ViewGroup parent, Fragment fragment) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gridview_cell, parent, false);
        return new ItemViewHolder(v, fragment);
    }

    @Override
    public void populate(RecyclerModel model) {
        ItemModel mData = (ItemModel)model;
        current = mData.coordinateItem;
        if (current.thumbnail != null) {
            ImageLoader.loadImage(fragment.getContext(), imageView, current.thumbnail.middle.url);
        } else {
            imageView.setImageResource(R.drawable.nophoto_for_item_list);
        }
        // A colorId of 0 hides the swatch; any other id loads the image from the color entry that
        // PropertiesInfo returns.
        if (current.colorId == 0) {
            colorImage.setVisibility(View.GONE);
        } else {
            colorImage.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(fragment.getActivity(), colorImage, PropertiesInfo.getItemColor(current.colorId).image);
        }
        setInformation();
    }

    protected void setInformation() {
        // When brand is empty, the line falls back to the subcategory name; if that lookup returns
        // null, the line is hidden instead.
        if(current.brand.isEmpty()){
            ItemSubCategory subCategory = PropertiesInfo.getItemSubCategory(current.itemSubCategoryId);
            if(subCategory == null) {
                informationText.setVisibility(View.GONE);
            } else {
                setInfoTextTitleAndVisible(subCategory.name);
            }
        } else {
            setInfoTextTitleAndVisible(current.brand);
        }
    }

    /**
     * Always makes the line visible before setting its text, undoing a GONE left by an earlier
     * bind of a recycled cell.
     */
    protected void setInfoTextTitleAndVisible(String title) {
        informationText.setVisibility(View.VISIBLE);
        informationText.setText(title);
    }
}
