/*
 * Picks the grid's column count from the RecyclerView's width: in portrait it keeps the requested
 * count, in landscape it searches for a count whose columns come close to the width of portrait
 * columns. setSpanCount stores the requested count in a field, while computed counts go straight
 * to the parent, so each computation starts from the same base. The count is computed on attach
 * and, if the view has no width yet, once more on its next global layout through a listener that
 * removes itself.
 */
package com.ixlerel.dev2092.app97370;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
   /**
    * A weak reference so the manager does not keep a detached view alive; an empty reference means
    * no view is attached.
    */
   protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
   protected int spanCount;


   public ColumnGridLayoutManager(Context context, int spanCount) {
      super(context, spanCount);
   }

   /**
    * Returns the requested count unchanged when no view is attached, the view has no width yet, or
    * the screen is in portrait.
    */
   protected final int computeSpanCount(int spanCount) {
      RecyclerView rv = this.recyclerViewRef.get();
      if(rv == null) {
         return spanCount;
      } else if(rv.getWidth() == 0) {
         rv.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnGridLayoutManager.ColumnLayoutListener(rv));
         return spanCount;
      } else {
         Context ctx = rv.getContext();
         if(!DisplayHelper.isLandscape(ctx)) {
            return spanCount;
         } else {
            int width = rv.getWidth();
            int preferredWidth = DisplayHelper.getPortraitWidth(ctx) / spanCount;
            int previousDelta = Integer.MAX_VALUE;
            int bestCount = spanCount;
            int bestDelta = Integer.MAX_VALUE;

            // Pick the span count whose column width comes closest to the preferred column width.
            for(int i = 0; i < 9; ++i) {
               int newCount = spanCount + i;
               int delta = Math.abs(width / newCount - preferredWidth);
               if(delta < bestDelta) {
                  bestDelta = delta;
                  bestCount = newCount;
               } else if(delta > previousDelta) {
                  break;
               }

               previousDelta = delta;
            }

            return bestCount;
         }
      }
   }

   public void onAttachedToWindow(RecyclerView view) {
      super.onAttachedToWindow(view);
      this.recyclerViewRef = new WeakReference<>(view);
      int count = this.computeSpanCount(this.spanCount);
      super.setSpanCount(count);
   }

   public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
      super.onDetachedFromWindow(view, recycler);
      this.recyclerViewRef = new WeakReference<>(null);
   }

   /**
    * The field keeps the count asked for, the base of every computation. Computed counts are
    * applied past it, so the base does not drift from attach to attach.
    */
   public void setSpanCount(int spanCount) {
      super.setSpanCount(spanCount);
      this.spanCount = spanCount;
   }


   protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
      private RecyclerView rv;


      public ColumnLayoutListener(RecyclerView view) {
         this.rv = view;
      }

      public final void onGlobalLayout() {
         // The listener is removed first so it runs only once; removeOnGlobalLayoutListener exists
         // only from Jelly Bean onward, so older versions use the older method name.
         if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            this.rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
         } else {
            this.rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
         }

         int spans = ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount);
         ColumnGridLayoutManager.super.setSpanCount(spans);
      }
   }
}
