package net.p4p.sevenmin.model.userdata;

import java.util.HashSet;
import java.util.Set;

import net.p4p.sevenmin.viewcontrollers.settings.NotificationSettingsActivity;

/**
 * One reminder. time is minutes since midnight. indexes are week days (0 = Sunday) for WORKOUT
 * and WEIGHT, and for MOTIVATION the one "after N days" option (0, 1, 2 = after 1, 3, 5 days).
 * The motivation reminder starts active, after 3 days; the others start off.
 */
public class NotificationAlarm {
    private NotificationSettingsActivity.TYPE type;
    private boolean active;
    private int time = 19 * 60;
    private Set<Integer> indexes = new HashSet<>();

    public NotificationAlarm(NotificationSettingsActivity.TYPE type) {
        this.type = type;
        if (type == NotificationSettingsActivity.TYPE.MOTIVATION) {
            active = true;
            indexes.add(1);
        }
    }

    public NotificationSettingsActivity.TYPE getType() {
        return type;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public boolean isChecked(int index) {
        return indexes.contains(index);
    }

    public Set<Integer> getIndexes() {
        return indexes;
    }

    public void setIndexes(Set<Integer> indexes) {
        this.indexes = indexes;
    }

    public void addIndex(int index) {
        indexes.add(index);
    }

    public void removeIndex(int index) {
        indexes.remove(index);
    }
}
