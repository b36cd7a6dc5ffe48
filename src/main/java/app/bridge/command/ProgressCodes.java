/*
 * Holds three fixed sets of integer progress codes in one lazily created, process-wide instance,
 * with a static helper that tests membership in the first set.
 */
package app.bridge.command;

import java.util.HashSet;

public final class ProgressCodes {
    public static ProgressCodes instance = null;

    public final HashSet<Integer> firstGroup;
    public final HashSet<Integer> secondGroup;
    public final HashSet<Integer> thirdGroup;

    /**
     * The sets are filled once here and not changed by this class, though the fields are public.
     */
    public ProgressCodes() {
        firstGroup = new HashSet<>();
        secondGroup = new HashSet<>();
        thirdGroup = new HashSet<>();

        firstGroup.add(12);
        firstGroup.add(13);
        firstGroup.add(14);
        firstGroup.add(23);
        firstGroup.add(24);
        firstGroup.add(25);
        firstGroup.add(2);

        secondGroup.add(3);
        secondGroup.add(4);
        secondGroup.add(5);
        secondGroup.add(8);
        secondGroup.add(17);
        secondGroup.add(19);
        secondGroup.add(20);
        secondGroup.add(26);

        thirdGroup.add(0);
        thirdGroup.add(1);
    }

    /**
     * Returns the singleton instance, creating it on first access (double-checked locking).
     */
    public static ProgressCodes getInstance() {
        if (instance == null) {
            synchronized (ProgressCodes.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // building an instance.
                if (instance == null) {
                    instance = new ProgressCodes();
                }
            }
        }
        return instance;
    }

    /**
     * Returns true if progress code {@code code} belongs to the first group.
     */
    public static boolean isFirstGroup(int code) {
        // Example: isFirstGroup(12) is true, while isFirstGroup(3) is false because 3 is only in
        // the second set.
        ProgressCodes instance = getInstance();
        return instance.firstGroup.contains(code);
    }
}
