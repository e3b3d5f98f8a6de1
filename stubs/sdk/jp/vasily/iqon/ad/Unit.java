// Stand-in for the iQON ad SDK (not served by any registry here): one native ad unit; no loader here ever makes one.
package jp.vasily.iqon.ad;

import android.content.Context;

/**
 * One native ad: the texts and image addresses a card shows. Nothing in the stand-ins loads ads,
 * so the app only meets a Unit that was built by hand; tapping it does nothing.
 */
public class Unit {

    private final String title;
    private final String sponsorName;
    private final String urlImageSponsor;
    private final String urlImageBig;

    public Unit(String title, String sponsorName, String urlImageSponsor, String urlImageBig) {
        this.title = title;
        this.sponsorName = sponsorName;
        this.urlImageSponsor = urlImageSponsor;
        this.urlImageBig = urlImageBig;
    }

    public String getTitle() {
        return title;
    }

    public String getSponsorName() {
        return sponsorName;
    }

    public String getUrlImageSponsor() {
        return urlImageSponsor;
    }

    public String getUrlImageBig() {
        return urlImageBig;
    }

    public void onClick(Context context) {
    }
}
