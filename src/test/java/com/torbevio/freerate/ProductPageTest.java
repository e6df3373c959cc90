/*
 * Drives the product screen under Robolectric against the server, signed in with a fixed test
 * account before each test. It checks what the page shows for a known, an image-less and an
 * unnamed barcode, and what naming, reviewing, reporting, sharing and adding an image send and
 * change. Each test opens fresh pages through open, so a later page shows what the server kept
 * from earlier steps. The helpers read star icons, wait for Picasso's images, reach the latest
 * dialog and feed camera or gallery results back into a page.
 */
package com.torbevio.freerate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProductPageTest extends AppHarness {
    /**
     * The first three digits choose the country in the server's GS1 table: 460 falls in 460–469
     * (Россия), 481 is Беларусь, 400 is Германия. MILK has a name, an image and reviews; UNKNOWN
     * opens as a product that doesn't exist yet; CHOCOLATE has no image, so the gallery test can
     * add one.
     */
    static final String MILK = "4601234567893", CHOCOLATE = "4006381333931", UNKNOWN = "4817654321018";

    @Before
    public void signInAsVera() throws Exception {
        signIn("vera@example.org", "vera-secret");
    }

    static ProductPage open(String barcode) {
        // setup() runs the activity through create, start and resume. The "barcode" extra is what
        // tells the page which product to ask the server for.
        ProductPage page = Robolectric.buildActivity(ProductPage.class, new Intent().putExtra("barcode", barcode)).setup().get();
        // Tests assert server data right after open, so this call has to let the page's request
        // and reply finish first.
        idle();
        return page;
    }

    /**
     * Counts how many of the given star views show the star_active resource. For example, a review
     * rated 4 gives 4 and a product rated 4.5 gives 5.
     */
    static int litStars(View root, int... stars) {
        int lit = 0;
        for (int id : stars) {
            // Robolectric's drawable shadow remembers the resource id a drawable was built from,
            // so the icon is compared by resource and not by pixels.
            if (shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.star_active) lit++;
        }
        return lit;
    }

    /**
     * Both arrays run from star 1 to star 5; litStars only counts, so the order matters only for
     * readability.
     */
    static final int[] PRODUCT_STARS = {R.id.product_review_star1, R.id.product_review_star2, R.id.product_review_star3, R.id.product_review_star4, R.id.product_review_star5};
    static final int[] MY_STARS = {R.id.my_review_star1, R.id.my_review_star2, R.id.my_review_star3, R.id.my_review_star4, R.id.my_review_star5};

    /** Waits for Picasso, whose work runs on its own threads and batches on the clock, to set the view's image. */
    static Drawable picassoImage(ImageView view) throws InterruptedException {
        // At most 100 rounds, each sleeping 20 ms of real time for Picasso's own threads and then
        // advancing the main looper 50 ms for its batched delivery. That is about 2 s real and 5 s
        // simulated before giving up. A null return then fails the caller's assertNotNull.
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return view.getDrawable();
    }

    static AlertDialog latestDialog() {
        // The cast assumes the newest dialog is an AlertDialog, as the image chooser, delete
        // confirmation and report dialogs are.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void unknownProductOpensNamingImageAndReview() {
        ProductPage page = open(UNKNOWN);

        assertEquals(UNKNOWN, text(page, R.id.display_barcode));
        // 4817654321018 starts with 481, the single-prefix Belarus row of the server's GS1 table.
        assertEquals("Беларусь", text(page, R.id.barcode_country));
        assertEquals(View.VISIBLE, shown(page, R.id.set_product_name));
        assertEquals(View.VISIBLE, shown(page, R.id.set_product_name_btn));
        assertEquals(View.VISIBLE, shown(page, R.id.add_review_block));
        // The server sends only "product_exists" and "country" for an unknown barcode, so share
        // and details stay hidden.
        assertEquals(View.GONE, shown(page, R.id.product_share));
        assertEquals(View.GONE, shown(page, R.id.product_get_details));
        // With no product image, tapping the image opens a chooser dialog rather than the zoom
        // modal (compare zoomOpensOnAProductWithAnImageAndCloses). The chooser has three items.
        page.findViewById(R.id.product_image).performClick();
        assertEquals(3, latestDialog().getListView().getCount());
    }

    @Test
    public void knownProductShowsItsDataAndOtherUsersReviewsWithAvatars() throws Exception {
        ProductPage page = open(MILK);
        View root = page.getWindow().getDecorView();

        assertEquals("Молоко пастеризованное 3,2%", text(root, R.id.produt_name));
        assertEquals("Россия", text(root, R.id.barcode_country));
        // The server averages the milk reviews: the other two users rated 4 and 5, so 9 / 2 = 4.5.
        assertEquals("(4.5/5)", text(root, R.id.product_rate_text));
        // All five stars are active at 4.5, so the half star shows as a full active star.
        assertEquals(5, litStars(root, PRODUCT_STARS));
        assertEquals(View.VISIBLE, shown(page, R.id.product_share));
        assertEquals(View.VISIBLE, shown(page, R.id.product_get_details));
        assertEquals(View.VISIBLE, shown(page, R.id.product_report));
        assertEquals(View.VISIBLE, shown(page, R.id.add_review_block));
        // The signed-in user has no milk review yet, so the server sends available_review true and
        // no my_review.
        assertEquals(View.GONE, shown(page, R.id.my_review_block));

        ViewGroup reviews = page.findViewById(R.id.reviews_block);
        // The server lists every review of the barcode except the user's own, in the order it
        // stores them; the second one here is the rating-4 review.
        assertEquals(2, reviews.getChildCount());
        View boris = reviews.getChildAt(1);
        assertEquals("Борис", text(boris, R.id.review_name));
        assertEquals("(4/5)", text(boris, R.id.review_rate_text));
        assertEquals(4, litStars(boris, R.id.review_star1, R.id.review_star2, R.id.review_star3, R.id.review_star4, R.id.review_star5));
        // Empty pluses and review text leave their views hidden, while the report button stays
        // until this user reports that review.
        assertEquals(View.GONE, boris.findViewById(R.id.review_pluses).getVisibility());
        assertEquals(View.GONE, boris.findViewById(R.id.review_review).getVisibility());
        assertEquals(View.VISIBLE, boris.findViewById(R.id.review_report).getVisibility());
        // The avatar is a server path fetched by Picasso, hence the wait rather than a direct
        // read.
        assertNotNull(picassoImage(boris.findViewById(R.id.review_avatar)));
        assertNotNull(picassoImage(page.findViewById(R.id.product_image)));
    }

    @Test
    public void namingAProductNeedsThreeCharacters() {
        ProductPage page = open(UNKNOWN);
        EditText name = page.findViewById(R.id.set_product_name);

        // Two characters, one short of the three-character minimum that setName on the server also
        // enforces.
        name.setText("Кв");
        page.findViewById(R.id.set_product_name_btn).performClick();
        idle();
        // The toast text is the same as the server's setName error for a short name.
        assertEquals("Название не может быть короче 3х символов!", ShadowToast.getTextOfLatestToast());
        // A refused name leaves the name view hidden and the input in place.
        assertEquals(View.GONE, shown(page, R.id.produt_name));

        name.setText("Квас");
        page.findViewById(R.id.set_product_name_btn).performClick();
        idle();
        assertEquals("Квас", text(page, R.id.produt_name));
        assertEquals(View.VISIBLE, shown(page, R.id.produt_name));
        assertEquals(View.GONE, shown(page, R.id.set_product_name));
    }

    @Test
    public void reviewIsAddedEditedAndDeleted() throws Exception {
        ProductPage page = open(MILK);
        View root = page.getWindow().getDecorView();

        page.findViewById(R.id.add_review_btn).performClick();
        // Sending with no star chosen is refused with a toast before any review exists.
        assertEquals("Нужно обязательно оценить товар!", ShadowToast.getTextOfLatestToast());

        // Tapping the third star sets the rating to 3; only pluses are filled, so minuses and
        // review text go as empty strings.
        page.findViewById(R.id.add_review_star3).performClick();
        ((EditText) page.findViewById(R.id.add_review_pluses)).setText("Свежее");
        page.findViewById(R.id.add_review_btn).performClick();
        idle();
        assertEquals(View.VISIBLE, shown(page, R.id.my_review_block));
        assertEquals(View.GONE, shown(page, R.id.add_review_block));
        assertEquals("(3/5)", text(root, R.id.my_review_rate_text));
        assertEquals(3, litStars(root, MY_STARS));
        assertEquals("Свежее", text(root, R.id.my_review_pluses));
        // With the new review the average becomes (4 + 5 + 3) / 3 = 4. A whole average comes back
        // without a decimal, so the page shows "(4/5)".
        assertEquals("(4/5)", text(root, R.id.product_rate_text));

        // The server keeps it: a new page shows it as the user's own, and the main screen counts it.
        View again = open(MILK).getWindow().getDecorView();
        assertEquals(View.VISIBLE, again.findViewById(R.id.my_review_block).getVisibility());
        assertEquals("Свежее", text(again, R.id.my_review_pluses));
        assertEquals("(4/5)", text(again, R.id.product_rate_text));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The main screen's count is the number of reviews on the whole server, not only this
        // product's. The total of 4 means 3 reviews existed before this one.
        assertEquals("Отзывов в базе: 4", text(main, R.id.display_reviews));

        page.findViewById(R.id.my_review_change).performClick();
        // Change copies the saved review back into the add form, so the next send edits it instead
        // of creating a second review.
        assertEquals("Свежее", ((EditText) page.findViewById(R.id.add_review_pluses)).getText().toString());
        page.findViewById(R.id.add_review_star5).performClick();
        page.findViewById(R.id.add_review_btn).performClick();
        idle();
        assertEquals("(5/5)", text(root, R.id.my_review_rate_text));
        // (4 + 5 + 5) / 3 = 4.666…, and the server rounds to one decimal: round(46.67) = 47, then
        // / 10 = 4.7.
        assertEquals("(4.7/5)", text(root, R.id.product_rate_text));

        page.findViewById(R.id.my_review_delet).performClick();
        // Deleting asks for confirmation first, so nothing is sent until the dialog's positive
        // button is pressed.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.GONE, shown(page, R.id.my_review_block));
        assertEquals(View.VISIBLE, shown(page, R.id.add_review_block));
        // Without the user's review the average is back to (4 + 5) / 2 = 4.5.
        assertEquals("(4.5/5)", text(root, R.id.product_rate_text));
        assertEquals(View.VISIBLE, open(MILK).findViewById(R.id.add_review_block).getVisibility());

        // After a delete the form adds a new review, not a change of the deleted one.
        page.findViewById(R.id.add_review_star2).performClick();
        page.findViewById(R.id.add_review_btn).performClick();
        idle();
        assertEquals(View.VISIBLE, shown(page, R.id.my_review_block));
        assertEquals("(2/5)", text(root, R.id.my_review_rate_text));
    }

    @Test
    public void detailsShowAdditivesAndNutritionOrTheNoDataText() {
        ProductPage page = open(MILK);
        page.findViewById(R.id.product_get_details).performClick();
        idle();
        // The additive text comes from the server's "ingridients" list for milk.
        assertEquals("E330 (лимонная кислота), E1442", text(page, R.id.product_details_additives));
        TableLayout table = page.findViewById(R.id.product_details_table);
        assertEquals(View.VISIBLE, table.getVisibility());
        assertEquals(3, table.getChildCount());
        // The energy label sits in the first cell of the table's third row.
        assertEquals("Энергия", ((TextView) ((ViewGroup) table.getChildAt(2)).getChildAt(0)).getText().toString());
        // The details button hides once details have been loaded.
        assertEquals(View.GONE, shown(page, R.id.product_get_details));

        ProductPage chocolate = open(CHOCOLATE);
        chocolate.findViewById(R.id.product_get_details).performClick();
        idle();
        // For a product with no additives or nutriments the server sends the string "Нет данных"
        // in place of each list; the page then shows its own no-data text and hides the table.
        assertEquals("К сожалению на данный момент, данных нет...", text(chocolate, R.id.product_details_text));
        assertEquals(View.GONE, shown(chocolate, R.id.product_details_table));
    }

    private static void report(String reason) {
        // Fills the latest dialog's reason field and confirms it. Both the product and the review
        // report buttons open this same layout.
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.reportEditText)).setText(reason);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void productAndReviewAreReportedWithAReason() {
        ProductPage page = open(MILK);

        page.findViewById(R.id.product_report).performClick();
        report("");
        // This wording differs from the server's error text for a blank reason.
        assertEquals("Невозможно отправить жалобу, без указания причины!", ShadowToast.getTextOfLatestToast());
        // A refused report leaves the button available for another try.
        assertEquals(View.VISIBLE, shown(page, R.id.product_report));

        page.findViewById(R.id.product_report).performClick();
        report("Неверное название");
        assertEquals(View.GONE, shown(page, R.id.product_report));

        // The first review card belongs to another user; each card has its own report button.
        View review = ((ViewGroup) page.findViewById(R.id.reviews_block)).getChildAt(0);
        review.findViewById(R.id.review_report).performClick();
        report("Реклама");
        assertEquals(View.GONE, review.findViewById(R.id.review_report).getVisibility());

        // The server remembers both reports.
        ProductPage again = open(MILK);
        assertEquals(View.GONE, shown(again, R.id.product_report));
        assertEquals(View.GONE, ((ViewGroup) again.findViewById(R.id.reviews_block)).getChildAt(0).findViewById(R.id.review_report).getVisibility());
    }

    @Test
    public void shareCopiesTheProductLink() {
        ProductPage page = open(MILK);
        page.findViewById(R.id.product_share).performClick();
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        // The link is the fixed share address followed by the barcode as its code parameter.
        assertEquals("https://u.rating.example/freerate_product?code=" + MILK, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void zoomOpensOnAProductWithAnImageAndCloses() {
        ProductPage page = open(MILK);
        page.findViewById(R.id.product_image).performClick();
        // A product with an image opens the zoom modal instead of the image chooser.
        assertEquals(View.VISIBLE, shown(page, R.id.img_zoom_modal));
        page.findViewById(R.id.close_modal_button).performClick();
        assertEquals(View.GONE, shown(page, R.id.img_zoom_modal));
    }

    static void assertServedJpeg(byte[] served) {
        // 100 bytes is only a floor against an empty or error body, not a size check.
        assertTrue(served.length > 100);
        // Joins the first three bytes into one number; & 0xff undoes Java's signed bytes, where
        // 0xff is -1. A JPEG starts ff d8 ff, giving 0xffd8ff, the same signature the server's
        // setImage requires.
        assertEquals(0xffd8ff, (served[0] & 0xff) << 16 | (served[1] & 0xff) << 8 | (served[2] & 0xff));
    }

    /** Taps the empty product image and picks the dialog's item: 0 camera, 1 gallery. */
    static Intent pickImage(ProductPage page, int item) {
        // Only valid on a page whose product has no image, where the tap opens the chooser rather
        // than the zoom modal.
        page.findViewById(R.id.product_image).performClick();
        shadowOf(latestDialog()).clickOnItem(item);
        // The page starts the camera or gallery for a result; that recorded intent is what
        // receiveResult must be answered with.
        return shadowOf(page).getNextStartedActivityForResult().intent;
    }

    @Test
    public void galleryImageIsUploadedAsAJpegAndServed() throws Exception {
        ProductPage page = open(CHOCOLATE);
        Intent pick = pickImage(page, 1);
        // The gallery choice asks for content with ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        Uri picked = Uri.parse("content://gallery/milk.jpg");
        // The resolver will now give the milk image's bytes for this content URI, standing in for
        // the gallery's file.
        shadowOf(page.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(get("/images/" + MILK + ".jpg")));
        // Simulates the gallery returning the picked URI as the result's data.
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        idle();

        assertEquals("Изображение добавлено", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, shown(page, R.id.product_image_upload));
        // The upload is stored under the chocolate barcode's own image path.
        assertServedJpeg(get("/images/" + CHOCOLATE + ".jpg"));
        // A new page gets the image path from the server, and the zoom view loads it through
        // Picasso.
        assertNotNull(picassoImage(open(CHOCOLATE).findViewById(R.id.img_zoom)));
    }

    @Test
    public void cameraPhotoIsUploadedAndAServerErrorPutsThePlaceholderBack() throws Exception {
        // Registers a package-manager entry so that the capture intent resolves to an activity
        // here.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "CameraActivity";
        ActivityController<ProductPage> controller = Robolectric.buildActivity(ProductPage.class, new Intent().putExtra("barcode", UNKNOWN)).setup();
        idle();
        // The second page loads before any upload, so it still treats UNKNOWN as image-less for
        // the server-error check below.
        ProductPage first = controller.get(), second = open(UNKNOWN);
        shadowOf(first.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        Intent capture = pickImage(first, 0);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write into a FileProvider URI of the app's authority.
        assertEquals("com.torbevio.freerate.fileprovider", output.getAuthority());
        // The page creates exactly one photo file in its external pictures folder before the
        // camera starts; the test fills it with JPEG bytes as a camera would.
        File[] photos = first.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, photos.length);
        Files.write(photos[0].toPath(), get("/images/" + MILK + ".jpg"));
        // Android may recreate the page while the camera app is in front.
        first = controller.recreate().get();
        idle();
        // A camera given EXTRA_OUTPUT writes the file and may return no data intent, hence null.
        shadowOf(first).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        assertServedJpeg(get("/images/" + UNKNOWN + ".jpg"));

        // The second page still offers an upload, which the server now refuses.
        Intent pick = pickImage(second, 1);
        Uri picked = Uri.parse("content://gallery/milk.jpg");
        shadowOf(second.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(get("/images/" + MILK + ".jpg")));
        shadowOf(second).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        // The product now has an image, so the server's setImage refuses the second upload and its
        // message shows on the page.
        assertEquals("У товара уже есть изображение", text(second, R.id.display_error));
        // After the refusal the image view goes back to the do_photo placeholder.
        assertEquals(R.drawable.do_photo, shadowOf(((ImageView) second.findViewById(R.id.product_image)).getDrawable()).getCreatedFromResId());
    }
}
