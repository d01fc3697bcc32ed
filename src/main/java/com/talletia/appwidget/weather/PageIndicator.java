/*
 * Draws a horizontal row of page dots, one ImageView per page, where the dot at the current page
 * gets a numbered image and every other dot gets the plain one. setPageCount grows or trims the
 * row from its end, and setCurrentPage moves the highlight by repainting only the old and new
 * dots, with the current index kept in mCurPage.
 */
package com.talletia.appwidget.weather;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class PageIndicator extends LinearLayout {
	//空心点和特殊点
	private final static int[] indicatorImgs = new int[] {
		R.drawable.spot_normal,R.drawable.spot_num1,
		R.drawable.spot_num2,R.drawable.spot_num3,
		R.drawable.spot_num4,R.drawable.spot_num5		
	};
	
	private int mPageCount = 0;
	/**
	 * Starts at 0 to match makeItem, which highlights the first dot it creates.
	 */
	private int mCurPage = 0;
	private int mPageHeight = 25;
	private Context mContext;
	
	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setOrientation(LinearLayout.HORIZONTAL);
		init();
	}

	private void init(){
		mPageHeight = mContext.getResources().getDimensionPixelSize(R.dimen.home_indicator_height);
		setDividerPadding(10);			
	}

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }	

    View makeItem(){
      ImageView item = new ImageView(mContext);

	  int count = getChildCount();
	  // Highlights the dot only when the row is empty, so page 0 starts highlighted and every
	  // later dot starts plain.
	  if(count==0){
		  item.setBackgroundResource(indicatorImgs[1]);
	  }else{
		  item.setBackgroundResource(indicatorImgs[0]);
	  }

      return item;
    }
    
    void addPage(){

        addView(makeItem());
    }
    
    public void setPageCount(int count){
      int curCount = getChildCount();
     
      // Removes from the end, so trimming 5 dots to 3 removes index 4 and then index 3, and the
      // surviving dots keep their indexes.
      if(curCount > count){
        for(int i = 0; i < curCount - count; i++){
        	Log.i("PageIndicator", "remove page NO=" + (curCount - i - 1));
      	    removeViewAt(curCount - i - 1);
        }
      }else if(curCount < count){
        for(int i = 0; i < count - curCount; i++){
      	  Log.i("PageIndicator","add page i="+i);
      	  addView(makeItem());
        }
      }
      
      curCount = getChildCount();
      Log.i("PageIndicator","mCurPage="+mCurPage+",curCount="+curCount);
      // If the highlighted page was removed, the highlight moves to the new last dot; an empty row
      // leaves mCurPage unchanged.
      if(mCurPage >= curCount && curCount > 0){
        setCurrentPage(curCount - 1);
      }
    }
    
    public void setCurrentPage(int pageIndex){
    	
     Log.i("PageIndicator","setCurrentPage pageIndex="+pageIndex+",mCurPage="+mCurPage);
 	 
     if(pageIndex == mCurPage){
       Log.i("PageIndicator","setCurrentPage,pageIndex = curPage, will return");
       return;
     }
 	 
 	 // getChildAt returns null for an index outside the row, so each repaint is guarded, but
 	 // mCurPage is still updated.
 	 ImageView nextChild = (ImageView) getChildAt(pageIndex);
     ImageView curChild = (ImageView) getChildAt(mCurPage);
      int pos = pageIndex+1;
 	  if(nextChild != null){
 	   nextChild.setBackgroundResource(indicatorImgs[pos]);
 	  }
 	  
 	  if(curChild != null){
 	   curChild.setBackgroundResource(indicatorImgs[0]);
 	  }
 	  
 	  mCurPage = pageIndex;
    }
    
}
