/*
 * Edits the space-separated tags of the UploadCoordiActivity that opened it, in a dialog whose
 * text field is seeded from the activity's tags view. Below the field is a list of tags remembered
 * in preferences. Tapping a list row appends that tag to both the activity view and the field.
 * Pressing save closes the dialog, merges the field's text into the remembered tags, and writes
 * the normalized field text back to the activity. convertToString performs all normalization: it
 * unifies spaces, drops duplicates and trims, and the order of the tags is not kept.
 */
package jp.lanmezo.coordisnap.activity.upload;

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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.util.DialogUtils;
import jp.lanmezo.coordisnap.util.PreferencesUtils;

/**
 * 投稿時のタグの処理
 *
 */
public class TagDialog extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener {

    private ListView listView;

    private List<String> tagsList = new ArrayList<String>();

    private UploadCoordiActivity uploadCoordiActivity;

    private EditText tagText;

    private TextView tagTextView;

    private TextView tagsText;

    /**
     * コンストラクタ
     */
    public TagDialog( final Context context ) {
        super(context);

        // The context must be an UploadCoordiActivity; any other context makes this cast throw.
        uploadCoordiActivity = (UploadCoordiActivity) context;
    }

    public UploadCoordiActivity getUploadCoordiActivity(){
        return uploadCoordiActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.upload_coordi_keyword);

        DialogUtils.setDefaultSize( this );

        setTitle(R.string.upload_coordi_tag);

        this.createTagList();

        Button saveButton = (Button) this.findViewById(R.id.save_button);
        saveButton.setOnClickListener( this );

        this.setCanceledOnTouchOutside(true);

        // The dialog reads and writes this view in the owning activity, not a view of its own.
        tagsText = (TextView) uploadCoordiActivity.findViewById( R.id.tags );

        tagText = (EditText) this.findViewById(R.id.tag);
        // The editor starts with the tags the activity already shows, so saving keeps them unless
        // the user deletes them.
        tagText.setText( tagsText.getText() );
    }

    /**
     * タグリスト作成
     */
    private void createTagList(){
        listView = (ListView) this.findViewById(R.id.tag_list);
        // This same list backs the adapter, so a clicked position indexes the row's tag directly.
        tagsList = this.getTagList();

        TagListAdapter adapter = new TagListAdapter(uploadCoordiActivity, tagsList);
        listView.setAdapter(adapter);
        listView.setChoiceMode( ListView.CHOICE_MODE_MULTIPLE );
        listView.setOnItemClickListener( this );
    }

    @Override
    public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int position, long id) {
        this.setItemClick( adapterView, position );
    }

    private void setItemClick( android.widget.AdapterView<?> adapterView, int position ){
        // For example, with stored tags "a b", tapping position 1 gives "b".
        String tag = tagsList.get(position);

        tagsText = (TextView) uploadCoordiActivity.findViewById( R.id.tags );
        // A tap adds this tag to the tags already in the activity's tags view and appends the tag
        // to the editor after a space. Save later overwrites the view again with the normalized
        // editor text.
        tagsText.setText( this.convertToString( tagsText.getText().toString() + " " + tag ) );
        tagsText.setVisibility( View.VISIBLE );

        tagText = (EditText) this.findViewById(R.id.tag);
        tagText.setText(tagText.getText().toString() + " " + tag );
    }

    @Override
    public void onClick(View view) {
        this.dismiss();

        EditText tagText = (EditText)this.findViewById( R.id.tag );

        tagTextView = (TextView) uploadCoordiActivity.findViewById( R.id.tags );

        this.addTagList( tagText.getText().toString() );

        tagTextView.setText( this.convertToString( tagText.getText().toString() ) );
    }

    /**
     * 保存してあるタグの取得
     *
     * @return
     */
    private List<String> getTagList(){
        // Tags are remembered as one space-separated string.
        String putTag = PreferencesUtils.getTag();

        // Stored tags are one space-separated string. An empty stored string yields an empty list.
        if (putTag.trim().isEmpty()) {
            return new ArrayList<String>();
        }
        // Arrays.asList gives a fixed-size list over the split array.
        List<String> tagList = Arrays.asList( putTag.trim().split(" ") );

        return tagList;
    }

    private void addTagList( String tagText ){
        // getTagString ends with a space, so the new text stays separated; for example, stored "a
        // b" plus "c a" gives "a b c a", which is saved as the three tags a, b and c.
        String tags = this.getTagString() + tagText;

        PreferencesUtils.putTag( this.convertToString( tags ) );
    }

    private String getTagString(){
        StringBuilder str = new StringBuilder();

        List<String> tagList = this.getTagList();

        for( String t : tagList ){
            str.append( t ).append(" ");
        }

        return str.toString();
    }

    /**
     * For example, "a   b a" first becomes "a  b a", because one replacement pass turns three
     * spaces into two. Splitting then gives "a", "", "b" and "a". The set keeps "a", "" and "b",
     * and the result is "a b" in set order.
     */
    private String convertToString( String tags ){

        char[] code = { (char)12288 };

        // Every occurrence of this one character is turned into an ordinary space before
        // splitting.
        tags = tags.replaceAll( new String( code ), " " );
        tags = tags.replaceAll( "  ", " " );
        tags = tags.trim();

        String[] tag = tags.split(" ");
        Set<String> tagset = new HashSet<String>();

        for( String t : tag ){
            if( !" ".equals( t ) ){
                tagset.add(t);
            }
        }

        StringBuilder tagString = new StringBuilder();

        for( String tagString2 : tagset ) {
            tagString.append(tagString2);

            // Empty pieces from repeated spaces add nothing and get no separator, so they leave no
            // gap in the output.
            if( !tagString2.isEmpty() ) {
                tagString.append(" ");
            }
        }

        // Trimming removes the space left after the last tag.
        return tagString.toString().trim();
    }

    /**
     * Tag adapter
     */
    private class TagListAdapter extends ArrayAdapter<String> {

        public TagListAdapter( Context context, List<String> tagList) {
            super(context, 0, tagList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is, and a new one is inflated only when none is
            // given.
            TextView tagView = (TextView) convertView;

            if (tagView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                tagView = (TextView) inflater.inflate( R.layout.upload_coordi_list_row, null);
            }
            tagView.setText(getItem(position));

            return tagView;
        }
    }
}
