/*
 * Customises SimpleAdapter binding so Bitmap values appear in ImageViews, and gives the notice
 * list background view its tool-icon drawable.
 */
package com.talvotra.controller;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.talvotra.utils.Utility;

class MyViewBinder implements SimpleAdapter.ViewBinder { 

	@Override 
   public boolean setViewValue(View view, Object data,  
                   String textRepresentation){ 
   	
       //check it is the object necessarily processing
       int viewId = view.getId();
       // This runs before the bitmap check, so the background is applied whatever data this view
       // is bound to.
       if(viewId==R.id.notice_list_bg){ 
           view.setBackgroundDrawable(Utility.getToolIconDrawable("noticeboardlist")); 
       } 
       
       boolean bind = false;
       if ((view instanceof ImageView) & (data instanceof Bitmap)) {
           ImageView iv = (ImageView) view;
           Bitmap bmp = (Bitmap) data;
           iv.setImageBitmap(bmp);
           bind = true;
       }
       // Returning false for any other view/data pair lets SimpleAdapter fall back to its default
       // binding.
       return bind;
       
       

   } 
}
