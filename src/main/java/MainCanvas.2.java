/*
 * Game-wide static state and logic for a MIDP canvas: handling screen resizes, building encoded
 * text, staging and committing screen changes, reading tables from a packed "ar" data archive, and
 * modelling a character's unit queue, inventory, stats and level. Screen changes take two steps:
 * setScreen records the request in bossPhase, and updateScreenState later commits it to
 * currentCommand, keeps the old value in pageIndex and calls dispatchScreen. Character data sits
 * in per-player arrays indexed by currentPlayer2. A stat flows from counters through getStatValue
 * (level bonus) and getEffectiveStat (slot-5 item bonus), then into statToIndex, which turns it
 * into a tier. The inventory is itemIds (categoryBits entries); equipSlots maps six slots to
 * indices into that list, so every insert or removal must keep both arrays in step.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends Canvas implements Runnable
{

   /**
    * Acts only when bit 0 of cursor2 is set. It then clears the whole of cursor2, not just that
    * bit, so other bits set at the same time are lost as well.
    */
   public static void pulseTimers()
   {
      if ((cursor2 & 0x1) == 0x1)
      {
         if (paused2)
         {
            stopAll();
         }
         cursor2 = 0;
      }
   }

   /**
    * colIndex becomes 0 when the width is less than the height and 1 otherwise, so a square screen
    * counts as 1; for example, 240x320 gives 0. Resetting the drag and pending action to -1 and
    * setting bit 0 of cutsceneCount and debugMode2 makes the next cycle rebuild its state for the
    * new size.
    */
   private static void applySize(int p_1, int p_2)
   {
      screenWidth = p_1;
      screenHeight = p_2;
      if ((screenWidth - screenHeight) < 0)
         colIndex = 0;
      else
         colIndex = 1;
      endFrame();
      dragStartX = -1;
      pendingAction2 = -1;
      cutsceneCount |= 0x1;
      debugMode2 = true;
   }

   /**
    * MIDP calls this when the usable display area changes.
    */
   protected final void sizeChanged(int p_1, int p_2)
   {
      applySize(p_1, p_2);
   }

   /**
    * Turns a text id into an encoded short array. Ids 0, 9 and 10 return arrays that already
    * exist, without encoding. The other listed ids build a string first, and any unlisted id
    * encodes an empty string.
    */
   private static short[] loadText(int p_1)
   {
      String text = "";
      switch (p_1)
      {
         case 0:
         {
            return getFrames(118);
         }
         case 28:
            text = "\u00b6";
            break;
         case 30:
            text = new StringBuffer().append("").append(getText(136)).toString();
            break;
         case 31:
            text = "";
            break;
         case 9:
         {
            return menuShort;
         }
         case 10:
         {
            return menuShortAlt;
         }
         case 8:
         {
            String version = "";
            try
            {
               // If the property is absent, trim on null throws; the catch leaves version as the
               // empty string.
               version = (((MIDlet) midlet).getAppProperty("MIDlet-Version")).trim();
            }
            catch (Exception ie)
            {
            }
            boolean valid = true;
            String iVers = null;
            try
            {
               iVers = (((MIDlet) midlet).getAppProperty("Internal-Version")).trim();
            }
            catch (Exception ye)
            {
               valid = false;
            }
            // Appends the internal version only when that property exists and is not blank. For
            // example, "1.2" and "3" give "1.2, 3", while a missing or blank internal version
            // gives just "1.2".
            if ((!valid) || (!(iVers.length() > 0)))
               text = version;
            else
               text = new StringBuffer().append(version).append(", ").append(iVers).toString();
            break;
         }
      }
      return encodeText(text);
   }

   private static void updateLoadingDots()
   {
      // The pre-increment stores first and the modulo result then overwrites it, so the count runs
      // 1,2,3,4,5,0 and the message shows between zero and five dots.
      Popup.menuCursor = ++Popup.menuCursor % 6;
      String dots = "";
      for (int i = 0; i < Popup.menuCursor; i++)
      {
         dots = new StringBuffer().append(dots).append(".").toString();
      }
      if (Popup.mode == 2)
      {
         Popup.wrappedText = encodeText(
            new StringBuffer().append(getText(1484)).append("\n ").append(dots).toString());
      }
      else
      {
         Popup.wrappedText = encodeText(
            new StringBuffer().append(getText(1472)).append("\n ").append(dots).toString());
      }
   }

   /**
    * Only records the requested screen in bossPhase; updateScreenState makes the switch later.
    * Before leaving for any screen other than 50, it saves the selection of up to two panels into
    * cityTroops, because clearLayers discards those panels.
    */
   private static void setScreen(int p_1)
   {
      if (p_1 != currentCommand)
      {
         bossPhase = p_1;
         if (p_1 != 50)
         {
            if (panelCount > 0)
               cityTroops[0][0] = panels2[0].selected;
            if (panelCount > 1)
               cityTroops[1][0] = panels2[1].selected;
            clearLayers();
         }
      }
      // Runs even when screen 60 is already current. It resets the menu state, sets animCounter to
      // 2, aims battleData at the tile of the current level's selected cell and cancels any drag
      // or pending action.
      if (p_1 == 60)
      {
         menuState = 0;
         animCounter = 2;
         battleData.setTarget(tileX(cellTypes[currentLevel2][cellIndex]),
            tileY(cellTypes[currentLevel2][cellIndex]));
         dragStartX = -1;
         pendingAction2 = -1;
      }
   }

   private static void updateScreenState()
   {
      // Returns early when nothing is pending, so the per-screen setup below runs once per change.
      if (bossPhase == currentCommand)
         return;
      pageIndex = currentCommand;
      // The assignment inside the condition commits the new screen. cutsceneHold survives only
      // when that screen is 68, 10, 67, 64, 61, 63 or 66.
      if (((((currentCommand = bossPhase) != 68) && (currentCommand != 10)) && (currentCommand != 67))
         && (((((currentCommand != 64) && (currentCommand != 61)) && (currentCommand != 63)) && (currentCommand != 66))))
         cutsceneHold = false;
      switch (currentCommand)
      {
         case 60:
            // The looping sound is skipped only when returning from screen 64 while menuOpen is
            // false. Otherwise a currentLevel2 inside 0..15 picks one channel and any other value
            // picks the other, and a sound starts only if its channel is idle.
            if ((!menuOpen) && (pageIndex == 64));
            else
            {
               if ((!(currentLevel2 >= 0)) || (!(currentLevel2 < 16)))
               {
                  if (!isChannelBusy(32773))
                     playSound(32773, -1);
               }
               else
               {
                  if (!isChannelBusy(32769))
                     playSound(32769, -1);
               }
               menuOpen = false;
            }
            setDragEnd(154, 254);

            showTileHint();
            break;
      }
      // Dispatch always runs after a commit, whichever screen was chosen.
      dispatchScreen();
   }

   /**
    * Returns 1 when the row pair or the column pair has its second member at 154 while the first
    * member is not, and 2 when the same holds for the slot or bonus pair; otherwise 0. The first
    * check wins when several pairs match.
    */
   private static int getNavDirection()
   {
      int direction = 0;
      if (((cursorRow != 154)
              && (cursorY5 == 154)) || ((cursorColumn != 154) && (cursorX3 == 154)))
         direction = 1;
      else if (((activeSlot != 154)
         && (animFrame == 154))
         || ((bonusCount != 154) && (cursorY8 == 154)))
      direction = 2;
      return direction;
   }

   /**
    * Compares five pairs: cursorRow/cursorY5, activeSlot/animFrame, cursorColumn/cursorX3,
    * bonusCount/cursorY8 and dragFlags/cutsceneEnd. Any difference counts as a change.
    */
   private static boolean hasDragChanged()
   {
      if (((((cursorRow != cursorY5)
         || (activeSlot != animFrame)) || (cursorColumn != cursorX3)) || (bonusCount != cursorY8))
         || (dragFlags != cutsceneEnd))
         return true;
      return false;
   }

   /**
    * Writes only the second members of two of the pairs that hasDragChanged and getNavDirection
    * compare.
    */
   private static void setDragEnd(int p_1, int p_2)
   {
      cursorY5 = p_1;
      animFrame = p_2;
   }

   /**
    * The archive entry is read fully and the archive closed before parsing. Byte 0 holds the row
    * count and byte 1 the column count, both unsigned 0..255, followed by the cells in row-major
    * order. For example, 2x3 takes 2 + 6 = 8 bytes.
    */
   private static byte[][] readByteMatrix(int p_1)
   {
      setFileBase("ar", scores);
      byte[] data = readEntry(p_1);
      closeData();
      int pos = 0;
      pos++;
      short rows = (short) (data[0] & 0xFF);
      pos++;
      short cols = (short) (data[1] & 0xFF);
      byte[][] matrix = new byte[rows][cols];
      for (int row = 0; row < rows; row++)
      {
         for (int col = 0; col < cols; col++)
         {
            matrix[row][col] = data[pos++];
         }
      }
      return matrix;
   }

   /**
    * Same header as readByteMatrix, but each cell is two bytes read by shortAt. A 2x3 entry
    * therefore takes 2 + 12 = 14 bytes.
    */
   private static short[][] readShortMatrix(int p_1)
   {
      setFileBase("ar", scores);
      byte[] data = readEntry(p_1);
      closeData();
      int pos = 0;
      pos++;
      short rows = (short) (data[0] & 0xFF);
      pos++;
      short cols = (short) (data[1] & 0xFF);
      short[][] matrix = new short[rows][cols];
      for (int row = 0; row < rows; row++)
      {
         for (int col = 0; col < cols; col++)
         {
            matrix[row][col] = shortAt(data, pos);
            pos += 2;
         }
      }
      return matrix;
   }

   /**
    * Byte 0 is the count; pos still skips two header bytes, so byte 1 is never read and the
    * elements start at offset 2. A count of 4 reads bytes 2..5.
    */
   private static byte[] readByteArray(int p_1)
   {
      setFileBase("ar", scores);
      byte[] data = readEntry(p_1);
      closeData();
      int pos = 0;
      pos++;
      short count = (short) (data[0] & 0xFF);
      pos++;
      byte[] array = new byte[count];
      for (int i = 0; i < count; i++)
      {
         array[i] = data[pos++];
      }
      return array;
   }

   /**
    * Same header as readByteArray, with two bytes per element; a count of 4 reads bytes 2..9.
    */
   private static short[] readShortArray(int p_1)
   {
      setFileBase("ar", scores);
      byte[] data = readEntry(p_1);
      closeData();
      int pos = 0;
      pos++;
      short count = (short) (data[0] & 0xFF);
      pos++;
      short[] array = new short[count];
      for (int i = 0; i < count; i++)
      {
         array[i] = shortAt(data, pos);
         pos += 2;
      }
      return array;
   }

   /**
    * Resets the current player to class p_1 at level 1 with an empty unit queue, inventory, status
    * list and budget. animFrames2 holds 17 rows per class, so row p_1*17 gives the class's first
    * unit.
    */
   private static void initUnit(int p_1)
   {
      playerFlags[currentPlayer2] = (byte) p_1;
      slotLevels[currentPlayer2] = 1;
      flagA = 0;
      cardCount = 0;
      attackValues[currentPlayer2] = 0;
      addUnitToQueue(animFrames2[p_1 * 17][0]);
      // addUnitToQueue has already made this unit active while fewer than five were active, so
      // this call changes nothing unless that enqueue did not happen.
      enqueueUnit(0);
      for (int i = 0; i < 5; i++)
      {
         counters[i] = messageScripts[p_1][i];
      }
      categoryBits = 0;
      armorType = 0;
      for (int i = 0; i < 10; i++)
      {
         budgetSlots[i] = 0;
      }
      for (int i = 0; i < 6; i++)
         equipSlots[i] = -1;
      // Must follow the copying of counters, the level assignment and the clearing of equipSlots,
      // because computeMaxHp reads them through getEffectiveStat and slotLevels.
      blockTable[currentPlayer2] = baseStats[currentPlayer2] = computeMaxHp();
   }

   private static int rollBaseStat()
   {
      return getEffectiveStat(2);
   }

   private static int rollBonusStat()
   {
      return statToIndex(getEffectiveStat(2));
   }

   private static int rollScaledStat(int p_1)
   {
      // Returns twice the tier of stat p_1.
      return statToIndex(getEffectiveStat(p_1)) << 1;
   }

   /**
    * With p_2 == 0 the player is used: class base + 2*tier(stat p_1) + tier(stat 2) + the slot-5
    * item bonus. For example, 3 + 2*2 + 1 + 0 = 8. Any other p_2 uses heroStats with
    * heroBaseValues[p_1] and no item bonus.
    */
   private static int computeAttack(int p_1, int p_2)
   {
      if (p_2 == 0)
         return baseValues[playerFlags[currentPlayer2]]
            + (statToIndex(getEffectiveStat(p_1)) << 1)
            + statToIndex(getEffectiveStat(2))
            + calcBonusB(
            getPartySlot(5),
            p_1);

      return heroBaseValues[p_1]
         + (statToIndex(heroStats[p_1]) << 1)
         + statToIndex(heroStats[2]);
   }

   private static int computeDefense(int p_1, int p_2)
   {
      // For the player, half the tier of stat p_1 (truncated, so tier 3 gives 1; p_1 of 5 or more
      // passes 0 to statToIndex), plus computeEquipTotal when p_1 is 5 or the slot-5 bonus
      // otherwise. Other callers get half the hero's tier.
      return (p_2 == 0) ? ((statToIndex((p_1 < 5) ? getEffectiveStat(p_1) : 0) / 2)
         + ((p_1 == 5) ? computeEquipTotal()
         : calcBonusA(
         getPartySlot(5),
         p_1)))
         : ((statToIndex(heroStats[p_1]) / 2));
   }

   private static int computeStat(int p_1, int p_2)
   {
      if (p_2 == 0)
         return statToIndex(getEffectiveStat(p_1));
      return statToIndex(heroStats[p_1]);
   }

   private static int getHeroStat(int p_1)
   {
      if (p_1 == 0)
         return statToIndex(getEffectiveStat(4));
      return statToIndex(heroStats[4]);
   }

   private static int getSpeedStat(int p_1)
   {
      if (p_1 == 0)
         return statToIndex(getEffectiveStat(1));
      return statToIndex(heroStats[1]);
   }

   /**
    * Sums the calcBonusA(..., 5) bonus from slots 2, 3 and 5. A kind-50 item fills slots 2 and 3
    * with the same index (see addItem), so slot 3 is skipped for such an item to count it once.
    */
   private static int computeEquipTotal()
   {
      int total = 0 + calcBonusA(getPartySlot(2), 5);
      if ((equipSlots[3] != -1) && (getItemKind(equipSlots[3]) != 50))
         total += calcBonusA(getPartySlot(3), 5);
      return total + calcBonusA(getPartySlot(5), 5);
   }

   private static int computeItemTotal(int p_1)
   {
      // Only the player path adds item contributions. The hundreds digit of an item id selects its
      // category and the thousands digit its grade. For example, 3612 is category 6, grade 3, and
      // adds 1.
      if (p_1 == 0)
      {
         int total = 0;
         for (int i = 0; i < 6; i++)
         {
            // Slot 3 is skipped when it holds a kind-50 item, because slot 2 already counts that
            // item.
            if (getPartySlot(i) != -1)
               if (i == 3)
               {
                  if (lookupLevel(getPartySlot(i)) != 50)
                  {
                     int prev = total;
                     int itemId = getPartySlot(i);
                     int value = 0;
                     switch ((itemId / 100) % 10)
                     {
                        case 1:
                        case 2:
                           switch (itemId / 1000)
                           {
                              case 2:
                                 value = 2;
                                 break;
                              case 3:
                                 value = 5;
                                 break;
                              case 4:
                                 value = 10;
                                 break;
                              default:
                           }
                           break;
                        case 3:
                        case 4:
                        case 5:
                           switch (itemId / 1000)
                           {
                              case 2:
                                 value = 1;
                                 break;
                              case 3:
                                 value = 2;
                                 break;
                              case 4:
                                 value = 4;
                                 break;
                              default:
                           }
                           switch (itemId / 1000)
                           {
                              case 3:
                                 value = 1;
                                 break;
                              case 4:
                                 value = 2;
                                 break;
                              default:
                           }
                           break;
                        case 6:
                           switch (itemId / 1000)
                           {
                              case 3:
                                 value = 1;
                                 break;
                              case 4:
                                 value = 2;
                                 break;
                              default:
                           }
                           break;
                        default:
                     }
                     // only items of category 6 count towards the total
                     total = prev + (((itemId / 100) % 10) == 6 ? value : 0);
                  }
               }
               else
               {
                  int prev = total;
                  int itemId = getPartySlot(i);
                  int value = 0;
                  switch ((itemId / 100) % 10)
                  {
                     case 1:
                     case 2:
                        switch (itemId / 1000)
                        {
                           case 2:
                              value = 2;
                              break;
                           case 3:
                              value = 5;
                              break;
                           case 4:
                              value = 10;
                              break;
                           default:
                        }
                        break;
                     case 3:
                     case 4:
                     case 5:
                        switch (itemId / 1000)
                        {
                           case 2:
                              value = 1;
                              break;
                           case 3:
                              value = 2;
                              break;
                           case 4:
                              value = 4;
                              break;
                           default:
                        }
                        switch (itemId / 1000)
                        {
                           case 3:
                              value = 1;
                              break;
                           case 4:
                              value = 2;
                              break;
                           default:
                        }
                        break;
                     case 6:
                        switch (itemId / 1000)
                        {
                           case 3:
                              value = 1;
                              break;
                           case 4:
                              value = 2;
                              break;
                           default:
                        }
                        break;
                     default:
                  }
                  total = prev + (((itemId / 100) % 10) == 6 ? value : 0);
               }
         }
         // The item total is added to the tier of stat 0, not to the raw stat.
         return statToIndex(getEffectiveStat(0)) + total;
      }
      return statToIndex(heroStats[0]);
   }

   private static int getBaseStat(int p_1)
   {
      if (p_1 == 0)
         return getEffectiveStat(0);
      return heroStats[0];
   }

   private static int getLuckStat(int p_1)
   {
      if (p_1 == 0)
         return getEffectiveStat(3);
      return heroStats[3];
   }

   /**
    * Raw stat 4 plus rowIcons of every equipped item, counting a kind-50 item once. The player
    * path reads item ids through equipSlots; the hero path reads them straight from
    * cardTargets[p_1], whose six entries are item ids or -1.
    */
   private static int computeTotalHp(int p_1)
   {
      int total;
      if (p_1 == 0)
      {
         total = getEffectiveStat(4);
         for (int i = 0; i < 6; i++)
         {
            if (getPartySlot(i) != -1)
               if (i == 3)
               {
                  if (lookupLevel(getPartySlot(i)) != 50)
                     total += rowIcons(getPartySlot(i));
               }
               else
               {
                  total += rowIcons(getPartySlot(i));
               }
         }
      }
      else
      {
         total = heroStats[4];
         for (int i = 0; i < 6; i++)
         {
            if (cardTargets[p_1][i] != -1)
               if (i == 3)
               {
                  if (lookupLevel(cardTargets[p_1][i]) != 50)
                     total += rowIcons(cardTargets[p_1][i]);
               }
               else
               {
                  total += rowIcons(cardTargets[p_1][i]);
               }
         }
      }
      return total;
   }

   private static int getMoveStat(int p_1)
   {
      int total;
      if (p_1 == 0)
         total = getEffectiveStat(2);
      else
         total = heroStats[2];
      return total;
   }

   /**
    * Adds the tier of stat 4 for p_2 to costFor only when the skill is selectable.
    */
   private static int computeSkillDamage(int p_1, int p_2)
   {
      if (isSelectable(p_1))
         return getHeroStat(p_2) + costFor(p_1);
      return costFor(p_1);
   }

   /**
    * Raw stat 1 plus rankFor of the items in slots 0, 1 and 4. The player path skips empty slots;
    * the hero path reads cardTargets directly and also adds bonusTotal.
    */
   private static int computeEquipBonus(int p_1)
   {
      int total;
      if (p_1 == 0)
      {
         total = (0 + getEffectiveStat(1));
         byte slotA;
         if ((slotA = equipSlots[0]) != -1)
            total += rankFor(itemIds[slotA]);
         byte slotB;
         if ((slotB = equipSlots[1]) != -1)
            total += rankFor(itemIds[slotB]);
         byte slotC;
         if ((slotC = equipSlots[4]) != -1)
            total += rankFor(itemIds[slotC]);
      }
      else
      {
         total = (0 + ((heroStats[1]
            + rankFor(cardTargets[p_1][0]))
            + rankFor(cardTargets[p_1][1])
            + rankFor(cardTargets[p_1][4])));
         total += bonusTotal;
      }
      return total;
   }

   /**
    * Never returns less than 1; a stored value of 0 or below reads as 1.
    */
   private static int getCurrentHp()
   {
      int value;
      if ((value = baseStats[currentPlayer2]) <= 0)
         return 1;
      return value;
   }

   /**
    * Class base + level * (class growth + tier of stat 3), with a minimum of 1. For example, 10 +
    * 3 * (4 + 2) = 28.
    */
   private static int computeMaxHp()
   {
      byte armor = playerFlags[currentPlayer2];
      int result;
      if ((result = (attackBonus[armor] + (slotLevels[currentPlayer2]
               * (defenseBonus[armor] + statToIndex(getEffectiveStat(3))))))
         <= 0)
         return 1;
      return result;
   }

   private static int getStatValue(int p_1)
   {
      // The class's two favoured stats, given by atkTable and defTable, gain one point per five
      // levels; at level 12 that adds 2.
      return counters[p_1] + ((p_1 == atkTable[playerFlags[currentPlayer2]]) || (p_1 == defTable[playerFlags[currentPlayer2]]) ? (slotLevels[currentPlayer2] / 5)
         : 0);
   }

   private static int getEffectiveStat(int p_1)
   {
      int bonus = 0;
      // Only an equipped slot-5 item gives a bonus.
      if (equipSlots[5] != -1)
         bonus = calcBonusC(getPartySlot(5), p_1);
      return (getStatValue(p_1) + bonus);
   }

   /**
    * Returns the first index whose threshold is at least p_1; a value above every threshold falls
    * back to 0. With thresholds {5,10,20}, 7 gives 1 and 25 gives 0.
    */
   private static int statToIndex(int p_1)
   {
      for (int i = 0; i < codeBytes.length; i++)
         if (p_1 <= codeBytes[i])
            return i;
      return 0;
   }

   /**
    * A unit id already known is ignored. A new id is appended as inactive and made active at once
    * while fewer than five are active.
    */
   private static void addUnitToQueue(int p_1)
   {
      for (int i = 0; i < cardCount; i++)
         if (cardIds[i] == p_1) return;
      cardIds[cardCount] = p_1;
      activeFlags2[cardCount] = false;
      cardCount++;
      if (flagA < 5)
         enqueueUnit(cardCount - 1);
   }

   private static void enqueueUnit(int p_1)
   {
      // Up to five units are active in cardSlots; activeFlags2 stops a unit from taking two slots.
      if ((flagA < 5) && (!activeFlags2[p_1]))
      {
         cardSlots[flagA] = (byte) p_1;
         activeFlags2[p_1] = true;
         flagA++;
      }
   }

   private static void dequeueUnit(int p_1)
   {
      // Shifts the later entries left, shortens the queue and writes -1 into the freed tail slot.
      // The active flag is cleared even when the unit was not queued.
      for (int i = 0; i < flagA; i++)
         if (cardSlots[i] == p_1)
         {
            int j = i + 1;
            for (;;)
            {
               if (j >= flagA)
                  break;
               cardSlots[j - 1] = cardSlots[j];
               j++;
            }
            flagA--;
            cardSlots[flagA] = -1;
         }
      activeFlags2[p_1] = false;
   }

   /**
    * True when the item has no target class (-1) or targets the current player's class.
    */
   private static boolean isItemFree(int p_1)
   {
      int target;
      if ((!((target = lookupTarget(p_1)) == -1))
         && (!(target == playerFlags[currentPlayer2])))
         return false;
      return true;
   }

   private static void addItem(int p_1)
   {
      // The inventory holds at most 24 items; beyond that, the call is ignored.
      if (categoryBits < 24)
      {
         itemIds[categoryBits] = p_1;
         categoryBits++;
         int kind = lookupLevel(p_1);
         // An item the class cannot use is kept in the inventory but never equipped.
         if (!isItemFree(p_1))
            return;
         // Auto-equips only into empty slots. Ordinary kinds use the slot equal to their kind.
         // Kind 50 needs slots 2 and 3 both empty and takes both; kind 51 takes slot 2, or slot 3
         // if 2 is full.
         if ((kind != 51) && (kind != 50))
         {
            if (equipSlots[kind] == -1)
               equipSlots[kind] = (byte) (categoryBits - 1);
         }
         else
         {
            if (kind == 50)
            {
               if ((equipSlots[3] == -1) && (equipSlots[2] == -1))
               {
                  equipSlots[3] = (byte) (categoryBits - 1);
                  equipSlots[2] = (byte) (categoryBits - 1);
               }
            }
            else if (equipSlots[2] == -1)
               equipSlots[2] = (byte) (categoryBits - 1);
            else if (equipSlots[3] == -1)
               equipSlots[3] = (byte) (categoryBits - 1);
         }
      }
   }

   private static void removeItem(int p_1)
   {
      // Unequips every slot pointing at the removed index, then shifts later items down by one and
      // decrements any slot index that pointed above it. For example, with items [A,B,C] and slot
      // 0 on index 2, removing 1 leaves [A,C] with slot 0 on index 1.
      if ((p_1 < -1) || (p_1 > (categoryBits - 1)))
         return;
      for (int i = 0; i < 6; i++)
         if (equipSlots[i] == (p_1))
            equipSlots[i] = (-1);
      for (int i = p_1; i < (categoryBits - 1); i++)
      {
         for (int j = 0; j < 6; j++)
            if (equipSlots[j]
               == (i + 1))
               equipSlots[j]
                  = (byte) i;
         itemIds[i] = itemIds[i + 1];
      }
      categoryBits--;
   }

   private static void useItem(int p_1)
   {
      // The value is credited before removeItem shifts itemIds, since index p_1 would no longer
      // refer to this item afterwards.
      attackValues[currentPlayer2] += computeHalfPrice(itemIds[p_1]);
      removeItem(p_1);
   }

   private static void gainExperience(int p_1)
   {
      attackValues[currentPlayer2] += p_1;
      byte type = playerFlags[currentPlayer2];
      // The amount is recorded once under key 0 and again under key type+1 for classes 0..3; other
      // class values record only key 0.
      addValue(0, 1, p_1);
      switch (type)
      {
         case 0:
            addValue(1, 1, p_1);
            break;
         case 1:
            addValue(2, 1, p_1);
            break;
         case 2:
            addValue(3, 1, p_1);
            break;
         case 3:
            addValue(4, 1, p_1);
            break;
      }
   }

   private static boolean gainMoves(int p_1)
   {
      byte type = playerFlags[currentPlayer2];
      attackValues2[currentPlayer2] += p_1;
      addValue(0, 0, p_1);
      addCount(0, p_1);
      switch (type)
      {
         case 0:
            addValue(1, 0, p_1);
            addCount(1, p_1);
            break;
         case 1:
            addValue(2, 0, p_1);
            addCount(2, p_1);
            break;
         case 2:
            addValue(3, 0, p_1);
            addCount(3, p_1);
            break;
         case 3:
            addValue(4, 0, p_1);
            addCount(4, p_1);
            break;
      }
      boolean levelUp = false;
      // Levels up at most once per call, only below level 50, and only when the running total is
      // strictly above goldTable[level]. Each unit whose row in the class block requires the new
      // level is added; focusedIndex keeps the last such unit, or -1 if none.
      if ((slotLevels[currentPlayer2] < 50) && (attackValues2[currentPlayer2] > goldTable[slotLevels[currentPlayer2]]))
      {
         slotLevels[currentPlayer2]++;
         levelUp = true;
         baseStats[currentPlayer2] = getCurrentHp();
         focusedIndex = -1;
         for (int i = 0; i < 17; i++)
         {
            if (slotLevels[currentPlayer2] == animFrames2[type * 17 + i][1])
            {
               addUnitToQueue(animFrames2[type * 17 + i][0]);
               focusedIndex =
                  animFrames2[type * 17 + i][0];
            }
         }
      }
      return levelUp;
   }

   private static void addStatus(int p_1)
   {
      bonuses[armorType] = p_1;
      armorType++;
   }

   /**
    * Removes only the first matching entry and closes the gap by shifting.
    */
   private static void removeStatus(int p_1)
   {
      for (int i = 0; i < armorType; i++)
         if (bonuses[i] == p_1)
         {
            int j = i + 1;
            for (;;)
            {
               if (j >= armorType)
                  break;
               bonuses[j - 1] = bonuses[j];
               j++;
            }
            armorType--;
            break;
         }
   }

   private static void addStatBonus(int p_1, int p_2)
   {
      budgetSlots[p_1] += p_2;
   }

   private static int getItemKind(int p_1)
   {
      return lookupLevel(itemIds[p_1]);
   }

   /**
    * Turns an equipment slot into an item id, or -1 when the slot is empty.
    */
   private static int getPartySlot(int p_1)
   {
      if (equipSlots[p_1] != -1)
         return itemIds[equipSlots[p_1]];

      return -1;
   }

   private static boolean hasSaveFile()
   {
      boolean found = true;
      try
      {
         // A missing Internal-Version property, or a failure while reading it, falls through to
         // the resource check.
         if ((((MIDlet) midlet).getAppProperty("Internal-Version")) == null)
            found = false;
      }
      catch (Exception e)
      {
         found = false;
      }
      if (!found)
      {
         InputStream stream = null;
         try
         {
            byte first = (byte) (stream = openResource("saves.dat")).read();
            byte second = (byte) stream.read();
            byte third = (byte) stream.read();
            // A readable resource whose first three bytes match these values counts as found. Any
            // read error leaves found false.
            if ((((first == 89)
               && (second == 69)) && (third == 83)))
               found = true;
         }
         catch (Exception e)
         {
         }
         finally
         {
            if (stream != null)
               try
               {
                  stream.close();
               }
               catch (Exception e)
               {
               }
         }

      }
      // Returns true only when both checks failed.
      if (!found)
         return true;
      return false;
   }

   private static void drawStatusBar()
   {
      // The view starts at y 55 and loses another 17 pixels, plus 20 in portrait. For example,
      // 240x320 gives a height of 320 - 55 - 20 - 10 - 7 = 228.
      initView(0, 55, screenWidth, (screenHeight >= screenWidth) ? ((screenHeight - 55) - 20 - 10 - 7) : (((screenHeight - 55) -
         10) -
         7));
      menuKind = 1;
      // cameraX records the number of costume names and sizes both menu arrays; every entry gets
      // category 54.
      categoryIndices = new int[cameraX
         = costumeNames.length];
      menuLabels = new String[cameraX];
      for (int i = 0; i < cameraX; i++)
      {
         menuLabels[i] = costumeNames[i];
         categoryIndices[i] = 54;
      }
      buildMenuWidgets();

      setDragEnd(135, 136);
   }

   private static void checkBattleEnd()
   {
      for (int i = 0; i < panelCount; i++)
      {
         // A panel returning -3 ends this pass at once, and the held-key script is not run.
         if (panels2[i].handleInput() == -3) return;
      }
      if (isHeld(532480L, 532480L))
         runScript(2);
   }

   private static void paintActors(Graphics g)
   {
      // In portrait, drawing shifts down by 20, matching the extra band that drawStatusBar
      // reserves.
      int offsetY = (screenHeight >= screenWidth) ? 20 : 0;
      drawPanel(g, (0 + offsetY), 160);
      for (int i = 0; i < panelCount; i++)
      {
         panels2[i].paint(g, screenWidth >> 1);
      }
   }

   private static int[] xOffsets = {
      0, 7
   };

   private static int[] yOffsets = {
      0, 442
   };

   private static int[] colOffsets = {
      0, 73
   };

   private static int[] scores;

   private static String statusText;

   private static String subtitle;

   private static int fileIndex;

   private static int columnIndex;

   private static boolean paused;

   private static String hintText;

   private static String captionText;

   private static byte phase;

   private static int selectedIndex;

   private static int tickCounter;

   private static int animTimer;

   private static int frameCount;

   private static int frameStep;

   private static int offsetX;

   private static byte[] tileData;

   private static byte[] imageBuffer;

   private static byte[] audioBuffer;

   private static byte[] glyphData;

   private static int actionTick;

   private static int pressHold;

   private static int rowTotal;

   private static short[][] cachedLayouts;

   private static short[][] cardDeck;

   private static short[] cachedIds;

   private static short[][] spriteTable;

   private static int clearIndex;

   private static byte battleMode;

   private static short[] packStatus;

   private static int[] costs;

   private static boolean canAttack;

   private static boolean canDefend;

   private static int[] musicLoops;

   private static boolean soundOn;

   private static boolean isPaused;

   private static boolean canUndo;

   private static boolean soundReady;

   private static boolean acquiring;

   private static InputStream[] streams;

   private static int[] unlocks;

   private static int flags;

   private static boolean paused2;

   private static int colIndex;

   public static long frameTime;

   public static int clickMask;

   public static int cursor2;

   public static int screenWidth;

   public static int screenHeight;

   public static boolean debugMode2;

   private static PuzzleQuest2 midlet;

   private static short[] menuShort;

   private static short[] menuShortAlt;

   /**
    * The committed screen id; bossPhase holds a requested one until updateScreenState copies it
    * here.
    */
   static int currentCommand;

   private static int pageIndex;

   private static int bossPhase;

   private static int animFrame;

   private static int cursorY5;

   private static int activeSlot;

   private static int cursorRow;

   private static int cursorColumn;

   private static int bonusCount;

   private static int dragFlags;

   private static String[] textArray;

   private static int[] goldTable;

   private static byte[][] messageScripts;

   private static int[] attackBonus;

   private static int[] defenseBonus;

   private static int[] atkTable;

   private static int[] defTable;

   private static int[] baseValues;

   private static short[][] animFrames2;

   /**
    * Ascending thresholds that statToIndex searches to turn a raw stat into a tier.
    */
   private static byte[] codeBytes;

   /**
    * The current player's five base stat values, copied per class in initUnit.
    */
   private static byte[] counters;

   /**
    * Active unit ids, numbered by flagA (at most five); freed tail entries hold -1.
    */
   private static byte[] cardSlots;

   private static int flagA;

   /**
    * Every known unit id, numbered by cardCount; activeFlags2 runs parallel to it.
    */
   private static int[] cardIds;

   private static boolean[] activeFlags2;

   private static int cardCount;

   private static int focusedIndex;

   /**
    * Six equipment slots, each an index into itemIds or -1. A kind-50 item puts the same index in
    * slots 2 and 3.
    */
   private static byte[] equipSlots;

   /**
    * The inventory item ids; the first categoryBits entries are valid, up to 24.
    */
   private static int[] itemIds;

   private static byte categoryBits;

   private static int[] budgetSlots;

   /**
    * Status entries; the first armorType entries are valid.
    */
   private static int[] bonuses;

   private static byte armorType;

   private static byte currentPlayer2;

   /**
    * Class of each player, indexing the per-class tables.
    */
   private static byte[] playerFlags;

   /**
    * Level of each player, capped at 50 by gainMoves.
    */
   private static byte[] slotLevels;

   private static int[] attackValues;

   private static int[] attackValues2;

   private static int[] baseStats;

   private static int[] blockTable;

   private static boolean[][] cellFlags;

   private static int[] itemTypes;

   private static int[] itemKinds;

   private static String[] costumeNames;

   private static byte[][] bitmapRows;

   private static long[][] animationFrames;

   private static int screenType;

   private static int[][] cityTroops;

   private static short[][] frameTable;

   private static int[] valueTable;

   private static int layerCount;

   static GridMenu[] panels2;

   static int panelCount;

   private static int[] indexTable;

   private static int[] iconTable;

   private static int itemTotal;

   private static byte menuKind;

   private static int cameraX;

   private static String[] menuLabels;

   private static int[] categoryIndices;

   static int pendingAction2;

   static int cutsceneCount;

   private static int cutsceneEnd;

   private static long[] channelTimers;

   private static boolean cutsceneHold;

   private static byte[][] cellTypes;

   private static ArrowButton battleData;

   private static short currentLevel2;

   private static int cellIndex;

   private static int hintIndex;

   private static int menuState;

   private static int cursorX3;

   private static int cursorY8;

   private static ArrowButton arrowButton;

   private static boolean menuOpen;

   private static int dragStartX;

   private static int animCounter;

   private static byte[] heroStats;

   private static byte bonusTotal;

   private static byte[] heroBaseValues;

   /**
    * Per hero, six equipment entries holding item ids directly, or -1.
    */
   private static int[][] cardTargets;
}
