/*
 * Builds and fills one list row for an ad, choosing its layout from adDetail.adStyle.
 * createConvertView builds the ad view for the style, and getViewType gives the matching row type,
 * so a recycled row always has the right layout. populate then fills native iQON and ProFitX rows
 * from the ad data stored in adDetail, or hides the row when that data is missing. The AdMob view
 * created here is saved back into adDetail, so the lifecycle callbacks can resume, pause and
 * destroy it later.
 */
package jp.lanmezo.coordisnap.sectionedlistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;
import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.data.AdDetail;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.view.AdGenerationHelper;
import jp.lanmezo.coordisnap.view.AdIqonNativeHelper;
import jp.lanmezo.coordisnap.view.AdMobHelper;
import jp.lanmezo.coordisnap.view.AdProFitXHelper;
import jp.lanmezo.coordisnap.view.SquareWidthImageView;
import jp.vasily.iqon.ad.Unit;

/**
 * 広告部分のViewModel
 * AdGeneration AdMob iqon ProfitX の4種類に分ける
 */
public class SectionedAdViewModel extends SectionedListViewModel {
    /**
     * Used to inflate the row layout and to build each ad view.
     */
    private final Context context;
    /**
     * Shared ad state: style, loaded native ad data and the created AdMob and AdGeneration views
     * all live here.
     */
    public final AdDetail adDetail;

    public SectionedAdViewModel(Context context,AdDetail adDetail) {
        super(context);
        this.context = context;
        this.adDetail = adDetail;
    }

    @Override
    public View populate(View convertView) {

        // A new row is built only when the list has no recycled one; a recycled row has the same
        // view type and so the same ad layout.
        if (convertView == null) {
            // When adDetail is null and no row was recycled, this yields null and populate returns
            // null.
            convertView = createConvertView();
        }
        // A native iQON row whose ad data is not loaded yet is hidden with GONE and returned
        // early; once data is present it is filled and made visible.
        if(adDetail != null && adDetail.isIQonNative()){
            if(adDetail.iQonAdDetail == null){
                convertView.setVisibility(View.GONE);
                return convertView;
            }else{
                setIqonDetail(convertView);
            }
        }

        // Same rule for a single ProFitX ad: hidden until profitXSingle is loaded.
        if(adDetail != null && adDetail.isProFitXSingle()){
            if(adDetail.profitXSingle == null){
                convertView.setVisibility(View.GONE);
                return convertView;
            }else{
                setProfitxSingle(convertView);
            }
        }

        // A double ProFitX row is hidden only when both ads are missing; with one present,
        // setProfitxDouble hides just the empty cell.
        if(adDetail != null && adDetail.isProFitXDouble()){
            if(adDetail.profitXDoubleA == null && adDetail.profitXDoubleB == null){
                convertView.setVisibility(View.GONE);
            }else {
                convertView.setVisibility(View.VISIBLE);
                setProfitxDouble(convertView);
            }
        }

        return convertView;
    }


    /**
     * Only an AdMob view has lifecycle calls here; it exists after createConvertView has run for
     * style 1.
     */
    @Override
    public void onResume() {
        if(adDetail != null && adDetail.adMob != null){
            adDetail.adMob.resume();
        }
    }

    @Override
    public void onPause() {
        if(adDetail != null && adDetail.adMob != null){
            adDetail.adMob.pause();
        }
    }

    /**
     * Frees the AdMob view kept in adDetail; the other ad styles have no teardown here.
     */
    @Override
    public void onDestroy() {
        if(adDetail != null && adDetail.adMob != null){
            adDetail.adMob.destroy();
        }
    }

    /**
     * Every style shares the full_span container; an unlisted style leaves it empty, and a null
     * adDetail gives no view at all.
     */
    private View createConvertView() {
        ViewGroup convertView = null;
        if(adDetail != null) {
            convertView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.full_span, null);
            // adStyle: 1=AdMob, 2=AdGeneration, 5=iQON, 8=ProFitX single, 9=ProFitX double
            switch (adDetail.adStyle) {
                case 1:
                    // The AdMob and AdGeneration views are stored in adDetail so onResume, onPause
                    // and onDestroy can reach them.
                    adDetail.adMob = AdMobHelper.createAdview(context, adDetail);
                    convertView.addView(adDetail.adMob);
                    break;
                case 2:
                    adDetail.adGenerationView = AdGenerationHelper.createAdview(context, AdGenerationHelper.Frame.LIST);
                    convertView.addView(adDetail.adGenerationView);
                    break;
                case 5:
                    convertView.addView(AdIqonNativeHelper.createAdview(context, convertView));
                    break;
                case 8:

                    // The single ProFitX view is given full width and its own content height
                    // inside the container.
                    convertView.addView(AdProFitXHelper.createSingleAdview(context, convertView), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    break;
                case 9:
                    convertView.addView(AdProFitXHelper.createDoubleAdview(context, convertView));
                    break;
            }
        }

        return convertView;
    }

