/*
 * Resolves a played card between two sides and lays out an item's information block, sharing
 * static state between the two. applyCardEffect picks a branch from the card number, computes
 * damage or a status value, may double it on a random critical roll, and queues floating text
 * lines that slide in from the acting side. drawItemRow draws a header box, icon, name, price,
 * stat columns and a description, tracking a running y; fitGlyphs and fitText shorten text to a
 * width with an ellipsis. buildDescription derives a description from the card number's digits and
 * sets hasDescription, which drawItemRow reads right after calling it.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * All state is static, so every method works on one shared duel and screen; activeSide and
 * otherPlayer pick which side acts and which side receives the effects.
 */
public final class Display extends Canvas implements Runnable {

    private static int[] yOffsets = {0, 442};
    private static int[] colOffsets = {0, 73};
    private static int[] layoutTable;
    private static boolean activeFlag;

    private static byte phase;
    /**
     * applyCardEffect reads this right after selectFont(1) and keeps the value before switching
     * back to font 0, so it is treated as the line height of the font most recently chosen.
     */
    public static int lineHeight;

    private static short[] glyphNext;
    private static short[] cachedGlyphs;
    private static Decoder renderer;
    private static short[][] spriteTable;
    private static Decoder[] panels;
    private static boolean mustRepaint;
    private static Player[] players;

    private static InputStream[] streams;
    private static String[] itemNames;
    private static int cursor;
    public static int selectedIndex;

    /**
     * Drives the critical rolls; the sign bit is masked off before % 100, so a roll is always in
     * 0..99.
     */
    public static Random random;

    public static int screenWidth;
    public static int screenHeight;

    /**
     * Slot 26 is the sheet for the row's boxes, price and stat icons; slot 12 is sized by typeOf
     * for the header icon.
     */
    static SpriteSheet[] sprites;
    private static int menuIndex;
    private static int[] scores;
    private static byte stepIndex;
    private static int[] unitIds;
    private static byte modeIndex;
    private static String[] labels;
    private static int[] prices;
    private static int[] halfPrices;
    private static int[] values;
    private static int[] targets;
    private static boolean[] rewardFlags;
    private static int infoRow;
    private static int infoColumn;
    private static int infoOffset;
    private static int[] nameTextIds;
    private static int[] unitClasses;
    private static int[] powers;
    private static int[] durations;
    private static byte[][] cityData;
    private static int[] bonuses;
    private static int[] secondaryValues;
    private static short[][] cardDeck;
    private static int[] baseDamages;
    private static int[] effectValues;
    private static int[] altIcons;
    private static int[] icons;
    private static int[] categories;
    private static int[] amounts;
    static int pendingAction2;
    private static int bonusPoints2;
    static boolean busy2;
    private static short lastDamage;
    private static int statusCounter;

    private static boolean hasDescription;
    /**
     * drawItemRow charges computePrice when this is 2 and computeHalfPrice for any other value.
     */
    private static byte effectState;
    /**
     * Set once a description panel or scroll has been started, so later redraws of the same row do
     * not start it again.
     */
    private static boolean infoShown;
    /**
     * Rewritten on every applyCardEffect call; it stays false for cards that are neither damage
     * nor status cards.
     */
    private static boolean critRolled;

    /**
     * Side index of the acting player; side 0 makes the result text enter from the left edge, any
     * other value from the right.
     */
    private static int activeSide;
    private static int otherPlayer;
    /**
     * Indexed by side; card 10005 deals 99% of the target's value, e.g. 250 * 99 / 100 = 247.
     */
    private static int[] hpValues;
    /**
     * Ten effect codes per side; applyCardEffect scans all ten slots for code 7 when it adds the
     * attack bonus.
     */
    private static int[][] effectCodes;
    private static short[][][] cardDataGrid;
    public static int[][] colorTable;

