package con.tube.video.download.mp3.music.fun;

/* An element of ObjectArray; its text is its value's. */
public final class ListItem {
    private final Object value;

    public ListItem(Object value) {
        this.value = value;
    }

    @Override
    public final String toString() {
        return String.valueOf(value);
    }
}
