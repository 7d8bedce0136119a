/*
 * Groups protocol command names into three static string sets: read-only commands, commands that
 * begin a calibration or plan, and calibration commands; CALIBRATION_LIST belongs to two of them.
 */
package app.pairing;

import java.util.Set;

import kotlin.collections.SetsKt;

public abstract class CommandSets {
    public static final Set<String> readOnlyCommands;
    public static final Set<String> beginCommands = SetsKt.setOf(new String[]{"CALIBRATION_BEGIN", "PLAN_PREPARE"});
    public static final Set<String> calibrationCommands = SetsKt.setOf(new String[]{"CALIBRATION_LIST", "CALIBRATION_CHECK", "CALIBRATION_SELECT", "CALIBRATION_RENAME", "CALIBRATION_DELETE", "SET_PRESENTATION"});

    static {
        readOnlyCommands = SetsKt.setOf(new String[]{"HELLO", "READ_STATE", "CALIBRATION_LIST"});
    }
}
