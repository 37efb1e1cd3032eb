/*
 * Screen that shows a contact list for one ContactMethod: launch puts the method's display-name
 * string resource id into the Intent and slides in from the right, and onCreate inflates the
 * layout, binds the loading, message and empty views, hides the action bar and looks up that
 * resource id.
 */
package com.selvivia.android.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.selvivia.android.R;
import com.selvivia.android.sharing.ContactMethod;

public class ContactListActivity extends Activity {

    @InjectView(R.id.loading_view)
    View mLoadingView;

    @InjectView(R.id.loading_message_text_view)
    TextView mLoadingMessageTextView;

    @InjectView(R.id.no_results_view)
    View mNoResultsView;


    private static final String CONTACT_METHOD_DISPLAY_NAME_RESOURCE = "CONTACT_METHOD_DISPLAY_NAME_RESOURCE";


    public static void launch(Activity originActivity, ContactMethod contactMethod) {
        Intent i = new Intent(originActivity, ContactListActivity.class);
        // Only the int resource id travels in the Intent, not the enum itself.
        i.putExtra(CONTACT_METHOD_DISPLAY_NAME_RESOURCE, contactMethod.getDisplayNameResource());
        originActivity.startActivity(i);
        originActivity.overridePendingTransition(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        // Must come after setContentView so the bound views already exist.
        ButterKnife.inject(this);
        ActionBar actionBar = getActionBar();
        actionBar.hide();
        // Reads back the id stored by launch, falling back to 0 when the extra is absent.
        getString(getIntent().getIntExtra(CONTACT_METHOD_DISPLAY_NAME_RESOURCE, 0));
    }
}
