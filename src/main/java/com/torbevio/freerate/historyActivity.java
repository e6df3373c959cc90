/*
 * Loads the signed-in user's reviews: onCreate takes the saved token from the "user_data"
 * preferences and starts GetMyReviews, which posts a get_my_reviews form to the server's api.php
 * in the background. On the main thread, the JSON reply either puts the server's message in the
 * error bar or inflates one history_item_layout row per review. Each row gets product name, rate,
 * stars, pluses, minuses, text and date, and a tap opens ProductPage for that barcode. A thrown
 * request shows a network toast; a reply that fails JSON parsing shows a data-processing toast.
 */
package com.torbevio.freerate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This screen lists the user's own reviews. A tap on a row opens that product's page.
 */
public class historyActivity extends Activity {
    /**
     * Read when the activity is constructed, so whatever freerate.server holds at creation decides
     * which server is asked.
     */
    private final String server = System.getProperty("freerate.server", "https://u.rating.example");
    private TextView error_bar;
    private LinearLayout history_rewiews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_activity);

        error_bar = findViewById(R.id.display_error);
        history_rewiews = findViewById(R.id.history_rewiews);

        SharedPreferences prefs = getSharedPreferences("user_data", MODE_PRIVATE);
        // Without a saved token, an empty string is sent and the server decides the reply; the
        // list stays empty until the task finishes.
        new GetMyReviews().execute(prefs.getString("token", ""));

        ImageView go_back = findViewById(R.id.go_back);
        go_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                historyActivity.this.finish();
            }
        });
    }

    @SuppressLint("StaticFieldLeak")
    private class GetMyReviews extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String token = params[0];

            StringBuilder result = new StringBuilder();

            try {
                URL url = new URL(server + "/система/модули/свободная_оценка/api.php");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setDoOutput(true);

                String urlParameters = "get_my_reviews=y&token=" + URLEncoder.encode(token, "UTF-8");
                OutputStream out = urlConnection.getOutputStream();
                out.write(urlParameters.getBytes());
                out.flush();
                out.close();

                int responseCode = urlConnection.getResponseCode();
                // Only a 200 reply is read; any other status leaves an empty string, which fails
                // parsing and shows the data-processing toast.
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
                // null marks a request that threw and becomes the network-error toast.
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
                        error_bar.setText(data.getString("message"));
                    } else {
                        // Rows are appended in the array's order; an empty array leaves the list
                        // empty with no message.
                        JSONArray jArray = data.getJSONArray("reviews");

                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject review = jArray.getJSONObject(i);
                            String barcode = review.getString("barcode");
                            String rate_str = review.getString("rate");
                            String pluses = review.getString("pluses");
                            String minuses = review.getString("minuses");
                            // getString throws for a missing key, so one incomplete review stops
                            // the loop; rows already added stay on screen and the toast is shown.
                            String rev = review.getString("review");

                            // Inflating with the list as parent but attachToRoot false gives the
                            // row the parent's layout params, while addView below does the
                            // attaching.
                            View pageLay = LayoutInflater.from(historyActivity.this).inflate(R.layout.history_item_layout, history_rewiews, false);

                            TextView product_name = pageLay.findViewById(R.id.product_name);
                            product_name.setText(review.getString("product_name"));

                            TextView review_pluses = pageLay.findViewById(R.id.review_pluses);
                            review_pluses.setText(pluses);
                            // Empty pluses, minuses or review text hide their view entirely
                            // instead of leaving a blank line.
                            if (pluses.isEmpty()) review_pluses.setVisibility(View.GONE);
                            TextView review_minuses = pageLay.findViewById(R.id.review_minuses);
                            review_minuses.setText(minuses);
                            if (minuses.isEmpty()) review_minuses.setVisibility(View.GONE);
                            TextView review_review = pageLay.findViewById(R.id.review_review);
                            review_review.setText(rev);
                            if (rev.isEmpty()) review_review.setVisibility(View.GONE);
                            TextView review_date = pageLay.findViewById(R.id.review_date);
                            review_date.setText(review.getString("date"));
                            TextView review_rate_text = pageLay.findViewById(R.id.review_rate_text);
                            // The rate string is shown as the server sent it, e.g. "(4/5)" for
                            // "4".
                            review_rate_text.setText("(" + rate_str + "/5)");

                            // Stars are lit up to the rate rounded up, as on the product page.
                            int review_stars = (int) Math.ceil(Double.parseDouble(rate_str));
                            // Worked example: rate "3.5" gives ceil 4, so stars 1 to 4 become
                            // star_active and star 5 keeps the layout's image; the stars.length
                            // bound caps a rate above 5 at five stars, and a rate of 0 lights
                            // none.
                            int[] stars = {R.id.review_star1, R.id.review_star2, R.id.review_star3, R.id.review_star4, R.id.review_star5};
                            for (int s = 0; s < review_stars && s < stars.length; s++) {
                                ImageView star = pageLay.findViewById(stars[s]);
                                star.setImageResource(R.drawable.star_active);
                            }

                            pageLay.findViewById(R.id.review_click).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(historyActivity.this, ProductPage.class);
                                    // barcode is a local of this iteration, so each row's listener
                                    // opens its own product.
                                    intent.putExtra("barcode", barcode);
                                    startActivity(intent);
                                }
                            });

                            history_rewiews.addView(pageLay);
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(historyActivity.this, "Ошибка обработки данных", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(historyActivity.this, "Ошибка сети", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
