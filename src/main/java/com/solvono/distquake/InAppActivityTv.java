/*
 * Runs the TV purchase screen for two upgrade tiers. On create it connects a BillingClient and
 * loads subscription and one-time product details into parallel lists, which then fill the second
 * radio group according to the tier checked in the first. The buy button checks network, stored
 * device id and billing readiness, queries details for the chosen product and launches the billing
 * flow. Finished purchases come back through onPurchasesUpdated, are acknowledged when needed, and
 * are then stored as owned-tier flags in MainActivity's preferences, uploaded by an AsyncTask and
 * logged as a purchase event. onResume reads the owned flags to show the congratulation state.
 */
package com.solvono.distquake;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.facebook.appevents.AppEventsLogger;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import util.FormEncoder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is also the PurchasesUpdatedListener of its own BillingClient, so every purchase
 * result arrives in onPurchasesUpdated below.
 */
@SuppressWarnings("FieldCanBeLocal")
public class InAppActivityTv extends FragmentActivity implements PurchasesUpdatedListener {

    /**
     * Six parallel lists filled by the two detail queries. Each callback appends one entry to
     * every list per product, so a single index selects the id, display title, price in micros and
     * currency of the same product. Their order depends on which query answers first.
     */
    private final ArrayList<String> displayTitles = new ArrayList<>();
    private final ArrayList<String> skuIds = new ArrayList<>();
    private final ArrayList<String> skuTitles = new ArrayList<>();
    private final ArrayList<Long> skuPrices = new ArrayList<>();
    private final ArrayList<String> skuTypes = new ArrayList<>();
    private final ArrayList<String> skuCurrencies = new ArrayList<>();
    /**
     * Created in onCreate and used by every purchase path below.
     */
    private BillingClient billingClient;
    /**
     * Set true only after a successful setup and false on disconnect; onPurchaseClicked refuses to
     * start a purchase while it is false.
     */
    private boolean billingReady;
    private String selectedSku = "top_10k_v2";
    /**
     * Device id read in onCreate; "0" is the preference default and blocks purchases.
     */
    private String userId;

