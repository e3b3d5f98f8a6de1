/*
 * Feeds the activity dialog's list. Positions 0, 1 and 2 are fixed header rows for the campaign
 * banner, the admin-message notice and the empty-state text. Each position from 3 on shows the
 * activity at that position minus three. The list, campaign and admin-message state arrive through
 * three setters, each calling notifyDataSetChanged so the ListView redraws. Activity rows are
 * recycled through a ViewHolder stored as the row's tag. Header rows are built afresh on each
 * call, except the empty-state view, which is inflated once and reused. Row text is assembled from
 * string resources by activity type and rendered as HTML.
 */
package jp.lanmezo.coordisnap.view.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.data.ActivityData;
import jp.lanmezo.coordisnap.model.data.ActivityInformation;
import jp.lanmezo.coordisnap.model.data.CampaignData;
import jp.lanmezo.coordisnap.util.DateStringUtils;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.ImageLoader;

import org.apache.commons.lang3.StringUtils;

/**
 * Adapter to show multiple activities
 */
public class ActivityListAdapter extends BaseAdapter {

    /**
     * Application context used for string and drawable resources.
     */
    private static final Context CTX = Application.getContext();
    /**
     * Host screen used for inflating rows and loading images; when it is null, getView returns the
     * recycled view unchanged.
     */
    private final Activity activity;
    /**
     * Empty-state row, inflated on first use and returned for position 2 on every later call.
     */
    private View emptyView;
    private CampaignData campaign;
    /**
     * Boxed, so null (no state received yet) is possible; viewForAdminMessage treats it like
     * false.
     */
    private Boolean hasAdminMessages;
    private String adminMessageTitle;
    /**
     * Replaced by whatever reference setActivites receives, so it may become null; getCount and
     * viewForEmpty check for that.
     */
    private List<ActivityData> activityList = new ArrayList<>();


