/*
 * Adjusts the column count of a RecyclerView grid when the layout manager is attached. On tablets
 * it picks the count whose column width comes closest to a thumbnail width, which is the screen
 * width divided by the current count; on phones the count stays as it is. If the view has no width
 * yet, the calculation is deferred to a one-shot global layout listener.
 */
package com.belbedex.AbdulrahmanAlmasoudi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
  /**
   * Held weakly and reset to empty on detach, so computeSpanCount then returns its default instead
   * of measuring a detached view.
   */
  protected WeakReference<RecyclerView> recyclerViewRef =
      new WeakReference<RecyclerView>(null);
  protected int spanCount;

  public ColumnGridLayoutManager(final Context context, final int columns) {
    super(context, columns);
  }

  @Override
  public void onAttachedToWindow(final RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);
    recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
    setSpanCount(computeSpanCount(spanCount));
  }

  @Override
  public void onDetachedFromWindow(
      final RecyclerView recyclerView, final RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(recyclerView, recycler);
    recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  @Override
  public void setSpanCount(final int spanCount) {
    super.setSpanCount(spanCount);
    // The count is recorded as the starting point for the next computeSpanCount call.
    this.spanCount = spanCount;
  }

  /**
   * Removes itself first so it runs only once, then applies a fresh count to the view's layout
   * manager; before Jelly Bean the older, deprecated method name is used.
   */
  @SuppressWarnings("deprecation")
  protected final class SpanUpdateListener
      implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;

    public SpanUpdateListener(final RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout() {
      final RecyclerView view = recyclerView;
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      ((GridLayoutManager) (recyclerView.getLayoutManager()))
          .setSpanCount(computeSpanCount(spanCount));
    }
  }

  /**
   * Tries defaultValue up to defaultValue+8 columns, using integer division. For example, a screen
   * width of 1200 with a default of 3 gives a thumbnail width of 400. With a view width of 1600, 3
   * columns are 533 wide, a difference of 133, and 4 columns are 400 wide, a difference of 0. 5
   * columns are 320 wide, a difference of 80, which is larger than the last one, so the loop stops
   * and returns 4.
   */
  protected final int computeSpanCount(final int defaultValue) {
    RecyclerView recyclerView = recyclerViewRef.get();
    if (recyclerView == null) {
      return defaultValue;
    }
    if (recyclerView.getWidth() == 0) {
      // RecyclerView hasn't been sized yet, so we can't do this until
      // it is sized properly (chicken and egg problem).
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
          new SpanUpdateListener(recyclerView));
      return defaultValue;
    }
    final Context context = recyclerView.getContext();
    if (DeviceUtils.isTablet(context)) {
      final int rvWidth = recyclerView.getWidth();
      final int thumbDimension = DeviceUtils.getScreenWidth(context) / defaultValue;
      int testCount;
      int bestCount = defaultValue;
      int bestDiff = Integer.MAX_VALUE;
      int lastDiff;
      int thisDiff = Integer.MAX_VALUE;
      final int tryCount = 9;
      for (int i = 0; i < tryCount; ++i) {
        testCount = defaultValue + i;
        lastDiff = thisDiff;
        thisDiff = rvWidth / testCount - thumbDimension;
        thisDiff = Math.abs(thisDiff);
        if (thisDiff < bestDiff) {
          bestCount = testCount;
          bestDiff = thisDiff;
        } else if (thisDiff > lastDiff) {
          // diff has begun to increase -- exit
          break;
        }
      }
      return bestCount;
    }
    // Phone mode. Do not update the column count.
    return defaultValue;
  }
}
