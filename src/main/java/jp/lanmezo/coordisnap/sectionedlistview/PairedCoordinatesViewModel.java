/*
 * Builds one list row showing two coordinates side by side and binds their data into recycled
 * views. populate reuses convertView, whose tag holds an OuterViewHolder with a left and a right
 * InnerViewHolder. It binds the first coordinate to the left cell and the second to the right
 * cell, and hides a cell when its coordinate is null. Each InnerViewHolder remembers the
 * coordinate it currently shows in current. Its image and good click listeners read that field, so
 * a recycled view always acts on the coordinate bound to it now. The good tap updates the cell at
 * once, and the callback then touches the views only if the cell still shows the same coordinate.
 */
package jp.lanmezo.coordisnap.sectionedlistview;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.fragment.detail.DetailCoordiFragment;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.data.Coordinate;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.Dimmer;
import jp.lanmezo.coordisnap.view.GridImageView;

public class PairedCoordinatesViewModel extends SectionedListViewModel {

    /**
     * The fragment supplies the fragment stack for navigation and the analytics screen.
     */
    private final BaseFragment fragment;
    /**
     * Either coordinate may be null; a null one leaves its cell invisible.
     */
    private final Coordinate first, second;
    /**
     * Fixed for the model's lifetime; it decides both which views the holders look up and whether
     * user details are bound.
     */
    private final boolean showUserInfo;

    /**
     * The context comes from the fragment's activity, so the fragment must be attached when a row
     * is built.
     */
    public PairedCoordinatesViewModel(BaseFragment fragment, boolean showUserInfo, Coordinate first, Coordinate second) {
        super(fragment.getActivity());
        this.fragment = fragment;
        this.showUserInfo = showUserInfo;
        this.first = first;
        this.second = second;
    }

