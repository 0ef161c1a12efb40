/*
 * Fills a vertical LinearLayout with item views and reuses them by layout resource. addItem and
 * inflateItem reuse the child at a position when its layout matches; otherwise they move it to
 * recycledViews, keyed by layout, and take or create a replacement. inflateItem works
 * synchronously. addItem inflates through ImageLoader and queues new holders in pendingItems, or
 * in deferredItems until flushDeferred moves them one at a time. A DeferredWorker thread hands
 * each queued batch to the main thread, where displayItem inserts the views, calls each bind
 * listener once and requests a single layout.
 */
package com.garralix.android.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garralix.android.common.ImageLoader;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.MainThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;

public class ReusableListLinearLayout extends LinearLayout {
    /**
     * Pool of detached holders per layout resource. Insertion order makes takeRecycled return the
     * oldest one first.
     */
    HashMap<Integer, LinkedHashSet<ReusableViewHolder>> recycledViews = new HashMap<Integer, LinkedHashSet<ReusableViewHolder>>();
    ArrayList<ReusableViewHolder> pendingItems = new ArrayList<ReusableViewHolder>();
    /**
     * Number of batch items already displayed in the main-thread run in progress; reset to 0 after
     * that run.
     */
    int pendingCount;
    /**
     * Params used for views added through addViewInLayout.
     */
    LayoutParams itemLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    /**
     * The running worker thread, or null. postItem starts one when it is null, and the thread
     * clears it on exit.
     */
    DeferredWorker worker;
    private LinkedList<ReusableViewHolder> deferredItems = new LinkedList<ReusableViewHolder>();

    public ReusableListLinearLayout(Context context) {
        super(context);
    }

    public ReusableListLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ReusableListLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ReusableListLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void addItem(int position, ImageLoader loader, @LayoutRes final int layoutRes, final ItemBindListener listener) {
        addItem(position, loader, layoutRes, listener, false);
    }

    public void showItem(ReusableViewHolder viewHolder) {
        displayItem(viewHolder, true);
    }

    public int countItems() {
        // Queued holders plus those displayed so far in the current batch, so a bind listener
        // called during a batch sees the items before it counted.
        return pendingItems.size() + pendingCount;
    }

    public void displayItem(ReusableViewHolder holder, boolean addToViewTree) {
        // Makes a view hidden by hideViewsFrom visible again.
        holder.root.setVisibility(VISIBLE);
        // holder.visible marks a view not yet in the tree. With checked set and holder.type inside
        // the current child count, the view is inserted at that index; otherwise it is appended.
        // addViewInLayout avoids a layout request per item, and the batch runnable calls
        // requestLayout once.
        if (holder.visible) {
            int children = getChildCount();
            if (!holder.checked || holder.type >= children) {
                if (addToViewTree) addView(holder.root);
                else addViewInLayout(holder.root, children, itemLayoutParams, true);
            } else {
                if (addToViewTree) addView(holder.root, holder.type);
                else addViewInLayout(holder.root, holder.type, itemLayoutParams, true);
            }
            holder.visible = false;
        }
        if (holder.checked) holder.checked = false;
        // The listener is cleared after binding, so a later displayItem for the same holder does
        // not bind it again.
        if (holder.listener != null) holder.listener.onBind(holder, holder.root, holder.position);
        holder.listener = null;
    }