    // Resolves the played card against the opponent and shows the floating result text.
    private static void applyCardEffect(int card) {
        // damage and effectValue stay 0 unless the card is a damage or status card, so other cards
        // show only the title line.
        int damage = 0;
        int effectValue = 0;
        int turns = 0;
        critRolled = false;
        // Ordinary cards branch on their last two digits and cards from 10000 up on the whole
        // number; e.g. card 2341 gives 41 and raises stat 0 of the acting side, while 10005 is
        // matched as it stands.
        switch (card < 10000 ? card % 100 : card) {
            // Cards 38 to 40 pass their power to applyCardPower for the acting side.
            case 38:
            case 39:
            case 40: {
                int power = powerOf(card);
                applyCardPower(activeSide, power);
                break;
            }
            // Cards 41 to 45 raise one stat index of the acting side by the card's power; 42 and
            // 43 both raise stat 2.
            case 41: {
                int power = powerOf(card);
                adjustStat(activeSide, 0, power);
                break;
            }
            case 42: {
                int power = powerOf(card);
                adjustStat(activeSide, 2, power);
                break;
            }
            case 43: {
                int power = powerOf(card);
                adjustStat(activeSide, 2, power);
                break;
            }
            case 44: {
                int power = powerOf(card);
                adjustStat(activeSide, 1, power);
                break;
            }
            case 45: {
                int power = powerOf(card);
                adjustStat(activeSide, 4, power);
                break;
            }
            // Cards 46 to 50 each pass a different single bit (1, 4, 8, 2, 16) to applyStatusFlag.
            case 46:
                applyStatusFlag(card, 1);
                break;
            case 47:
                applyStatusFlag(card, 4);
                break;
            case 48:
                applyStatusFlag(card, 8);
                break;
            case 49:
                applyStatusFlag(card, 2);
                break;
            case 50:
                applyStatusFlag(card, 16);
                break;
            case 51:
            case 52:
            case 53: {
                int power = powerOf(card);
                // Code 4 effect on the opponent lasting 2k + 1, where k is optionKinds; e.g. k = 3
                // gives 7. Its parameters are the power and then 0.
                int duration = (optionKinds(card) << 1) + 1;
                int effect = addEffect(otherPlayer, 4, duration, encodeText(describe(card)));
                addEffectParam(otherPlayer, effect, power);
                addEffectParam(otherPlayer, effect, 0);
                break;
            }
            // The special cards from 10000 up use fixed durations and parameters instead of
            // reading the card's option count.
            case 10002:
                addEffect(activeSide, 25, 8, encodeText(describe(card)));
                break;
            case 10005: {
                int amount = hpValues[otherPlayer] * 99 / 100;
                dealDamage(otherPlayer, amount, true);
                break;
            }
            case 10007: {
                int effect = addEffect(otherPlayer, 4, 21, encodeText(describe(card)));
                addEffectParam(otherPlayer, effect, 1);
                addEffectParam(otherPlayer, effect, 0);
                break;
            }
            // Adds a one-long code 24 effect to the target and then deals the card's power as
            // damage with the flag set to true.
            case 10014: {
                int power = powerOf(card);
                addEffect(otherPlayer, 24, 1, encodeText(describe(card)));
                dealDamage(otherPlayer, power, true);
                break;
            }
            case 10016: {
                int effect = addEffect(otherPlayer, 4, 8, encodeText(describe(card)));
                addEffectParam(otherPlayer, effect, 3);
                addEffectParam(otherPlayer, effect, 0);
                break;
            }
            case 10020: {
                int effect = addEffect(otherPlayer, 4, 6, encodeText(describe(card)));
                addEffectParam(otherPlayer, effect, 1);
                addEffectParam(otherPlayer, effect, 0);
                break;
            }
            case 10024: {
                int effect = addEffect(otherPlayer, 4, 12, encodeText(describe(card)));
                addEffectParam(otherPlayer, effect, 1);
                addEffectParam(otherPlayer, effect, 0);
                break;
            }
            case 10025: {
                int effect = addEffect(otherPlayer, 4, 6, encodeText(describe(card)));
                addEffectParam(otherPlayer, effect, 2);
                addEffectParam(otherPlayer, effect, 0);
                break;
            }
            case 10027: {
                int power = powerOf(card);
                dealDamage(otherPlayer, power, true);
                break;
            }
            default:
                break;
        }
        if (isDamageCard(card)) {
            // Starts from the side's base attack bonus; each code 7 slot adds a percentage of
            // (base + bonus so far) plus a flat amount, so several slots compound. E.g. base 100,
            // bonus 20, slot flat 5 and 10%: bonus = 20 + 120 * 10 / 100 + 5 = 37, damage 137.
            int base = baseDamageOf(card);
            int side = activeSide;
            int bonus = attackBonusOf(side);
            // effect code 7 adds a percentage and a flat bonus to the attack
            for (int slot = 0; slot < 10; slot++) {
                if (effectCodes[side][slot] == 7) {
                    int flat = effectParam(side, slot, 0);
                    bonus = bonus + (base + bonus) * effectParam(side, slot, 1) / 100 + flat;
                }
            }
            damage = base + bonus;
            // The roll passes when it is at most the chance, so a chance of 0 still succeeds on a
            // roll of 0 (1 in 100), and a chance of 99 or more always succeeds.
            critRolled = (random.nextInt() & 0x7fffffff) % 100 <= critChanceOf(activeSide);
        } else if (isStatusCard(card)) {
            // Status cards store their value to apply later and take their length in turns from
            // optionKinds.
            effectValue = effectValueOf(card);
            turns = optionKinds(card);
            critRolled = (random.nextInt() & 0x7fffffff) % 100 <= statusCritChanceOf(activeSide);
        }
        // A critical doubles both the damage and the status value; the number of turns is not
        // changed.
        if (critRolled) {
            damage <<= 1;
            effectValue <<= 1;
        }
        int side = activeSide;
        boolean critical = critRolled;
        selectFont(1);
        // The title is decoded, upper-cased and encoded again, then wrapped at full screen width
        // in font 1 to get its line count.
        short[] title = encodeText(decodeText(encodeText(describe(card))).toUpperCase());
        int lines = measureText(title, screenWidth);
        int titleLineHeight = lineHeight;
        selectFont(0);
        renderer.setState(0);
        // Portrait (height >= width) anchors the text near the bottom, e.g. 480 high gives 480 -
        // 336 - 40 + 89 = 193; landscape centres a 336-high area, e.g. 320 high gives -8 + 89 =
        // 81.
        int y = screenHeight >= screenWidth ? screenHeight - 336 - 40 + 84 + 5 : (screenHeight - 336 >> 1) + 84 + 5;
        int startX;
        int driftX;
        // Text for side 0 starts half a screen off the left edge and drifts right by a fifth of
        // the width; for the other side it mirrors. E.g. width 240 gives start -120 and drift 48,
        // or 360 and -48.
        if (side == 0) {
            startX = -screenWidth / 2;
            driftX = screenWidth / 5;
        } else {
            startX = screenWidth + screenWidth / 2;
            driftX = -screenWidth / 5;
        }
        // Every line is spawned three times: from startX with drift, fixed at the centre, and from
        // the centre with drift, with trailing arguments (5,0), (4,5) and (4,10) respectively.
        spawnFloatingText(title, 1, 0, startX, y, driftX, 0, 5, 0, 0);
        spawnFloatingText(title, 1, 0, screenWidth / 2, y, 0, 0, 4, 5, 0);
        spawnFloatingText(title, 1, 0, screenWidth / 2, y, driftX, 0, 4, 10, 0);
        // The next line goes below every title line, using the title font's height that was saved
        // before switching back to font 0.
        int nextY = y + lines * titleLineHeight;
        // Status cards keep damage at 0, so they never show a number line; the suffix comes from
        // frames 46.
        if (damage > 0) {
            String suffix = decodeText(getFrames(46));
            short[] damageText = encodeText(new StringBuffer().append(damage).append(suffix).toString());
            spawnFloatingText(damageText, 0, 0, startX, nextY, driftX, 0, 5, 0, 0);
            spawnFloatingText(damageText, 0, 0, screenWidth / 2, nextY, 0, 0, 4, 5, 0);
            spawnFloatingText(damageText, 0, 0, screenWidth / 2, nextY, driftX, 0, 4, 10, 0);
            nextY += lineHeight;
        }
        // The critical line is added under the damage line, or under the title when no damage is
        // shown.
        if (critical) {
            short[] critText = getFrames(47);
            spawnFloatingText(critText, 0, 0, startX, nextY, driftX, 0, 5, 0, 0);
            spawnFloatingText(critText, 0, 0, screenWidth / 2, nextY, 0, 0, 4, 5, 0);
            spawnFloatingText(critText, 0, 0, screenWidth / 2, nextY, driftX, 0, 4, 10, 0);
            onCriticalHit();
        }
        refreshStatus();
        recordCard(card);
        // Damage cards hit the opponent with the flag false, unlike the direct hits in the switch,
        // record the amount, refresh the acting side and return before the status block.
        if (isDamageCard(card)) {
            dealDamage(otherPlayer, damage, false);
            recordDamage(damage);
            refreshSide(activeSide);
            return;
        }
        if (isStatusCard(card)) {
            // The status effect goes on the acting side with code 6, lasting twice the turns, and
            // its parameters are 0 and then the possibly doubled value.
            int effect = addEffect(activeSide, 6, turns << 1, effectLabelOf(card));
            addEffectParam(activeSide, effect, 0);
            addEffectParam(activeSide, effect, effectValue);
        }
    }

