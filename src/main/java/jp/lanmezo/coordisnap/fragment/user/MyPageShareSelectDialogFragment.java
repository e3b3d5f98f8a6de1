/*
 * Lists the ways a MyPageShare can be sent: LINE, Twitter, Facebook, mail, opening in a browser
 * and copying the link. setViewFunction fills each row of the mypage_share_select_dialog layout
 * with an icon, a title and a click listener. The constructor saves the share as JSON in the
 * arguments and starts a Picasso load of the thumbnail. When that bitmap arrives it is written as
 * a JPEG into the public Downloads directory, and thumbnailFile is set for the Twitter row to
 * attach. onCreateDialog parses the share back from the arguments when the field is empty.
 */
package jp.lanmezo.coordisnap.fragment.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.data.MyPageShare;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.ShareActionUtils;

public class MyPageShareSelectDialogFragment extends DialogFragment {
    private MyPageShare myPageShare;
    /**
     * Stays null until onBitmapLoaded has written and closed the file; the Twitter row reads it at
     * click time, so a tap before the write finishes sends text only.
     */
    private File thumbnailFile;

    /**
     * Used when the dialog is re-created, as on rotation: the share is read back from the
     * arguments, and without the thumbnail file Twitter shares text only.
     */
    public MyPageShareSelectDialogFragment() {
    }

    public MyPageShareSelectDialogFragment(MyPageShare myPageShare) {
        this.myPageShare = myPageShare;
        Bundle args = new Bundle();
        args.putString(MyPageShare.MYPAGE_SHARE, GsonUtil.toJSON(myPageShare));
        setArguments(args);
        Picasso.with(getActivity())
                .load(myPageShare.thumbnail)
                .into(new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                        try {
                            // The file name is fixed, so every save replaces the previous
                            // share.jpg; the bitmap is stored as JPEG at quality 70.
                            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "share.jpg");
                            FileOutputStream outputStream = new FileOutputStream(file);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
                            outputStream.close();
                            // Assigned only after the stream has been closed, so an IOException
                            // while opening or closing the file leaves the field null and is only
                            // logged.
                            thumbnailFile = file;
                        } catch (IOException e) {
                            GLog.e("Bitmap", "Failed to save temp file.", e);
                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable drawable) {
                    }

                    @Override
                    public void onPrepareLoad(Drawable drawable) {
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        GAHelper.sendView(getClass().getSimpleName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (myPageShare == null) {
            myPageShare = GsonUtil.fromJSON(getArguments().getString(MyPageShare.MYPAGE_SHARE), MyPageShare.class);
        }
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.mypage_share_select_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The back key and taps outside the dialog do not close it.
        builder.setCancelable(false);

        // LINE
        setViewFunction(view, R.id.my_page_share_line, R.drawable.mypage_share_icon_line, "LINE", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    String str = URLEncoder.encode(myPageShare.shareTextAndUrl(), "UTF-8");
                    String lineScheme = "line://msg/text/" + str;
                    Uri uri = Uri.parse(lineScheme);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "LINEがインストールされてません", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Twitter
        setViewFunction(view, R.id.my_page_share_twitter, R.drawable.mypage_share_icon_twitter, "Twitter", new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The text is always set; an image is added only when the thumbnail file exists,
                // and show() opens the tweet composer with whatever was set.
                TweetComposer.Builder builder = new TweetComposer.Builder(getActivity())
                        .text(myPageShare.shareTextAndUrl());

                if (thumbnailFile != null) {
                    Uri myImageUri = Uri.fromFile(thumbnailFile);
                    builder.image(myImageUri);
                }
                builder.show();

            }
        });

        // Facebook
        setViewFunction(view, R.id.my_page_share_facebook, R.drawable.mypage_share_icon_facebook, "Facebook", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Facebook receives only shareUrl as link content, not the share text; any
                    // exception other than a missing activity is logged and nothing is shown.
                    ShareLinkContent shareContent = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(myPageShare.shareUrl))
                            .build();
                    ShareDialog.show(getActivity(), shareContent);
                } catch (ActivityNotFoundException e) {
                    // A missing activity is reported as Facebook not being installed.
                    Toast.makeText(getActivity(), "Facebookがインストールされていません", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    GLog.e("Facebook", "Failed to show share dialog.", e);
                }
            }
        });

        // Mail
        setViewFunction(view, R.id.my_page_share_mail, R.drawable.mypage_share_icon_mail, "メール", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // ACTION_SENDTO with a bare "mailto:" URI is answered only by mail apps; the
                    // subject is fixed and the body is the share text with its URL.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SENDTO);
                    sendIntent.setData(Uri.parse("mailto:"));
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "おすすめアプリの紹介");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, myPageShare.shareTextAndUrl());
                    startActivity(sendIntent);
                } catch (android.content.ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "メールアプリがみつかりませんでした", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // ブラウザ
        setViewFunction(view, R.id.my_page_share_browser, R.drawable.mypage_share_icon_social, "ブラウザで開く", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The browser row and the copy row both use shareUrl alone, without the share
                // text.
                ShareActionUtils.openBrowser(getActivity(), myPageShare.shareUrl);
            }
        });

        // リンクをコピー
        setViewFunction(view, R.id.my_page_share_copy, R.drawable.mypage_share_icon_link, "リンクをコピー", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareActionUtils.copyUrlToClipBoard(getActivity(), myPageShare.shareUrl);
            }
        });

        view.findViewById(R.id.my_page_share_line);


        builder.setView(view);

        return builder.create();

    }

    /**
     * Looks up the row by its id and sets the row_icon image and the row_title text; the listener
     * goes on the left_menu_row container, so the whole row is clickable. Each row id must name a
     * view that contains these three child ids, or a NullPointerException follows.
     */
    private void setViewFunction(View view, int row, int icp, String title, View.OnClickListener clickListener) {
        View layout = view.findViewById(row);
        ImageView icon = (ImageView) layout.findViewById(R.id.row_icon);
        icon.setImageResource(icp);
        TextView titleText = (TextView) layout.findViewById(R.id.row_title);
        titleText.setText(title);
        ViewGroup container = (ViewGroup) layout.findViewById(R.id.left_menu_row);
        container.setOnClickListener(clickListener);
    }
}
