/*
 * Drives end-to-end item and shop scenarios through the app's own activities under Robolectric,
 * then checks what the screens show or what the server reports through api() calls. Screens are
 * chained: startedBy(x) gives the intent that x started, and open() brings that screen up. A
 * picker's choice only reaches its caller after answer(caller, intent, finished) hands the result
 * back. Views are found by walking the visible view tree, and each interaction helper ends with
 * settle() so posted work runs before the next assertion. Permissions, content-resolver streams
 * and the language choice are set on the shared application, so they hold for the later steps of
 * the same test.
 */
package jp.lanmezo.coordisnap;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.lanmezo.coordisnap.account.SignupActivity;
import jp.lanmezo.coordisnap.detail.CoordinateDetailActivity;
import jp.lanmezo.coordisnap.featured_item.FeaturedItemActivity;
import jp.lanmezo.coordisnap.featured_item.ShopFeaturedItemActivity;
import jp.lanmezo.coordisnap.home.HomeActivity;
import jp.lanmezo.coordisnap.model.CustomLocale;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.data.CoordinateItemDetail;
import jp.lanmezo.coordisnap.model.data.CoordinateItemDetailWrapper;
import jp.lanmezo.coordisnap.model.data.CoordinateItemWrapper;
import jp.lanmezo.coordisnap.model.data.CoordinateResultWithOffset;
import jp.lanmezo.coordisnap.model.data.ItemsListResultWithOffset;
import jp.lanmezo.coordisnap.model.data.UploadCoordinateDetail;
import jp.lanmezo.coordisnap.model.data.UploadReturnValue;
import jp.lanmezo.coordisnap.search.SearchCoordinateActivity;
import jp.lanmezo.coordisnap.upload.UpLoadItemActivity;
import jp.lanmezo.coordisnap.user.UserActivity;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.SearchOption;
import jp.lanmezo.coordisnap.view.WantButton;
import jp.lanmezo.coordisnap.webview.WebViewActivity;
import retrofit.mime.TypedFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs: item detail and its searches, register, edit and delete an item, want, the shop
 * and the shop search, through the app's own screens against the backend stand-in.
 */
public class ItemJobsTest extends AppTestBase {

    @Test
    public void itemDetailFromACoordinateShowsTheItemAndSearchesFromIt() throws Exception {
        // Posts an item, then a public coordinate that uses it, and returns the first coordinate
        // id from the user's list.
        long coordinateId = postedCoordinate();
        Activity host = host();
        CoordinateDetailActivity.startActivity(host, coordinateId);
        Activity detail = open(startedBy(host));
        // The first visible sub_category view is inside an item cell; tap() climbs to the nearest
        // ancestor with a click listener, so the whole cell takes the tap.
        tap(views(detail, R.id.sub_category).get(0));
        Activity itemDetail = open(startedBy(detail));
        assertEquals("Denim Co", text(itemDetail, R.id.brand_name));
        assertEquals("Bottoms", text(itemDetail, R.id.main_category_name));
        assertEquals("Denim", text(itemDetail, R.id.sub_category_name));
        assertEquals("Navy", text(itemDetail, R.id.color));
        assertEquals("1 outfits", text(itemDetail, R.id.coordinate_count));
        // The tag checked here sits at child index 1 of keywordsList. The same child is tapped
        // later to start a tag search.
        ViewGroup tags = (ViewGroup) views(itemDetail, R.id.keywordsList).get(0);
        assertEquals("blue", ((TextView) tags.getChildAt(1)).getText().toString());

        tap(views(itemDetail, R.id.brand_layout).get(0));
        // The brand search screen is opened to check its toolbar and rows. The later searches only
        // need the SearchOption carried in their intents, so they are read with searchOf() and
        // never opened.
        Activity results = open(startedBy(itemDetail));
        // The subtitle is expected to start with a space, then the sub-category "Denim", then the
        // brand "Denim Co".
        assertEquals(" Denim Denim Co", ((Toolbar) views(results, R.id.tool_bar).get(0)).getSubtitle().toString());
        assertEquals("Hanako", text(results, R.id.name));
        // Taps still reach itemDetail after results was opened, because views() reads itemDetail's
        // own window directly.
        tap(views(itemDetail, R.id.category_layout).get(0));
        SearchOption category = searchOf(startedBy(itemDetail));
        tap(views(itemDetail, R.id.color_layout).get(0));
        SearchOption color = searchOf(startedBy(itemDetail));
        tap(tags.getChildAt(1));
        SearchOption tag = searchOf(startedBy(itemDetail));
        // collect() only sees views attached to the tree, so the user name in the list's last rows
        // cannot be found until the list has scrolled there and laid them out.
        scrollToEnd((RecyclerView) views(itemDetail, R.id.recyclerView).get(0));
        assertEquals("Hanako", text(itemDetail, R.id.name));
        tap(views(itemDetail, R.id.item_similar_search_button).get(0));
        SearchOption similar = searchOf(startedBy(itemDetail));
        // Eight values share one list so that a single failure shows them all. The sub-category
        // must compare as the String "201" and the color as the Integer 4, because List.equals
        // uses each element's equals and a String never equals an Integer.
        assertEquals(Arrays.asList("201", "", "201", 4, "201", "blue", "201", 4), Arrays.asList(category.getSubCategory(),
                category.getBrand(), color.getSubCategory(), color.getColor(), tag.getSubCategory(), tag.getText(),
                similar.getSubCategory(), similar.getColor()));
    }

