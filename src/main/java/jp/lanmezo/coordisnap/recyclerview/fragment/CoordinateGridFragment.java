/*
 * Base grid for coordinate listings that turns each CoordinateResultWithOffset page into rows of
 * the shared dataSet that GridFragment renders. A page counts as data only when it has
 * coordinates. In that case populateData shows the result's message as a toast and adds one model
 * per coordinate, with an optional collection row after the first row. In portrait on smartphones
 * it then appends recommended items and an ad. Coordinate, collection and recommended-item view
 * holders are created here, and other types are left to the base adapter.
 */
package jp.lanmezo.coordisnap.recyclerview.fragment;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.List;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.data.AdDetail;
import jp.lanmezo.coordisnap.model.data.Collection;
import jp.lanmezo.coordisnap.model.data.Coordinate;
import jp.lanmezo.coordisnap.model.data.CoordinateItemDetail;
import jp.lanmezo.coordisnap.model.data.CoordinateResultWithOffset;
import jp.lanmezo.coordisnap.recyclerview.model.AdModel;
import jp.lanmezo.coordisnap.recyclerview.model.CollectionModel;
import jp.lanmezo.coordisnap.recyclerview.model.CoordinateRecyclerModel;
import jp.lanmezo.coordisnap.recyclerview.model.RecommendedItemModel;
import jp.lanmezo.coordisnap.recyclerview.model.RecyclerModel;
import jp.lanmezo.coordisnap.recyclerview.viewholder.CollectionViewHolder;
import jp.lanmezo.coordisnap.recyclerview.viewholder.CoordinateViewHolder;
import jp.lanmezo.coordisnap.recyclerview.viewholder.RecommendedItemViewHolder;
import jp.lanmezo.coordisnap.recyclerview.viewholder.RecyclerGridViewHolder;
import jp.lanmezo.coordisnap.view.ScreenHelper;

public abstract class CoordinateGridFragment extends GridFragment<CoordinateResultWithOffset> {


    @Override
    protected int getSpanCount() {
        return getActivity().getResources().getInteger(R.integer.grid_num_cols);
    }


    @Nullable
    @Override
    protected RecyclerGridViewHolder createViewHolder(ViewGroup parent, RecyclerModel.ItemViewType type) {

        RecyclerGridViewHolder holder = null;

        switch (type) {
            case Coordinate:
                holder = CoordinateViewHolder.create(parent, this, shouldShowUserInfo());
                break;

            case Collection:
                holder = CollectionViewHolder.create(parent, this);
                break;

            case RecommendedItem:
                holder = RecommendedItemViewHolder.create(parent, this);
                break;
        }

        // Any type not handled here returns null, which the base adapter turns into an exception,
        // since it only asks for types it does not build itself.
        return holder;
    }


    @Override
    protected boolean shouldSetData(@NonNull final CoordinateResultWithOffset result) {

        // A null or empty coordinate list makes apiOnSuccess skip setData, and on a first load or
        // refresh show the empty view instead.
        return result.coordinates != null && !result.coordinates.isEmpty();
    }

    @Override
    protected void populateData(@NonNull final CoordinateResultWithOffset result) {

        showMessage(result.message);

        populateCoordinatesAndCollection(result.coordinates, result.collection);

        // Recommended items and the ad are appended after all of the page's coordinates, and only
        // in portrait on smartphones.
        if (!ScreenHelper.isLandscape() && Application.isSmartPhone) {
            populateItem(result.recommendedItems);
            populateAd(result.ad);
        }
    }

    /**
     * Override this method to turn off user info in each {@link jp.lanmezo.coordisnap.recyclerview.model.CoordinateRecyclerModel}
     *
     * @return boolean should show user info
     */
    protected boolean shouldShowUserInfo() {
        // The value is handed to every CoordinateViewHolder this fragment creates.
        return true;
    }


    private void showMessage(final String message) {

        if (message != null && message.length() > 0) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /*
     - Model Population methods -
    */


    private void populateItem(@Nullable List<CoordinateItemDetail> items) {

        // This is called only in portrait, where the check reduces to a non-null list of at least
        // two items; a shorter list adds no recommended row.
        if ((items != null || ScreenHelper.isLandscape()) && items.size() >= 2) {

            dataSet.add(new RecommendedItemModel(items));
        }
    }

    private void populateAd(AdDetail ad) {

        // An ad whose type maps to Unknown is skipped because the adapter builds holders only for
        // known ad types and throws on anything else.
        if (ad != null && AdModel.getItemViewType(ad) != RecyclerModel.ItemViewType.Unknown) {
            dataSet.add(new AdModel(ad));
        }
    }

    private void populateCoordinatesAndCollection(List<Coordinate> coordinates, Collection collection) {

        for (int i = 0; i < coordinates.size(); i++) {

            Coordinate coordinate = coordinates.get(i);
            dataSet.add(new CoordinateRecyclerModel(getActivity(), coordinate));

            // add collection after the first row
            if (collection != null && i == getSpanCount() - 1 && !ScreenHelper.isLandscape()) {
                // The collection goes right after the coordinate at index spanCount - 1, which
                // closes the first row: with 2 columns it follows the second coordinate. A page
                // with fewer coordinates than columns, or a landscape screen, gets no collection
                // row.
                dataSet.add(new CollectionModel(collection));
            }
        }
    }
}
