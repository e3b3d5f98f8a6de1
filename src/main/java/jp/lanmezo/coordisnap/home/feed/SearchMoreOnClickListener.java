/*
 * Turns the Conditions of a recommended search into a SearchOption and opens the coordinate search
 * screen with it. onClick first sends the tap event with the tracking code and then calls
 * pushToSearch. pushToSearch copies text, gender and colour unconditionally and the other fields
 * only when they are set.
 */
package jp.lanmezo.coordisnap.home.feed;

import android.support.v4.app.Fragment;
import android.view.View;

import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.data.Channel;
import jp.lanmezo.coordisnap.model.data.Conditions;
import jp.lanmezo.coordisnap.search.SearchCoordinateActivity;
import jp.lanmezo.coordisnap.util.SearchOption;

public class SearchMoreOnClickListener implements View.OnClickListener {
    final Fragment fragment;
    private final Conditions conditions;
    private final String trackingCode;

    public SearchMoreOnClickListener(Fragment fragment, Conditions conditions, String trackingCode) {
        this.fragment = fragment;
        this.conditions = conditions;
        this.trackingCode = trackingCode;
    }

    @Override
    public void onClick(View v) {
        FeedUtil.recommendTapEventSendGA(fragment, trackingCode);
        pushToSearch();
    }

    private void pushToSearch() {
        final SearchOption searchOption = new SearchOption();
        searchOption.setText(conditions.text);
        searchOption.setGender(conditions.sex);
        searchOption.setColor(conditions.itemColorId);
        // A channel id of 0 means none. Otherwise the first entry in the shared PropertiesInfo
        // list with the same id is used; if none matches or the list is absent, no channel is set.
        if (conditions.channel != 0 && PropertiesInfo.instance != null && PropertiesInfo.instance.channels != null) {
            for (Channel channel : PropertiesInfo.instance.channels) {
                if (channel.channel == conditions.channel) {
                    searchOption.setChannel(channel);
                    break;
                }
            }
        }
        // A sub category wins over a main category, so ids 12 and 3 set only sub category "12"; 0
        // counts as unset for both.
        if (conditions.itemSubCategoryId != 0) {
            //サブ
            searchOption.setSubCategory(Integer.toString(conditions.itemSubCategoryId));
        } else if (conditions.itemMainCategoryId != 0) {
            //メイン
            searchOption.setMainCategory(Integer.toString(conditions.itemMainCategoryId));
        }
        if (conditions.itemBrand != null) {
            searchOption.setBrand(conditions.itemBrand);
        }
        if (conditions.prefectureId != 0) {
            searchOption.setPrefectureId(conditions.prefectureId);
        }

        SearchCoordinateActivity.startActivity(fragment.getActivity(), searchOption);
    }
}