    public ActivityListAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns a View, based on the position in list. This way, first entry always
     * is banner, second entry could be admin message and third entry is for
     * empty message.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (activity != null) {
            if (position == 0) {
                convertView = viewForCampaign(convertView);
            } else if (position == 1) {
                convertView = viewForAdminMessage();
            } else if (position == 2) {
                convertView = viewForEmpty();
            } else {
                convertView = viewForActivity(position, convertView);
            }
        }
        return convertView;
    }

    private View viewForAdminMessage() {
        View rtn;
        // Null and false both give a plain empty View for row 1.
        if (hasAdminMessages != null && hasAdminMessages) {
            TextView dynamicText = new TextView(activity);
            dynamicText.setPadding(5, 15, 5, 15);
            dynamicText.setTextColor(Color.RED);
            dynamicText.getPaint().setUnderlineText(true);
            dynamicText.setText(R.string.admin_messages_exist);
            // The resource text is the fallback; a non-empty title from the feed replaces it.
            if (StringUtils.isNotEmpty(adminMessageTitle)) {
                dynamicText.setText(adminMessageTitle);
            }
            rtn = dynamicText;
        } else {
            rtn = new View(activity);
        }
        return rtn;
    }


    private View viewForCampaign(View convertView) {
        if (activity != null) {
            // The incoming convertView is ignored. A blank View is used until a campaign is set;
            // after that, the banner row is inflated and its image loaded from campaign.banner.
            convertView = new View(activity);
            if (campaign != null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.campaign_list_row, null);
                ImageView bannerImageView = (ImageView) convertView.findViewById(R.id.banner);
                ImageLoader.loadImage(activity.getApplicationContext(), bannerImageView, campaign.banner);
            }
        }
        return convertView;
    }

    private View viewForEmpty() {
        if (emptyView == null) {
            emptyView = LayoutInflater.from(activity).inflate(R.layout.activity_list_empty, null);
        }
        TextView text = (TextView) emptyView.findViewById(android.R.id.empty);
        // The text is visible only when there are no activity rows, and hidden once at least one
        // exists.
        if (activityList == null || activityList.isEmpty()) {
            text.setVisibility(View.VISIBLE);
        } else {
            text.setVisibility(View.GONE);
        }
        return emptyView;
    }

    public CampaignData getCampaignData() {
        return campaign;
    }

    private View viewForActivity(int pos, View convertView) {
        ViewHolder vh;

        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.activity_list_row, null);
            vh = createHolder(convertView);
        } else {
            // The ListView may hand back a header row for reuse. The header views built here set
            // no tag, so a null tag falls back to the null branch, which inflates a fresh activity
            // row.
            vh = (ViewHolder) convertView.getTag();
            if (vh == null) {
                return viewForActivity(pos, null);
            }
        }

        setDynamicData(pos, vh, convertView);
        return convertView;
    }

    private ViewHolder createHolder(View convertView) {
        ViewHolder vh;
        vh = new ViewHolder();
        vh.message = (TextView) convertView.findViewById(R.id.message);
        vh.created = (TextView) convertView.findViewById(R.id.created);
        vh.icon = (ImageView) convertView.findViewById(R.id.icon);
        vh.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
        vh.coordiIcon = (FrameLayout) convertView.findViewById(R.id.coordiIcon);
        convertView.setTag(vh);
        return vh;
    }

    private void setDynamicData(int pos, ViewHolder vh, View convertView) {
        // Here activity is the list entry, shadowing the host-screen field; position 3 maps to
        // index 0.
        ActivityData activity = activityList.get(getPosition(pos));
        if (activity instanceof ActivityInformation) {
            setupInformationData(vh, (ActivityInformation) activity);
        } else {
            setupActivityData(vh, activity);
        }
        vh.created.setText(DateStringUtils.getTimeString(activity.createdTs));

        // The background is set in both branches because the view may be recycled from a row with
        // the other state.
        if (!activity.isRead(activity.activity_id)) {
            convertView.setBackgroundResource(R.drawable.list_row_background_activity_not_reed);
        } else {
            convertView.setBackgroundResource(R.drawable.list_row_background);
        }
    }

    private int getPosition(int i) {
        int position = i - 3;
        return position;
    }

    private void setupInformationData(ViewHolder vh, ActivityInformation activityInformation) {
        // Information entries show the app icon and hide the coordinate overlay.
        vh.message.setText(Html.fromHtml(activityInformation.title));
        vh.icon.setImageResource(R.mipmap.ic_launcher);
        vh.coordiIcon.setVisibility(View.GONE);
    }

    private void setupActivityData(ViewHolder vh, ActivityData activity) {
        String message = getActivityMessage(activity);
        vh.message.setText(Html.fromHtml(message));
        // this.activity is the host screen; the parameter of the same name is the list entry.
        ImageLoader.loadImage(this.activity, vh.icon, activity.user.thumbnail);
        setActivityIcon(activity, vh);
    }

    private void setActivityIcon(ActivityData activity, ViewHolder vh) {
        // Only GOOD and COMMENT show the overlay with the coordinate thumbnail, and the listed
        // types hide it. Any other type leaves its visibility as the recycled row had it.
        switch (activity.activityType) {
            case GOOD:
                setIcon(activity, vh, R.drawable.icon_activity_heart);
                break;
            case COMMENT:
                setIcon(activity, vh, R.drawable.icon_activity_comment);
                break;
            case THANK_YOU:
            case MESSAGE:
            case REPLY_COMMENT:
            case COMMUNITY:
            case REPLY_COMMUNITY:
            case LIKE_COMMUNITY:
            case WATCH:
                vh.coordiIcon.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private void setIcon(ActivityData activity, ViewHolder vh, int id) {
        // Sets the heart or comment badge as the FrameLayout foreground, pinned top-left over the
        // thumbnail loaded beneath it.
        vh.coordiIcon.setForeground(CTX.getResources().getDrawable(id));
        vh.coordiIcon.setVisibility(View.VISIBLE);
        ImageLoader.loadImage(this.activity, vh.thumbnail, activity.coordinate.thumbnail.small.url);
        vh.coordiIcon.setForegroundGravity(Gravity.TOP | Gravity.LEFT);
    }

    @Override
    public int getCount() {
        int size = 3;  // campaign(0), admin message(1), empty(2)
        // Null and empty lists both give 3, leaving only the header rows; with 5 activities the
        // count is 8.
        if (activityList == null || activityList.isEmpty()) {
            GLog.i("activityList null", "");
        } else {
            size += activityList.size();
        }
        return size;
    }

    @Override
    public Object getItem(int i) {
        // No item objects are exposed; the dialog reads ActivityList directly at position minus
        // three.
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id.
        return i;
    }

    public void setActivites(List<ActivityData> list) {
        // Keeps the passed reference rather than a copy. Later changes to that list reach the rows
        // only when notifyDataSetChanged runs again.
        activityList = list;
        notifyDataSetChanged();
    }
    public void setCampaignActivites(CampaignData campaign) {
        this.campaign = campaign;
        notifyDataSetChanged();
    }

    public void setAdminMessages(Boolean hasAdminMessages, String title) {
        this.hasAdminMessages = hasAdminMessages;
        this.adminMessageTitle = title;
        notifyDataSetChanged();
    }

    private String getActivityMessage(ActivityData data) {
        // Every message starts with the formatted nickname. A type without a case returns an empty
        // string, dropping even the nickname.
        String nickName = format(R.string.activity_nick_name, data.user.userName);
        StringBuilder sb = new StringBuilder(nickName);

        String activityText = "";

        switch (data.activityType) {
            case GOOD:
                // For example, a goodCount of 4 adds activity_many formatted with 3 before the
                // like text.
                sb.append(getManyMessage(data.coordinate.goodCount));
                sb.append(CTX.getText(R.string.activity_good));
                activityText = sb.toString();
                break;
            case COMMENT:
                sb.append(getManyMessage(data.comment_count));
                sb.append(CTX.getText(R.string.activity_comment));
                activityText = sb.toString();
                break;
            case REPLY_COMMENT:
                sb.append(CTX.getText(R.string.activity_reply_comment));
                activityText = sb.toString();
                break;
            case MESSAGE:
                sb.append(CTX.getText(R.string.activity_message));
                activityText = sb.toString();
                break;
            case THANK_YOU:
                sb.append(getManyMessage(data.thank_you));
                sb.append(CTX.getText(R.string.activity_thank_you));
                activityText = sb.toString();
                break;
            case WATCH:
                // WATCH uses otherCount as given, without the minus one applied in getManyMessage,
                // and only when it is positive.
                if (data.otherCount > 0) {
                    sb.append(CTX.getString(R.string.activity_many, data.otherCount));
                }
                sb.append(CTX.getText(R.string.activity_followed));
                activityText = sb.toString();
                break;
            case COMMUNITY:
                sb.append(getManyMessage(data.comment_count));
                // A thread in neither category adds no type text, leaving only the nickname and
                // any count.
                if (data.bbsThread.isQuestionCategory()) {
                    sb.append(CTX.getText(R.string.community_question_activity_info));
                } else if (data.bbsThread.isCollaborationCategory()) {
                    sb.append(CTX.getText(R.string.community_collaboration_activity_info));
                }
                activityText = sb.toString();
                break;
            case REPLY_COMMUNITY:
                sb.append(getManyMessage(data.comment_count));
                if (data.bbsThread.isQuestionCategory()) {
                    sb.append(CTX.getText(R.string.community_reply_question_activity_info));
                } else if (data.bbsThread.isCollaborationCategory()) {
                    sb.append(CTX.getText(R.string.community_reply_collaboration_activity_info));
                }
                activityText = sb.toString();
                break;
            case LIKE_COMMUNITY:
                sb.append(getManyMessage(data.agree_count));
                sb.append(CTX.getText(R.string.activity_community_comment_like_format));
                activityText = sb.toString();
                break;
            default:
                break;
        }

        return activityText;
    }

    private String getManyMessage(int count) {
        // Counts of 0 or 1 give an empty string; otherwise the count excludes the named user, so 3
        // becomes 2.
        return count > 1 ? format(R.string.activity_many, count - 1) : "";
    }

    private String format(int resid, Object... formatArgs) {
        // getText(...).toString() drops any resource styling before formatting; the finished
        // message is later parsed with Html.fromHtml.
        return String.format(CTX.getText(resid).toString(), formatArgs);
    }

    /**
     * Caches a row's child views; createHolder stores it as the row's tag so that recycled rows
     * skip findViewById.
     */
    private class ViewHolder {
        TextView message;
        TextView created;
        ImageView icon;
        ImageView thumbnail;
        FrameLayout coordiIcon;
    }


}
