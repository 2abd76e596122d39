/*
 * Shows a monster's actions as rows. Tapping a row's title opens a popup that spends or restores
 * charges. The choice changes the Action object in place and then rebinds only that row. Each
 * holder owns a nested RecyclerView with its own roll adapter, and every bind refills it with a
 * copy of the action's components. The charge text added to the title depends on the recharge
 * kind: daily actions show current and maximum counts, and other limited kinds show only whether a
 * charge remains.
 */
package com.belvatix.fightclub5.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Monster;
import com.belvatix.fightclub5.common.OptionsPopup;
import com.belvatix.fightclub5.dice.UiUtils;

import java.util.ArrayList;

/**
 * Binds each Monster.Action to a row with a title and a nested list of roll components. With
 * readOnly set, rows show no charge text and get no tap handling.
 */
public class CompendiumActionAdapter extends RecyclerView.Adapter<CompendiumActionAdapter.CompendiumActionHolder> {
	private Context context;
	private ArrayList<Monster.Action> items;
	private LayoutInflater inflater;
	private boolean readOnly = false;

	public class CompendiumActionHolder extends RecyclerView.ViewHolder {
		public TextView title;
		public RecyclerView actionList;
		public CompendiumRollAdapter rollAdapter;

		CompendiumActionHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.text);
			// The roll adapter is created once per holder and reused for every item later bound to
			// it; setItems replaces its contents on each bind.
			rollAdapter = new CompendiumRollAdapter(context);
			actionList = itemView.findViewById(R.id.list);
			actionList.setLayoutManager(new LinearLayoutManager(context));
			actionList.setAdapter(rollAdapter);
			// Adds a bottom gap under each roll row. The dimension is read on every offset query
			// and rounded to whole pixels.
			actionList.addItemDecoration(
					new RecyclerView.ItemDecoration() {
						@Override
						public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
							super.getItemOffsets(outRect, view, parent, state);
							outRect.bottom = Math.round(context.getResources().getDimension(R.dimen.compendium_roll_gap));
						}});
		}
	}

	public CompendiumActionAdapter(Context _context, ArrayList<Monster.Action> _items, boolean _readOnly) {
		context = _context;
		inflater = LayoutInflater.from(context);
		items = _items;
		readOnly = _readOnly;
	}

	@Override
	public void onBindViewHolder(CompendiumActionHolder holder, int pos) {
		// Ignores positions outside the current list, so a stale bind does nothing instead of
		// throwing.
		if (pos < 0 || pos >= items.size())
			return;
		final Monster.Action item = items.get(pos);
		// Stays empty for read-only adapters and for UNLIMITED actions, so those titles show only
		// the name followed by ".".
		String available = "";
		if (!readOnly) {
			// Daily actions show counts, for example chargesCurrent 2 and charges 3 give " (2/3
			// available)".
			if (item.recharge == Monster.Recharge.DAILY)
				available = " (" + item.chargesCurrent.toString() + "/" + item.charges.toString() + " available)";
			else if (item.recharge != Monster.Recharge.UNLIMITED)
				available = (item.chargesCurrent > 0) ? " (Available)" : " (Unavailable)";
			holder.title.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// UNLIMITED actions open no popup at all.
						if (item.recharge == Monster.Recharge.UNLIMITED)
							return;
						ArrayList<OptionsPopup.Option> options = new ArrayList<>();
						// Recharge choices appear only while below the maximum. Dice-based
						// recharge kinds also get a roll choice with id 2.
						if (item.chargesCurrent < item.charges) {
							if (item.recharge.isDiceRecharge())
								options.add(new OptionsPopup.Option("Roll for Recharge", R.drawable.ic_roll, 2));
							options.add(new OptionsPopup.Option("Recharge", R.drawable.ic_replay_white_24dp, 0));
						}
						// "Use" is offered only while at least one charge remains.
						if (item.chargesCurrent > 0) {
							options.add(new OptionsPopup.Option("Use", R.drawable.ic_arrow_down_bold_circle_outline_white_24dp, 1));
						}
						OptionsPopup op = new OptionsPopup(context, options, new OptionsPopup.OptionListener() {
							@Override
							public void onOptionSelected(OptionsPopup.Option option) {
								// The ids set above are 0 = Recharge, 1 = Use and 2 = Roll for
								// Recharge.
								switch (option.id) {
									case 0:
										// Daily actions refill to the maximum. Other kinds are
										// treated as single-charge and set to 1.
										item.chargesCurrent = (item.recharge == Monster.Recharge.DAILY) ? item.charges : 1;
										break;
									case 1:
										// A daily use is clamped at zero, so 1 goes to 0 and 0
										// stays 0. Other kinds drop straight to 0.
										item.chargesCurrent = (item.recharge == Monster.Recharge.DAILY) ? Math.max(item.chargesCurrent - 1, 0) : 0;
										break;
									case 2:
										AppManager.playRollSound();
										item.tryRecharge();
										break;
								}
								// Looks up the item's index now instead of reusing the bound
								// position, because the list may have shifted since binding.
								// Rebinding that row rebuilds the title with the new charge text.
								int changedIndex = items.indexOf(item);
								if (changedIndex >= 0 && changedIndex < items.size())
									CompendiumActionAdapter.this.notifyItemChanged(changedIndex);
							}
						});
						op.showAuto(view);
					}
				});
		}
		holder.title.setText(UiUtils.formatSpaceLabelIndented(item.name+available+".", item.text, false));
		// Hands the roll adapter its own list, so changes there do not reach the action's
		// component list.
		holder.rollAdapter.setItems(new ArrayList<>(item.components), readOnly);
		// Hides the nested list entirely when the action has no roll components.
		holder.actionList.setVisibility((item.components.size() > 0) ? View.VISIBLE : View.GONE);
	}

	@NonNull
	@Override
	public CompendiumActionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View mItemView = inflater.inflate(R.layout.item_compendium_action, parent, false);
		return new CompendiumActionHolder(mItemView);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}
}
