package jp.lanmezo.coordisnap.tutorial;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.util.DialogUtils;

/**
 * Introduction of the app shown over the tutorial: four pages of picture, title and text, turned
 * by swiping or with the next button, which closes the dialog on the last page.
 */
public class IntroductionDialogFragment extends DialogFragment {

    private ViewPager pager;
    private TextView pageNumber;
    private Button nextButton;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.introduction_dialog, container, false);

        pager = (ViewPager) view.findViewById(R.id.introduction_pager);
        pageNumber = (TextView) view.findViewById(R.id.introduction_page_number);
        nextButton = (Button) view.findViewById(R.id.introduction_next);

        pager.setAdapter(new IntroductionPageAdapter(getActivity()));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateControls();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int next = pager.getCurrentItem() + 1;
                if (next < pager.getAdapter().getCount()) {
                    pager.setCurrentItem(next);
                } else {
                    dismiss();
                }
            }
        });

        updateControls();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            DialogUtils.setDefaultSize(getDialog());
        }
    }

    /**
     * Shows "2 / 4" and turns next into close on the last page.
     */
    private void updateControls() {
        int count = pager.getAdapter().getCount();
        int current = pager.getCurrentItem();
        pageNumber.setText((current + 1) + " / " + count);
        nextButton.setText(current + 1 < count ? R.string.introduction_next : R.string.close);
    }
}
