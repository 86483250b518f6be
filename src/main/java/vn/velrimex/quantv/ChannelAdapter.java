package vn.velrimex.quantv;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Rows of the channel list overlay over the list that PlayerActivity owns: the 1-based channel
 * number and the name (the link when there is none). The marked row is the selected one, and it
 * takes the D-pad focus the next time it is bound, as when the overlay opens.
 */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.Holder> {

    public interface OnItemClick {
        void onItemClick(int index);
    }

    private final List<ChannelItem> channels;
    private final OnItemClick listener;
    private int selectedIndex = -1;
    private boolean focusMarked = false;

    public ChannelAdapter(List<ChannelItem> channels, OnItemClick listener) {
        this.channels = channels;
        this.listener = listener;
    }

    public void setSelectedIndex(int index) {
        int old = selectedIndex;
        selectedIndex = index;
        if (old >= 0 && old < channels.size()) notifyItemChanged(old);
        if (index >= 0 && index < channels.size()) notifyItemChanged(index);
        focusMarked = true;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channel, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(Holder h, int position) {
        ChannelItem it = channels.get(position);
        h.tvNumber.setText(String.valueOf(position + 1));
        h.tvName.setText(it.name != null && !it.name.isEmpty() ? it.name : it.url);
        h.itemView.setSelected(position == selectedIndex);
        if (position == selectedIndex && focusMarked) {
            focusMarked = false;
            h.itemView.post(h.itemView::requestFocus);
        }
        h.itemView.setOnClickListener(v -> {
            int pos = h.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) listener.onItemClick(pos);
        });
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView tvNumber, tvName;

        Holder(View v) {
            super(v);
            tvNumber = v.findViewById(R.id.tvNumber);
            tvName = v.findViewById(R.id.tvName);
        }
    }
}
