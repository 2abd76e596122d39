/*
 * Shows the loaded character's loose items and item containers in two lists, each container row
 * holding its own nested item list, plus several tips the user can discard. onCreateView builds
 * the adapters and the tip click handlers, but only when a character is loaded. onStartUi runs on
 * every resume: it fills the load and capacity boxes, hands the character's item and container
 * lists to the adapters, then calls refreshTips to pick which tips are visible. Container rows
 * toggle expansion on tap and open an options popup on long press. onStartUi and refreshTips use
 * the fields set in onCreateView without null checks, so they rely on that setup having run with a
 * character present.
 */
package com.belvatix.fightclub5.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.Container;
import com.belvatix.fightclub5.common.HeaderView;
import com.belvatix.fightclub5.common.LabeledBoxView;
import com.belvatix.fightclub5.common.OptionsPopup;
import com.belvatix.fightclub5.common.TipView;
import com.belvatix.fightclub5.dice.DragSwipeCallback;
import com.belvatix.fightclub5.dice.UiUtils;

import java.util.ArrayList;

public class ItemsFragment extends BaseItemFragment
{
	/**
	 * Its left button is rewired in each onStartUi call to start adding an item.
	 */
	private HeaderView headerView;
	private ItemAdapter  itemsAdapter;
	/**
	 * After setContainers this adapter holds the character's own itemGroups list, not a copy, so
	 * changes made through it reach the character.
	 */
	private ContainerAdapter containersAdapter;
	/**
	 * Each tip view pairs with a usage key that has the same text as its view id; refreshTips
	 * reads those keys and the discard handlers consume them.
	 */
	private TipView equipTip;
	private TipView dropTip;
	private TipView moveItemTip;
	private TipView moveContainerTip;
	private TipView containerOptionsTip;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// The view is not attached here; the fragment machinery attaches the returned view itself.
		View view = inflater.inflate( R.layout.fragment_main_items, container, false );
		// With no character loaded, the bare layout is returned and none of the fields below are
		// assigned.
		if( AppManager.character != null )
		{
			headerView = view.findViewById( R.id.header_items );

			itemsAdapter = new ItemAdapter(getContext());
			RecyclerView itemsList = view.findViewById( R.id.items_list );
			itemsList.setLayoutManager( new LinearLayoutManager(getContext() ) );
			itemsList.setAdapter( itemsAdapter );
			itemsList.setFocusable( false );
			// Dragging and swiping apply to the loose-items list; the containers list gets no
			// touch helper here.
			ItemTouchHelper.Callback itemTouchCallback = new DragSwipeCallback( itemsAdapter );
			ItemTouchHelper itemTouchHelper = new ItemTouchHelper( itemTouchCallback );
			itemTouchHelper.attachToRecyclerView( itemsList );

			containersAdapter = new ContainerAdapter(getContext());
			RecyclerView containersList = view.findViewById( R.id.containers_list );
			containersList.setLayoutManager( new LinearLayoutManager(getContext() ) );
			containersList.setAdapter( containersAdapter );
			containersList.setFocusable( false );

			equipTip = view.findViewById( R.id.tip_equip_item );
			dropTip = view.findViewById( R.id.tip_drop_item );
			moveItemTip = view.findViewById( R.id.tip_move_item );
			moveContainerTip = view.findViewById( R.id.tip_move_container );
			containerOptionsTip = view.findViewById( R.id.tip_container_options );
			// All five tip handlers work the same way and differ only in the key. "Keep" has a
			// null listener, so the dialog just closes. "Discard" consumes the tip's use and has
			// MainActivity re-run tip selection, which hides this tip and may reveal the next one
			// in priority.
			equipTip.setOnClickListener( new View.OnClickListener()
			{
				@Override public void onClick( View v )
				{
					AlertDialog dialog = new AlertDialog.Builder(getContext() )
					.setMessage( "Are you sure you want to discard this tip?" )
					.setPositiveButton( "Keep", null )
					.setNegativeButton( "Discard", new DialogInterface.OnClickListener()
								{
									@Override public void onClick( DialogInterface dialog, int which )
									{
										AppManager.consumeUse( "tip_equip_item", true );
										MainActivity.getInstance().refreshTips();
									}
								} ).create();
					dialog.show();
				}
			} );
			dropTip.setOnClickListener( new View.OnClickListener()
			{
				@Override public void onClick( View v )
				{
					AlertDialog dialog = new AlertDialog.Builder(getContext() )
					.setMessage( "Are you sure you want to discard this tip?" )
					.setPositiveButton( "Keep", null )
					.setNegativeButton( "Discard", new DialogInterface.OnClickListener()
					{
						@Override public void onClick( DialogInterface dialog, int which )
						{
							AppManager.consumeUse( "tip_drop_item", true );
							MainActivity.getInstance().refreshTips();
						}
					} ).create();
					dialog.show();
				}
			} );
			moveItemTip.setOnClickListener( new View.OnClickListener()
			{
				@Override public void onClick( View v )
				{
					AlertDialog dialog = new AlertDialog.Builder(getContext() )
					.setMessage( "Are you sure you want to discard this tip?" )
					.setPositiveButton( "Keep", null )
					.setNegativeButton( "Discard", new DialogInterface.OnClickListener()
					{
						@Override public void onClick( DialogInterface dialog, int which )
						{
							AppManager.consumeUse( "tip_move_item", true );
							MainActivity.getInstance().refreshTips();
						}
					} ).create();
					dialog.show();
				}
			} );
			moveContainerTip.setOnClickListener( new View.OnClickListener()
			{
				@Override public void onClick( View v )
				{
					AlertDialog dialog = new AlertDialog.Builder(getContext() )
					.setMessage( "Are you sure you want to discard this tip?" )
					.setPositiveButton( "Keep", null )
					.setNegativeButton( "Discard", new DialogInterface.OnClickListener()
					{
						@Override public void onClick( DialogInterface dialog, int which )
						{
							AppManager.consumeUse( "tip_move_container", true );
							MainActivity.getInstance().refreshTips();
						}
					} ).create();
					dialog.show();
				}
			} );
			containerOptionsTip.setOnClickListener( new View.OnClickListener()
			{
				@Override public void onClick( View v )
				{
					AlertDialog dialog = new AlertDialog.Builder(getContext() )
					.setMessage( "Are you sure you want to discard this tip?" )
					.setPositiveButton( "Keep", null )
					.setNegativeButton( "Discard", new DialogInterface.OnClickListener()
					{
						@Override public void onClick( DialogInterface dialog, int which )
						{
							AppManager.consumeUse( "tip_container_options", true );
							MainActivity.getInstance().refreshTips();
						}
					} ).create();
					dialog.show();
				}
			} );

		}
		return view;
	}

	@Override public int getIconResId()
	{
		return R.drawable.ic_treasure_chest;
	}

	/**
	 * Called from onResume and whenever the activity refreshes, so everything here is re-applied
	 * from the current character state each time.
	 */
	@Override public void onStartUi()
	{
		Character character = AppManager.character;
		if( character != null )
		{
			View view = getView();
			if( view != null )
			{
				LabeledBoxView loadBox = view.findViewById( R.id.load );
				LabeledBoxView capacityBox = view.findViewById( R.id.capacity );

				// The boxes are looked up on each call and skipped if the layout lacks them.
				if(loadBox != null && capacityBox != null ) {

					Integer currentWeight = character.getTotalWeight();
					// Singular only for exactly one: a weight of 1 shows "1 lb.", while 0 or 12
					// show "0 lbs." and "12 lbs.". The comparison unboxes the Integer against the
					// int literal.
					loadBox.value.setText( currentWeight.toString() + ( ( currentWeight == 1 ) ? " lb." : " lbs." ) );

					Integer carryCapacity = character.getCarryCapacity();
					capacityBox.value.setText( carryCapacity.toString() );
				}
			}
			// Setting the listener again replaces the previous one, so repeated calls do not stack
			// handlers.
			headerView.leftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MainActivity.getInstance().onAddItemPressed(v);
				}
			});

			itemsAdapter.setItems(character.items);
			containersAdapter.setContainers( character.itemGroups );

			// Runs after the lists are set, since tip choice depends on how many items and
			// containers exist.
			refreshTips();
		}
	}

	@Override public void refreshTips()
	{
		Character character = AppManager.character;
		if( character != null )
		{
			// At most one item tip is shown, picked in order of priority
			boolean			showEquipTip = false;
			boolean			showMoveItemTip = false;
			boolean			showDropItemTip = false;
			if( AppManager.hasUsesLeft ( "tip_equip_item" ) && character.items.size() > 0 )
			{
				showEquipTip = true;
			} else if( AppManager.hasUsesLeft( "tip_move_item" ) && character.items.size() >= 3 )
			{
				showMoveItemTip = true;
			} else if( AppManager.hasUsesLeft( "tip_drop_item" ) && character.items.size() >= 6 )
			{
				showDropItemTip = true;
			}

			// Likewise at most one container tip
			boolean			showMoveContainerTip = false;
			boolean			showContainerOptionsTip = false;
			// Both container tips need at least one container; the move tip wins until it is
			// consumed.
			if( AppManager.hasUsesLeft( "tip_move_container" ) && character.itemGroups.size() > 0 )
			{
				showMoveContainerTip = true;
			} else if( AppManager.hasUsesLeft( "tip_container_options" ) && character.itemGroups.size() > 0 )
			{
				showContainerOptionsTip = true;
			}

			equipTip.setVisibility( ( showEquipTip ) ? View.VISIBLE : View.GONE );
			moveItemTip.setVisibility( ( showMoveItemTip ) ? View.VISIBLE : View.GONE );
			dropTip.setVisibility( ( showDropItemTip ) ? View.VISIBLE : View.GONE );

			moveContainerTip.setVisibility( ( showMoveContainerTip ) ? View.VISIBLE : View.GONE );
			containerOptionsTip.setVisibility( ( showContainerOptionsTip ) ? View.VISIBLE : View.GONE );
		}
	}

	/**
	 * Re-running onStartUi here picks up changes made in other activities, such as the container
	 * editor.
	 */
	@Override public void onResume()
	{
		super.onResume();
		onStartUi();
	}

	/**
	 * Binds each container to a row with a tappable header and a nested item list. The row shows
	 * or hides that list according to the container's expanded flag.
	 */
	public class ContainerAdapter extends RecyclerView.Adapter<ContainerAdapter.ContainerViewHolder>
	{
		private Context 				context;
		private ArrayList<Container>	containers = new ArrayList<Container>();
		private LayoutInflater 			inflater;

		ContainerAdapter(Context context )
		{
			// Starts with an empty list until setContainers supplies the character's list.
			this( context, new ArrayList<Container>() );
		}

		ContainerAdapter(Context context, ArrayList<Container> containers )
		{
			this.context = context;
			this.inflater = LayoutInflater.from( context );
			this.containers = containers;
		}

		@Override public void onBindViewHolder( final ContainerViewHolder holder, int position )
		{
			final Container container = containers.get( position );
			// An empty name is shown as "Container".
			holder.headerText.setText( ( container.name.isEmpty() ) ? "Container" : container.name );
			// The arrow is flipped by 180 degrees when collapsed and upright when expanded.
			holder.expandButton.setRotationX( ( container.expanded ) ? 0 : 180 );
			holder.itemsAdapter.setItems( container.items );
			// Collapsed rows keep their list but at zero height, so a later expand can animate it
			// open.
			UiUtils.setViewHeight( holder.itemsList, ( container.expanded ) ? ViewGroup.LayoutParams.WRAP_CONTENT : 0 );
			holder.headerLayout.setOnClickListener( new View.OnClickListener()
			{
				@Override public void onClick( View v )
				{
					// The flag lives on the container model, so a recycled row rebinds to the
					// right state. Once the animation finishes, notifyDataSetChanged rebinds and
					// reapplies the final height.
					container.expanded = !container.expanded;
					UiUtils.animateFlipReveal( container.expanded, holder.expandButton, holder.itemsList,
											new Runnable()
											{
												@Override
												public void run()
												{
													ContainerAdapter.this.notifyDataSetChanged();
												}
											} );
				}
			} );
			holder.headerLayout.setOnLongClickListener( new View.OnLongClickListener()
			{
				@Override public boolean onLongClick( View v )
				{
					ArrayList<OptionsPopup.Option> list = new ArrayList<>();
					list.add( new OptionsPopup.Option( "Edit", R.drawable.ic_create_white_24dp, 0 ) );
					// Option ids drive the switch below. Only one of Put Down (1) or Carry (2) is
					// offered, chosen by the current carried flag, so the popup always has three
					// entries.
					list.add( ( container.carried ) ? new OptionsPopup.Option( "Put Down", R.drawable.ic_drop, 1) : new OptionsPopup.Option( "Carry", R.drawable.ic_carry, 2) );
					list.add( new OptionsPopup.Option( "Delete", R.drawable.ic_delete_forever_white_24dp, 3 ) );

					OptionsPopup popup = new OptionsPopup( MainActivity.getInstance(), list, new OptionsPopup.OptionListener()
					{
						@Override public void onOptionSelected( OptionsPopup.Option option )
						{
							switch( option.id )
							{
								case 0 :
								{
									// The editor activity reads the container from AppManager, so
									// it must be set before launch. Request code 1031 lets
									// MainActivity recognise the result.
									AppManager.setContainer( container );
									Intent intent = new Intent( MainActivity.getInstance(), EditContainerActivity.class );
									MainActivity.getInstance().startActivityForResult( intent, 1031 );
									break;
								}
								case 1 :
								{
									// Carried state is changed on the model, and refreshView
									// redraws all tabs to match.
									container.carried = false;
									MainActivity.getInstance().refreshView();
									break;
								}
								case 2 :
								{
									container.carried = true;
									MainActivity.getInstance().refreshView();
									break;
								}
								case 3 :
								{
									AlertDialog dialog = new AlertDialog.Builder(MainActivity.getInstance())
										.setMessage( "Are you sure you want to delete this container?" )
										.setPositiveButton( "Keep", null )
										.setNegativeButton( "Delete", new DialogInterface.OnClickListener()
										{
											@Override public void onClick( DialogInterface dialog, int which )
											{
												// Because this list is the character's itemGroups,
												// removing here deletes the container from the
												// character before the redraw and save.
												containers.remove( container );
												MainActivity.getInstance().refreshView();
												AppManager.saveCharacterChanges();
											}
										} ).create();
									dialog.show();
									break;
								}
							}

							// Runs after any option, including Delete before it is confirmed, so
							// using the popup once retires the container-options tip.
							AppManager.consumeUse( "tip_container_options", true );
							MainActivity.getInstance().refreshTips();
						}
					} );
					popup.showAuto ( v );
					return true;
				}
			} );
		}

		@Override public ContainerViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
		{
			View view = inflater.inflate( R.layout.fragment_main_items_container, parent, false );
			return new ContainerViewHolder( view );
		}

		@Override public int getItemCount()
		{
			return containers.size();
		}

		/**
		 * The given list is kept by reference and the whole list is rebound.
		 */
		public void setContainers( ArrayList<Container> containers )
		{
			this.containers = containers;
			notifyDataSetChanged();
		}

		public class ContainerViewHolder extends RecyclerView.ViewHolder
		{
			public View 		   headerLayout;
			public TextView 	   headerText;
			public ImageView 	   expandButton;
			private ItemAdapter	   itemsAdapter;
			public RecyclerView    itemsList;

			ContainerViewHolder( View view )
			{
				super( view );
				headerLayout = view.findViewById( R.id.header_layout );
				headerText = view.findViewById( R.id.header );
				expandButton = view.findViewById( R.id.expand_button );
				// Each container row gets its own item adapter and drag/swipe helper, so items can
				// be moved within a container. onBindViewHolder swaps in that container's items on
				// each bind.
				itemsAdapter = new ItemAdapter(context );
				itemsList = view.findViewById( R.id.list );
				// This uses the fragment's context, while the nested adapter above was built with
				// the adapter's stored context.
				itemsList.setLayoutManager( new LinearLayoutManager( ItemsFragment.this.getContext() ) );
				itemsList.setAdapter( itemsAdapter );
				itemsList.setFocusable( false );
				ItemTouchHelper.Callback itemTouchCallback = new DragSwipeCallback( itemsAdapter );
				ItemTouchHelper itemTouchHelper = new ItemTouchHelper( itemTouchCallback );
				itemTouchHelper.attachToRecyclerView( itemsList );
			}
		}
	}
}
