package unnamed;

import multime.MultiME;

/**
 * Assigns each item an extent from its level, drops flagged items and
 * sorts the rest by their end value using an insertion sort.
 */
public final class ItemSorter extends DrawList {

  static {
    MultiME.classLoaded("aa");
  }

  /**
   * Sprite indexes up to 4 get extent 35, 5 to 9 get 20, above 9 get 8; posY 100 at index 6
   * gives end 120.
   */
  public final void sortItems() {
    int i = 0;
    while (i < this.size()) {
      try {
        DrawItem item = (DrawItem)this.elementAt(i);
        int flag = item.update();
        // the extent depends on the item's level
        if (item.spriteIndex <= 4) {
          item.extent = 35;
        } else
        if (item.spriteIndex <= 9) {
          item.extent = 20;
        } else
          item.extent = 8;
        item.end = item.posY + item.extent;
        // items flagged with bit 0 are removed
        if ((flag & 1) == 1) {
          // i is not advanced because the next item shifts into position i.
          this.removeElementAt(i);
        }
        else
          i++;
      } catch (Exception ignore) {
        // An element that throws is kept and skipped.
        i++;
      }
    }
    // insertion sort
    insertionSort();
  }

  private void insertionSort() {
    int i, j;

    int size = this.size();
    for (i = 1; i < size; i++){
      int prev = ((DrawItem) this.elementAt(i-1)).end;
      int next = ((DrawItem) this.elementAt(i)).end;
      // Equal ends enter this branch but are never shifted past each other, since the inner loop
      // moves only larger ends.
      if (next <= prev) {
        DrawItem key = ((DrawItem)this.elementAt(i));
        // shift larger elements one place to the right
        for (j = i-1; j >= 0 && ((DrawItem) this.elementAt(j)).end > next; j--) {
          setElementAt(elementAt(j), j+1);
        }
        // insert element at new position
        setElementAt(key, j+1);
      }
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("aa");
  }

  public static void staticSuperCleaningRoutine() {}
}
