/*
 * Searches an Android view tree for views that can take keyboard focus. Both searches skip any
 * child that is not VISIBLE or has no on-screen area according to getGlobalVisibleRect.
 * findFirstFocusableView stops at the first match in depth-first order, while
 * findFocusableViewToDirection gathers every match that isToDirectionOf places on the requested
 * side of a source rectangle.
 */
package com.privenex.accessory;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.SearchView;

import java.util.ArrayList;

public class AccessoryUtil {


	public static boolean isInScreen(View view) {
		Rect rect = new Rect();
		boolean retVal = view.getGlobalVisibleRect(rect);		
		return retVal;
	}	

	static View findFirstFocusableView(ViewGroup parent) {
		if(parent == null)
			return null;
		
		Rect thisRect = new Rect();
		int i, iCount = parent.getChildCount();
		for(i=0; i<iCount; i++) {
			View child = parent.getChildAt(i);
			if(child.getVisibility() != View.VISIBLE)
				continue;
			if(!child.getGlobalVisibleRect(thisRect))
				continue;
			// A focusable descendant is preferred over its group, so the group itself is returned
			// only when none of its visible children yields a match.
			if(child instanceof ViewGroup) {
				View childChild = findFirstFocusableView((ViewGroup)child);
				if(childChild != null) {
					return childChild;
				}
				if(child.isFocusable()) {
					return child;
				}
			} else if(child.isFocusable()){
				return child;
			}
		}
		return null;		
	}
	
	static void findFocusableViewToDirection(ViewGroup parent, ArrayList<View> list, int nDirection, Rect sourceRect, int level) {
		if(parent == null || list == null)
			return;
		
		Rect thisRect = new Rect();
		int i, iCount = parent.getChildCount();
		
		for(i=0; i<iCount; i++) {
			View child = parent.getChildAt(i);
			if(child.getVisibility() != View.VISIBLE)
				continue;
			if(!child.getGlobalVisibleRect(thisRect))
				continue;
			if(!isToDirectionOf(nDirection, sourceRect, thisRect))
				continue;
			
			// A collected view's subtree is not searched. HorizontalScrollView and SearchView are
			// never collected and are searched like plain groups, while a non-focusable leaf is
			// dropped.
			if(child.isFocusable() && !(child instanceof HorizontalScrollView) 
							&& !(child instanceof SearchView)) {
				list.add(child);
			} else if(child instanceof ViewGroup) {
				findFocusableViewToDirection((ViewGroup)child, list, nDirection, sourceRect, level+1);
			} 
		}
	}
	
	/**
	 * For left or right, the target may not start past the source's edge and must overlap it
	 * vertically; up and down only require the target to lie wholly above or below. E.g.
	 * FOCUS_LEFT with source left 100, top 0, bottom 50 accepts a target with left 40, top 30,
	 * bottom 90. Any other direction gives false.
	 */
	private static boolean isToDirectionOf(int nDirection, Rect sourceRect, Rect targetRect) {
		switch(nDirection) {
		case View.FOCUS_LEFT:
			if(sourceRect.left < targetRect.left)
				return false;
			if(sourceRect.bottom < targetRect.top ||
					sourceRect.top > targetRect.bottom)
				return false;
			break;
		case View.FOCUS_RIGHT:
			if(sourceRect.right > targetRect.right)
				return false;
			if(sourceRect.bottom < targetRect.top || 
					sourceRect.top > targetRect.bottom)
				return false;
			break;
		case View.FOCUS_UP:
			if(sourceRect.top < targetRect.bottom)
				return false;
			break;
		case View.FOCUS_DOWN:
			if(sourceRect.bottom > targetRect.top)
				return false;
			break;
		default:
			return false;
		}
		return true;
	}
}
