/*
 * Shows a swipeable carousel of pages, one per entry in a MenuAction array that must be set with
 * setResources before the pager asks for its count. Each page is inflated from pager_item and
 * shows either a bundled drawable or an image that Glide fetches from the cloud URL joined with
 * the entry's path. Play-game and chapter-details entries also get corner badges from handleTags.
 * If interactable is true when a page is built, tapping its image logs the position and item
 * details, then runs the entry's action. Each page view is also its own key, which
 * isViewFromObject and destroyItem rely on.
 */
package com.tordazo.lifelinebase;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.tordazo.lifelinebase.model.GameBook;

import org.json.JSONObject;

public class CustomPagerAdapter extends PagerAdapter {

    private final LayoutInflater mLayoutInflater;
    private final Context mContext;
    /**
     * Entries in display order, one page per element; null until setResources is called.
     */
    private MenuAction mResources[];
    /**
     * Read only while a page is being built, so changing it affects pages created afterwards, not
     * pages already on screen.
     */
    private boolean interactable = true;

    public CustomPagerAdapter(Context context) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Stores the array without calling notifyDataSetChanged, so an attached pager only sees the
     * new entries after its owner notifies it.
     */
    public void setResources(MenuAction[] resources) {
        mResources = resources;
    }

    @Override
    public int getCount() {
        // Throws a NullPointerException if setResources has not been called yet.
        return mResources.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Works because instantiateItem returns the page view itself as the key object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);

        ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);

        int resourceID = mResources[position].getResourceID();
        // -1 marks an entry with no bundled drawable, so its image is loaded from its URL instead.
        if (resourceID != -1) {
            imageView.setImageResource(resourceID);
        } else {
            try {
                String imageUrl = mResources[position].getResourceURL();

                // Caches on disk with DiskCacheStrategy.ALL, prefers RGB_565 decoding (2 bytes per
                // pixel instead of 4), downsamples so the image is at most the view's size, and
                // cross-fades in when it arrives.
                Glide.with(mContext)
                        .load(ServerConfigManager.getInstance().getCloudURL()+imageUrl)
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                        .apply(RequestOptions.formatOf(DecodeFormat.PREFER_RGB_565))
                        .apply(RequestOptions.downsampleOf(DownsampleStrategy.AT_MOST))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(imageView);
            } catch (Exception e) {
                    e.printStackTrace();
            }
        }

        final MenuAction action = mResources[position];

        // Only these two action types hold a chapter reference in their data, so only they can get
        // badges.
        if(action.getActionType()== MenuAction.actionType.playGame || action.getActionType() == MenuAction.actionType.openChapterDetails)
        {
            handleTags(action, itemView);
        }

        if(interactable) {
            // Copied into a final local so the anonymous listener can report which page was
            // tapped.
            final int fPosition = position;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JSONObject obj = new JSONObject();
                    try {
                        // A failure while filling the JSON is swallowed, so the tap is still
                        // logged with any fields already set and the action still runs.
                        obj.put("tap_item_type", action.actionToStringMap.get(action.getActionType()));
                        obj.put("tap_item_name", action.getData());
                    } catch (Exception e) {

                    }
                    TaxonomyService.logCarouselNavigation(mContext, fPosition, obj);
                    action.doAction();
                }
            });
        }


        // PagerAdapter expects the page to be attached here, because the pager does not add it
        // itself.
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires pager_item's root view to be a RelativeLayout.
        container.removeView((RelativeLayout) object);
    }


    /**
     * Hides the badge layout first and shows it again only if a text-only tag or a new badge is
     * applied, so a page whose chapter can't be found stays without badges.
     */
    private void handleTags(MenuAction action, View itemView)
    {
        MenuAction.actionType itemAction = action.getActionType();
        String itemData = action.getData();

        RelativeLayout badgeLayout =
                itemView.findViewById(R.id.new_chapter_badge_layout);

        badgeLayout.setVisibility(View.GONE);

        ImageView badge =
                (ImageView) badgeLayout.findViewById(R.id.carousel_chapter_badge);

        GameBook chapter = null;

        try {

            if (itemAction ==  MenuAction.actionType.playGame) {

                // playGame data is split on triple underscores and the third field is the chapter
                // ID: "a___b___42" gives {"a","b","42"} and chapter 42. With fewer than three
                // fields the method returns and the badges stay hidden.
                String parts[] = itemData.split("___");

                if (parts.length < 3) {
                    return;
                }
                String chapterIDString = parts[2];
                // A non-numeric ID makes parseInt throw into the catch below, which logs the data
                // and leaves chapter null.
                Integer chapterID = Integer.parseInt(chapterIDString);
                if(chapterID != null) {
                    chapter = GameBookService.getInstance().getGamebookByChapterID(chapterID);
                }
            }
            else if (itemAction == MenuAction.actionType.openChapterDetails) {

                // For chapter-details entries the whole data string is the ID, and it is looked up
                // as a gamebook ID rather than a chapter ID.
                Integer chapterID = Integer.parseInt(itemData);
                if(chapterID != null) {
                    chapter = GameBookService.getInstance().getGamebookForGamebookID(chapterID);
                }
            }
        }catch (Exception e)
        {
            Log.e("Carousel", "Exception when attempting to parse chapter id info. Item data is: " + itemData);
            e.printStackTrace();
        }

        if(chapter != null) {
            if (itemAction == MenuAction.actionType.playGame || itemAction == MenuAction.actionType.openChapterDetails) {

                boolean badgeAdded = false;

                if( "text".equals(chapter.getType()) ||
                        "legacy".equals(chapter.getType()) ) {
                    // Removing a tag left by an earlier call keeps at most one text-only tag in
                    // the layout when the same view is decorated again.
                    View oldView = badgeLayout.findViewById(R.id.text_only_tag);
                    if(oldView != null)
                    {
                        badgeLayout.removeView(oldView);
                    }

                    ImageView image = new ImageView(mContext);
                    image.setId(R.id.text_only_tag);
                    image.setImageResource(R.drawable.tag_text_only_corner);

                    // Pins the tag to the badge layout's top-left corner.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    image.setLayoutParams(params);
                    badgeLayout.addView(image);

                    badgeAdded = true;
                }

                // For play entries the badge marks a new chapter; for detail entries it marks a
                // book that has a new chapter. Each uses its own drawable, and the badge image is
                // hidden when neither case holds.
                if (itemAction == MenuAction.actionType.playGame && GameBookService.getInstance().isChapterNew(chapter)) {
                    badge.setVisibility(View.VISIBLE);
                    badge.setImageResource(R.drawable.tag_new_corner);
                    badgeAdded = true;
                } else if (itemAction == MenuAction.actionType.openChapterDetails && GameBookService.getInstance().hasNewChapter(chapter.getGameBookID())) {
                    badge.setVisibility(View.VISIBLE);
                    badge.setImageResource(R.drawable.tag_new_chapter_corner);
                    badgeAdded = true;
                }
                else {
                    badge.setVisibility(View.GONE);
                }

                // Can be true from the text-only tag alone, so the layout may become visible while
                // the badge image stays hidden.
                if (badgeAdded) {
                    badgeLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public boolean isInteractable() {
        return interactable;
    }

    public void setInteractable(boolean interactable) {
        this.interactable = interactable;
    }
}
