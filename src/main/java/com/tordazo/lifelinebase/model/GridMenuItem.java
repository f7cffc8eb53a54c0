package com.tordazo.lifelinebase.model;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.tordazo.lifelinebase.AnswersLogger;
import com.tordazo.lifelinebase.AudioEngine;
import com.tordazo.lifelinebase.GameBookService;
import com.tordazo.lifelinebase.MenuAction;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.ServerConfigManager;
import com.tordazo.lifelinebase.utils.ButtonEffect;

/**
 * Grid cell (layout grid_item) for one GridItem: the image from a drawable or the cloud, the
 * title overlay, title and description, the carousel's corner badges and a cost tag for chapters
 * still to buy. A tap is logged with the item's grid position and runs its MenuAction.
 */
public class GridMenuItem extends RecyclerView.ViewHolder implements View.OnClickListener {
    private static final String TAG = "GridMenuItem";

    private final View imageContainer;
    private final ImageView image;
    private final TextView titleOverlay;
    private final TextView title;
    private final TextView description;
    private final ImageView textOnlyTag;
    private final ImageView badge;
    private final View costContainer;
    private final ImageView costIcon;
    private final TextView costText;
    private GridItem item;

    public GridMenuItem(View itemView) {
        super(itemView);
        imageContainer = itemView.findViewById(R.id.grid_item_image_container);
        image = (ImageView) itemView.findViewById(R.id.grid_item_image);
        titleOverlay = (TextView) itemView.findViewById(R.id.grid_item_title_overlay);
        title = (TextView) itemView.findViewById(R.id.grid_item_title);
        description = (TextView) itemView.findViewById(R.id.grid_item_description);
        textOnlyTag = (ImageView) itemView.findViewById(R.id.grid_item_text_only_tag);
        badge = (ImageView) itemView.findViewById(R.id.grid_item_badge);
        costContainer = itemView.findViewById(R.id.grid_item_cost_container);
        costIcon = (ImageView) itemView.findViewById(R.id.grid_item_cost_icon);
        costText = (TextView) itemView.findViewById(R.id.grid_item_cost_text);

        itemView.setOnClickListener(this);
        ButtonEffect.pressEffect(itemView);
    }

    public void setItem(GridItem item, Context context) {
        this.item = item;
        setSize(item, context);
        setImage(item, context);
        setText(titleOverlay, item.getTitleOverlay());
        setText(title, item.getTitle());
        setText(description, item.getDescription());

        // Badges as on the carousel: the text-only tag for text chapters, then "new chapter"
        // for a book with a new chapter, else "new".
        GameBook book = findBook(item);
        boolean textOnly = book != null && ("text".equals(book.getType()) || "legacy".equals(book.getType()));
        textOnlyTag.setVisibility(textOnly ? View.VISIBLE : View.GONE);
        if (item.isNewChapter()) {
            badge.setImageResource(R.drawable.tag_new_chapter_corner);
            badge.setVisibility(View.VISIBLE);
        } else if (item.isNew()) {
            badge.setImageResource(R.drawable.tag_new_corner);
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }

        if (item.isPurchasable()) {
            costContainer.setVisibility(View.VISIBLE);
            costIcon.setVisibility(item.getCost() == 0 ? View.GONE : View.VISIBLE);
            costText.setText(item.getCost() == 0 ? "FREE" : Integer.toString(item.getCost()));
        } else {
            costContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if (item == null || item.getAction() == null) {
            return;
        }
        AudioEngine.playSoundHelper(R.raw.button_tap, null);
        new MetricsObj("grid_item_tapped")
                .withDetails1(item.getMenu())
                .withDetails2(item.getGroup())
                .withGridItemData(item)
                .send(new AnswersLogger());
        item.getAction().doAction();
    }

    /**
     * A span-width tile fills its column (times the item scale) and takes its height from the
     * type's shape once the column width is known. Other tiles are sized in grid cells of a third
     * of the screen width: width x height cells with dynamic sizing, else one cell wide.
     */
    private void setSize(final GridItem item, Context context) {
        final float ratio = item.getType() == GridItem.Type.RECT ? 0.5f : 1f;
        final ViewGroup.LayoutParams params = imageContainer.getLayoutParams();
        if (item.isUseSpanWidth()) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            imageContainer.setLayoutParams(params);
            itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int width = itemView.getWidth();
                    if (width == 0) {
                        return;
                    }
                    itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    params.width = (int) (width * item.getItemScale());
                    params.height = (int) (params.width * ratio);
                    imageContainer.setLayoutParams(params);
                }
            });
        } else {
            int cell = (int) (context.getResources().getDisplayMetrics().widthPixels / 3 * item.getItemScale());
            if (item.isDynamicSizing()) {
                params.width = cell * Math.max(1, item.getWidth());
                params.height = cell * Math.max(1, item.getHeight());
            } else {
                params.width = cell;
                params.height = (int) (cell * ratio);
            }
            imageContainer.setLayoutParams(params);
        }
    }

    /**
     * A drawable when one is set; otherwise the image path under the cloud URL (a full URL is
     * used as it is), loaded the way the carousel loads its pages.
     */
    private void setImage(GridItem item, Context context) {
        if (item.getImageResource() != -1) {
            image.setImageResource(item.getImageResource());
            return;
        }
        String url = item.getImageURL();
        if (url == null) {
            image.setImageResource(R.drawable.placeholder_square);
            return;
        }
        if (!url.startsWith("http")) {
            url = ServerConfigManager.getInstance().getCloudURL() + url;
        }
        try {
            Glide.with(context)
                    .load(url)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                    .apply(RequestOptions.formatOf(DecodeFormat.PREFER_RGB_565))
                    .apply(RequestOptions.downsampleOf(DownsampleStrategy.AT_MOST))
                    .apply(RequestOptions.errorOf(R.drawable.placeholder_square))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(image);
        } catch (Exception e) {
            Log.e(TAG, "Unable to load grid image " + url);
            e.printStackTrace();
        }
    }

    private static void setText(TextView view, String text) {
        if (text == null || text.equals("")) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The chapter or book the tile stands for: from a play_game action's "game___index___chapterID",
     * an open_chapter_details action's gamebook ID, or else the item data as a chapter key.
     */
    private static GameBook findBook(GridItem item) {
        GameBookService service = GameBookService.getInstance();
        MenuAction action = item.getAction();
        try {
            if (action.getActionType() == MenuAction.actionType.playGame) {
                String[] parts = action.getData().split("___");
                if (parts.length >= 3) {
                    return service.getGamebookByChapterID(Integer.parseInt(parts[2]));
                }
            } else if (action.getActionType() == MenuAction.actionType.openChapterDetails) {
                return service.getGamebookForGamebookID(Integer.parseInt(action.getData()));
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to read chapter from item data " + (action == null ? null : action.getData()));
        }
        return item.getData() == null ? null : service.getGamebookByChapterKey(item.getData());
    }
}
