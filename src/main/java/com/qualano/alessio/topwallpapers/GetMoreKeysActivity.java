/*
 * Screen where the user earns or buys keys: free keys come from a rewarded ad, a once-per-day
 * share and a one-time rate-us tap, and paid keys come from in-app products loaded through
 * BillingHelper. BillingEvents drives the paid side: once billing is ready it shows the buy button
 * and queries the products, which are sorted by price into keyProducts and turned into radio
 * buttons inside the buy dialog. A confirmed choice starts the purchase flow, purchase updates
 * record each consumable's token, and onPurchased maps that token back to a product to add its key
 * amount. updateViews runs on create and on every resume, so the share and rate-us options hide
 * once used.
 */
package com.qualano.alessio.topwallpapers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.qualano.alessio.topwallpapers.billing.BillingHelper;
import com.qualano.alessio.topwallpapers.common.AppUtils;
import com.qualano.alessio.topwallpapers.common.BaseActivity2;
import com.qualano.alessio.topwallpapers.common.PremiumUnlocker;
import com.qualano.alessio.topwallpapers.download.ImageDownloadTask;
import com.qualano.alessio.topwallpapers.model.SkuRowData;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every reward path here ends in keys.add with an amount; keys itself comes from BaseActivity2.
 */
public class GetMoreKeysActivity extends BaseActivity2 {
    private static final String TAG = GetMoreKeysActivity.class.getSimpleName();

    private RewardedAd rewardedAd;
    private BillingHelper billingHelper;
    /**
     * Filled in onPurchasesUpdated and read in onPurchased, so a purchase token must be recorded
     * here before its key amount can be added.
     */
    private Map<String, String> skusByPurchaseToken;
    /**
     * Products in ascending price order; its indexes match the radio button ids minus 583.
     */
    private ArrayList<SkuRowData> keyProducts;
    private View shareButton;
    private View rateUsView;
    private ImageView rateUsImage;
    /**
     * Set only when the buy dialog is built, so addRadioButtons does nothing until then.
     */
    private RadioGroup keysRadioGroup;

    private void addRadioButtons() {
        // Either side can arrive first: products come back asynchronously and the group only
        // exists once the dialog is built, so this method is called from both places and returns
        // until both are present.
        if (keyProducts == null || keysRadioGroup == null) {
            return;
        }

        Typeface tfLight = ResourcesCompat.getFont(getApplicationContext(), R.font.montserrat_semibold);

        // Button ids are offset by 583 so the checked id maps back to the product index
        for (int i = 0; i < keyProducts.size(); i++) {
            RadioButton rb = new RadioButton(getApplicationContext());
            rb.setText(keyProducts.get(i).toString());
            // Example: the third product (i = 2) gets id 585, and onBuyConfirmed subtracts 583 to
            // get back to index 2.
            rb.setId(i + 583);
            rb.setTextColor(Color.BLACK);
            rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            rb.setTypeface(tfLight);
            rb.setPadding(0, 25, 0, 25);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                rb.setButtonTintList(ContextCompat.getColorStateList(getApplicationContext(), R.color.single_choice_state_list));
                rb.invalidate();
            }
            keysRadioGroup.addView(rb);
        }

