// Replacement written for this app (MIDI controller) for the MaterialShowcaseView library (uk.co.deanwild); only the members the app calls.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its items one after another over the activity; dismissing one shows the next. Once the last item
 * is dismissed the sequence id is remembered, and start() shows nothing for that id until
 * MaterialShowcaseView.resetAll.
 */
public class MaterialShowcaseSequence {
    static final String PREFS_NAME = "material_showcaseview_prefs";

    private final Activity activity;
    private final String sequenceId;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private ShowcaseConfig config = new ShowcaseConfig();

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView item) {
        if (item != null) {
            items.add(item);
        }
        return this;
    }

    public void start() {
        if (activity == null || items.isEmpty() || isDone()) {
            return;
        }
        ViewGroup container = config.getRenderOverNavigationBar()
                ? (ViewGroup) activity.getWindow().getDecorView()
                : (ViewGroup) activity.findViewById(android.R.id.content);
        // start() may run again (menu re-created) while this sequence is on screen
        if (container.findViewWithTag(sequenceId) != null) {
            return;
        }
        show(container, 0);
    }

    private void show(ViewGroup container, int index) {
        if (index >= items.size()) {
            if (sequenceId != null) {
                prefs(activity).edit().putBoolean(sequenceId, true).apply();
            }
            return;
        }
        MaterialShowcaseView item = items.get(index);
        item.setTag(sequenceId);
        item.show(container, () -> show(container, index + 1));
    }

    private boolean isDone() {
        return sequenceId != null && prefs(activity).getBoolean(sequenceId, false);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
