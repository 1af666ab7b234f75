/*
 * Supplies image views for a list of Choice entries, with the list repeated three times so the
 * gallery has copies of every choice on either side. Each position is mapped back to a choice with
 * modulo, and that choice's image resource is decoded into a fresh ImageView. convertView is
 * ignored. setSize stores a fixed cell size and calls notifyDataSetChanged so the views are
 * rebuilt at that size.
 */
package com.talvotra.controller.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvotra.unit.Choice;

import java.util.List;

public class ChoiceAdapter extends BaseAdapter {
	
	LayoutInflater mInflater;
	Context mContext;
	List<Choice> lists;
	int width = -1;
	int height = -1;
	
	public ChoiceAdapter(Context context, List<Choice> ls) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		lists = ls;
	}
	
	public void setSize(int w, int h){
		width = w;
		height = h;
		this.notifyDataSetChanged();
	}
	
	boolean addRoom = false;

	@Override
	public int getCount() {
		// With 4 choices the count is 12, and with an empty list it is 0.
		return lists.size()*3;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Position 9 with 4 choices gives 9 % 4 = 1, so the second choice is shown.
		Choice menu = lists.get(position%lists.size());
		ImageView im = new ImageView(mContext);
		im.setImageBitmap(createReflectedImages(menu.getMenuImg()));
		im.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// Width is applied only together with a positive height. Left at -1, it equals
		// ViewGroup.LayoutParams.MATCH_PARENT.
		if (height > 0)
			im.setLayoutParams(new Gallery.LayoutParams(width,height));
		BitmapDrawable drawable = (BitmapDrawable)im.getDrawable();        
		// The cast works because setImageBitmap wraps the bitmap in a BitmapDrawable.
		drawable.setAntiAlias(false);
		return im;
	}
	
	/**
	 * Decodes the resource id into a bitmap as it is. No extra drawing is added.
	 */
	public Bitmap createReflectedImages(int id) {
		return BitmapFactory.decodeResource(mContext.getResources(),id);
	}
	
	public static class ViewHolder{
		TextView menuName;
		public ImageView menuImg;

	}

}