        // Preselects the first button, which is the cheapest product because of the sort in
        // loadSkus.
        keysRadioGroup.check(583);
    }

    private void queryProducts() {
        // A fresh list on each query, so results from an earlier query are not mixed in.
        keyProducts = new ArrayList<>();

        List<String> skuList = getKeySkus();
        loadSkus(keyProducts, skuList, "inapp");
    }

    private void saveShareDate() {
        // getPreferences is private to this activity, so SHARE_DATE is read back only by
        // wasSharedToday here.
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stores the time in epoch milliseconds; commit writes it synchronously before returning.
        editor.putLong("SHARE_DATE", new Date().getTime());
        editor.commit();
    }

    private void setVoted() {
        AppUtils.setFlag(this, "HAS_VOTED");
    }

    private void showBuyButton() {
        View buyButton = findViewById(R.id.buy_keys_button);
        buyButton.setVisibility(View.VISIBLE);
    }

    private void updateViews() {
        // The share button stays hidden for the rest of the calendar day after a completed share.
        boolean shared = wasSharedToday();
        if (shared) {
            shareButton.setVisibility(View.GONE);
        } else {
            shareButton.setVisibility(View.VISIBLE);
        }

        int weightSum;
        boolean hasVote = hasVoted();
        if (hasVote) {
            // Rate-us hidden leaves three weighted buttons in the row; shown, it makes four.
            weightSum = 3;
            rateUsView.setVisibility(View.GONE);
        } else {
            rateUsView.setVisibility(View.VISIBLE);
            weightSum = 4;
            Context context = getApplicationContext();
            // The image is downloaded again into app-private storage each time this branch runs,
            // including on every resume before the user votes.
            final File imageFile = new File(context.getFilesDir(), "imageblitzkriegbop");

            ImageDownloadTask.DownloadListener imageDownloadListener = new ImageDownloadTask.DownloadListener() {
                @Override
                public void onProgressChanged(Integer percent) {
                }

                @Override
                public void onDownloadFinished(boolean downloadComplete) {
                    // The image is only shown when the download reports completion and the file is
                    // really on disk; otherwise the view keeps its current content.
                    if (downloadComplete && imageFile != null && imageFile.exists()) {
                        loadImage(context, imageFile, rateUsImage);
                    }
                }
            };
            ImageDownloadTask downloadTask = new ImageDownloadTask(context, imageDownloadListener, imageFile);
            downloadTask.execute(getString(R.string.link_image_walloop));
        }

        LinearLayout llButtons = findViewById(R.id.ll_buttons);
        llButtons.setWeightSum(weightSum);

        // Converts 16dp to pixels, rounding to nearest: with density 2.0, 16 × 2.0 + 0.5 = 32.5
        // truncates to 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density + 0.5f);
        findViewById(R.id.ll_buttons).setPadding(padding, 0, padding, 0);
    }

    private void loadImage(Context context, File imageFile, ImageView imageView) {
        String path = AppUtils.getFilePath(imageFile);
        if (context != null) {
            // Glide is skipped when there is no context; the placeholder shows while the file is
            // decoded, then crossfades to the image.
            RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(path);
            requestBuilder.transition(new DrawableTransitionOptions().crossFade());
            requestBuilder.apply(new RequestOptions().placeholder(R.drawable.loading_placeholder));
            requestBuilder.into(imageView);
        }
    }

    private void loadSkus(final List<SkuRowData> keyProducts, final List<String> skuList, final String type) {
        billingHelper.querySkuDetailsAsync(type, skuList, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                // Response code 0 is the Play Billing OK code; any other code is only logged, and
                // no buttons are added.
                if (responseCode != 0) {
                    Log.w(TAG, "Unsuccessful query for type: " + type
                            + ". Error code: " + responseCode);
                }
                else if (skuDetailsList != null && skuDetailsList.size() > 0) {
                    // Sorts by price in micros, ascending: a product at 990000 micros comes before
                    // one at 2990000.
                    Collections.sort(skuDetailsList, new Comparator<SkuDetails>() {
                        @Override
                        public int compare(SkuDetails t1, SkuDetails t0) {
                            return t1.getPriceAmountMicros() < t0.getPriceAmountMicros() ? -1 :
                                    t1.getPriceAmountMicros() > t0.getPriceAmountMicros() ? 1 : 0;
                        }
                    });
                    for (SkuDetails skuDetails : skuDetailsList) {
                        keyProducts.add(new SkuRowData(skuDetails, type));
                    }
                    // Rebuilds the radio buttons now that prices are known; this is a no-op if the
                    // dialog has not been opened yet.
                    addRadioButtons();
                }
            }
        });
    }

    private RewardedAd createRewardedAd() {
        RewardedAd rewardedAd = new RewardedAd(this,
                getString(R.string.admob_reward_video_id));
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                // Ad successfully loaded.
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                // Ad failed to load.
            }
        };
        // Loading starts immediately; the watch button checks isLoaded before showing, so a failed
        // load only produces the not-loaded toast.
        rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
        return rewardedAd;
    }

    private List<String> getKeySkus() {
        // The product ids queried from the store, with unlock_all as a non-consumable and the rest
        // consumable key packs.
        List<String> skuList = new ArrayList<>();
        skuList.add("unlock_all");
        skuList.add("dieci");
        skuList.add("trenta");
        skuList.add("cinquanta");
        skuList.add("cento");
        skuList.add("duecinquanta");
        return skuList;
    }

    private boolean wasSharedToday() {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        long lastShareTime = sharedPreferences.getLong("SHARE_DATE", -1);
        // -1 is the default when no share has ever been saved.
        if (lastShareTime == -1) return false;
        Calendar c1 = Calendar.getInstance(); // today
        c1.setTime(new Date());
        Calendar c2 = Calendar.getInstance();
        c2.setTime(new Date(lastShareTime));

        // Compares calendar dates in the device's local time zone, not a 24-hour window: a share
        // at 23:50 is no longer "today" at 00:10 the next day.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
                c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) &&
                c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
    }

    private boolean hasVoted() {
        return AppUtils.isFlagSet(this, "HAS_VOTED");
    }

    private AlertDialog createBuyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_buy, null);

        // How we want to appear in the window
        builder.setView(dialogView);

        // A new group is looked up every time the dialog is built, so the buttons are recreated
        // for each opening.
        keysRadioGroup = dialogView.findViewById(R.id.buy_keys_radio_group);

        addRadioButtons();

        final AlertDialog dialog = builder.create();

        dialogView.findViewById(R.id.confirm_buy_keys_button).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBuyConfirmed(dialog, view);
                    }
                });
        dialogView.findViewById(R.id.cancel_buy_keys).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

        // Transparent window background so only the inflated layout's own shape is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    public void onBuyConfirmed(AlertDialog dialog, View ignore) {
        // The checked id is mapped back to the product by removing the 583 offset used in
        // addRadioButtons.
        int buyKeyId = keysRadioGroup.getCheckedRadioButtonId();
        SkuRowData keyProduct = keyProducts.get(buyKeyId - 583);

        // Keys are not added here; they are added later from the billing callbacks once the
        // purchase is reported.
        billingHelper.initiatePurchaseFlow(keyProduct.getSku(), null, "inapp");
        dialog.dismiss();
    }

    public void onShareClicked(View v) {
        boolean shared = wasSharedToday();
        // A second tap on the same day does nothing.
        if (!shared) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Walloop");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Walloop is the first collection of Amoled 3D Live Wallpapers and Backgrounds HD/4K with low battery consumption, for free. https://play.google.com/store/apps/details?id=com.example.walloop \n" +
                    "#LiveWallpaper #Wallpaper #Walloop #Anime #Goku #4k #Android");
            sendIntent.setType("text/plain");
            // Request code 85 lets onActivityResult recognise the share result.
            startActivityForResult(sendIntent, 85);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The key and the share date are recorded only when the share activity reports RESULT_OK,
        // so a cancelled share gives nothing and the button stays visible.
        if (requestCode == 85 && resultCode == RESULT_OK) {
            keys.add(1);
            saveShareDate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_get_more_keys);

        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        String toolbarTitle = getString(R.string.app_name);
        setToolbarTitle(toolbar, toolbarTitle.toUpperCase());
        setupToolbarViews();

        rewardedAd = createRewardedAd();

        // BillingEvents reacts once the helper is ready; the buy button becomes visible only then.
        billingHelper = new BillingHelper(this, new BillingEvents());
        skusByPurchaseToken = new HashMap<>();

        findViewById(R.id.watch_video_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rewardedAd.isLoaded()) {
                    Activity activityContext = GetMoreKeysActivity.this;
                    RewardedAdCallback adCallback = new RewardedAdCallback() {
                        @Override
                        public void onRewardedAdOpened() {
                            // Ad opened.
                        }

                        @Override
                        public void onRewardedAdClosed() {
                            // Ad closed.
                            rewardedAd = createRewardedAd();
                        }

                        @Override
                        public void onUserEarnedReward(RewardItem reward) {
                            // User earned reward.
                            keys.add(reward.getAmount());
                        }

                        @Override
                        public void onRewardedAdFailedToShow(int errorCode) {
                            // Ad failed to display
                        }
                    };
                    rewardedAd.show(activityContext, adCallback);
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.rewarded_video_not_loaded),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        View buyKeysBtn = findViewById(R.id.buy_keys_button);
        buyKeysBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog alert = createBuyDialog();
                alert.show();
            }
        });
        TextView buyKeysBody = findViewById(R.id.body_buy_keys);
        // The system line separator is passed as a format argument to the string resource.
        buyKeysBody.setText(getString(R.string.buy_keys_unlock_all,
                System.getProperty("line.separator")));

        shareButton = findViewById(R.id.share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onShareClicked(view);
            }
        });

        rateUsImage = findViewById(R.id.rate_us_image);
        rateUsView = findViewById(R.id.rate_us);
        rateUsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openRateUs(getApplicationContext());
                // The flag hides this view on the next updateViews, and one key is added straight
                // away, with nothing checking that a rating was actually left.
                setVoted();
                keys.add(1);
            }
        });

        updateViews();

        // Records that this screen has been opened at least once.
        AppUtils.setFlag(getApplicationContext(), "has_opened_get_key_activity");

        String deviceLanguage = Locale.getDefault().getLanguage();
        // Language-specific size adjustments for text in the layout; any other language keeps the
        // layout's sizes.
        if (deviceLanguage.equals(new Locale("de").getLanguage())) {
            TextView tv = findViewById(R.id.title_free_keys);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
            TextView tv1 = findViewById(R.id.title_one_free_keys);
            tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        } else if (deviceLanguage.equals(new Locale("fr").getLanguage())) {
            TextView tv = findViewById(R.id.body_free_keys);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        } else if (deviceLanguage.equals(new Locale("ja").getLanguage())) {
            TextView tv = findViewById(R.id.rate_us_textview);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        } else if (deviceLanguage.equals(new Locale("pl").getLanguage())) {
            TextView tv = findViewById(R.id.body_free_keys);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        } else if (deviceLanguage.equals(new Locale("pt").getLanguage())) {
            TextView tv = findViewById(R.id.body_free_keys);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        } else if (deviceLanguage.equals(new Locale("ru").getLanguage())) {
            TextView tv = findViewById(R.id.title_free_keys);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21f);
            tv = findViewById(R.id.body_free_keys);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tv.getLayoutParams();
            // 32dp converted to pixels for the current display, used as the top margin of the
            // free-keys body text.
            int margin_top_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32,
                    getResources().getDisplayMetrics());
            layoutParams.setMargins(0, margin_top_px, 0, 0);
            tv.setLayoutParams(layoutParams);
            tv = findViewById(R.id.title_one_free_keys);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
            tv = findViewById(R.id.body_one_free_key);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            layoutParams = (RelativeLayout.LayoutParams) tv.getLayoutParams();
            margin_top_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                    getResources().getDisplayMetrics());
            layoutParams.setMargins(0, margin_top_px, 0, 0);
            tv.setLayoutParams(layoutParams);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_get_more_keys, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private class BillingEvents implements BillingHelper.BillingListener {
        @Override
        public void onReady() {
            // The buy button and the product list both wait until billing is ready.
            showBuyButton();
            queryProducts();
        }

        @Override
        public void onPurchased(String purchaseToken, int billingResponse) {
            // Any non-OK response ends here, so no keys are added.
            if (billingResponse != 0) {
                return;
            }
            // The token was put in the map by onPurchasesUpdated; the product found decides the
            // amount, for example "cinquanta" adds 50.
            String sku = skusByPurchaseToken.get(purchaseToken);
            switch (sku) {
                case "dieci":
                    keys.add(10);
                    break;
                case "trenta":
                    keys.add(30);
                    break;
                case "cinquanta":
                    keys.add(50);
                    break;
                case "cento":
                    keys.add(100);
                    break;
                case "duecinquanta":
                    keys.add(250);
                    break;
                case "ottocento":
                    keys.add(800);
                    break;
            }
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // The switch compares purchase.d() with the product ids: unlock_all calls
            // PremiumUnlocker.unlockAll without consuming, and each key pack records its token and
            // is sent to consumeAsync.
            for (Purchase purchase : purchases) {
                switch (purchase.d()) {
                    case "unlock_all":
                        PremiumUnlocker.unlockAll();
                        break;
                    case "dieci":
                        skusByPurchaseToken.put(purchase.getPurchaseToken(), purchase.d());
                        billingHelper.consumeAsync(purchase.getPurchaseToken());
                        break;
                    case "trenta":
                        skusByPurchaseToken.put(purchase.getPurchaseToken(), purchase.d());
                        billingHelper.consumeAsync(purchase.getPurchaseToken());
                        break;
                    case "cinquanta":
                        skusByPurchaseToken.put(purchase.getPurchaseToken(), purchase.d());
                        billingHelper.consumeAsync(purchase.getPurchaseToken());
                        break;
                    case "cento":
                        skusByPurchaseToken.put(purchase.getPurchaseToken(), purchase.d());
                        billingHelper.consumeAsync(purchase.getPurchaseToken());
                        break;
                    case "duecinquanta":
                        skusByPurchaseToken.put(purchase.getPurchaseToken(), purchase.d());
                        billingHelper.consumeAsync(purchase.getPurchaseToken());
                        break;
                    case "ottocento":
                        skusByPurchaseToken.put(purchase.getPurchaseToken(), purchase.d());
                        billingHelper.consumeAsync(purchase.getPurchaseToken());
                        break;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Destroying helper.");
        // The helper may be null if the activity is destroyed before onCreate created it.
        if (billingHelper != null) {
            billingHelper.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs again after returning from the share sheet or rating page, so used options are
        // hidden.
        updateViews();

        // Purchases are queried only once the billing client reports code 0, which is the OK code.
        if (billingHelper != null && billingHelper.getBillingClientResponseCode() == 0) {
            billingHelper.queryPurchases();
        }
    }
}