    /**
     * Keeps the row type in step with the layout that createConvertView builds for the same
     * adStyle, so recycled rows match. A null adDetail or an unknown style both fall back to
     * AdMob.
     */
    public SectionedListViewAdapter.ItemViewTypes getViewType() {
        SectionedListViewAdapter.ItemViewTypes types;
        if(adDetail == null) {
            types = SectionedListViewAdapter.ItemViewTypes.AdMob;
        }else {
            switch (adDetail.adStyle) {
                case 1:
                    types = SectionedListViewAdapter.ItemViewTypes.AdMob;
                    break;
                case 2:
                    types = SectionedListViewAdapter.ItemViewTypes.AdGeneration;
                    break;
                case 5:
                    types = SectionedListViewAdapter.ItemViewTypes.AdIqon;
                    break;
                case 8:
                    types = SectionedListViewAdapter.ItemViewTypes.AdProfitxSingle;
                    break;
                case 9:
                    types = SectionedListViewAdapter.ItemViewTypes.AdProfitxDouble;
                    break;
                default:
                    types = SectionedListViewAdapter.ItemViewTypes.AdMob;
                    break;
            }
        }
        return types;
    }

    /**
     * Fills the native iQON layout from the loaded Unit; the whole block is the tap target.
     */
    private void setIqonDetail(View convertView){
        final ViewGroup nativeAd = (ViewGroup)convertView.findViewById(R.id.iqon_native_ad);
        ImageView image = (ImageView)convertView.findViewById(R.id.iqon_native_ad_image);
        ImageView sponsor = (ImageView)convertView.findViewById(R.id.iqon_native_ad_sponsor_image);
        TextView sponsorName = (TextView)convertView.findViewById(R.id.iqon_native_ad_sponsor_name);
        TextView adTitle = (TextView)convertView.findViewById(R.id.iqon_native_ad_title);
        final Unit unit = adDetail.iQonAdDetail;

        // Made visible again because this recycled row may have been hidden with GONE earlier.
        convertView.setVisibility(View.VISIBLE);
        adTitle.setText(unit.getTitle());
        sponsorName.setText(unit.getSponsorName());
        // The placeholder shows until Picasso has loaded the image.
        Picasso.with(Application.getContext())
                .load(unit.getUrlImageSponsor())
                .placeholder(R.drawable.white_paperboard)
                .into(sponsor);
        Picasso.with(Application.getContext())
                .load(unit.getUrlImageBig())
                .placeholder(R.drawable.white_paperboard)
                .into(image);

        nativeAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the analytics event with the placement id before handing the tap to the ad
                // unit.
                GAHelper.sendEvent("IQON_NATIVE_AD", "RECOMMEND_IQON_NATIVE_AD_TAP", "iqonAdPlacementId=" + adDetail.iqonAdPlacementId);
                unit.onClick(Application.getContext());
            }
        });

    }

    /**
     * Fills the single ProFitX layout; five views share one tap listener that logs the tag id and
     * passes the tap to the ad.
     */
    private void setProfitxSingle(View convertView){
        final ViewGroup nativeAd = (ViewGroup)convertView.findViewById(R.id.profitx_native_ad);
        ImageView image = (ImageView)convertView.findViewById(R.id.profitx_native_ad_image);
        ImageView sponsor = (ImageView)convertView.findViewById(R.id.profitx_native_ad_sponsor_image);
        TextView sponsorName = (TextView)convertView.findViewById(R.id.profitx_native_ad_sponsor_name);
        TextView adTitle = (TextView)convertView.findViewById(R.id.profitx_native_ad_title);
        TextView checkMore = (TextView)convertView.findViewById(R.id.profitx_native_ad_check_more);
        final PFXAd pfxAd = adDetail.profitXSingle;
        // Both the row and the ad block are made visible, undoing an earlier GONE on a recycled
        // row.
        convertView.setVisibility(View.VISIBLE);
        nativeAd.setVisibility(View.VISIBLE);

        adTitle.setText(pfxAd.getTitleShort());
        sponsorName.setText(pfxAd.getServiceName());

        // No placeholder is set, so a recycled row can show its old image until the new one has
        // loaded.
        Picasso.with(Application.getContext())
                .load(pfxAd.getIconImageUrl())
                .into(sponsor);
        Picasso.with(Application.getContext())
                .load(pfxAd.getMainImageUrl())
                .into(image);


        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAHelper.sendEvent("PROFITX_AD", "RECOMMEND_PROFITX_AD_TAP_SINGLE", "ProFitXTagId=" + pfxAd.getTagid());
                pfxAd.onTap(Application.getContext());
            }
        };

        adTitle.setOnClickListener(onClick);
        sponsorName.setOnClickListener(onClick);
        sponsor.setOnClickListener(onClick);
        image.setOnClickListener(onClick);
        checkMore.setOnClickListener(onClick);


    }

    /**
     * Fills two side-by-side ProFitX cells independently: an empty slot is hidden with GONE, and a
     * filled one is shown, titled and wired to log its own A or B tap event.
     */
    private void setProfitxDouble(View convertView){
        final LinearLayout nativeAdCell1 = (LinearLayout)convertView.findViewById(R.id.profitx_native_ad_1);
        final LinearLayout nativeAdCell2 = (LinearLayout)convertView.findViewById(R.id.profitx_native_ad_2);
        SquareWidthImageView image1 = (SquareWidthImageView)convertView.findViewById(R.id.profitx_native_ad_image_1);
        SquareWidthImageView image2 = (SquareWidthImageView)convertView.findViewById(R.id.profitx_native_ad_image_2);
        TextView adTitle1 = (TextView)convertView.findViewById(R.id.profitx_native_ad_title_1);
        TextView adTitle2 = (TextView)convertView.findViewById(R.id.profitx_native_ad_title_2);
        TextView checkMore1 = (TextView)convertView.findViewById(R.id.profitx_native_ad_check_more_1);
        TextView checkMore2 = (TextView)convertView.findViewById(R.id.profitx_native_ad_check_more_2);

        final PFXAd pfxAd1 = adDetail.profitXDoubleA;
        if(pfxAd1 == null){
            nativeAdCell1.setVisibility(View.GONE);
        }else{
            // VISIBLE is set explicitly, because a recycled row may have had this cell hidden.
            nativeAdCell1.setVisibility(View.VISIBLE);
            adTitle1.setText(pfxAd1.getTitleShort());

            Picasso.with(Application.getContext())
                    .load(pfxAd1.getIconImageUrl())
                    .into(image1);

            View.OnClickListener onClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GAHelper.sendEvent("PROFITX_AD", "RECOMMEND_PROFITX_AD_TAP_DOUBLE_A", "ProFitXTagId=" + pfxAd1.getTagid());
                    pfxAd1.onTap(Application.getContext());
                }
            };
            adTitle1.setOnClickListener(onClick);
            image1.setOnClickListener(onClick);
            checkMore1.setOnClickListener(onClick);
        }

        final PFXAd pfxAd2 = adDetail.profitXDoubleB;
        if(pfxAd2 == null){
            nativeAdCell2.setVisibility(View.GONE);
        }else {
            // Set visible again for the same reason as cell A.
            nativeAdCell2.setVisibility(View.VISIBLE);
            adTitle2.setText(pfxAd2.getTitleShort());
            Picasso.with(Application.getContext())
                    .load(pfxAd2.getIconImageUrl())
                    .into(image2);
            View.OnClickListener onClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GAHelper.sendEvent("PROFITX_AD", "RECOMMEND_PROFITX_AD_TAP_DOUBLE_B", "ProFitXTagId=" + pfxAd2.getTagid());
                    pfxAd2.onTap(Application.getContext());
                }
            };
            adTitle2.setOnClickListener(onClick);
            image2.setOnClickListener(onClick);
            checkMore2.setOnClickListener(onClick);
        }


    }



}
