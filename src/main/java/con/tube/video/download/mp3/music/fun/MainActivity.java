/*
 * Builds a plain ListView in code from the resource titles. On a tap it starts the activity whose
 * class name is the package name plus the screen name at that position.
 */
package con.tube.video.download.mp3.music.fun;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/* The start: lists the radio screens by their titles and opens the one that is tapped. */
public class MainActivity extends AppCompatActivity {
    /**
     * SCREENS and TITLES are parallel: entry i of each describes the same screen, so both must
     * keep the same order and length.
     */
    static final String[] SCREENS = {"Radio63378", "Radio63379", "Radio63380", "Radio63381", "Radio63382",
            "Radio68226", "Radio68227", "Radio68592", "Radio183797", "Radio183798"};
    static final int[] TITLES = {R.string.Radio63378_activity_title, R.string.Radio63379_activity_title,
            R.string.Radio63380_activity_title, R.string.Radio63381_activity_title, R.string.Radio63382_activity_title,
            R.string.Radio68226_activity_title, R.string.Radio68227_activity_title, R.string.Radio68592_activity_title,
            R.string.Radio183797_activity_title, R.string.Radio183798_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are resolved from resources each time the activity is created.
        String[] titles = new String[SCREENS.length];
        for (int i = 0; i < SCREENS.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For position 0 the class is getPackageName() + ".Radio63378"; an activity must
                // exist and be declared under that name, or startActivity throws.
                startActivity(new Intent().setClassName(MainActivity.this, getPackageName() + "." + SCREENS[position]));
            }
        });
        setContentView(list);
    }
}
