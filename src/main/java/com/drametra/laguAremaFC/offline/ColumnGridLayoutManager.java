package com.drametra.laguAremaFC.offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} adapted to display columns of roughly constant size, rather than a
 * fixed number of columns. It also sets the number of columns once the view has been laid out, in
 * the event that the view has no width yet when it is attached to the window.
 *
 * If {@link DisplayUtils#shouldAdaptColumns(Context)} allows it, the number of columns is computed
 * in three steps:
 * <ul>
 *     <li>determine a desired column size (in pixels) by dividing the display width by the
 *     current span count</li>
 *     <li>consider up to 9 possible numbers of columns from <code>spanCount</code> to {@code
 *     spanCount + 8} (inclusive) and find the one that&#8217;s closest to the desired column
 *     size</li>
 *     <li>set the span count to that closest possible number</li>
 * </ul>
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
	protected int requestedSpanCount;
	/**
	 * The weak reference keeps the manager from holding the view alive. It starts empty, so get()
	 * returns null before attachment.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

	/**
	 * Creates a new instance of ColumnGridLayoutManager.
	 *
	 * @param context   current context, it will be used to access resources
	 * @param spanCount the number of columns the grid may have when this manager is first attached
	 *                  to a {@link RecyclerView}
	 */
	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);
	}

	/**
	 * Computes a feasible span count based on the current parent view.
	 *
	 * @param requestedSpanCount the span count that the computation starts from
	 * @return a span count that creates columns that are closer to the preferred column width
	 * than the requested span count
	 */
	protected final int computeSpanCount(int requestedSpanCount)
	{
		int result = requestedSpanCount;

		// get the recycler view
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null)
		{
			return result;
		}
		// Before layout the width is 0. The requested count is kept, and the listener recomputes
		// it once a width is known.
		if (recyclerView.getWidth() == 0)
		{
			// the recycler view has not been laid out yet;
			// set up a listener that adjusts the span count when a valid size is available
			ViewTreeObserver observer = recyclerView.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(new SpanLayoutListener(recyclerView));
			return result;
		}
		final Context context = recyclerView.getContext();

		if (DisplayUtils.shouldAdaptColumns(context))
		{
			int desiredWidth = recyclerView.getWidth();

			// determine an ideal column width
			int desiredColumnSize = DisplayUtils.getDisplayWidth(context) / requestedSpanCount;
			// The loop tries 9 counts: requestedSpanCount up to requestedSpanCount + 8.
			int columnSizeMargin = 9;

			int desiredSpanCount = requestedSpanCount;
			int currentDiff = Integer.MAX_VALUE;
			int previousDiff = Integer.MAX_VALUE;

			// find the number of spans that best matches the ideal column size
			for (int spanCount = requestedSpanCount; spanCount < requestedSpanCount +
				columnSizeMargin; spanCount++)
			{
				int columnWidth = desiredWidth / spanCount;
				int diff = Math.abs(columnWidth - desiredColumnSize);
				if (diff < currentDiff)
				{
					// a better span count has been found
					currentDiff = diff;
					desiredSpanCount = spanCount;
				}
				else if (diff > previousDiff)
				{
					// end the search once the difference starts to grow
					break;
				}
				previousDiff = diff;
			}

			// return the span count that best matches the ideal column size
			result = desiredSpanCount;
		}
		return result;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView)
	{
		super.onAttachedToWindow(recyclerView);
		// The reference must be set before computeSpanCount, which reads it.
		recyclerViewRef = new WeakReference<>(recyclerView);
		int spanCount = computeSpanCount(requestedSpanCount);
		setSpanCount(spanCount);
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(recyclerView, recycler);
		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		// Every span count set, including computed ones, becomes the starting point for the next
		// computation.
		requestedSpanCount = spanCount;
	}

	//region Listeners

	/**
	 * This {@link ViewTreeObserver.OnGlobalLayoutListener} listens for the first chance to measure
	 * the parent view to determine the correct number of spans in the grid layout manager.
	 */
	protected final class SpanLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		public SpanLayoutListener(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout()
		{
			// The listener is removed first, because setSpanCount triggers another layout pass
			// that would otherwise call it again. If the width is still 0, computeSpanCount adds a
			// new listener.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			((GridLayoutManager) recyclerView.getLayoutManager())
				.setSpanCount(computeSpanCount(requestedSpanCount));
		}
	}

	//endregion
}