    public void postItem(ReusableViewHolder holder) {
        try {
            pendingItems.add(holder);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        // Only one worker runs at a time.
        if (worker == null) {
            worker = new DeferredWorker();
            worker.start();
        }
    }

    public void addItem(int position, ImageLoader loader, @LayoutRes final int layoutRes, final ItemBindListener listener, boolean hide) {
        addItem(position, loader, layoutRes, listener, hide, false);
    }

    public void addItem(final int position, ImageLoader loader, @LayoutRes final int layoutRes, final ItemBindListener listener, final boolean checked, final boolean deferred) {
        View view = getChildAt(position);
        // With checked set, a new or recycled view is inserted at position even when a child is
        // already there.
        if (view == null || checked) {
            ReusableViewHolder viewHolder = takeRecycled(layoutRes);
            if (viewHolder == null) {
                loader.inflate(layoutRes, null, new ImageLoader.RowBinder() {
                    @Override
                    public void bind(View row, int res, ViewGroup parent) {
                        // Nothing is queued when getContext() returns null.
                        if (getContext() == null) return;
                        ReusableViewHolder holder = new ReusableViewHolder(row, layoutRes, checked, position, listener);
                        holder.visible = true;
                        row.setTag(holder);
                        // Deferred holders wait in deferredItems until flushDeferred; all others
                        // go straight to the worker queue.
                        if (deferred) deferredItems.add(holder);
                        else postItem(holder);
                    }
                });
            } else {
                // A recycled holder is out of the tree, so it goes in as a new one would.
                viewHolder.visible = true;
                viewHolder.checked = checked;
                viewHolder.type = position;
                viewHolder.listener = listener;
                showItem(viewHolder);
            }
        } else {
            ReusableViewHolder holder = (ReusableViewHolder) view.getTag();
            // holder.position is compared with the requested layout resource, and the same field
            // keys the recycle pool. A match means the existing view is rebound in place.
            if (holder.position == layoutRes) {
                holder.listener = listener;
                showItem(holder);
            } else {
                // On a different layout, the old view goes to the pool under its own layout. The
                // call repeats with checked true, so the replacement is inserted at the same index
                // and the repeat takes the first branch only once.
                removeViewAt(position);
                putRecycled(holder.position, holder);
                addItem(position, loader, layoutRes, listener, true);
            }
        }
    }

    public ReusableViewHolder inflateItem(int position, LayoutInflater inflater, @LayoutRes final int layoutRes) {
        return inflateItem(position, inflater, layoutRes, false);
    }

    public ReusableViewHolder inflateItem(int position, LayoutInflater inflater, @LayoutRes final int layoutRes, boolean hide) {
        View view = getChildAt(position);
        ReusableViewHolder viewHolder;
        // Same reuse rule as addItem, but it inflates on the calling thread, adds the view at once
        // and sets no bind listener. With hide set, the view is inserted at position when position
        // is within the child count.
        if (view == null || hide) {
            viewHolder = takeRecycled(layoutRes);
            if (viewHolder == null) {
                view = inflater.inflate(layoutRes, null);
                viewHolder = new ReusableViewHolder(view, layoutRes, hide, position, null);
                view.setTag(viewHolder);
            }
            if (!hide || position >= getChildCount()) addView(viewHolder.root);
            else addView(viewHolder.root, position);
            viewHolder.root.setVisibility(VISIBLE);
            return viewHolder;
        } else {
            viewHolder = (ReusableViewHolder) view.getTag();
            if (viewHolder.position == layoutRes) {
                viewHolder.root.setVisibility(VISIBLE);
            } else {
                removeViewAt(position);
                putRecycled(viewHolder.position, viewHolder);
                // The repeat passes hide as true, so it takes the first branch and ends there.
                return inflateItem(position, inflater, layoutRes, true);
            }
        }
        return viewHolder;
    }

    private ReusableViewHolder takeRecycled(int type) {
        LinkedHashSet<ReusableViewHolder> holders = recycledViews.get(type);
        if (holders != null) {
            Iterator<ReusableViewHolder> iterator = holders.iterator();
            if (iterator.hasNext()) {
                ReusableViewHolder holder = iterator.next();
                iterator.remove();
                return holder;
            }
        }
        return null;
    }

    private void putRecycled(int type, ReusableViewHolder holder) {
        LinkedHashSet<ReusableViewHolder> holders = recycledViews.get(type);
        if (holders == null) {
            holders = new LinkedHashSet<>();
            recycledViews.put(type, holders);
        }
        holders.add(holder);
    }

    @Override
    public void removeAllViews() {
        // The pool is emptied too, dropping every recycled holder.
        recycledViews.clear();
        super.removeAllViews();
    }

    public void hideViewsFrom(int count) {
        int lastUsed = getChildCount();
        if (lastUsed > count) {
            // Children are hidden, not removed. With 5 children and count 3, indices 3 and 4
            // become GONE, and they show again when reused through displayItem or inflateItem.
            for (int idx = count; idx < lastUsed; idx++) getChildAt(idx).setVisibility(GONE);
        }
    }

    public boolean flushDeferred() {
        // Moves one deferred holder to the worker queue per call and returns true, or returns
        // false when none remain, so a caller can loop until false.
        if (deferredItems.size() > 0) {
            synchronized (deferredItems) {
                postItem(deferredItems.poll());
            }
            return true;
        }
        return false;
    }

    public void clearDeferred() {
        synchronized (deferredItems) {
            deferredItems.clear();
        }
    }

    public interface ItemBindListener {
        void onBind(ReusableViewHolder holder, View root, int viewType);
    }

    public class DeferredWorker extends Thread {
        @Override
        public void run() {
            try {
                // sleepTime counts idle time since the last batch and restarts at 0 after each
                // post. The loop ends once more than 5000 ms pass with no new items, which is
                // after 51 idle sleeps of 100 ms.
                int sleepTime = 0;
                while (true) {
                    int size = pendingItems.size();
                    if (size > 0) {
                        // The list is swapped for a new one, so holders queued while this batch
                        // runs on the main thread go into the next batch.
                        final ArrayList<ReusableViewHolder> batch = pendingItems;
                        pendingItems = new ArrayList<>();
                        final long start = System.currentTimeMillis();
                        MainThread.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (ReusableViewHolder holder : batch) {
                                    pendingCount++;
                                    displayItem(holder, false);
                                }
                                long runTime = System.currentTimeMillis();
                                requestLayout();
                                pendingCount = 0;
                            }
                        });
                        sleepTime = 0;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sleepTime += 100;
                    if (sleepTime > 5000) break;
                }
            } finally {
                // Clearing worker lets the next postItem start a fresh thread.
                worker = null;
            }
        }
    }
}
