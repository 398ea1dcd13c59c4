/*
 * Plain map node record. A new node starts at level 1 and not founded, and the full constructor
 * leaves those two defaults as they are.
 */
package app.editor;

public class MapNode {
   public int id;
   public String name;
   public float x;
   public float y;
   public int level = 1;
   public boolean founded = false;
   public boolean main;

   public MapNode() {
   }

   public MapNode(int id, String name, float x, float y, boolean main) {
      this.id = id;
      this.name = name;
      this.x = x;
      this.y = y;
      this.main = main;
   }
}
