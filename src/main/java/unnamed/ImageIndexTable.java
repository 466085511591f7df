/*
 * Maps the image index in a font header to the id given to loadImage.
 */
package unnamed;

public interface ImageIndexTable {

   int[] imageIds = new int[]{12, 14, 16};
}
