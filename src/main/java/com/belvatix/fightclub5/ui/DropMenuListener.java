/*
 * Answers the delete option, id 0, with a confirmation dialog and ignores any other id.
 */
package com.belvatix.fightclub5.ui;

import android.app.AlertDialog;

import com.belvatix.fightclub5.common.OptionsPopup;

class DropMenuListener implements OptionsPopup.OptionListener {
    final DropLongClickListener longClickListener;

    DropMenuListener(DropLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    public void onOptionSelected(OptionsPopup.Option option) {
        if (option.id == 0) {
            // "Keep" has no listener, so it only closes the dialog; the deletion is wired to the
            // negative "Delete" button through DropConfirmListener.
            new AlertDialog.Builder(longClickListener.adapter.context)
                .setMessage("Do you want to delete this item?")
                .setPositiveButton("Keep", null)
                .setNegativeButton("Delete", new DropConfirmListener(this)).create().show();
        }
    }
}
