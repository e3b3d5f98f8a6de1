/*
 * Builds an AdMob banner for an AdDetail. It sets the unit ID and size, adds a click listener that
 * sends an Apsalar event, and loads a request. When a user is logged in, the request also carries
 * a gender and a birthday.
 */
package jp.lanmezo.coordisnap.view;

import android.content.Context;
import android.view.View;

import com.apsalar.sdk.Apsalar;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Date;

import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.data.AdDetail;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.util.DateUtils;

public class AdMobHelper {
    public static AdView createAdview(final Context context, final AdDetail adDetail) {

        // create adview
        try {
            // Loads the AsyncTask class by name, which runs its static initialization on the
            // calling thread before the AdView is built.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // AsyncTaskの事前ロードに失敗しても無視する
        }

        final AdView adView = new AdView(context);
        adView.setAdUnitId(adDetail.adUnitId);
        adView.setAdSize(adDetail.adSize);
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Apsalar.event("広告タップ");
            }
        });

        final AdRequest.Builder builder = new AdRequest.Builder();

        //ログインしている場合は、ユーザー情報を設定
        final UserInfo me = LoginUser.getUserInfo();
        // With no logged-in user the request carries no gender or birthday.
        if (me != null) {
            setGenderAndBirthday(builder, me);
        }

        final AdRequest adRequest = builder.build();

        adView.loadAd(adRequest);

        return adView;
    }

    private static void setGenderAndBirthday(final AdRequest.Builder builder, final UserInfo me) {
        // sex 1 maps to MALE and 2 to FEMALE; any other value stays UNKNOWN.
        int setGender = AdRequest.GENDER_UNKNOWN;

        if (me.user.sex == 1) {
            setGender = AdRequest.GENDER_MALE;
        } else if (me.user.sex == 2) {
            setGender = AdRequest.GENDER_FEMALE;
        }

        builder.setGender(setGender);

        // An empty birthday is skipped. Otherwise the parsed date is sent only when it lies
        // strictly before now, so a date in the future is dropped.
        if (me.user.birthday.length() > 0) {
            final Date inputDate = DateUtils.convertToDate(me.user.birthday);

            final Date currentDate = new Date(System.currentTimeMillis());

            if (inputDate.compareTo(currentDate) < 0) {
                builder.setBirthday(inputDate);
            }
        }
    }
}
