/*
 * Hosts the user search screen. It logs the screen view, sets up the base frame layout with a
 * toolbar titled for user search, and places a SearchUsersFragment into the content frame.
 */
package jp.lanmezo.coordisnap.user_list;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.view.ToolbarInitializeHelper;

public class SearchUsersActivity extends AppCompatActivity {

  public static void startActivity(Activity activity) {
    Intent intent = new Intent(activity, SearchUsersActivity.class);
    activity.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    GAHelper.sendView(getClass().getSimpleName());

    setContentView(R.layout.base_frame);
    ToolbarInitializeHelper.initialize(this, getString(R.string.user_search));

    // Only a fresh start adds the fragment. After recreation the fragment manager restores the
    // existing one, and adding again would stack a second search fragment on top of it.
    if (savedInstanceState == null) {
      // fragmentを作成
      Fragment fragment = new SearchUsersFragment();
      // FragmentManagerを取得
      FragmentManager fragmentManager = getSupportFragmentManager();
      // Transactionを開始
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      // コンテナにFragmentを追加
      fragmentTransaction.add(R.id.content_frame, fragment, null);
      // Transactionをコミット
      fragmentTransaction.commit();
    }
  }

}
