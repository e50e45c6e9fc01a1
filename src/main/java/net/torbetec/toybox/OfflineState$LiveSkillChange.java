package net.torbetec.toybox;

public interface OfflineState$LiveSkillChange {
    /**
     * Its throws allow for reflection, and interruption may end it.
     */
    void apply() throws java.io.IOException, ClassNotFoundException,
            IllegalAccessException, InterruptedException, NoSuchMethodException,
            java.lang.reflect.InvocationTargetException;
}