    @Test
    public void itemDetailFromAFeedCardBuysOnTheProductPage() throws Exception {
        Activity host = host();
        HomeActivity.startActivity(host);
        Activity home = open(startedBy(host));
        tap(views(home, R.id.recommend_item_1).get(0));
        Activity itemDetail = open(startedBy(home));
        assertEquals("Denim", ((Toolbar) views(itemDetail, R.id.tool_bar).get(0)).getTitle().toString());
        assertEquals("¥8,000", text(itemDetail, R.id.price));
        tap(views(itemDetail, R.id.btn_buy).get(0));
        Intent page = startedBy(itemDetail);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // Only the path suffix is checked, so the host part of the product URL does not affect the
        // test.
        assertTrue(page.getStringExtra("url").endsWith("/web/product/3"));
    }

    @Test
    public void registerAnItemFromTheDrawer() throws Exception {
        signedUp();
        Activity host = host();
        HomeActivity.startActivity(host);
        Activity home = open(startedBy(host));
        ((DrawerLayout) views(home, R.id.drawer_layout).get(0)).openDrawer(GravityCompat.START, false);
        settle();
        tap(views(home, R.id.btn_upload).get(0));
        Intent selectIntent = startedBy(home);
        Activity select = open(selectIntent);
        tap(views(select, R.id.item_upload_button).get(0));
        Intent formIntent = startedBy(select);
        Activity form = open(formIntent);
        // The category picker opens by itself: Bottoms, then Denim.
        Intent categoryIntent = startedBy(form);
        Activity category = open(categoryIntent);
        // Grid position 1 is clicked; position 1 must be the child index of that cell (see
        // clickGridItem).
        clickGridItem(category, R.id.main_category_grid, 1);
        pickInDialog(0);
        // Until the category result is handed back, the form has no category; the
        // anItemWithoutACategoryIsNotSent test shows sending is refused without one.
        answer(form, categoryIntent, category);
        tap(views(form, R.id.brand_cell).get(0));
        Intent brandIntent = startedBy(form);
        Activity brand = open(brandIntent);
        ((EditText) views(brand, R.id.searchText).get(0)).setText("Denim Co");
        ((EditText) views(brand, R.id.searchText).get(0)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        answer(form, brandIntent, brand);
        tap(views(form, R.id.color_layout).get(0));
        Intent colorIntent = startedBy(form);
        Activity color = open(colorIntent);
        // Color grid position 3 is stored as colorId 4, as the final assertion of this test shows.
        clickGridItem(color, R.id.main_category_grid, 3);
        answer(form, colorIntent, color);
        // The permission is granted before the picture is picked, so the pick is not stopped by a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(views(form, R.id.image_input).get(0));
        Intent gallery = startedBy(form);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The result carries the content URI registered by galleryPicture(), so the app reads the
        // real picture file through the content resolver.
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(galleryPicture()));
        settle();
        // Picking a picture opens a dialog, and the test dismisses it with its negative button
        // before going on.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // Opens the extra-info section, where the comment and tag fields live.
        tap(views(form, R.id.inputExtraInfo).get(0));
        ((EditText) views(form, R.id.item_comment).get(0)).setText("Straight jeans");
        // Four adds are tried: "dark denim", "casual", a second "casual", and a blank made of a
        // space and U+3000. Only two keyword views result, so the duplicate and the blank add
        // nothing. "dark denim" is stored as "darkdenim", with its space removed.
        for (String tag : new String[]{"dark denim", "casual", "casual", " \u3000"}) {
            ((EditText) views(form, R.id.tag_edit_text).get(0)).setText(tag);
            tap(views(form, R.id.tag_add_button).get(0));
        }
        assertEquals(2, views(form, R.id.keyword_text).size());
        tap(views(form, R.id.upload_coordi).get(0));
        // Sending is asynchronous, so the test waits until the form finishes before reading its
        // result.
        waitFor(form::isFinishing);
        answer(select, formIntent, form);
        // The select screen reacts to the form's result by starting the user screen, which opens
        // on pager page index 2.
        Activity user = open(startedBy(select));
        assertEquals(2, ((ViewPager) views(user, R.id.pager).get(0)).getCurrentItem());
        assertEquals("Denim Co", text(user, R.id.infomation_text));

        // itemsMine gives only summaries, so the first item's id is looked up again with itemsGet
        // to get the full stored detail.
        CoordinateItemDetail stored = storedItem(ItemJobsTest.<CoordinateItemWrapper>call(cb -> api().itemsMine(null, 0, cb))
                .items.get(0).id);
        // The check thumbnail != null only proves that some picture was stored with the item.
        assertEquals(Arrays.asList(201, "Denim Co", 4, "Straight jeans", "darkdenim", "casual", true),
                Arrays.asList(stored.itemSubCategoryId, stored.brand, stored.colorId, stored.description,
                        stored.itemTags.get(0).tag, stored.itemTags.get(1).tag, stored.thumbnail != null));
    }

