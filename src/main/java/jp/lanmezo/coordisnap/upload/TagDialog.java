/*
 * Dialog for editing the tags shown on the upload screen, which must be opened with an
 * UploadCoordiActivity because the constructor casts its context to one. onCreate lists the tags
 * saved in preferences and copies the activity's current tags text into the dialog's edit field.
 * Tapping a listed tag appends it to both the activity's tags view and that field. The save button
 * dismisses the dialog, passes the field through TagUtil.convertHalfSpace, appends the result to
 * the stored tag string and writes it back to the activity's tags view.
 */
package jp.lanmezo.coordisnap.upload;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.util.DialogUtils;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.util.TagUtil;

public class TagDialog extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener {
    private List<String> tagsList = new ArrayList<>();

    private final UploadCoordiActivity uploadCoordiActivity;

    private TextView tagsText;
    private EditText tagText;

    public TagDialog(Context context) {
        super(context);
        // Any other kind of context throws ClassCastException here, and every later lookup of the
        // tags view goes through this activity.
        this.uploadCoordiActivity = (UploadCoordiActivity) context;
    }

    public UploadCoordiActivity getUploadCoordiActivity() {
        return uploadCoordiActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_coordi_keyword);
        DialogUtils.setDefaultSize(this);
        setTitle(jp.lanmezo.coordisnap.R.string.upload_coordi_tag);

        // Must follow setContentView, since createTagList finds tag_list in this dialog's layout.
        createTagList();

        Button saveButton = (Button) findViewById(R.id.save_button);
        saveButton.setOnClickListener(this);

        setCanceledOnTouchOutside(true);

        // Seeding the field with the activity's current tags means save writes back the edited
        // whole rather than just new entries.
        tagsText = (TextView) uploadCoordiActivity.findViewById(R.id.tags);
        tagText = (EditText) findViewById(R.id.tag);
        tagText.setText(tagsText.getText());
    }

    private void createTagList() {
        ListView listView = (ListView) findViewById(R.id.tag_list);
        tagsList = getTagList();
        TagListAdapter adapter = new TagListAdapter(uploadCoordiActivity, tagsList);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        setItemClick(parent, position);
    }

    private void setItemClick(AdapterView<?> parent, int position) {
        // position indexes tagsList, the same list given to the adapter, so rows and tags line up.
        String item = tagsList.get(position);
        tagsText = (TextView) uploadCoordiActivity.findViewById(R.id.tags);
        // The clicked tag is added to the tags the activity view already shows; save later
        // overwrites it with the full field.
        tagsText.setText(TagUtil.convertHalfSpace(tagsText.getText().toString() + " " + item));
        tagsText.setVisibility(View.VISIBLE);

        tagText = (EditText) findViewById(R.id.tag);
        // The field gets the raw appended text; convertHalfSpace is applied to it only on save.
        tagText.setText(tagText.getText().toString() + " " + item);
    }

    private class TagListAdapter extends ArrayAdapter<String> {

        public TagListAdapter(Context context, List<String> tag) {
            super(context, 0, tag);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are cast straight to TextView, so the row layout's root must be a
            // TextView.
            TextView view = (TextView) convertView;
            if (view == null) {
                view = (TextView) LayoutInflater.from(getContext()).inflate(
                        R.layout.upload_coordi_list_row, null);
            }
            view.setText(getItem(position));
            return view;
        }
    }


    @Override
    public void onClick(View v) {
        dismiss();

        EditText tagText = (EditText) findViewById(R.id.tag);
        TextView tagTextView = (TextView) uploadCoordiActivity.findViewById(R.id.tags);
        String tag = TagUtil.convertHalfSpace(tagText.getText().toString());
        // The whole field, including tags already stored, is appended to the stored string; e.g.
        // stored "a b" and field "a c" give "a b a c" before convertHalfSpace.
        addTagList(tag);
        tagTextView.setText(tag);

    }

    private List<String> getTagList() {
        String text = PreferencesUtils.getTag();
        // Splits on single spaces. An empty stored string gives an empty list, and runs of
        // spaces give empty entries. Arrays.asList is fixed-size, so add or remove on a
        // non-empty result throws.
        if (text.trim().isEmpty()) {
            return new ArrayList<>();
        }
        String[] tags = text.trim().split(" ");
        return Arrays.asList(tags);
    }

    private void addTagList(String tag) {
        // getTagString ends with a space when tags exist, which separates the old tags from the
        // appended one: "a b " + "c".
        String tempTag = getTagString();
        tempTag = tempTag + tag;
        tempTag = TagUtil.convertHalfSpace(tempTag);
        PreferencesUtils.putTag(tempTag);
    }


    /**
     * Rebuilds the stored tags as one string with a space after each; no stored tags give "".
     */
    private String getTagString() {

        StringBuilder text = new StringBuilder();
        List<String> tags = getTagList();
        for (String tag : tags) {
            text.append(tag).append(" ");
        }
        return text.toString();
    }
}
