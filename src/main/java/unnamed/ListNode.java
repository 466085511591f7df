/*
 * A node of a doubly linked list carrying a time span, an id, a weight, its owning TrackPoint and
 * a screen x; insertAfter and remove keep the neighbours' links consistent.
 */
package unnamed;

import multime.MultiME;

public class ListNode {
   public int startTime;
   public int endTime;
   public int id;
   public int weight;
   public ListNode previous;
   public ListNode next;
   public TrackPoint owner;
   public int screenX;

   static {
      MultiME.classLoaded("cv");
   }

   public ListNode insertAfter(ListNode node) {
      node.previous = this;
      node.next = this.next;
      if (this.next != null) {
         this.next.previous = node;
      }
      this.next = node;
      return node;
   }

   /**
    * Leaves this node's own previous and next untouched and returns the old successor, so a caller
    * can keep walking.
    */
   public ListNode remove() {
      if (this.previous != null) {
         this.previous.next = this.next;
      }

      if (this.next != null) {
         this.next.previous = this.previous;
      }

      return this.next;
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("cv");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