    @Override
    public View populate(View convertView) {
        // A recycled view must come from createConvertView, because only those views carry the
        // OuterViewHolder tag that the cast below relies on.
        if (convertView == null) {
            convertView = this.createConvertView();
        }
        this.populate((OuterViewHolder) convertView.getTag());
        return convertView;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    private View createConvertView() {
        // Inflated with no parent, so the list attaches it later; the holder is stored as the tag
        // so findViewById runs once per view, not once per bind.
        View convertView = LayoutInflater.from(context).inflate(R.layout.paired_coordinates_item, null);
        OuterViewHolder outerViewHolder = new OuterViewHolder(convertView);
        convertView.setTag(outerViewHolder);
        return convertView;
    }

    private void populate(OuterViewHolder outerViewHolder) {
        this.hideOrPopulate(this.first, outerViewHolder.left);
        this.hideOrPopulate(this.second, outerViewHolder.right);
    }

    private void hideOrPopulate(Coordinate coordinate, InnerViewHolder innerViewHolder) {
        // INVISIBLE keeps the cell's space in the layout, unlike GONE, so a lone left cell does
        // not change how the row is laid out.
        if (coordinate == null) {
            innerViewHolder.rootView.setVisibility(View.INVISIBLE);
        } else {
            innerViewHolder.rootView.setVisibility(View.VISIBLE);
            // Set before binding so the click listeners, which are shared per holder, target the
            // coordinate now on screen.
            innerViewHolder.current = coordinate;
            this.populate(coordinate, innerViewHolder);
        }
    }

    private void populate(Coordinate coordinate, InnerViewHolder innerViewHolder) {
        // When showUserInfo is false the holder never looked up icon, name or the badges, so those
        // fields are null and this guard is what keeps them untouched.
        if (this.showUserInfo) { // userの情報設定
            ImageLoader.loadImage(this.context, innerViewHolder.icon, coordinate.user.thumbnail);
            innerViewHolder.name.setText(coordinate.user.userName);
            // A resource id of 0 means no badge. A real badge takes precedence over the welcome
            // badge, which shows only while the user is in the first-post period; otherwise both
            // are hidden.
            if (coordinate.user.getBadgeResourceId() != 0) {
                innerViewHolder.badgeImage.setVisibility(View.VISIBLE);
                innerViewHolder.badgeImage.setImageResource(coordinate.user.getBadgeResourceId());
                innerViewHolder.welcomeBadge.setVisibility(View.GONE);
            } else if (coordinate.user.isFirstPostPeriod()) {
                innerViewHolder.badgeImage.setVisibility(View.GONE);
                innerViewHolder.welcomeBadge.setVisibility(View.VISIBLE);
            } else {
                innerViewHolder.badgeImage.setVisibility(View.GONE);
                innerViewHolder.welcomeBadge.setVisibility(View.GONE);
            }
        }

        innerViewHolder.saleImage.setVisibility(coordinate.isOnSale() ? View.VISIBLE : View.GONE);
        ImageLoader.loadImage(this.context, innerViewHolder.imageView, coordinate.thumbnail.middle.url);
        Dimmer.setDimmer(innerViewHolder.imageView, innerViewHolder.onImageClickListener);
        // getQuantityString picks the plural form from dispCount and formats the same number into
        // it.
        innerViewHolder.views.setText(this.context.getResources().getQuantityString(R.plurals.view_count,
                coordinate.dispCount, coordinate.dispCount));
        // For example, todayGoodCount 3 shows " (+3)", and 0 shows an empty string.
        innerViewHolder.todayGoods.setText(coordinate.todayGoodCount != 0 ? " (+" + coordinate.todayGoodCount + ")" : "");
        // Concatenating with an empty string makes the text a String; setText with a bare int
        // would be read as a resource id.
        innerViewHolder.goods.setText("" + coordinate.goodCount);
        // Private takes priority over a warning, and both hide the good button; only the last
        // branch lets refreshGoodButton decide the button state and attaches the good listener.
        if (coordinate.isPrivate()) { // ロック
            innerViewHolder.lockImage.setVisibility(View.VISIBLE);
            innerViewHolder.warningImage.setVisibility(View.GONE);
            innerViewHolder.goodButton.setVisibility(View.GONE);
        } else if (coordinate.isWarning()) { // 警告
            innerViewHolder.lockImage.setVisibility(View.GONE);
            innerViewHolder.warningImage.setVisibility(View.VISIBLE);
            innerViewHolder.goodButton.setVisibility(View.GONE);
        } else {
            innerViewHolder.refreshGoodButton(coordinate.myGoodStatus);
            innerViewHolder.lockImage.setVisibility(View.GONE);
            innerViewHolder.warningImage.setVisibility(View.GONE);
            innerViewHolder.goodButton.setOnClickListener(innerViewHolder.onGoodClickListener);
        }
    }

    /**
     * Holds the two cell holders of one row, found by the left and right ids in the inflated
     * layout.
     */
    class OuterViewHolder {
        InnerViewHolder left, right;

        public OuterViewHolder(View convertView) {
            View leftCellView = convertView.findViewById(R.id.left);
            this.left = new InnerViewHolder(leftCellView);
            View rightCellView = convertView.findViewById(R.id.right);
            this.right = new InnerViewHolder(rightCellView);
        }
    }

    /**
     * A non-static inner class, so it reads showUserInfo and fragment from the model instance that
     * created it.
     */
    class InnerViewHolder {
        Coordinate current;
        private View rootView;
        private GridImageView imageView;
        private TextView goods, todayGoods, views, name;
        private ImageView icon, badgeImage, lockImage, saleImage, warningImage;
        private ImageButton goodButton;
        private TextView welcomeBadge;

        InnerViewHolder(View cellView) {
            this.rootView = cellView;
            this.imageView = (GridImageView) this.rootView.findViewById(R.id.listImage);
            this.goods = (TextView) this.rootView.findViewById(R.id.goodCount);
            this.todayGoods = (TextView) this.rootView.findViewById(R.id.todayGoods);
            this.views = (TextView) this.rootView.findViewById(R.id.viewCount);
            this.goodButton = (ImageButton) this.rootView.findViewById(R.id.goodButton);
            this.lockImage = (ImageView) this.rootView.findViewById(R.id.private_icon);
            this.saleImage = (ImageView) this.rootView.findViewById(R.id.sale_image);
            this.warningImage = (ImageView) this.rootView.findViewById(R.id.warning_icon);

            // The user-info views are looked up only when they will be shown; otherwise the whole
            // user_info section is hidden and those fields stay null.
            if (showUserInfo) {
                this.icon = (ImageView) this.rootView.findViewById(R.id.icon);
                this.name = (TextView) this.rootView.findViewById(R.id.name);
                this.badgeImage = (ImageView) this.rootView.findViewById(R.id.badgeImage);
                this.welcomeBadge = (TextView) this.rootView.findViewById(R.id.welcome_badge);
            } else {
                this.rootView.findViewById(R.id.user_info).setVisibility(View.GONE);
            }
        }

        /**
         * Created once per holder and reused for every coordinate bound later. The null check
         * covers a cell that has never been bound.
         */
        private final View.OnClickListener onImageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (InnerViewHolder.this.current != null) {
                    fragment.getFragmentStack().push(DetailCoordiFragment.newInstance(InnerViewHolder.this.current));
                }
            }
        };