    @Test
    public void anItemWithoutACategoryIsNotSent() throws Exception {
        signedUp();
        Activity host = host();
        UpLoadItemActivity.startItemUpLoadActivity(host, 1, UpLoadItemActivity.FromWhere.LEFT_MENU);
        Activity form = open(startedBy(host));
        // The form opens the category picker by itself. Cancelling it leaves the form with no
        // category chosen.
        Intent categoryIntent = startedBy(form);
        shadowOf(form).receiveResult(categoryIntent, Activity.RESULT_CANCELED, null);
        tap(views(form, R.id.upload_coordi).get(0));
        assertEquals(form.getString(R.string.category_required_notice), ShadowToast.getTextOfLatestToast());
        // The send button stays enabled after the refusal, so the user can fix the category and
        // retry.
        assertTrue(views(form, R.id.upload_coordi).get(0).isEnabled());
        assertTrue(ItemJobsTest.<CoordinateItemWrapper>call(cb -> api().itemsMine(null, 0, cb)).items.isEmpty());
    }

    @Test
    public void aPickedFileThatIsNoPictureIsRefused() throws Exception {
        signedUp();
        Activity host = host();
        UpLoadItemActivity.startItemUpLoadActivity(host, 1, UpLoadItemActivity.FromWhere.LEFT_MENU);
        Activity form = open(startedBy(host));
        shadowOf(form).receiveResult(startedBy(form), Activity.RESULT_CANCELED, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(views(form, R.id.image_input).get(0));
        // Set after the form is open so the file below is decoded with real rules and fails as not
        // a picture.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // decode as a phone does
        Uri notes = Uri.parse("content://gallery.pictures/documents/notes.txt");
        // The supplier returns plain text bytes for the URI, so the app gets a readable stream
        // that is not an image.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(notes,
                () -> new ByteArrayInputStream("Straight jeans, size 30".getBytes()));
        shadowOf(form).receiveResult(startedBy(form), Activity.RESULT_OK, new Intent().setData(notes));
        settle();
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(form.getString(R.string.bitmap_select_error), ShadowToast.getTextOfLatestToast());
        // One image_input view is still shown, so the refused file did not replace the empty
        // picture slot.
        assertEquals(1, views(form, R.id.image_input).size());
    }

