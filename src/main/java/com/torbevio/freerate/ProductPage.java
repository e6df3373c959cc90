/*
 * Shows one product looked up by the barcode passed in the launching intent, and lets the user
 * name it, add a photo, rate and review it, read its details and report it. Every server action is
 * an AsyncTask that posts a form to the same API endpoint from a background thread and then
 * updates views and shared fields in onPostExecute on the UI thread. GetProductInfo builds the
 * first state of the page, and AddReview, DeletReview, SetProductName and UploadImageTask later
 * change it. Boolean fields set by these responses decide what a tap on the image or the review
 * button does. The barcode is also copied into the tmp_data preferences, where the image upload
 * reads it, and the camera photo path survives recreation through the saved instance state.
 */
package com.torbevio.freerate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductPage extends Activity {
    /**
     * Base URL for every request, read from a JVM system property with a fixed default. Image and
     * avatar paths that the server returns as relative paths are appended to it, so it must not
     * end with a slash when those paths start with one.
     */
    private final String server = System.getProperty("freerate.server", "https://u.rating.example");
    private TextView error_bar, ProductName, ProductCountry, product_details_text, add_review_title, my_review_delet, my_review_change;
    private EditText EditProductName, add_review_review, add_review_minuses, add_review_pluses;
    private Button SetProductNameBtn, add_review_btn, product_get_details;
    private ImageView ProductImage, Product_report, add_review_star1, add_review_star2, add_review_star3, add_review_star4, add_review_star5, upload_img_animation, close_modal_button, img_zoom;
    /**
     * Absolute path of the file the camera app writes into. createImageFile sets it,
     * onSaveInstanceState keeps it across recreation, and onActivityResult reads it back for
     * request code 2.
     */
    private String currentPhotoPath;
    /**
     * The last decoded bitmap from the camera or the gallery. uploadImage compresses and sends it,
     * and it stays set after an upload.
     */
    private Bitmap selectedImageBitmap;
    /**
     * Barcode from the intent extra "barcode". It is null when the extra is absent, and then no
     * lookup is started.
     */
    private String barcodeData;
    private boolean its_product = true;
    private int report_id = 0;
    /**
     * When true, a tap on the product image opens the picker dialog instead of the zoom view. The
     * tap clears it, and it is set again on cancel, on a failed or cancelled picker result, and on
     * a failed upload, so the user can retry.
     */
    private boolean available_add_img = false;
    /**
     * Gates add_review_btn. It is true while the add/edit form is open and false after a review is
     * saved.
     */
    private boolean available_add_review = false;
    /**
     * True while the form edits the user's existing review. AddReview then sends change_review and
     * the review id instead of add_review.
     */
    private boolean its_redact_now = false;
    /**
     * Server id of the user's own review. It comes from my_review on load or from review_id after
     * a save, and it stays 0 until one of those sets it. Delete and change requests send it.
     */
    private int my_review_id = 0;
    /**
     * Rating chosen in the form, from 0 to 5. It stays 0 until a star is tapped or a saved review
     * is loaded, and submitting with 0 only shows a toast.
     */
    private int add_review_star_count = 0;
    /**
     * Rating of the saved review. The edit button lights the form stars from it, and the load and
     * save responses update it.
     */
    private int my_review_star_count = 1;
    private LinearLayout add_review_stars, add_review_block, my_review_block, reviewsBlock, product_share;
    private RelativeLayout img_zoom_modal;
    /**
     * Set once a product image has loaded into both views. A tap then opens the zoom modal, but
     * only when available_add_img is false, because the picker takes priority.
     */
    private boolean available_zoom = false;

    /**
     * Binds every view, restores the photo path, stores the barcode, starts the product lookup and
     * wires all tap handlers. The token is read once here, so every handler posts the token that
     * was current when the page opened.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_page);
        // The activity can be destroyed while the camera app is in front. Without this restore,
        // onActivityResult would build a File from a null path.
        if (savedInstanceState != null) currentPhotoPath = savedInstanceState.getString("currentPhotoPath");

        error_bar = findViewById(R.id.display_error);

        ProductImage = findViewById(R.id.product_image);
        img_zoom_modal = findViewById(R.id.img_zoom_modal);
        close_modal_button = findViewById(R.id.close_modal_button);
        img_zoom = findViewById(R.id.img_zoom);
        ProductName = findViewById(R.id.produt_name);
        EditProductName = findViewById(R.id.set_product_name);
        ProductCountry = findViewById(R.id.barcode_country);
        SetProductNameBtn = findViewById(R.id.set_product_name_btn);

        add_review_star1 = findViewById(R.id.add_review_star1);
        add_review_star2 = findViewById(R.id.add_review_star2);
        add_review_star3 = findViewById(R.id.add_review_star3);
        add_review_star4 = findViewById(R.id.add_review_star4);
        add_review_star5 = findViewById(R.id.add_review_star5);
        add_review_btn = findViewById(R.id.add_review_btn);
        add_review_review = findViewById(R.id.add_review_review);
        add_review_minuses = findViewById(R.id.add_review_minuses);
        add_review_pluses = findViewById(R.id.add_review_pluses);
        add_review_stars = findViewById(R.id.add_review_stars);
        add_review_block = findViewById(R.id.add_review_block);
        my_review_block = findViewById(R.id.my_review_block);
        add_review_title = findViewById(R.id.add_review_title);
        my_review_delet = findViewById(R.id.my_review_delet);
        my_review_change = findViewById(R.id.my_review_change);

        Product_report = findViewById(R.id.product_report);
        product_share = findViewById(R.id.product_share);
        product_get_details = findViewById(R.id.product_get_details);
        product_details_text = findViewById(R.id.product_details_text);
        reviewsBlock = findViewById(R.id.reviews_block);
        upload_img_animation = findViewById(R.id.product_image_upload);

        Intent intent = getIntent();
        barcodeData = intent.getStringExtra("barcode");
        SharedPreferences prefs = getSharedPreferences("user_data", MODE_PRIVATE);
        // An empty string is the fallback when no token is stored. It is still sent, and the
        // server decides what an empty token may do.
        String token = prefs.getString("token", "");

        // UploadImageTask reads the barcode from these preferences, not from the field, so this
        // write must happen before any upload can start.
        SharedPreferences.Editor myEdit = getSharedPreferences("tmp_data", MODE_PRIVATE).edit();
        myEdit.putString("barcode", barcodeData);
        myEdit.apply();

        // Without a barcode only a toast is shown. The listeners are still attached, but no
        // product data ever arrives.
        if (barcodeData != null) {
            TextView barcodeTextView = findViewById(R.id.display_barcode);

            barcodeTextView.setText(barcodeData);

            // Parameters must be in the order token, barcode, because doInBackground reads them by
            // index.
            GetProductInfo getProductInfo = new GetProductInfo();
            getProductInfo.execute(token, barcodeData);
        } else {
            Toast.makeText(ProductPage.this, "Ошибка получения данных штрихкода", Toast.LENGTH_SHORT).show();
        }

        ImageView go_back = findViewById(R.id.go_back);
        go_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProductPage.this.finish();
            }
        });

        // Hides the zoom overlay that a tap on the product image opens when available_zoom is set.
        close_modal_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                img_zoom_modal.setVisibility (View.GONE);
            }
        });

        add_review_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored unless adding or editing is currently allowed. The server
                // response, editing, AddReview and DeletReview decide this flag.
                if (available_add_review) {
                    // A rating is required, and text fields may be empty. For example, a tap on
                    // the third star sets the count to 3 and the request goes out with rate "3",
                    // while a count of 0 stops here with a toast.
                    if (add_review_star_count > 0) {
                        // Each text is trimmed before sending, so a field holding only spaces is
                        // sent as an empty string.
                        String pluses = add_review_pluses.getText().toString().trim();
                        String minuses = add_review_minuses.getText().toString().trim();
                        String review = add_review_review.getText().toString().trim();
                        String star = String.valueOf(add_review_star_count);

                        // AddReview reads its_redact_now and my_review_id while it runs, so an add
                        // or a change is decided by the state at that moment, not by anything
                        // passed here.
                        AddReview addReview = new AddReview();
                        addReview.execute(token, barcodeData, star, pluses, minuses, review);
                    } else {
                        Toast.makeText(ProductPage.this, "Нужно обязательно оценить товар!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        my_review_delet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A confirmation dialog guards the delete. Only the positive button sends a
                // request, and the negative button just closes the dialog.
                new AlertDialog.Builder(ProductPage.this)
                        .setTitle("Удаление отзыва")
                        .setMessage("Вы уверены, что хотите продолжить?")
                        .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The id goes as a decimal string, for example 42 becomes "42". It
                                // is still 0 if no own review has been loaded or saved.
                                new DeletReview().execute(token, barcodeData, String.valueOf(my_review_id));
                            }
                        })
                        .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        });

        product_get_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the button allows only one details request per page. The text view stays
                // visible as a placeholder until GetProductDetails fills or hides it.
                product_get_details.setVisibility(View.GONE);
                product_details_text.setVisibility(View.VISIBLE);

                new GetProductDetails().execute(token, barcodeData);
            }
        });

        my_review_change.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View v) {
                // Edit mode makes AddReview send "change_review" with my_review_id instead of
                // "add_review". Only a delete clears the flag.
                its_redact_now = true;
                available_add_review = true;

                // The stars show the saved rating; stars lit before above it are switched off.
                add_review_star1.setImageResource(my_review_star_count >= 1 ? R.drawable.star_active : R.drawable.star_default);
                add_review_star2.setImageResource(my_review_star_count >= 2 ? R.drawable.star_active : R.drawable.star_default);
                add_review_star3.setImageResource(my_review_star_count >= 3 ? R.drawable.star_active : R.drawable.star_default);
                add_review_star4.setImageResource(my_review_star_count >= 4 ? R.drawable.star_active : R.drawable.star_default);
                add_review_star5.setImageResource(my_review_star_count >= 5 ? R.drawable.star_active : R.drawable.star_default);

                // The same button now saves an edit. DeletReview sets the label back to the add
                // text.
                add_review_btn.setText("Сохранить");

                // The form is filled from the texts shown in the own-review block, not from server
                // data, so it gets what the last load or save put there, trimmed.
                TextView txtView = findViewById(R.id.my_review_review);
                add_review_review.setText(txtView.getText().toString().trim());
                txtView = findViewById(R.id.my_review_minuses);
                add_review_minuses.setText(txtView.getText().toString().trim());
                txtView = findViewById(R.id.my_review_pluses);
                add_review_pluses.setText(txtView.getText().toString().trim());

                // The form and the own-review card are never shown together. AddReview swaps them
                // back after a save.
                add_review_block.setVisibility(View.VISIBLE);
                my_review_block.setVisibility(View.GONE);
            }
        });

        product_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a public product link from the barcode and puts it on the clipboard.
                // Nothing is sent to the server.
                String url = "https://u.rating.example/freerate_product?code=" + barcodeData;

                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Ссылка", url);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(getApplicationContext(), "Ссылка скопирована", Toast.LENGTH_SHORT).show();
            }
        });

        SetProductNameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is not trimmed, so spaces count toward the length. "ab" is rejected,
                // while "abc" and "  a" both pass the check of more than 2 characters.
                String productName = EditProductName.getText().toString();

                if (productName.length() > 2) {
                    new SetProductName().execute(token, barcodeData, productName);
                } else {
                    Toast.makeText(ProductPage.this, "Название не может быть короче 3х символов!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        ProductImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker has priority over zoom. The flag is cleared before the dialog opens,
                // so a second quick tap cannot open a second dialog.
                if (available_add_img) {
                    available_add_img = false;
                    pick_image_dialog();
                } else if (available_zoom) {
                    img_zoom_modal.setVisibility (View.VISIBLE);
                }
            }
        });

        // Each star handler lights stars 1 to n, resets the rest and stores n. Tapping star 1
        // after star 4, for example, turns stars 2 to 4 off and sets the count to 1.
        add_review_star1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add_review_star1.setImageResource(R.drawable.star_active);
                add_review_star2.setImageResource(R.drawable.star_default);
                add_review_star3.setImageResource(R.drawable.star_default);
                add_review_star4.setImageResource(R.drawable.star_default);
                add_review_star5.setImageResource(R.drawable.star_default);

                add_review_star_count = 1;
            }
        });

        add_review_star2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add_review_star1.setImageResource(R.drawable.star_active);
                add_review_star2.setImageResource(R.drawable.star_active);
                add_review_star3.setImageResource(R.drawable.star_default);
                add_review_star4.setImageResource(R.drawable.star_default);
                add_review_star5.setImageResource(R.drawable.star_default);

                add_review_star_count = 2;
            }
        });

        add_review_star3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add_review_star1.setImageResource(R.drawable.star_active);
                add_review_star2.setImageResource(R.drawable.star_active);
                add_review_star3.setImageResource(R.drawable.star_active);
                add_review_star4.setImageResource(R.drawable.star_default);
                add_review_star5.setImageResource(R.drawable.star_default);

                add_review_star_count = 3;
            }
        });

        add_review_star4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add_review_star1.setImageResource(R.drawable.star_active);
                add_review_star2.setImageResource(R.drawable.star_active);
                add_review_star3.setImageResource(R.drawable.star_active);
                add_review_star4.setImageResource(R.drawable.star_active);
                add_review_star5.setImageResource(R.drawable.star_default);

                add_review_star_count = 4;
            }
        });

        // Star 5 lights all five stars and sets the highest count, 5.
        add_review_star5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add_review_star1.setImageResource(R.drawable.star_active);
                add_review_star2.setImageResource(R.drawable.star_active);
                add_review_star3.setImageResource(R.drawable.star_active);
                add_review_star4.setImageResource(R.drawable.star_active);
                add_review_star5.setImageResource(R.drawable.star_active);

                add_review_star_count = 5;
            }
        });

        Product_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the product by its barcode. The true flag makes showReportDialog send
                // the type "product", and a successful report hides this icon.
                showReportDialog(token, "Что не так с продуктом?", barcodeData, true, Product_report);
            }
        });
    }

    /**
     * Loads the product record for the barcode and builds most of the page from it. A body that is
     * not JSON, including the empty string left by a non-200 reply, ends in the data-processing
     * toast instead of the network toast.
     */
    @SuppressLint("StaticFieldLeak")
    private class GetProductInfo extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Parameters arrive in the order given to execute in onCreate: token first, then
            // barcode.
            String token = params[0];
            String barcode = params[1];

            StringBuilder result = new StringBuilder();

            try {
                URL url = new URL(server + "/система/модули/свободная_оценка/api.php");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setDoOutput(true);

                // Every value is URL-encoded, so the whole body is ASCII and getBytes gives the
                // same bytes under any default charset. A null barcode would throw here, and that
                // is caught below as a network failure.
                String urlParameters = "search_barcode=y&token=" + URLEncoder.encode(token, "UTF-8") + "&barcode=" + URLEncoder.encode(barcode, "UTF-8");
                OutputStream out = urlConnection.getOutputStream();
                out.write(urlParameters.getBytes());
                out.flush();
                out.close();

                // Only HTTP 200 reads a body. Any other status returns an empty string, because
                // result stays empty.
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream in = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    // readLine drops line breaks and the lines are joined. JSON tolerates this
                    // because a line break can only stand where whitespace is allowed.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    reader.close();
                    in.close();
                }

            } catch (Exception e) {
                // Any failure, such as a bad URL, no connection or an I/O error, becomes null,
                // which onPostExecute reports as a network error.
                e.printStackTrace();
                return null;
            }

            return result.toString();
        }

        /**
         * Runs on the UI thread. A missing key or a wrong type throws JSONException, which stops
         * the rest of the update with one toast and keeps the views already changed before the
         * failing key.
         */
        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result != null) {
                try {
                    JSONObject data = new JSONObject(result);

                    // A server error shows only its message in the error bar, and no other part of
                    // the page is filled.
                    if (data.getBoolean("error")) {
                        String error = data.getString("message");

                        error_bar.setText(error);
                    } else {
                        // The country is shown for both known and unknown barcodes.
                        boolean product_exists = data.getBoolean("product_exists");
                        String country = data.getString("country");
                        ProductCountry.setText(country);

                        // For an unknown product the name entry, image picking and the review form
                        // are all opened at once, and the share, details and report controls stay
                        // hidden.
                        if (product_exists == false) {
                            EditProductName.setVisibility(View.VISIBLE);
                            SetProductNameBtn.setVisibility(View.VISIBLE);

                            available_add_img = true;
                            available_add_review = true;

                            add_review_block.setVisibility(View.VISIBLE);
                        } else {
                            // The string "N/A" marks a missing value. Otherwise the value is a
                            // path on the server, so "/img/p.jpg" becomes the server base followed
                            // by "/img/p.jpg".
                            String product_main_image = data.getString("product_main_image");

                            if (!product_main_image.equals("N/A")) {
                                String url = server + product_main_image;

                                // The same URL is loaded into the page image and into the zoom
                                // view. Taps then open the zoom instead of the picker.
                                Picasso.get().load(url).into(ProductImage);
                                Picasso.get().load(url).into(img_zoom);

                                available_zoom = true;
                                available_add_img = false;
                            } else {
                                available_add_img = true;
                            }

                            // Share and details are offered only for products that already exist
                            // on the server.
                            product_share.setVisibility(View.VISIBLE);
                            product_get_details.setVisibility(View.VISIBLE);

                            String product_name = data.getString("product_name");

                            if (!product_name.equals("N/A")) {
                                ProductName.setVisibility(View.VISIBLE);
                                // The name comes back as HTML. fromHtml turns entities such as
                                // "&amp;" into "&", and toString drops any styling, so only plain
                                // text is shown.
                                ProductName.setText(Html.fromHtml(product_name, Html.FROM_HTML_MODE_LEGACY).toString());
                            } else {
                                EditProductName.setVisibility(View.VISIBLE);
                                SetProductNameBtn.setVisibility(View.VISIBLE);
                            }

                            Boolean its_report = data.getBoolean("product_report");

                            // The report icon needs the server's permission flag and at least a
                            // name or an image, because with both missing there is nothing to
                            // report yet.
                            if ((!product_name.equals("N/A") || !product_main_image.equals("N/A")) && its_report) Product_report.setVisibility(View.VISIBLE);

                            String reviews = data.getString("reviews");

                            // The reviews arrive as a JSON array encoded inside a string field, so
                            // they need a second parse.
                            JSONArray jArray = new JSONArray(reviews);

                            // The average is rounded up to whole stars, so "3.2" lights 4 stars
                            // and "0" lights none. The stars are only switched on here, which is
                            // enough on the first draw.
                            double product_rate = Double.parseDouble(data.getString("product_rate"));
                            Integer rate = (int) Math.ceil(product_rate);
                            Integer max = 0;

                            // The denominator is 5 only for a positive rating. With no ratings the
                            // text reads "(0/0)", and "3.2" reads "(3.2/5)".
                            if (rate > 0) max = 5;

                            if (rate >= 1) {
                                ImageView product_star1 = findViewById(R.id.product_review_star1);
                                product_star1.setImageResource(R.drawable.star_active);
                            }
                            if (rate >= 2) {
                                ImageView product_star2 = findViewById(R.id.product_review_star2);
                                product_star2.setImageResource(R.drawable.star_active);
                            }
                            if (rate >= 3) {
                                ImageView product_star3 = findViewById(R.id.product_review_star3);
                                product_star3.setImageResource(R.drawable.star_active);

                            }
                            if (rate >= 4) {
                                ImageView product_star4 = findViewById(R.id.product_review_star4);
                                product_star4.setImageResource(R.drawable.star_active);
                            }
                            if (rate >= 5) {
                                ImageView product_star5 = findViewById(R.id.product_review_star5);
                                product_star5.setImageResource(R.drawable.star_active);
                            }

                            TextView product_rate_text = findViewById(R.id.product_rate_text);
                            product_rate_text.setText("(" + data.getString("product_rate") + "/" + max + ")");

                            // The token is read again because the onCreate local is not in scope
                            // in this class. It is captured by each review's report handler.
                            SharedPreferences prefs = getSharedPreferences("user_data", MODE_PRIVATE);
                            String token = prefs.getString("token", "");

                            if (jArray.length() != 0) {
                                // Each review inflates its own row from review_layout without
                                // attaching it, and addView adds it below the rows before it. The
                                // inner catch skips only a review with bad fields and keeps the
                                // rest.
                                for (int i = 0; i < jArray.length(); i++) {
                                    try {
                                        JSONObject review = jArray.getJSONObject(i);

                                        String rate_str = review.getString("rate");
                                        String nickname = review.getString("nickname");
                                        String avatar = review.getString("avatar");

                                        // An avatar that already starts with "https" is used as it
                                        // is, and anything else is treated as a path on the
                                        // server.
                                        if (!avatar.startsWith("https")) avatar = server + avatar;

                                        String pluses = review.getString("pluses");
                                        String minuses = review.getString("minuses");
                                        String rev = review.getString("review");
                                        String date = review.getString("date");
                                        String id = review.getString("id");
                                        Boolean report = review.getBoolean("report");

                                        View pageLay = LayoutInflater.from(ProductPage.this).inflate(R.layout.review_layout, reviewsBlock, false);

                                        ImageView review_avatar = pageLay.findViewById(R.id.review_avatar);
                                        TextView review_name = pageLay.findViewById(R.id.review_name);
                                        TextView review_pluses = pageLay.findViewById(R.id.review_pluses);
                                        TextView review_minuses = pageLay.findViewById(R.id.review_minuses);
                                        TextView review_review = pageLay.findViewById(R.id.review_review);
                                        TextView review_date = pageLay.findViewById(R.id.review_date);
                                        TextView review_rate_text = pageLay.findViewById(R.id.review_rate_text);
                                        ImageView review_star1 = pageLay.findViewById(R.id.review_star1);
                                        ImageView review_star2 = pageLay.findViewById(R.id.review_star2);
                                        ImageView review_star3 = pageLay.findViewById(R.id.review_star3);
                                        ImageView review_star4 = pageLay.findViewById(R.id.review_star4);
                                        ImageView review_star5 = pageLay.findViewById(R.id.review_star5);

                                        // Reporting a review is offered only where the server set
                                        // the flag. The handler captures this review's id, and
                                        // showReportDialog sends it with the type "review".
                                        if (report) {
                                            ImageView report_btn = pageLay.findViewById(R.id.review_report);
                                            report_btn.setVisibility(View.VISIBLE);

                                            report_btn.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    showReportDialog(token, "Что не так с отзывом?", id, false, report_btn);
                                                }
                                            });
                                        }

                                        review_name.setText(nickname);
                                        review_pluses.setText(pluses);
                                        // Empty sections are hidden. Here the check is not
                                        // trimmed, so a value holding only spaces stays visible.
                                        if (pluses.isEmpty()) review_pluses.setVisibility(View.GONE);
                                        review_minuses.setText(minuses);
                                        if (minuses.isEmpty()) review_minuses.setVisibility(View.GONE);
                                        review_review.setText(rev);
                                        if (rev.isEmpty()) review_review.setVisibility(View.GONE);
                                        review_date.setText(date);
                                        // The label shows the raw rate string, while the stars
                                        // round it up the same way as the product average.
                                        review_rate_text.setText("(" + rate_str + "/5)");

                                        double review_rate = Double.parseDouble(review.getString("rate"));
                                        Integer review_stars = (int) Math.ceil(review_rate);
                                        if (review_stars >= 1) review_star1.setImageResource(R.drawable.star_active);
                                        if (review_stars >= 2) review_star2.setImageResource(R.drawable.star_active);
                                        if (review_stars >= 3) review_star3.setImageResource(R.drawable.star_active);
                                        if (review_stars >= 4) review_star4.setImageResource(R.drawable.star_active);
                                        if (review_stars >= 5) review_star5.setImageResource(R.drawable.star_active);

                                        // The avatar is passed through CircleTransform before it
                                        // is shown.
                                        Picasso.get().load(avatar).transform(new CircleTransform()).into(review_avatar);

                                        reviewsBlock.addView(pageLay);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // available_review true means the user may write a review, so the form
                            // opens. Otherwise the response carries my_review, and the user's own
                            // review is shown instead.
                            if (data.getBoolean("available_review")) {
                                available_add_review = true;
                                add_review_block.setVisibility(View.VISIBLE);
                            } else {
                                JSONObject my_review = data.getJSONObject("my_review");
                                my_review_id = Integer.parseInt(my_review.getString("id"));
                                String avatar = my_review.getString("avatar");

                                if (!avatar.startsWith("https")) avatar = server + avatar;

                                ImageView my_review_avatar = findViewById(R.id.my_review_avatar);
                                Picasso.get().load(avatar).into(my_review_avatar);

                                String name = my_review.getString("nickname");
                                TextView my_review_name = findViewById(R.id.my_review_name);
                                my_review_name.setText(name);

                                String rate_str = my_review.getString("rate");
                                // The saved rating goes into both counters. The edit button can
                                // light the stars from it, and saving an edit without tapping a
                                // star still sends this rating.
                                Integer rate_me = Integer.parseInt(rate_str);
                                my_review_star_count = rate_me;
                                add_review_star_count = rate_me;

                                if (rate_me >= 1) {
                                    ImageView myreview_star1 = findViewById(R.id.my_review_star1);
                                    myreview_star1.setImageResource(R.drawable.star_active);
                                }
                                if (rate_me >= 2) {
                                    ImageView myreview_star2 = findViewById(R.id.my_review_star2);
                                    myreview_star2.setImageResource(R.drawable.star_active);
                                }
                                if (rate_me >= 3) {
                                    ImageView myreview_star3 = findViewById(R.id.my_review_star3);
                                    myreview_star3.setImageResource(R.drawable.star_active);
                                }
                                if (rate_me >= 4) {
                                    ImageView myreview_star4 = findViewById(R.id.my_review_star4);
                                    myreview_star4.setImageResource(R.drawable.star_active);
                                }
                                if (rate_me >= 5) {
                                    ImageView myreview_star5 = findViewById(R.id.my_review_star5);
                                    myreview_star5.setImageResource(R.drawable.star_active);
                                }

                                TextView my_review_rate_text = findViewById(R.id.my_review_rate_text);
                                my_review_rate_text.setText("(" + my_review.getString("rate") + "/5)");

                                String pluses = my_review.getString("pluses");
                                TextView my_review_pluses = findViewById(R.id.my_review_pluses);
                                my_review_pluses.setText(pluses);
                                // Own-review pluses and minuses are hidden when blank after
                                // trimming.
                                if (pluses == null || pluses.trim().isEmpty()) my_review_pluses.setVisibility(View.GONE);

                                String minuses = my_review.getString("minuses");
                                TextView my_review_minuses = findViewById(R.id.my_review_minuses);
                                my_review_minuses.setText(minuses);
                                if (minuses == null || minuses.trim().isEmpty()) my_review_minuses.setVisibility(View.GONE);

                                String review = my_review.getString("review");
                                TextView my_review_review = findViewById(R.id.my_review_review);
                                my_review_review.setText(review);

                                String date = my_review.getString("date");
                                TextView my_review_date = findViewById(R.id.my_review_date);
                                my_review_date.setText(date);

                                // Only the own-review card is shown. The form stays hidden until
                                // the edit button opens it.
                                my_review_block.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(ProductPage.this, "Ошибка обработки данных", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(ProductPage.this, "Ошибка сети", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts a name for the current barcode. On success the entry field and button are replaced by
     * the name the server returns. On a server error they stay in place so the user can retry.
     */
    private class SetProductName extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String token = params[0];
            String barcode = params[1];
            String name = params[2];

            StringBuilder result = new StringBuilder();

            try {
                URL url = new URL(server + "/система/модули/свободная_оценка/api.php");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setDoOutput(true);

                // The name is URL-encoded along with the token and barcode, so spaces and
                // non-ASCII letters reach the server intact.
                String urlParameters = "set_name=y&token=" + URLEncoder.encode(token, "UTF-8") + "&barcode=" + URLEncoder.encode(barcode, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8");
                OutputStream out = urlConnection.getOutputStream();
                out.write(urlParameters.getBytes());
                out.flush();
                out.close();

                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream in = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    reader.close();
                    in.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return result.toString();
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result != null) {
                try {
                    JSONObject data = new JSONObject(result);

                    if (data.getBoolean("error")) {
                        String error = data.getString("message");

                        // The server's message is shown as a toast, and the name entry stays open.
                        Toast.makeText(ProductPage.this, error, Toast.LENGTH_SHORT).show();
                    } else {
                        SetProductNameBtn.setVisibility(View.GONE);
                        EditProductName.setVisibility(View.GONE);

                        String product_name = data.getString("product_name");
                        // The name shown is the one from the server's reply, which may differ from
                        // what was typed.
                        ProductName.setText(product_name);
                        ProductName.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    // The toast includes the exception text, which helps tell a missing key from a
                    // body that is not JSON.
                    Toast.makeText(ProductPage.this, "Ошибка обработки данных: " + e, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(ProductPage.this, "Ошибка сети", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Deletes the user's own review by id and then reopens an empty form. Parameters must be in
     * the order token, barcode, id.
     */
    private class DeletReview extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String token = params[0];
            String barcode = params[1];
            String id = params[2];

            StringBuilder result = new StringBuilder();

            try {
                URL url = new URL(server + "/система/модули/свободная_оценка/api.php");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setDoOutput(true);

                // The id goes as its own field next to the barcode.
                String urlParameters = "delet_review=y&token=" + URLEncoder.encode(token, "UTF-8") + "&barcode=" + URLEncoder.encode(barcode, "UTF-8") + "&id=" + URLEncoder.encode(id, "UTF-8");
                OutputStream out = urlConnection.getOutputStream();
                out.write(urlParameters.getBytes());
                out.flush();
                out.close();

                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream in = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    reader.close();
                    in.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return result.toString();
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result != null) {
                try {
                    JSONObject data = new JSONObject(result);

                    if (data.getBoolean("error")) {
                        String error = data.getString("message");

                        Toast.makeText(ProductPage.this, error, Toast.LENGTH_SHORT).show();
                    } else {
                        // After a delete, the product stars are redrawn from the new average.
                        double product_rate = Double.parseDouble(data.getString("product_rate"));
                        Integer rate = (int) Math.ceil(product_rate);

                        ImageView product_star1 = findViewById(R.id.product_review_star1);
                        product_star1.setImageResource(rate >= 1 ? R.drawable.star_active : R.drawable.star_default);
                        ImageView product_star2 = findViewById(R.id.product_review_star2);
                        product_star2.setImageResource(rate >= 2 ? R.drawable.star_active : R.drawable.star_default);
                        ImageView product_star3 = findViewById(R.id.product_review_star3);
                        product_star3.setImageResource(rate >= 3 ? R.drawable.star_active : R.drawable.star_default);
                        ImageView product_star4 = findViewById(R.id.product_review_star4);
                        product_star4.setImageResource(rate >= 4 ? R.drawable.star_active : R.drawable.star_default);
                        ImageView product_star5 = findViewById(R.id.product_review_star5);
                        product_star5.setImageResource(rate >= 5 ? R.drawable.star_active : R.drawable.star_default);

                        TextView product_rate_text = findViewById(R.id.product_rate_text);
                        // After a delete the denominator is always 5, so an average of "0" reads
                        // "(0/5)".
                        product_rate_text.setText("(" + data.getString("product_rate") + "/5)");

                        // The form is reset for a fresh review, sent as a new one. The star counter
                        // and its images keep their last values.
                        its_redact_now = false;
                        available_add_review = true;
                        add_review_btn.setText("Добавить отзыв");
                        add_review_pluses.setText("");
                        add_review_minuses.setText("");
                        add_review_review.setText("");

                        // The own-review card is hidden and the empty form shown. A new submission
                        // goes out as add_review because its_redact_now was just cleared.
                        my_review_block.setVisibility(View.GONE);
                        add_review_block.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    Toast.makeText(ProductPage.this, "Ошибка обработки данных: " + e, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(ProductPage.this, "Ошибка сети", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads ingredient and nutrition details after the details button is tapped. Each of the two
     * fields is either a placeholder string or an array, and only the array parts are drawn.
     */
    private class GetProductDetails extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String token = params[0];
            String barcode = params[1];

            StringBuilder result = new StringBuilder();

            try {
                URL url = new URL(server + "/система/модули/свободная_оценка/api.php");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setDoOutput(true);

                String urlParameters = "get_product_detalization=y&token=" + URLEncoder.encode(token, "UTF-8") + "&barcode=" + URLEncoder.encode(barcode, "UTF-8");
                OutputStream out = urlConnection.getOutputStream();
                out.write(urlParameters.getBytes());
                out.flush();
                out.close();

                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream in = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    reader.close();
                    in.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return result.toString();
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result != null) {
                try {
                    JSONObject data = new JSONObject(result);

                    if (data.getBoolean("error")) {
                        String error = data.getString("message");

                        Toast.makeText(ProductPage.this, error, Toast.LENGTH_SHORT).show();
                    } else {
                        // get throws JSONException when a key is missing, so both keys must be
                        // present even when there is no data.
                        Object nutriments = data.get("nutriments");
                        Object ingridients = data.get("ingridients");

                        // Only when both fields are strings does the placeholder text stay
                        // visible, with a no-data message.
                        if (nutriments instanceof String && ingridients instanceof String) {
                            product_details_text.setText("К сожалению на данный момент, данных нет...");
                        } else {
                            // The text view is hidden as soon as either field is not a string, so
                            // an array in one field is enough to replace it.
                            product_details_text.setVisibility(View.GONE);

                            if (ingridients instanceof JSONArray) {
                                JSONArray ingridientsArray = (JSONArray) ingridients;
                                String additives = "";

                                // Ingredients are joined with ", ", and a title is added in
                                // brackets when present. For example, [{name:"a", title:"x"},
                                // {name:"b"}] gives "a (x), b".
                                for (int i = 0; i < ingridientsArray.length(); i++) {
                                    JSONObject item = ingridientsArray.getJSONObject(i);

                                    String label = item.getString("name");
                                    // A missing title falls back to "N/A". The comparison ignores
                                    // case, so "n/a" is treated as absent too.
                                    String title = item.optString("title", "N/A");

                                    if (i != 0) {
                                        additives += ", ";
                                    }

                                    additives += label;

                                    if (!"N/A".equalsIgnoreCase(title)) {
                                        additives += " ("+ title + ")";
                                    }
                                }

                                TextView additivesTxt= findViewById(R.id.product_details_additives);
                                additivesTxt.setText(additives);
                                additivesTxt.setVisibility(View.VISIBLE);
                            }

                            if (nutriments instanceof JSONArray) {
                                JSONArray nutrimentsArray = (JSONArray) nutriments;

                                // One table row is added per nutriment, with four cells in this
                                // order: label, value per 100 g, value per serving, unit. Rows are
                                // appended, and repeats are avoided only because the details
                                // button is hidden after its single tap.
                                TableLayout table = findViewById(R.id.product_details_table);
                                table.setVisibility(View.VISIBLE);

                                for (int i = 0; i < nutrimentsArray.length(); i++) {
                                    JSONObject nutriment = nutrimentsArray.getJSONObject(i);
                                    TableRow row = new TableRow(ProductPage.this);

                                    TextView labelTextView = new TextView(ProductPage.this);
                                    labelTextView.setText(nutriment.getString("label"));
                                    // Padding is given in pixels, and setTextSize with a float
                                    // sets the size in sp.
                                    labelTextView.setPadding(8, 8, 8, 8);
                                    labelTextView.setGravity(Gravity.CENTER);
                                    labelTextView.setTextSize(10);
                                    row.addView(labelTextView);

                                    TextView value100gTextView = new TextView(ProductPage.this);
                                    value100gTextView.setText(nutriment.getString("value_100g"));
                                    value100gTextView.setPadding(8, 8, 8, 8);
                                    value100gTextView.setGravity(Gravity.CENTER);
                                    value100gTextView.setTextSize(10);
                                    row.addView(value100gTextView);

                                    TextView valueServingTextView = new TextView(ProductPage.this);
                                    valueServingTextView.setText(nutriment.getString("value_serving"));
                                    valueServingTextView.setPadding(8, 8, 8, 8);
                                    valueServingTextView.setGravity(Gravity.CENTER);
                                    valueServingTextView.setTextSize(10);
                                    row.addView(valueServingTextView);

                                    TextView unitTextView = new TextView(ProductPage.this);
                                    unitTextView.setText(nutriment.getString("unit"));
                                    unitTextView.setPadding(8, 8, 8, 8);
                                    unitTextView.setGravity(Gravity.CENTER);
                                    unitTextView.setTextSize(10);
                                    row.addView(unitTextView);

                                    table.addView(row);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(ProductPage.this, "Ошибка обработки данных: " + e, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(ProductPage.this, "Ошибка сети", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Saves a new review or changes the existing one, then shows it as the own-review card.
     * Parameters must be in the order token, barcode, rate, pluses, minuses, review.
     */
    private class AddReview extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String token = params[0];
            String barcode = params[1];
            String rate = params[2];
            String pluses = params[3];
            String minuses = params[4];
            String review = params[5];

            StringBuilder result = new StringBuilder();

            try {
                URL url = new URL(server + "/система/модули/свободная_оценка/api.php");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setDoOutput(true);

                // The mode is chosen at send time. In edit mode the id is appended unencoded
                // because it is an int, as in "change_review=y&...&id=42".
                String mode = "add_review";
                if (its_redact_now) mode = "change_review";
                String urlParameters = mode + "=y&token=" + URLEncoder.encode(token, "UTF-8") + "&barcode=" + URLEncoder.encode(barcode, "UTF-8") + "&rate=" + URLEncoder.encode(rate, "UTF-8") + "&pluses=" + URLEncoder.encode(pluses, "UTF-8") + "&minuses=" + URLEncoder.encode(minuses, "UTF-8") + "&review=" + URLEncoder.encode(review, "UTF-8");
                if (its_redact_now) urlParameters += "&id=" + my_review_id;

                OutputStream out = urlConnection.getOutputStream();
                out.write(urlParameters.getBytes());
                out.flush();
                out.close();

                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream in = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    reader.close();
                    in.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return result.toString();
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result != null) {
                try {
                    JSONObject data = new JSONObject(result);

                    if (data.getBoolean("error")) {
                        String error = data.getString("message");

                        Toast.makeText(ProductPage.this, error, Toast.LENGTH_SHORT).show();
                    } else {
                        // The saved review's id is stored so that later delete and edit requests
                        // address it.
                        my_review_id = Integer.parseInt(data.getString("review_id"));
                        String avatar = data.getString("review_user_avatar");

                        // A relative avatar path is turned into a full URL the same way as in the
                        // product lookup.
                        if (!avatar.startsWith("https")) avatar = server + avatar;

                        ImageView review_avatar = findViewById(R.id.my_review_avatar);
                        Picasso.get().load(avatar).into(review_avatar);

                        String nickname = data.getString("review_user_name");
                        TextView my_review_name = findViewById(R.id.my_review_name);
                        my_review_name.setText(nickname);

                        // The saved rating must be a whole number string. It is also where the next
                        // edit starts.
                        Integer review_rate = Integer.parseInt(data.getString("review_rate"));
                        my_review_star_count = review_rate;
                        ImageView my_review_star1 = findViewById(R.id.my_review_star1);
                        my_review_star1.setImageResource(review_rate >= 1 ? R.drawable.star_active : R.drawable.star_default);
                        ImageView my_review_star2 = findViewById(R.id.my_review_star2);
                        my_review_star2.setImageResource(review_rate >= 2 ? R.drawable.star_active : R.drawable.star_default);
                        ImageView my_review_star3 = findViewById(R.id.my_review_star3);
                        my_review_star3.setImageResource(review_rate >= 3 ? R.drawable.star_active : R.drawable.star_default);
                        ImageView my_review_star4 = findViewById(R.id.my_review_star4);
                        my_review_star4.setImageResource(review_rate >= 4 ? R.drawable.star_active : R.drawable.star_default);
                        ImageView my_review_star5 = findViewById(R.id.my_review_star5);
                        my_review_star5.setImageResource(review_rate >= 5 ? R.drawable.star_active : R.drawable.star_default);

                        TextView my_review_rate_text = findViewById(R.id.my_review_rate_text);
                        my_review_rate_text.setText("(" + data.getString("review_rate") + "/5)");

                        // Visibility is set both ways because an earlier load may have hidden
                        // these views and the new text may not be blank.
                        String pluses = data.getString("review_pluses");
                        TextView my_review_pluses = findViewById(R.id.my_review_pluses);
                        my_review_pluses.setText(pluses);
                        my_review_pluses.setVisibility(pluses == null || pluses.trim().isEmpty() ? View.GONE : View.VISIBLE);

                        String minuses = data.getString("review_minuses");
                        TextView my_review_minuses = findViewById(R.id.my_review_minuses);
                        my_review_minuses.setText(minuses);
                        my_review_minuses.setVisibility(minuses == null || minuses.trim().isEmpty() ? View.GONE : View.VISIBLE);

                        // The review text is set without a visibility change, so it stays visible
                        // even when empty.
                        String review = data.getString("review_review");
                        TextView my_review_review = findViewById(R.id.my_review_review);
                        my_review_review.setText(review);

                        // The product average is refreshed from the reply and rounded up, so "4.5"
                        // lights all five stars. Every star is reset explicitly because the
                        // average can go down.
                        double product_rate = Double.parseDouble(data.getString("product_rate"));
                        Integer rate = (int) Math.ceil(product_rate);

                        ImageView product_star1 = findViewById(R.id.product_review_star1);
                        product_star1.setImageResource(rate >= 1 ? R.drawable.star_active : R.drawable.star_default);
                        ImageView product_star2 = findViewById(R.id.product_review_star2);
                        product_star2.setImageResource(rate >= 2 ? R.drawable.star_active : R.drawable.star_default);
                        ImageView product_star3 = findViewById(R.id.product_review_star3);
                        product_star3.setImageResource(rate >= 3 ? R.drawable.star_active : R.drawable.star_default);
                        ImageView product_star4 = findViewById(R.id.product_review_star4);
                        product_star4.setImageResource(rate >= 4 ? R.drawable.star_active : R.drawable.star_default);
                        ImageView product_star5 = findViewById(R.id.product_review_star5);
                        product_star5.setImageResource(rate >= 5 ? R.drawable.star_active : R.drawable.star_default);

                        TextView product_rate_text = findViewById(R.id.product_rate_text);
                        product_rate_text.setText("(" + data.getString("product_rate") + "/5)");

                        // The form is locked again. its_redact_now is left as it is, so after an
                        // edit the next save from the edit button is sent as a change.
                        available_add_review = false;

                        add_review_block.setVisibility(View.GONE);
                        my_review_block.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    Toast.makeText(ProductPage.this, "Ошибка обработки данных: " + e, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(ProductPage.this, "Ошибка сети", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens a dialog with a text field for the reason. is_product selects the type string sent to
     * the server, and report_btn is the icon hidden after a successful report.
     */
    public void showReportDialog(String token, String title, String id, Boolean is_product, ImageView report_btn) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);

        LayoutInflater inflater = getLayoutInflater();
        // The view is inflated without a parent because the dialog supplies one when setView
        // attaches it.
        View dialogView = inflater.inflate(R.layout.dialog_report, null);
        builder.setView(dialogView);

        EditText reportEditText = dialogView.findViewById(R.id.reportEditText);

        builder.setPositiveButton("Отправить", (dialog, which) -> {
            String reportText = reportEditText.getText().toString();

            // Only a truly empty reason is rejected, so text made only of spaces is accepted. The
            // dialog still closes after the positive button, so the user has to open it again to
            // retry.
            if (reportText.isEmpty()) {
                Toast.makeText(this, "Невозможно отправить жалобу, без указания причины!", Toast.LENGTH_SHORT).show();
            } else {
                sendReport(token, id, (is_product) ? "product" : "review", reportText, report_btn);
            }
        });

        builder.setNegativeButton("Отмена", (dialog, which) -> dialog.dismiss());

        builder.create().show();
    }

    /**
     * Posts a report with token, id, type and reason from a one-off background task. On success it
     * hides the given icon so the same item is not reported twice from this page.
     */
    @SuppressLint("StaticFieldLeak")
    private void sendReport(String token, String id, String type, String report, ImageView report_btn) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String token = params[0];
                String id = params[1];
                String type = params[2];
                String reason = params[3];

                StringBuilder response = new StringBuilder();

                try {
                    URL url = new URL(server + "/система/модули/свободная_оценка/api.php");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setDoOutput(true);

                    String postData = "send_report=y&token=" + URLEncoder.encode(token, "UTF-8")
                            + "&id=" + URLEncoder.encode(id, "UTF-8")
                            + "&type=" + URLEncoder.encode(type, "UTF-8")
                            + "&reason=" + URLEncoder.encode(reason, "UTF-8");

                    OutputStream os = conn.getOutputStream();
                    os.write(postData.getBytes());
                    os.flush();
                    os.close();

                    int responseCode = conn.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream in = conn.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                        String line;
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                        reader.close();
                        in.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                return response.toString();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (result != null) {
                    try {
                        JSONObject data = new JSONObject(result);

                        if (data.getBoolean("error")) {
                            String error = data.getString("message");

                            // Server errors go to the error bar, and the report icon stays visible
                            // for another try.
                            error_bar.setText(error);
                        } else {
                            // The reply must contain a "type" key. If it is missing, the
                            // JSONException path shows a toast and the icon is not hidden.
                            data.getString("type");
                            report_btn.setVisibility(View.GONE);

                            Toast.makeText(ProductPage.this, "Спасибо, за обратную связь, ваша заявка прията в очередь на обработку!", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(ProductPage.this, "Ошибка обработки данных: " + e, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ProductPage.this, "Ошибка сети", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(token, id, type, report);
    }

    /**
     * Offers camera, gallery or cancel. The indexes 0, 1 and 2 in the switch follow the order of
     * the options array.
     */
    private void pick_image_dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ProductPage.this);
        builder.setTitle("Добавить изображение для товара");

        String[] options = {"Фото с камеры", "Галерея", "Отмена"};
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        pick_image_from_camera();
                        break;
                    case 1:
                        pick_image_from_gallery();
                        break;
                    case 2:
                        // Cancel sets the flag again, so the next tap on the image reopens this
                        // dialog.
                        available_add_img = true;
                        dialog.dismiss();
                        break;
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Request code 1 marks a gallery result in onActivityResult, and the image arrives as a
     * content Uri in the result data.
     */
    public void pick_image_from_gallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, 1);
    }

    private void pick_image_from_camera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The camera intent is sent only when some app can handle it and the target file could be
        // created.
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if (photoFile != null) {
                // The authority must match the FileProvider declared for the app. The content Uri
                // lets the camera app write into this app's private file.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.torbevio.freerate.fileprovider",
                        photoFile);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Request code 2 marks a camera result. The photo is written to the file, not
                // returned in the result data.
                startActivityForResult(cameraIntent, 2);
            }
        }
    }

    private File createImageFile() throws IOException {
        // The name is "JPEG_" plus a timestamp plus an underscore, and createTempFile adds a
        // unique suffix and ".jpg", so two photos in the same second do not collide.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        // The app-specific external pictures directory needs no storage permission on current
        // platform versions.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,
                ".jpg",
                storageDir
        );

        // The path is kept in a field, and in the saved state, because the camera result returns no
        // data. onActivityResult rebuilds the file from it.
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Shows the upload spinner turning a full circle around its center every 1000 ms, repeating
     * until UploadImageTask.onPostExecute clears the animation.
     */
    private void display_image_loading() {
        upload_img_animation.setVisibility(View.VISIBLE);

        RotateAnimation rotateAnimation = new RotateAnimation(
                0, 360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f
        );
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);

        upload_img_animation.startAnimation(rotateAnimation);
    }

    /**
     * Sends the chosen image as a multipart form with the fields set_image, token and barcode
     * followed by a JPEG part. On failure it puts back the placeholder image and reopens picking.
     */
    @SuppressLint("StaticFieldLeak")
    private class UploadImageTask extends AsyncTask<Bitmap, Void, String> {
        @Override
        protected String doInBackground(Bitmap... bitmaps) {
            Bitmap bitmap = bitmaps[0];

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The bitmap is encoded as JPEG at quality 100 in memory, so the whole body is built
            // before anything is sent.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();

            StringBuilder result = new StringBuilder();

            try {
                URL url = new URL(server + "/система/модули/свободная_оценка/api.php");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("Connection", "Keep-Alive");
                urlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");

                // The boundary is made from the current time, for example "===1700000000000===".
                // It only has to be absent from the part contents.
                String boundary = "===" + System.currentTimeMillis() + "===";
                urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                // Отправка данных
                DataOutputStream request = new DataOutputStream(urlConnection.getOutputStream());

                // Token and barcode are read from preferences here, not passed as parameters. The
                // barcode comes from the copy written in onCreate.
                SharedPreferences prefs = getSharedPreferences("user_data", MODE_PRIVATE);
                String token = prefs.getString("token", "");

                SharedPreferences prefs2 = getSharedPreferences("tmp_data", MODE_PRIVATE);
                String barcode = prefs2.getString("barcode", "");

                addFormField(request, "set_image", "y", boundary);
                addFormField(request, "token", token, boundary);
                addFormField(request, "barcode", barcode, boundary);
                addFilePart(request, "image", byteArray, boundary);

                // The closing delimiter is the boundary with a trailing "--", which ends the
                // multipart body.
                request.writeBytes("--" + boundary + "--\r\n");
                request.flush();
                request.close();

                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream in = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    reader.close();
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return result.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            // The spinner is stopped on every outcome, before the result is checked.
            upload_img_animation.clearAnimation();
            upload_img_animation.setVisibility(View.GONE);

            if (result != null) {
                try {
                    JSONObject data = new JSONObject(result);

                    if (data.getBoolean("error")) {
                        String error = data.getString("message");

                        error_bar.setText(error);
                        // On a server error the picked image is replaced with the placeholder, so
                        // the page does not show an image that was not stored, and can be picked again.
                        ProductImage.setImageResource(R.drawable.do_photo);
                        available_add_img = true;
                    } else {
                        // On success only a toast is shown. available_add_img stays false and
                        // available_zoom is not set, so taps on the image do nothing until the
                        // page is reloaded.
                        String message = data.getString("message");

                        Toast.makeText(ProductPage.this, message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(ProductPage.this, "Ошибка обработки данных: " + e, Toast.LENGTH_SHORT).show();
                    // Unparsable replies and network failures also reopen picking, but unlike a
                    // server error they keep the local image on screen.
                    available_add_img = true;
                }
            } else {
                Toast.makeText(ProductPage.this, "Ошибка сети", Toast.LENGTH_SHORT).show();
                available_add_img = true;
            }
        }

        /**
         * Writes one text part: the boundary line, a Content-Disposition header with the field
         * name, a blank line, then the value. For example, name "token" is followed by a line
         * holding the token.
         */
        private void addFormField(DataOutputStream request, String name, String value, String boundary) throws IOException {
            request.writeBytes("--" + boundary + "\r\n");
            request.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
            request.writeBytes(value + "\r\n");
        }

        /**
         * Writes the file part with the filename made from the field name, so "image" becomes
         * "image.jpg", and a JPEG content type before the raw bytes.
         */
        private void addFilePart(DataOutputStream request, String name, byte[] byteArray, String boundary) throws IOException {
            request.writeBytes("--" + boundary + "\r\n");
            request.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name + ".jpg\"" + "\r\n");
            request.writeBytes("Content-Type: image/jpeg\r\n\r\n");
            request.write(byteArray);
            request.writeBytes("\r\n");
        }
    }

    /**
     * Keeps the camera target path in the saved state, where onCreate reads it back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("currentPhotoPath", currentPhotoPath);
    }

    /**
     * Code 2 with RESULT_OK decodes the photo file, and code 1 with RESULT_OK and data decodes the
     * picked stream. Any other result, including a cancel, sets available_add_img again so the
     * user can pick once more.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 2 && resultCode == RESULT_OK) {
            File imgFile = new File(currentPhotoPath);

            // If the camera left no file, nothing is shown and no upload starts.
            if (imgFile.exists()) {
                // decodeFile returns null for a file it cannot decode, and uploadImage then shows
                // a toast instead of uploading.
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                ProductImage.setImageBitmap(myBitmap);
                selectedImageBitmap = myBitmap;
                ProductImage.setVisibility(View.VISIBLE);

                uploadImage(ProductImage);
            }
        } else if (resultCode == RESULT_OK && requestCode == 1 && null != data) {
            // try-with-resources closes the stream after decoding. decodeStream also returns null
            // for data it cannot decode.
            try (InputStream inputStream = getContentResolver().openInputStream(data.getData())) {
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                ProductImage.setImageBitmap(bitmap);
                selectedImageBitmap = bitmap;
                ProductImage.setVisibility(View.VISIBLE);

                uploadImage(ProductImage);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            available_add_img = true;
        }
    }

    /**
     * Starts an upload of selectedImageBitmap with a loading spinner. Both onActivityResult
     * branches call it after showing the new bitmap.
     */
    public void uploadImage(View v) {
        // Uploading needs a decoded bitmap. Without one the image tap opens the picker again.
        if (selectedImageBitmap == null) {
            Toast.makeText(ProductPage.this, "Выберите изображение", Toast.LENGTH_SHORT).show();
            available_add_img = true;
            return;
        }

        display_image_loading();

        UploadImageTask uploadTask = new UploadImageTask();
        uploadTask.execute(selectedImageBitmap);
    }
}
