/*
 * Turns a recommended search's conditions into a SearchOption and opens the coordinate search
 * results for it. onClick first sends the tap's tracking code through FeedUtil and then pushes
 * SearchCoordiResultFragment onto the fragment stack. The fragment, conditions and tracking code
 * are fixed when the listener is built.
 */
package jp.lanmezo.coordisnap.fragment.home_feed;

import android.view.View;

import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.fragment.grid.SearchCoordiResultFragment;
import jp.lanmezo.coordisnap.model.data.Conditions;
import jp.lanmezo.coordisnap.util.SearchOption;

/**
 * おすすめ検索の各セルをタップした場合の動作を集約
 */
public class SearchMoreOnClickListener implements View.OnClickListener {
    /**
     * Gives access to the fragment stack used for navigation and is passed to the tracking call.
     */
    final BaseFragment fragment;

    private Conditions conditions;
    private String trackingCode;


    public SearchMoreOnClickListener(BaseFragment fragment, Conditions conditions, String trackingCode) {
        this.fragment = fragment;
        this.conditions = conditions;
        this.trackingCode = trackingCode;
    }

    @Override
    public void onClick(View v) {
        // タップ時のGA送信
        FeedUtil.recommendTapEventSendGA(fragment, trackingCode);
        // 検索へ飛ばす
        pushToSearch();
    }

    private void pushToSearch() {
        final SearchOption option = new SearchOption();
        option.setText(conditions.text);
        option.setGender(conditions.sex);
        option.setColor(conditions.itemColorId);
        // A value of 0 counts as "not set". The sub category takes priority, and the main category
        // is used only when the sub category is 0. For example, sub 0 and main 3 gives
        // setMainCategory("3"), while sub 12 and main 3 gives only setSubCategory("12").
        if(conditions.itemSubCategoryId != 0) {
            option.setSubCategory(Integer.toString(conditions.itemSubCategoryId));
        }
        else if(conditions.itemMainCategoryId != 0) {
            option.setMainCategory(Integer.toString(conditions.itemMainCategoryId));
        }
        if(conditions.itemBrand != null) {
            option.setBrand(conditions.itemBrand);
        }
        // A prefecture id of 0 is left off, so no prefecture filter is set.
        if(conditions.prefectureId != 0) {
            option.setPrefectureId(conditions.prefectureId);
        }

        fragment.getFragmentStack().push(SearchCoordiResultFragment.newInstance(option, true));
    }
}
