/*
 * Supplies the parties grid to the base manager. It requests parties by page number and turns each
 * party into its photo, tagged with the party's slug, id, photo count and name. Nothing loads
 * until clearAndRefresh is called.
 */
package com.selvivia.android.utils.YouData;

import com.selvivia.android.App;
import com.selvivia.android.model.Party;
import com.selvivia.android.model.PhotoA;
import com.selvivia.android.network.retrofit.Services;

import java.util.List;

import rx.Observable;

public class PartiesDataManager extends YouFragmentDataManager<Party> {
    public PartiesDataManager(long userId, String username, Listener listener) {
        super(userId, username, listener, GridTag.YOU_PARTIES);
    }

    @Override
    void saveToDb(List<Party> newData) {
    }

    @Override
    protected PhotoA getPhoto(Party party) {
        PhotoA photoA = party.getPhoto();
        photoA.setPartySlug(party.getSlug());
        photoA.setPartyId(party.getId());
        photoA.setPartyPhotoCount(party.getPhotoCount());
        photoA.setTag(party.getName());
        return photoA;
    }

    @Override
    protected Observable getDataFromWeb(String id, int page, String lastId, long lastRelationshipId) {
        // For later pages, the base class gives the page as cached photos divided by 24, so 48
        // cached photos request page 2.
        return App.getSelviviaService(Services.GetUserParties.class).getUserParties(id, PAGE_SIZE, page);
    }

    @Override
    protected boolean loadOnLaunch() {
        return false;
    }
}