    /**
     * Returns the input array when it fits the width; otherwise it drops glyphs from the end until
     * the prefix fits the width minus the width of "...", then appends "...". E.g. width 100 with
     * "..." 12 wide keeps the longest prefix no wider than 88.
     */
    public static short[] fitGlyphs(short[] paramArrayOfShort, int paramInt) {
        short[] result = paramArrayOfShort;
        int n = paramArrayOfShort.length;
        short[] arrayOfShort2 = encodeText("...");
        int n3 = paramInt - measure(arrayOfShort2);
        if (measure(paramArrayOfShort) > paramInt) {
            for (; measureRange(paramArrayOfShort, 0, --n) > n3; ) {
            }
            result = encodeText(decodeText(paramArrayOfShort).substring(0, n) + "...");
        }
        return result;
    }

    /**
     * String form of fitGlyphs: it measures the encoded string the same way and returns a cut
     * string with "..." appended, or the input unchanged when it fits.
     */
    private static String fitText(String paramString, int paramInt) {
        String result = paramString;
        short[] arrayOfShort = encodeText(paramString);
        int n = arrayOfShort.length;
        short[] arrayOfShort2 = encodeText("...");
        int n3 = paramInt - measure(arrayOfShort2);
        if (measure(arrayOfShort) > paramInt) {
            for (; measureRange(arrayOfShort, 0, --n) > n3; ) {
            }
            result = decodeText(arrayOfShort).substring(0, n) + "...";
        }
        return result;
    }

