package com.obnelix.rekamansuarahantu;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * This class picks the number of grid columns so that each column comes close to a desired width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{

   // use weak reference to prevent memory leaks
   protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

   /*
    * The last span count set; used as the base when the column count is recomputed.
    */
   protected int spanCount;

   public ColumnGridLayoutManager(Context context, int spanCount)
   {
      super(context, spanCount);
   }

   /**
    * One-shot listener: it removes itself on the first layout pass, then applies the recomputed
    * count to the view's own layout manager.
    */
   protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
   {
      private RecyclerView recyclerView;


      public SpanCountUpdater(RecyclerView recyclerView)
      {
         this.recyclerView = recyclerView;
      }

      @SuppressWarnings("deprecation")
      @Override
      public final void onGlobalLayout() {
         // removeOnGlobalLayoutListener exists only from API 16; older versions need the
         // deprecated name.
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
         } else {
            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
         }

         int adjustedSpanCount = computeColumnSpanCount(spanCount);
         ((GridLayoutManager)(recyclerView.getLayoutManager())).setSpanCount(adjustedSpanCount);
      }
   }




   /**
    * Returns spanCount unchanged when no view is attached, the width is still 0, or adaptive
    * columns are off.
    */
   protected final int computeColumnSpanCount(int spanCount)
   {
      RecyclerView recyclerView = recyclerViewRef.get();

      // A width of zero means that the view hasn't been laid out yet; in that case the
      // span count is computed again once the layout is done.
      //
      if (null != recyclerView)
      {
         if (recyclerView.getWidth() == 0)
         {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
         }
         else
         {
            Context context = recyclerView.getContext();

            if (DisplayHelper.useAdaptiveColumns(context))
            {
               int viewWidth = recyclerView.getWidth();
               // The target column width is screen width over the base count. Example: screen 1080
               // and base 2 give a target of 540. For a 1000-wide view, 2 columns give 500 (off by
               // 40) and 3 give 333 (off by 207). The distance grew, so the search stops and 2 is
               // kept.
               int desiredViewWidth = DisplayHelper.getScreenWidth(context) / spanCount;
               int minDistance = Integer.MAX_VALUE;
               int minDistanceSpanCount = spanCount;
               int prevDistance = Integer.MAX_VALUE;

               // Tries counts from the base to base + 8, so the result is never below the base.
               for (int newSpanCount = spanCount; newSpanCount < spanCount+9; ++newSpanCount)
               {
                  int width = viewWidth / newSpanCount;
                  int distance = Math.abs(width - desiredViewWidth);

                  if (distance < minDistance)
                  {
                     minDistance = distance;
                     minDistanceSpanCount = newSpanCount;
                  }
                  else
                  {
                     if (distance > prevDistance)  // if distance is changing direction, we're as good
                     {
                        // as we're gonna get
                        break;
                     }
                  }
                  prevDistance = distance;
               }
               spanCount = minDistanceSpanCount;
            }
         }
      }
      return spanCount;
   }


   @Override
   public void onAttachedToWindow(RecyclerView view)
   {
      super.onAttachedToWindow(view);
      recyclerViewRef = new WeakReference<>(view);

      int adjustedSpanCount = computeColumnSpanCount(spanCount);
      setSpanCount(adjustedSpanCount);
   }

   @Override
   public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
   {
      super.onDetachedFromWindow(view, recycler);
      recyclerViewRef = new WeakReference<>(null);
   }


   @Override
   public void setSpanCount(int spanCount)
   {
      super.setSpanCount(spanCount);
      // Stores the new base. Since searches only count upward from it, repeated recomputes never
      // lower the column count.
      this.spanCount = spanCount;
   }
}
