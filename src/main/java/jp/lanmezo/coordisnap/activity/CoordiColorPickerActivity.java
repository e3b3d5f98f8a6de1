/*
 * Lets the user pick a colour for an item. One of the two static helpers starts the screen with
 * the current colour id as an extra, and onCreate reads it into currentColorId. The adapter shows
 * the colours held in the shared master data and compares each colour's id with currentColorId to
 * place the check mark. A tap finishes the screen and returns the tapped cell's colour id under
 * the same extra key the caller used on the way in.
 */
package jp.lanmezo.coordisnap.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.data.CoordiColor;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.SquareWidthImageView;
import jp.lanmezo.coordisnap.view.ToolbarInitializeHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Grid of the item colours from the master data (PropertiesInfo.colors), the current one checked.
 * Tapping a colour returns RESULT_OK with its id in EXTRA_COLOR_ID; back returns RESULT_CANCELED.
 */
public class CoordiColorPickerActivity extends AppCompatActivity {

    /**
     * Result extra with the chosen colour id; also the extra with the current one on the way in
     * (0 = none).
     */
    public static final String EXTRA_COLOR_ID = "color_id";

    /**
     * The result arrives in the calling activity's onActivityResult with this requestCode.
     */
    public static void startCoordiColorPickerActivity(Activity caller, int requestCode, int currentColorId) {
        Intent intent = new Intent(caller, CoordiColorPickerActivity.class);
        intent.putExtra(EXTRA_COLOR_ID, currentColorId);
        caller.startActivityForResult(intent, requestCode);
    }

    /**
     * The result goes to the fragment's onActivityResult.
     */
    public static void startCoordiColorPickerActivity(Fragment caller, int requestCode, int currentColorId) {
        // The intent is built from caller.getActivity(), so the fragment must be attached to an
        // activity when this is called.
        Intent intent = new Intent(caller.getActivity(), CoordiColorPickerActivity.class);
        intent.putExtra(EXTRA_COLOR_ID, currentColorId);
        caller.startActivityForResult(intent, requestCode);
    }

    /**
     * The id the screen was opened with. It is read once in onCreate and only compared in getView.
     */
    private int currentColorId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GAHelper.sendView(getClass().getSimpleName());

        // With no extra this is 0, so no cell is checked unless a colour's own id is 0.
        currentColorId = getIntent().getIntExtra(EXTRA_COLOR_ID, 0);

        // Reuses the category grid layout, which is why the view ids below are named
        // main_category_*.
        setContentView(R.layout.choose_main_category_grid);
        ToolbarInitializeHelper.initialize(this, getString(R.string.select_color));

        GridView gridView = (GridView) findViewById(R.id.main_category_grid);
        final MyAdapter adapter = new MyAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // The grid position is the index into the adapter's colour list, so position 2
                // returns the id of the third colour.
                data.putExtra(EXTRA_COLOR_ID, adapter.getItem(position).id);
                // The result has to be set before finish(), or the caller receives
                // RESULT_CANCELED.
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
    }

    private class MyAdapter extends ArrayAdapter<CoordiColor> {

        private MyAdapter() {
            // Without master data the grid is empty.
            super(CoordiColorPickerActivity.this, 0,
                    PropertiesInfo.instance != null && PropertiesInfo.instance.colors != null
                            ? PropertiesInfo.instance.colors : new ArrayList<CoordiColor>());
        }

        /**
         * The constructor passes resource 0 because this method inflates the cell layout itself.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell already has the layout, so inflating happens only for new cells.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.main_category_grid_cell, parent, false);
            }

            final CoordiColor color = getItem(position);

            SquareWidthImageView imageView = (SquareWidthImageView) convertView.findViewById(R.id.main_category_image);
            // Cells are recycled, so a colour without a swatch must not keep the previous one.
            if (StringUtils.isNotEmpty(color.image)) {
                ImageLoader.loadImage(CoordiColorPickerActivity.this, imageView, color.image);
            } else {
                Picasso.with(getContext()).cancelRequest(imageView);
                imageView.setImageDrawable(null);
            }

            TextView name = (TextView) convertView.findViewById(R.id.main_category_text);
            name.setText(color.name);

            ImageView checkImage = (ImageView) convertView.findViewById(R.id.category_check_image);
            // For example, if currentColorId is 3, only the colour with id 3 is VISIBLE. INVISIBLE
            // rather than GONE keeps the space of the check image, so every cell lays out the
            // same.
            checkImage.setVisibility(color.id == currentColorId ? View.VISIBLE : View.INVISIBLE);

            return convertView;
        }
    }
}