    /**
     * Draws item paramInt1 at x paramInt2 and y paramInt3 within width paramInt4, keeping the
     * running y in n12. With paramBoolean2 the stats run along one line from a centred x kept in
     * n9; otherwise the row gets a titled box, icon, name, stat columns and description.
     */
    public static void drawItemRow(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean isSprite, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4) {
        selectFont(0);
        selectTextStyle(0);
        // n5 is the number of stat columns (0 to 3), n6 the main stat frame, n7 the main value,
        // and n8 the sum of countChars over the numbers to print.
        int n5 = 1;
        int n6 = 0;
        int n7 = 0;
        int n8 = 0;
        int n9 = paramInt2;
        SpriteSheet sheet = sprites[26];
        // n10 is the icon width (frame 16 plus the absolute x offset of frame 9); n11 is the
        // taller of frames 9 and 27 minus frame 9's y offset, and n4 takes the larger of that and
        // lineHeight, plus 2, as the row height.
        int n10 = sprites[26].frameWidth(16)
                + (sprites[26].frameOffsetX(9) > 0 ? sprites[26].frameOffsetX(9) : -sprites[26].frameOffsetX(9));
        int n11 = (sprites[26].frameHeight(9) >= sprites[26].frameHeight(27) ? sprites[26].frameHeight(9)
                : sprites[26].frameHeight(27)) - sprites[26].frameOffsetY(9);
        int n1 = sprites[12].frameHeight(typeOf(paramInt1));
        int n3 = sprites[26].frameWidth(36);
        int n4 = (lineHeight >= n11 ? lineHeight : n11) + 2;
        int n12 = paramInt3;
        if (!paramBoolean2) {
            // The header text wraps at width - 14 and the box is 14 taller than its lines; n12
            // then moves 7 below the box.
            short[] arrayOfShort2 = isSprite ? getFrames(paramInt1 + 809)
                    : encodeText(describe(paramInt1));
            if (paramBoolean4) {
                arrayOfShort2 = getFrames(paramInt1 + 765);
            }
            BoxPainter.drawBox(paramGraphics, 2, paramInt2, paramInt3, paramInt4,
                    lineHeight * measureText(arrayOfShort2, paramInt4 - 14) + 14, 6703947, 12, true, arrayOfShort2, 3);
            n12 = paramInt3 + (lineHeight * measureText(arrayOfShort2, paramInt4 - 14) + 7 + 14);
            int n13 = isSprite ? altIconOf(paramInt1) : typeOf(paramInt1);
            if (paramBoolean4) {
                n13 = 83;
            }
            // The 7 px inset is added only for this drawing and removed right after; later blocks
            // repeat this pattern.
            paramInt2 += 7;
            int n14 = n12 - 1;
            if (!isSprite) {
                // Non-sprite icons are centred in the first row, whose height depends on whether a
                // price is shown.
                n14 = n12 + (lineHeight + (paramBoolean3 && !paramBoolean4 ? n4 : n4 - lineHeight) - n1 - 7) / 2;
            }
            drawIconBoxAt(paramGraphics, n13, paramInt2 + 2, n14);
            paramInt2 -= 7;
        }
        if (!isSprite && !paramBoolean4) {
            // Categories 0, 3 and 4 show two columns; 2, 5 and 7 show three; 1 shows one; 8 shows
            // none; any other category keeps the default of one.
            switch (categoryIndexOf(paramInt1)) {
                case 0:
                    n5 = 2;
                    break;
                case 1:
                    n5 = 1;
                    break;
                case 2:
                    n5 = 3;
                    break;
                case 3:
                    n5 = 2;
                    break;
                case 4:
                    n5 = 2;
                    break;
                case 5:
                    n5 = 3;
                    break;
                case 7:
                    n5 = 3;
                    break;
                case 8:
                    n5 = 0;
                    break;
                default:
                    break;
            }
            n6 = spriteFor(paramInt1, !paramBoolean2);
            // n8 adds countChars of each number that will be printed: the secondary value from two
            // columns, the main value always, and optionKinds from three.
            if (n5 > 0) {
                n7 = countValues(paramInt1);
                if (n5 > 1) {
                    n8 = countChars(new StringBuffer().append("")
                            .append(secondaryValueOf(paramInt1)).toString());
                }
                n8 += countChars(new StringBuffer().append("").append(n7).toString());
                if (n5 > 2) {
                    n8 += countChars(new StringBuffer().append("")
                            .append(optionKinds(paramInt1)).toString());
                }
            }
        }
        int n15 = isSprite ? lookupValue(paramInt1)
                : effectState == 2 ? computePrice(paramInt1)
                : computeHalfPrice(paramInt1);
        int n16;
        // Compact: n16 is the left margin that centres the line, the width minus gaps, one n3-wide
        // icon per column (plus one for the price), the value widths and the price width, halved.
        // Full: n16 is an equal column width, e.g. 200 / 3 = 66 for two columns.
        if (paramBoolean2) {
            n16 = paramInt4 - ((n5 << 1) - 1 - (paramBoolean3 ? 0 : 2) << 1) - n3
                    * (paramBoolean3 ? n5 + 1 : n5) - n8
                    - (paramBoolean3 ? countChars(new StringBuffer().append("")
                    .append(n15).toString()) : 0) >> 1;
            n9 += n16;
            n12 += (lineHeight >= sprites[26].frameHeight(36) ? lineHeight : sprites[26].frameHeight(36))
                    - lineHeight;
        } else {
            n16 = paramInt4 / (n5 + 1);
        }
        // In full mode the name line sits to the right of the icon, using the same 7 px inset.
        if (!isSprite && !paramBoolean4 && !paramBoolean2) {
            paramInt2 += 7;
            int n17 = lookupTarget(paramInt1);
            String str = getText(nameTextIdOf(paramInt1));
            // in landscape the target name is appended to the title line
            if (screenHeight < screenWidth && paramBoolean3) {
                str = new StringBuffer().append(str)
                        .append(!isSprite && !paramBoolean4 && n17 != -1
                        ? new StringBuffer().append(" (").append(getText(n17 + 366)).append(")").toString() : "")
                        .toString();
            }
            drawText(paramGraphics, encodeText(str), paramInt2 + 2 + n10 + 2 + 7, n12, 20);
            paramInt2 -= 7;
            n12 += lineHeight;
        }
        // The price icon is right-aligned in an n3-wide cell and bottom-aligned to the font in
        // compact mode; the number follows n3 + 2 to the right, and n9 moves past it.
        if (paramBoolean3 && !paramBoolean4) {
            int n17 = paramBoolean2 ? 39 : 17;
            paramInt2 += 7;
            sheet.drawFrame(paramGraphics, n17, paramBoolean2 ? n9 + n3 - sheet.frameWidth(n17) : paramInt2 + 2 + n10 + 2 + 7,
                    n12 + (paramBoolean2 ? getFontHeight() - sheet.frameHeight(n17) : 0), 0);
            int n18 = n9 + (n3 + 2);
            drawText(paramGraphics, encodeText(new StringBuffer().append("").append(n15).toString()),
                    paramBoolean2 ? n18 : paramInt2 + 6 + (n10 << 1) + 7, n12, 20);
            n9 = n18 + (countChars(new StringBuffer().append("").append(n15).toString()) + 2);
            paramInt2 -= 7;
        }
        // n17 picks the class heading text by unit class, defaulting to 801, and 808 for sprite
        // items; heading 806 is not drawn here but later, and only when the item has a non-empty
        // name.
        int n17 = 801;
        if (!paramBoolean2 && !paramBoolean4) {
            n12 += paramBoolean3 && !paramBoolean4 ? n4 : n4 - lineHeight;
            switch (unitClassOf(unitOf(paramInt1))) {
                case 1:
                case 3:
                case 4:
                    n17 = 803;
                    break;
                case 2:
                    n17 = 807;
                    break;
                case 6:
                case 7:
                case 8:
                    n17 = 806;
                    break;
                case 10:
                case 11:
                case 12:
                    n17 = 804;
                    break;
                case 13:
                    n17 = 802;
                    break;
                default:
                    break;
            }
            if (isSprite) {
                n17 = 808;
            }
            if (n17 != 806) {
                // drawTextById returns the y below the drawn text, which becomes the new running
                // y.
                n12 = drawTextById(paramGraphics, paramInt2, n12, paramInt4, countFrames(n17, paramInt4) * lineHeight, n17, 17);
            }
        }
        if (!isSprite && !paramBoolean4) {
            // In full mode column k draws its icon ending n10 before x + k * n16 and its number 2
            // to the right; in compact mode each icon and number is chained after the previous one
            // through n9 and n20.
            if (n5 > 0) {
                int n18 = 1;
                if (n5 > 1) {
                    int n19 = paramBoolean2 ? 34 : 9;
                    sheet.drawFrame(paramGraphics, n19, paramBoolean2 ? n9 + n3 - sheet.frameWidth(n19) : paramInt2 + n16 - n10,
                            n12 + (paramBoolean2 ? getFontHeight() - sheet.frameHeight(n19) : 0), 0);
                    int n20 = n9 + (n3 + 2);
                    drawText(paramGraphics, encodeText(new StringBuffer().append("")
                            .append(secondaryValueOf(paramInt1)).toString()),
                            paramBoolean2 ? n20 : paramInt2 + n16 + 2, n12, 20);
                    n9 = n20 + (countChars(new StringBuffer().append("")
                            .append(secondaryValueOf(paramInt1)).toString()) + 2);
                    n18++;
                }
                // The main stat icon comes from the sheet chosen by spriteSlot, not from slot 26
                // like the other icons.
                SpriteSheet statSheet = sprites[spriteSlot(paramInt1, !paramBoolean2)];
                statSheet.drawFrame(paramGraphics, n6, paramBoolean2 ? n9 + n3 - statSheet.frameWidth(n6) : paramInt2 + n18 * n16 - n10,
                        n12 + (paramBoolean2 ? getFontHeight() - statSheet.frameHeight(n6) : 0), 0);
                int n19 = n9 + (n3 + 2);
                drawText(paramGraphics, encodeText(new StringBuffer().append("").append(n7).toString()),
                        paramBoolean2 ? n19 : paramInt2 + n18 * n16 + 2, n12, 20);
                int n20 = n19 + (countChars(new StringBuffer().append("").append(n7).toString()) + 2);
                n18++;
                if (n5 > 2) {
                    int n21 = paramBoolean2 ? 35 : 16;
                    sheet.drawFrame(paramGraphics, n21, paramBoolean2 ? n20 + n3 - sheet.frameWidth(n21) : paramInt2 + n18 * n16 - n10,
                            n12 + (paramBoolean2 ? getFontHeight() - sheet.frameHeight(n21) : 0), 0);
                    drawText(paramGraphics, encodeText(new StringBuffer().append("")
                            .append(optionKinds(paramInt1)).toString()),
                            paramBoolean2 ? n20 + (n3 + 2) : paramInt2 + n18 * n16 + 2, n12, 20);
                }
                n12 += n4;
            } else if (!paramBoolean2) {
                String str = itemName(paramInt1);
                short[] arrayOfShort3 = encodeText(str);
                if (n17 == 806 && !str.equals("")) {
                    n12 = drawTextById(paramGraphics, paramInt2, n12, paramInt4,
                            countFrames(n17, paramInt4) * lineHeight, n17, 17);
                    n12 += 2;
                }
                drawScript(paramGraphics, arrayOfShort3, paramInt2, n12, paramInt4, lineHeight
                        * measureText(arrayOfShort3, paramInt4), 0, 20);
                n12 += lineHeight * measureText(arrayOfShort3, paramInt4);
            }
            if (!paramBoolean2) {
                // buildDescription must run first, because it sets hasDescription, which decides
                // whether this block is drawn at all.
                short[] arrayOfShort4 = encodeText(buildDescription(paramInt1));
                if (hasDescription) {
                    int n18 = drawTextById(paramGraphics, paramInt2, n12, paramInt4, countFrames(805, paramInt4) * lineHeight, 805, 17);
                    // lowest y the description box may reach
                    int n19 = screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52;
                    // Special items start a panel with text id paramInt1 - 10000 + 737, and others
                    // start a scroll with the built text; in portrait the height loses one line
                    // when a target name will be printed under it.
                    if (isSpecialRange(paramInt1)) {
                        if (!infoShown) {
                            startPanel(paramInt2, n18, paramInt4, n19 - n18,
                                    paramInt1 - 10000 + 737, 20);
                            infoShown = true;
                        }
                    } else if (!infoShown) {
                        startScroll(paramInt2, n18, paramInt4,
                                n19 - n18 - (lookupTarget(paramInt1) != -1 && screenHeight >= screenWidth ? lineHeight : 0),
                                arrayOfShort4, 20);
                        infoShown = true;
                    }
                    drawBar(paramGraphics);
                    // The running y jumps to the bottom of the description area, whatever the
                    // text's own length.
                    n12 = n18 + (n19 - n18
                            - (lookupTarget(paramInt1) != -1 && screenHeight >= screenWidth ? lineHeight : 0));
                }
            }
        }
        if (!paramBoolean2) {
            int n18 = lookupTarget(paramInt1);
            // In portrait the target name is printed centred under the description; in landscape
            // it was already added to the name line.
            if (!isSprite && !paramBoolean4 && n18 != -1 && screenHeight >= screenWidth && paramBoolean3) {
                drawText(paramGraphics, getFrames(n18 + 366), paramInt2 + (paramInt4 >> 1), n12, 17);
                n12 += lineHeight;
            }
            if (paramBoolean4) {
                n12 += n4;
            }
            if (isSprite || paramBoolean4) {
                // Sprite items end with text frames paramInt1 + 352 and paramInt4-mode items with
                // paramInt1 + 783, wrapped at width - 14 for the height.
                short[] arrayOfShort5 = isSprite ? getFrames(paramInt1 + 352)
                        : getFrames(paramInt1 + 783);
                drawScript(paramGraphics, arrayOfShort5, paramInt2, n12, paramInt4,
                        lineHeight * measureText(arrayOfShort5, paramInt4 - 14), 0, 20);
            }
        }
    }

