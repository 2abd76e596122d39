package com.belvatix.fightclub5.ui;

public class EditBaseFragment extends a.k.a.c_2 {

    public int getIconResId() {
        return 0;
    }

    public void loadFields() {
    }

    public void saveFields(boolean notify) {
    }

    @Override
    public void p0() {
        super.p0();

        // Refresh the editor fields from the current character
        loadFields();
    }
}