    /**
     * Shows the option group and buy button, then puts each loaded product whose id matches the
     * tier checked in radioGroup1 onto one of three radio buttons. The product id is stored as the
     * button tag for onPurchaseClicked. Annual and lifetime ids are tested before the plain tier
     * match because they also contain the tier text: "top_10k_annual_v2" goes to radioButton4,
     * "top_10k_lifetime" to radioButton5 and "top_10k_v2" to radioButton3. Products not loaded yet
     * leave their button unchanged.
     */
    @SuppressWarnings("ConstantConditions")
    private void populateSkuButtons() {

        if (skuIds == null) { return; }

        // The tier is read first because it decides which ids are shown; with neither tier
        // checked, no button is filled.
        int currentSelectedId = ((RadioGroup) findViewById(R.id.radioGroup1)).getCheckedRadioButtonId();
        Typeface roboto_light = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

        ((RadioGroup) findViewById(R.id.radioGroup2)).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.button1)).setVisibility(View.VISIBLE);

        if (currentSelectedId == R.id.radioButton1) { // top10k
            // The text "10k" does not occur inside "100k", so only 10k-tier ids match in this
            // loop.
            for (int i = 0; i < skuIds.size(); i++) {
                if (skuIds.get(i).contains("annual") &&
                        skuIds.get(i).contains("10k")) {
                    RadioButton rB = findViewById(R.id.radioButton4);
                    rB.setText(displayTitles.get(i));
                    rB.setTypeface(roboto_light);
                    rB.setTag(skuIds.get(i));
                    rB.setVisibility(View.VISIBLE);
                } else if (skuIds.get(i).contains("lifetime") &&
                        skuIds.get(i).contains("10k")) {
                    RadioButton rB = findViewById(R.id.radioButton5);
                    rB.setText(displayTitles.get(i));
                    rB.setTypeface(roboto_light);
                    rB.setTag(skuIds.get(i));
                    rB.setVisibility(View.VISIBLE);
                } else if (skuIds.get(i).contains("10k")) {
                    RadioButton rB = findViewById(R.id.radioButton3);
                    rB.setText(displayTitles.get(i));
                    rB.setTypeface(roboto_light);
                    rB.setTag(skuIds.get(i));
                    rB.setVisibility(View.VISIBLE);
                }
            }

        } else if (currentSelectedId == R.id.radioButton2) { // top100k
            // Same mapping for the 100k tier on the same three buttons, so switching tiers
            // overwrites their text and tags.
            for (int i = 0; i < skuIds.size(); i++) {
                if (skuIds.get(i).contains("annual") &&
                        skuIds.get(i).contains("100k")) {
                    RadioButton rB = findViewById(R.id.radioButton4);
                    rB.setText(displayTitles.get(i));
                    rB.setTypeface(roboto_light);
                    rB.setTag(skuIds.get(i));
                    rB.setVisibility(View.VISIBLE);
                } else if (skuIds.get(i).contains("lifetime") &&
                        skuIds.get(i).contains("100k")) {
                    RadioButton rB = findViewById(R.id.radioButton5);
                    rB.setText(displayTitles.get(i));
                    rB.setTypeface(roboto_light);
                    rB.setTag(skuIds.get(i));
                    rB.setVisibility(View.VISIBLE);
                } else if (skuIds.get(i).contains("100k")) {
                    RadioButton rB = findViewById(R.id.radioButton3);
                    rB.setText(displayTitles.get(i));
                    rB.setTypeface(roboto_light);
                    rB.setTag(skuIds.get(i));
                    rB.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Returns true only when an active network exists and reports itself both connected and
     * available; a missing ConnectivityManager or no active network gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cManager;
        boolean result = false;

        cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cManager != null) {
            NetworkInfo info = cManager.getActiveNetworkInfo();

            if (info != null) {
                if (info.isConnected()) {
                    if (info.isAvailable()) {
                        result = true;
                    }
                }
            }
        }
        return result;

    }

    /**
     * The stored TV location counts as present only when both coordinates differ from the 0
     * default, so a coordinate of exactly 0 is read as unset.
     */
    private boolean hasSavedLocation () {
        SharedPreferences shPref = getSharedPreferences(MainActivity.class.getSimpleName(), 0);

        float lat = shPref.getFloat("tv_lat", 0);
        float lon = shPref.getFloat("tv_lon", 0);

        return (lat != 0 & lon != 0);
    }

    /**
     * Callback of the detail query started by onPurchaseClicked. It launches the purchase for the
     * first returned product only and shows an error toast when the launch response code is not 0
     * (OK). A null or empty list does nothing, so no toast appears in that case.
     */
    private void launchBillingFlow(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (skuDetailsList != null && skuDetailsList.size() > 0 ) {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(
                    skuDetailsList.get(0)
            ).build();
            if (billingClient.launchBillingFlow(this, flowParams)
                    .getResponseCode() != 0) {
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.manual_error), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * Click handler of button1. It takes the product id from the tag of the checked option, then
     * checks network, stored device id and billing readiness in that order; each failure ends with
     * a toast. The details query must come before the launch because BillingFlowParams is built
     * from a SkuDetails object.
     */
    private void onPurchaseClicked (View view){
        int currentSelectedId = ((RadioGroup) findViewById(R.id.radioGroup2)).getCheckedRadioButtonId();

        if (currentSelectedId == R.id.radioButton3) {
            selectedSku = (String) ((RadioButton) findViewById(R.id.radioButton3)).getTag();
        } else if (currentSelectedId == R.id.radioButton4) {
            selectedSku = (String) ((RadioButton) findViewById(R.id.radioButton4)).getTag();
        } else if (currentSelectedId == R.id.radioButton5) {
            selectedSku = (String) ((RadioButton) findViewById(R.id.radioButton5)).getTag();
        }

        if (!isNetworkAvailable()) {
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.main_nointernet), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        if (userId.equals("0")) { // no android ID stored
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.main_device_not_supported), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        if (!billingReady) {
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.inapp_wrong), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        List <String> skus = new ArrayList<>();
        skus.add(selectedSku);

        SkuDetailsParams.Builder p = SkuDetailsParams.newBuilder();
        // Only lifetime ids are one-time products; every other id is queried as a subscription,
        // matching how onBillingSetupFinished groups them.
        if (selectedSku.contains("lifetime")) {
            p.setSkusList(skus).setType("inapp");
        }
        else {
            p.setSkusList(skus).setType("subs");
        }
        // The result goes to launchBillingFlow, which opens the purchase UI.
        billingClient.querySkuDetailsAsync(p.build(), this::launchBillingFlow);
    }

    /**
     * Opens the globe view with map type 1 only after a TV location has been saved; otherwise a
     * toast explains why.
     */
    private void onMapClicked (View view) {
        if (!hasSavedLocation()) {
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.tv_location_msg), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        Intent activityIntent = new Intent().setClass(getApplicationContext(), GlobeActivityAllTv.class);
        activityIntent.putExtra("com.solvono.distquake.map_type", 1);
        startActivity(activityIntent);
    }

    /**
     * Rebuilds the option buttons whenever the tier selection in radioGroup1 changes.
     */
    private void onSkuRadioChanged (RadioGroup rG, int checkedId) {
        populateSkuButtons();
    }

    /**
     * Runs when acknowledging a new purchase finishes. On response code 0 it grants the tier:
     * every 10k id sets top10kOwned plus "top10k_owned" and "last_top10k_owned", and every 100k id
     * sets the matching 100k values. It then uploads and logs the purchase. A failed
     * acknowledgement grants nothing here.
     */
    private void onPurchaseAcknowledged(String sku, String purchase_token_sub, String wallet_sub, BillingResult billingResult) {
        if (billingResult.getResponseCode() == 0) {

            SharedPreferences shPref = getSharedPreferences(MainActivity.class.getSimpleName(), 0);
            SharedPreferences.Editor shEd = shPref.edit();

            if (sku.equals("top_10k_v2")) {
                top10kOwned = true;
                shEd.putBoolean("top10k_owned", true);
                shEd.putBoolean("last_top10k_owned", true);
                shEd.apply();
            }
            if (sku.equals("top_100k_v2")) {
                top100kOwned = true;
                shEd.putBoolean("top100k_owned", true);
                shEd.putBoolean("last_top100k_owned", true);
                shEd.apply();
            }
            if (sku.equals("top_10k_annual_v2")) {
                top10kOwned = true;
                shEd.putBoolean("top10k_owned", true);
                shEd.putBoolean("last_top10k_owned", true);
                shEd.apply();
            }
            if (sku.equals("top_100k_annual_v2")) {
                top100kOwned = true;
                shEd.putBoolean("top100k_owned", true);
                shEd.putBoolean("last_top100k_owned", true);
                shEd.apply();
            }
            if (sku.equals("top_10k_annual_v3")) {
                top10kOwned = true;
                shEd.putBoolean("top10k_owned", true);
                shEd.putBoolean("last_top10k_owned", true);
                shEd.apply();
            }
            if (sku.equals("top_100k_annual_v3")) {
                top100kOwned = true;
                shEd.putBoolean("top100k_owned", true);
                shEd.putBoolean("last_top100k_owned", true);
                shEd.apply();
            }
            if (sku.equals("top_10k_lifetime")) {
                top10kOwned = true;
                shEd.putBoolean("top10k_owned", true);
                shEd.putBoolean("last_top10k_owned", true);
                shEd.apply();
            }
            if (sku.equals("top_100k_lifetime")) {
                top100kOwned = true;
                shEd.putBoolean("top100k_owned", true);
                shEd.putBoolean("last_top100k_owned", true);
                shEd.apply();
            }
            // The upload result only sets a flag in another preference file, so the grant above
            // never waits for the server.
            new UploadSubscriptionTask(userId, purchase_token_sub, wallet_sub, sku).execute(new Context[]{this});

            // Finds the position of the purchased id in skuIds. The last id containing sku wins,
            // and index 0 is used when none matches, so the logged price and currency come from
            // that entry.
            int index = 0;
            int tempIndex = 0;
            AppEventsLogger logger;

            for (String someSku : (ArrayList<String>) skuIds) {
                if (someSku.contains(sku)) {
                    tempIndex = index;
                }
                index++;
            }
            index = tempIndex;

            logger = AppEventsLogger.newLogger(this);
            // Prices are stored in micros, so dividing by 1,000,000 gives the amount; for example,
            // 2,990,000 becomes 2.99 in the stored currency code.
            logger.logPurchase(
                    BigDecimal.valueOf(((long) skuPrices.get(index)
                            / 1000000.0)),
                    Currency.getInstance((String) skuCurrencies.get(index)));
            logger.flush();
        }
    }

    /**
     * In-memory copies of the owned preferences, loaded in onCreate and read by onResume; a grant
     * updates both.
     */
    private boolean top10kOwned = false;

    private boolean top100kOwned = false;

    /**
     * Only purchases in the PURCHASED state are handled, so pending ones are skipped until a later
     * update, and only the first sku of each purchase counts.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                  List purchases) {

        if (billingResult.getResponseCode() == 0) {
            if (purchases != null) {
                for (Purchase purchase : (List<Purchase>) purchases) {

                    ArrayList skus = purchase.getSkus();
                    String sku = (String) skus.get(0);
                    String purchase_token_sub = purchase.getPurchaseToken();
                    String wallet_sub = purchase.getOrderId();

                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        // Acknowledge the purchase if it hasn't already been acknowledged.
                        if (!purchase.isAcknowledged()) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            // The acknowledgement callback grants, uploads and logs by itself, so
                            // continue skips the block below to avoid doing it twice.
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, result -> onPurchaseAcknowledged(sku, purchase_token_sub, wallet_sub, result));
                            continue;
                        }
                        // Grant entitlement to the user.
                        SharedPreferences shPref = getSharedPreferences(MainActivity.class.getSimpleName(), 0);
                        SharedPreferences.Editor shEd = shPref.edit();

                        // Already acknowledged purchases are granted at once, with the same
                        // id-to-tier mapping as onPurchaseAcknowledged; ids outside this list are
                        // still uploaded and logged but set no flag.
                        if (sku.equals("top_10k_v2")) {
                            top10kOwned = true;
                            shEd.putBoolean("top10k_owned", true);
                            shEd.putBoolean("last_top10k_owned", true);
                            shEd.apply();
                        }
                        if (sku.equals("top_100k_v2")) {
                            top100kOwned = true;
                            shEd.putBoolean("top100k_owned", true);
                            shEd.putBoolean("last_top100k_owned", true);
                            shEd.apply();
                        }
                        if (sku.equals("top_10k_annual_v2")) {
                            top10kOwned = true;
                            shEd.putBoolean("top10k_owned", true);
                            shEd.putBoolean("last_top10k_owned", true);
                            shEd.apply();
                        }
                        if (sku.equals("top_100k_annual_v2")) {
                            top100kOwned = true;
                            shEd.putBoolean("top100k_owned", true);
                            shEd.putBoolean("last_top100k_owned", true);
                            shEd.apply();
                        }
                        if (sku.equals("top_10k_annual_v3")) {
                            top10kOwned = true;
                            shEd.putBoolean("top10k_owned", true);
                            shEd.putBoolean("last_top10k_owned", true);
                            shEd.apply();
                        }
                        if (sku.equals("top_100k_annual_v3")) {
                            top100kOwned = true;
                            shEd.putBoolean("top100k_owned", true);
                            shEd.putBoolean("last_top100k_owned", true);
                            shEd.apply();
                        }
                        if (sku.equals("top_10k_lifetime")) {
                            top10kOwned = true;
                            shEd.putBoolean("top10k_owned", true);
                            shEd.putBoolean("last_top10k_owned", true);
                            shEd.apply();
                        }
                        if (sku.equals("top_100k_lifetime")) {
                            top100kOwned = true;
                            shEd.putBoolean("top100k_owned", true);
                            shEd.putBoolean("last_top100k_owned", true);
                            shEd.apply();
                        }

                        // Each purchase starts its own upload task.
                        new UploadSubscriptionTask(userId, purchase_token_sub, wallet_sub, sku).execute(new Context[]{this});
                        int index = 0;
                        int tempIndex = 0;
                        AppEventsLogger logger;

                        for (String someSku : (ArrayList<String>) skuIds) {
                            if (someSku.contains(sku)) {
                                tempIndex = index;
                            }
                            index++;
                        }
                        index = tempIndex;

                        logger = AppEventsLogger.newLogger(this);
                        logger.logPurchase(
                                BigDecimal.valueOf(((long) skuPrices.get(index)
                                        / 1000000.0)),
                                Currency.getInstance((String) skuCurrencies.get(index)));
                        logger.flush();
                    }
                }
            }
        }
    }

    /**
     * Stored state is read first because the billing setup callback below depends on discountType
     * and the buy handler on userId. An intent with extras but no show_map_button key hides the
     * map button, since Bundle.getBoolean defaults to false; with no extras at all the button
     * stays visible.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences shPref = getSharedPreferences(MainActivity.class.getSimpleName(), 0);

        setContentView(R.layout.inapp_card_tv);

        boolean show_map = true;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            show_map = bundle.getBoolean("show_map_button");
        }

        userId = shPref.getString("android_id_eqn", "0");

        discountType = shPref.getInt("subscription_discount_type", 0);
        top10kOwned = shPref.getBoolean("top10k_owned", false);
        top100kOwned = shPref.getBoolean("top100k_owned", false);

        Typeface roboto_light = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

        ((TextView) findViewById(R.id.textView2)).setTypeface(roboto_light);
        ((TextView) findViewById(R.id.textView4)).setTypeface(roboto_light);
        ((TextView) findViewById(R.id.textView5)).setTypeface(roboto_light);
        ((TextView) findViewById(R.id.textView6)).setTypeface(roboto_light);
        ((TextView) findViewById(R.id.textView7)).setTypeface(roboto_light);

        ((Button) findViewById(R.id.button1)).setOnClickListener(this::onPurchaseClicked);

        Button but2 = findViewById(R.id.button2);

        but2.setOnClickListener(this::onMapClicked);

        if (show_map) but2.setVisibility(View.VISIBLE);
        else but2.setVisibility(View.GONE);

        ((RadioGroup) findViewById(R.id.radioGroup1)).
                setOnCheckedChangeListener(this::onSkuRadioChanged);

        shPref = getSharedPreferences(MainActivity.class.getSimpleName(), 0);

        // Counts default to -1, and the texts are replaced only when both counts are stored.
        // Numbers use locale grouping, so 12345 shows as "12,345" in English.
        int av10k = shPref.getInt("top_10k_available",-1);
        int av100k = shPref.getInt("top_100k_available",-1);

        if (av10k != -1 && av100k != -1) {
            ((TextView) findViewById(R.id.textView6))
                    .setText(String.format(getString(R.string.inapp_available_10k), NumberFormat.getIntegerInstance().format(av10k)));
            ((TextView) findViewById(R.id.textView7))
                    .setText(String.format(getString(R.string.inapp_available_100k), NumberFormat.getIntegerInstance().format(av100k)));
        }

        // enablePendingPurchases lets pending purchases reach onPurchasesUpdated, where they wait
        // until their state becomes PURCHASED.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // Product details are requested only after the connection reports success.
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    billingReady = true;

                    // The lists are cleared first so a repeated setup after a reconnect does not
                    // append duplicate products.
                    displayTitles.clear();
                    skuIds.clear();
                    skuTitles.clear();
                    skuPrices.clear();
                    skuCurrencies.clear();
                    skuTypes.clear();

                    List<String> skuList = new ArrayList<>();
                    skuList.add("top_10k_v2");
                    skuList.add("top_100k_v2");

                    // discountType 0 selects the v2 annual subscriptions; any other value selects
                    // v3.
                    if (discountType == 0) {
                        skuList.add("top_10k_annual_v2");
                        skuList.add("top_100k_annual_v2");
                    } else {
                        skuList.add("top_10k_annual_v3");
                        skuList.add("top_100k_annual_v3");
                    }

                    // Monthly and annual ids share one subscription query; the lifetime ids need a
                    // separate inapp query because each query covers one product type.
                    SkuDetailsParams.Builder pS = SkuDetailsParams.newBuilder();
                    pS.setSkusList(skuList).setType("subs");

                    // query sku details for subs
                    billingClient.querySkuDetailsAsync(pS.build(), this::addSubscriptionSkus);

                    skuList = new ArrayList<>();
                    skuList.add("top_10k_lifetime");
                    skuList.add("top_100k_lifetime");

                    SkuDetailsParams.Builder pI = SkuDetailsParams.newBuilder();
                    pI.setSkusList(skuList).setType("inapp");

                    // query sku details for in_apps
                    billingClient.querySkuDetailsAsync(pI.build(), this::addInAppSkus);

                }
            }

            // Appends each one-time product to all lists. Its display title is the product title,
            // the lifetime text and the bonus text, separated by spaces.
            private void addInAppSkus(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (skuDetailsList != null && skuDetailsList.size() > 0 ) {

                    for (SkuDetails details:skuDetailsList) {
                        String id    = details.getSku();
                        String title = details.getTitle();
                        long price   = details.getPriceAmountMicros();
                        String currency = details.getPriceCurrencyCode();

                        displayTitles.add(title + " " + getString(R.string.inapp_lifetime)+ " " + getString(R.string.inapp_bonus));
                        skuIds.add(id);
                        skuTitles.add(title);
                        skuCurrencies.add(currency);
                        skuPrices.add(price);
                        skuTypes.add("inapp");
                    }
                }
            }

            // Appends each subscription. Ids containing "annual" get the year text and others the
            // month text, appended to the title without a space.
            private void addSubscriptionSkus(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (skuDetailsList != null && skuDetailsList.size() > 0 ) {

                    for (SkuDetails details:skuDetailsList) {
                        String id    = details.getSku();
                        String title = details.getTitle();
                        long price   = details.getPriceAmountMicros();
                        String currency = details.getPriceCurrencyCode();

                        if (id.contains("annual")) {
                            displayTitles.add(title + getString(R.string.inapp_year) + " " + getString(R.string.inapp_bonus));
                        } else {
                            displayTitles.add(title + getString(R.string.inapp_month) + " " + getString(R.string.inapp_bonus));
                        }
                        skuIds.add(id);
                        skuTypes.add("sub");
                        skuTitles.add(title);
                        skuPrices.add(price);
                        skuCurrencies.add(currency);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // After a disconnect, purchases are refused until a later successful setup sets
                // the flag again.
                billingReady = false;
            }

        });

    }

    /**
     * Loaded in onCreate before startConnection, so the setup callback sees the stored value.
     */
    private int discountType = 0;

    /**
     * Shows the congratulation state each time the screen returns. 10k ownership is checked first,
     * so a user owning both tiers sees the 10k text.
     */
    @Override
    protected void onResume() {
        super.onResume();

        TextView textView2 = findViewById(R.id.textView2);

        if (top10kOwned) {
            ImageView img1 = findViewById(R.id.imageView1);
            img1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.top_10k));
            img1.setVisibility(View.VISIBLE);
            textView2.setText(getString((R.string.inapp_congratulation_10k)));
        } else if (top100kOwned) {
            ImageView img1 = findViewById(R.id.imageView1);
            img1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.top_10k));
            img1.setVisibility(View.VISIBLE);
            textView2.setText(getString((R.string.inapp_congratulation_100k)));
        }
    }

    /**
     * Posts one purchase to the server in the background and records in the "no_backup_pref"
     * preferences whether that server update is still outstanding.
     */
    @SuppressWarnings({"UnnecessaryReturnStatement", "AlibabaClassNamingShouldBeCamel"})
    private class UploadSubscriptionTask extends AsyncTask {

        private final String userId;
        private final String purchaseToken;
        private final String walletId;
        private final String sku;
        private int resultCode;

        UploadSubscriptionTask(String userId, String purchaseToken, String walletId, String sku) {
            this.userId = userId;
            this.purchaseToken = purchaseToken;
            this.walletId = walletId;
            this.sku = sku;
        }

        // Sends u_id, token_sub, wallet_sub and sku as a form-encoded POST with 10-second connect
        // and read timeouts. resultCode becomes 0 only when the whole body, read line by line and
        // joined without newlines, equals "ok"; any other body or an IOException sets 1. The
        // returned string is the same in every case.
        protected String upload (Context... context){


            Map<String, String> post_param = new HashMap<>();
            post_param.put("u_id",userId);
            post_param.put("token_sub",purchaseToken);
            post_param.put("wallet_sub",walletId);
            post_param.put("sku",sku);

            String postdata = FormEncoder.encode(post_param);

            HttpURLConnection con = null;

            try {
                con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(getString(R.string.server_name) +
                        "distquake_upload_subscription.php").openConnection());
                con.setDoOutput(true);

                con.setConnectTimeout(10000);
                con.setReadTimeout(10000);

                con.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
                con.setRequestMethod("POST");

                // Fixed-length mode sends the body without buffering it all first; the declared
                // length must match the bytes the writer emits.
                con.setFixedLengthStreamingMode(postdata.getBytes().length);

                PrintWriter out = new PrintWriter(con.getOutputStream());
                out.print(postdata);
                out.close();

                InputStream inputStream = new BufferedInputStream(con.getInputStream());

                BufferedReader bR = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                String line;
                StringBuilder response = new StringBuilder();
                while ((line = bR.readLine()) != null) {
                    response.append(line);
                }
                inputStream.close();

                if (response.toString().equals("ok")) {
                    resultCode = 0;
                } else {
                    resultCode = 1;
                }

            } catch (IOException e) {
                // a failed upload still needs a server update
                resultCode = 1;
                if (e.getMessage() != null) {
                    Log.d("EQN", e.getMessage());
                }
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
            return "COMPLETE!";
        }

        // Sets "update_server2" to true when the upload did not end with resultCode 0, and to
        // false after success, marking whether the server update is still outstanding.
        protected void markServerUpdated (String result){
            super.onPostExecute(result);
            SharedPreferences shPref = getSharedPreferences("no_backup_pref", 0);

            SharedPreferences.Editor shEd = shPref.edit();

            shEd.putBoolean("update_server2", resultCode != 0);
            shEd.apply();

        }



        @Override
        protected Object doInBackground(Object[] objects) {
            return upload((Context[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            markServerUpdated((String) o);
        }
    }



}
