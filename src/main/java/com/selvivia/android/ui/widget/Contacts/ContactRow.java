/*
 * Abstract vertical row that inflates its header layout into itself, binds the header text and
 * container views, sets the header text from the subclass, then calls the subclass's loadData, all
 * during construction. Each user given to addContact becomes a ContactImage child of the
 * container. A null or empty list passed to addUserResponses goes to showEmptyMessage instead.
 * Subclasses supply loadData and the string resources.
 */
package com.selvivia.android.ui.widget.Contacts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.selvivia.android.R;
import com.selvivia.android.model.server.responses.UserResponse;

import java.util.List;

public abstract class ContactRow extends LinearLayout {
    @InjectView(R.id.contact_header_text_view)
    TextView mHeaderTextView;
    @InjectView(R.id.contact_container)
    ViewGroup mContactContainer;

    public ContactRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ContactRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.contact_row_header, this, true);
        // Must follow the inflate call, because the bound views are children added by it; without
        // them mHeaderTextView would be null on the next line.
        ButterKnife.inject(this, this);
        mHeaderTextView.setText(getHeaderTextResource());

        // Runs inside the constructor, so a subclass override executes before that subclass's own
        // field initialisers have run.
        loadData();
    }

    public void addContact(UserResponse user) {
        ContactImage image = new ContactImage(getContext());
        image.setUser(user);
        mContactContainer.addView(image);
    }

    public void addUserResponses(List<UserResponse> users) {
        if(users == null || users.isEmpty()) {
            showEmptyMessage();
        } else {
            for (UserResponse userResponse : users) {
                addContact(userResponse);
            }
        }
    }

    public void showErrorMessage() {

    }

    public void showEmptyMessage() {

    }

    public abstract void loadData();
    public abstract int getHeaderTextResource();
    public abstract int getErrorMessageTextResource();
    public abstract int getEmptyMessageTextResource();
}
