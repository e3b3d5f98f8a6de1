/*
 * Binds a Coordinate grid cell: thumbnail, view and good counts, and the sale, lock and warning
 * icons. When showUserInfo is set, it also shows the poster's icon, name and badge and a good
 * button. showUserInfo is fixed at construction and decides whether the user views are looked up
 * or the meta_info block is hidden. populate stores the coordinate in current, and the click
 * listener, set once in the constructor, reads current to open the detail screen.
 */
package jp.lanmezo.coordisnap.recyclerview.viewholder;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.detail.CoordinateDetailActivity;
import jp.lanmezo.coordisnap.model.data.Coordinate;
import jp.lanmezo.coordisnap.recyclerview.model.CoordinateRecyclerModel;
import jp.lanmezo.coordisnap.recyclerview.model.RecyclerModel;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.GoodButton;
import jp.lanmezo.coordisnap.view.GridImageView;
import jp.lanmezo.coordisnap.view.TwoStateButton;

public class CoordinateViewHolder extends RecyclerGridViewHolder {
    /**
     * Null until the first populate; the click listener checks for null, so a tap before any bind
     * does nothing.
     */
    private Coordinate current;
    private final GridImageView imageView;
    private final TextView views;
    private final TextView goods;

    private final ImageView lockImage;
    private final ImageView saleImage;
    private final ImageView warningImage;
    private final Fragment fragment;

    /**
     * These five stay null when showUserInfo is false, so only code guarded by showUserInfo may
     * touch them.
     */
    private ImageView icon;
    private TextView name;
    private ImageView badgeImage;
    private View welcomeBadge;
    private GoodButton goodButton;

    private final boolean showUserInfo;

    private CoordinateViewHolder(ViewGroup itemView, Fragment fragment, boolean showUserInfo) {
        super(itemView);
        this.fragment = fragment;
        this.showUserInfo = showUserInfo;
        imageView = (GridImageView) itemView.findViewById(R.id.listImage);
        goods = (TextView) itemView.findViewById(R.id.goodCount);
        views = (TextView) itemView.findViewById(R.id.viewCount);
        lockImage = (ImageView) itemView.findViewById(R.id.private_icon);
        saleImage = (ImageView) itemView.findViewById(R.id.sale_image);
        warningImage = (ImageView) itemView.findViewById(R.id.warning_icon);

        if (this.showUserInfo) {
            icon = (ImageView) itemView.findViewById(R.id.icon);
            name = (TextView) itemView.findViewById(R.id.name);
            badgeImage = (ImageView) itemView.findViewById(R.id.badgeImage);
            welcomeBadge = itemView.findViewById(R.id.welcome_badge);
            goodButton = (GoodButton) itemView.findViewById(R.id.goodButton);
        } else {
            itemView.findViewById(R.id.meta_info).setVisibility(View.GONE);
        }
        // One listener per holder, reading current at tap time, so it follows whichever row was
        // bound last and passes imageView along with it.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (current != null) {
                    CoordinateDetailActivity.startActivityForResult(fragment.getActivity(), current, imageView);
                }
            }
        });
    }

    @Override
    public void populate(RecyclerModel model) {
        CoordinateRecyclerModel mData = (CoordinateRecyclerModel) model;
        current = mData.coordinate;
        if (showUserInfo) {
            ImageLoader.loadImage(fragment.getActivity(), icon, current.user.thumbnail);
            name.setText(current.user.userName);
            showAndHideBadges();
            goodButton.set(current);
            // Both callbacks re-read current.goodCount, so the goods text is refreshed whenever
            // the button reports a state change; each bind replaces the listener.
            goodButton.setTwoStateListener(new TwoStateButton.TwoStateListener() {
                @Override
                public void onSendState() {
                    goods.setText(String.valueOf(current.goodCount));
                }

                @Override
                public void onRemoveState() {
                    goods.setText(String.valueOf(current.goodCount));
                }
            });
        }
        // Each visibility is set both ways on every bind, so a recycled cell never keeps an icon
        // from its earlier row.
        saleImage.setVisibility(current.isOnSale() ? View.VISIBLE : View.GONE);
        ImageLoader.loadImage(fragment.getActivity(), imageView, current.thumbnail.middle.url);
        views.setText(String.valueOf(current.dispCount));
        goods.setText(String.valueOf(current.goodCount));
        // Private takes precedence over warning: a coordinate that is both shows only the lock
        // icon.
        if (current.isPrivate()) {
            lockImage.setVisibility(View.VISIBLE);
            warningImage.setVisibility(View.GONE);
        } else if (current.isWarning()) {
            lockImage.setVisibility(View.GONE);
            warningImage.setVisibility(View.VISIBLE);
        } else {
            lockImage.setVisibility(View.GONE);
            warningImage.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the cell without attaching it; the showUserInfo chosen here holds for the holder's
     * whole life.
     */
    public static RecyclerGridViewHolder create(ViewGroup parent,  Fragment fragment, boolean showUserInfo) {
        ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_recycleview_cell, parent, false);
        return new CoordinateViewHolder(v, fragment, showUserInfo);
    }

    /**
     * A nonzero badge resource wins; otherwise a user in the first post period gets the welcome
     * badge; otherwise neither shows. INVISIBLE rather than GONE keeps the space those views take
     * in the layout.
     */
    private void showAndHideBadges() {
        if (current.user.getBadgeResourceId() != 0) {
            badgeImage.setVisibility(View.VISIBLE);
            badgeImage.setImageResource(current.user.getBadgeResourceId());
            welcomeBadge.setVisibility(View.INVISIBLE);
        } else if (current.user.isFirstPostPeriod()) {
            badgeImage.setVisibility(View.INVISIBLE);
            welcomeBadge.setVisibility(View.VISIBLE);
        } else {
            badgeImage.setVisibility(View.INVISIBLE);
            welcomeBadge.setVisibility(View.INVISIBLE);
        }
    }
}
