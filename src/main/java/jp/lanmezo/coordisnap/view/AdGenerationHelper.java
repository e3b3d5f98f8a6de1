/*
 * Creates banner views for three fixed placements. Each Frame pairs a location ID with a frame
 * size. createAdview applies both to a new ADG view and adds a click listener that sends an
 * Apsalar event.
 */
package jp.lanmezo.coordisnap.view;

import android.content.Context;
import android.view.View;

import com.apsalar.sdk.Apsalar;
import com.socdm.d.adgeneration.ADG;

public class AdGenerationHelper {
    /**
     * Each constant is one placement; location is passed to setLocationId and size to
     * setAdFrameSize.
     */
    public static enum Frame {
        LIST("23120", ADG.AdFrameSize.LARGE),
        HOME("23933", ADG.AdFrameSize.RECT),
        DETAIL("23932", ADG.AdFrameSize.RECT);

        public final String         location;
        public final ADG.AdFrameSize size;

        Frame(final String location, final ADG.AdFrameSize size) {
            this.location = location;
            this.size = size;
        }
    }

    /**
     * Returns a new view on each call; the Frame argument must not be null, since its fields are
     * read directly.
     */
    public static ADG createAdview(final Context context, final Frame frame) {
        final ADG adg = new ADG(context);

        adg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Apsalar.event("広告タップ");
            }
        });

        adg.setAdFrameSize(frame.size);
        adg.setLocationId(frame.location);

        return adg;
    }
}
