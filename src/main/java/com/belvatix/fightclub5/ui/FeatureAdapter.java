/*
 * Shows Feat entries as rows, each with a header title and a description. setFeatures can replace
 * the whole list at once, which triggers a full rebind. An empty name or text shows "..." so that
 * no row is blank.
 */
package com.belvatix.fightclub5.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.character.Feat;
import com.belvatix.fightclub5.common.FeatureHeaderView;

import java.util.ArrayList;

public class FeatureAdapter extends RecyclerView.Adapter<FeatureAdapter.FeatureHolder> {
	private LayoutInflater inflater;
	private ArrayList<Feat> features;

	FeatureAdapter(Context context) {
		// Starts with an empty list until setFeatures supplies one.
		this(context, new ArrayList<>());
	}

	FeatureAdapter(Context context, ArrayList<Feat> _features) {
		inflater = LayoutInflater.from(context);
		this.features = _features;
	}

	@Override
	public FeatureHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View mItemView = inflater.inflate(R.layout.item_compendium_feature, parent, false);
		return new FeatureHolder(mItemView);
	}

	public void setFeatures(ArrayList<Feat> features) {
		// Keeps the caller's list reference. Later changes the caller makes to that list show up
		// only after another notify call.
		this.features = features;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return features.size();
	}

	@Override
	public void onBindViewHolder(FeatureHolder holder, int pos) {
		// Skips positions outside the list instead of throwing.
		if (pos < 0 || pos >= features.size())
			return;
		Feat item = features.get(pos);
		holder.header.title.setText(item.name.isEmpty() ? "..." : item.name);
		holder.description.setText(item.text.isEmpty() ? "..." : item.text);
	}

	public class FeatureHolder extends RecyclerView.ViewHolder {
		public FeatureHeaderView header;
		public TextView description;

		FeatureHolder(View itemView) {
			super(itemView);
			header = itemView.findViewById(R.id.header);
			description = itemView.findViewById(R.id.text);
		}
	}
}
