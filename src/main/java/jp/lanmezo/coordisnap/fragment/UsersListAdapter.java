/*
 * Binds one row per user: profile fields, a thumbnail, up to four recent coordinate images and a
 * watch button. getView reuses recycled rows through a ViewHolder stored in the view's tag.
 * createHolder runs once for each newly inflated row, and setDynamicData fills the holder from the
 * item at that position every time. Because rows are recycled, each bind resets the visibility of
 * every optional field and image.
 */
package jp.lanmezo.coordisnap.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.data.UserViewCountAndCoordinates;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.WatchButton;

import org.apache.commons.lang3.StringUtils;

public class UsersListAdapter extends ArrayAdapter<UserViewCountAndCoordinates> {

    public UsersListAdapter(Context context, ArrayList<UserViewCountAndCoordinates> usersList){
        super(context, 0, usersList);
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A null convertView means no recycled row is available, so a new one is inflated and its
        // holder is stored in the tag for later reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.pickup_user_row, null);
            holder = createHolder(convertView);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        setDynamicData(position, holder);

        return convertView;
    }

    private ViewHolder createHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.name = (TextView) convertView.findViewById(R.id.name);
        holder.thumbnail = (ImageView) convertView.findViewById(R.id.icon);
        holder.gender = (TextView) convertView.findViewById(R.id.gender);
        holder.height = (TextView) convertView.findViewById(R.id.height);
        holder.prefecture = (TextView) convertView.findViewById(R.id.prefecture);
        holder.watch = (WatchButton) convertView.findViewById(R.id.watch);

        Resources resources = getContext().getResources();
        String pkgName = getContext().getPackageName();
        // Looks up ids by name, recentCoord0 to recentCoord3, so the layout must define one id for
        // each of the four slots in images.
        for (int i=0; i<holder.images.length; i++) {
            holder.images[i] = (ImageView) convertView.findViewById(resources.getIdentifier("recentCoord"+i, "id", pkgName));
        }

        convertView.setTag(holder);

        return holder;
    }

    private void setDynamicData(int position,final ViewHolder holder) {

        final UserViewCountAndCoordinates userInfo = getItem(position);

        holder.name.setText(userInfo.user.userName);
        holder.gender.setText(userInfo.user.getGender());
        // StringUtils.isNotEmpty is false for both null and "", so a missing gender, height or
        // prefecture hides its view.
        holder.gender.setVisibility(StringUtils.isNotEmpty(userInfo.user.getGender()) ? View.VISIBLE : View.GONE);
        holder.height.setText(userInfo.user.getHeight());
        holder.height.setVisibility(StringUtils.isNotEmpty(userInfo.user.getHeight()) ? View.VISIBLE : View.GONE);
        holder.prefecture.setText(userInfo.user.prefecture);
        holder.prefecture.setVisibility(StringUtils.isNotEmpty(userInfo.user.prefecture) ? View.VISIBLE : View.GONE);

        int length = holder.images.length;
        for (int i=0; i<length; i++) {
            ImageView image = holder.images[i];

            // Hiding each slot first clears images left by a recycled row. For example, a user
            // with 2 coordinates shows slots 0 and 1, and slots 2 and 3 stay hidden.
            image.setVisibility(View.GONE);

            if(userInfo.coordinates.size() > i){
                image.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(getContext(), holder.images[i], userInfo.coordinates.get(i).thumbnail.middle.url);
            }
        }

        ImageLoader.loadImage(getContext(), holder.thumbnail, userInfo.user.thumbnail);

        // The watch button is hidden for guests and bound to the row's user only when someone is
        // logged in.
        if(!LoginUser.isLoggedIn()) {
            holder.watch.setVisibility(View.GONE);
        } else {
            holder.watch.setUser(userInfo);
        }
    }

    private class ViewHolder {
        ImageView thumbnail;
        TextView name;
        TextView gender;
        TextView height;
        TextView prefecture;
        WatchButton watch;

        /**
         * The array length sets how many coordinate images a row can show.
         */
        ImageView[] images = new ImageView[4];
    }
}
