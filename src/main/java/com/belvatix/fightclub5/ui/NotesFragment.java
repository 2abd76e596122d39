/*
 * Shows a character's notes, race traits, background features, feats and per-class features as
 * stacked lists, plus a tip that appears when archived notes exist. onCreateView builds each list,
 * its gap decoration and its drag/swipe touch helper once, and only if AppManager.character is
 * set. onStartUi, which also runs on every onResume, rebinds the adapters from the current
 * character and hides empty sections. refreshTips scans the notes for archived entries to show or
 * hide the archive tip. Class features use a nested adapter in which each row owns its own feature
 * list.
 */
package com.belvatix.fightclub5.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.CharacterClass;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.Note;
import com.belvatix.fightclub5.common.HeaderView;
import com.belvatix.fightclub5.common.TipView;
import com.belvatix.fightclub5.dice.DragSwipeCallback;

import java.util.ArrayList;

public class NotesFragment extends BaseItemFragment {
    /**
     * Holds only the non-archived notes; onStartUi rebuilds its data on each call.
     */
    private NotesAdapter notesAdapter;
    /**
     * The three NotesAdapter2 instances differ only in the label passed at construction: "Trait",
     * "Feature" or "Feat".
     */
    private NotesAdapter2 raceTraitsAdapter;
    private NotesAdapter2 backgroundTraitsAdapter;
    private NotesAdapter2 featsAdapter;

    /**
     * Bound to the classes list of the character present at inflate time. onStartUi only notifies
     * it, so it shows whatever that same list object currently holds.
     */
    private ClassFeatureAdapter classFeatureAdapter;

    /**
     * Its visibility is set by refreshTips; clicking it asks whether to discard the tip.
     */
    private TipView archiveTip;

    /**
     * The right buttons of these headers get their click listeners in onStartUi, not here.
     */
    private HeaderView notesHeader;
    private HeaderView raceHeader;
    private HeaderView backgroundHeader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The lists are only built when a character exists at inflate time. onStartUi and refreshTips
        // use these fields whenever a character is set.
        View v = inflater.inflate(R.layout.fragment_main_notes,container,false);

