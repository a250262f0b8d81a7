/*
 * Binds LargeFileModel rows and keeps a separate list of checked models. The header's select-all
 * goes through checkAll. A row tap toggles one model and reports whether every row is now checked.
 * Both lists hold the same object references, and LargeFileModel has no equals, so membership
 * checks compare identity.
 */
package com.quamedex.vzadgbtmfkp.ousyx.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quamedex.vzadgbtmfkp.ousyx.R;
import com.quamedex.vzadgbtmfkp.ousyx.entity.LargeFileModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of large files with a check mark. Tapping a row toggles its check.
 */
public class LargeFileAdapter extends RecyclerView.Adapter<LargeFileAdapter.ViewHolder> {
    /**
     * The list passed to the constructor is held by reference, so setList clearing and refilling
     * it changes the caller's list too.
     */
    private final List<LargeFileModel> models;
    /**
     * Checked rows in the order they were checked. Every entry is an object also held in models.
     */
    private final List<LargeFileModel> checkModels = new ArrayList<>();
    private OnCheckChangedListener onCheckChangedListener;

    public LargeFileAdapter(List<LargeFileModel> models) {
        this.models = models;
    }

    public void setList(List<LargeFileModel> list) {
        // The contents are replaced in place. checkModels is left as it is.
        models.clear();
        models.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * The checked rows. remove() leaves this list alone, since the delete thread walks it.
     */
    public List<LargeFileModel> getCheckModels() {
        return checkModels;
    }

    public void checkAll(boolean checked) {
        // Clearing first means checking all never adds a second copy of a model already checked by
        // a row tap.
        checkModels.clear();
        if (checked) {
            checkModels.addAll(models);
        }
        notifyDataSetChanged();
    }

    public void remove(LargeFileModel model) {
        // indexOf compares identity here, so only the very object from the list is found. A model
        // that is not present is ignored.
        int position = models.indexOf(model);
        if (position >= 0) {
            models.remove(position);
            // Only that row is removed and later rows shift up, instead of the whole list being
            // redrawn.
            notifyItemRemoved(position);
        }
    }

    public void setOnCheckChangedListener(OnCheckChangedListener listener) {
        onCheckChangedListener = listener;
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_large_file, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LargeFileModel model = models.get(position);
        holder.name.setText(model.getName());
        holder.size.setText(model.getSize());
        // The icon is read from checkModels at bind time, so any notify redraws the current check
        // state.
        holder.check.setImageResource(checkModels.contains(model) ? R.mipmap.ic_all_check_t : R.mipmap.ic_all_check_f);
        holder.itemView.setOnClickListener(v -> {
            // remove returns false when the model was not checked, and then it is added, so one
            // step toggles it.
            if (!checkModels.remove(model)) {
                checkModels.add(model);
            }
            // The holder's current position is used because rows removed since binding would shift
            // the captured one.
            notifyItemChanged(holder.getAdapterPosition());
            if (onCheckChangedListener != null) {
                // All are checked when the counts match. For example, tapping b.bin after a.bin
                // with two rows gives 2 == 2 and reports true.
                onCheckChangedListener.onCheckChanged(checkModels.size() == models.size());
            }
        });
    }

    public interface OnCheckChangedListener {
        void onCheckChanged(boolean allChecked);
    }

    /**
     * Caches the three row views so binding does no lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView size;
        final ImageView check;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_name);
            size = itemView.findViewById(R.id.tv_size);
            check = itemView.findViewById(R.id.iv_check);
        }
    }
}