    @Test
    public void aCameraShotThatCannotBeReadIsKept() throws Exception {
        signedUp();
        // Registering any ResolveInfo for ACTION_IMAGE_CAPTURE makes a camera app appear to exist,
        // so tapping image_input offers a choice dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE), new ResolveInfo()); // a camera app
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity host = host();
        UpLoadItemActivity.startItemUpLoadActivity(host, 1, UpLoadItemActivity.FromWhere.LEFT_MENU);
        Activity form = open(startedBy(host));
        shadowOf(form).receiveResult(startedBy(form), Activity.RESULT_CANCELED, null);
        tap(views(form, R.id.image_input).get(0));
        // Row 0 is the camera choice, as the capture intent read next shows.
        pickInDialog(0);
        Intent shot = startedBy(form);
        // EXTRA_OUTPUT names the file the camera is asked to write. The test writes it itself,
        // standing in for the camera.
        File photo = new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.write(photo.toPath(), new byte[40]); // a shot the phone cannot read
        ShadowBitmapFactory.setAllowInvalidImageData(false); // decode as a phone does
        shadowOf(form).receiveResult(shot, Activity.RESULT_OK, null);
        settle();
        // After the decode fails, the shot file still holds its 40 bytes: the form neither deletes
        // nor rewrites it.
        assertEquals(40, photo.length());
    }

