/*
 * Map sent with a rating button's action: its "rating" key holds the owner's current star rating,
 * which is null before any star is picked.
 */
package com.torromex.flowsensesdk.InAppMessages;

import java.util.HashMap;

class RatingExtras extends HashMap<String, Object> {
    final ButtonClickListener listener;

    RatingExtras(ButtonClickListener owner) {
        super();
        this.listener = owner;
        put("rating", owner.owner.rating);
    }
}
