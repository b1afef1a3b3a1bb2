/* Stand-in for the data-binding library's ObservableInt, which is not served:
   an int holder with the one member that TintableImageView calls. */
package android.databinding;

public class ObservableInt {
    private int value;

    public ObservableInt(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }
}
