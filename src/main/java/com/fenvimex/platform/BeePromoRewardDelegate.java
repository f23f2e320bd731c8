/*
 * Callback through which a promo reward amount reaches the game.
 */
package com.fenvimex.platform;

public interface BeePromoRewardDelegate {
    void giveReward(int iAmount);
}
