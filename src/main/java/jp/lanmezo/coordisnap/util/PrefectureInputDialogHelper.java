/*
 * Shows a list dialog of prefectures and passes the chosen id and name to a listener. An
 * "unspecified" entry with id 1 comes first, followed by the PropertiesInfo prefectures in their
 * stored order.
 */
package jp.lanmezo.coordisnap.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.data.Prefecture;

public class PrefectureInputDialogHelper {
    public interface OnDateSetListener {
        void onDateSet(int id, String name);
    }

    public void show(@NonNull Activity activity, @NonNull OnDateSetListener listener) {
        List<Prefecture> rowPrefectures = PropertiesInfo.instance.prefectures;

        // Two parallel lists kept in the same order, so one clicked position indexes both: the
        // names fill the dialog and the Prefecture objects supply the id.
        List<String> prefectureStrings = new ArrayList<>();
        List<Prefecture> prefectures = new ArrayList<>();
        Prefecture noChoicePrefecture = new Prefecture(1, activity.getString(R.string.unspecified));
        prefectures.add(noChoicePrefecture);
        prefectureStrings.add(noChoicePrefecture.name);
        for (Prefecture prefecture : rowPrefectures) {
            prefectures.add(prefecture);
            prefectureStrings.add(prefecture.name);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.place);
        builder.setItems(prefectureStrings.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Example: a click at position 0 reports id 1 with the unspecified label; position
                // 1 reports the first PropertiesInfo prefecture.
                listener.onDateSet(prefectures.get(which).id, prefectureStrings.get(which));
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

}
