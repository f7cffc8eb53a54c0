package com.tordazo.lifelinebase.model;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.adapter.GridMenuAdapter;

import java.util.List;

/**
 * One non-carousel group of the home grid (layout grid_list_layout): a title in the menu's
 * toolbar font over a staggered grid of the group's items, spanSize rows (horizontal) or columns
 * (vertical) as staggeredListType says.
 */
public class GridListLayout extends LinearLayout {
    private final SpacesItemDecoration itemDecoration = new SpacesItemDecoration(20);
    private final TextView titleView;

    public GridListLayout(Context context, List<GridItem> items, int spanSize, int staggeredListType) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.grid_list_layout, this, true);

        titleView = (TextView) findViewById(R.id.grid_list_title);
        titleView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/tenby-five.otf"));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.grid_toolbar_textsize));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.grid_list_recycler_view);
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(spanSize, staggeredListType);
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(itemDecoration);
        // The page scrolls as a whole, so the grid does not take the vertical scroll.
        recyclerView.setNestedScrollingEnabled(false);
        GridMenuAdapter adapter = new GridMenuAdapter(context, items);
        // The adapter needs the manager to give full-height tiles the whole column.
        adapter.setManager(manager);
        recyclerView.setAdapter(adapter);
    }

    public void setLayoutTitle(String title) {
        titleView.setText(title);
    }
}
