/*
 * Shows a campaign banner in a dialog; tapping the image or the positive button opens the campaign
 * page in the in-app web view. The campaign is serialized to JSON in the fragment arguments so
 * that a re-created instance can rebuild it in onCreateDialog. Dismissing the dialog marks that
 * campaign finished in preferences.
 */
package jp.lanmezo.coordisnap.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.data.Campaign;
import jp.lanmezo.coordisnap.webview.WebViewActivity;

public class CampaignDialog extends DialogFragment {

    private static final String CAMPAIGN = "CAMPAIGN";

    Campaign campaign;

    /**
     * Used when the dialog is re-created, as on rotation: the campaign is read back from the
     * arguments.
     */
    public CampaignDialog() {
    }

    /**
     * Keeping the JSON in the arguments is what lets an instance made by the no-argument
     * constructor restore the campaign later.
     */
    public CampaignDialog(@NonNull Campaign campaign) {
        this.campaign = campaign;

        Bundle args = new Bundle();
        args.putString(CAMPAIGN, GsonUtil.toJSON(campaign));
        setArguments(args);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Null only on an instance built by the no-argument constructor, whose arguments must then
        // hold the campaign JSON.
        if (campaign == null) {
            campaign = GsonUtil.fromJSON(getArguments().getString(CAMPAIGN), Campaign.class);
        }

        View content = getActivity()
                .getLayoutInflater()
                .inflate(R.layout.three_milion_campaign_dialog, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        ImageView image = (ImageView) content.findViewById(R.id.dialog_image);

        ImageLoader.loadImage(getActivity(), image, campaign.bannerUrl);

        builder.setView(content);

        builder.setPositiveButton("開く", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                openCampaignPage();
            }
        });

        builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        Dialog dialog = builder.create();

        // Removes the title area so that only the banner and the buttons are shown.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCampaignPage();
            }
        });

        return dialog;
    }

    private void openCampaignPage() {
        // With no campaign URL, tapping the banner or the positive button opens nothing.
        if(campaign.campaignUrl != null)
            WebViewActivity.startActivity(getActivity(), campaign.campaignUrl, campaign.title);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Runs on every dismissal, including Cancel and the positive button, so the campaign is
        // marked finished however the dialog closes.
        PreferencesUtils.setCampaignFinished(campaign.id);
    }
}
