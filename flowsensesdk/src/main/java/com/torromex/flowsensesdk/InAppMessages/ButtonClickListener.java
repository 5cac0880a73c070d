/*
 * Runs when an in-app message button is tapped and builds the event the button reports. A star
 * chosen on the owner's rating bar may carry its own deeplink, partner tag and actions; the star's
 * actions come first in the merged list, then the button's own. The listener dismisses the owner's
 * popup. It then calls InAppMessageBase.takeActionForButton, adding the star data and a
 * RatingExtras map only when the message has a rating bar and the button asks to send the rating.
 */
package com.torromex.flowsensesdk.InAppMessages;

import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the button's settings and reads the owner's selected star and rating only at click time,
 * so the star chosen last wins.
 */
class ButtonClickListener implements View.OnClickListener {
    final TorromexShowInApp owner;
    final ArrayList actions;
    final boolean sendRating;
    /**
     * The button's own payload map; onClick writes the rating-related keys into this same map, so
     * they stay in it for any later click.
     */
    final HashMap eventData;
    final String defaultDeeplink;
    final String defaultPartnerTag;

    ButtonClickListener(TorromexShowInApp owner, ArrayList actions, boolean sendRating, HashMap eventData, String defaultDeeplink, String defaultPartnerTag) {
        this.owner = owner;
        this.actions = actions;
        this.sendRating = sendRating;
        this.eventData = eventData;
        this.defaultDeeplink = defaultDeeplink;
        this.defaultPartnerTag = defaultPartnerTag;
    }

    @Override
    public void onClick(View view) {
        // With no star chosen, selectedAction is null and the deeplink and partner tag come back
        // null unless JsonObjectHelper throws on a null object.
        String starDeeplink = JsonObjectHelper.getString(owner.selectedAction, "deeplink", null);
        String starPartnerTag = JsonObjectHelper.getString(owner.selectedAction, "partnerTag", null);

        ArrayList<?> starActions = new ArrayList<>();
        // A null selectedAction makes get throw a NullPointerException, which is caught here, so
        // starActions stays an empty list.
        try {
            JsonElement jsonActions = owner.selectedAction.get("actions");
            if (jsonActions != null) {
                Gson gson = new Gson();
                starActions = gson.fromJson(jsonActions, new TypeToken<ArrayList<String>>() {
                }.getType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        starActions.addAll(this.actions);

        owner.popupWindow.dismiss();
        if (owner.hasRating && sendRating) {
            // sendRating is already true on this branch, so the star's deeplink is used when
            // present, otherwise the button's.
            eventData.put("deeplink", sendRating && starDeeplink != null ? starDeeplink : defaultDeeplink);
            eventData.put("partnerTag", sendRating && starPartnerTag != null ? starPartnerTag : defaultPartnerTag);
            eventData.put("actions", starActions);
            InAppMessageBase.takeActionForButton(owner.activity, owner.getId(), eventData, new RatingExtras(this));
        } else {
            InAppMessageBase.takeActionForButton(owner.activity, owner.getId(), eventData);
        }
    }
}