    @Test
    public void editAnItemThenDeleteIt() throws Exception {
        CoordinateItemDetail item = postedItem();
        Activity host = host();
        // Opens the profile on its item page, where infomation_text leads to the item's detail.
        UserActivity.startActivity(host, LoginUser.getUserInfo().user, UserActivity.Page.ITEM);
        Activity profile = open(startedBy(host));
        tap(views(profile, R.id.infomation_text).get(0));
        Intent detailIntent = startedBy(profile);
        Activity detail = open(detailIntent);
        tap(views(detail, R.id.edit_button).get(0));
        Intent formIntent = startedBy(detail);
        Activity form = open(formIntent);
        assertEquals("Denim", text(form, R.id.category_text));
        tap(views(form, R.id.category).get(0));
        Intent categoryIntent = startedBy(form);
        Activity category = open(categoryIntent);
        // Main category 0, sub-category row 1 is stored as sub-category 102 and shown as "Shirt".
        clickGridItem(category, R.id.main_category_grid, 0);
        pickInDialog(1);
        answer(form, categoryIntent, category);
        // Deleting the image and saving stores the item with a null thumbnail. Tag 1 is not
        // touched, so it keeps "blue".
        tap(views(form, R.id.image_delete_button).get(0));
        tap(views(form, R.id.edit_coordi).get(0));
        waitFor(form::isFinishing);
        answer(detail, formIntent, form);
        assertEquals("Shirt", text(detail, R.id.sub_category_name));
        CoordinateItemDetail stored = storedItem(item.id);
        assertEquals(Arrays.asList(102, null, "blue"), Arrays.asList(stored.itemSubCategoryId, stored.thumbnail,
                stored.itemTags.get(1).tag));

        tap(views(detail, R.id.edit_button).get(0));
        formIntent = startedBy(detail);
        form = open(formIntent);
        tap(views(form, R.id.delete_coordi).get(0));
        // Deleting asks for confirmation, and only the positive button goes on to delete.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(form::isFinishing);
        answer(detail, formIntent, form);
        // The detail screen finishes once it receives the form's delete result, since the item it
        // showed is gone.
        assertTrue(detail.isFinishing());
        assertTrue(ItemJobsTest.<CoordinateItemWrapper>call(cb -> api().itemsMine(null, 0, cb)).items.isEmpty());
        answer(profile, detailIntent, detail);
        // On the detail result, the profile starts UserActivity again, and the null from
        // getNextStartedActivity shows no other screen was started after it.
        assertEquals(UserActivity.class.getName(), startedBy(profile).getComponent().getClassName());
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void wantAShopItemOnItsGridCellThenUnwantItOnItsDetail() throws Exception {
        signedUp();
        Activity host = host();
        ShopFeaturedItemActivity.startActivity(host, "New arrivals", "new", new SearchOption());
        Activity shop = open(startedBy(host));
        View cell = views(shop, R.id.wantButton).get(0);
        // The grid cell's title is matched against the server's list to learn which item id the
        // first cell shows.
        int itemId = shownItemId(shop);
        ((WantButton) cell).findViewById(R.id.button).performClick();
        settle();
        assertTrue(storedItem(itemId).wanted);

        tap(views(shop, R.id.listImage).get(0));
        Activity detail = open(startedBy(shop));
        WantButton want = (WantButton) views(detail, R.id.wantButton).get(0);
        assertTrue(want.isStateSend());
        want.findViewById(R.id.button).performClick();
        settle();
        // Unwanting asks for confirmation, so the state changes only after the positive button.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(want.isStateSend());
        assertFalse(storedItem(itemId).wanted);
        // The grid hears of it through ChangeWantStatusEvent.
        assertFalse(((WantButton) views(shop, R.id.wantButton).get(0)).isStateSend());
    }

    @Test
    public void wantWhileLoggedOutOpensSignUp() throws Exception {
        signedUp();
        // The logout callback does nothing, and waitFor polls until the login state has really
        // changed.
        LoginUser.logout(() -> { });
        waitFor(() -> !LoginUser.isLoggedIn());
        Activity host = host();
        ShopFeaturedItemActivity.startActivity(host, "New arrivals", "new", new SearchOption());
        Activity shop = open(startedBy(host));
        views(shop, R.id.wantButton).get(0).findViewById(R.id.button).performClick();
        // Logged out, the want tap does not send anything; it starts SignupActivity instead.
        assertEquals(SignupActivity.class.getName(), startedBy(shop).getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "ja")
    public void shopFromSearchResultsInJapaneseThenShopHomeSeeMoreAndBuy() throws Exception {
        Activity host = host();
        // Switches the app language to Japanese through its own dialog. The finally block switches
        // back to English even when an assertion fails.
        language(host, 0);
        try {
            SearchOption option = new SearchOption();
            option.setText("Denim");
            SearchCoordinateActivity.startActivity(host, option);
            Activity results = open(startedBy(host));
            ViewPager pager = (ViewPager) views(results, R.id.pager).get(0);
            // The shop tab is page 0 of the results pager, and its title comes from the tab_shop
            // resource.
            assertEquals(results.getString(R.string.tab_shop), pager.getAdapter().getPageTitle(0));
            pager.setCurrentItem(0);
            settle();
            // The sale price shows the price after the discount, followed by the percentage off in
            // brackets.
            assertEquals("¥6,000 (25%OFF)", text(results, R.id.price_sale));

            option.setText("Gown");
            // The same SearchOption is reused with new text. A second results screen is opened
            // from host, so the first one plays no part after this.
            SearchCoordinateActivity.startActivity(host, option);
            results = open(startedBy(host));
            ((ViewPager) views(results, R.id.pager).get(0)).setCurrentItem(0);
            settle();
            // The first visible view with id button in the shop tab leads to the shop's home
            // screen.
            tap(views(results, R.id.button).get(0));
            Activity shopHome = open(startedBy(results));
            assertEquals("新着アイテム", text(shopHome, R.id.shop_titles));
            tap(views(shopHome, R.id.shop_see_more).get(0));
            Activity more = open(startedBy(shopHome));
            assertEquals(4, views(more, R.id.wantButton).size());
            // The second buy button is tapped, and the product page path again ends in
            // /web/product/3.
            tap(views(more, R.id.btn_buy).get(1));
            Intent page = startedBy(more);
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertTrue(page.getStringExtra("url").endsWith("/web/product/3"));
            // The buy is also recorded by the server: exactly one entry is in its shop history.
            assertEquals(1, shopHistory().size());
        } finally {
            language(host, 1);
        }
    }

    @Test
    public void searchShopItemsByConditions() throws Exception {
        signedUp();
        Activity host = host();
        FeaturedItemActivity.startActivity(host);
        Activity shopHome = open(startedBy(host));
        tap(views(shopHome, R.id.action_search).get(0));
        Activity form = open(startedBy(shopHome));
        View searchButton = views(form, R.id.searchButton).get(0);
        // Sale, price and order alone are no condition.
        ((CompoundButton) views(form, R.id.searchSaleSwitch).get(0)).setChecked(true);
        ((EditText) views(form, R.id.searchPriceFrom).get(0)).setText("5000");
        ((EditText) views(form, R.id.searchPriceTo).get(0)).setText("7000");
        tap(views(form, R.id.searchOrder).get(0));
        // Order row 2 is picked. Sale, price range and order together still leave the search
        // button disabled.
        pickInDialog(2);
        assertFalse(searchButton.isEnabled());

        EditText text = (EditText) views(form, R.id.searchText).get(0);
        text.setText("Gown");
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        // No match shows search_not_found and keeps the button disabled. The text "a" then matches
        // two items, shown through the result_count format.
        assertEquals(form.getString(R.string.search_not_found), text(form, R.id.searchInfo));
        assertFalse(searchButton.isEnabled());
        text.setText("a");
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals(String.format(form.getString(R.string.result_count), 2), text(form, R.id.searchInfo));

        tap(views(form, R.id.searchBrand).get(0));
        Intent brandIntent = startedBy(form);
        Activity brand = open(brandIntent);
        ListView brands = (ListView) views(brand, R.id.searchList).get(0);
        // Picks the last brand in the list, which appears as "SAMPLE BRAND". The view argument is
        // null because the list's click listener is not given one here.
        brands.performItemClick(null, brands.getCount() - 1, 0);
        answer(form, brandIntent, brand);
        tap(views(form, R.id.searchItemCategory).get(0));
        Intent categoryIntent = startedBy(form);
        Activity category = open(categoryIntent);
        clickGridItem(category, R.id.main_category_grid, 1);
        pickInDialog(0);
        answer(form, categoryIntent, category);
        tap(views(form, R.id.searchItemColor).get(0));
        Intent colorIntent = startedBy(form);
        Activity color = open(colorIntent);
        clickGridItem(color, R.id.main_category_grid, 3);
        answer(form, colorIntent, color);
        // Adding brand, category and color narrows the count from 2 to 1.
        assertEquals(Arrays.asList("SAMPLE BRAND", "Bottoms", "Navy", String.format(form.getString(R.string.result_count), 1)),
                Arrays.asList(text(form, R.id.searchBrandText), text(form, R.id.searchItemCategoryText),
                        text(form, R.id.searchItemColorText), text(form, R.id.searchInfo)));

        tap(searchButton);
        Activity results = open(startedBy(form));
        List<String> titles = new ArrayList<>();
        for (View title : views(results, R.id.title)) {
            titles.add(((TextView) title).getText().toString());
        }
        // The results screen lists exactly one title, "Denim", matching the count of 1 shown on
        // the form.
        assertEquals(Arrays.asList("Denim"), titles);
    }

    /** The buys (shopOnlineHistory) that the stand-in keeps. */
    private List<?> shopHistory() throws Exception {
        // Reads the server's private store field, then that object's shopHistory list, through
        // reflection. If either field is renamed, getDeclaredField throws NoSuchFieldException.
        Field store = server.getClass().getDeclaredField("store");
        store.setAccessible(true);
        Field history = store.getType().getDeclaredField("shopHistory");
        history.setAccessible(true);
        return (List<?>) history.get(store.get(server));
    }

    /** Picks the app's language in its language dialog: 0 Japanese, 1 English. */
    private static void language(Activity activity, int which) throws Exception {
        // Signs up before opening the picker, then waits until CustomLocale reports the chosen
        // language, since the change does not take effect at once.
        signedUp();
        CustomLocale.showPickerDialog(activity, null, null);
        pickInDialog(which);
        waitFor(() -> CustomLocale.isJapanese() == (which == 0));
        settle();
    }

    /** The id of the shop item that the first cell of the grid shows, found by its title. */
    private static int shownItemId(Activity activity) throws Exception {
        // Only the first visible title is used. Page 1 of the "new" list is fetched with no
        // filters, and the first item with an equal title wins. If none matches, an AssertionError
        // carries the title.
        String title = text(activity, R.id.title);
        for (CoordinateItemDetail item : ItemJobsTest.<ItemsListResultWithOffset>call(cb -> api().shopSeeMore("new",
                new HashMap<>(), 1, cb)).items) {
            if (item.title.equals(title)) {
                return item.id;
            }
        }
        throw new AssertionError(title);
    }

    /** The item as the stand-in keeps it. */
    private static CoordinateItemDetail storedItem(int id) throws Exception {
        // Reads the item back from the server by id, so checks see what was stored rather than
        // what the screen shows.
        return ItemJobsTest.<CoordinateItemDetailWrapper>call(cb -> api().itemsGet(id, cb)).item;
    }

    /** Scrolls the list to its last row and lets it lay out. */
    private static void scrollToEnd(RecyclerView list) throws InterruptedException {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        settle();
    }

    /** Hands the finished screen's result to the screen that started it, as Android does. */
    private static void answer(Activity caller, Intent started, Activity finished) throws InterruptedException {
        // Checking the screen has finished first makes a screen that never finished fail here,
        // instead of handing back an empty result.
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        settle();
    }

    private static void clickGridItem(Activity activity, int id, int position) throws InterruptedException {
        AdapterView<?> grid = (AdapterView<?>) views(activity, id).get(0);
        // getChildAt(position) treats the adapter position as a child index. This only matches
        // while the grid shows its first row at the top.
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        settle();
    }

    /** Picks the row of the list dialog on the screen. */
    private static void pickInDialog(int which) throws InterruptedException {
        // The latest dialog must be a list AlertDialog. As in clickGridItem, the row index is used
        // as a child index, so the row must be on screen.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getChildAt(which), which, list.getItemIdAtPosition(which));
        settle();
    }

    private static void pressDialogButton(int which) throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        settle();
    }

    /** The search conditions that SearchCoordinateActivity is started with. */
    private static SearchOption searchOf(Intent intent) {
        // Fails unless the intent targets SearchCoordinateActivity, then rebuilds the conditions
        // from the JSON in the search_option_json extra.
        assertEquals(SearchCoordinateActivity.class.getName(), intent.getComponent().getClassName());
        return GsonUtil.fromJSON(intent.getStringExtra("search_option_json"), SearchOption.class);
    }

    private static String text(Activity activity, int id) {
        // Reads the first visible view with the id, and fails if there is none.
        return ((TextView) views(activity, id).get(0)).getText().toString();
    }

    // helpers

    /** Taps the view as a finger does: the nearest clickable view at that point takes the tap. */
    private static void tap(View view) throws InterruptedException {
        // Climbs parent by parent until a view with a click listener is found, so the given view
        // must have such an ancestor.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    /** The shown views with that id on the screen, in tree order. */
    private static List<View> views(Activity activity, int id) {
        List<View> found = new ArrayList<>();
        // Starts at the decor view, so views in dialogs, which have their own windows, are not
        // found here.
        collect(activity.getWindow().getDecorView(), id, found);
        return found;
    }

    private static void collect(View view, int id, List<View> found) {
        // A view that is not VISIBLE is skipped with its whole subtree, so children of a gone or
        // invisible parent are never collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /** A picture in the gallery, as its content address. */
    private static Uri galleryPicture() throws Exception {
        File file = pictureFile();
        // The URI's last segment is the hash code of the file name, so it is fixed for a given
        // picture file.
        Uri uri = Uri.parse("content://gallery.pictures/images/" + file.getName().hashCode());
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                // Each read gets a fresh stream, so the app can open the picture more than once. A
                // missing file surfaces as an IllegalStateException, since the supplier cannot
                // throw checked exceptions.
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }

    /** A public coordinate using a posted item, as UploadCoordiActivity sends it; gives its id. */
    private static long postedCoordinate() throws Exception {
        CoordinateItemDetail item = postedItem();
        // The coordinate uses the single posted item, given by its id in the int array.
        UploadCoordinateDetail data = new UploadCoordinateDetail("Denim day", Arrays.asList("denim"),
                new int[]{item.id}, 1);
        TypedFile picture = picture();
        ItemJobsTest.<UploadReturnValue>call(cb -> api().mypageUploadpic(GsonUtil.toJSON(data), picture, cb));
        CoordinateResultWithOffset mine = call(cb -> api().listUser(LoginUser.getUserInfo().user.userId, null, null, cb));
        // Returns the first coordinate in the user's list, which is the one just posted when the
        // user has no other.
        return mine.coordinates.get(0).coordinateId;
    }
}
