import java.awt.Choice;
import java.awt.event.ItemListener;

/**
 * A Choice whose entries each carry an int value; values[n] belongs to the entry at index n.
 */
public class ChoiceMenu {

  public Choice choice;
  public int[] values = new int[0];

  /**
   * Shared scratch for every menu, so these methods must not run on two threads at once.
   */
  public static int[] grownValues;
  public static int index;

  public ChoiceMenu(ItemListener listener) {
    choice = new Choice();
    choice.addItemListener(listener);
  }

  /**
   * Copies every value to grow by one, so labels and values stay index-aligned; n entries cost
   * O(n²) copies.
   */
  public final void addItem(String label, int value) {
    grownValues = new int[values.length + 1];
    for (index = 0; index < values.length; index++) {
      grownValues[index] = values[index];
    }
    grownValues[values.length] = value;
    values = grownValues;
    choice.add(label);
  }

  // -1 when no entry has this value
  public final int indexOfValue(int value) {
    // With duplicate values the first entry's index wins.
    for (index = 0; index < values.length; index++) {
      if (values[index] == value) return index;
    }
    return -1;
  }

  // -99 when this menu has no such label
  public final int lookup(String label) {
    // With duplicate labels the first entry's value wins.
    for (index = 0; index < values.length; index++) {
      if (choice.getItem(index).equals(label)) return values[index];
    }
    return -99;
  }
}
