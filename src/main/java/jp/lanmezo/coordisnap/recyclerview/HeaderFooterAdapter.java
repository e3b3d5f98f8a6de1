package jp.lanmezo.coordisnap.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter with an optional header row before the items and an optional footer row after them.
 * Subclasses deal only with their items: positions passed to getMainItemViewType and
 * onBindItemViewHolder count from the first item, not from the header. The header and footer
 * views come from a FooterGenerateListener each time their row is created.
 */
public abstract class HeaderFooterAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types of the header and footer rows. Item view types must differ from these.
     */
    public static final int VIEW_TYPE_HEADER = 10001;
    public static final int VIEW_TYPE_FOOTER = 10002;

    /**
     * Builds the view of a header or footer row. The view should be created with the parent's
     * layout params but not attached to it.
     */
    public interface FooterGenerateListener {
        View getView(ViewGroup parent);
    }

    private FooterGenerateListener headerListener;
    private FooterGenerateListener footerListener;

    private RecyclerView recyclerView;

    /**
     * Shows a header row built by the listener, or replaces the one shown.
     */
    public void setHeaderListener(final FooterGenerateListener listener) {
        if (listener == null) {
            removeHeader();
            return;
        }
        runWhenNotInLayout(new Runnable() {
            @Override
            public void run() {
                boolean hadHeader = headerListener != null;
                headerListener = listener;
                if (hadHeader) {
                    notifyItemChanged(0);
                } else {
                    notifyItemInserted(0);
                }
            }
        });
    }

    public void removeHeader() {
        runWhenNotInLayout(new Runnable() {
            @Override
            public void run() {
                if (headerListener != null) {
                    headerListener = null;
                    notifyItemRemoved(0);
                }
            }
        });
    }

    /**
     * Shows a footer row built by the listener. Setting the listener already shown changes
     * nothing; another listener replaces the footer.
     */
    public void setFooterListener(final FooterGenerateListener listener) {
        if (listener == null) {
            removeFooter();
            return;
        }
        if (listener == footerListener) {
            return;
        }
        runWhenNotInLayout(new Runnable() {
            @Override
            public void run() {
                if (listener == footerListener) {
                    return;
                }
                boolean hadFooter = footerListener != null;
                footerListener = listener;
                int position = getHeaderCount() + getAdapterItemCount();
                if (hadFooter) {
                    notifyItemRemoved(position);
                }
                notifyItemInserted(position);
            }
        });
    }

    public void removeFooter() {
        if (footerListener == null) {
            return;
        }
        runWhenNotInLayout(new Runnable() {
            @Override
            public void run() {
                if (footerListener != null) {
                    footerListener = null;
                    notifyItemRemoved(getHeaderCount() + getAdapterItemCount());
                }
            }
        });
    }

    /**
     * View type of the item at position (counted from the first item). One type unless
     * overridden.
     */
    protected int getMainItemViewType(int position) {
        return 0;
    }

    protected abstract VH onCreateItemViewHolder(ViewGroup parent, int viewType);

    /**
     * position counts from the first item, so it indexes the subclass's own list.
     */
    protected abstract void onBindItemViewHolder(VH holder, int position);

    protected abstract int getAdapterItemCount();

    @Override
    public int getItemCount() {
        return getHeaderCount() + getAdapterItemCount() + (footerListener != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return VIEW_TYPE_HEADER;
        }
        if (isFooterPosition(position)) {
            return VIEW_TYPE_FOOTER;
        }
        return getMainItemViewType(position - getHeaderCount());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            return new HeaderFooterViewHolder(headerListener.getView(parent));
        }
        if (viewType == VIEW_TYPE_FOOTER) {
            RecyclerView.ViewHolder footer = new HeaderFooterViewHolder(footerListener.getView(parent));
            // A footer view belongs to the listener that built it, so it is never reused.
            footer.setIsRecyclable(false);
            return footer;
        }
        return onCreateItemViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header and footer views are complete when built, so only items are bound.
        if (holder instanceof HeaderFooterViewHolder) {
            return;
        }
        onBindItemViewHolder((VH) holder, position - getHeaderCount());
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (this.recyclerView == recyclerView) {
            this.recyclerView = null;
        }
    }

    private int getHeaderCount() {
        return headerListener != null ? 1 : 0;
    }

    private boolean isHeaderPosition(int position) {
        return headerListener != null && position == 0;
    }

    private boolean isFooterPosition(int position) {
        return footerListener != null && position == getItemCount() - 1;
    }

    /**
     * A header or footer change asked for while the list binds a row (e.g. the load-more footer
     * turned off from onBindViewHolder) is made just after that layout pass, since RecyclerView
     * refuses changes during one.
     */
    private void runWhenNotInLayout(Runnable change) {
        RecyclerView attached = recyclerView;
        if (attached != null && attached.isComputingLayout()) {
            attached.post(change);
        } else {
            change.run();
        }
    }

    /**
     * Holder of a header or footer row.
     */
    private static class HeaderFooterViewHolder extends RecyclerView.ViewHolder {
        HeaderFooterViewHolder(View itemView) {
            super(itemView);
        }
    }
}