        final Character character = AppManager.character;
        if (character!=null) {
            notesHeader = v.findViewById(R.id.header_notes);
            notesAdapter = new NotesAdapter(getContext());
            RecyclerView notesList = v.findViewById(R.id.notes_list);
            notesList.setLayoutManager(new LinearLayoutManager(getContext()));
            notesList.setAdapter(notesAdapter);
            notesList.setFocusable(false);
            // Each item gets half of box_vertical_gap below it, rounded to whole pixels before
            // halving with integer division. For example, a gap of 12.6px rounds to 13, and 13 / 2
            // gives 6.
            notesList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    // The offset is applied only when getChildAdapterPosition gives a non-negative value for this
                    // child. Otherwise outRect keeps whatever the superclass set.
                    if (parent.getChildAdapterPosition(view)>=0)
                        outRect.bottom = Math.round(getResources().getDimension(R.dimen.box_vertical_gap)) / 2;
                }
            });

            // DragSwipeCallback wraps the adapter so that the ItemTouchHelper's drag and swipe
            // gestures on this list reach notesAdapter; each list below gets its own helper the
            // same way.
            DragSwipeCallback notesTouch = new DragSwipeCallback(notesAdapter);
            new androidx.recyclerview.widget.ItemTouchHelper(notesTouch).attachToRecyclerView(notesList);

            raceHeader = v.findViewById(R.id.header_race);
            raceTraitsAdapter = new NotesAdapter2(getContext(), "Trait");
            RecyclerView raceTraitsList = v.findViewById(R.id.racial_traits_list);
            raceTraitsList.setLayoutManager(new LinearLayoutManager(getContext()));
            raceTraitsList.setAdapter(raceTraitsAdapter);
            raceTraitsList.setFocusable(false);
            raceTraitsList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    if (parent.getChildAdapterPosition(view)>=0)
                        outRect.bottom = Math.round(getResources().getDimension(R.dimen.box_vertical_gap)) / 2;
                }
            });

            DragSwipeCallback raceTouch = new DragSwipeCallback(raceTraitsAdapter);
            new androidx.recyclerview.widget.ItemTouchHelper(raceTouch).attachToRecyclerView(raceTraitsList);

            // Receives the character's classes list itself, not a copy built here.
            classFeatureAdapter = new ClassFeatureAdapter(getContext(), character.classes);
            RecyclerView classSectionsList = v.findViewById(R.id.class_feature_sections);
            classSectionsList.setLayoutManager(new LinearLayoutManager(getContext()));
            classSectionsList.setAdapter(classFeatureAdapter);
            // Unlike the other lists, this one gets no gap decoration and no touch helper. Each
            // class row carries its own decorated, draggable list, set up in FeatureHolder.
            classSectionsList.setFocusable(false);

            backgroundHeader = v.findViewById(R.id.header_background);
            backgroundTraitsAdapter = new NotesAdapter2(getContext(), "Feature");
            RecyclerView backgroundTraitsList = v.findViewById(R.id.background_traits_list);
            backgroundTraitsList.setLayoutManager(new LinearLayoutManager(getContext()));
            backgroundTraitsList.setAdapter(backgroundTraitsAdapter);
            backgroundTraitsList.setFocusable(false);
            backgroundTraitsList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    if (parent.getChildAdapterPosition(view)>=0)
                        outRect.bottom = Math.round(getResources().getDimension(R.dimen.box_vertical_gap)) / 2;
                }
            });

            DragSwipeCallback backgroundTouch = new DragSwipeCallback(backgroundTraitsAdapter);
            new androidx.recyclerview.widget.ItemTouchHelper(backgroundTouch).attachToRecyclerView(backgroundTraitsList);

            featsAdapter = new NotesAdapter2(getContext(), "Feat");
            LinearLayoutManager llm = new LinearLayoutManager(getContext());
            RecyclerView featsList = v.findViewById(R.id.feats_list);
            featsList.setLayoutManager(llm);
            featsList.setAdapter(featsAdapter);
            featsList.setFocusable(false);
            featsList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    if (parent.getChildAdapterPosition(view)>=0)
                        outRect.bottom = Math.round(getResources().getDimension(R.dimen.box_vertical_gap)) / 2;
                }
            });

            DragSwipeCallback featsTouch = new DragSwipeCallback(featsAdapter);
            new androidx.recyclerview.widget.ItemTouchHelper(featsTouch).attachToRecyclerView(featsList);

            archiveTip = v.findViewById(R.id.tip_notes_archive);
            // The tip click only opens a confirmation dialog. "Keep" has no listener and just
            // closes it, while "Discard" records the use and refreshes the tips.
            archiveTip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(getContext()).setMessage("Are you sure you want to discard this tip?")
                            .setPositiveButton("Keep",null)
                            .setNegativeButton("Discard", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The use is recorded before refreshTips, so the refresh
                                    // already sees it.
                                    AppManager.consumeUse("tip_roll",true);
                                    MainActivity.getInstance().refreshTips();
                                }
                            }).create().show();
                }
            });
        }
        // The view is returned even without a character, in which case no adapter is set and the
        // list, header and tip fields stay null.
        return v;
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_notes;
    }

    /**
     * Rebinds every section from the current character. It runs again from onResume, so each step must
     * be safe to repeat.
     */
    @Override
    public void onStartUi(){
        final Character character = AppManager.character;
        if (character!=null){
            // onStartUi looks up the section containers through the fragment's root view, so it
            // relies on onCreateView having already produced it.
            final View rootView = getView();
            // A new list is built on every call. Archived notes are left out here and only count
            // toward the archive tip in refreshTips.
            ArrayList<Note> data = new ArrayList<>();
            for (Note note : character.notes)
                if (!note.archived)
                    data.add(note);
            // The adapter receives the character together with the filtered list.
            notesAdapter.setData(character, data);
            // A fresh listener is installed on every call, which re-arms the button after its own
            // handler detached it.
            notesHeader.rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Detached until onStartUi sets it again
                    view.setOnClickListener(null);
                    MainActivity.getInstance().onAddNotePressed(view);
                }
            });

            raceTraitsAdapter.setNotes(character.race.traits);
            // The title is rebuilt from the race name on each call, for example "Elf" gives "Elf
            // Traits".
            raceHeader.title.setText(character.race.name + " Traits");
            raceHeader.rightButton.setVisibility(View.VISIBLE);
            raceHeader.rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener captures the character read at the start of this call. Because
                    // each call replaces the listener, clicks always target the character from the
                    // latest onStartUi.
                    MainActivity.getInstance().showPopup(v,character.race);
                }
            });
            // The traits are bound even when empty; only the section container is hidden.
            rootView.findViewById(R.id.race_section).setVisibility(!character.race.traits.isEmpty() ? View.VISIBLE : View.GONE);

            backgroundTraitsAdapter.setNotes(character.background.featureGroups);
            backgroundHeader.title.setText("Background: " + character.background.name);
            backgroundHeader.rightButton.setVisibility(View.VISIBLE);
            backgroundHeader.rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.getInstance().showPopup(v,character.background);
                }
            });
            // Like the race section, hidden when the features list bound above is empty.
            rootView.findViewById(R.id.background_section).setVisibility(!character.background.featureGroups.isEmpty() ? View.VISIBLE : View.GONE);

            featsAdapter.setNotes(character.feats);
            // The feats section stays visible only while the feats list has at least one entry.
            rootView.findViewById(R.id.feats_section).setVisibility(character.feats.size()>0 ? View.VISIBLE : View.GONE);

            // Reloads every class row from the list held since inflate, and each row is rebound
            // through onBindViewHolder.
            classFeatureAdapter.notifyDataSetChanged();
            rootView.findViewById(R.id.class_feature_sections).setVisibility(character.classes.size()>0 ? View.VISIBLE : View.GONE);

        }
    }

    @Override
    public void refreshTips(){
        Character character = AppManager.character;
        if (character!=null) {
            // The scan stops at the first archived note. For example, with notes [a, archived b,
            // c], it sets the flag at b and never checks c.
            Boolean archivedFound = false;
            for (Note note : character.notes) {
                if (note.archived) {
                    archivedFound = true;
                    break;
                }
            }
            archiveTip.setVisibility(archivedFound ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onResume(){
        // Calling onStartUi after super.onResume makes every return to the fragment rebind all
        // sections from AppManager.character.
        super.onResume();
        onStartUi();
    }

    /**
     * Adapts a list of classes into one row per class, with a header and an inner NotesAdapter2 of
     * that class's feature groups. The row count and contents follow the list given to the
     * constructor.
     */
    public class ClassFeatureAdapter extends RecyclerView.Adapter<ClassFeatureAdapter.FeatureHolder>{
        private Context context;
        private LayoutInflater inflater;
        private ArrayList<CharacterClass> classes = new ArrayList<>();

        ClassFeatureAdapter(Context context, ArrayList<CharacterClass> classes){
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.classes = classes;
        }

        @Override
        public void onBindViewHolder(FeatureHolder holder, int index) {
            final CharacterClass characterClass = classes.get(index);
            // An empty class name falls back to "Class", so the title reads "Class Features"; a
            // name such as "Rogue" gives "Rogue Features".
            holder.header.title.setText((characterClass.name.isEmpty() ? "Class" : characterClass.name) + " Features");
            holder.header.rightButton.setVisibility(View.VISIBLE);
            // The listener is replaced on each bind, so a recycled row opens the popup for the
            // class it currently shows.
            holder.header.rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.getInstance().showPopup(view, characterClass);
                }
            });
            // Swaps the feature groups into the row's existing inner adapter instead of building a
            // new one per bind.
            holder.featuresAdapter.setNotes(characterClass.featureGroups);
        }

        @Override
        public FeatureHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent for its layout params but not attached, because
            // RecyclerView attaches item views itself.
            View v = inflater.inflate(R.layout.fragment_main_notes_class, parent, false);
            return new FeatureHolder(v);
        }

        @Override
        public int getItemCount() {
            return classes.size();
        }

        /**
         * Each holder builds its inner adapter, list, gap decoration and touch helper once when it
         * is created. Later binds only change the header and the notes.
         */
        public class FeatureHolder extends RecyclerView.ViewHolder {
            public HeaderView header;
            public NotesAdapter2 featuresAdapter;
            public RecyclerView featuresList;

            FeatureHolder(View view){
                super(view);

                header = view.findViewById(R.id.header);
                featuresAdapter = new NotesAdapter2(context, "Feature");
                featuresList = view.findViewById(R.id.features_list);
                featuresList.setLayoutManager(new LinearLayoutManager(NotesFragment.this.getContext()));
                featuresList.setAdapter(featuresAdapter);
                featuresList.setFocusable(false);
                // Applies the same half-gap bottom offset as the top-level lists, so class
                // features are spaced like the other sections.
                featuresList.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        super.getItemOffsets(outRect, view, parent, state);
                        if (parent.getChildAdapterPosition(view)>=0)
                            outRect.bottom = Math.round(getResources().getDimension(R.dimen.box_vertical_gap)) / 2;
                    }
                });

                DragSwipeCallback featuresTouch = new DragSwipeCallback(featuresAdapter);
                new androidx.recyclerview.widget.ItemTouchHelper(featuresTouch).attachToRecyclerView(featuresList);
            }
        }
    }
}