        /**
         * DISABLED and MINE hide and disable the button. ENABLED shows the active drawable and
         * enables it. DONE shows the pressed drawable but disables it, so a good can't be sent
         * twice.
         */
        private void refreshGoodButton(Coordinate.GoodStatus myGoodStatus) {
            switch (myGoodStatus) {
                case DISABLED:
                case MINE:
                    this.goodButton.setVisibility(View.GONE);
                    this.goodButton.setEnabled(false);
                    break;
                case ENABLED:
                    this.goodButton.setBackgroundResource(R.drawable.button_list_good);
                    this.goodButton.setVisibility(View.VISIBLE);
                    this.goodButton.setEnabled(true);
                    break;
                case DONE:
                    this.goodButton.setBackgroundResource(R.drawable.icon_list_good_pressed);
                    this.goodButton.setVisibility(View.VISIBLE);
                    this.goodButton.setEnabled(false);
                    break;
            }
        }

        /**
         * Does nothing unless a user is logged in.
         */
        private final View.OnClickListener onGoodClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginUser.isLoggedIn()) {
                    // The coordinate is captured so the callback can tell whether the cell has
                    // since been rebound to another coordinate.
                    final Coordinate target = InnerViewHolder.this.current;
                    target.good(new Coordinate.OnCompleteListener() {
                        @Override
                        public void onComplete(Throwable error) {
                            // Views are touched only if the cell still shows the target. On error
                            // the button is reset to enabled, and in both cases the count is
                            // reread from the target.
                            if (InnerViewHolder.this.current == target) {
                                if (error != null) {
                                    InnerViewHolder.this.refreshGoodButton(Coordinate.GoodStatus.ENABLED);
                                }
                                InnerViewHolder.this.goods.setText("" + target.goodCount);
                            }
                            // Both analytics events are sent whether the call failed or the cell
                            // was recycled.
                            GAHelper.sendScreenNameAndEvent(fragment, "list_good");
                            GAHelper.sendEvent("ListGood", "ListGood");
                        }
                    });
                    // Right after requesting the good, the cell shows the current count and the
                    // pressed, disabled button, so a second tap does nothing.
                    InnerViewHolder.this.goods.setText("" + InnerViewHolder.this.current.goodCount);
                    InnerViewHolder.this.goodButton.setBackgroundResource(R.drawable.icon_list_good_pressed);
                    InnerViewHolder.this.goodButton.setVisibility(View.VISIBLE);
                    InnerViewHolder.this.goodButton.setEnabled(false);
                }
            }
        };
    }
}
