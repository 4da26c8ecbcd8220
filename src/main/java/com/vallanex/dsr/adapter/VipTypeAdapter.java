/*
 * Binds a list of VIP plans to single-TextView rows and reports row taps through a listener the
 * screen sets.
 */
package com.vallanex.dsr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vallanex.dsr.R;
import com.vallanex.dsr.model.VipType;

import java.util.List;

public class VipTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list is kept by reference, not copied, so reload's clear and refill also change
     * the caller's list.
     */
    private final List<VipType> mdata;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public VipTypeAdapter(List<VipType> mdata, Context context) {
        this.mdata = mdata;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Replaces every row, then notifyDataSetChanged redraws them all; an empty list leaves the
     * view empty.
     */
    public void reload(List<VipType> vipTypes) {
        mdata.clear();
        mdata.addAll(vipTypes);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract; the
        // item layout's root must be a TextView, since onBindViewHolder casts it.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_vip_type, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Row text is name, newline, money and 元, so name 季度会员 with money 68 shows as 季度会员 over
        // 68元.
        VipType item = mdata.get(position);
        ((TextView) holder.itemView).setText(item.getName() + "\n" + item.getMoney() + "元");
        // The position is read at tap time through getAdapterPosition, so it stays right after
        // rows shift; the listener must be set before any row is tapped.
        holder.itemView.setOnClickListener(v -> onItemClickListener.onItemClick(v, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return mdata.size();
    }
}
