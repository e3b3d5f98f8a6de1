/*
 * Shows a coordinate's tags as buttons in a flow layout, each starting a coordinate search for its
 * own text when tapped.
 */
package jp.lanmezo.coordisnap.detail.viewholder;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.detail.model.DetailItemModel;
import jp.lanmezo.coordisnap.detail.model.TagItemModel;
import jp.lanmezo.coordisnap.search.SearchCoordinateActivity;
import jp.lanmezo.coordisnap.util.SearchOption;

import org.apmem.tools.layouts.FlowLayout;

public class TagItemViewHolder extends DetailItemViewHolder {
    private final FlowLayout keywords;

    public TagItemViewHolder(View itemView, Activity activity) {
        super(itemView, activity);
        keywords = (FlowLayout) itemView.findViewById(R.id.keywords);
    }

    public static DetailItemViewHolder create(ViewGroup parent, Activity activity) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.tags, parent, false);
        return new TagItemViewHolder(itemView, activity);
    }

    @Override
    public void populate(DetailItemModel detailItemModel) {
        // Buttons are built only while the layout is empty, so a rebind adds no duplicates and
        // keeps the tags of the first model.
        if (keywords.getChildCount() == 0) {
            TagItemModel tagItemModel = (TagItemModel) detailItemModel;
            for (String tag : tagItemModel.tags) {
                // attachToRoot is false so the button gets FlowLayout's layout params; it is added
                // to the layout explicitly on the next lines.
                Button button = (Button) LayoutInflater.from(activity).inflate(R.layout.tag, keywords, false);
                button.setText(tag);
                keywords.addView(button);
                button.setOnClickListener(onClick);
            }
        }
    }

    /**
     * One listener shared by all tag buttons; it takes the search text from the tapped button, so
     * no per-tag state is kept.
     */
    private final View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = ((TextView) v).getText().toString();
            SearchOption so = new SearchOption();
            so.setText(tag);
            SearchCoordinateActivity.startActivity(activity, so);
        }
    };

}
