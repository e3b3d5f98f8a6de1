/*
 * Turns pages of coordinates into ListView rows. setData pairs the coordinates two per row, may
 * insert one collection row, appends an ad row and then notifies the list. getView hands each
 * row's view to that row model's populate method, and near the end of the list it asks the
 * LoadMore callback for the next page. The owning fragment shares the public dataSet list and
 * walks it to forward lifecycle events to each row model.
 */
package jp.lanmezo.coordisnap.sectionedlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.model.data.AdDetail;
import jp.lanmezo.coordisnap.model.data.Collection;
import jp.lanmezo.coordisnap.model.data.Coordinate;
import jp.lanmezo.coordisnap.util.GLog;

public class SectionedListViewAdapter extends BaseAdapter {

	/**
	 * 挿入位置を表す
	 */
	public final static int COLLECTION_INSERT_POSITION = 2;

	/**
	 * ItemViewType一覧
	 *
	 */
	public enum ItemViewTypes {
		PairedCoordinates,
		AdMob,
		AdGeneration,
		AdIqon,
		AdProfitxSingle,
		AdProfitxDouble,
		Collection
	}

	/**
	 * Holds the rows in display order; getCount, getItem and getItemViewType all index it by list
	 * position.
	 */
	public List<SectionedListViewModel> dataSet = new ArrayList<SectionedListViewModel>();

	private final BaseFragment fragment;
	private final LoadMore loadMore;
	private final boolean showUserInfoForCoordinateCell;

	public SectionedListViewAdapter(BaseFragment fragment, LoadMore loadMore, boolean showUserInfoForCoordinateCell) {
		this.fragment = fragment;
		this.loadMore = loadMore;
		this.showUserInfoForCoordinateCell = showUserInfoForCoordinateCell;
	}

	/**
	 * setData
	 *
	 * @param coordinates
	 * @param clearList
	 * @param ad
	 * @param collection
	 */
	public void setData(final List<Coordinate> coordinates, final boolean clearList, final AdDetail ad, final Collection collection) {
		// With clearList false the new rows are appended after the existing ones, which is how
		// later pages extend the list.
		if(clearList) {
			dataSet.clear();
		}

		populateCoordinatesAndCollection(coordinates, collection);
		// The ad row is added after this page's rows, so on appended pages each page's ad ends up
		// between that page and the next.
		populateAd(ad);
		super.notifyDataSetChanged();
	}

	/**
	 * clearDataLists
	 */
	public void clearDataLists() {
		dataSet.clear();
	}

	// Private Methods/////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 広告を後ろに貼り付け
	 *
	 * @param ad
	 */
	private void populateAd(final AdDetail ad) {
		if(ad != null && dataSet != null) {
			GLog.d("AD_STYLE", String.valueOf(ad.adStyle));
			dataSet.add(new SectionedAdViewModel(fragment.getActivity(), ad));
		}
	}

	/**
	 * Coordinateリストの作成
	 *
	 * @param coordinates
	 * @param collection
	 */
	private void populateCoordinatesAndCollection(final List<Coordinate> coordinates, final Collection collection) {
		final int coordinatesSize = coordinates.size();

		// Each row holds coordinates i and i+1: with 5 coordinates the rows are (0,1), the
		// collection, (2,3), then (4, null). With 2 or fewer coordinates the collection is never
		// added. The list must be non-null.
		for(int i=0; i<coordinatesSize; i+=2) {
			//3つ目（2行目）からコレクションを表示する
			if(i == COLLECTION_INSERT_POSITION && collection != null) {
				dataSet.add(new SectionedCollectionViewModel(this.fragment, collection));
			}

			final int j = i + 1;
			final Coordinate first = coordinates.get(i);

			final Coordinate second;
			if(j < coordinatesSize) {
				second = coordinates.get(j);
			}
			else {
				second = null;
			}

			final PairedCoordinatesViewModel pairedCoordinatesViewModel = new PairedCoordinatesViewModel(fragment, showUserInfoForCoordinateCell, first, second);
			dataSet.add(pairedCoordinatesViewModel);
		}
	}

	// Implements BaseAdapter//////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public int getCount() {
		return dataSet.size();
	}

	@Override
	public Object getItem(final int position) {
		return dataSet.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// Ids are just positions, so they shift whenever rows are cleared or inserted.
		return position;
	}

	@Override
	public boolean isEnabled(final int position) {
		// Every row reports itself as disabled, so the ListView does not treat rows as selectable
		// or clickable items.
		return false;
	}

	/**
	 * ViewType数を返す（必須）
	 */
	@Override
	public int getViewTypeCount() {
		// Counts every ItemViewTypes constant, so each ItemViewTypes ordinal stays below this
		// count.
		return ItemViewTypes.values().length;
	}

	/**
	 * ViewTypeを返す（必須）
	 */
	@Override
	public int getItemViewType(final int position) {
		final int itemViewType;

		// Collection and paired rows map to fixed ordinals, and ad rows supply their own type.
		// Anything else logs an error and falls back to 0.
		if (dataSet.get(position) instanceof SectionedCollectionViewModel) {
			itemViewType = ItemViewTypes.Collection.ordinal();
		} else if (dataSet.get(position) instanceof PairedCoordinatesViewModel) {
			itemViewType = ItemViewTypes.PairedCoordinates.ordinal();
		} else if (dataSet.get(position) instanceof SectionedAdViewModel) {
			GLog.d("AD_ITEM_VIEW_TYPE", ((SectionedAdViewModel) dataSet.get(position)).getViewType().toString());

			itemViewType = ((SectionedAdViewModel) dataSet.get(position)).getViewType().ordinal();
		} else {
			itemViewType = 0;

			GLog.e("AD_ERROR", "ViewType Error");
		}

		return itemViewType;
	}

	/**
	 * Viewを返す
	 */
	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		// While the fragment is detached from its activity, nothing is loaded or populated and the
		// passed recycled view is returned as is.
		if (fragment.getActivity() != null) {
			loadMoreIfNecessary(position);
			view = loadView(position, view);
		}
		return view;
	}

	// Private Methods//////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 表示するViewを読み込む
	 *
	 * @param position
	 * @param view
	 * @return
	 */
	private View loadView(final int position, final View view) {
		final SectionedListViewModel viewHolder = dataSet.get(position);
		return viewHolder.populate(view);
	}

	/**
	 * 必要に応じて読み込みを行うか判定する
	 * 呼び出されすぎ（毎スクロールごとに呼び出される）なので、注意する
	 *
	 * @param position
	 */
	void loadMoreIfNecessary(final int position) {
		// Triggers within the last three rows: with 10 rows, positions 7, 8 and 9 call loadMore.
		// This runs on every getView, so the callback itself must ignore repeats while a fetch is
		// running.
		if (position > dataSet.size() - 4) {
			loadMore.loadMoreIfNecessary();
		}
	}
}