    /**
     * Returns the description text and sets hasDescription; special items return their own text,
     * and the kinds 5, 10, 18, 25 and 28 with a positive bonus return text 372 at once.
     */
    private static String buildDescription(int num) {
        String str = "";
        hasDescription = false;
        if (isSpecialRange(num)) {
            String text = new StringBuffer().append(str).append(getText(num - 10000 + 737)).toString();
            if (text.length() > 0) {
                hasDescription = true;
            }
            return text;
        }
        int kind = num % 100;
        int i3 = 0;
        if ((kind == 5 || kind == 10 || kind == 18 || kind == 25 || kind == 28) && (i3 = bonusOf(num)) > 0) {
            // The number is registered under key 12 (and a second one under 13 below) before the
            // text is fetched.
            addCard(12, new StringBuffer().append("").append(i3).toString());
            String text = new StringBuffer().append(str).append(getText(372)).toString();
            hasDescription = true;
            return text;
        }
        // Option kinds 51 to 53 and 46 to 50 use texts 504 and 505 with the value and option
        // count; i3 is reset to 0 so the tier block below adds only its own number.
        switch (kind) {
            case 51:
            case 52:
            case 53:
                i3 = countValues(num);
                int i2 = optionKinds(num);
                if (i3 > 0) {
                    addCard(12, new StringBuffer().append("").append(i3).toString());
                    addCard(13, new StringBuffer().append("").append(i2).toString());
                    str = new StringBuffer().append(str).append(getText(504)).append("").toString();
                    hasDescription = true;
                    i3 = 0;
                }
                break;
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
                i3 = countValues(num);
                i2 = optionKinds(num);
                if (i3 > 0) {
                    addCard(12, new StringBuffer().append("").append(i3).toString());
                    addCard(13, new StringBuffer().append("").append(i2).toString());
                    str = new StringBuffer().append(str).append(getText(505)).append("").toString();
                    hasDescription = true;
                    i3 = 0;
                }
                break;
            default:
                break;
        }

        // The tier comes from the digits: type is the hundreds digit and range is num / 1000. E.g.
        // 3241 gives type 2 and range 3, so 5 and text 374.
        int type = num / 100 % 10;
        int range = num / 1000;
        switch (type) {
            case 1:
            case 2:
                switch (range) {
                    case 2:
                        i3 = 2;
                        break;
                    case 3:
                        i3 = 5;
                        break;
                    case 4:
                        i3 = 10;
                        break;
                    default:
                        break;
                }
                break;
            // Types 3 to 5 give 1, 2 and 4 for ranges 2, 3 and 4 (e.g. 4341 gives 4); type 6 gives
            // 1 and 2 for ranges 3 and 4.
            case 3:
            case 4:
            case 5:
                switch (range) {
                    case 2:
                        i3 = 1;
                        break;
                    case 3:
                        i3 = 2;
                        break;
                    case 4:
                        i3 = 4;
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (range) {
                    case 3:
                        i3 = 1;
                        break;
                    case 4:
                        i3 = 2;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // The tier text is appended after any text from the kind switch, so one card can show
        // both.
        if (i3 != 0) {
            hasDescription = true;
            addCard(12, new StringBuffer().append("").append(i3).toString());
            int i4 = 0;
            switch (type) {
                case 1:
                    i4 = 373;
                    break;
                case 2:
                    i4 = 374;
                    break;
                case 3:
                    i4 = 375;
                    break;
                case 4:
                    i4 = 376;
                    break;
                case 5:
                    i4 = 377;
                    break;
                case 6:
                    i4 = 378;
                    break;
                default:
                    break;
            }
            str = new StringBuffer().append(str).append(getText(i4)).toString();
        }
        return str;
    }
}
