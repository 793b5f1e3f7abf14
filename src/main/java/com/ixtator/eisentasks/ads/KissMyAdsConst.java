/*
 * Fixed ad parameters: campaign and affiliate ids, plus banner size in dp.
 */
package com.ixtator.eisentasks.ads;

public interface KissMyAdsConst {

    int affiliatesId = 3200;
    int campaignId = 470;
    int defaultWidth = 300;
    int defaultHeight = 50;
}
