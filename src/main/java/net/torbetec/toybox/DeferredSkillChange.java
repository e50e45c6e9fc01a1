/*
 * Captures the arguments of a native skill change so it can be applied later. apply passes the
 * stored selection, level and definition unchanged to OfflineNativeSkill.apply, and nothing runs
 * until apply is called.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONObject;

class DeferredSkillChange implements OfflineState.LiveSkillChange {
    private final JSONObject selected;
    private final int level;
    private final long definition;

    DeferredSkillChange(JSONObject selected, int level, long definition) {
        this.selected = selected;
        this.level = level;
        this.definition = definition;
    }

    @Override
    public void apply() throws IOException, ClassNotFoundException, IllegalAccessException, InterruptedException, NoSuchMethodException, InvocationTargetException {
        OfflineNativeSkill.apply(selected, level, definition);
    }
}
