/*
 * A StainAdapter variant for the cleaning list. It sets its own parent name, filter-button and
 * stripe styling, and no row arrow. It also adds intent extras that theme the detail screens
 * opened from it.
 */
package com.renravel.goodhousekeeping;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;

public class CleanAdapter extends StainAdapter {
	public CleanAdapter(AlphaListActivity context) {
		super(context);
	}

	@Override protected String getParent() {
		// This name goes into metric paths and is used as the ad section.
		return "DoItAllCleaning";
	}
	
	@Override
	protected void configureListActivity() {
		// All four filter buttons share one state drawable.
		azFilter.findViewById(R.id.acBtn).setBackgroundResource(R.drawable.alpha_clean_states);
		azFilter.findViewById(R.id.dkBtn).setBackgroundResource(R.drawable.alpha_clean_states);
		azFilter.findViewById(R.id.lqBtn).setBackgroundResource(R.drawable.alpha_clean_states);
		azFilter.findViewById(R.id.rzBtn).setBackgroundResource(R.drawable.alpha_clean_states);
	}
	
	@Override
	protected void setArrowImage(View cell) {
		//Do Nothing;
	}

	@Override
	protected int getStripeColor() {
		return 0x7F00A3C2;
	}
	
	/**
	 * These extras theme the detail screen, with a black title.
	 */
	@Override
	protected void addDetailExtras(Intent i){
		 i.putExtra("extraTitleColor", Color.BLACK);
		 i.putExtra("extraLeftArrowRes", R.drawable.left_arrow_clean);
		 i.putExtra("extraRightArrowRes", R.drawable.right_arrow_clean);
		 i.putExtra("extraShareBtnRes", R.drawable.share_clean_states);
	}

}
