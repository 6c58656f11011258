/*
 * Shows a button that opens the system app-details settings page for this package. When that page
 * returns, the fragment finishes the host activity and starts it again with the intent it was
 * first launched with.
 */
package com.evtara.virtualreality.vrvideo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class PermissionErrorFragment extends Fragment {

    /**
     * Neither requestCode nor resultCode is checked, so any return from a started activity
     * triggers the restart.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Restart the activity with its original intent
        Intent intent = getActivity().getIntent();

        // Finish old activity so it does not stack up
        getActivity().finish();

        // The intent was read before finish, so the new instance starts with the same action and
        // extras.
        startActivity(intent);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.permission_error_fragment, container, false);
        Button button = (Button) rootView.findViewById(R.id.grant_permission);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getActivity().getPackageName(), null));
                // The request code only comes back to onActivityResult, which ignores it.
                startActivityForResult(i, 101);
            }
        });

        return (rootView);
    }
}
