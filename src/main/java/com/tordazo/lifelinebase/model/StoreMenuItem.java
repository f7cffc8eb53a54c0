/*
 * Shows one store package as a RecyclerView row and runs its purchase flow when tapped. The
 * setters fill the views, and the caller must also provide the context, the product id and,
 * through setCurrencyCostIcon, the currency type, because onClick needs all three. A tap on a
 * "crystals" row first compares the package's coin cost from ProductManager with the player's
 * coins and shows a warning if short. Otherwise a confirmation dialog opens: its yes button passes
 * the product to PurchaseManager, as a coin purchase for "coins" and as a crystal purchase for any
 * other type, and its no button shows a cancel notice.
 */
package com.tordazo.lifelinebase.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigfishgames.bfglib.bfgreporting.bfgGameReporting;
import com.tordazo.lifelinebase.PlayerService;
import com.tordazo.lifelinebase.ProductManager;
import com.tordazo.lifelinebase.PurchaseManager;
import com.tordazo.lifelinebase.R;

public class StoreMenuItem extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final TextView currencyPackageTitle;
    private final ImageView currencyPackageImage;
    private final TextView currencyAmountText;
    private final TextView currencyCostText;
    private final ImageView currencyCostIcon;
    private final RelativeLayout packBackground;
    private final LinearLayout headerBackground;
    private final TextView savingsText;
    private final LinearLayout savingsContainer;
    private final LinearLayout currencyPackInnerLayout;
    /**
     * productID and type stay null until the caller sets them; onClick returns early while either
     * is null.
     */
    private String productID;
    private String type;
    /**
     * Used for every dialog and purchase call; the constructor leaves it null, so setContext must
     * run before the row can be tapped.
     */
    private Context context;


    public StoreMenuItem(View itemView) {
        super(itemView);

        //bind views
        currencyPackageTitle = (TextView) itemView.findViewById(R.id.currency_package_title);
        currencyPackageImage = (ImageView) itemView.findViewById(R.id.currency_package_image);
        currencyAmountText = (TextView) itemView.findViewById(R.id.currency_amount_text);
        currencyCostText = (TextView) itemView.findViewById(R.id.currency_cost_text);
        currencyCostIcon = (ImageView) itemView.findViewById(R.id.currency_cost_icon);
        packBackground = (RelativeLayout) itemView.findViewById(R.id.pack_background);
        headerBackground = (LinearLayout) itemView.findViewById(R.id.header_background);
        savingsText = (TextView) itemView.findViewById(R.id.savings_text);
        savingsContainer = (LinearLayout) itemView.findViewById(R.id.savings_container);
        currencyPackInnerLayout = (LinearLayout) itemView.findViewById(R.id.currency_pack_inner_layout);

        // The whole row is the click target, so a tap anywhere on the item reaches onClick.
        itemView.setOnClickListener(this);
    }



        @Override
        public void onClick(View view) {
            Log.d("StoreMenuItem","Tapped grid menu item");

            // A row tapped before its product id and type are set does nothing instead of opening
            // a dialog with missing data.
            if(productID == null || type == null || currencyPackageTitle == null || currencyCostText == null) {
                return;
            }

            //crystal packages are paid for with coins - check the player has enough
            if(type.equals("crystals")) {
                ProductManager pm = ProductManager.getInstance();

                Product crystalPackage = pm.getPackageForProductID(productID);
                // Crystal packs are priced in coins: a cost of 50 with 30 coins shows the warning
                // and stops, while exactly 50 coins passes because the check is strictly greater.
                int numCoinsNeeded = crystalPackage.getCostInteger();

                //insufficient coins
                if (numCoinsNeeded > PlayerService.getInstance().getCurrentPlayer().getCoins()) {
                    showInsufficientCoins();
                    return;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            Resources resources = getContext().getResources();

            //set message based on button purpose - does it buy crystals or coins?
            if(type.equals("crystals")) {
                // Both format strings take two placeholders, filled with the title and cost text
                // the row shows at the moment of the tap.
                builder.setMessage(String.format(resources.getString(R.string.iap_crystal_confirm_text), currencyPackageTitle.getText(),currencyCostText.getText()))
                        .setTitle(R.string.iap_product_purchase_confirmation_title);
            } else {
                // Any type other than "crystals" gets the coin wording.
                builder.setMessage(String.format(resources.getString(R.string.iap_coins_confirm_text), currencyPackageTitle.getText(),currencyCostText.getText()))
                        .setTitle(R.string.iap_product_purchase_confirmation_title);
            }


            // Add the buttons
            builder.setPositiveButton("YES!", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Only "coins" goes to purchaseProduct; every other type goes to
                    // purchaseCrystals.
                    if(type.equals("coins")) {
                        PurchaseManager.getInstance(context).purchaseProduct(productID, context);
                    } else {
                        Log.d("StoreMenuItem","Purchase CRYSTAL PACKAGE");
                        PurchaseManager.getInstance(context).purchaseCrystals(productID, context);
                    }
                    dialog.dismiss();
                }
            });
            // Declining does more than close the dialog: it opens a second dialog telling the
            // player the purchase was cancelled.
            builder.setNegativeButton("No...", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //cancelled
                    showCancelDialog();
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

    }

    /**
     * Shows a one-button notice whose OK button only dismisses it.
     */
    private void showCancelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.iap_product_purchase_cancel)
                .setTitle(R.string.iap_product_purchase_cancel_title);

        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showInsufficientCoins() {
        // Records a not_enough_coins placement with the reporting library before warning the
        // player.
        bfgGameReporting.sharedInstance().logCustomPlacement("not_enough_coins");
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
        builder.setMessage(R.string.insufficient_coins)
                .setTitle(R.string.insufficient_coins_title);

        // The listener is empty because an AlertDialog button closes the dialog by itself.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }


    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }


    public void setTitle(String title) {
        if(currencyPackageTitle != null)
        {
            this.currencyPackageTitle.setText(title);
        }
    }

    public void setCurrencyPackageImageResource(int resourceID) {
        // A resourceID of -1 skips the update, so the view keeps the image it already has.
        if(resourceID == -1) {
            return;
        }

        if(currencyPackageImage != null)
        {
            currencyPackageImage.setImageResource(resourceID);
        }
    }

    public void setCurrencyCostText(String cost) {
        currencyCostText.setText(cost);
    }
    public void setCurrencyAmountText(Integer amount) {
        // amount must be non-null; 500, for example, is shown as the text "500".
        currencyAmountText.setText(amount.toString());
    }

    public void setSavingsAmountText(Integer savings) {
        if (savingsText != null) {
            // A savings value of 20 renders as "+ 20% EXTRA!" with EXTRA in bold; the %% in the
            // format becomes a literal percent sign.
            Spanned spanString = Html.fromHtml(String.format("+ %d%% <b>EXTRA</b>!", savings), null, null);
            savingsText.setText(spanString);
        }
        if (savingsContainer != null) {
            // The container is shown on every call, which undoes an earlier hideSavingsAmount on
            // the same row.
            savingsContainer.setVisibility(View.VISIBLE);
        }
    }

    public void hideSavingsAmount() {
        if(savingsContainer != null)
        {
            // INVISIBLE rather than GONE keeps the container's space, so rows with and without
            // savings stay the same height.
            savingsContainer.setVisibility(View.INVISIBLE);
        }
    }
    public void setCurrencyCostIcon(String type ) {
        // Besides choosing the icon, this stores the type that onClick and the purchase buttons
        // branch on; type must be non-null.
        this.type = type;
        if(type.equals("coins"))
        {
            // Coin packs hide the cost icon and give up its space; any other type shows it.
            currencyCostIcon.setVisibility(View.GONE);
        }
        else
        {
            currencyCostIcon.setVisibility(View.VISIBLE);
        }
    }

    private Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setBackgroundImage(int resourceID) {
        packBackground.setBackgroundResource(resourceID);
    }

    public void setHeaderImage(int resourceID) {
        headerBackground.setBackgroundResource(resourceID);
    }

    public void particles() {
    }

    public void setPackageCostContainerBackground(int resourceID) {
        currencyPackInnerLayout.setBackgroundResource(resourceID);
    }

    public void updateBigItemImage() {
        // Looked up at call time instead of in the constructor; if the row's layout has no such
        // view, nothing changes.
        final ImageView bigItemImage = (ImageView) itemView.findViewById(R.id.big_coin_pack_image);

        if(bigItemImage != null) {
            ViewTreeObserver vto = itemView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver vto = itemView.getViewTreeObserver();
                    // The listener is removed on its first call, so the height is set only once
                    // even though setLayoutParams starts another layout pass.
                    vto.removeOnGlobalLayoutListener(this);

                    ViewGroup.LayoutParams params = bigItemImage.getLayoutParams();
                    int width = bigItemImage.getWidth();
                    float aspectRatio = 0.39637306f;
                    // Height follows width at a fixed ratio: a width of 1000 px gives (int)(1000 *
                    // 0.39637306), which is 396 px.
                    int height = (int) (width * aspectRatio);
                    params.height = height;
                    bigItemImage.setLayoutParams(params);
                }
            });
        }

    }
}
