package com.belvatix.fightclub5.ui;

public class EditBaseFragment extends androidx.fragment.app.Fragment {

    public int getIconResId() {
        return 0;
    }

    public void loadFields() {
    }

    public void saveFields(boolean notify) {
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh the editor fields from the current character
        loadFields();
    }
}
