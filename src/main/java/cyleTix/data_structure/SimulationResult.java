package cyleTix.data_structure;

import java.util.HashMap;
import java.util.Map;

import schedulingComponents.Scheduler;

/**
 * Schedules per mode and a textual description of a simulation result.
 */
public class SimulationResult {
    /**
     * Keyed by mode name; adding a mode that already exists replaces its scheduler.
     */
    public Map<String, Scheduler> schedule = new HashMap<>();
    /**
     * Fixed at five slots; setResultDescription throws on any index outside 0..4.
     */
    public String[] resultDescription = new String[5];
    public boolean isHPAResult = false;

    public void addSchedule(String mode, Scheduler scheduler){
        schedule.put(mode, scheduler);
    }

    public void setResultDescription(String str, int idx){
        resultDescription[idx] = str;
    }
}
