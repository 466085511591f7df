/*
 * Vector of DrawItem objects kept in sortKey order by insertSorted and painted in two passes.
 * paintVisible counts what it draws in drawIndex, and paintRemaining then draws from there and
 * resets it. Items that throw while drawing are skipped.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * Starts with capacity 20 and grows by 5. paintRemaining continues from the count paintVisible
 * drew, so the two only split correctly when items with posY <= 134 come first.
 */
public class DrawList extends Vector
{
   /**
    * Calling paintVisible twice without paintRemaining between them makes paintRemaining start too
    * far along.
    */
   public int drawIndex = 0;
static {MultiME.classLoaded("x");}
   public DrawList()
   {
      super(20, 5);
   }

   public final void paintVisible(Graphics g)
   {
      for (int i = 0; i < size(); i++)
      {
         try
         {
            if (((DrawItem) this.elementAt(i)).posY <= 134)
            {
               ((DrawItem) this.elementAt(i)).draw(g);
               drawIndex++;
            }
         }
         catch (Exception _ex)
         {
         }
      }
   }

   public final void paintRemaining(Graphics g)
   {
      for (int i = drawIndex; i < size(); i++)
      {
         try
         {
            ((DrawItem) this.elementAt(i)).draw(g);
         }
         catch (Exception _ex)
         {
         }
      }
      drawIndex = 0;
   }

   public final int insertSorted(DrawItem item)
   {  
      int middle = 0;
      int low = 0;
      int high = this.size();
      int y = item.sortKey;
      // Starting one above y makes the final check leave middle at 0 on an empty list.
      int middleY = y+1;
      while (low < high)
      {
         middle = (low + high) / 2;
         middleY = ((DrawItem) this.elementAt(middle)).sortKey;
         if (y < middleY)
         {
            high = middle;
         }
         else
         {
            low = middle + 1;
         }
         if (y == middleY)
         {
            break;
         }
      }
      // With keys [1,3,5] and y 3, the loop stops at middle 1 on an equal key and this raises it
      // to 2, after the existing 3. With y 4 the loop ends with middle 2 and key 5, so 4 goes at
      // index 2.
      if (y >= middleY)
      {
         middle++;
      }
      this.insertElementAt(item, middle);
      return middle;
   }

public static void staticClinitSuperClone()
   {MultiME.classLoaded("x");}public static void staticSuperCleaningRoutine(){}}
