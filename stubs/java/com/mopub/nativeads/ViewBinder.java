// Stand-in for the MoPub SDK's ad layout description (not served by any registry): the layout
// to inflate and the ids of the views that show each part of the ad.
package com.mopub.nativeads;

/**
 * Only these five ids are kept, while MoPub's binder also carries an icon id, a privacy icon id
 * and extra view ids.
 */
public class ViewBinder {

    final int layoutId;
    final int titleId;
    final int textId;
    final int mainImageId;
    final int callToActionId;

    private ViewBinder(Builder builder) {
        layoutId = builder.layoutId;
        titleId = builder.titleId;
        textId = builder.textId;
        mainImageId = builder.mainImageId;
        callToActionId = builder.callToActionId;
    }

    public static class Builder {
        private final int layoutId;
        private int titleId;
        private int textId;
        private int mainImageId;
        private int callToActionId;

        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public Builder titleId(int id) {
            titleId = id;
            return this;
        }

        public Builder textId(int id) {
            textId = id;
            return this;
        }

        public Builder mainImageId(int id) {
            mainImageId = id;
            return this;
        }

        public Builder callToActionId(int id) {
            callToActionId = id;
            return this;
        }

        public ViewBinder build() {
            return new ViewBinder(this);
        }
    }
}
