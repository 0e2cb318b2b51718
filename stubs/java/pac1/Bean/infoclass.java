/*
 * Stand-in for the product's class-statistics row: instance count, total size and class name.
 */
package pac1.Bean;

public class infoclass {
  private int count;
  private double size;
  private String className;

  public infoclass(int count, double size, String className) {
    this.count = count;
    this.size = size;
    this.className = className;
  }

  public double getSize() {
    return size;
  }
}
