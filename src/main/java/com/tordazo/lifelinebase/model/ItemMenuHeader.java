/*
 * A header row for a slide menu that inflates its own layout, shows text and an optional image,
 * and on a button press runs its MenuAction and then asks its MenuListener to close the menu.
 * Every constructor inflates and binds before returning, so the bound views are ready for
 * setMenuAction and setHeaderText.
 */
package com.tordazo.lifelinebase.model;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordazo.lifelinebase.MenuAction;
import com.tordazo.lifelinebase.MenuListener;
import com.tordazo.lifelinebase.R;

public class ItemMenuHeader extends LinearLayout {

	private final LayoutInflater mInflater;
	private MenuAction menuAction;	
	private MenuListener menuListener;
	
	@BindView(R.id.item_header_txt) TextView headerText;
	@BindView(R.id.item_header_img) ImageView headerImage;	
	@BindView(R.id.item_header_button) ImageButton headerButton;

	public ItemMenuHeader(Context context) {
		super(context);

		mInflater = LayoutInflater.from(context);
		init();
	}

	public ItemMenuHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mInflater = LayoutInflater.from(context);
		init();
	}

	public ItemMenuHeader(Context context, AttributeSet attrs) {
		super(context, attrs);

		mInflater = LayoutInflater.from(context);
		init();
	}

	/**
	 * Inflation must come first, because binding looks up the header text, image and button among
	 * the children that inflate has just attached to this layout.
	 */
	private void init() {
		mInflater.inflate(R.layout.item_menu_header, this, true);
		ButterKnife.bind(this);
	}

	public MenuListener getMenuListener() {
		return menuListener;
	}

	public void setMenuListener(MenuListener menuListener) {
		this.menuListener = menuListener;
	}
	
	public MenuAction getMenuAction() {
		return menuAction;
	}

	/**
	 * The action must be non-null, since its resource ID is read straight away; with -1 any image
	 * shown before is left unchanged.
	 */
	public void setMenuAction(MenuAction menuAction) {
		this.menuAction = menuAction;

		// Only image headers are supported; -1 means no image resource.
		if (this.menuAction.getResourceID() != -1) {
			headerImage.setImageResource(this.menuAction.getResourceID());
		}
	}	
	
	public void setHeaderText(String headerText) {
		this.headerText.setText(headerText);
	}
	
	@OnClick(R.id.item_header_button)
	public void headerButtonClicked(View v) {
		Log.d("ItemMenuHeader","Clicked on the menu header");
		
		if (menuAction != null) {
			menuAction.doAction();
		}
		
		if (menuListener != null) {
			menuListener.closeSlideMenu();
		}		
	}

	
}
